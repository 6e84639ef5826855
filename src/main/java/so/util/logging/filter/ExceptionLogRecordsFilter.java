/*
 * Lets a log record through unless it carries an exception and the set validator accepts its
 * property map; a record that is accepted is still logged when the map then holds notes.
 */
package so.util.logging.filter;

import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import so.util.logging.LogRecordContext;
import so.util.logging.LogRecordFields;
import so.util.logging.validator.LogRecordsValidator;

public class ExceptionLogRecordsFilter implements Filter {
    private LogRecordsValidator validator;
    
    public void setValidator(LogRecordsValidator validator) {
        this.validator = validator;
    } //setValidator()
    
    @Override
    public boolean isLoggable(LogRecord logRecord) {
        if (validator == null || logRecord.getThrown() == null) {
            return true;
        } //if

        Map<String, Object> logRecordProps = LogRecordContext.getProperties(logRecord);
        
        synchronized (validator) {
            // Validation can add a note to this same map, so a match from a validator that has a
            // note set is still logged, with that note attached.
            return !validator.validate(logRecordProps) || logRecordProps.containsKey(LogRecordFields.NOTES_PROP);
        } //sync
        
    } //isLoggable()

} //class ExceptionLogRecordsFilter
