/*
 * Singleton that passes each task through every TaskDecoratorSpi found by ServiceLoader, in
 * discovery order, each provider wrapping the previous result. Providers are looked up once when
 * the instance is built. Only the first provider of each class name is kept, and spi is null when
 * none are found, so both decorate methods then return the task unchanged.
 */
package so.util.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Callable;

public final class TaskDecorator {
    private final static TaskDecorator INSTANCE = new TaskDecorator();
    
    private final List<TaskDecoratorSpi> spi;
    
    private TaskDecorator() {
        List<TaskDecoratorSpi> providers = Collections.emptyList();
        ServiceLoader<TaskDecoratorSpi> loader = ServiceLoader.load(TaskDecoratorSpi.class);
        final Iterator<TaskDecoratorSpi> it = loader.iterator();
        if (it.hasNext()) {
            Set<String> classNames = new HashSet<String>();
            providers = new ArrayList<TaskDecoratorSpi>();
            while (it.hasNext()) {
                TaskDecoratorSpi tdSpi = it.next();
                // Skips null entries, and keeps the first provider of each class name while
                // dropping later ones.
                if (tdSpi != null && classNames.add(tdSpi.getClass().getName()))
                providers.add(tdSpi);
            }
        }
        if (providers.isEmpty()) {
            providers = null;
        }
        spi = providers;
    }
    
    public Runnable decorate(Runnable task) {
        Runnable rval = task;
        if (spi != null) {
            for (TaskDecoratorSpi tdSpi: spi) {
                // Example: with providers A then B found in that order, the result is
                // B.decorate(A.decorate(task)), so B's wrapper is the outermost one.
                rval = tdSpi.decorate(rval);
            }
        }
        return rval;
    }
    
    public <V> Callable<V> decorate(Callable<V> task) {
        Callable<V> rval = task;
        if (spi != null) {
            for (TaskDecoratorSpi tdSpi: spi) {
                rval = tdSpi.decorate(rval);
            }
        }
        return rval;
    }

    public static TaskDecorator getInstance() {
        return INSTANCE;
    }
}
