/*
 * Runs the custom log manager end to end in a child JVM, then checks what reached the console and
 * an XML log file. It also unit-tests the per-record property map. The config uses bracketed
 * section keys to wire loggers to handlers, handlers to formatters and filters, and the filter to
 * an XML file of known exceptions. Output is read only after the child has exited.
 */
package so.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the log manager as a user does: in its own JVM, configured by a file. */
public class LogManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry point of the child JVM. It logs one INFO message and one message below the logger
     * level. It then logs three warnings whose exceptions the filter treats differently.
     */
    public static class Main {
        public static void main(String[] args) {
            Logger log = Logger.getLogger("app.x");
            log.info("hello");
            log.fine("hidden");
            log.log(Level.WARNING, "known", new FileNotFoundException("gone"));
            log.log(Level.WARNING, "noted", new FileNotFoundException("gone"));
            log.log(Level.WARNING, "npe", new NullPointerException("np"));
        }
    }

    /**
     * A warning that matches the rule with a note is kept and annotated, as the noted warning is.
     * One that matches only the bare second rule is dropped, as the known warning is. The
     * NullPointerException matches neither rule and is written.
     */
    static final String KNOWN = "<logRecords>"
            + "<logRecord><properties><excClass><value usesInheritance=\"true\">java.io.IOException</value></excClass>"
            + "<msg><value>noted</value></msg></properties><note>see the wiki</note></logRecord>"
            + "<logRecord><properties><excClass><value usesInheritance=\"true\">java.io.IOException</value></excClass>"
            + "</properties></logRecord></logRecords>";

    @Test
    public void configuredHandlersFormattersAndFilters() throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "known.xml").toPath(), KNOWN);
        // Backslashes become forward slashes so a Windows temp path survives inside the config
        // values, where a backslash could be read as an escape.
        String dirPath = dir.getPath().replace('\\', '/');
        File cfg = new File(dir, "logging.properties");
        // The root logger writes to the console with the plain formatter. app.x is set to INFO and
        // adds a file handler with the XML formatter and the exception filter, while still
        // reaching the console through the root.
        Files.writeString(cfg.toPath(), String.join("\n",
                "[logger]-handlers=console",
                "[handler-console]-class=java.util.logging.ConsoleHandler",
                "[handler-console]-formatter=plain",
                "[formatter-plain]-class=so.util.logging.formatter.ConsoleLogFormatter",
                "[logger-app.x]-level=INFO",
                "[logger-app.x]-handlers=file",
                "[handler-file]-class=java.util.logging.FileHandler",
                "[handler-file]-pattern=" + dirPath + "/out.xml",
                "[handler-file]-formatter=x",
                "[handler-file]-filter=exc",
                "[formatter-x]-class=so.util.logging.formatter.FileLogFormatter",
                "[filter-exc]-class=so.util.logging.filter.ExceptionLogRecordsFilter",
                "[filter-exc]-validatorFile=" + dirPath + "/known.xml", ""));
        // The manager property is read when LogManager first initializes, so it must be set at JVM
        // start; a fresh process provides that, with the classpath passed on so the child finds
        // the same classes.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.logging.manager=so.util.logging.SOLogManager",
                "-Djava.util.logging.config.file=" + cfg.getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).start();
        // The wait is bounded, so a hung child fails the assertion instead of stalling the run.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // ConsoleHandler writes to stderr, which redirectErrorStream merged into this stream.
        String console = new String(p.getInputStream().readAllBytes());
        assertEquals(console, 0, p.exitValue());
        assertTrue(console, console.contains("logger:app.x level:INFO"));
        assertTrue(console, console.contains("msg:hello"));
        // The fine message is below the INFO level set for app.x, so neither handler sees it.
        assertFalse(console, console.contains("hidden"));

        String file = Files.readString(new File(dir, "out.xml").toPath());
        assertTrue(file, file.contains("<msg>hello</msg>"));
        assertTrue(file, file.contains("level=\"INFO\""));
        assertTrue(file, file.contains("<logger>app.x</logger>"));
        // The file formatter writes bare record elements with no XML declaration.
        assertFalse(file, file.contains("<?xml"));
        assertFalse("a known exception is dropped", file.contains("<msg>known</msg>"));
        assertTrue(file, file.contains("<msg>noted</msg>"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // the occurrences; the note must appear once, on the noted record only.
        assertEquals(file, 1, file.split("see the wiki</note>", -1).length - 1);
        assertTrue(file, file.contains("<msg>npe</msg>") && file.contains("excClass=\"java.lang.NullPointerException\""));
        assertTrue(file, file.contains("<excStackTrace>java.lang.NullPointerException: np"));
    }

    @Test
    public void recordContextGivesTheFields() {
        // The message is a MessageFormat pattern, and the context stores it with the parameter
        // filled in.
        LogRecord r = new LogRecord(Level.WARNING, "m {0}");
        r.setParameters(new Object[] {"x"});
        r.setLoggerName("l");
        r.setThrown(new IllegalStateException("bad"));
        var props = LogRecordContext.getProperties(r);
        assertEquals("m x", props.get(LogRecordFields.LOG_MESSAGE_PROP));
        assertEquals("WARNING", props.get(LogRecordFields.LOG_LEVEL_PROP));
        assertEquals("l", props.get(LogRecordFields.LOGGER_NAME_PROP));
        assertEquals("java.lang.IllegalStateException", props.get(LogRecordFields.EXC_CLASS_NAME_PROP));
        assertEquals("bad", props.get(LogRecordFields.EXC_MESSAGE_PROP));
        // The exception was created in this test method, so its source class is this test class.
        assertEquals(getClass().getName(), props.get(LogRecordFields.EXC_SRC_CLASS_NAME_PROP));
        assertTrue(props.containsKey(LogRecordFields.DATE_PROP));
        // A second call returns the same instance, so the map is cached per record; that is what
        // lets notes put into it be read later by a formatter.
        assertTrue(props == LogRecordContext.getProperties(r));
    }
}
