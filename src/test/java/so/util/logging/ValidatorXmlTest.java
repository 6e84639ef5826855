/*
 * Builds a known-record validator in code and checks its matching against property maps. It then
 * round-trips the validator through XML export and import, and checks both formatters' output for
 * exceptions and notes. A records validator holds record validators, and each record requires
 * every property to match. The values on one property are alternatives. On a match, the record's
 * note is added to the checked map under notes.
 */
package so.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;

import so.util.logging.formatter.ConsoleLogFormatter;
import so.util.logging.formatter.FileLogFormatter;
import so.util.logging.validator.LogRecordValidator;
import so.util.logging.validator.LogRecordsValidator;
import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.DateInterval;
import so.util.logging.validator.value.ValueValidator;
import so.util.logging.validator.value.descriptor.ClassValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.DateValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.ValueValidatorDescriptor;
import so.util.logging.xml.Exporter;
import so.util.logging.xml.Importer;

public class ValidatorXmlTest {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static PropertyValidator property(String name, ValueValidatorDescriptor... values) {
        PropertyValidator p = new PropertyValidator(name);
        for (ValueValidatorDescriptor d : values) {
            p.addValidator((ValueValidator) d.createValidator());
        }
        return p;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <D extends ValueValidatorDescriptor> D criterion(D d, Object c) {
        d.setCriterion(c);
        return d;
    }

    private static LogRecordsValidator sample() {
        LogRecordValidator record = new LogRecordValidator();
        // With these flags the rule accepts FileNotFoundException, a subclass of IOException,
        // while rejecting the superclass Exception, and exports as usesInheritance true.
        record.addValidator(property("excClass", criterion(new ClassValueValidatorDescriptor(true, false, true), "java.io.IOException")));
        // Two string values on one property: the first needs an exact match, while the second's
        // criterion matches as a pattern, so disk c full passes.
        record.addValidator(property("msg", criterion(new StringValueValidatorDescriptor(true, false), "exact"),
                criterion(new StringValueValidatorDescriptor(true, true), "disk .* full")));
        // A day is 86400000 ms, so the limits run from 365 days after the epoch to 36500 days
        // after; the sample records sit at 50 times 365 days, inside them.
        record.addValidator(property("date", criterion(new DateValueValidatorDescriptor(true),
                new DateInterval(new Date(86400000L * 365), new Date(86400000L * 365 * 100)))));
        record.setLogRecordNote("call the admin");
        LogRecordsValidator all = new LogRecordsValidator(false);
        all.addValidator(record);
        return all;
    }

    /**
     * Property map shaped like a record context, keyed by the names the validator checks; the date
     * is fixed inside the limits so only excClass and msg vary.
     */
    private static Map<String, Object> record(String excClass, String msg) {
        Map<String, Object> m = new HashMap<>();
        m.put("excClass", excClass);
        m.put("msg", msg);
        m.put("date", new Date(86400000L * 365 * 50));
        return m;
    }

    private static String export(LogRecordsValidator v) throws Exception {
        StringWriter w = new StringWriter();
        Exporter.exportToXML(v, new StreamResult(w));
        return w.toString();
    }

    @Test
    public void validatorRules() {
        LogRecordsValidator v = sample();
        Map<String, Object> rec = record("java.io.FileNotFoundException", "disk c full");
        assertTrue(v.validate(rec));
        // A match appends the record's note to the map under notes, as a list.
        assertEquals(List.of("call the admin"), rec.get("notes"));
        assertTrue(v.validate(record("java.io.IOException", "exact")));
        assertFalse("every property must match", v.validate(record("java.io.IOException", "other")));
        // Exception is a superclass of IOException, not a subclass, so the inheritance check
        // fails.
        assertFalse("inheritance goes one way", v.validate(record("java.lang.Exception", "exact")));
        Map<String, Object> old = record("java.io.IOException", "exact");
        old.put("date", new Date(0));
        assertFalse("outside the date limits", v.validate(old));
    }

    @Test
    public void exportImportExportGivesTheSameXml() throws Exception {
        String xml = export(sample());
        assertTrue(xml, xml.contains("usesInheritance=\"true\"") && xml.contains("<note>call the admin</note>"));
        LogRecordsValidator back = Importer.importFromXML(new InputSource(new StringReader(xml)), false, true);
        // Exporting the imported validator must give identical XML, so every flag, criterion, date
        // limit and note has to survive the import.
        assertEquals(xml, export(back));
        assertTrue(back.validate(record("java.io.FileNotFoundException", "disk d full")));
        assertFalse(back.validate(record("java.lang.Exception", "exact")));
        Map<String, Object> old = record("java.io.IOException", "exact");
        old.put("date", new Date(0));
        assertFalse("the date limits survive the import", back.validate(old));
        old.put("date", new Date(86400000L * 365));
        // The lower limit itself is accepted, so the from end of the interval is inclusive.
        assertTrue("a record at the from second", back.validate(old));
    }

    @Test
    public void formattersWriteExceptionsAndNotes() {
        LogRecord r = new LogRecord(Level.SEVERE, "boom");
        r.setLoggerName("app");
        r.setThrown(new IllegalStateException("why"));
        // A note is put into the cached record map before formatting, and both formatters print
        // it.
        LogRecordContext.getProperties(r).put("notes", List.of("see log"));
        String console = new ConsoleLogFormatter().format(r);
        assertTrue(console, console.contains("logger:app level:SEVERE"));
        assertTrue(console, console.contains("msg:boom") && console.contains("see log"));
        assertTrue(console, console.contains("java.lang.IllegalStateException: why"));
        String xml = new FileLogFormatter().format(r);
        // The file formatter starts each record with its date attribute and no XML declaration.
        assertTrue(xml, xml.startsWith("<logRecord date="));
        assertTrue(xml, xml.contains("<error") && xml.contains("excClass=\"java.lang.IllegalStateException\""));
        assertTrue(xml, xml.contains("<notes>") && xml.contains("see log</"));
    }
}
