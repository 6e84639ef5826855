package so.util.nshaper;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Extended SimpleDateFormat class which performs optional shaping
 * for date text field values.
 *
 *
 */
public class NumericalShaperDateFormat extends SimpleDateFormat implements NumericalShapeProvider{
	/**
	 * Holds reference to optional numerical shape.
	 */
	private NumericalShape numericalShape;
	
	/**
	 * Creates new NumericalShaperDateFormat object instance.
	 * 
	 * @param pattern the pattern describing the date and time format.
	 * @param loc the locale whose date format symbols should be used.
	 * @param numericalShape optional (can be null) numerical shape object encapsulating pattern of numeric 
	 *        shaping fragment as described by NumericalManager.parse method. 
	 */
	public NumericalShaperDateFormat(String pattern, Locale loc, NumericalShape numericalShape){
		// The pattern goes to SimpleDateFormat as is; the shaping fragment must be passed
		// separately as numericalShape.
		super(pattern, loc); 
		this.numericalShape = numericalShape;
	}	

	/**
	 * Formats the given date to produce date/time text
	 * which will be shaped.
	 *
	 * @param date the date to be formatted.
	 * @param toAppendTo the string buffer for the returning date/time text.
	 * @param pos keeps track of the position of the field within the returned string.
	 *
	 * @return the string buffer passed in as toAppendTo with formatted text appended, or a new
	 *         buffer holding its shaped content if a numerical shape is set.
	 */
	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos){
		// When a shape is set, all buffer content is shaped, including text that was in toAppendTo
		// before the call. A new buffer is returned and toAppendTo itself stays unshaped. Field
		// positions stay valid because shaping never changes length.
		StringBuffer buffer = super.format(date,toAppendTo,pos);
		if(numericalShape != null){
			String shaped = NumericalManager.shape(buffer.toString(),numericalShape); 	
			
			return new StringBuffer(shaped);
		}//end if
			
		return buffer;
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
    		// The fragment is stripped first, because SimpleDateFormat must not see it. If super
    		// throws, the previous shape is kept.
    		// Nothing after the fragment gives a null trailing pattern, which is the empty one.
    		String trailingPattern = numericalShapingFragment.getTrailingPattern();
    		super.applyLocalizedPattern(trailingPattern == null ? "" : trailingPattern);
    		numericalShape = numericalShapingFragment.getNumericalShape();
    	}//end if
    }
	
    /**
    * Applies the given pattern string to this date format. 
    * The pattern may contain optional numeric shape fragment.
    * 
	* @param pattern a String to be substituted for this date format's pattern.
	*/	
    @Override
    public void applyPattern(String pattern){		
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
    	NumericalShaperDateFormat clone = (NumericalShaperDateFormat)super.clone();
    	
    	// The clone refers to the same shape object as the original.
    	clone.numericalShape = this.numericalShape;
   	    
    	return clone;
    }
    
   /**
    * Compares the specified object with this date format for equality. Returns true 
    * if the object is also a NumericalShaperDateFormat with the same full pattern
    * (numeric shape fragment and date pattern).
    * 
    * @return true if the specified object is equal to this date format; otherwise false.
    */
   @Override
   public boolean equals(Object obj){
	   // Only the full pattern is compared; locale, symbols and time zone are not.
	   if(!(obj instanceof NumericalShaperDateFormat)) return false;
	    
	   return toFullPattern().equals(((NumericalShaperDateFormat)obj).toFullPattern());
   }
   
   /**
    * Construct and returns full pattern which consists of
    * numeric shape fragment and trailing date pattern.
    * 
    * @return full pattern.
    */   
   private String toFullPattern(){
       // Holds only the date pattern, because the fragment was stripped before it reached the
       // superclass.
       String trailingPattern = toPattern();
       
       // Example: "%ns-ta%" + "dd.MM.yyyy" gives "%ns-ta%dd.MM.yyyy"; without a shape, only the
       // date pattern.
       return numericalShape == null ? trailingPattern : numericalShape.toPattern() + trailingPattern;
   }
   
   /**
     * Returns a hash code value for this date format. Since differently-formatted dates should hash 
     * differently, the numeric shaping fragment pattern and the date/time pattern are included.
     * 
     * @return a hash code value for this date format. 
     */
	@Override
	public int hashCode(){
		// Based on the same full pattern as equals, so equal formats hash alike.
		return toFullPattern().hashCode();	
	}	
	
}
