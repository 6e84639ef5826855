package so.util.nshaper;

/**
 * Interface which provides access to optional numeric shape.
 *
 * <p>
 * During set operations or parser operations this interface will be checked for
 * Document or Format objects and if optional numeric shape is found then performed
 * shaping of values/text.
 *
 *
 */
public interface NumericalShapeProvider {

	/**
         * Returns <code>NumericalShape</code> object or <code>null</code> if
         * no shape exists.
         *
         * @return <code>NumericalShape</code> object or <code>null</code> if
         * no shape exists.
         */
     public NumericalShape getNumericalShape();
}
