/*
 * Service interface loaded by TaskDecorator; each method returns the task to use in place of the
 * given one.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;

public interface TaskDecoratorSpi {
    Runnable decorate(Runnable task);
    
    <V> Callable<V> decorate(Callable<V> task);
}
