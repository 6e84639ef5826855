/*
 * Concurrent map that builds each value on first request. The first caller for a key installs an
 * SFutureTask wrapping the Builder and runs it on its own thread. Concurrent callers find that
 * same task in the map, and every caller reads the result through FutureMap's getVal. A failed
 * build stays stored until getExceptionAndClear removes it.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.locks.Lock;

abstract public class AbstractLazyMap<K, V> extends FutureMap<K, V> implements LazyMap<K, V> {

    private final Builder<K, V> builder;

    protected AbstractLazyMap(Builder<K, V> builder, ConcurrentMap<K, SFuture<V>> delegatee) {
        super(delegatee);
        this.builder = builder;
    }

    @Override
    public final V getAndCreateIfAbsent(K key) {
        SFuture<V> sf = delegatee.get(key);
        while (sf == null) {
            //Create new empty one and put to the map
            final SFutureTask<V> task = new SFutureTask<V>(new Maker(key));
            // putIfAbsent lets one thread install the task for an absent key, and only that thread
            // runs it, so each installed task calls the builder once.
            final Future<V> old = delegatee.putIfAbsent(key, task);
            if (old == null) {
                task.run();
            }

            //Try to again if we have a problem in get
            sf = delegatee.get(key);
        }
        //Get the (new) value
        return getVal(sf);
    }

    @Override
    public Throwable getExceptionAndClear(K key) {
        final SFuture<V> v = delegatee.get(key);
        if (v == null)
        {
            return null;
        }
        
        final Throwable exception = getException(v);
        if (exception != null) {
            // Only a failed entry is removed, and the two-argument remove leaves alone a newer
            // future that another thread installed, so the next getAndCreateIfAbsent builds again.
            delegatee.remove(key, v);
        }

        return exception;
    }

    private class Maker implements Callable<V> {

        private final K key;

        Maker(K key) {
            this.key = key;
        }

        @Override
        public V call() throws Exception {
            return builder.make(key);
        }
    }

    /**
     * Future that can wrap further Callables in TaskRunners bound to itself; runTaskSyn also binds
     * them to the mutex FutureMap keeps for this future.
     */
    protected static class SFutureTask<V> extends FutureTask<V> implements SFuture<V> {

        SFutureTask(final Callable<V> callable) {
            super(callable);
        }

        @Override
        public <T> RunnableFuture<T> runTask(final Callable<T> task) {
            return new TaskRunner<T>(this, task);
        }

        @Override
        public <T> RunnableFuture<T> runTaskSyn(final Callable<T> task) {
            final Lock mutex = FutureMap.getMutex(this);
            return new TaskRunnerSyn<T>(this, mutex, task);
        }
    }
}
