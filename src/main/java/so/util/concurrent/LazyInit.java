/*
 * Runs a Callable once and shares its result. The first thread to flip the loading flag runs the
 * FutureTask in its own thread, and other callers block on that task. clear() cancels the task and
 * installs a fresh one. With reinitAfterException, a failed run is cleared so that a later get
 * runs the initializer again.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LazyInit<V>{
	private final Callable<V> initializer;
	private volatile FutureTask<V> val;
	private final AtomicBoolean loading=new AtomicBoolean(false);
	private final boolean reinitAfterException;
	
	public LazyInit(Callable<V> initializer){
		this(initializer,false);
	}
	
	public LazyInit(Callable<V> initializer, boolean reinitAfterException){
		this.reinitAfterException=reinitAfterException;
		this.initializer=initializer;
		val=new FutureTask<>(initializer);
	}
	
	private Future<V> getVal(){
		FutureTask<V> val = this.val;
		if(loading.compareAndSet(false, true)){
			val = this.val;
			val.run();
		}
		return val;
	}
	
	/**
	 * True once a thread has started the initializer, even if it has not finished.
	 */
	public boolean isInited(){
		return loading.get();
	}
	
	public V get() throws InterruptedException, ExecutionException {
		try {
			return getVal().get();
		} catch (CancellationException e) {
			return get();
		} catch (ExecutionException e) {
			if(reinitAfterException)
				clear();
			throw e;
		}
	}

	
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		try {
			return getVal().get(timeout, unit);
		} catch (CancellationException e) {
			return get(timeout, unit);
		} catch (ExecutionException e) {
			if(reinitAfterException)
				clear();
			throw e;
		}
	}
	
	/**
	 * Returns null instead of throwing when interrupted or when the initializer failed; the cause
	 * is logged.
	 */
	public V getValue(){
		try {
			return get();
		} catch (InterruptedException ex) {
			Logger.getLogger(LazyInit.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ExecutionException ex) {
			Logger.getLogger(LazyInit.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	public void clear(){
		FutureTask<V> old = val;
		if(!loading.get())
			return;
		old.cancel(false);
		loading.set(false);
		val=new FutureTask<>(initializer);
		if(loading.compareAndSet(true, false))
			getVal();
	}

}
