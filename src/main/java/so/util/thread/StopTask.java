/*
 * Marker that dispatch recognises by type to stop the thread; calling its run throws.
 */
package so.util.thread;

public final class StopTask implements SRunnable
{
  private static StopTask instance = new StopTask();

  @Override
  public void run()
  {
    throw new UnsupportedOperationException("This operation must not be invoked.");
  }

  public static StopTask getInstance()
  {
    return instance;
  }
}
