package so.util.nshaper;

/**
 * Class which encapsulates NumericalShape object and trailing pattern for
 * decimal and date patterns.
 *
 *
 */
public class NumericalShapingFragment {
    /**
     * Encapsulated NumericalShape object.
     */
    private NumericalShape numericalShape;

    /**
     * Trailing pattern of numeric shape fragment (decimal or date pattern).
     */
    private String trailingPattern;

    /**
     * Package-private; within this package, NumericalManager.parse creates these.
     */
    NumericalShapingFragment(NumericalShape numericalShape, String trailingPattern){
    	this.numericalShape = numericalShape;
    	this.trailingPattern = trailingPattern;
    }

	/**
	 * Returns encapsulated NumericalShape object.
	 * @return encapsulated NumericalShape object.
	 */
	public NumericalShape getNumericalShape() {
		return numericalShape;
	}

	/**
	 * Returns trailing pattern of numeric shape fragment which is
	 * decimal or date pattern.
	 *
	 * @return trailing pattern of numeric shape fragment.
	 */
	public String getTrailingPattern() {
		// Null when nothing follows the fragment's closing '%'.
		return trailingPattern;
	}
}
