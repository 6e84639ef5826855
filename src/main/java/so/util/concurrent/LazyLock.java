/*
 * Hands out one lock per key from a lazily filled map and removes a key's lock after its last user
 * releases it. A lock is retired by setting a free bit in its state, and tryAcquire then refuses
 * it. For that reason acquire fetches the entry again on refusal and, once it holds the lock,
 * checks that the map still holds that same object.
 */
package so.util.concurrent;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LazyLock<T> {
	private final LazyMap<T, AbstractSynchronizer> locks = new LazyConcurrentHashMap<>(new Builder<T, AbstractSynchronizer>() {
		@Override
		public AbstractSynchronizer make(T key) {
			return LazyLock.this.create(key);
		}
	});
	private final Processor lockAcquire = new LockProcessor();

	protected AbstractSynchronizer create(T key) {
		return new Sync();
	}

	protected final void acquire(T key, Processor proc) {
		for (;;) {
			AbstractSynchronizer lock = locks.getAndCreateIfAbsent(key);
			while (!proc.tryAcquire(lock))
				lock = locks.getAndCreateIfAbsent(key);
			// The lock may have been retired and replaced while this thread waited. Holding a
			// stale lock would not exclude holders of the new one, so it is released and the loop
			// retries.
			if (locks.get(key) == lock)
				break;
			else
				proc.release(lock);
		}
	}

	protected final void release(T key, Processor proc) {
		AbstractSynchronizer lock = locks.get(key);
		// A true result means the lock was retired; remove(key, lock) drops it only if the map
		// still holds that very object.
		if (proc.release(lock))
			locks.remove(key, lock);
	}

	public void lock(T key) {
		acquire(key, lockAcquire);
	}

	public void unlock(T key) {
		release(key, lockAcquire);
	}

	private static class LockProcessor implements Processor {
		@Override
		public boolean tryAcquire(AbstractSynchronizer lock) {
			return lock.tryAcquire();
		}

		@Override
		public boolean release(AbstractSynchronizer lock) {
			return lock.release();
		}
	}

	private static class Sync extends AbstractSynchronizer {
		private final ReentrantLock lock = new ReentrantLock();

		@Override
		protected boolean toFreeLock(Lock lock) {
			return !this.lock.hasQueuedThreads();
		}

		@Override
		protected boolean haveLock(Lock lock) {
			return this.lock.getHoldCount() > 1 || this.lock.hasQueuedThreads();
		}

		@Override
		public boolean tryAcquire() {
			return doAcquire(lock);
		}

		@Override
		public boolean release() {
			return doRelease(lock);
		}
	}

	protected interface Processor {
		boolean tryAcquire(AbstractSynchronizer lock);

		boolean release(AbstractSynchronizer lock);
	}

	protected static abstract class AbstractSynchronizer {
		/**
		 * The high bit of state marks the lock retired; the lower bits count threads that got past
		 * doAcquire and have not yet released.
		 */
		private static final int FREE_MASK = 0x80000000;
		private static final AtomicIntegerFieldUpdater<AbstractSynchronizer> stateUpdater = AtomicIntegerFieldUpdater
				.newUpdater(AbstractSynchronizer.class, "state");

		private volatile int state = 0;

		protected abstract boolean toFreeLock(Lock lock);

		protected abstract boolean haveLock(Lock lock);

		public abstract boolean tryAcquire();

		public abstract boolean release();

		protected boolean doAcquire(Lock lock) {
			// Checked before blocking, after getting the lock and on the incremented count,
			// because the lock can be retired meanwhile; each failure path undoes what it took.
			if ((state & FREE_MASK) != 0) {
				return false;
			}
			lock.lock();
			if ((state & FREE_MASK) != 0) {
				lock.unlock();
				return false;
			}
			int st = stateUpdater.incrementAndGet(this);
			if ((st & FREE_MASK) != 0) {
				lock.unlock();
				stateUpdater.decrementAndGet(this);
				return false;
			}
			return true;
		}

		protected boolean doRelease(Lock lock) {
			int st = stateUpdater.decrementAndGet(this);
			while (toFreeLock(lock)) {
				if (haveLock(lock))
					break;
				if (stateUpdater.compareAndSet(this, st, st | FREE_MASK)) {
					lock.unlock();
					return true;
				} else if ((state | FREE_MASK)!=0)
					break;
			}
			lock.unlock();
			if (stateUpdater.compareAndSet(this, 0, FREE_MASK))
				return true;
			return false;
		}
	}

}
