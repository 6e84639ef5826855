/*
 * Iterator over results that may arrive later: hasNext and next can block and fail with the usual
 * Future exceptions, one hasNext variant with a timeout, while available declares none of them.
 */
package so.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface FutureIterator<T> {
    
    public int available();

    public boolean hasNext() throws InterruptedException, ExecutionException;

    public boolean hasNext(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

    public T next() throws InterruptedException, ExecutionException;
}
