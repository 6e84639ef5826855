/*
 * Caches one value that is loaded on demand by a single thread while other callers block until
 * that load ends. The state is the pair data/loaded, guarded by lock. loaded is null when there is
 * no data, FALSE while a load is running and TRUE once data is valid. get claims the load under
 * the lock, runs the loader outside it, then publishes the result and wakes waiters through
 * waitLD. set stores a value directly, and clear resets to the empty state after waiting out any
 * running load.
 */
package so.util.concurrent;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProtectLoadingOfDataEx<D,T extends Throwable> { 
	private final Lock lock;
	private final Condition waitLD; 
	private final Loader<D,T> loader; 
	/**
	 * When false, a loader that returns null counts as a failed load: data is left untouched and
	 * the state goes back to "no data", so the next get tries again.
	 */
	private final boolean allowNullValue;

	private D data; 
	// true - данные загружены
	// false - загрузка данных
	// null - нет данных
	private Boolean loaded;
	
    public interface Loader<D,T extends Throwable> {
        D load() throws T;
    }
    
    public ProtectLoadingOfDataEx(Loader<D,T> loader) {
    	this(loader,new ReentrantLock());
    }
    
    public ProtectLoadingOfDataEx(Loader<D,T> loader, boolean allowNullValue) {
    	this(loader,new ReentrantLock(),allowNullValue);
    }
    
    public ProtectLoadingOfDataEx(Loader<D,T> loader, Lock lock) {
    	this(loader,lock,true);
    }

    public ProtectLoadingOfDataEx(Loader<D,T> loader, Lock lock, boolean allowNullValue) {
    	this.loader = loader;
    	this.lock = lock;
    	// The condition is made from the given lock, so code that shares the lock through
    	// getLock() waits and signals on the same monitor.
    	this.waitLD = this.lock.newCondition();
    	this.allowNullValue = allowNullValue;
    }
    
    public Lock getLock() {
    	return lock;
    }
    
    public void set(D data) {
    	lock.lock();
    	try {
    		this.data = data;
    		this.loaded = Boolean.TRUE;
    	} finally {
    		lock.unlock();
    	}
    }
    
    public void clear() {
        lock.lock();
        try {
        	// Waiting while a load runs means a load already claimed finishes before the state is
        	// reset, so clear does not interleave with a half-finished load.
        	while (Boolean.FALSE.equals(loaded)) { 
        		waitLD.awaitUninterruptibly();
        	}
                this.data = null;
        	this.loaded = null;
                this.waitLD.signalAll();
        } finally {
                lock.unlock();
        }
    }    

    public D get() throws T {
        boolean load = false;
        lock.lock();
        try {
        	while (Boolean.FALSE.equals(loaded)) { 
        		waitLD.awaitUninterruptibly();
        	}
        	if (loaded == null) {
        		// Marking FALSE under the lock makes this thread the only loader; later callers
        		// block in the loop above until it publishes.
        		loaded = Boolean.FALSE;
        		load = true;
        	}
        } finally {
        	lock.unlock();
        }
        // Если интересующие данные еще не загружены поток производит их загрузку
        if (load) {
        	boolean finished = false;
        	D d = null;
            try {
            	d = loader.load();
            	// If the loader throws, finished stays false and the exception propagates after
            	// the finally block restores the state.
            	finished = allowNullValue ? true : d != null;
        	} finally {
        		lock.lock();
            	try {
            		// The result is stored only if the state is still FALSE; a set that ran during
            		// the load leaves loaded TRUE, and its value is kept.
            		if (Boolean.FALSE.equals(loaded) && finished) { 
            			data = d;
            		}
            		// Example: the loader throws while loaded is FALSE, so finished is false,
            		// !loaded is true, and loaded becomes null so the next get reloads. On
            		// success, or if set made it TRUE meanwhile, loaded becomes TRUE.
            		loaded = !finished && !loaded ? null : Boolean.TRUE;
            		waitLD.signalAll();
                } finally {
              		lock.unlock();
                }
        	}
        }
        // After a failed null load this returns whatever data already held.
        return data;
    } 
}
