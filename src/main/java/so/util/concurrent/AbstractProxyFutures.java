/*
 * Future that combines a list of futures into one result: get waits for each in list order,
 * collects their values and hands the list to the subclass's get(List). It counts as done only
 * when every future is done, and as cancelled as soon as any one is.
 */
package so.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract public class AbstractProxyFutures<V, PV> implements Future<V> {

    private final List<Future<PV>> futures;

    public AbstractProxyFutures(List<Future<PV>> futures) {
        this.futures = futures;
    }

    abstract protected V get(List<PV> val);

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean rval = true;
        for (Future<PV> future : futures) {
            // & rather than && so every future is asked to cancel even after one refuses; the
            // result is true only if all of them returned true.
            rval = future.cancel(mayInterruptIfRunning) & rval;
        }
        return rval;
    }

    @Override
    public boolean isCancelled() {
        for (Future<PV> future : futures) {
            if (future.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDone() {
        for (Future<PV> future : futures) {
            if (!future.isDone()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        // An empty list gives get an empty list at once, without waiting.
        final List<PV> vals = new ArrayList<PV>();
        for (Future<PV> future : futures) {
            vals.add(future.get());
        }
        return get(vals);
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long remaining = TimeUnit.NANOSECONDS.convert(timeout, unit);
        final List<PV> vals = new ArrayList<PV>();
        for (Future<PV> future : futures) {
            //Wait for end
            final long startTime = System.nanoTime();
            vals.add(future.get(remaining, TimeUnit.NANOSECONDS));
            // The timeout is shared across all futures: e.g. with 100 ms and a first wait of 30
            // ms, the second future gets 70 ms.
            remaining -= System.nanoTime() - startTime;
        }
        return get(vals);
    }
}
