/*
 * Provides ReentrantReadWriteLock instances whose read and write locks log each lock, unlock and
 * try-lock call when Debug enables the given system name, and plain locks otherwise. The nested
 * ReadLockDecorator and WriteLockDecorator act on the outer lock's synchronizer and send every
 * record through the outer print, which appends a snapshot of the lock's state. Write-lock
 * conditions are wrapped in ConditionDecorator with the outer lock as Printable, and the
 * wait-queue queries unwrap them again.
 */
package so.util.concurrent.decorators;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import so.util.DebugOutput;

public final class ReentrantReadWriteLockDecorator extends ReentrantReadWriteLock implements Printable {
	/**
	 * These shadow the superclass's own lock views; readLock() and writeLock() hand out these
	 * decorated ones instead.
	 */
	private final ReadLock readerLock;
	private final WriteLock writerLock;	
	private final String system;

	private ReentrantReadWriteLockDecorator(String system) {
		this(system, false);
	}

	private ReentrantReadWriteLockDecorator(String system, boolean fair) {
		super(fair);
		this.system = system;
		// Built after super(fair), so both decorators bind to the initialised synchronizer and
		// share its lock state with the superclass views.
		readerLock = new ReadLockDecorator(this);
		writerLock = new WriteLockDecorator(this);
	}
	
    public ReadLock readLock() { return readerLock; }
    public WriteLock writeLock() { return writerLock; }

	@Override
	public void print(Condition condition, String method, String action) {
		// Condition events carry the condition's hash in the method, as in "#4711#await", with no
		// Read or Write prefix.
		print(System.identityHashCode(this), "#" + System.identityHashCode(condition) + "#" + method, action);
	}

	
	private void print(int hash, String method, String action) {
		StringBuilder sb = new StringBuilder();
		Thread t = Thread.currentThread();
		sb   .append("{ ").append(t.getName()).append("} @")
		     .append(hash).append("@ ").append(system).append(".RWL.")
		     .append(method).append(" ").append(action)
		     .append(" -> ");
		// State is read after the action. RHC and WHC are this thread's read and write hold
		// counts, and RLC is the total number of read holds. QL and QT describe queued threads.
		// iWL and iWLCT say whether any thread, or this one, holds the write lock, and iRLCT
		// whether this thread holds a read lock.
		sb.append(" RHC=").append(getReadHoldCount())
	     .append(" WHC=").append(getWriteHoldCount())
	     .append(" RLC=").append(getReadLockCount())
	     .append(" QL=").append(getQueueLength())
	     .append(" QT=").append(hasQueuedThreads())
	     .append(" iWL=").append(isWriteLocked())
	     .append(" iWLCT=").append(isWriteLockedByCurrentThread())
	     .append(" iRLCT=").append(isReadLockedByCurrentThread());
		DebugOutput.print(sb);
	}

	private void print(String name, String method, String action) {
		// Produces method names like "Read.lock", so a record reads "{ main} @hash@
		// cache.RWL.Read.lock >>> ->  RHC=0 ...", with RHC=1 on the matching exit.
		print(System.identityHashCode(this), name + "." + method, action);
	}

    private  boolean isReadLockedByCurrentThread() {
        // True for any non-zero read hold count of the current thread.
        return getReadHoldCount() != 0;
    }

	public static ReentrantReadWriteLock newInstance(String system) {
		if (Debug.isOn(system)) {
			return new ReentrantReadWriteLockDecorator(system);
		}
		return new ReentrantReadWriteLock();
	}

	public static ReentrantReadWriteLock newInstance(String system, boolean fair) {
		if (Debug.isOn(system)) {
			return new ReentrantReadWriteLockDecorator(system, fair);
		}
		return new ReentrantReadWriteLock(fair);
	}

	/**
	 * It keeps ReadLock's newCondition, which the standard library rejects with
	 * UnsupportedOperationException.
	 */
	public static class ReadLockDecorator extends ReadLock {
		private final ReentrantReadWriteLockDecorator parent;

		public ReadLockDecorator(ReentrantReadWriteLockDecorator lock) {
			super(lock);
			parent = lock;
		}

		private void print(String method, String action) {
			parent.print("Read", method, action);
		}
		
		@Override
		public void lock() {
			String method = "lock";
			String action = ">>>";
			print(method, action);
			super.lock();
			action = "<<<";
			print(method, action);
		}
		
		@Override
		public void lockInterruptibly() throws InterruptedException {
			String method = "lockInterruptibly";
			String action = ">>>";
			print(method, action);	
			action = "!!!";
			try {
				super.lockInterruptibly();
				action = "<<<";	
			}
			finally {
				print(method, action);	
			}
		}

		@Override
		public boolean tryLock() {
			String method = "tryLock";
			String action = ">>>";
			print(method, action);
			action = "!!!";
			try {
				// A false result is logged as "<<< false", and the read lock is not held.
				boolean rval = super.tryLock();
				action = "<<< " + rval;
				return rval;
			}
			finally {
				print(method, action);	
			}
		}

		@Override
		public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
			String method = "tryLock";
			String action = ">>> " + timeout + " " + unit;
			print(method, action);	
			action = "!!!";
			try {
				boolean rval = super.tryLock(timeout, unit);
				action = "<<< " + rval;
				return rval;
			}
			finally {
				print(method, action);
			}		
		}
		
		@Override
		public void unlock() {
			String method = "unlock";
			String action = ">>>";
			print(method, action);
			super.unlock();
			action = "<<<";
			print(method, action);
		}
	}
	
	public static class WriteLockDecorator extends WriteLock {
		private final ReentrantReadWriteLockDecorator parent;
		
		public WriteLockDecorator(ReentrantReadWriteLockDecorator lock) {
			super(lock);
			parent = lock;
		}
		
		private void print(String method, String action) {
			parent.print("Write", method, action);
		}

		
		@Override
		public void lock() {
			String method = "lock";
			String action = ">>>";
			print(method, action);
			super.lock();
			action = "<<<";
			print(method, action);
		}
		
		@Override
		public void lockInterruptibly() throws InterruptedException {
			String method = "lockInterruptibly";
			String action = ">>>";
			print(method, action);	
			action = "!!!";
			try {
				// If acquisition is interrupted, the "!!!" set above is what the finally block
				// logs.
				super.lockInterruptibly();
				action = "<<<";	
			}
			finally {
				print(method, action);	
			}
		}

		@Override
		public boolean tryLock() {
			String method = "tryLock";
			String action = ">>>";
			print(method, action);
			action = "!!!";
			try {
				boolean rval = super.tryLock();
				action = "<<< " + rval;
				return rval;
			}
			finally {
				print(method, action);	
			}
		}

		@Override
		public boolean tryLock(long timeout, TimeUnit unit)
				throws InterruptedException {
			String method = "tryLock";
			String action = ">>> " + timeout + " " + unit;
			print(method, action);	
			action = "!!!";
			try {
				boolean rval = super.tryLock(timeout, unit);
				action = "<<< " + rval;
				return rval;
			}
			finally {
				print(method, action);
			}
		}

		@Override
		public void unlock() {
			String method = "unlock";
			String action = ">>>";
			print(method, action);
			super.unlock();
			action = "<<<";
			print(method, action);	
		}

		@Override
		public Condition newCondition() {
			Condition rval = super.newCondition();
			// Passing the outer lock as Printable gives condition events the outer lock's hash and
			// state snapshot.
			return new ConditionDecorator(parent, rval);
		}
	}

	@Override
	public boolean hasWaiters(Condition condition) {
		// ReentrantReadWriteLock accepts only conditions made by its own synchronizer and throws
		// IllegalArgumentException otherwise, so the wrapper is removed first.
		if (condition instanceof ConditionDecorator) {
			condition = ((ConditionDecorator) condition).decorated;
		}
		return super.hasWaiters(condition);
	}

	@Override
	public int getWaitQueueLength(Condition condition) {
		if (condition instanceof ConditionDecorator) {
			condition = ((ConditionDecorator) condition).decorated;
		}
		return super.getWaitQueueLength(condition);
	}

	@Override
	protected Collection<Thread> getWaitingThreads(Condition condition) {
		if (condition instanceof ConditionDecorator) {
			condition = ((ConditionDecorator) condition).decorated;
		}
		return super.getWaitingThreads(condition);
	}
}
