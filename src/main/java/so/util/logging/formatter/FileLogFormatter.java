/*
 * Renders a log record as an XML "logRecord" element, serialized to a string. The record's
 * property map gives a formatted date attribute, five attributes named after their properties, and
 * "logger" and "msg" children. An "error" child is added only when a stack trace is present, and a
 * "notes" child only when there is a notes list. One DocumentBuilder and one Transformer are
 * reused for every record, so format is synchronized. The static date methods share one locked
 * DateFormat, which lets a written date attribute be parsed back.
 */
package so.util.logging.formatter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import so.util.logging.LogRecordContext;
import so.util.logging.LogRecordFields;
import so.util.logging.xml.Util;

public class FileLogFormatter extends Formatter {
    /**
     * These names are public so that code reading the XML can match elements by them.
     */
    public static final String LOG_RECORD_ELEMENT = "logRecord";
    public static final String ERROR_ELEMENT = "error";
    public static final String NOTE_ELEMENT = "note";

    /**
     * DateFormat is not synchronized, so every use of this shared instance takes a lock on it.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
    
    /**
     * Each name is both the property key looked up in the map and the attribute name written.
     */
    private static final String[] LOG_RECORD_ELEMENT_ATTRIBS = new String[] {
        "os", "level", "logRecordSrcClass", "logRecordSrcMethod", "thread"
    };
    
    private static final String[] ERROR_ELEMENT_ATTRIBS = new String[] {
        "excClass", "excSrcClass", "excSrcMethod"
    };
    
    /**
     * Neither this builder nor the transformer is thread-safe, which is why format holds the
     * instance lock.
     */
    private final DocumentBuilder docBuilder;
    
    private final Transformer transformer;

    /**
     * Any failure to create the builder or transformer is rethrown as an unchecked
     * IllegalStateException, so construction itself declares no checked exception.
     */
    public FileLogFormatter() {
        try {            
            this.docBuilder = Util.createDocumentBuilder();
            this.transformer = Util.createTransformer();
        } catch (Exception exc) {
            throw new IllegalStateException(exc);
        } //try - catch
    } //FileLogFormatter()

    @Override
    public synchronized String format(LogRecord logRecord) {
        try {
            // A checked exception from building or serializing the element is also rethrown as
            // IllegalStateException.
            Element logRecordElem = createLogRecordElement(logRecord);
            return transform(logRecordElem);
        } catch (Exception exc) {
            throw new IllegalStateException(exc);
        } //try - catch
    } //format()

    private String transform(Element logRecordElem) throws TransformerException, IOException {
        StringWriter writer = new StringWriter();
        
        Util.transform(transformer, logRecordElem, new StreamResult(writer));
        
        return writer.toString();
    } //transform()

    private Element createLogRecordElement(LogRecord logRecord) throws IOException {
        Map<String, Object> logRecProps = LogRecordContext.getProperties(logRecord);
        
        // Each record gets its elements from a new Document, so nothing from earlier records is
        // carried over.
        Document doc = docBuilder.newDocument();
        Element logRecordElem = doc.createElement(LOG_RECORD_ELEMENT);
        
        // The date goes through the static format method so that it uses the same DateFormat as
        // parse.
        Util.addAttribute(logRecordElem, "date", FileLogFormatter.format((Date) logRecProps.get(LogRecordFields.DATE_PROP)));
        
        addAttributes(logRecordElem, LOG_RECORD_ELEMENT_ATTRIBS, logRecProps);

        addElement(logRecordElem, "logger", logRecProps);
        addElement(logRecordElem, "msg", logRecProps);

        addErrorElement(logRecordElem, logRecProps);
        
        addNotesElement(logRecordElem, logRecProps);
        
        return logRecordElem;

    } //createLogRecordElement()

    @SuppressWarnings("unchecked")
    private void addNotesElement(Element logRecordElem, Map<String, Object> logRecProps) {
        // When the notes list is missing, nothing is written. An empty list still gives an empty
        // "notes" element.
        List<String> notes = (List<String>) logRecProps.get(LogRecordFields.NOTES_PROP);
        
        if (notes != null) {
            Element notesElement = Util.addElement(logRecordElem, "notes");
            
            for (String note: notes) {
                Util.addElement(notesElement, NOTE_ELEMENT, note);
            } //for
            
        } //if
        
    } //addNotesElement()


    private void addAttributes(Element parent, String[] attribNames, Map<String, Object> logRecProps) {
        for (String attribName: attribNames) {
            // Each attribute property must hold a String or be absent, or the cast fails.
            Util.addAttribute(parent, attribName, (String) logRecProps.get(attribName));
        } //for
        
    }//addAttributes()

    private void addErrorElement(Element logRecordElem, Map<String, Object> logRecProps) throws IOException {
        String stackTrace = (String) logRecProps.get(LogRecordFields.EXC_STACKTRACE_PROP);
        
        if (stackTrace != null) {
            // The exception attributes and message sit inside "error", and the stack trace is
            // always its last child.
            Element errorElem = Util.addElement(logRecordElem, ERROR_ELEMENT);
            
            addAttributes(errorElem, ERROR_ELEMENT_ATTRIBS, logRecProps);
            
            addElement(errorElem, "excMsg", logRecProps);
            
            Util.addElement(errorElem, "excStackTrace", stackTrace);
        } //if
        
    } //addErrorElement()

    /**
     * The name serves as both the map key and the element name, and a null value adds no element.
     */
    private void addElement(Element parent, String name, Map<String, Object> logRecordProps) {
        String value = (String) logRecordProps.get(name);
        
        if (value != null) {
            Util.addElement(parent, name, value);
        } //if
        
    } //addElement()

    /**
     * Holds the shared lock, since DateFormat is not synchronized.
     */
    public static String format(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        } //sync
    } //format()
    
    /**
     * Reads back a string written by format, using the same locked instance.
     */
    public static Date parse(String dateStr) throws ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(dateStr);
        } //sync
    } //parse()

} //class FileLogFormatter
