package so.util.nshaper;

/**
 *
 * Singleton manager which helps for numerical shaping of
 * texts values.
 *
 * <p>
 * By default all numbers will be presented as European digits but other presentations
 * can be set through 'setProfileNumericalType' method.
 *
 *
 */
public class NumericalManager {
    /**
     * Denotes concept of European digits type, it is default European numeric representation.
     *
     */
    public static final String EUROPEAN_NUMERICAL_TYPE_CODE	   = "eu";
    /**
     * Display names like this one, not the short codes, are what setProfileNumericalType and
     * getNumericalInterval(String) match, case-sensitively.
     */
    public static final String EUROPEAN_NUMERICAL_TYPE         = "European";
    /**
     * Denotes concept of Arabic digits type, it is default Arabic numeric representation.
     *
     */
    public static final String ARABIC_NUMERICAL_TYPE_CODE      = "ar";
    public static final String ARABIC_NUMERICAL_TYPE           = "Arabic";
    /**
     * Denotes concept of Eastern Arabic digits type.
     *
     */
	public static final String EASTERN_ARABIC_NUMERICAL_TYPE_CODE = "est_ar";
	public static final String EASTERN_ARABIC_NUMERICAL_TYPE   = "Eastern arabic";
	/**
     * Denotes concept of Devanagari digits type.
     *
     */
	public static final String DEVANAGARI_NUMERICAL_TYPE_CODE  = "dv";
	public static final String DEVANAGARI_NUMERICAL_TYPE       = "Devanagari";
	/**
     * Denotes concept of Bengali digits type.
     *
     */
	public static final String BENGALI_NUMERICAL_TYPE_CODE     = "bn";
	public static final String BENGALI_NUMERICAL_TYPE          = "Bengali";
	/**
     * Denotes concept of Gurmukhi digits type.
     *
     */
	public static final String GURMUKHI_NUMERICAL_TYPE_CODE    = "gh";
	public static final String GURMUKHI_NUMERICAL_TYPE         = "Gurmukhi";
	/**
     * Denotes concept of Gujarati digits type.
     *
     */
	public static final String GUJARATI_NUMERICAL_TYPE_CODE    = "gu";
	public static final String GUJARATI_NUMERICAL_TYPE         = "Gujarati";
	/**
     * Denotes concept of Oriya digits type.
     *
     */
	public static final String ORIYA_NUMERICAL_TYPE_CODE	   = "or";
	public static final String ORIYA_NUMERICAL_TYPE            = "Oriya";
	/**
     * Denotes concept of Tamil digits type.
     *
     */
	public static final String TAMIL_NUMERICAL_TYPE_CODE	   = "ta";
	public static final String TAMIL_NUMERICAL_TYPE            = "Tamil";
	/**
     * Denotes concept of Telugu digits type.
     *
     */
	public static final String TELUGU_NUMERICAL_TYPE_CODE	   = "te";
	public static final String TELUGU_NUMERICAL_TYPE           = "Telugu";
	/**
     * Denotes concept of Kannada digits type.
     *
     */
	public static final String KANNADA_NUMERICAL_TYPE_CODE	   = "kn";
	public static final String KANNADA_NUMERICAL_TYPE          = "Kannada";
	/**
     * Denotes concept of Malayalam digits type.
     */
	public static final String MALAYALAM_NUMERICAL_TYPE_CODE   = "ml";
	public static final String MALAYALAM_NUMERICAL_TYPE        = "Malayalam";
	/**
     * Denotes concept of Thai digits type.
     */
	public static final String THAI_NUMERICAL_TYPE_CODE	       = "th";
	public static final String THAI_NUMERICAL_TYPE             = "Thai";
	/**
     * Denotes concept of Lao digits type.
     */
	public static final String LAO_NUMERICAL_TYPE_CODE		   = "lo";
	public static final String LAO_NUMERICAL_TYPE              = "Lao";
	/**
     * Denotes concept of Tibetan digits type.
     */
	public static final String TIBETAN_NUMERICAL_TYPE_CODE	   = "bo";
	public static final String TIBETAN_NUMERICAL_TYPE          = "Tibetan";
	/**
     * Denotes concept of Myanmar digits type.
     */
	public static final String MYANMAR_NUMERICAL_TYPE_CODE	   = "my";
	public static final String MYANMAR_NUMERICAL_TYPE          = "Myanmar";
	/**
     * Denotes concept of Ethiopic digits type.
     */
	public static final String ETHIOPIC_NUMERICAL_TYPE_CODE	   = "et";
	public static final String ETHIOPIC_NUMERICAL_TYPE         = "Ethiopic";
	/**
     * Denotes concept of Khmer digits type.
     */
	public static final String KHMER_NUMERICAL_TYPE_CODE	   = "km";
	public static final String KHMER_NUMERICAL_TYPE            = "Khmer";
	/**
     * Denotes concept of Mongolian digits type.
     */
	public static final String MONGOLIAN_NUMERICAL_TYPE_CODE   = "mn";
	public static final String MONGOLIAN_NUMERICAL_TYPE        = "Mongolian";

	/**
	 * Constant which enumerates all available numerical types.
	 * Numerical shaping pattern fragments have following formats:
	 * <ul>
     *   <li>
	 *    Static format: % ns - numerical type code % [trailing pattern]
     *   </li>
     *   <li>
	 *    Dynamic format: % ns % [trailing pattern]
     *   </li>
     * </ul>
	 */
	public final static String[] NUMERICAL_TYPES = {
        EUROPEAN_NUMERICAL_TYPE,
        ARABIC_NUMERICAL_TYPE,
        EASTERN_ARABIC_NUMERICAL_TYPE,
        DEVANAGARI_NUMERICAL_TYPE,
        BENGALI_NUMERICAL_TYPE,
        GURMUKHI_NUMERICAL_TYPE,
        GUJARATI_NUMERICAL_TYPE,
        ORIYA_NUMERICAL_TYPE,
        TAMIL_NUMERICAL_TYPE,
        TELUGU_NUMERICAL_TYPE,
        KANNADA_NUMERICAL_TYPE,
        MALAYALAM_NUMERICAL_TYPE,
        THAI_NUMERICAL_TYPE,
        LAO_NUMERICAL_TYPE,
        TIBETAN_NUMERICAL_TYPE,
        MYANMAR_NUMERICAL_TYPE,
        ETHIOPIC_NUMERICAL_TYPE,
        KHMER_NUMERICAL_TYPE,
        MONGOLIAN_NUMERICAL_TYPE
    };

	/**
	 * Constant which identifies opening and closing of numerical shaping fragment for
	 * patterns dedicated to date/decimal formatters.
	 */
	private final static char NUMERICAL_SHAPING_FRAGMENT_LIMIT_CHAR   = '%';
	/**
	 * Constant which identifies prefix of numerical shaping fragment for
	 * patterns dedicated to date/decimal formatters.
	 */
	private final static String NUMERICAL_SHAPING_FRAGMENT_IDENTIFIER = "ns";
	/**
	 * Defines beginning of numerical shaping fragment.
	 */
	private final static String NUMERICAL_SHAPING_FRAGMENT_START =
	NUMERICAL_SHAPING_FRAGMENT_LIMIT_CHAR + NUMERICAL_SHAPING_FRAGMENT_IDENTIFIER;
	/**
	 * Defines numerical shaping intervals which describe interval of continuous digits
	 * in unicode platform for supported numerical types.
	 */
    private final static NumericalInterval[] NUMERICAL_INTERVALS = {
                                             new NumericalInterval('0'   ,  9, EUROPEAN_NUMERICAL_TYPE    , EUROPEAN_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0660',  9, ARABIC_NUMERICAL_TYPE         , ARABIC_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u06f0',  9, EASTERN_ARABIC_NUMERICAL_TYPE , EASTERN_ARABIC_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0966',  9, DEVANAGARI_NUMERICAL_TYPE     , DEVANAGARI_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u09e6',  9, BENGALI_NUMERICAL_TYPE        , BENGALI_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0a66',  9, GURMUKHI_NUMERICAL_TYPE       , GURMUKHI_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0ae6',  9, GUJARATI_NUMERICAL_TYPE       , GUJARATI_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0b66',  9, ORIYA_NUMERICAL_TYPE          , ORIYA_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0be6',  9, TAMIL_NUMERICAL_TYPE          , TAMIL_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0c66',  9, TELUGU_NUMERICAL_TYPE         , TELUGU_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0ce6',  9, KANNADA_NUMERICAL_TYPE        , KANNADA_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0d66',  9, MALAYALAM_NUMERICAL_TYPE      , MALAYALAM_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0e50',  9, THAI_NUMERICAL_TYPE           , THAI_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0ed0',  9, LAO_NUMERICAL_TYPE            , LAO_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u0f20',  9, TIBETAN_NUMERICAL_TYPE        , TIBETAN_NUMERICAL_TYPE_CODE),
	                                         new NumericalInterval('\u1040',  9, MYANMAR_NUMERICAL_TYPE        , MYANMAR_NUMERICAL_TYPE_CODE),
	                                         new NumericalInterval('\u1368',  9, ETHIOPIC_NUMERICAL_TYPE       , ETHIOPIC_NUMERICAL_TYPE_CODE),
                                             new NumericalInterval('\u17e0',  9, KHMER_NUMERICAL_TYPE          , KHMER_NUMERICAL_TYPE_CODE),
	                                         new NumericalInterval('\u1810',  9, MONGOLIAN_NUMERICAL_TYPE      , MONGOLIAN_NUMERICAL_TYPE_CODE)
                                       };

	/**
	 * Defines delimiter which identifies start of numerical type code
	 * part in the numerical shaping fragment.
	 */
	private final static char NUMERICAL_TYPE_CODE_DELIMITER = '-';

	/**
	 * Caches profile numerical interval concept.
	 */
	private NumericalInterval profileNumericalInterval = getEuropeanNumericalInterval();

	/**
	 * Creates singleton instance.
	 */
	private final static NumericalManager SINGLETON_INSTANCE = new NumericalManager();

	/**
	 * Creates new instance.
	 */
	private NumericalManager(){
	}

	/**
	 * Returns singleton instance.
	 * @return singleton instance.
	 */
	public static NumericalManager getInstance(){
		// The instance is built during class initialization, after NUMERICAL_INTERVALS, so its
		// profile starts as the European interval.
		return SINGLETON_INSTANCE;
	}

	/**
	 * Returns zero char associated with currently set profile numerical type.
	 * By default default this method returns char which denotes zero in
	 * European numerical interval.
	 * @return  zero char associated with currently set profile numerical type.
	 */
	public char getProfileZeroChar(){
		// Dynamic shapes read this on every call, so a profile change alters the output of all of
		// them at once.
		return profileNumericalInterval.zeroChar;
	}

	/**
	 * Returns zero char for passed numerical type code.
	 * @param numericalTypeCode numerical type code.
	 * @return  zero char for passed numerical type code.
	 * @throws IllegalArgumentException if code is unknown.
	 */
	private static char getZeroCharForCode(String numericalTypeCode){
		// Looks up by short code (for example "ta" from "%ns-ta%"), not by display name.
		for(int i = 0; i < NUMERICAL_INTERVALS.length; i++){
			// Exact, case-sensitive match; a null or empty code matches no entry and ends in the
			// exception below.
			if(NUMERICAL_INTERVALS[i].code.equals(numericalTypeCode)){
				return NUMERICAL_INTERVALS[i].zeroChar;
			}//end if
		}//end for

		throw new IllegalArgumentException("Unrecognized numerical type code '" + numericalTypeCode + "'!");
	}


	/**
	 * Sets profile of numerical shaping to passed numerical type (European if
	 * <code>null</code> or empty). Returns <code>true</code> if the profile was
	 * changed, <code>false</code> if it was already set to passed numerical type.
	 * @param numericalType numerical type.
	 * @return <code>true</code> if profile was changed else returns <code>false</code>.
	 * @throws IllegalArgumentException if numerical type is unknown.
	 */
	public boolean setProfileNumericalType(String numericalType){

		// Null and empty both reset the profile to European.
		if(numericalType == null || numericalType.length() == 0){
			numericalType = EUROPEAN_NUMERICAL_TYPE;
		}//end if

		// Returns before any lookup, so setting the current type again never throws and reports no
		// change.
		if(profileNumericalInterval.type.equals(numericalType) == true){
			return false;
		}//end if

		// An unknown type throws here and leaves the previous profile in place.
		profileNumericalInterval = getNumericalInterval(numericalType);

		return true;
	}

	/**
	 * Returns numerical interval for passed numerical type.
	 * @param numericalType numerical type
	 * @return numerical interval for passed numerical type.
	 * @throws IllegalArgumentException if passed value is not one of
	 * <code>NUMERICAL_TYPES</code>.
	 */
	private NumericalInterval getNumericalInterval(String numericalType){

		// Matches display names such as "Tamil", not codes such as "ta".
		for(int i = 0; i < NUMERICAL_INTERVALS.length; i++){
			if(NUMERICAL_INTERVALS[i].type.equals(numericalType) == true){
				return NUMERICAL_INTERVALS[i];
			}//end if
		}//end for

		throw new IllegalArgumentException("Unrecognized numerical type '" + numericalType + "'!");
	}


	/**
	 * Returns European (default) numerical shaping interval.
	 * @return European numerical shaping interval.
	 */
	private static NumericalInterval getEuropeanNumericalInterval(){
		// Index 0 must stay the European entry. This runs from the singleton's field initializer,
		// which works only because NUMERICAL_INTERVALS is declared above SINGLETON_INSTANCE;
		// declaring them in the other order would leave the array null at that point.
		return NUMERICAL_INTERVALS[0];
	}


	/**
	 * Returns Tamil numerical shaping interval.
	 * @return Tamil numerical shaping interval.
	 */
	private static NumericalInterval getTamilNumericalInterval(){
		// Index 8 must match Tamil's position in NUMERICAL_INTERVALS; reordering the array
		// silently breaks this.
		return NUMERICAL_INTERVALS[8];
	}

	/**
	 * Shapes DOM value to European digits.
	 *
	 * @param eventualNumericalshapeProvider Object which is source of value.
	 * @param value value.
	 *
	 * @return shaped or passed value object.
	 */
	public static Object shapeDOMValueToEuropean(Object eventualNumericalshapeProvider, Object value){
		char europeanZeroChar;
		NumericalShape numericalShape = null;

		// Assignments inside the condition capture the shape and the European zero char. Shaping
		// happens only for String values whose provider has a shape whose zero char differs from
		// European; otherwise the same value object is returned.
		if((value instanceof String) &&
		   (eventualNumericalshapeProvider instanceof NumericalShapeProvider) &&
		   ((numericalShape = ((NumericalShapeProvider)eventualNumericalshapeProvider).getNumericalShape())
		   != null) && (numericalShape.getZeroChar() != (europeanZeroChar = getEuropeanNumericalInterval().zeroChar))){
			return shape((String)value,europeanZeroChar);
		}//end if

		return value;
	}


	/**
	 * Shapes text to numeric shape described through passed numerical shape.
	 *
	 * @param text the text to be shaped.
	 * @param shape the shape.
	 *
	 * @return shaped text.
	 */
	public static String shape(String text, NumericalShape shape){
		// A dynamic shape resolves its zero char here, from the profile current at call time;
		// shape must not be null.
		return shape(text,shape.getZeroChar());
	}

	/**
	 * Shapes text to numeric shape described through passed numerical zero char.
	 *
	 * @param text the text to be shaped.
	 * @param zeroChar number zero char.
	 *
	 * @return shaped text.
	 */
	public static String shape(String text, char zeroChar){
		// Each digit found in any known interval, but not already in the target one, is moved by
		// its offset from its own zero char; all other chars are copied. Output length always
		// equals input length. Example: European '7' with target zero char z becomes (char)(z +
		// 7).
		StringBuilder buffer = new StringBuilder();
		char ch,shapedCh;

		// Computed once per call instead of once per char.
		boolean shapeToTamil = isShapeToTamil(zeroChar);

		int offset;
		for(int i = 0; i< text.length(); i++){
			shapedCh = ch = text.charAt(i);
			NumericalInterval interv = getNumericalInterval(ch);
			// Digits already in the target interval are left untouched.
			if((interv != null) && (interv.zeroChar != zeroChar)){
				offset = ch - interv.zeroChar;
				// Ethiopic has digits one to nine only, and Tamil is written the same way here, so
				// when shaping to either, offset 0 becomes European '0' instead of their zero char.
				shapedCh = shapeToTamil && (offset == 0) ? '0' : (char)(zeroChar + offset);
			}//end if

			buffer.append(shapedCh);
		}//end for

		return buffer.toString();
	}

	/**
	 * The test the shape and visit methods use, true for Tamil and Ethiopic; callers can compute it
	 * once and pass it to shape(char, boolean, char).
	 */
	public static boolean isShapeToTamil(char zeroChar){
		// Index 16 must match Ethiopic's position in NUMERICAL_INTERVALS, as index 8 does Tamil's.
		return getTamilNumericalInterval().zeroChar == zeroChar || NUMERICAL_INTERVALS[16].zeroChar == zeroChar;
	}

	/**
	 * Shapes character to numeric shape described through passed numerical zero char.
	 *
	 * @param ch character.
	 * @param zeroChar number zero char.
	 *
	 * @return shaped character.
	 */
	public static char shape(char ch, char zeroChar){
		// Recomputes the Tamil test on each call; loops over many chars can use the three-argument
		// overload instead.
		boolean shapeToTamil = isShapeToTamil(zeroChar);
		return shape(ch,shapeToTamil,zeroChar);
	}

	/**
	 * Shapes character to numeric shape described through passed numerical zero char.
	 *
	 * @param ch character.
	 * @param shapeToTamil indicator which shows that shape to Tamil.
	 * @param zeroChar number zero char.
	 *
	 * @return shaped character.
	 */
	public static char shape(char ch, boolean shapeToTamil, char zeroChar){
		// shapeToTamil must agree with zeroChar, or offset 0 maps to the wrong char.
		char shapedCh = ch;
		NumericalInterval interv = getNumericalInterval(ch);
		if((interv != null) && (interv.zeroChar != zeroChar)){
			int offset = ch - interv.zeroChar;
			shapedCh = shapeToTamil && (offset == 0) ? '0' : (char)(zeroChar + offset);
		}//end if

		return shapedCh;
	}

	/**
	 * Visitor interface definition for iteration through shape chars.
	 */
	public interface Visitor{
	        /**
	         * Called only for digits outside the target interval. location is the char's index in
	         * the visited text.
	         */
	        public void modify(int location,
	                           char originalDigit,
	                           char modifiedDigit);
	}

	/**
	 * Visits shaped chars from text defined by passed charswuence.
	 *
	 * @param text char sequence defining text.
	 * @param zeroChar number zero char.
	 * @param visitor vistor encapsulating user specific operation on numeric char.
	 */
	public static void visit(CharSequence text, char zeroChar, Visitor visitor){
		// Reports the same mapping as shape(String, char) without building a new string;
		// non-digits and digits already in the target interval are not reported.
		char ch, shapedCh;

		boolean shapeToTamil = isShapeToTamil(zeroChar);

		int offset;

		// The length is read once, so the text must not change length while being visited.
		for(int i = 0, textLen = text.length(); i< textLen; i++){
			shapedCh = ch = text.charAt(i);
			NumericalInterval interv = getNumericalInterval(ch);
			if((interv != null) && (interv.zeroChar != zeroChar)){
				offset = ch - interv.zeroChar;
				shapedCh = shapeToTamil && (offset == 0) ? '0' : (char)(zeroChar + offset);

				visitor.modify(i,ch,shapedCh);
			}//end if
		}//end for
	}

	/**
	 * Returns NumericalInterval for passed char.
	 * Method returns NumericalInterval if passed char denotes digit, else
	 * <code>null</code> is returned.
	 *
	 * @param ch char.
	 *
	 * @return NumericalInterval for passed char.
	 */
	private static NumericalInterval getNumericalInterval(char ch){
		// This search depends on NUMERICAL_INTERVALS being sorted by ascending zero char and not
		// overlapping. It finds the first interval that starts above ch and tests the one before
		// it. Example: for '5', index 1 starts above it, and index 0 ends at '9' >= '5', so the
		// European interval is returned. For 'A', the same candidate ends below 'A', so null is
		// returned.
		NumericalInterval interv;
		for(int i = 0; i < NUMERICAL_INTERVALS.length; i++){
			if(NUMERICAL_INTERVALS[i].zeroChar > ch){
				// ch is below the lowest zero char, so it cannot be a digit.
				if(i == 0){
					return null;
				}//end if

				interv = NUMERICAL_INTERVALS[i-1];

				// nineChar is inclusive.
				return interv.nineChar >= ch ? interv : null;
			}//end if
		}//end for

		// char lies at or above the start of the last interval
		interv = NUMERICAL_INTERVALS[NUMERICAL_INTERVALS.length-1];

		// Reached only when ch is at or above the last interval's zero char.
		return interv.nineChar >= ch ? interv : null;
	}

	/**
	 * Checks whether passed pattern contains numerical shaping fragment.
	 *
	 * @param pattern pattern.
	 *
	 * @return <code>true</code> if passed pattern contains numerical shaping fragment else returns <code>false</code>.
	 */
	public static boolean hasNumericalShapingFragment(String pattern){
		// Detects the fragment only at the very start of the pattern; a null pattern throws
		// NullPointerException.
		return pattern.startsWith(NUMERICAL_SHAPING_FRAGMENT_START);
	}

	/**
	 * Parses passed pattern for numerical shaping fragment and generates
	 * NumericalShapingFragment object which encapsulates NumericalShape object and trailing pattern for
	 * the numerical shaping fragment.
	 *
	 * Example:
	 *   1. Dynamic numerical shaping fragment: %ns%#,###.00<br/>
	 *        In this case returned NumericalShapingFragment object will encapsulate NumericalShape object and
	 *        text '#,###.00' represented by returned NumericalShapingFragment object trailing pattern value.
	 *        Subsequently passed pattern will be stripped of numerical shaping prefix before it will be passed
	 *        to date or decimal format parser <br/>
 	 *   2. Static numerical shaping fragment: %ns-ta%#,###.00<br/>
 	 *        Above example demonstrates static numerical shaping fragment which for pattern will be transformed
 	 *        to NumericalShapingFragment object encapsulating NumericalShape object and text '#,###.00' represented
 	 *        as retruned NumericalShapingFragment object trailing pattern value.
 	 *
	 * @param pattern pattern which describes numerical shaping fragment.
	 *
	 * @return parsed fragment or <code>null</code> if pattern does not start with numerical shaping fragment.
	 */
	public static NumericalShapingFragment parse(String pattern){
		if(pattern.startsWith(NUMERICAL_SHAPING_FRAGMENT_START) == true){
			NumericalShape numericalShape = null;
			int numericalShapingFragmentStartLength = NUMERICAL_SHAPING_FRAGMENT_START.length();
			// The search for the closing '%' starts just after "%ns", at index 3, so the opening
			// '%' is never taken as the end.
			int numericalShapingFragmentEndIndex = pattern.indexOf(NUMERICAL_SHAPING_FRAGMENT_LIMIT_CHAR,
																   numericalShapingFragmentStartLength);
			if(numericalShapingFragmentEndIndex < 0){
				throw new IllegalArgumentException("Numerical shaping fragment should be ended with '" +
												   NUMERICAL_SHAPING_FRAGMENT_LIMIT_CHAR + "' character!");
			}//end if

			// The fragment text keeps its closing '%'. Example: "%ns-ta%#,###.00" ends at index 6,
			// giving "%ns-ta%".
			String numericalFragmentPattern = pattern.substring(0,numericalShapingFragmentEndIndex+1);
			// Any char between "%ns" and the closing '%' makes the fragment static. "%ns%" has its
			// end at index 3 and is dynamic.
			if(numericalShapingFragmentEndIndex > numericalShapingFragmentStartLength){//static numerial shaping fragment
				char numericalTypeCodeDelimiter = pattern.charAt(numericalShapingFragmentStartLength);
				if(numericalTypeCodeDelimiter != NUMERICAL_TYPE_CODE_DELIMITER){
					throw new IllegalArgumentException("Missing numerical type delimiter '" +
													   NUMERICAL_TYPE_CODE_DELIMITER + "' in the numerical shaping fragment '" +
													   pattern.substring(0,numericalShapingFragmentEndIndex+1) + "'!");
				}//end if
				// The code runs from just after '-' up to the closing '%'. "%ns-%" gives an empty
				// code, which getZeroCharForCode rejects.
				String numericalTypeCode = pattern.substring((numericalShapingFragmentStartLength+1),numericalShapingFragmentEndIndex);
				char numericalTypeCodeZeroChar = getZeroCharForCode(numericalTypeCode);
				numericalShape = new NumericalShapeStatic(numericalFragmentPattern,numericalTypeCodeZeroChar);
			}else{
				numericalShape = new NumericalShapeDynamic(numericalFragmentPattern);
			}//end if

			// The trailing pattern is null, not empty, when nothing follows the closing '%', as in
			// "%ns%".
			String trailingPattern = ((numericalShapingFragmentEndIndex + 1) < pattern.length()) ?
									  pattern.substring(numericalShapingFragmentEndIndex+1) : null;

			return new NumericalShapingFragment(numericalShape,trailingPattern);
		}//end if

		return null;
	}

	/**
	 * Helper class which aggregates information for Indic digit zero/nine chars intervals
	 * and for numerical type expressed in String value and for numerical type code.
	 */
	private static class NumericalInterval{
		/**
		 * Defines zero digit char.
		 */
		private final char zeroChar;
		/**
		 * Defines nine char.
		 */
		private final char nineChar;
		/**
		 * Defines numerical type.
		 */
		private final String type;
		/**
		 * Defines numerical type code.
		 */
		private final String code;

		/**
		 * nineChar is inclusive: '0' with count 9 gives '9'.
		 */
		NumericalInterval(char zeroChar, int digitsCount, String type, String code){
			this.zeroChar = zeroChar;
			this.nineChar = (char)(this.zeroChar + digitsCount);
			this.code = code;
			this.type = type;
		}

	}

	/**
	 * Static NumericalShape concept which encapsulates pattern with static numerical shape
	 * for Date/Decimal formats (<code>NumericalShaperDecimalFormat</code>/<code>NumericalShaperDateFormat</code>).
	 */
	private static  class NumericalShapeStatic extends NumericalShape{

		private static final long serialVersionUID = 6418682234639713747L;

		/**
         * Holds fixed zero char of static numerical shape.
         */
        private final char zeroChar;

		/**
		 * Creates new NumericalShapeStatic object.
		 *
		 * @param pattern pattern denoting numerical shape.
		 * @param zeroChar zero char of numerical shape.
		 */
		NumericalShapeStatic(String pattern, char zeroChar){
			super(pattern);
			this.zeroChar = zeroChar;
		}

		/**
		 * Indicates whether NumericalShape can be modified through
		 * changing of profile zero char.
		 * @return <code>true</code> if NumericalShape can be modified
		 * through changing of profile zero char else returns <code>false</code>.
		 */
		@Override
		public boolean isUpdateable() {
			// A static shape keeps the zero char of its code, whatever the profile.
			return false;
		}

		/**
	     * Returns zero char for given numerical shape.
	     * @return zero char for given numerical shape.
	     */
		@Override
		public char getZeroChar() {
			return zeroChar;
		}

	}


	/**
	 * Dynamic NumericalShape concept which encapsulates pattern with dynamic numerical shape
	 * for Date/Decimal formats (<code>NumericalShaperDecimalFormat</code>/<code>NumericalShaperDateFormat</code>).
	 */
	private static  class NumericalShapeDynamic extends NumericalShape{

		private static final long serialVersionUID = 8487561972745014802L;

		NumericalShapeDynamic(String pattern){
			super(pattern);
		}

		/**
		 * Indicates whether NumericalShape can be modified through
		 * changing of profile zero char.
		 * @return <code>true</code> if NumericalShape can be modified
		 * through changing of profile zero char else returns <code>false</code>.
		 */
		@Override
		public boolean isUpdateable() {
			return true;
		}

		/**
	     * Returns zero char for given numerical shape, taken from profile zero char.
	     * @return zero char for given numerical shape.
	     */
		@Override
		public char getZeroChar() {
			// No zero char is stored, so a deserialized or shared dynamic shape always follows the
			// profile of the running singleton.
			return NumericalManager.getInstance().getProfileZeroChar();
		}

	}

}
