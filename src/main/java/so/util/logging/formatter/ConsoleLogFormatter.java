/*
 * Renders a log record as console text from the property map that LogRecordContext builds for it.
 * The header line has the date followed by logger, level, source class and source method as
 * "key:value " pairs, and pairs with no value are skipped. The message and each note then start
 * their own lines. A stack trace, when present, goes between two line separators, so every record
 * ends with a line separator.
 */
package so.util.logging.formatter;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import so.util.logging.LogRecordContext;
import so.util.logging.LogRecordFields;

public class ConsoleLogFormatter extends Formatter {
    /**
     * DateFormat instances are not synchronized, so this shared one is only used inside a lock on
     * itself.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * These keys are read straight from the property map, and "msg" also serves as the printed
     * label of the message.
     */
    public static final String LOG_MESSAGE_PROP = "msg";
    public static final String NOTES_PROP = "notes";
    
    @Override
    public String format(LogRecord logRecord) {
        Map<String, Object> logRecProps = LogRecordContext.getProperties(logRecord);
        
        StringBuilder strBuilder = new StringBuilder();
        
        // The date is not written as a "key:value" pair, only as text followed by a space.
        synchronized (DATE_FORMAT) {
            append(strBuilder, DATE_FORMAT.format(logRecProps.get(LogRecordFields.DATE_PROP)));
        } //sync
        
        append(strBuilder, LogRecordFields.LOGGER_NAME_PROP, logRecProps);
        append(strBuilder, LogRecordFields.LOG_LEVEL_PROP, logRecProps);
        append(strBuilder, LogRecordFields.LOG_RECORD_SRC_CLASS_NAME_PROP, logRecProps);
        append(strBuilder, LogRecordFields.LOG_RECORD_SRC_METHOD_NAME_PROP, logRecProps);
        
        appendMessage(strBuilder, logRecProps);
        appendNotes(strBuilder, logRecProps);

        // When there is no stack trace, this adds the record's closing line separator.
        if (!appendException(strBuilder, logRecProps)) {
            appendLineSeparator(strBuilder);
        } //if
        
        return strBuilder.toString();
        
    } //format()

    private boolean appendException(StringBuilder strBuilder, Map<String, Object> logRecProps) {
        // The property must hold a String, or the cast fails.
        String stackTrace = (String) logRecProps.get(LogRecordFields.EXC_STACKTRACE_PROP);
        if (stackTrace != null) {
            appendLineSeparator(strBuilder);
            strBuilder.append(stackTrace);
            appendLineSeparator(strBuilder);
            return true;
        } //if
        
        return false;
    } //appendException()

    private void appendMessage(StringBuilder strBuilder, Map<String, Object> logRecProps) {
        // For example, a message "hi" adds a line separator and then "msg:hi ".
        Object msg = logRecProps.get(LOG_MESSAGE_PROP);
        if (msg != null) {
            appendLineSeparator(strBuilder);
            append(strBuilder, LOG_MESSAGE_PROP, msg);
        } //if
    } //appendMessage()

    private void appendLineSeparator(StringBuilder strBuilder) {
        strBuilder.append(LINE_SEPARATOR);
    } //appendLineSeparator()

    @SuppressWarnings("unchecked")
    private void appendNotes(StringBuilder strBuilder, Map<String, Object> logRecProps) {
        // Each note goes on its own line under the label "note", so notes "a" and "b" give the
        // lines "note:a " and "note:b ".
        List<String> notes = (List<String>) logRecProps.get(NOTES_PROP);
        
        if (notes != null) {
            for (int i = 0; i < notes.size(); ++i) {
                appendLineSeparator(strBuilder);
                append(strBuilder, "note", notes.get(i));
            } //for
        } //if
        
    } //appendNotes()

    /**
     * Looks the key up in the map and writes nothing when its value is absent or null, so no
     * "key:null" appears.
     */
    private void append(StringBuilder strBuilder, String key, Map<String, Object> logRecProps) {
        Object value = logRecProps.get(key);
        if (value != null) {
            append(strBuilder, key, value);
        } //if
    } //append()

    /**
     * Each pair ends with a space, so the values on a line stay apart and the line ends in a
     * space.
     */
    private void append(StringBuilder strBuilder, String key, Object value) {
        strBuilder.append(key);
        strBuilder.append(":");
        strBuilder.append(value);
        strBuilder.append(" ");
    } //append()
    
    private void append(StringBuilder strBuilder, String text) {
        strBuilder.append(text);
        strBuilder.append(" ");
    } //append()

} //class ConsoleLogFormatter
