package so.util.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * The task loop runs on the thread that calls start(SRunnable). Other threads can hand in a task
 * and wait for its outcome.
 */
public class BlockingCSThread extends AbstractSThread
{
  private final Map<SRunnable, Object> blockedTask;

  {
    blockedTask = new HashMap<SRunnable, Object>();
  }

  @Override
  protected void start()
  {
    while (!isStopped())
      runNext();
  }

  /**
   * Returns null when the task succeeded, otherwise the Throwable it threw. Blocks until executed
   * has run for this task.
   */
  public Throwable addBlockedTask(SRunnable task)
  {
    synchronized (blockedTask)
    {
      blockedTask.put(task, Boolean.TRUE);
    }
    addTask(task);
    // the Boolean marker is replaced by the failure or removed on success
    synchronized (blockedTask)
    {
      // The Boolean marker means the task is still pending.
      while (blockedTask.get(task) instanceof Boolean)
        try
        {
          blockedTask.wait();
        }
        catch (InterruptedException ex)
        {
        }

      return (Throwable) blockedTask.remove(task);
    }
  }

  @Override
  protected void executed(SRunnable task, Throwable ex)
  {
    synchronized (blockedTask)
    {
      if (ex == null)
        blockedTask.remove(task);
      else
        blockedTask.put(task, ex);
      blockedTask.notifyAll();
    }
  }
}
