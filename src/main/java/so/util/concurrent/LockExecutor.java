/*
 * Two factories turn a Lock into an executor. One runs each task on the calling thread between
 * lock() and unlock(). The other hands the task to a pool from Threads, and the pool thread takes
 * the lock. Both offer a Runnable and a Callable form, and a Callable always yields a Future,
 * whether it ran already or will run later.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

/**
 * Runs tasks while holding a lock, either on the caller's thread or on a thread of the library.
 * @see AbstractSync
 */
public abstract class LockExecutor {

    public abstract void exec(Runnable task);

    public abstract <V> Future<V> exec(Callable<V> task);

    /**
     * The task runs on the caller's thread; a Callable's result or failure is in the completed
     * Future returned.
     */
    public static LockExecutor newCurrentThreadLockExecutor(final Lock lock) {
        return new LockExecutor() {
            @Override
            public void exec(Runnable task) {
                // lock() comes before try, so a failed lock never reaches the unlock in finally.
                lock.lock();
                try {
                    task.run();
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public <V> Future<V> exec(Callable<V> task) {
                // FutureTask catches the Callable's exception and stores it, so this exec returns
                // normally and Future.get() throws ExecutionException instead.
                final FutureTask<V> f = new FutureTask<V>(task);
                // Running the FutureTask through the Runnable form puts the Callable under the
                // lock.
                exec(f);
                return f;
            }
        };
    }

    /**
     * The task runs on a thread of {@link Threads}, which takes and releases the lock itself.
     */
    public static LockExecutor newOtherThreadLockExecutor(final Lock lock) {
        // Made once per executor; each pooled Runnable goes through it to take the lock on the
        // pool thread.
        final LockExecutor underLock = newCurrentThreadLockExecutor(lock);
        return new LockExecutor() {
            @Override
            public void exec(final Runnable task) {
                // Threads.execute logs a failure of the task at SEVERE.
                Threads.getInstance(LockExecutor.class.getName()).execute(new Runnable() {
                    @Override
                    public void run() {
                        underLock.exec(task);
                    }
                });
            }

            @Override
            public <V> Future<V> exec(final Callable<V> task) {
                // Locks by hand rather than through underLock, so the Callable's result and
                // exception go straight into the Future that submit returns.
                return Threads.getInstance(LockExecutor.class.getName()).submit(new Callable<V>() {
                    @Override
                    public V call() throws Exception {
                        lock.lock();
                        try {
                            return task.call();
                        } finally {
                            lock.unlock();
                        }
                    }
                });
            }
        };
    }
}
