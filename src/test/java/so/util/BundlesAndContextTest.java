/*
 * Unit tests for the alert resource bundles, the include stream, the substitution parser, thread
 * Context protection, DebugLog counters and DebugOutput options. Several tests read what the code
 * prints: captureOut swaps System.out for a buffer while the code runs. The static block names the
 * net subsystem for DebugLog before any test runs.
 */
package so.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundlesAndContextTest {

    static {
        // Set in the static initializer, so it is in place before any test method runs.
        System.setProperty("so.util.DebugLog", "net");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The old System.out comes back in finally, so a failing action still restores the console.
     * -dout is added after the swap, while System.out already points at the buffer.
     */
    private static String captureOut(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush writes each println straight into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            DebugOutput.addFromCommandLine(new String[] {"-dout"});
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void alertBundleResolvesReferencesAndReportsDuplicates() throws Exception {
        // url refers to host, defined before it. fwd refers to later, defined after it. chain
        // refers to fwd, which holds a reference itself. dup appears twice with different values.
        String text = "host=srv\nurl=http://$[host]/x\nfwd=pre-$[later]-post\nchain=<$[fwd]>\nlater=L\ndup=1\ndup=2\n";
        // A one-element array lets the lambda hand the bundle out, since captured locals must be
        // effectively final.
        AlertPropertyResourceBundle[] b = new AlertPropertyResourceBundle[1];
        String out = captureOut(() -> {
            try {
                b[0] = new AlertPropertyResourceBundle(new ByteArrayInputStream(text.getBytes()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("http://srv/x", b[0].getString("url"));
        assertEquals("pre-L-post", b[0].getString("fwd"));
        assertEquals("<pre-L-post>", b[0].getString("chain"));
        // The forward reference to later must resolve without a "not defined" message.
        assertFalse(out.contains("not defined"));
        assertTrue(out.contains("Property resource duplicated, different values: dup"));
        List<String> keys = new ArrayList<>();
        Enumeration<String> e = b[0].getKeys();
        while (e.hasMoreElements()) {
            keys.add(e.nextElement());
        }
        // Six keys: host, url, fwd, chain, later and dup, with dup counted once.
        assertEquals(6, keys.size());
        try {
            // An exhausted enumeration must throw NoSuchElementException.
            e.nextElement();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void serverBundleIsBuiltOnce() throws Exception {
        // The constructor fills a shared bundle that the static get reads; a missing key gives
        // null.
        new ServerAlertPropertyResourceBundle(new ByteArrayInputStream("k=v\n".getBytes()));
        assertEquals("v", ServerAlertPropertyResourceBundle.get("k"));
        assertNull(ServerAlertPropertyResourceBundle.get("missing"));
        try {
            // A second construction must fail with IllegalStateException, so this test depends on
            // no earlier test in the same JVM having built one.
            new ServerAlertPropertyResourceBundle(new ByteArrayInputStream("k=w\n".getBytes()));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void includeStreamGivesTheTextBytes() throws Exception {
        File dir = tmp.newFolder("d");
        new File(dir, "sub").mkdir();
        // leaf.txt sits next to child.txt in sub, so includes resolve against the including file's
        // folder; the non-ASCII text checks that those characters come through the stream's bytes.
        Files.writeString(new File(dir, "sub/child.txt").toPath(), "child ü€\n@include leaf.txt\n");
        Files.writeString(new File(dir, "sub/leaf.txt").toPath(), "leaf\n");
        File main = new File(dir, "main.txt");
        // Only a line starting with @include is an include; "//@include x" is kept as text.
        Files.writeString(main.toPath(), "//@include x\n@include sub/child.txt\n");
        TextIncludeInputStream in = new TextIncludeInputStream(main);
        byte[] buf = new byte[1000];
        // One read is expected to return the whole text; each included file ends with an extra
        // line break, giving the two trailing blank lines.
        int n = in.read(buf);
        String text = new String(buf, 0, n).replace(System.lineSeparator(), "\n");
        assertEquals("//@include x\nchild ü€\nleaf\n\n\n", text);
        // At the end read() returns -1 and available() returns 0.
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
    }

    @Test
    public void substituteParsesPairs() {
        // Pairs are split at spaces and at ':'. Quotes allow a space in a value. d without ':' is
        // dropped, as is g:g, whose value equals its key. h:1:2 keeps only 1.
        assertEquals(Map.of("a", "1", "b", "2", "c", "x y", "h", "1"), SubstituteUtil.loadSubstitute("a:1 b:2 c:'x y' d g:g h:1:2"));
    }

    @Test
    public void contextProtectsKeysForTheAction() {
        Context ctx = Context.getThreadContext();
        ctx.set("a", "1");
        // Inside the action the protected key reads as "prot", not the "1" set before.
        assertEquals("prot", Context.doProtected((PrivilegedAction<Object>) () -> ctx.get("a"), "a", "prot"));
        try {
            // Setting a protected key inside the action throws IllegalStateException, and a is
            // still "1" afterwards.
            Context.doProtected((PrivilegedAction<Object>) () -> {
                ctx.set("a", "2");
                return null;
            }, "a", "prot");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("1", ctx.get("a"));
        // The set methods fail the test with an AssertionError, which the catch below would not
        // take. setValue on the protected c must therefore throw IllegalStateException without
        // reaching this Code's set.
        Context.Code code = new Context.Code() {
            public Object get(String key) { return null; }
            public Object get(String key, Object source) { return null; }
            public void set(String key, Object value) { fail(); }
            public void set(String key, Object value, Object source) { fail(); }
        };
        try {
            Context.doProtected((PrivilegedAction<Object>) () -> {
                ctx.setValue("c", "x");
                return null;
            }, Context.Type.CODE, "c", code);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Values set after the mark are gone after reset, while a, set before it, stays.
        Context mark = ctx.mark();
        ctx.set("b", "2");
        ctx.reset(mark);
        assertNull(ctx.get("b"));
        assertEquals("1", ctx.get("a"));
    }

    @Test
    public void debugLogCountsEnabledSubsystems() throws Exception {
        // Only the subsystem named in the property answers, matched regardless of case: net was
        // set and NET is asked for.
        assertNull(DebugLog.getInstance("disk"));
        DebugLog log = DebugLog.getInstance("NET");
        log.incCounter("req");
        log.incCounter("req");
        log.transferBytes("in", 10);
        // The wrapped executor counts the tasks it runs: one Runnable and one Callable, both
        // awaited, give totalTasks=2.
        ExecutorService ex = log.getWrappedExecutorService("pool", Executors.newSingleThreadExecutor());
        ex.submit(() -> { }).get();
        ex.submit(() -> 1).get();
        ex.shutdown();
        // Waiting for termination makes sure both tasks are finished and counted before the
        // report.
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS));
        // print is private, so reflection opens it to produce the report inside captureOut.
        Method print = DebugLog.class.getDeclaredMethod("print");
        print.setAccessible(true);
        String out = captureOut(() -> {
            try {
                print.invoke(log);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Two incCounter calls give "req 2", and one transfer of 10 bytes gives "in 10".
        assertTrue(out, out.contains("req 2"));
        assertTrue(out, out.contains("in 10"));
        assertTrue(out, out.contains("name=pool, totalTasks=2"));
    }

    @Test
    public void debugOutputOptions() throws Exception {
        File file = tmp.newFile("debug.txt");
        String missing = new File(tmp.getRoot(), "missing.txt").getPath();
        String out = captureOut(() -> {
            // Known options are removed and the rest come back in order. The blank argument and
            // every -dout and -debug form are consumed, whether the named file exists or not.
            assertArrayEquals(new String[] {"-x", "y"}, DebugOutput.addFromCommandLine(
                    new String[] {"-x", "-dout", " ", "-debug" + missing, "-debug" + file, "-debug" + file, "y"}));
            DebugOutput.print("hello");
        });
        List<String> lines = new ArrayList<>();
        for (String line : out.split("\\R")) {
            if (line.contains("hello")) {
                lines.add(line);
            }
        }
        // -dout is given twice, once by captureOut and once in the arguments, yet exactly one
        // captured line holds hello.
        assertEquals(1, lines.size());
        // Each printed line starts with a bracketed timestamp: three two-digit date fields, then
        // the time to the second.
        assertTrue(lines.get(0), lines.get(0).matches("\\[\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] hello"));
        String written = Files.readString(file.toPath());
        // The file named twice still receives hello only once.
        assertEquals(written.indexOf("hello"), written.lastIndexOf("hello"));
        assertTrue(written.contains("hello"));
        // The file text also holds java.version and no NUL character.
        assertTrue(written.contains("java.version"));
        assertEquals(-1, written.indexOf('\0'));
        // parseLevel maps "v" to VERBOSE.
        assertEquals(DebugOutput.VERBOSE, DebugOutput.parseLevel("v"));
    }
}
