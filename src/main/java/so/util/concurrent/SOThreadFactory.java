/*
 * Creates threads named with a counter shared by every factory instance, so the numbers start at 1
 * and rise across all factories, and sets each thread's daemon flag from isDefaultDaemon().
 */
package so.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the library's threads: daemon threads by default, so that a program that used a pool
 * exits when its main ends, named "SO pool thread N".
 */
public class SOThreadFactory implements ThreadFactory {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * Always true here; newThread reads it for every thread.
     */
    public static boolean isDefaultDaemon() {
        return true;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet keeps the numbers unique when threads are made concurrently.
        final Thread t = new Thread(r, "SO pool thread " + COUNT.incrementAndGet());
        t.setDaemon(isDefaultDaemon());
        return t;
    }
}
