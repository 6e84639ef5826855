/*
 * Provides ReentrantLock instances that log each lock, unlock and try-lock call when Debug enables
 * the given system name, and plain locks otherwise. Each wrapped call prints an entry record,
 * delegates to ReentrantLock, then prints an exit record. Conditions from newCondition are wrapped
 * in ConditionDecorator, which reports back through print(Condition, ...). The wait-queue queries
 * unwrap those conditions again before delegating.
 */
package so.util.concurrent.decorators;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import so.util.DebugOutput;

public final class ReentrantLockDecorator extends ReentrantLock implements Printable {
	private final String system;
	
	private ReentrantLockDecorator(String system) {
		super();
		this.system = system;
	}
	
	private ReentrantLockDecorator(String system, boolean fair) {
		super(fair);
		this.system = system;
	}

	@Override
	public void print(Condition condition, String method, String action) {
		// Condition events keep this lock's hash and put the condition's identity hash into the
		// method, as in "#4711#await".
		print(System.identityHashCode(this), "#" + System.identityHashCode(condition) + "#" + method, action);
	}
	
	private void print(int hash, String method, String action) {
		StringBuilder sb = new StringBuilder();
		Thread t = Thread.currentThread();
		// Produces records like "{ main} @hash@ cache.RL.lock >>> -> HC=0". HC is the current
		// thread's hold count read at print time, so lock() from zero holds shows HC=0 on entry
		// and HC=1 on exit.
		sb   .append("{ ").append(t.getName()).append("} @")
		     .append(hash).append("@ ").append(system).append(".RL.")
		     .append(method).append(" ").append(action)
		     .append(" -> ")
			.append("HC=").append(getHoldCount());
		DebugOutput.print(sb.toString());
	}

	private void print(String method, String action) {
		print(System.identityHashCode(this), method, action);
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
		// Logged on exit if acquisition is interrupted.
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
			boolean rval = super.tryLock();
			action = "<<< " + rval;
			return rval;
		}
		finally {
			print(method, action);
		}
	}

	@Override
	public boolean tryLock(long timeout, TimeUnit unit)	throws InterruptedException {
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
		Condition cond = super.newCondition();
		// Wrapping here is what sends await and signal events to this lock's log.
		return new ConditionDecorator(this, cond);
	}
		
	@Override
	public boolean hasWaiters(Condition condition) {
		// ReentrantLock's wait-queue queries accept only conditions made by its own synchronizer
		// and throw IllegalArgumentException otherwise, so the wrapper is removed first.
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

	public static ReentrantLock newInstance(String system) {
		// When debugging is off for this system name, callers get an undecorated ReentrantLock
		// that does no logging.
		if (Debug.isOn(system)) {
			return new ReentrantLockDecorator(system);
		}
		return new ReentrantLock();
	}

	public static ReentrantLock newInstance(String system, boolean fair) {
		if (Debug.isOn(system)) {
			return new ReentrantLockDecorator(system, fair);
		}
		return new ReentrantLock(fair);
	}
}
