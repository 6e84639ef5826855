/*
 * Wraps a Condition so that each await and signal call is reported through a Printable before and
 * after it is passed to the wrapped condition. Calls that can throw set the action to "!!!" before
 * delegating. If an exception or interrupt escapes, the finally block then logs "!!!" instead of a
 * normal return. Calls that return log "<<<" followed by any result.
 */
package so.util.concurrent.decorators;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public class ConditionDecorator implements Condition {
	/**
	 * Package-private so the lock decorators can unwrap it and pass the real condition to their
	 * wait-queue queries.
	 */
	final Condition decorated;
	private final Printable printable;

	public ConditionDecorator(Printable printable, Condition decorated) {
		this.printable = printable;
		this.decorated = decorated;
	}

	@Override
	public void await() throws InterruptedException {
		String method = "await";
		String action = ">>>";
		printable.print(this, method, action);
		// This stays the exit marker if decorated.await() throws, for example when the thread is
		// interrupted.
		action = "!!!";
		try {
			decorated.await();
			action = "<<<";
		}
		finally {
			printable.print(decorated, method, action);	
		}	
	}
	@Override
	public void awaitUninterruptibly() {
		String method = "awaitUninterruptibly";
		String action = ">>>";
		printable.print(this, method, action);
		decorated.awaitUninterruptibly();
		action = "<<<";
		printable.print(decorated, method, action);
		
	}
	@Override
	public long awaitNanos(long nanosTimeout) throws InterruptedException {
		String method = "awaitNanos";
		// Example: awaitNanos(500) that returns 120 logs ">>> 500" and then "<<< 120". If it is
		// interrupted, the second record is "!!!" instead.
		String action = ">>> " + nanosTimeout;
		printable.print(this, method, action);
		action = "!!!";
		try {
			long rval = decorated.awaitNanos(nanosTimeout);
			action = "<<< " + rval;
			return rval;
		}
		finally {
			printable.print(decorated, method, action);	
		}
	}
	@Override
	public boolean await(long time, TimeUnit unit)
			throws InterruptedException {
		String method = "await";
		String action = ">>> " + time + " " + unit;
		printable.print(this, method, action);
		action = "!!!";
		try {
			boolean rval = decorated.await(time, unit);
			action = "<<< " + rval;
			return rval;
		}
		finally {
			printable.print(decorated, method, action);	
		}
	}
	@Override
	public boolean awaitUntil(Date deadline) throws InterruptedException {
		String method = "awaitUntil";
		String action = ">>> " + deadline;
		printable.print(this, method, action);
		action = "!!!";
		try {
			boolean rval = decorated.awaitUntil(deadline);
			action = "<<< " + rval;
			return rval;
		}
		finally {
			printable.print(decorated, method, action);	
		}
	}
	@Override
	public void signal() {
		String method = "signal";
		String action = ">>>";
		printable.print(this, method, action);
		decorated.signal();
		action = "<<<";
		printable.print(decorated, method, action);
	}
	@Override
	public void signalAll() {
		String method = "signalAll";
		String action = ">>>";
		printable.print(this, method, action);
		decorated.signalAll();
		action = "<<<";
		printable.print(decorated, method, action);
	}

}
