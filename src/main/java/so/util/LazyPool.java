/*
 * Hands out objects from an internal pool or from the creator, and tracks each handed-out object
 * with a phantom reference registered on this pool's queue. A shared observer thread, held in a
 * static lazy holder, visits every registered pool in turn and calls pumpQueue(true). That call
 * waits up to 100 ms for one dequeued reference. get() also drains the queue without waiting
 * before it takes from the pool. Recovered objects go into the pool list until it holds len
 * entries. The references set and the pumpEntered flag share the references monitor, while the
 * pool list has its own lock.
 */
package so.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.concurrent.LazyInit;
import so.util.concurrent.SOThreadFactory;

/**
 * Recycles objects handed out by get(). Each one is tracked with a PhantomReference. Once the
 * caller drops it, the observer thread reads it back out of the reference and puts it in the pool,
 * which holds at most len entries. On Java 9 and later the JVM clears a phantom referent and
 * refuses access to it, so nothing is recovered there and get() creates a new object each time.
 */
public class LazyPool<T> {

    static {
        try {
            // Looks up the private referent field of Reference reflectively; if the lookup fails,
            // the error is only logged and fReferent stays null.
            fReferent = Reference.class.getDeclaredField("referent");
        } catch (SecurityException ex) {
            Logger.getLogger(LazyPool.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchFieldException ex) {
            Logger.getLogger(LazyPool.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Shared by every pool and set once by the static initializer above.
     */
    private static Field fReferent;
    private final List<T> pool = new ArrayList<T>();
    /**
     * Every PhantomReference created by get() is enqueued here once its object becomes phantom
     * reachable.
     */
    private final ReferenceQueue queue = new ReferenceQueue();
    /**
     * Keeps each PhantomReference strongly reachable until it is dequeued; a reference object that
     * is itself collected is never enqueued.
     */
    private final Set<Reference<T>> references = new HashSet<Reference<T>>();
    private final LazyObjectCreator<T> creator;
    /**
     * Upper bound on the pool size; pumpQueue stops adding recovered objects once pool.size()
     * reaches it.
     */
    private final int len;

    public LazyPool(final LazyObjectCreator<T> creator, int len) {
        this.creator = creator;
        this.len = len;

        // Registers with the shared observer, so this pool is pumped by that thread from
        // construction on; unregisterLazyPool takes it out.
        startObserver();
    }

    private T createObject() {
        return creator.create();
    }
    /**
     * True while a pump is running; it is read and written only under the references monitor.
     */
    private boolean pumpEntered=false;

    /**
     * Lets only one non-blocking caller drain the queue at a time. The flag is guarded by the
     * references monitor.
     */
    private boolean enterPump(){
        synchronized(references){
            if(pumpEntered)
                return false;
            pumpEntered=true;
            return true;
        }
    }

    private void leavePump(){
        synchronized(references){
            pumpEntered=false;
        }
    }

    /**
     * With blocked false, it returns null at once if another pump holds the flag, and otherwise
     * polls until the queue is empty. With blocked true, it handles at most one reference after
     * waiting up to 100 ms. It returns an object only in the non-blocking case, and only when the
     * pool is already full, so that get() can reuse that object directly; otherwise it returns
     * null.
     */
    T pumpQueue(boolean blocked){
        if(!enterPump() && !blocked)
            return null;

       T rval=null;
        Reference<T> r=null;
        do {
            if (blocked) {
                try {
                    // The 100 ms timeout lets the observer move on to the next pool instead of
                    // parking on one empty queue; on an interrupt, r stays null and the single
                    // pass ends.
                    r = (Reference<T>) queue.remove(100);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(LazyPool.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(LazyPool.class.getName()).log(Level.FINEST, null, ex);
                }

            } else {
                r = (Reference<T>) queue.poll();
            }
            if (r != null) {
// r.get() is null
                synchronized (references) {
                    // The reference leaves the set before its referent is read, so each reference
                    // is handled at most once.
                    references.remove(r);
                }
                final Reference<T> fref = r;
                T recovered = AccessController.doPrivileged(new PrivilegedAction<T>() {

                    public T run() {
                        try {
                            fReferent.setAccessible(true);
                            return (T) fReferent.get(fref);
                        } catch (IllegalArgumentException ex) {
                            Logger.getLogger(LazyPool.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IllegalAccessException | InaccessibleObjectException ex) {
                            Logger.getLogger(LazyPool.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Any reflective failure is logged and yields null, and the reference is
                        // then dropped without pooling anything.
                        return null;
                    }
                });
                if (recovered != null) {
                    synchronized (pool) {
                        // Example: with len 4 and four objects already pooled, a fifth recovered
                        // object is not pooled; in a non-blocking pump the first such object
                        // becomes rval and any later ones are dropped.
                        if (pool.size() < len) {
                            pool.add(recovered);
                        } else {
                            if (!blocked) {
                                if (rval == null) {
                                    rval = recovered;
                                }
                            }
                        }
                    }
                }
            }

        } while (r != null && !blocked);
        
        leavePump();
        return rval;
    }

    /**
     * Prefers an object the pump hands back directly, then the most recently pooled one from the
     * end of the list; it returns null when neither exists.
     */
    private T getFromPool() {
// 从 queue 中取出释放的
        T obj = pumpQueue(false);
        if (obj == null) {
            synchronized (pool) {
                if (!pool.isEmpty()) {
                    obj = pool.remove(pool.size() - 1);
                }
            }
        }
        return obj;
    }

    /**
     * Synchronized on this pool, so concurrent get() calls on one pool run one at a time. Every
     * returned object, new or reused, gets a fresh PhantomReference, so it can come back to the
     * pool only after the caller drops it again.
     */
    public synchronized T get() {
        T rval = getFromPool();
        if (rval == null) {
            rval = createObject();
        }
        PhantomReference<T> r = new PhantomReference<T>(rval, queue);
        synchronized (references) {
            references.add(r);
        }
        return rval;
    }

    private void startObserver() {
        Observer.getInstance().addObjPool(this);
    }

    /**
     * Cycles through the registered pools by index, pumping each one with blocking, and restarts
     * from index 0 after the last one. It waits on the pools monitor while the list is empty and
     * is woken by addObjPool or removeObjPool.
     */
    private static class Observer extends Thread {

        private static LazyInit<Observer> instance = new LazyInit<Observer>(new Callable<Observer>() {

            public Observer call() {
                return new Observer();
            }
        });
        private final List<LazyPool> pools = new ArrayList<LazyPool>();

        Observer() {
            super("LazyPool Observer");
            // Daemon status follows the thread factory's default setting.
            setDaemon(SOThreadFactory.isDefaultDaemon());
            start();
        }

        public void run() {
            int index = 0;
            while (true) {
                LazyPool<?> pool = getObjPool(index);
                if (pool == null) {
                    // Running past the end with index above 0 means a full round is done, so index
                    // resets to 0 for the next round.
                    if (index > 0) {
                        index = 0;
                        continue;
                    } else {
                        synchronized (pools) {
                            // Waits only while no pool is registered; interrupts are ignored and
                            // the wait resumes.
                            while (pools.isEmpty()) {
                                try {
                                    pools.wait();
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                        continue;
                    }
                }
                pool.pumpQueue(true);
                index++;
            }
        }

        /**
         * Bounds-checked under the pools lock, because pools can be added or removed while the
         * observer walks the list by index.
         */
        LazyPool<?> getObjPool(int index) {
            synchronized (pools) {
                if (index < pools.size()) {
                    return pools.get(index);
                }
                return null;
            }
        }

        void addObjPool(LazyPool pool) {
            synchronized (pools) {
                pools.add(pool);
                pools.notifyAll();
            }
        }

        void removeObjPool(LazyPool pool) {
            synchronized (pools) {
                pools.remove(pool);
                pools.notifyAll();
            }
        }

        static Observer getInstance() {
            return instance.getValue();
        }
    }

    public static void registerLazyPool(LazyPool<?> pool) {
        Observer.getInstance().addObjPool(pool);
    }

    /**
     * Removes the first matching entry from the observer's list; the observer then skips that pool
     * on later rounds.
     */
    public static void unregisterLazyPool(LazyPool<?> pool) {
        Observer.getInstance().removeObjPool(pool);
    }
}
