package so.util.logging.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import so.util.logging.LogRecordFields;

/**
 * Container for PropertyValidator's.
 */
public class LogRecordValidator extends ValidatorsContainer<Map<String, Object>, PropertyValidator> {
    private String logRecordNote;

    /**
     * Matches only when every property validator accepts its value (AND), unlike the any-match of
     * the container. A missing property fails. An empty list matches.
     */
    @Override
    public boolean validate(Map<String, Object> logRecordProps) {
        for (PropertyValidator validator: validators) {
            String prop = validator.getPropertyName();
            
            Object value = logRecordProps.get(prop);
            
            if (value == null || !validator.validate(value)) {
                return false;
            } //if
        } //for
        
        // The note is added only on a match, and it is added to the caller's map, where
        // ExceptionLogRecordsFilter looks for "notes".
        addLogRecordNote(logRecordProps);
        
        return true;
    } //validate()
    
    @SuppressWarnings("unchecked")
    private void addLogRecordNote(Map<String, Object> logRecordProps) {
        if (logRecordNote != null) {
            List<String> notes = (List<String>) logRecordProps.get(LogRecordFields.NOTES_PROP);
            
            // The list is created on the first note. A note the record holds already is not added
            // again, since a record may be validated more than once.
            if (notes == null) {
                notes = new ArrayList<>();
                logRecordProps.put(LogRecordFields.NOTES_PROP, notes);
            } //if
            
            if (!notes.contains(logRecordNote)) {
                notes.add(logRecordNote);
            } //if

        } //if
    } //addLogRecordNote()

    public String getLogRecordNote() {
        return logRecordNote;
    } //getLogRecordNote()
    
    public void setLogRecordNote(String logRecordNote) {
        this.logRecordNote = logRecordNote;
    } //setLogRecordNote()

    @Override
    public String toString() {
        return "LogRecordValidator";
    }

} //class LogRecordValidator
