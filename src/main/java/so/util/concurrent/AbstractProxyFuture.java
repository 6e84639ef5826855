/*
 * Future that forwards waiting, cancellation and status to a wrapped Future and converts its
 * result through the subclass's get(PV). Exceptions from the delegate, timeouts included, reach
 * the caller unchanged.
 */
package so.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract public class AbstractProxyFuture<V, PV> implements Future<V> {

    private final Future<PV> delegate;

    public AbstractProxyFuture(Future<PV> delegate) {
        this.delegate = delegate;
    }

    /**
     * Called on every get, so the conversion is repeated each time.
     */
    abstract protected V get(PV val);

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return get(delegate.get(timeout, unit));
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return get(delegate.get());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }
}
