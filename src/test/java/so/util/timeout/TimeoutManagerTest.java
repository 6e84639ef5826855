/*
 * Tests TimeoutManager with entries that count their expiries and release a latch the test waits
 * on. One test covers expiry after the delay, removal before it, a throwing entry, a duplicate
 * add, and stop with its listeners. The other runs the class's main in a child JVM and checks that
 * it exits with status 0 and prints that the manager stopped.
 */
package so.util.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeoutManagerTest {

    static class Entry extends TimeoutEntry {
        final CountDownLatch fired = new CountDownLatch(1);
        final AtomicInteger times = new AtomicInteger();

        Entry(long ms) {
            super(ms, TimeUnit.MILLISECONDS);
        }

        @Override
        protected void expired() {
            times.incrementAndGet();
            fired.countDown();
        }
    }

    @Test
    public void entriesExpireUnlessRemoved() throws Exception {
        TimeoutManager m = new TimeoutManager();
        AtomicInteger stopped = new AtomicInteger();
        assertTrue(m.addListener(stopped::incrementAndGet));
        assertTrue(m.addListener(stopped::incrementAndGet));
        Entry fires = new Entry(300);
        Entry removed = new Entry(200);
        long start = System.nanoTime();
        assertTrue(m.add(fires));
        assertTrue(m.add(removed));
        assertTrue(m.remove(removed));
        assertTrue(fires.fired.await(5, TimeUnit.SECONDS));
        // At least 290 ms must have passed, so the 300 ms entry did not fire early; 10 ms of slack
        // is allowed.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(290));
        assertFalse(removed.fired.await(100, TimeUnit.MILLISECONDS));
        Entry again = new Entry(50);
        // A 10 ms entry whose expired() throws; the 50 ms entry added next still fires, so a
        // failing entry does not stop the manager.
        assertTrue(m.add(new Entry(10) {
            @Override
            protected void expired() {
                throw new IllegalStateException("failing entry");
            }
        }));
        assertTrue(m.add(again));
        assertTrue(m.add(again));
        assertTrue(again.fired.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        // Both adds of the same entry succeeded, yet it expired only once.
        assertEquals(1, again.times.get());
        assertTrue(m.stop());
        assertFalse(m.stop());
        // Each of the two listeners, added with the same method reference, ran once, and only on
        // the first stop.
        assertEquals(2, stopped.get());
        assertFalse(m.add(new Entry(10)));
        assertFalse(m.addListener(stopped::incrementAndGet));
    }

    @Test
    public void demoMainEndsAndTheJvmExits() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TimeoutManager.class.getName())
                .redirectErrorStream(true).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue());
        assertTrue(out, out.contains("timeout manager stopped"));
    }
}
