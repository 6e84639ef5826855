/*
 * Base for named tasks that record which threads are running them. start registers the current
 * thread under the task's system name in a shared lazy map, runs doRun, and unregisters in finally
 * even when doRun throws. printCurrentRunning walks that registry and prints the stack of each
 * registered thread that has a frame of this class but is not executing in it right now.
 */
package so.util.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract public class AbstractTask<V> {

    /**
     * One thread set per system name, created on first use and shared by every task of every
     * subclass; ConcurrentHashMap lets threads enter and leave concurrently.
     */
    private static final LazyMap<String, Map<Thread, Boolean>> CURRENT_RUNNING = new LazyConcurrentSkipListMap<String, Map<Thread, Boolean>>(new Builder<String, Map<Thread, Boolean>>() {

        @Override
        public Map<Thread, Boolean> make(String key) {
            return new ConcurrentHashMap<Thread, Boolean>();
        }
    });
    protected final String system;

    protected AbstractTask(final String space) {
        this.system = space;
    }

    abstract protected V doRun() throws Exception;

    private void enter() {
        // Creates the system's set on first use, so enter never sees null.
        final Map<Thread, Boolean> threads = CURRENT_RUNNING.getAndCreateIfAbsent(system);
        threads.put(Thread.currentThread(), Boolean.TRUE);
    }

    private void leave() {
        // Uses plain get, so leaving never creates an entry; emptied sets stay in the map.
        final Map<Thread, Boolean> threads = CURRENT_RUNNING.get(system);
        if (threads != null) {
            threads.remove(Thread.currentThread());
        }
    }

    final protected V start() throws Exception {
        enter();
        try {
            return doRun();
        } finally {
            leave();
        }
    }

    private static boolean presentTaskIntoTrace(final StackTraceElement[] stackTrace) {
        for (StackTraceElement ste : stackTrace) {
            // Matches the exact class name, so frames of subclasses do not count; start's own
            // frame marks a thread as inside a task.
            if (AbstractTask.class.getName().equals(ste.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void printCurrentRunning() {
        for (Map.Entry<String, Map<Thread, Boolean>> entry : CURRENT_RUNNING.entrySet()) {
            final String system = entry.getKey();
            final Map<Thread, Boolean> threads = entry.getValue();
            for (Thread th : threads.keySet()) {
                final StackTraceElement[] stackTrace = th.getStackTrace();
                //Report threads running a task whose top frame is not in this class; a thread that
                //has ended has no frames
                if (stackTrace.length > 0 && !AbstractTask.class.getName().equals(stackTrace[0].getClassName()) && presentTaskIntoTrace(stackTrace)) {
                    System.out.println("StackTrace of [" + system + "] thread is " + th);
                    for (int i = 0; i < stackTrace.length; i++) {
                        System.out.println("\tat " + stackTrace[i]);
                    }
                }
            }
        }
    }
}
