package so.util;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * DispatchThreadInvoker invokes jobs into the Swing thread.
 * Additionally, can invoke jobs only after another job is finished.
 *
 * @see EventQueue
 * @see Timer
 */
public final class DispatchThreadInvoker {

    /**
     * Waiting jobs keyed by the id they wait for. Access to the map holds its own monitor.
     */
    private static final Map<String, DispatchThreadInvoker> JOBSQ = new HashMap<String, DispatchThreadInvoker>();

    private final List<Runnable> queue = new ArrayList<Runnable>();

    private DispatchThreadInvoker()
    { }

    private void doUnfreezeJobs()
    {
        // Runs outside the map lock. The entry was already removed from the map, so a later
        // invokeAfter for the same id makes a new queue rather than adding to this one.
        for (Runnable job : queue) {
            try {
                job.run();
            } catch (ThreadDeath ex) {
                throw ex;
            } catch (Throwable ex) {
                Logger.getLogger(DispatchThreadInvoker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        queue.clear();
    }

    private void addJob(Runnable job)
    {
        queue.add(job);
    }

    private static DispatchThreadInvoker getDTIAndRemove(String id)
    {
        DispatchThreadInvoker invoker;
        synchronized (JOBSQ) {
            invoker = JOBSQ.remove(id);
        }
        return invoker;
    }

    private static void doUnfreezeJobs(String id)
    {
        DispatchThreadInvoker dti = getDTIAndRemove(id);
        if (dti != null)
            dti.doUnfreezeJobs();
    }

    /* --- added methods --- */

    /**
     * Runs {@code task} in the dispatch thread, then runs the jobs waiting for {@code origId}.
     *
     * @param task the task to invoke in the dispatch thread
     * @param origId the id to remove from jobs pool
     * @throws IllegalArgumentException if origId is null
     */
    public static void invokeLater(final Runnable task, final String origId)
    {
        // Jobs queued for origId run in the same dispatch-thread event, right after task. If task
        // throws, they do not run and stay queued.
        if (origId == null)
            throw new IllegalArgumentException("invokeLater, incorrect ID arguments");

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                task.run();
                doUnfreezeJobs(origId);
            }
        });
    }

    /**
     * Add a new job to the pool
     *
     * @param task the task to invoke in the dispatch thread
     * @param afterId Will run {@code task} after the task bound to {@code afterId} is done
     * @throws IllegalArgumentException if afterId is null
     */
    public static void invokeAfter(final Runnable task, final String afterId)
    {
        if (afterId == null)
            throw new IllegalArgumentException("invokeAfter, incorrect ID arguments");

        // Jobs for an id that has not run yet wait here. Jobs added after that id has already been
        // released wait for its next release.
        synchronized (JOBSQ) {
            DispatchThreadInvoker dti = JOBSQ.get(afterId);
            if (dti == null) {
                dti = new DispatchThreadInvoker();
                JOBSQ.put(afterId, dti);
            }
            dti.addJob(task);
        }
    }

    /**
     * Add a new job to the pool, waiting for {@code afterId}.
     * After {@code task} runs, the jobs waiting for {@code origId} are run.
     *
     * @param task the task to invoke in the dispatch thread
     * @param afterId Will run {@code task} after the task bound to {@code afterId} is done
     * @param origId the id whose waiting jobs run after {@code task}
     * @throws IllegalArgumentException if afterId or origId are 'null', or if they are equal
     */
    public static void invokeAfter(final Runnable task, final String afterId, final String origId)
    {
        // The two ids must differ.
        if (afterId == null || origId == null || afterId.equals(origId))
            throw new IllegalArgumentException("invokeAfter, incorrect ID arguments");

        Runnable real = new Runnable() {
            @Override
            public void run()
            {
                task.run();
                doUnfreezeJobs(origId);
            }
        };

        invokeAfter(real, afterId);
    }

    /* --- similar to SwingUtilities timer methods --- */

    /**
     * Create a timer and run at the end.
     *
     * @param task the task to be run at the end of the timer
     * @param millis time to wait
     */
    public static void invokeAfterMillis(final Runnable task, int millis)
    {
        final Timer myTimer = new Timer(millis, null);
        myTimer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Stopping on the first event makes the task run once, on the dispatch thread.
                myTimer.stop();
                task.run();
            }
        });
        myTimer.start();
    }

    /**
     * Run job under 'after' pool after 'millis' milisecs
     *
     * @param task the task to be invoked after 'afterId' job is executed and after the timer
     * @param afterId The job to wait to execute
     * @param millis The required time to wait
     */
    public static void invokeAfterObjectIDAndMillis(final Runnable task, final String afterId, int millis)
    {
        Runnable real = new Runnable() {
            @Override
            public void run()
            {
                // After the delay the task is only queued behind afterId; it still waits for that
                // id to be released.
                invokeAfter(task, afterId);
            }
        };
        invokeAfterMillis(real, millis);
    }

    /* --- functions to replace SwingUtilities ones --- */

    /**
     * A replacement method of SwingUtilities.invokeLater(Runnable)
     * If the executing thread is Dispatch thread run immediately the given task
     *
     * @param task the task to be invoked in the clients code
     */
    public static void clientInvokeLaterIfNeeded(final Runnable task)
    {
        // Runs inline when the caller holds the tree lock, because waiting on the dispatch thread
        // while holding that lock could block both threads.
        if (EventQueue.isDispatchThread() || isLockedOnTreeLock())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    /**
     * A replacement method of SwingUtilities.invokeAndWait(Runnable)
     * If the executing thread is Dispatch thread run immediately the given task.
     *
     * @param task the task to be invoked in the clients code
     * @throws java.lang.InterruptedException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public static void clientInvokeAndWaitIfNeeded(final Runnable task) throws InterruptedException, InvocationTargetException
    {
        if (EventQueue.isDispatchThread() || isLockedOnTreeLock())
            task.run();
        else
            DispatchThreadInvoker.invokeAndWait(task);
    }

    /**
     * A replacement method of EventQueue.invokeAndWait(Runnable)
     *
     * @param task the task to be invoked in the clients code
     * @throws java.lang.InterruptedException
     * @throws java.lang.reflect.InvocationTargetException
     */
    public static void invokeAndWait(final Runnable task) throws InterruptedException, InvocationTargetException
    {
        EventQueue.invokeAndWait(task);
    }

    /**
     * The tree lock object, obtained from a throwaway component.
     */
    private static final Object TREE_LOCK = new JLabel().getTreeLock();

    /**
     * @return if we have the TreeLock locked (check this, before ivoke SwingUtilities.invokeLater or
     *          SwingUtilities.invokeAndWait from the client)
     */
    public static boolean isLockedOnTreeLock()
    {
        return Thread.holdsLock(TREE_LOCK);
    }
}
