/*
 * Adapts AbstractTask to Callable: call runs start, which records the thread under the system name
 * and invokes callImpl through doRun.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;

abstract public class CallableTask<V> extends AbstractTask<V> implements Callable<V> {

    public CallableTask(String space) {
        super(space);
    }

    abstract protected V callImpl() throws Exception;

    @Override
    final protected V doRun() throws Exception {
        return callImpl();
    }

    @Override
    final public V call() throws Exception {
        return start();
    }
}
