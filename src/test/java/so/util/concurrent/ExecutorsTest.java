/*
 * Tests for the named executor wrapper Threads, the service-loaded task decorator, the
 * time-windowed PeriodCounter and the rescheduling pool. Each test drives the real threads with
 * latches and sleeps, and asserts on results, on captured System.out and on timing bounds. The
 * static flag in Wrapping is shared with the test that toggles it, and that test restores it to
 * off.
 */
package so.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExecutorsTest {

    /** Registered in META-INF/services; wraps only while switched on. */
    public static class Wrapping implements TaskDecoratorSpi {
        /**
         * The flag is volatile so a change made on the test thread is seen by whatever thread
         * calls decorate.
         */
        static volatile boolean on;

        @Override
        public Runnable decorate(Runnable task) {
            // While on, the task is wrapped in a new lambda, which is a different object. While
            // off, the same task comes back.
            return on ? () -> task.run() : task;
        }

        @Override
        public <V> Callable<V> decorate(Callable<V> task) {
            return on ? () -> task.call() : task;
        }
    }

    @Test
    public void namedThreadsRunTasksAndListRunningOnes() throws Exception {
        assertEquals("x", Threads.getInstance("demo").submit(() -> "x").get());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        // The task signals that it runs, then blocks until released, so it is still running when
        // the running tasks are printed.
        Future<?> f = Threads.getInstance("demo").submit(() -> {
            running.countDown();
            release.await();
            return null;
        });
        running.await();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured in memory. The finally both restores System.out and releases the
        // task, so f.get() cannot hang even if printing throws.
        System.setOut(new PrintStream(out, true));
        try {
            AbstractTask.printCurrentRunning();
        } finally {
            System.setOut(old);
            release.countDown();
        }
        f.get();
        assertTrue(out.toString(), out.toString().contains("StackTrace of [demo] thread"));
    }

    @Test
    public void taskDecoratorWrapsThroughProvider() throws Exception {
        Runnable r = () -> { };
        Wrapping.on = false;
        assertSame(r, TaskDecorator.getInstance().decorate(r));
        Wrapping.on = true;
        assertNotSame(r, TaskDecorator.getInstance().decorate(r));
        assertEquals("v", TaskDecorator.getInstance().decorate(() -> "v").call());
        // The flag is reset so tests that run later get undecorated tasks.
        Wrapping.on = false;
    }

    @Test
    public void periodCounterForgetsOldEvents() throws Exception {
        // Both arguments are nanoseconds: 100 ms and 10 ms.
        PeriodCounter pc = PeriodCounter.create(TimeUnit.MILLISECONDS.toNanos(100), TimeUnit.MILLISECONDS.toNanos(10));
        pc.add();
        pc.add();
        pc.add();
        assertEquals(3, pc.getActuallyCount());
        Thread.sleep(150);
        // After 150 ms, all three events are older than the 100 ms window and no longer count.
        assertEquals(0, pc.getActuallyCount());
        // The background cleaning runs every second, not only once after class load.
        Thread.sleep(1000);
        pc.add();
        Thread.sleep(1250);
        // The single new event is counted 0 by getCount after more than a second without a manual
        // clean.
        assertEquals(0, pc.getCount());
    }

    @Test
    public void ownExecutorsTerminateTogether() throws Exception {
        Threads t = new Threads("own", Executors.newSingleThreadExecutor(), Executors.newSingleThreadScheduledExecutor());
        // The task is delayed by an hour. By the ScheduledThreadPoolExecutor default, shutdown
        // still waits for delayed tasks, so the wrapper is not yet terminated.
        t.schedule(() -> { }, 1, TimeUnit.HOURS);
        t.shutdown();
        Thread.sleep(100);
        assertFalse(t.isTerminated());
        // shutdownNow drops the pending delayed task, so termination follows within the 5 s wait.
        t.shutdownNow();
        assertTrue(t.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(t.isTerminated());
    }

    @Test
    public void rescheduleMovesTheSameTask() throws Exception {
        ReScheduledThreadPoolExecutor ex = new ReScheduledThreadPoolExecutor(1);
        List<Long> runs = new CopyOnWriteArrayList<>();
        long start = System.nanoTime();
        Runnable r = () -> runs.add(System.nanoTime() - start);
        ScheduledFuture<?> first = ex.schedule(r, 1, TimeUnit.SECONDS);
        // Rescheduling returns the very same future and moves its delay from 1 s to 300 ms. The
        // task runs once, between 300 and 900 ms after start.
        assertSame(first, ex.reschedule(r, 300, TimeUnit.MILLISECONDS));
        Thread.sleep(1500);
        ex.shutdownNow();
        assertEquals(1, runs.size());
        assertTrue(runs.get(0) < TimeUnit.MILLISECONDS.toNanos(900));
        assertTrue(runs.get(0) >= TimeUnit.MILLISECONDS.toNanos(300));
    }

    @Test
    public void rescheduleKeepsQueueOrder() throws Exception {
        ReScheduledThreadPoolExecutor ex = new ReScheduledThreadPoolExecutor(1);
        List<String> order = new CopyOnWriteArrayList<>();
        Runnable a = () -> order.add("a");
        Runnable b = () -> order.add("b");
        ex.schedule(a, 100, TimeUnit.MILLISECONDS);
        ex.schedule(b, 200, TimeUnit.MILLISECONDS);
        // a is moved from 100 ms to 300 ms, after b at 200 ms, so b runs first.
        ex.reschedule(a, 300, TimeUnit.MILLISECONDS);
        Thread.sleep(600);
        ex.shutdownNow();
        assertEquals(List.of("b", "a"), order);
    }

    @Test
    public void sharedExecutorThreadsAreDaemons() throws Exception {
        assertTrue(Threads.getInstance("daemon").submit(() -> Thread.currentThread().isDaemon()).get());
        AtomicInteger n = new AtomicInteger();
        // get() waits until the scheduled increment has run, so the count is 1.
        Threads.getInstance("daemon").schedule(n::incrementAndGet, 10, TimeUnit.MILLISECONDS).get();
        assertEquals(1, n.get());
    }
}
