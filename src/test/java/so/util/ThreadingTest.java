/*
 * Checks that ThreadPool reuses its daemon threads and refuses work after shutdown, that TaskGroup
 * stops every kind of task added to it, and that DispatchThreadInvoker runs jobs chained by name
 * in order on the AWT event thread.
 */
package so.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThreadingTest {

    @Test
    public void threadPoolReusesItsThreadsUntilShutdown() throws Exception {
        AtomicReference<Thread> first = new AtomicReference<>();
        AtomicReference<Thread> second = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The first job interrupts its own thread, yet the same thread must take the next job. The
        // sleep lets it finish first so the thread is idle when the second job arrives.
        ThreadPool.startThread(Thread.NORM_PRIORITY, () -> {
            first.set(Thread.currentThread());
            Thread.currentThread().interrupt();
        });
        Thread.sleep(200);
        ThreadPool.startThread(Thread.NORM_PRIORITY, () -> {
            second.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(first.get(), second.get());
        assertTrue(first.get().isDaemon());
        Thread.sleep(100);
        // After shutdown the worker thread ends within the join timeout, and any further
        // startThread throws IllegalStateException.
        ThreadPool.shutdown();
        first.get().join(5000);
        assertFalse(first.get().isAlive());
        try {
            ThreadPool.startThread(Thread.NORM_PRIORITY, () -> { });
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void taskGroupStopsAllItsTasks() throws Exception {
        // killTasks must stop the Swing timer, cancel the java.util.Timer so that later scheduling
        // throws, and call burst on the cord thread before it returns.
        TaskGroup g = new TaskGroup();
        Timer timer = new Timer(true);
        javax.swing.Timer swing = new javax.swing.Timer(1000, e -> { });
        swing.start();
        CountDownLatch burst = new CountDownLatch(1);
        TaskGroup.CordThread cord = new TaskGroup.CordThread() {
            @Override
            public void burst() {
                burst.countDown();
            }
        };
        g.addTask(timer);
        g.addTask(swing);
        g.addTask(cord);
        g.killTasks();
        assertFalse(swing.isRunning());
        assertEquals(0, burst.getCount());
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 10);
            fail("cancelled timer");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void dispatchInvokerRunsChainedJobsInOrder() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The first name is the job to wait for and an optional second one names this job so
        // others can wait on it. B, C and D are queued before A exists, and only the invokeLater
        // of A starts the chain.
        DispatchThreadInvoker.invokeAfter(() -> order.add("B"), "A", "B");
        DispatchThreadInvoker.invokeAfter(() -> order.add("C"), "B", "C");
        DispatchThreadInvoker.invokeAfter(() -> {
            order.add("D");
            assertTrue(EventQueue.isDispatchThread());
            done.countDown();
        }, "C");
        DispatchThreadInvoker.invokeLater(() -> order.add("A"), "A");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("A", "B", "C", "D"), order);
    }
}
