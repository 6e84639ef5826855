/*
 * Holds the key names used in the property maps that LogRecordContext builds, so readers can fetch
 * values by name instead of repeating string literals.
 */
package so.util.logging;

public final class LogRecordFields
{
	public static final String OS_PROP = "os";
	public static final String LOG_LEVEL_PROP = "level";
	public static final String LOGGER_NAME_PROP = "logger";
	public static final String LOG_MESSAGE_PROP = "msg";
	public static final String LOG_RECORD_SRC_CLASS_NAME_PROP = "logRecordSrcClass";
	public static final String LOG_RECORD_SRC_METHOD_NAME_PROP = "logRecordSrcMethod";
	/**
	 * Stored as a decimal String, while the value under DATE_PROP is a java.util.Date and the
	 * others are Strings.
	 */
	public static final String THREAD_ID_PROP = "thread";
	public static final String EXC_CLASS_NAME_PROP = "excClass";
	public static final String EXC_MESSAGE_PROP = "excMsg";
	public static final String EXC_SRC_CLASS_NAME_PROP = "excSrcClass";
	public static final String EXC_SRC_METHOD_NAME_PROP = "excSrcMethod";
	public static final String EXC_STACKTRACE_PROP = "excStackTrace";
	public static final String DATE_PROP = "date";
	public static final String NOTES_PROP = "notes";


	/**
	 * A private constructor keeps this constant holder from being instantiated.
	 */
	private LogRecordFields()
	{
		super();
	}

}
