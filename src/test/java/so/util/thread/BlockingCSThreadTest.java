/*
 * Tests the task loop: blocked tasks submitted from another thread report null on success, their
 * exception on failure, IllegalStateException after a StopTask, and InterruptedException for an
 * interrupted caller. A second test checks that only failing tasks are logged.
 */
package so.util.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class BlockingCSThreadTest {

    @Test(timeout = 10000)
    public void blockedTasksReportTheirOutcome() throws Exception {
        BlockingCSThread loop = new BlockingCSThread();
        AtomicInteger ran = new AtomicInteger();
        // Seeded non-null so that assertNull proves the client stored null rather than never
        // getting there.
        AtomicReference<Throwable> ok = new AtomicReference<>(new Error("not set"));
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread client = new Thread(() -> {
            ok.set(loop.addBlockedTask(ran::incrementAndGet));
            failed.set(loop.addBlockedTask(() -> {
                throw new IllegalStateException("boom");
            }));
            loop.addTask(StopTask.getInstance());
        });
        client.start();
        loop.start(() -> { });
        client.join();
        assertNull(ok.get());
        assertEquals(1, ran.get());
        assertTrue(failed.get() instanceof IllegalStateException);
        // A stopped loop refuses the task without running it, so ran stays at 1.
        assertTrue(loop.addBlockedTask(ran::incrementAndGet) instanceof IllegalStateException);
        assertEquals(1, ran.get());

        // With the interrupt flag set, addBlockedTask on a never-started loop returns
        // InterruptedException instead of waiting.
        Thread.currentThread().interrupt();
        assertTrue(new BlockingCSThread().addBlockedTask(ran::incrementAndGet) instanceof InterruptedException);
        // The flag survives the call; interrupted() also clears it so it does not leak into later
        // tests on this thread.
        assertTrue(Thread.interrupted());
    }

    @Test(timeout = 10000)
    public void onlyFailuresAreLogged() {
        List<LogRecord> logged = new ArrayList<>();
        Logger log = Logger.getLogger(AbstractSThread.class.getName());
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                logged.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        log.addHandler(h);
        AbstractSThread loop = new AbstractSThread() {
            @Override
            protected void start() {
                while (!isStopped()) {
                    runNext();
                }
            }
        };
        // One task succeeds, one throws, then StopTask: exactly one record, carrying the thrown
        // exception, must result.
        loop.addTask(() -> { });
        loop.addTask(() -> {
            throw new IllegalStateException("boom");
        });
        loop.addTask(StopTask.getInstance());
        loop.start(() -> { });
        // Removed before the asserts so that a failing assert cannot leave it attached to the
        // shared logger.
        log.removeHandler(h);
        assertEquals(1, logged.size());
        assertEquals("boom", logged.get(0).getThrown().getMessage());
    }
}
