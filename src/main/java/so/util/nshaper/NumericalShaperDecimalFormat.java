package so.util.nshaper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Extended DecimalFormat class which performs optional shaping
 * for number text field values.
 *
 *
 */
public class NumericalShaperDecimalFormat extends DecimalFormat implements NumericalShapeProvider{
	/**
	 * Holds reference to optional numerical shape.
	 */
	private NumericalShape numericalShape;
	
	/**
	 * Creates a format with no shape.
	 */
	protected NumericalShaperDecimalFormat(){		
	}
	
	/**
	 * Creates new NumericalShaperDecimalFormat object.
	 * 
	 * @param pattern pattern of decimal format.
	 * @param numericalShape optional (can be null) numerical shape object encapsulating pattern of numeric 
	 *        shaping fragment as described by NumericalManager.parse method. 
	 */
	public NumericalShaperDecimalFormat(String pattern, NumericalShape numericalShape){
		// The pattern goes to DecimalFormat as is; the shaping fragment must be passed separately
		// as numericalShape.
		super(pattern);
		this.numericalShape = numericalShape;
	}
	
	/**
	 * Creates new NumericalShaperDecimalFormat object.
	 * 
	 * @param pattern the non-localized pattern string.
	 * @param symbols the set of symbols to be used.
	 * @param numericalShape optional (can be null) numerical shape object encapsulating pattern of numeric 
	 *        shaping fragment as described by NumericalManager.parse method.
	 */
	public NumericalShaperDecimalFormat(String pattern, DecimalFormatSymbols symbols, NumericalShape numericalShape){
		super(pattern, symbols);
		this.numericalShape = numericalShape;
	}
			
	/**
     * Returns <code>NumericalShape</code> object or <code>null</code> if
     * no shape exists.
     *
     * @return <code>NumericalShape</code> object or <code>null</code> if
     * no shape exists.
     */
     @Override
     public NumericalShape getNumericalShape(){
    	 return numericalShape;
     }
    
	
	/**
     * Applies the localized pattern from the specified pattern. 
     * The pattern may contain optional numeric shape fragment.
     * 
     * @param pattern the new pattern.
     */
    @Override
    public void applyLocalizedPattern(String pattern){
    	// Parsing throws on a malformed fragment before any state changes.
    	NumericalShapingFragment numericalShapingFragment = NumericalManager.parse(pattern);
    	if(numericalShapingFragment == null){
    		super.applyLocalizedPattern(pattern);
    		// A pattern without a fragment clears any earlier shape.
    		numericalShape = null;						
    	}else{
    		// The fragment is stripped first, because DecimalFormat must not see it. If super
    		// throws, the previous shape is kept.
    		// Nothing after the fragment gives a null trailing pattern, which is the empty one.
    		String trailingPattern = numericalShapingFragment.getTrailingPattern();
    		super.applyLocalizedPattern(trailingPattern == null ? "" : trailingPattern);
    		numericalShape = numericalShapingFragment.getNumericalShape();
    	}//end if
    }
	
    /**
	 * Applies the given pattern to this Format object. A pattern is a short-hand specification 
	 * for the various formatting properties. These properties can also be changed individually
	 * through the various setter methods.
	 * The pattern may contain optional numeric shape fragment.
	 * 
	 * @param pattern a String to be substituted for this object's pattern.
	 */
    @Override
    public void applyPattern(String pattern){		
    	// Same handling as applyLocalizedPattern, but with the non-localized pattern syntax.
    	NumericalShapingFragment numericalShapingFragment = NumericalManager.parse(pattern);
    	if(numericalShapingFragment == null){
    		super.applyPattern(pattern);
    		numericalShape = null;						
    	}else{
    		// Nothing after the fragment gives a null trailing pattern, which is the empty one.
    		String trailingPattern = numericalShapingFragment.getTrailingPattern();
    		super.applyPattern(trailingPattern == null ? "" : trailingPattern);
    		numericalShape = numericalShapingFragment.getNumericalShape();
    	}//end if
    }
    
    /**
     * Creates and returns a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone(){
    	NumericalShaperDecimalFormat clone = (NumericalShaperDecimalFormat)super.clone();
    	
    	// The clone refers to the same shape object as the original.
    	clone.numericalShape = this.numericalShape;
   	    
    	return clone;
    }
    
   /**
    * Compares the specified object with this number format for equality. Returns true 
    * if the object is also a NumericalShaperDecimalFormat with the same full pattern
    * (numeric shape fragment and decimal pattern).
    * 
    * @return true if the specified object is equal to this number format; otherwise false.
    */
   @Override
   public boolean equals(Object obj){
	   // Only the full pattern is compared; symbols and other settings are not.
	   if(!(obj instanceof NumericalShaperDecimalFormat)) return false;
	    
	   return toFullPattern().equals(((NumericalShaperDecimalFormat)obj).toFullPattern());
   }
   
   /**
    * Construct and returns full pattern which consists of
    * numeric shape fragment and trailing decimal pattern.
    * 
    * @return full pattern.
    */   
   private String toFullPattern(){
       String trailingPattern = toPattern();
       
       // Example: "%ns%" + "#,###.00" gives "%ns%#,###.00"; without a shape, only the decimal
       // pattern.
       return numericalShape == null ? trailingPattern : numericalShape.toPattern() + trailingPattern;
   }
   
   /**
     * Returns a hash code value for this NumberFormat object. Since differently-formatted numbers should hash 
     * differently, the numeric shaping fragment pattern and the decimal pattern are included.
     * 
     * @return a hash code value for this number format. 
     */
	@Override
	public int hashCode(){
		// Based on the same full pattern as equals, so equal formats hash alike.
		return toFullPattern().hashCode();	
	}	
}
