/*
 * Runs SRunnable tasks one at a time from a FIFO queue that any thread may fill through addTask.
 * start(SRunnable) moves the state from INITED to STARTED, puts the start task first and hands
 * control to the subclass's start(), which is expected to call runNext repeatedly. runNext blocks
 * in next() until a task arrives, and dispatch runs it with getCurrent() returning this object and
 * reports the outcome to executed. Queuing StopTask.getInstance() sets STOPPED and wakes waiters.
 * The queue's monitor guards both the list and state.
 */
package so.util.thread;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractSThread
{

  /**
   * These codes are what the IllegalStateException message shows.
   */
  private static final int INITED = 0;
  private static final int STARTED = 1;
  private static final int STOPPED = 2;

 private static final ThreadLocal<AbstractSThread> CURRENT = new ThreadLocal<AbstractSThread>();

  private int state = INITED;

  private final List<SRunnable> queue = new LinkedList<SRunnable>();

  protected AbstractSThread()
  {
  }

  protected abstract void start();

  /**
   * Callers must already hold the queue lock; the unsynchronized read relies on it.
   */
  private void checkStatus(int wanted)
  {
    if (state != wanted)
      throw new IllegalStateException("Current state is " + state + ". Wanted state is " + wanted);
  }

  private void checkStatus(int wanted, int target)
  {
    synchronized (queue)
    {
      checkStatus(wanted);
      state = target;
    }
  }

  private SRunnable next()
  {
   synchronized (queue)
   {
     checkStatus(STARTED);
     // Woken by addTask or by the stop; null comes back instead of a task if the state left
     // STARTED meanwhile.
     while (queue.isEmpty() && state == STARTED)
        try
        {
          queue.wait();
        }
        catch (InterruptedException ex)
        {
        }

      if (state == STARTED)
        return queue.remove(0);

      return null;
    }
  }

  private void dispatch(SRunnable task)
  {
    if (task instanceof StopTask)
    {
      synchronized (queue)
      {
        state = STOPPED;
        queue.notifyAll();
      }

      return;
    }

    // The previous owner is restored in finally, so a task that dispatches another object's work
    // on the same Java thread leaves getCurrent() as it found it.
    AbstractSThread prev = CURRENT.get();
    CURRENT.set(this);
    try
    {
      task.run();

      try
      {
        executed(task, null);
      }
      catch (Throwable ex)
      {
        // exception in error handler are never propagated to the caller
        // or retried
        Logger.getLogger(AbstractSThread.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    catch (Throwable ex)
    {
      executed(task, ex);
    }
    finally
    {
      CURRENT.set(prev);
    }
  }

  protected boolean isStopped()
  {
    synchronized (queue)
    {
      return state == STOPPED;
    }
  }

  /**
   * Only valid after start(SRunnable): in INITED, next() throws IllegalStateException.
   */
  protected void runNext()
  {
    if (isStopped())
      return;

    SRunnable task = next();

    if (task == null)
      return;

    dispatch(task);
  }

  public void start(SRunnable startTask)
  {
    synchronized (queue)
    {
      checkStatus(INITED, STARTED);

      // The start task goes ahead of anything queued through addTask before start, so it runs
      // first.
      if (!queue.isEmpty())
        queue.add(0, startTask);
      else
      queue.add(startTask);
    }

    start();
  }

  protected void executed(SRunnable task, Throwable ex)
  {
   if (ex != null)
     Logger.getLogger(AbstractSThread.class.getName()).log(Level.SEVERE, null, ex);
  }

  public void addTask(SRunnable task)
  {
    synchronized (queue)
    {
      queue.add(task);
      queue.notifyAll();
    }
  }

  public static AbstractSThread getCurrent()
  {
    return CURRENT.get();
  }
}
