/*
 * Runs tasks on reusable worker threads: startThread takes an idle worker from a bounded deque or
 * starts a new one, then hands it the task and priority. Each worker loops taking a task, running
 * it and offering itself back to the deque, and its thread ends once that offer fails. liveThread
 * counts worker threads between the start and end of run, busy or idle. Shutdown sets a one-way
 * flag, interrupts the thread group so waiting workers stop, and empties the deque.
 */
package so.util;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.concurrent.SOThreadFactory;
import so.util.jndi.prop.SysPropUtil;

/**
 * Thread pool.
 */
public class ThreadPool {

    /** log level parameter*/
    private static String getLogLevel() {
	// The property value goes through DebugOutput.parseLevel; at VERBOSE or above, pool activity
	// is logged at FINE.
	return SysPropUtil.getPropertyDef("so.thread.logLevel");
    }
    private static final int MIN = 5;
    private static final int MAX = 10;
    private static final int LIVE = 100;
    /**
     * Numbers worker thread names, so the first worker created is named SO Thread 1.
     */
    private static final AtomicLong count = new AtomicLong(0);
    /**
     * Created before the static block assigns group; the constructor starts no threads, so workers
     * made later are created after the block has run.
     */
    private static ThreadPool pool = new ThreadPool();
    private static ThreadGroup group = null;
    static int logLevel = DebugOutput.parseLevel(getLogLevel());

    static {
	try {
	    group = new ThreadGroup("SOSrvPool");
	} catch (SecurityException ex) {
	    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
	}
    }
    /**
     * Holds idle workers only; with capacity MAX an eleventh idle worker cannot be offered and its
     * thread ends.
     */
    private final BlockingDeque<ThreadImpl> threads = new LinkedBlockingDeque<>(MAX);
    private final AtomicInteger liveThread = new AtomicInteger();
    private final AtomicBoolean shutdowned = new AtomicBoolean(false);

    private ThreadPool() {
    }

    /**
     * priority is not used here; startThread passes it to setTask. A new worker is started with no
     * task and waits in getTask until setTask wakes it.
     */
    private ThreadImpl get(int priority) {
	ThreadImpl rval = threads.pollFirst();
	if (!shutdowned.get() && rval == null) {
	    rval = new ThreadImpl();
	    rval.start();
	}
	if (shutdowned.get()) {
	    throw new IllegalStateException("Thread pool has been shutdowned");
	}
	return rval;
    }

    void incLive() {
	liveThread.incrementAndGet();
    }

    void decLive() {
	liveThread.decrementAndGet();
    }

    boolean backToPool(ThreadImpl thread) {
	// Example: with 6 idle and 101 live workers the returning worker is refused and ends; with 6
	// idle and 100 live it is offered back.
	if (threads.size() > MIN && liveThread.get() > LIVE) {
	    return false;
	}
	// The offer is not attempted after shutdown, and it fails when MAX workers are already idle.
	return !shutdowned.get() && threads.offer(thread);
    }

    private void shutdownImpl() {
	// compareAndSet lets only the first call interrupt the group and clear the deque.
	if (shutdowned.compareAndSet(false, true)) {
	    // Interrupts every thread in the group, busy ones included; a waiting worker sees the flag
	    // in getTask and exits.
	    group.interrupt();
	    threads.clear();
	}
    }

    public static void shutdown() {
	pool.shutdownImpl();
    }

    public static void startThread(int priority, Runnable task) {
	if (task == null) {
	    throw new IllegalArgumentException("task argument is null");
	}
	ThreadImpl t = pool.get(priority);
	// getTask waits in a loop under the same monitor as setTask, so a task set before the worker
	// starts waiting is not lost.
	t.setTask(task, priority);
	if (logLevel >= DebugOutput.VERBOSE) {
	    Logger.getLogger(ThreadPool.class.getName()).log(Level.FINE, "ThreadPool.info threads={0} live={1}", new Object[]{pool.threads.size(), pool.liveThread.get()});
	}
    }

    /** thread implementation.*/
    private static final class ThreadImpl extends Thread {

	private Runnable task;
	private int priority;

	ThreadImpl() {
	    super(group, "SO Thread " + count.incrementAndGet());
	    // Idle workers run one level below the maximum priority.
	    this.setPriority(Thread.MAX_PRIORITY - 1);
	    if (logLevel >= DebugOutput.VERBOSE) {
		Logger.getLogger(ThreadPool.class.getName()).log(Level.FINE, "ThreadPool.create new thread {0}", this.toString());
	    }
	    // Daemon status must be set before start, and get calls start only after this constructor
	    // returns.
	    boolean daemon = SOThreadFactory.isDefaultDaemon();
	    if (isDaemon() != daemon) {
		setDaemon(daemon);
	    }
	}

	/**
	 * Called right after the worker leaves the deque or is created, so only one caller sets a task
	 * on a given worker.
	 */
	synchronized void setTask(Runnable task, int priority) {
	    this.task = task;
	    this.priority = priority;
	    notify();
	}

	/**
	 * The idle priority is restored before waiting, and the caller's priority is applied only
	 * after a task is taken. An interrupt after shutdown leaves task null, which ends the worker.
	 */
	private synchronized Runnable getTask() {
	    if (this.getPriority() != Thread.MAX_PRIORITY - 1) {
		try {
		    this.setPriority(Thread.MAX_PRIORITY - 1);
		} catch (SecurityException ex) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalArgumentException ex) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	    while (task == null) {
		try {
		    wait();
		} catch (InterruptedException ex) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
		    // Any other interrupt is dropped: the worker still sits in the idle deque.
		    if (pool.shutdowned.get()) {
			break;
		    }
		}
	    }
	    // Clearing task makes the next getTask wait for a new one; after a shutdown break both
	    // task and the result are null.
	    Runnable rval = task;
	    task = null;
	    if (priority != this.getPriority()) {
		try {
		    // An out-of-range priority throws IllegalArgumentException, which is logged, and the
		    // worker keeps its current priority.
		    this.setPriority(priority);
		} catch (SecurityException ex) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalArgumentException ex) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	    return rval;
	}

	private void runTask(Runnable task) {
	    try {
		if (logLevel >= DebugOutput.VERBOSE) {
		    Logger.getLogger(ThreadPool.class.getName()).log(Level.FINE, "ThreadPool: run task {0}", task);
		}
		// Throwable is caught so a failing task neither ends the worker nor skips its return to
		// the deque; the log uses a logger named after the task's class.
		task.run();
	    } catch (Throwable ex) {
		Logger.getLogger(task.getClass().getName()).log(Level.SEVERE, null, ex);
	    }
	    if (logLevel >= DebugOutput.VERBOSE) {
		Logger.getLogger(ThreadPool.class.getName()).log(Level.FINE, "ThreadPool: finish task {0}", task);
	    }
	}

	private boolean backToPool() {
	    return pool.backToPool(this);
	}

	@Override
	public void run() {
	    pool.incLive();
	    // A worker offered back can be taken and given a task before it reaches getTask; getTask
	    // then returns that task without waiting.
	    for (boolean live = true; live; live = backToPool()) {
		Runnable currentTask = getTask();
		if (currentTask == null) {
		    break;
		}
		runTask(currentTask);
	    }
	    // Reached when backToPool refuses the worker or getTask returns null after shutdown.
	    pool.decLive();
	}
    }
}
