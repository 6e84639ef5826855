/*
 * Builds a map of named values describing a java.util.logging LogRecord and caches it per record.
 * The values cover the OS, level, logger, formatted message, source, thread and date, plus
 * exception details when the record carries a throwable. getProperties creates the map on the
 * first request and returns that same map for every later request. The cache is weak-keyed, so an
 * entry can be dropped once its record is otherwise unreachable. All cache access goes through one
 * synchronized method, because WeakHashMap is not thread-safe.
 */
package so.util.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LogRecordContext
{
    private static final String OS = System.getProperty("os.name");
    private static final Map<LogRecord, Map<String, Object>> LOG_RECS_TO_PROPS =
        new WeakHashMap<LogRecord, Map<String, Object>>();
    private static final SimpleFormatter MSG_FORMATTER = new SimpleFormatter();

    private LogRecordContext()
    {
        super();
    }

    public static synchronized Map<String, Object> getProperties(LogRecord logRecord)
    {
        // The returned map is the cached HashMap itself, so any change a caller makes to it is
        // seen by every later caller for the same record.
        Map<String, Object> logRecProps = LOG_RECS_TO_PROPS.get(logRecord);
        if (logRecProps == null)
        {
            logRecProps = createProperties(logRecord);
            LOG_RECS_TO_PROPS.put(logRecord, logRecProps);
        }
        return logRecProps;
    }

    private static Map<String, Object> createProperties(LogRecord logRecord)
    {
        Map<String, Object> logRecProps = new HashMap<String, Object>();
        logRecProps.put(LogRecordFields.OS_PROP, OS);
        logRecProps.put(LogRecordFields.LOG_LEVEL_PROP, logRecord.getLevel().getName());

        // Null values are skipped rather than stored, so readers must check whether a key is
        // present.
        putPropertyNullCheck(LogRecordFields.LOGGER_NAME_PROP, logRecord.getLoggerName(), logRecProps);
        // Applies the record's resource bundle and parameters, so "x={0}" with parameter 5 becomes
        // "x=5".
        putPropertyNullCheck(LogRecordFields.LOG_MESSAGE_PROP, MSG_FORMATTER.formatMessage(logRecord), logRecProps);
        putPropertyNullCheck(LogRecordFields.LOG_RECORD_SRC_CLASS_NAME_PROP, logRecord.getSourceClassName(), logRecProps);
        putPropertyNullCheck(LogRecordFields.LOG_RECORD_SRC_METHOD_NAME_PROP, logRecord.getSourceMethodName(), logRecProps);
        // The thread id is stored as a String, while the date below is stored as a java.util.Date.
        logRecProps.put(LogRecordFields.THREAD_ID_PROP, String.valueOf(logRecord.getThreadID()));
        putErrorProperties(logRecProps, logRecord.getThrown());
        logRecProps.put(LogRecordFields.DATE_PROP, new Date(logRecord.getMillis()));
        return logRecProps;
    }

    private static void putErrorProperties(Map<String, Object> logRecProps, Throwable thr)
    {
        if (thr != null)
        {
            logRecProps.put(LogRecordFields.EXC_CLASS_NAME_PROP, thr.getClass().getName());
            putPropertyNullCheck(LogRecordFields.EXC_MESSAGE_PROP, thr.getMessage(), logRecProps);
            logRecProps.put(LogRecordFields.EXC_STACKTRACE_PROP, getStackTraceAsString(thr));
            StackTraceElement[] stackTrace = getStackTrace(thr);
            if (stackTrace != null)
            {
                // Element 0 is the innermost frame, the one where the stack trace was captured.
                StackTraceElement firstStackTraceElem = stackTrace[0];
                logRecProps.put(LogRecordFields.EXC_SRC_CLASS_NAME_PROP, firstStackTraceElem.getClassName());
                logRecProps.put(LogRecordFields.EXC_SRC_METHOD_NAME_PROP, firstStackTraceElem.getMethodName());
            }
        }

    }


    private static StackTraceElement[] getStackTrace(Throwable thr)
    {
        StackTraceElement[] stackTrace = null;
        try
        {
            stackTrace = thr.getStackTrace();
            if (stackTrace == null || stackTrace.length == 0)
            {
                // Refilling captures the current thread's stack, so the reported source is this
                // call path rather than the original throw site. A throwable with stack-trace
                // writing disabled stays empty.
                thr.fillInStackTrace();
                stackTrace = thr.getStackTrace();
            }
        }
        catch (Throwable internalThr)
        {
            internalThr.printStackTrace();
        }
        // An empty array is normalized to null, so the caller only has to test for null.
        return stackTrace == null || stackTrace.length == 0 ? null : stackTrace;
    }

    private static String getStackTraceAsString(Throwable thr)
    {
        PrintWriter printWriter = null;
        StringWriter strWriter = null;
        try
        {
            strWriter = new StringWriter();
            printWriter = new PrintWriter(strWriter);
            thr.printStackTrace(printWriter);
            printWriter.flush();
            // Trimming drops the trailing line separator left by the last printed frame.
            return strWriter.toString().trim();
        }
        finally
        {
            // The nested finally still closes the print writer if closing the string writer throws
            // an unchecked exception.
            try { close(strWriter); } finally { close(printWriter); }
        }
    }

    private static void close(Writer writer)
    {
        try
        {
            if (writer != null) writer.close();
        }
        catch (IOException ioExc)
        {
            ioExc.printStackTrace();
        }
    }

    private static void putPropertyNullCheck(String key, String value, Map<String, Object> props)
    {
        if (value != null) props.put(key, value);
    }
}
