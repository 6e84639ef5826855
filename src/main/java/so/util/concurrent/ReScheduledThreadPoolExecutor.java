/*
 * A ScheduledThreadPoolExecutor that keeps one wrapper per submitted Runnable or Callable, so
 * scheduling an equal task again reuses that wrapper and moves it to the new schedule instead of
 * adding a second one. decorateTask looks the task up in runnables or callables, waits for any run
 * of it on another thread to end, and swaps the new inner future into the existing wrapper,
 * cancelling the old one. beforeExecute and afterExecute record in running which thread is
 * executing each wrapper; afterExecute also drops finished one-shot wrappers from the maps and
 * wakes threads blocked in waitFinishing. reschedule uses this to move a task that is already
 * queued. Every shown change to the maps happens under lock.
 */
package so.util.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import so.util.DebugOutput;
import so.util.concurrent.decorators.Debug;

public class ReScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    private final Lock lock = new ReentrantLock();
    private final Condition rescheduleWait = lock.newCondition();
    /**
     * Keyed by the caller's task with HashMap equals/hashCode, so two equal task objects share one
     * wrapper.
     */
    private final Map<Runnable, RunnableScheduledFutureDecorator<?>> runnables =  new HashMap<Runnable, RunnableScheduledFutureDecorator<?>>();
    private final Map<Callable<?>, RunnableScheduledFutureDecorator<?>> callables = new HashMap<Callable<?>, RunnableScheduledFutureDecorator<?>>();
    /**
     * Holds an entry only between beforeExecute and afterExecute of a wrapper, mapping it to the
     * pool thread running it.
     */
    private final ConcurrentMap<RunnableScheduledFutureDecorator<?>, Thread> running = new ConcurrentHashMap<RunnableScheduledFutureDecorator<?>, Thread>();
    
    private interface RunnableScheduledFutureDecorator<V> extends RunnableScheduledFuture<V> {
        /**
         * Takes this wrapper out of the map it was registered in.
         */
        void remove();
        
        void setDecorated(RunnableScheduledFuture<V> decorated);
    }
    
    private abstract class AbstractRunnableScheduledFutureDecorator<V> implements RunnableScheduledFutureDecorator<V> {
        private RunnableScheduledFuture<V> decorated;
        
        AbstractRunnableScheduledFutureDecorator(RunnableScheduledFuture<V> decorated) {
            this.decorated = decorated;
        }

        @Override
        public void setDecorated(RunnableScheduledFuture<V> decorated) {
            // cancel(false) stops the old inner future from running later without interrupting a
            // run that is in progress.
            this.decorated.cancel(false);
            this.decorated = decorated;
        }
        
        @Override
        public boolean isPeriodic() {
            return decorated.isPeriodic();
        }

        @Override
        public void run() {
            decorated.run();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return decorated.cancel(mayInterruptIfRunning);
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return decorated.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return decorated.get(timeout,unit);
        }

        @Override
        public boolean isCancelled() {
            return decorated.isCancelled();
        }

        @Override
        public boolean isDone() {
            return decorated.isDone();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return decorated.getDelay(unit);
        }

        @Override
        public int compareTo(Delayed o) {
            // Unwrapping the other wrapper lets the two inner futures compare as the pool's own
            // task types would, by their scheduled time.
            if (o instanceof AbstractRunnableScheduledFutureDecorator) {
                final AbstractRunnableScheduledFutureDecorator<?> other = (AbstractRunnableScheduledFutureDecorator) o;
                return decorated.compareTo(other.decorated);
            } 
            return decorated.compareTo(o);
        }
    }
    /**
     * Для использования в случае, когда {@link ScheduledFuture} является декоратором задачи {@link Runnable}.
     */
    private class RunnableScheduledFutureDecoratorImpl<V> extends AbstractRunnableScheduledFutureDecorator<V> {
        /**
         * Key used to remove this wrapper from runnables.
         */
        private final Runnable task;
        
        RunnableScheduledFutureDecoratorImpl(Runnable task, RunnableScheduledFuture<V> decorated) {
            super(decorated);
            this.task = task;
        }
        
        @Override
        public void remove() {
            lock.lock();
            try {
                runnables.remove(task);
            } finally {
                lock.unlock();
            }
        
        }
    }

    /**
     * Для использования в случае, когда {@link ScheduledFuture} является декоратором задачи {@link Callable}.
     */
    private class CallableRunnableScheduledFutureDecorator<V> extends AbstractRunnableScheduledFutureDecorator<V> {
        private final Callable<V> task;
        
        CallableRunnableScheduledFutureDecorator(Callable<V> task, RunnableScheduledFuture<V> decorated) {
            super(decorated);
            this.task = task;
        }
        
        @Override
        public void remove() {
            lock.lock();
            try {
                callables.remove(task);
            } finally {
                lock.unlock();
            }
        
        }
    }
	public ReScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, threadFactory, handler);
	}

	public ReScheduledThreadPoolExecutor(int corePoolSize, RejectedExecutionHandler handler) {
		super(corePoolSize, handler);
	}

	public ReScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
		super(corePoolSize, threadFactory);
	}

	public ReScheduledThreadPoolExecutor(int corePoolSize) {
		super(corePoolSize);
	}

	/**
	 * Modifies or replaces the task used to execute a runnable.
	 *
	 * @param runnable the submitted Runnable
	 * @param task the task created to execute the runnable
	 * @return a task that can execute the runnable
	 */
	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
		// The superclass returns the task it is given; the wrapper below is built around that
		// result.
		RunnableScheduledFuture<V> decoratedTask = super.decorateTask(runnable, task);
		lock.lock();
		try {
                    @SuppressWarnings("unchecked") 
                    RunnableScheduledFutureDecorator<V> rsfd = (RunnableScheduledFutureDecorator<V>) runnables.get(runnable);
                    if (rsfd != null) {
                        // waitFinishing re-enters the held lock; awaiting on its condition
                        // releases every hold, so other threads can still reach afterExecute.
                        waitFinishing(rsfd);
                        rsfd.setDecorated(decoratedTask);
                    } else {
                        rsfd = new RunnableScheduledFutureDecoratorImpl<V>(runnable,decoratedTask);
                        runnables.put(runnable,rsfd);
                    }
                    // The same wrapper object is returned every time, so a ScheduledFuture handed
                    // out earlier for this task now reflects the newest schedule.
                    decoratedTask = (RunnableScheduledFuture<V>)rsfd;
		} finally {
			lock.unlock();
		}
		return decoratedTask;
	}


	/**
	 * Modifies or replaces the task used to execute a callable.
	 *
	 * @param callable the submitted Callable
	 * @param task the task created to execute the callable
	 * @return a task that can execute the callable
	 */
	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
		RunnableScheduledFuture<V> decoratedTask = super.decorateTask(callable, task);
		lock.lock();
		try {
                    @SuppressWarnings("unchecked")
                    RunnableScheduledFutureDecorator<V> rsfd = (RunnableScheduledFutureDecorator<V>)callables.get(callable);
                    if (rsfd != null) {
                        // Same wait-and-swap as for runnables, keyed on the callable.
                        waitFinishing(rsfd);
                        rsfd.setDecorated(decoratedTask);
                    } else { 
                        rsfd = new CallableRunnableScheduledFutureDecorator<V>(callable,decoratedTask);
                        callables.put(callable,rsfd);
                    }
                    decoratedTask = (RunnableScheduledFuture<V>)rsfd;
		} finally {
			lock.unlock();
		}
		return decoratedTask;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (r instanceof RunnableScheduledFutureDecorator) {
			lock.lock();
			try {
				// Records the executing thread so waitFinishing can tell a run on another thread
				// from a task rescheduling itself.
				running.put((RunnableScheduledFutureDecorator) r, t);
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (r instanceof RunnableScheduledFutureDecorator) {
			lock.lock();
			try {
				RunnableScheduledFutureDecorator<?> rsf = (RunnableScheduledFutureDecorator<?>) r;
				// The removal succeeds only for the entry this thread registered; periodic
				// wrappers stay in their map because they will run again.
				if (running.remove(rsf, Thread.currentThread()) && !rsf.isPeriodic()) {
                                    rsf.remove();
				}
				// Wakes every waitFinishing caller, and each rechecks running for its own wrapper.
				rescheduleWait.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Unknown tasks are simply scheduled. For a known one, waitFinishing returns true only when a
	 * periodic run of it is in progress on this thread; then nothing changes and the existing
	 * wrapper is returned.
	 */
	public ScheduledFuture<?> reschedule(Runnable command, long delay, TimeUnit unit) {
            lock.lock();
            try {
                RunnableScheduledFutureDecorator<?> rsfd = runnables.get(command);
                if (rsfd == null) {
                    return schedule(command,delay,unit);
                } else {
                    if (!waitFinishing(rsfd)) {
                        // Takes the wrapper out of the work queue; the put keeps it mapped so the
                        // schedule call finds and reuses it in decorateTask.
                        remove(rsfd);
                        runnables.put(command, rsfd);
                        // Goes through decorateTask, which swaps a fresh inner future into rsfd;
                        // the schedule's return value is that same wrapper.
                        schedule(command,delay,unit);
                    }
                    return rsfd;
                }
            } finally {
                lock.unlock();
            }
	}

	public <V>  ScheduledFuture<V> reschedule(Callable<V> callable, long delay, TimeUnit unit) {
            lock.lock();
            try {
                @SuppressWarnings("unchecked") 
                final RunnableScheduledFutureDecorator<V> rsfd = (RunnableScheduledFutureDecorator<V>)callables.get(callable);
                if (rsfd == null) {
                    return schedule(callable,delay,unit);
                } else {
                    if (!waitFinishing(rsfd)) {
                        remove(rsfd);
                        callables.put(callable, rsfd);
                        schedule(callable,delay,unit);
                    }
                    return rsfd;
                }
            } finally {
                lock.unlock();
            }
	}
	
	/**
	 * Blocks until rsfd no longer runs on another thread and returns false once it is not running.
	 * If the caller is the thread running it, it returns isPeriodic at once, because waiting for
	 * itself would never end.
	 */
	private boolean waitFinishing(RunnableScheduledFutureDecorator<?> rsfd) {
		lock.lock();
		try {
			while (running.containsKey(rsfd)) {
				if (running.get(rsfd) == Thread.currentThread()) {
					/*
					 * Предотвращает блокировку выполняющейся задачи дедлоком. Пока
					 * задача не освободит поток исподняющий задачи, параллельное
					 * выполнение задачи невозможно.
					 */
					return rsfd.isPeriodic();
				} else {
					// Debug output names the thread whose run is being waited for.
					if (Debug.isOn("ReScheduledThread")) { 
						Thread t = running.get(rsfd);
						DebugOutput.print("{"+Thread.currentThread().getName()+"} Reshedule.waitFinishing of " + t.getName());
					}
					rescheduleWait.awaitUninterruptibly();
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}
}
