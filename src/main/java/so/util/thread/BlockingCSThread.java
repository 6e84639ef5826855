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
    // Tasks still queued are never run: their callers stop waiting.
    synchronized (blockedTask)
    {
      blockedTask.notifyAll();
    }
  }

  /**
   * Returns null when the task succeeded, otherwise the Throwable it threw. Blocks until executed
   * has run for this task, or until the thread stops; a task that never ran gives an
   * IllegalStateException. A caller interrupted while it waits gets the InterruptedException back
   * and keeps its interrupt status.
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
      while (blockedTask.get(task) instanceof Boolean && !isStopped())
        try
        {
          blockedTask.wait();
        }
        catch (InterruptedException ex)
        {
          blockedTask.remove(task);
          Thread.currentThread().interrupt();
          return ex;
        }

      Object result = blockedTask.remove(task);
      if (result instanceof Boolean)
        return new IllegalStateException("The thread is stopped, the task was not run");
      return (Throwable) result;
    }
  }

  @Override
  protected void executed(SRunnable task, Throwable ex)
  {
    synchronized (blockedTask)
    {
      if (ex == null)
        blockedTask.remove(task);
      else if (blockedTask.containsKey(task))
        blockedTask.put(task, ex);
      blockedTask.notifyAll();
    }
  }
}
