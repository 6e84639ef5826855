/*
 * Collects optional per-subsystem debug statistics and prints them periodically to standard
 * output. A subsystem is enabled when the system property so.util.DebugLog lists its lower-cased
 * name or "all". getInstance hands out one shared DebugLog per enabled name, and null otherwise.
 * Each instance keeps named counters, byte totals, begin/end task timings, and thread statistics
 * gathered by wrapping Runnables, Callables and ExecutorServices. The first enabled instance
 * starts a scheduled observer that walks every registered instance and prints its figures sorted
 * by key.
 */
package so.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentHashMap;
import so.util.concurrent.LazyMap;
import so.util.concurrent.SOThreadFactory;
import so.util.text.WellFormater;

public class DebugLog {

    private static final String SYSTEM_PROPERTY = "so.util.DebugLog";
    private static final String PRINT_TIME_PROP = SYSTEM_PROPERTY + ".Print";
    private static final String ALL = "all";
    /**
     * Default and also minimum print interval: 60 seconds, stored as 60,000,000,000 nanoseconds.
     */
    private static final long DEF_PRINT_DELAY = TimeUnit.SECONDS.toNanos(60);
    /**
     * Read once during class initialisation, so setting the property later has no effect; null
     * means no subsystem is enabled.
     */
    private static final String PROP = getSystemProperty();
    /**
     * Two scheduler threads; only the observer task is scheduled here.
     */
    private static final ScheduledExecutorService SH_EXEC = Executors.newScheduledThreadPool(2, new SOThreadFactory());
    /**
     * Shared marker for disabled names, so a lookup for a disabled subsystem is cached without
     * creating a real instance.
     */
    private static final DebugLog DISABLED = new DebugLog();
    /**
     * Entries come from the builder below, which decides once per lower-cased name whether it is
     * enabled; the result stays cached for that name.
     */
    private static final LazyMap<String, DebugLog> SUBSYSTEMS = new LazyConcurrentHashMap<>(
            new Builder<String, DebugLog>() {
        @Override
        public DebugLog make(String subsystem) {
            if (isEnabledImpl(subsystem)) {
                return new DebugLog(subsystem);
            }
            return DISABLED;
        }
    });
    /**
     * Guards startObserver so only the first enabled instance schedules printing.
     */
    private static final AtomicBoolean observerStarted = new AtomicBoolean(false);

    /**
     * An empty or missing property becomes null, and anything else is lower-cased so matching
     * against lower-cased subsystem names is case-insensitive.
     */
    private static String getSystemProperty() {
        String s = System.getProperty(SYSTEM_PROPERTY, "");
        if (StringUtil.isEmptyString(s)) {
            s = null;
        } else {
            s = s.toLowerCase();
        }
        return s;
    }

    /**
     * The property is split on commas with no trimming, so "net,all" enables everything, but "net,
     * io" enables "net" and " io" and not "io".
     */
    private static boolean isEnabledImpl(String subsystem) {
        if (PROP == null) {
            return false;
        }
        String[] split = PROP.split(",");
        for (int i = 0; i < split.length; i++) {
            if (ALL.equals(split[i]) || split[i].equals(subsystem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unparsable interval is logged and the 60 s default is kept. A parsed value of zero or
     * less turns printing off. A positive value below 60 s, for example 10 s, is raised to 60 s.
     */
    private static void startObserver() {
        long ns = DEF_PRINT_DELAY;
        String s = System.getProperty(PRINT_TIME_PROP);
        if (!StringUtil.isEmptyString(s)) {
            try {
                ns = WellFormater.parseTime(s);
            } catch (NumberFormatException ex) {
                Logger.getLogger(DebugLog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (ns <= 0) {
            return;
        }
        if (ns < DEF_PRINT_DELAY) {
            ns = DEF_PRINT_DELAY;
        }
        // The first print happens one interval after start, and each later print one interval
        // after the previous one finishes.
        SH_EXEC.scheduleWithFixedDelay(new ObserverTask(), ns, ns, TimeUnit.NANOSECONDS);
    }

    /**
     * The name is lower-cased before lookup so it matches the lower-cased property. A null
     * subsystem fails on toLowerCase. Callers must check the result for null, which means
     * disabled.
     */
    public static DebugLog getInstance(String subsystem) {
        subsystem = subsystem.toLowerCase();
        DebugLog debugLog = SUBSYSTEMS.getAndCreateIfAbsent(subsystem);
        if (debugLog == DISABLED) {
            return null;
        }
        return debugLog;
    }

    public static boolean isEnabled(String subsystem) {
        return getInstance(subsystem) != null;
    }
    /**
     * Stays null for the DISABLED marker.
     */
    private final String name;

    /**
     * Builds only the DISABLED marker; unlike the other constructor it never starts the observer.
     */
    private DebugLog() {
        name = null;
        totalInformation = new TimeInfoWithWaitSupport("Total for all sub systems");
    }

    /**
     * Field initialisers such as the counter maps run before this body, so they exist before the
     * observer can print this instance.
     */
    private DebugLog(String subSystem) {
        name = subSystem;
        totalInformation = new TimeInfoWithWaitSupport("Total for " + name);
        if (observerStarted.compareAndSet(false, true)) {
            startObserver();
        }
    }
    /**
     * One single-element array per counter name, used as a mutable long that can also serve as a
     * lock.
     */
    private final LazyConcurrentHashMap<String, long[]> counter = new LazyConcurrentHashMap<>(
            new Builder<String, long[]>() {
        @Override
        public long[] make(String key) {
            return new long[1];
        }

    });

    /**
     * Synchronising on the per-name array makes the read-modify-write atomic, while different
     * names do not block each other.
     */
    public void incCounter(String name) {
        long[] count = counter.getAndCreateIfAbsent(name);
        synchronized (count) {
            ++count[0];
        }
    }
    private final LazyConcurrentHashMap<String, long[]> trafic = new LazyConcurrentHashMap<>(
            new Builder<String, long[]>() {
        @Override
        public long[] make(String key) {
            return new long[1];
        }

    });

    /**
     * Adds count to the running byte total for name; a negative count lowers it.
     */
    public void transferBytes(String name, int count) {
        long[] transfered = trafic.getAndCreateIfAbsent(name);
        synchronized (transfered) {
            transfered[0] += count;
        }
    }
    private final LazyConcurrentHashMap<String, TimeInfo> times = new LazyConcurrentHashMap<>(
            new Builder<String, TimeInfo>() {
        @Override
        public TimeInfo make(String key) {
            return new TimeInfo(key);
        }
    });
    /**
     * Aggregates every wrapped task of this instance, whatever its name; the per-name split lives
     * in threads.
     */
    private final TimeInfoWithWaitSupport totalInformation;

    /**
     * Counts one more started and active task for name and updates its peak.
     */
    public void begin(String name) {
        TimeInfo ti = times.getAndCreateIfAbsent(name);
        ti.inc();
    }

    /**
     * Precondition: begin must have been called earlier with the same name so the entry exists.
     * working is added to that name's working time in nanoseconds.
     */
    public void end(String name, long working) {
        TimeInfo ti = times.get(name);
        ti.dec(working);
    }
    /**
     * Per task name statistics, filled only by wrapped tasks through incActive and decActive.
     */
    private final LazyConcurrentHashMap<String, TimeInfoWithWaitSupport> threads =
            new LazyConcurrentHashMap<>(new Builder<String, TimeInfoWithWaitSupport>() {
        @Override
        public TimeInfoWithWaitSupport make(String name) {
            return new TimeInfoWithWaitSupport(name);
        }
    });

    /**
     * Tasks sent through the returned service are timed under name, including the time each one
     * waited in the queue.
     */
    public ExecutorService getWrappedExecutorService(String name, ExecutorService executorService) {
        return new ExecutorServiceWrapper(name, executorService);
    }

    /**
     * Running the returned Runnable directly records zero waiting time; only the executor wrapper
     * marks submission time.
     */
    public Runnable getWrappedRunnable(String name, Runnable runnable) {
        return new RunnableTask(name, runnable);
    }

    public <V> Callable<V> getWrappedCallable(String name, Callable<V> callable) {
        return new CallableTask<>(name, callable);
    }

    /**
     * Each start is recorded twice, in the instance-wide total and in the entry for the task's
     * name.
     */
    private void incActive(String name, long waitingTime) {
        totalInformation.inc(waitingTime);
        threads.getAndCreateIfAbsent(name).inc(waitingTime);
    }

    private void decActive(String name, long workingTime) {
        totalInformation.dec(workingTime);
        threads.getAndCreateIfAbsent(name).dec(workingTime);
    }

    /**
     * Shared timing state for wrapped tasks. submited must come before starting to count queue
     * time, and stopping must follow starting.
     */
    private abstract class AbstractTask {

        private final String name;
        private boolean hasBeenSubmited = false;
        private long submitedTime;
        private long startingTime;

        protected AbstractTask(String name) {
            this.name = name;
        }

        protected void submited() {
            hasBeenSubmited = true;
            submitedTime = SystemTime.currentNanoTime();
        }

        /**
         * Waiting time is start minus submit, for example submitted at 1,000 ns and started at
         * 4,000 ns gives 3,000 ns. Clearing the flag means a rerun without a new submit counts
         * zero wait.
         */
        protected void starting() {
            startingTime = SystemTime.currentNanoTime();
            if (hasBeenSubmited) {
                hasBeenSubmited = false;
                incActive(name, startingTime - submitedTime);
            } else {
                incActive(name, 0);
            }
        }

        /**
         * Working time is measured from the matching starting call.
         */
        protected void stopping() {
            decActive(name, SystemTime.currentNanoTime() - startingTime);
        }
    }

    private class RunnableTask extends AbstractTask implements Runnable {

        private final Runnable adapter;

        RunnableTask(String name, Runnable adapter) {
            super(name);
            this.adapter = adapter;
        }

        @Override
        public void run() {
            starting();
            try {
                adapter.run();
            } finally {
                // Running stopping in finally keeps the active count right even when the task
                // throws.
                stopping();
            }
        }
    }

    private class CallableTask<T> extends AbstractTask implements Callable<T> {

        private final Callable<T> adapter;

        CallableTask(String name, Callable<T> adapter) {
            super(name);
            this.adapter = adapter;
        }

        @Override
        public T call() throws Exception {
            starting();
            try {
                return adapter.call();
            } finally {
                // The Callable's result or exception passes through unchanged after stopping has
                // run.
                stopping();
            }
        }
    }

    /**
     * Lifecycle calls are delegated as they are; only task-taking methods wrap their tasks so they
     * are timed.
     */
    private class ExecutorServiceWrapper implements ExecutorService {

        protected final String name;
        protected final ExecutorService adapter;

        ExecutorServiceWrapper(String name, ExecutorService adapter) {
            this.name = name;
            this.adapter = adapter;
        }

        @Override
        public void shutdown() {
            adapter.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return adapter.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return adapter.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return adapter.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return adapter.awaitTermination(timeout, unit);
        }

        /**
         * A task that is already an AbstractTask is not wrapped again and keeps its own name;
         * every task gets a fresh submit time.
         */
        private <T> Callable<T> wrap(Callable<T> task) {
            if (!(task instanceof AbstractTask)) {
                task = DebugLog.this.getWrappedCallable(name, task);
            }
            ((AbstractTask) task).submited();
            return task;
        }

        private Runnable wrap(Runnable task) {
            if (!(task instanceof AbstractTask)) {
                task = DebugLog.this.getWrappedRunnable(name, task);
            }
            ((AbstractTask) task).submited();
            return task;
        }

        /**
         * Builds a new list of wrapped tasks, so the caller's collection is not changed.
         */
        private <T> Collection<? extends Callable<T>> wrap(Collection<? extends Callable<T>> tasks) {
            List<Callable<T>> rval = new ArrayList<>(tasks.size());
            for (Callable<T> task : tasks) {
                rval.add(wrap(task));
            }
            return rval;
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return adapter.submit(wrap(task));
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            // The result value is handed to the delegate, so it is unaffected by the wrapper.
            return adapter.submit(wrap(task), result);
        }

        @Override
        public Future<?> submit(Runnable task) {
            return adapter.submit(wrap(task));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
                throws InterruptedException {
            return adapter.invokeAll(wrap(tasks));
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                long timeout, TimeUnit unit) throws InterruptedException {
            return adapter.invokeAll(wrap(tasks), timeout, unit);
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
                throws InterruptedException, ExecutionException {
            return adapter.invokeAny(wrap(tasks));
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return adapter.invokeAny(wrap(tasks), timeout, unit);
        }

        @Override
        public void execute(Runnable command) {
            adapter.execute(wrap(command));
        }
    }

    /**
     * Copies into a TreeMap so lines are printed in key order, each from the value's toString.
     */
    private <V> void print(Map<String, V> map) {
        SortedMap<String, V> smap = new TreeMap<>(map);
        for (V v : smap.values()) {
            System.out.println(v);
        }
    }

    /**
     * Prints one "key value" line per entry, sorted by key.
     */
    private void printAVA(Map<String, long[]> map) {
        SortedMap<String, long[]> smap = new TreeMap<>(map);
        for (Map.Entry<String, long[]> entry : smap.entrySet()) {
            System.out.println(entry.getKey() + " " + entry.getValue()[0]);
        }
    }

    /**
     * Each section is printed only when it holds data. The thread section starts with the
     * instance-wide total, followed by each task name.
     */
    private void print() {
        DebugOutput.print(name + " Statistic");
        if (!times.isEmpty()) {
            System.out.println("--- Times Info ---");
            print(times);
        }
        if (!counter.isEmpty()) {
            System.out.println("--- Countable Info ---");
            printAVA(counter);
        }
        if (!trafic.isEmpty()) {
            System.out.println("--- Trafic Info ---");
            printAVA(trafic);
        }
        if (!threads.isEmpty()) {
            System.out.println("--- Threads Info ---");
            System.out.println(totalInformation);
            print(threads);
        }
    }

    private static class ObserverTask implements Runnable {

        @Override
        public void run() {
            for (DebugLog debugLog : SUBSYSTEMS.values()) {
                // Skips cached DISABLED markers, which have no statistics worth printing.
                if (debugLog != DISABLED)
                    debugLog.print();
            }
        }
    }

    /**
     * Thread-safe statistics for one name. peek and down track the highest and lowest active count
     * since the last print, and globalPeek tracks the highest ever.
     */
    private static class TimeInfo {

        private final String name;
        private final AtomicLong totalTasks = new AtomicLong(),
                activeTasks = new AtomicLong(),
                peek = new AtomicLong(), down = new AtomicLong(),
                globalPeek = new AtomicLong(), workingTime = new AtomicLong();

        protected TimeInfo(String name) {
            this.name = name;
        }

        protected final void inc(AtomicLong variable, long value) {
            variable.getAndAdd(value);
        }

        /**
         * Compare-and-set loops raise each maximum only if act is larger, retrying when another
         * thread changed it in between.
         */
        private void setPeek(long act) {
            for (long val = peek.get(); val < act; val = peek.get()) {
                if (peek.compareAndSet(val, act)) {
                    break;
                }
            }
            for (long val = globalPeek.get(); val < act; val = globalPeek.get()) {
                if (globalPeek.compareAndSet(val, act)) {
                    break;
                }
            }
        }

        /**
         * down starts at 0 and only falls, so it shows a real minimum only after a print has reset
         * it to the active count. Example: a reset at 3 active followed by finishes down to 1
         * gives down=1.
         */
        private void setDown(long act) {
            for (long val = down.get(); val > act; val = down.get()) {
                if (down.compareAndSet(val, act)) {
                    break;
                }
            }
        }

        protected void inc() {
            totalTasks.incrementAndGet();
            setPeek(activeTasks.incrementAndGet());
        }

        protected void dec(long nano) {
            setDown(activeTasks.decrementAndGet());
            inc(workingTime, nano);
        }

        /**
         * Returns the interval value and restarts it at the current active count, which gives the
         * next interval a sensible starting point.
         */
        private long getAndReset(AtomicLong variable, AtomicLong from) {
            return variable.getAndSet(from.get());
        }

        /**
         * The one-element array is a mutable flag shared across the print steps so only the first
         * field has no leading comma.
         */
        protected final void printSeparator(StringBuilder sb, boolean[] first) {
            if (first[0]) {
                first[0] = false;
            } else {
                sb.append(", ");
            }
        }

        protected void printName(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("name=").append(name);
        }

        protected void printTotalTask(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("totalTasks=").append(totalTasks.get());
        }

        protected void printActiveTasks(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("activeTasks=").append(activeTasks.get());
        }

        protected void printWorkingTime(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("workingTime=").append(WellFormater.printTime(workingTime.get()));
        }

        /**
         * Printing resets the interval peak, so calling toString changes what the next print
         * shows.
         */
        protected void printPeek(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("peek=").append(getAndReset(peek, activeTasks));
        }

        protected void printDown(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("down=").append(getAndReset(down, activeTasks));
        }

        protected void printGlobalPeek(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("globalPeek=").append(globalPeek.get());
        }

        /**
         * Appends to the given builder and returns its whole content, including anything the
         * caller appended before.
         */
        protected String print(StringBuilder sb) {
            boolean[] first = {true};
            printName(sb, first);
            printTotalTask(sb, first);
            printActiveTasks(sb, first);
            printWorkingTime(sb, first);
            printPeek(sb, first);
            printDown(sb, first);
            printGlobalPeek(sb, first);
            return sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Info{");
            print(sb);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Adds total queue waiting time for tasks started through incActive.
     */
    private static class TimeInfoWithWaitSupport extends TimeInfo {

        private final AtomicLong waitingTime = new AtomicLong();

        TimeInfoWithWaitSupport(String name) {
            super(name);
        }

        /**
         * Overloads rather than overrides inc(), so begin/end timings through TimeInfo never add
         * waiting time.
         */
        protected void inc(long nano) {
            inc();
            inc(waitingTime, nano);
        }

        protected void printWaitingTime(StringBuilder sb, boolean[] first) {
            printSeparator(sb, first);
            sb.append("waitingTime=").append(WellFormater.printTime(waitingTime.get()));
        }

        /**
         * Overriding this step inserts waitingTime right before workingTime in the output order.
         */
        @Override
        protected void printWorkingTime(StringBuilder sb, boolean[] first) {
            printWaitingTime(sb, first);
            super.printWorkingTime(sb, first);
        }
    }
}
