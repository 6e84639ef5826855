package so.util.nshaper;

import java.io.Serializable;

/**
 * Abstract class which combines numeric shape pattern fragment and
 * its zero char of implementing class.
 *
 */
public abstract class NumericalShape implements Serializable{
	private static final long serialVersionUID = 3146497345045918920L;

	/**
	 * Holds pattern of numerical shaping fragment which is
	 * used to set shape of date/decimal value content (just digits).
	 */
	private final String pattern;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	NumericalShape(String pattern){
		this.pattern = pattern;
	}

	/**
	 * Indicates whether numerical shape can be modified through
	 * change of profile zero char.
	 * @return <code>true</code> if numerical shape can be modified
	 * through change of profile zero char else returns <code>false</code>.
	 */
	public abstract boolean isUpdateable();

	/**
     * Returns zero char for given numerical shape.
     * @return zero char for given numerical shape.
     */
	public abstract char getZeroChar();

	/**
	 * Returns pattern of numerical shape.
	 * @return pattern of numerical shape.
	 */
	public String toPattern() {
		return pattern;
	}

	@Override
	public int hashCode() {
    	int hash = 7;
	    // Based on the fragment text only, consistent with equals.
	    hash = 11 * hash + (this.pattern != null ? this.pattern.hashCode() : 0);
	    return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof NumericalShape)) return false;

		// Subclass is ignored; equal fragment text means equal shapes. The text itself separates
		// static "%ns-xx%" from dynamic "%ns%".
		return this.pattern.equals(((NumericalShape)obj).pattern);
	}

}
