package so.util.timeout;

/**
 * Timeout manager listener.
 */
public interface TimeoutManagerListener
{
  /**
   * Called once per successful stop(), after entry processing has stopped.
   */
  void stopped();
}
