/*
 * Gives the element names, attribute names and boolean text that both the exporter and the SAX
 * reader use, so a written file parses back to the same validators.
 */
package so.util.logging.xml;

/**
 * This class of constants contains the names of XML elements and attributes
 * used to describe log records.
 */
public final class LocalNames {

	/**
	 * Private constructor blocks instantiation.
	 */
	private LocalNames() {}

	public static final String LOG_RECORDS_ELEM = "logRecords";
	public static final String LOG_RECORD_ELEM = "logRecord";
	public static final String NOTE_ELEM = "note";
	public static final String PROPERTIES_ELEM = "properties";
	public static final String VALUE_ELEM = "value";
	public static final String FROM_ELEM = "from";
	/**
	 * The from and to elements hold a date limit in day, 1-based month, year, hour, min and sec
	 * attributes.
	 */
	public static final String TO_ELEM = "to";
	
	public static final String USES_REG_EXP_ATTRIB_NAME = "usesRegExp";
	public static final String USES_INHERITANCE_ATTRIB_NAME = "usesInheritance";
	/**
	 * The reader treats an absent acceptingValidation as true, so the exporter writes it only as
	 * false.
	 */
	public static final String ACCEPTING_VALIDATION_ATTRIB_NAME = "acceptingValidation";
	public static final String DAY_ATTRIB_NAME = "day";
	public static final String MONTH_ATTRIB_NAME = "month";
	public static final String YEAR_ATTRIB_NAME = "year";
	public static final String HOUR_ATTRIB_NAME = "hour";
	public static final String MIN_ATTRIB_NAME = "min";
	public static final String SEC_ATTRIB_NAME = "sec";
	public static final String TRUE_IDENTIFIER = "true";
	public static final String FALSE_IDENTIFIER = "false";
}
