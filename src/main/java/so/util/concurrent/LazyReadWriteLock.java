/*
 * Adds shared locking to LazyLock. Writes go through the inherited exclusive path on a
 * ReentrantReadWriteLock's write lock, and reads go through a second Processor on its read lock.
 * Both modes share one synchronizer and holder count per key, so the entry is removed only after
 * the last reader or writer leaves.
 */
package so.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LazyReadWriteLock<T> extends LazyLock<T>{
	private final Processor acquireShared=new AcquireShared();

	@Override
	protected AbstractSynchronizer create(T key){
		return new Sync();
	}
	
	public void lockWrite(T key){
		lock(key);
	}
	
	public void unlockWrite(T key){
		unlock(key);
	}
	
	public void lockRead(T key){
		acquire(key, acquireShared);
	}
	
	public void unlockRead(T key){
		release(key, acquireShared);
	}


	private static class AcquireShared implements Processor{
		@Override
		public boolean tryAcquire(AbstractSynchronizer lock) {
			// The cast holds because create() here always returns this class's Sync.
			return ((Sync)lock).tryAcquireShared();
		}

		@Override
		public boolean release(AbstractSynchronizer lock) {
			return ((Sync)lock).releaseShared();
		}
	}
	
	protected static class Sync extends AbstractSynchronizer{
		protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		
		/**
		 * Retiring is allowed only when no thread is queued and the caller is the sole holder: one
		 * write hold with no readers, or one read hold with no writer.
		 */
		@Override
		protected boolean toFreeLock(Lock l) {
			if(lock.hasQueuedThreads())
				return false;
			else if(l instanceof ReentrantReadWriteLock.WriteLock)
				return lock.getReadLockCount()==0 && lock.getWriteHoldCount()==1;
			else
				return lock.getReadLockCount()==1 && !lock.isWriteLocked();
		}

		@Override
		protected boolean haveLock(Lock l) {
			if(lock.hasQueuedThreads())
				return true;
			else if(l instanceof ReentrantReadWriteLock.WriteLock)
				return lock.getReadLockCount()>0 || lock.getWriteHoldCount()>1;
			else
				return lock.getReadLockCount()>1 || lock.isWriteLocked();
		}

		@Override
		public boolean tryAcquire() {
			return doAcquire(lock.writeLock());
		}

		@Override
		public boolean release() {
			return doRelease(lock.writeLock());
		}
		
		public boolean tryAcquireShared() {
			return doAcquire(lock.readLock());
		}
		
		public boolean releaseShared() {
			return doRelease(lock.readLock());
		}

	}
	
}
