/*
 * A named ScheduledExecutorService facade. getInstance gives one Threads per system name, created
 * on first use: if a ThreadsBuilder was registered for that name, the instance gets its own
 * executors, otherwise it shares the static cached pool and the scheduled pool. Every task passed
 * in is wrapped in DecoratedRunnableTask or DecoratedCallableTask, with the name as its space.
 * shutdownAll sets a global flag once, shuts down the own executors of each instance and the
 * shared pools, and from then on getInstance throws. Instances using the shared pools reject
 * shutdown and shutdownNow.
 */
package so.util.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Threads implements ScheduledExecutorService {

    private final static ConcurrentMap<String, ThreadsBuilder> BUILDERS = new ConcurrentHashMap<String, ThreadsBuilder>();
    /**
     * Instances are built on demand; the builder registered for the key at that moment decides
     * whether the instance gets its own executors or the shared pools.
     */
    private static final LazyMap<String, Threads> THREADS = new LazyConcurrentSkipListMap<String, Threads>(new Builder<String, Threads>() {
        @Override
        public Threads make(String key) {
            final ThreadsBuilder builder = BUILDERS.get(key);
            if (builder == null) {
                return new Threads(key);
            }
            // Either executor from the builder may be null; if both are, the constructor throws
            // IllegalArgumentException.
            final ExecutorService exec = builder.make();
            final ScheduledExecutorService shExec = builder.makeSchedule();
            return new Threads(key, exec, shExec);
        }
    });
    /**
     * Shared scheduled pool with 8 core threads, used by every instance without a builder.
     */
    private final static ScheduledExecutorService SH_EXEC = Executors.newScheduledThreadPool(8, new SOThreadFactory());
    private final static ExecutorService EXEC = Executors.newCachedThreadPool(new SOThreadFactory());
    private final static AtomicBoolean SHUTDOWNED = new AtomicBoolean(false);
    private final String name;
    private final ExecutorService exec;
    private final ScheduledExecutorService shExec;
    private final boolean sharedExecutors;

    public static boolean registerBuilder(String system, ThreadsBuilder builder) {
        // The first registration for a name wins; later calls return false and leave that builder
        // in place.
        if (BUILDERS.putIfAbsent(system, builder) != null) {
            return false;
        }
        return true;
    }

    public static Threads getInstance(String system) {
        if (!SHUTDOWNED.get()) {
            final Threads t = THREADS.getAndCreateIfAbsent(system);
            // A second check covers shutdownAll running between the first check and creation: an
            // instance made then has its own executors shut down and is removed before the
            // exception is thrown.
            if (!SHUTDOWNED.get()) {
                return t;
            }
            if (!t.sharedExecutors) {
                t.shutdownNow();
            }
            THREADS.remove(system, t);
        }
        throw new IllegalStateException("Threads has been shutdowned");
    }

    public static void shutdownAll() {
        if (SHUTDOWNED.compareAndSet(false, true)) {
            // Copies the values so the loop works on a snapshot while the map may still change.
            final Collection<Threads> threads = new ArrayList<Threads>(THREADS.values());
            for (Threads t : threads) {
                if (!t.sharedExecutors) {
                    t.shutdownNow();
                }
            }
            EXEC.shutdownNow();
            SH_EXEC.shutdownNow();
            THREADS.clear();
        }
    }

    private Threads(String name) {
        this.name = name;
        exec = EXEC;
        shExec = SH_EXEC;
        sharedExecutors = true;
    }

    public Threads(String name, ExecutorService exec, ScheduledExecutorService shExec) {
        if (exec == null && shExec == null) {
            throw new IllegalArgumentException("Two executors are null");
        }

        this.name = name;
        this.exec = exec;
        this.shExec = shExec;
        sharedExecutors = false;
    }

    private ExecutorService getExecutor() {
        // Without a plain executor, the scheduled one also runs submitted tasks, since it is an
        // ExecutorService too.
        return exec != null ? exec : shExec;
    }

    private ScheduledExecutorService getScheduledExecutor() {
        // An instance built without a scheduled executor throws on every schedule method.
        if (shExec == null) {
            throw new IllegalStateException("This executor cannot be used with scheduled methods");
        }
        return shExec;
    }

    @Override
    public void execute(Runnable command) {
        getExecutor().execute(new DecoratedRunnableTask(name, command));
    }

    @Override
    public void shutdown() {
        if (sharedExecutors) {
            throw new UnsupportedOperationException("Cannot shutdonw shared executors");
        }

        if (exec != null) {
            exec.shutdown();
        }

        if (shExec != null) {
            shExec.shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        if (sharedExecutors) {
            throw new UnsupportedOperationException("Cannot shutdonw shared executors");
        }

        final List<Runnable> tasks = new ArrayList<Runnable>();
        if (exec != null) {
            tasks.addAll(exec.shutdownNow());
        }

        if (shExec != null) {
            tasks.addAll(shExec.shutdownNow());
        }

        return tasks;
    }

    @Override
    public boolean isShutdown() {
        // Reports shut down as soon as either executor is.
        return (exec != null && exec.isShutdown())
                || (shExec != null && shExec.isShutdown());
    }

    @Override
    public boolean isTerminated() {
        // Terminated only when every executor it has is.
        return (exec == null || exec.isTerminated())
                && (shExec == null || shExec.isTerminated());
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {

        // Waits on exec first, then gives shExec only the time left. Example: a 10 s timeout with
        // exec ending after 3 s leaves about 7 s, in nanoseconds, for shExec. It returns false if
        // exec does not end in time or no time remains; with no exec, shExec gets the full
        // timeout.
        final long start = System.nanoTime();
        if (exec != null && exec.awaitTermination(timeout, unit)) {

            final long nsTimeout = TimeUnit.NANOSECONDS.convert(timeout, unit);
            final long newTimeout = nsTimeout - (System.nanoTime() - start);

            if (shExec == null) {
                return true;
            }

            if (newTimeout > 0) {
                return shExec.awaitTermination(newTimeout, TimeUnit.NANOSECONDS);
            }

        } else if (exec == null && shExec != null) {
            return shExec.awaitTermination(timeout, unit);
        }

        return false;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return getExecutor().submit(new DecoratedCallableTask<T>(name, task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return getExecutor().submit(new DecoratedRunnableTask(name, task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return getExecutor().submit(new DecoratedRunnableTask(name, task));
    }

    private <T> List<CallableTask<T>> decorateCollection(Collection<? extends Callable<T>> tasks) {

        // Built as a raw array because generic arrays cannot be created; Arrays.asList gives a
        // fixed-size list in the original order.
        final CallableTask<T>[] decoratedTasks = new CallableTask[tasks.size()];
        int i = 0;

        for (Callable<T> callable : tasks) {
            decoratedTasks[i++] = new DecoratedCallableTask<T>(name, callable);
        }

        return Arrays.asList(decoratedTasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
            throws InterruptedException {
        return getExecutor().invokeAll(decorateCollection(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
            long timeout, TimeUnit unit) throws InterruptedException {
        return getExecutor().invokeAll(decorateCollection(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        return getExecutor().invokeAny(decorateCollection(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
            long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return getExecutor().invokeAny(decorateCollection(tasks), timeout, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return getScheduledExecutor().schedule(new DecoratedCallableTask(name, callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return getScheduledExecutor().schedule(new DecoratedRunnableTask(name, command), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return getScheduledExecutor().scheduleAtFixedRate(new DecoratedRunnableTask(name, command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return getScheduledExecutor().scheduleWithFixedDelay(new DecoratedRunnableTask(name, command), initialDelay, delay, unit);
    }

    /**
     * Forwards callImpl to the wrapped Callable, so CallableTask handles the call around it with
     * this instance's name as space.
     */
    private static class DecoratedCallableTask<T> extends CallableTask<T> {

        private final Callable<T> decorated;

        DecoratedCallableTask(String space, Callable<T> decorated) {
            super(space);
            this.decorated = decorated;
        }

        @Override
        protected T callImpl() throws Exception {
            return decorated.call();
        }
    }

    /**
     * Forwards runImpl to the wrapped Runnable; run therefore logs exceptions rather than throwing
     * them.
     */
    private static class DecoratedRunnableTask extends RunnableTask {

        private final Runnable decorated;

        DecoratedRunnableTask(String space, Runnable decorated) {
            super(space);
            this.decorated = decorated;
        }

        @Override
        protected void runImpl() {
            decorated.run();
        }
    }

    /**
     * Called when an instance for a registered system name is created; either method may return
     * null, but not both.
     */
    public interface ThreadsBuilder {

        ExecutorService make();

        ScheduledExecutorService makeSchedule();
    }
}
