/*
 * Presents a ConcurrentMap of futures as a map of plain values. Reads block on the stored future
 * through getVal, writes wrap each value in an already-finished FutureImpl, and futures that are
 * displaced or removed are cancelled without interrupting. The keySet, values and entrySet views
 * iterate the delegate and unwrap values one at a time. runTask and runTaskSyn build tasks that
 * wait on the key's current future and then run on the calling thread. The Syn variant also holds
 * a per-future lock taken from a shared static weak map. Exceptions from a future are logged, and
 * the value is then treated as null.
 */
package so.util.concurrent;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A decorator for Maps that provides transparent support for futures, it
 * transparently wraps the values in the delegatee with Future objects.
 *
 * It also allows running new tasks against the value stored for a key.
 */
public class FutureMap<K, V> implements ConcurrentMap<K, V> {
    
    /**
     * Holds every entry, so all state lives here; each wrapper method forwards to it.
     */
    protected final ConcurrentMap<K, SFuture<V>> delegatee;
    
    public FutureMap(ConcurrentMap<K, SFuture<V>> delegatee) {
        this.delegatee = delegatee;
    }

    /**
     * Returns null while the future is unfinished or when it finished normally. Otherwise it
     * returns the InterruptedException itself, or the cause unwrapped from an ExecutionException.
     */
    protected Throwable getException(SFuture<V> val) {
        if(!val.isDone()) {
            return null;
        }
        try {
            val.get();
            return null;
        } catch (InterruptedException ex) {
            return ex;
        } catch (ExecutionException ex) {
            return ex.getCause();
        }
    }
    
    /**
     * Blocks until the future finishes. A null future gives null, and a failed get is logged and
     * also gives null, so callers cannot tell a failure from a stored null.
     */
    protected final V getVal(SFuture<V> val) {
        if(val != null) {
            try {
                return val.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }
    
    /**
     * Used for futures that have just left the map: it asks for cancellation without interrupting,
     * then reads the value. A FutureImpl ignores cancel, so its stored value comes back unchanged.
     */
    protected final V getValAndCancel(SFuture<V> val) {
        if(val != null) {
            val.cancel(false);
            try {
                return val.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }
    
    @Override
    public int size() {
        return delegatee.size();
    }

    @Override
    public boolean isEmpty() {
        return delegatee.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegatee.containsKey(key);
    }

    /**
     * Scans every future and blocks on each unfinished one, so this costs a full pass. A null
     * argument matches futures whose value is null, and futures that fail are logged and skipped.
     */
    @Override
    public boolean containsValue(Object value) {
        if(value == null) {
            for(SFuture<V> future : delegatee.values()) {
                try {
                    if(future.get() == null) {
                        return true;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else {
            for(SFuture<V> future : delegatee.values()) {
                try {
                    if(value.equals(future.get())) {
                        return true;
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(AbstractLazyMap.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        return getVal(delegatee.get(key));
    }

    @Override
    public V put(K key, V value) {
        // Returns the displaced value or null. For example, after put("a", 1), put("a", 2) returns
        // 1 and cancels the old future.
        return getValAndCancel(delegatee.put(key, new FutureImpl<>(value)));
    }

    @Override
    public V remove(Object key) {
        return getValAndCancel(delegatee.remove(key));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Goes through put once per entry, so each displaced value is cancelled, but the batch as
        // a whole is not atomic.
        for(Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        delegatee.clear();
    }
    
    /**
     * When the key is absent, the task runs at once with nothing to wait for. Otherwise it waits
     * for the key's future first. run() executes on the calling thread, so the returned future is
     * already finished, and any exception the callable throws is held inside it.
     */
    public <T> Future<T> runTask(K key, Callable<T> task) {
        RunnableFuture<T> rval = null;
        SFuture<V> f = delegatee.get(key);
        if(f == null) {
            rval = new FutureTask<>(task);
        } else {
            rval = f.runTask(task);
        }
        rval.run();
        return rval;
    }
       
    /**
     * Same flow as runTask, except that a present key's task runs under the lock tied to its
     * current future, so such tasks against one future exclude each other.
     */
    public <T> Future<T> runTaskSyn(K key, Callable<T> task) {
        RunnableFuture<T> rval = null;
        SFuture<V> f = delegatee.get(key);
        if(f == null) {
            rval = new FutureTask<>(task);
        } else {
            rval = f.runTaskSyn(task);
        }
        rval.run();
        return rval;
    }
    
    /**
     * These views are created on first use and cached. A race can build two equivalent views, and
     * either one is harmless.
     */
    transient volatile Set<K> keySet = null;
    transient volatile Collection<V> values = null;

    @Override
    public Set<K> keySet() {
        if (keySet == null) {
            keySet = new AbstractSet<K>() {
                public Iterator<K> iterator() {
                    return new Iterator<K>() {
                        private final Iterator<Entry<K, SFuture<V>>> it = delegatee.entrySet().iterator();

                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public K next() {
                            return it.next().getKey();
                        }

                        @Override
                        public void remove() {
                            // Removes the delegate entry directly and does not cancel its future,
                            // unlike the entry-set iterator.
                            it.remove();
                        }
                    };
                }

                public int size() {
                    return FutureMap.this.size();
                }

                public boolean contains(Object k) {
                    return FutureMap.this.containsKey(k);
                }
            };
        }
        return keySet;
    }
    
    @Override
    public Collection<V> values() {
        if (values == null) {
            values = new AbstractCollection<V>() {
                public Iterator<V> iterator() {
                    return new Iterator<V>() {
                        private final Iterator<Entry<K, SFuture<V>>> it = delegatee.entrySet().iterator();

                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public V next() {
                            // Each step blocks until that entry's future finishes.
                            return getVal(it.next().getValue());
                        }

                        @Override
                        public void remove() {
                            it.remove();
                        }
                    };
                }

                public int size() {
                    return FutureMap.this.size();
                }

                public boolean contains(Object v) {
                    return FutureMap.this.containsValue(v);
                }
            };
        }
        return values;
    }
    
    private Set<Entry<K, V>> entrySet;

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es = entrySet;
        // A race here can create more than one EntrySet; all of them read the same delegate.
        return (es != null) ? es : (entrySet = new EntrySet());
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // An existing mapping is left alone and its value is returned, not cancelled; a new key
        // gives null.
        return getVal(delegatee.putIfAbsent(key, new FutureImpl<>(value)));
    }
    
    /**
     * Prefers compareTo over equals when either side is Comparable, so new BigDecimal("1.0") and
     * new BigDecimal("1.00") count as equal here even though equals returns false. Two nulls are
     * equal, and null never equals a non-null value.
     */
    protected boolean eq(V val1, Object val2) {
        if(val1 == null || val2 == null) {
            return val1 == val2;
        }
        if(val1 instanceof Comparable) {
            return ((Comparable)val1).compareTo(val2) == 0;
        }
        if(val2 instanceof Comparable) {
            return ((Comparable) val2).compareTo(val1) == 0;
        }
        return val1.equals(val2);
    }
    
    /**
     * Orders null before everything else. When neither side is Comparable, the result is always 1,
     * so such values never compare as equal unless they are the same reference.
     */
    protected int cmp(V val1, Object val2) {
        if(val1 == val2) {
            return 0;
        }
        if(val1 == null) {
            return -1;
        }
        if(val2 == null) {
            return 1;
        }
        if(val1 instanceof Comparable) {
            return ((Comparable)val1).compareTo(val2);
        }
        if(val2 instanceof Comparable) {
            return -1*((Comparable) val2).compareTo(val1);
        }
        return 1;
    }

    @Override
    public boolean remove(Object key, Object value) {
        // Works on the future that is current at read time; the identity check during removal
        // later guards against a concurrent swap.
        SFuture<V> fval = delegatee.get(key);
        if(fval == null) {
            return false;
        }
        boolean toRemove = false;
        if(fval.isDone()) {
            // Set before get, so if get throws, the flag stays true and the entry is still
            // removed.
            toRemove = true;
            try {
                V val = fval.get();
                toRemove = eq(val, value);
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if(fval.isCancelled()) {
            toRemove = true;
        }
        if(toRemove) {
            // Succeeds only while the key still maps to this exact future, and only then is that
            // future cancelled; if another writer got in first, the call returns false.
            if(delegatee.remove(key, fval)) {
                fval.cancel(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        SFuture<V> fval = delegatee.get(key);
        // Only a completed future whose value matches is replaced, and only while the key still
        // maps to that same future.
        if(fval != null && fval.isDone()) {
            try {
                // The conditional replace only swaps while the key still maps to fval, so a
                // concurrent change makes this return false.
                if(eq(fval.get(), oldValue) && delegatee.replace(key, fval, new FutureImpl<>(newValue))) {
                    fval.cancel(false);
                    return true;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    @Override
    public V replace(K key, V value) {
        // Replaces only a present key; an absent key gives null and the map is unchanged.
        return getValAndCancel(delegatee.replace(key, new FutureImpl<>(value)));
    }
    
    final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            V v = FutureMap.this.get(e.getKey());
            // Uses plain equals, not eq, so an entry whose value is null never counts as
            // contained.
            return v != null && v.equals(e.getValue());
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Delegates to the conditional remove, so the value is compared with eq and the
            // removed future is cancelled.
            return FutureMap.this.remove(e.getKey(), e.getValue());
        }

        @Override
        public int size() {
            return FutureMap.this.size();
        }

        @Override
        public void clear() {
            FutureMap.this.clear();
        }
    }

    private class EntryIterator implements Iterator<Map.Entry<K, V>> {

        private final Iterator<Map.Entry<K, SFuture<V>>> iter = delegatee.entrySet().iterator();
        /**
         * Remembers the entry from the latest next() call so that remove can cancel its future.
         */
        private Entry<K, SFuture<V>> last;

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public Entry<K, V> next() {
            Entry<K, SFuture<V>> e = iter.next();
            last = e;
            return new EntryImpl(e);
        }

        @Override
        public void remove() {
            // Removes first, so calling remove before next throws from the delegate iterator
            // before last is used.
            iter.remove();
            Future<V> value = last.getValue();
            if(value != null) {
                value.cancel(false);
            }
        }
    }
        
    protected class EntryImpl implements Map.Entry<K, V> {
        
        private final Map.Entry<K, SFuture<V>> e;

        protected EntryImpl(Entry<K, SFuture<V>> e) {
            this.e = e;
        }
        
        @Override
        public K getKey() {
            return e.getKey();
        }

        @Override
        public V getValue() {
            // Blocks on the entry's future every time it is read; nothing is cached.
            return getVal(e.getValue());
        }
                
        @Override
        public V setValue(V value) {
            // Wraps the new value, then cancels and unwraps the future it displaced.
            return getValAndCancel(e.setValue(new FutureImpl<>(value)));
        }
    }
    
    /**
     * A task that starts only after its source future finishes. If waiting fails, the failure is
     * logged and the task runs anyway.
     */
    protected static class TaskRunner<T> extends FutureTask<T> {
        
        private final SFuture<?> future;
        
        protected TaskRunner(SFuture<?> future, Callable<T> callable) {
            super(callable);
            this.future = future;
        }

        @Override
        public void run() {
            try {
                future.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
            super.run();
        }

        @Override
        protected boolean runAndReset() {
            try {
                future.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
            return super.runAndReset(); 
        }
    }
    
    /**
     * Like TaskRunner, but the body runs while holding the given lock. The lock is taken only
     * after the wait, so waiting never holds it.
     */
    protected static class TaskRunnerSyn<T> extends FutureTask<T> {
        
        private final SFuture<?> future;
        private final Lock mutex;
        
        protected TaskRunnerSyn(SFuture<?> future, Lock mutex, Callable<T> callable) {
            super(callable);
            this.future = future;
            this.mutex = mutex;
        }

        @Override
        public void run() {
            try {
                future.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
            mutex.lock();
            try {
                super.run();
            } finally {
                mutex.unlock();
            }
        }

        @Override
        protected boolean runAndReset() {
            try {
                future.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(FutureMap.class.getName()).log(Level.SEVERE, null, ex);
            }
            mutex.lock();
            try {
                return super.runAndReset();
            } finally {
                mutex.unlock();
            }
        }
    }
    
    /**
     * Keys are held weakly, so a future's lock can be dropped once that future is unreachable.
     */
    private static Map<SFuture, Lock> mutexes = new WeakHashMap<>();
    /**
     * High-water mark of the map's size. It is never lowered.
     */
    private static int max = 0;
    
    /**
     * Runs under the class lock because WeakHashMap is not thread-safe. Once max has reached 128,
     * any call that finds fewer than 12 entries copies the map into a new, smaller WeakHashMap,
     * and because max stays put, this copying repeats on every such call.
     */
    protected static Lock getMutex(SFuture key) {
        synchronized(FutureMap.class) {
            Lock mutex = mutexes.get(key);
            if(mutex == null) {
                mutex = new ReentrantLock();
                mutexes.put(key, mutex);
            }
            int size = mutexes.size();
            if(size > max) {
                max = size;
            }
            else if(size < 12 && max >= 128) {
                mutexes = new WeakHashMap<>(mutexes);
            }
            return mutex;
        }
    }
    
    protected interface SFuture<V> extends Future<V> {
        
        <T> RunnableFuture<T> runTask(Callable<T> task);
        
        <T> RunnableFuture<T> runTaskSyn(Callable<T> task);
    }
    
    /**
     * A future that already holds its value: it is always done, never cancelled, ignores cancel,
     * and get never blocks.
     */
    protected static class FutureImpl<V> implements SFuture<V> {
        
        private final V val;
        
        protected FutureImpl(V val) {
            this.val = val;
        }
        
        @Override
        public <T> RunnableFuture<T> runTask(Callable<T> task) {
            return new TaskRunner<>(this, task);
        }

        @Override
        public <T> RunnableFuture<T> runTaskSyn(Callable<T> task) {
            Lock mutex = FutureMap.getMutex(this);
            return new TaskRunnerSyn<>(this, mutex, task);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return val;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return val;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            // Matches itself or its raw value, so new FutureImpl<>("a").equals("a") is true.
            return obj == this || obj == val || (obj != null && obj.equals(val)) || (obj == null && val == null);
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Starts from 7 and mixes in the value's hash; for a null value the result is 13 * 7 =
            // 91.
            hash = 13 * hash + (this.val != null ? this.val.hashCode() : 0);
            return hash;
        }
    }
}
