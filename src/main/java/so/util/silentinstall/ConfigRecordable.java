package so.util.silentinstall;

/**
 * Recordable with knowledge of how to manage a container
 * of recordables (components of the setup)
 * @param <R> Recordable element in the container
 */
public interface ConfigRecordable<R extends Recordable> extends Recordable {

  public boolean isReplayMode();

  public boolean isRecordMode();

  public String getTag();

  /**
   * Adds a component. Both containers shown ignore this outside record mode.
   */
  public void addComponent(R component);
}
