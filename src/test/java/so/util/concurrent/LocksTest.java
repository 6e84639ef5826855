/*
 * Tests for per-key locks, the reader/writer Mutex, AbstractSync task running and the lock
 * decorator. Blocking is judged by starting a thread and checking whether it ends within 200 ms,
 * so a false result means it was still waiting. Tests that capture System.out or add a log handler
 * restore them in finally.
 */
package so.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import so.util.DebugOutput;
import so.util.Mutex;
import so.util.concurrent.decorators.ReentrantLockDecorator;

public class LocksTest {

    static {
        // The property is set in the static initializer, so it is in place before any test method
        // here runs. Its lowercase "net" differs in case from the "Net" passed to the decorator at
        // 756.
        System.setProperty("so.concurrent.lock", "net");
    }

    /** Starts a thread running r and tells whether it finished within 200 ms. */
    private static Thread start(Runnable r) {
        // This only starts the thread and returns it. The 200 ms wait is in finishes.
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    private static boolean finishes(Thread t) throws InterruptedException {
        // The wait is bounded at 200 ms, and the result is whether the thread has ended by then.
        t.join(200);
        return !t.isAlive();
    }

    @Test(timeout = 10000)
    public void lazyLockBlocksOtherThreadsOfTheSameKey() throws Exception {
        // The main thread takes "k" twice, so the lock counts entries per thread.
        LazyLock<String> locks = new LazyLock<>();
        locks.lock("k");
        locks.lock("k");
        Thread other = start(() -> {
            locks.lock("k");
            locks.unlock("k");
        });
        assertFalse(finishes(other));
        // A different key has its own lock, so "x" is free while "k" is held.
        Thread free = start(() -> {
            locks.lock("x");
            locks.unlock("x");
        });
        assertTrue(finishes(free));
        locks.unlock("k");
        // After one of two unlocks, "k" is still held and the other thread still waits.
        assertFalse(finishes(other));
        locks.unlock("k");
        assertTrue(finishes(other));
        // Once the other thread has locked and released "k", the key can be taken again.
        locks.lock("k");
        locks.unlock("k");
    }

    @Test
    public void lazyReadWriteLockReadersShareWriterWaits() throws Exception {
        LazyReadWriteLock<String> locks = new LazyReadWriteLock<>();
        locks.lockRead("k");
        Thread reader = start(() -> {
            locks.lockRead("k");
            locks.unlockRead("k");
        });
        assertTrue(finishes(reader));
        // A writer must wait while any read of the key is held.
        Thread writer = start(() -> {
            locks.lockWrite("k");
            locks.unlockWrite("k");
        });
        assertFalse(finishes(writer));
        locks.unlockRead("k");
        assertTrue(finishes(writer));
    }

    @Test
    public void mutexReadersShareWriterWaitsForBoth() throws Exception {
        Mutex m = new Mutex();
        m.enterReader();
        CountDownLatch leave = new CountDownLatch(1);
        CountDownLatch entered = new CountDownLatch(1);
        // The second reader enters while the first is still inside and holds on until the leave
        // latch opens.
        Thread reader = start(() -> {
            m.enterReader();
            entered.countDown();
            try {
                leave.await();
            } catch (InterruptedException e) {
            }
            m.leaveReader();
        });
        assertTrue(entered.await(1, TimeUnit.SECONDS));
        Thread writer = start(() -> {
            m.enterWriter();
            m.leaveWriter();
        });
        assertFalse(finishes(writer));
        m.leaveReader();
        // One reader remains inside, so the writer still waits.
        assertFalse(finishes(writer));
        leave.countDown();
        assertTrue(finishes(reader));
        assertTrue(finishes(writer));

        // A thread that holds a read may enter as writer. After leaving the write, its read is
        // still held and blocks writer2.
        m.enterReader();
        m.enterWriter();
        m.leaveWriter();
        Thread writer2 = start(() -> {
            m.enterWriter();
            m.leaveWriter();
        });
        assertFalse("the read is kept", finishes(writer2));
        m.leaveReader();
        assertTrue(finishes(writer2));
    }

    @Test
    public void mutexWrittenWhileHeldStaysHeld() throws Exception {
        Mutex m = new Mutex();
        m.enterWriter();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The Mutex is serialized while its writer is held.
            out.writeObject(m);
        }
        Thread reader = start(() -> {
            m.enterReader();
            m.leaveReader();
        });
        assertFalse(finishes(reader));
        m.leaveWriter();
        assertTrue(finishes(reader));
        // The copy is read back after the original was released. A writer on the copy gets in at
        // once, so the held state was not carried over.
        Mutex copy = (Mutex) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue("the copy starts released", finishes(start(() -> {
            copy.enterWriter();
            copy.leaveWriter();
        })));
    }

    /**
     * The field v is written and read only inside tasks passed to runWrite and runRead.
     */
    static class Value extends AbstractSync {
        int v;

        Value(boolean currentThread) {
            setLockExecutor(new ReentrantReadWriteLock(), currentThread);
        }

        /**
         * Only a reader lock is set, which makes the write test below throw.
         */
        Value(ReentrantLock readOnly) {
            setReaderLockExecutor(readOnly);
        }
    }

    @Test
    public void syncRunsUnderLocks() throws Exception {
        for (boolean currentThread : new boolean[] {true, false}) {
            Value s = new Value(currentThread);
            AtomicBoolean onCaller = new AtomicBoolean();
            Thread caller = Thread.currentThread();
            CountDownLatch written = new CountDownLatch(1);
            s.runWrite(() -> {
                s.v = 42;
                // This records whether the task ran on the calling thread. The assertion at 699
                // expects that to match the flag.
                onCaller.set(Thread.currentThread() == caller);
                written.countDown();
            });
            // The latch waits for the write, since with false it runs on another thread.
            assertTrue(written.await(5, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(42), s.runRead(() -> s.v).get(5, TimeUnit.SECONDS));
            assertEquals(currentThread, onCaller.get());
            try {
                // A task failure comes back through the future as ExecutionException, whose cause
                // is the thrown exception.
                s.runWrite(() -> {
                    throw new IllegalStateException("x");
                }).get(5, TimeUnit.SECONDS);
                fail();
            } catch (ExecutionException e) {
                assertEquals("x", e.getCause().getMessage());
            }
        }
        Value readOnly = new Value(new ReentrantLock());
        try {
            // With only a reader lock set, runWrite throws IllegalStateException.
            readOnly.runWrite(() -> { });
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A null task is refused with NullPointerException.
            readOnly.runRead((Runnable) null);
            fail();
        } catch (NullPointerException expected) {
        }
        CountDownLatch logged = new CountDownLatch(1);
        Handler severe = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // The handler counts only a SEVERE record whose thrown exception carries the
                // message "y".
                if (r.getLevel() == Level.SEVERE && r.getThrown() != null && "y".equals(r.getThrown().getMessage())) {
                    logged.countDown();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger("so.util");
        log.addHandler(severe);
        try {
            // This Runnable form returns no future to read, and the failure on the other thread
            // shows up only as a SEVERE log on "so.util".
            new Value(false).runWrite((Runnable) () -> {
                throw new IllegalStateException("y");
            });
            assertTrue("a failing task on the other thread is logged", logged.await(5, TimeUnit.SECONDS));
        } finally {
            // The handler is removed so it stays out of other tests.
            log.removeHandler(severe);
        }
    }

    @Test
    public void lockDecoratorTracesMixedCaseSystems() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // "-dout" turns on debug output, which lands in the captured stream.
            DebugOutput.addFromCommandLine(new String[] {"-dout"});
            ReentrantLock lock = ReentrantLockDecorator.newInstance("Net");
            assertTrue(lock instanceof ReentrantLockDecorator);
            lock.lock();
            lock.unlock();
            // Another name or null gives a plain lock, not the decorator.
            assertFalse(ReentrantLockDecorator.newInstance("Other") instanceof ReentrantLockDecorator);
            assertFalse(ReentrantLockDecorator.newInstance(null) instanceof ReentrantLockDecorator);
        } finally {
            System.setOut(old);
        }
        // The lock and unlock on the "Net" decorator leave a trace line in the output.
        assertTrue(out.toString().contains("Net.RL.lock <<<"));
    }

    @Test
    public void rescheduledTaskComparesEqualToItself() throws Exception {
        ReScheduledThreadPoolExecutor ex = new ReScheduledThreadPoolExecutor(1);
        AtomicBoolean ran = new AtomicBoolean();
        java.util.concurrent.ScheduledFuture<?> f = ex.schedule(() -> ran.set(true), 1, TimeUnit.SECONDS);
        // A future compares 0 with itself, and differs from a task due a second later.
        assertEquals(0, f.compareTo(f));
        assertNotEquals(0, f.compareTo(ex.schedule(() -> { }, 2, TimeUnit.SECONDS)));
        ex.shutdownNow();
    }
}
