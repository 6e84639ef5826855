/*
 * Base for Sync implementations that run Runnables and Callables under a read lock or a write
 * lock. Subclasses supply the locks through the protected setters, which wrap each one in a
 * LockExecutor made by one of its two factories, chosen by the currentThread flag. Until a lock is
 * set, or after it is set to null, the matching run methods throw IllegalStateException. Callables
 * return their result as the executor's Future.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

abstract public class AbstractSync implements Sync {
    /**
     * Null until a setter supplies a read lock; the runRead methods check this before running
     * anything.
     */
    private LockExecutor reader;
    private LockExecutor writer;
    
    
    /**
     * Installs both halves of the lock, each with currentThread defaulting to true.
     */
    final protected void setLockExecutor(final ReadWriteLock lock) {
        setReaderLockExecutor(lock.readLock());
        setWriterLockExecutor(lock.writeLock());
    }
    
    final protected void setLockExecutor(final ReadWriteLock lock, final boolean currentThread) {
        setReaderLockExecutor(lock.readLock(), currentThread);
        setWriterLockExecutor(lock.writeLock(), currentThread);
    }

    final protected void setReaderLockExecutor(final Lock lock) {
        setReaderLockExecutor(lock, true);
    }

    final protected void setReaderLockExecutor(final Lock lock, final boolean currentThread) {
        reader = createExecutor(lock, currentThread);
    }

    final protected void setWriterLockExecutor(final Lock lock) {
        setWriterLockExecutor(lock, true);
    }

    final protected void setWriterLockExecutor(final Lock lock, final boolean currentThread) {
        writer = createExecutor(lock, currentThread);
    }

    private LockExecutor createExecutor(final Lock lock, final boolean currentThread) {
        // A null lock yields a null executor, so passing null turns that kind of run off.
        if (lock != null) {
            return currentThread ? LockExecutor.newCurrentThreadLockExecutor(lock) : LockExecutor.newOtherThreadLockExecutor(lock);
        } else {
            return null;
        }
    }

    @Override
    public void runRead(Runnable c) {
        // Null work is rejected before the lock is checked, so it throws NullPointerException even
        // where no read lock exists.
        if (c == null) {
            throw new NullPointerException();
        }
        if (reader == null) {
            throw new IllegalStateException("This object doesn't support read lock");
        }
        reader.exec(c);
    }

    @Override
    public <V> Future<V> runRead(Callable<V> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (reader == null) {
            throw new IllegalStateException("This object doesn't support read lock");
        }
        return reader.exec(c);
    }

    @Override
    public void runWrite(Runnable c) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (writer == null) {
            throw new IllegalStateException("This object doesn't support write lock");
        }
        writer.exec(c);
    }

    @Override
    public <V> Future<V> runWrite(Callable<V> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        if (writer == null) {
            throw new IllegalStateException("This object doesn't support write lock");
        }
        return writer.exec(c);
    }
}
