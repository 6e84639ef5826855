/*
 * Callable that also offers lock and unlock and reports whether the current thread holds the lock.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;

public interface CascadeLockCallable<V> extends Callable<V> {

    public void lock();

    public void unlock();

    public boolean isLockedByCurrentThread();
}
