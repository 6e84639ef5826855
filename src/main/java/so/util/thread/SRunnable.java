/*
 * A queued task; anything run throws reaches executed.
 */
package so.util.thread;

public interface SRunnable
{
  void run() throws Throwable;
}
