package so.util.silentinstall;

/**
 * Model-recordable with knowledge of how to manage a
 * model of tableModel.
 * @param <M> tableModel of the element recorded
 */
public interface ModelRecordable<M extends Recordable> {

  /**
   * Returns the recordable model this element keeps its state in.
   */
  public M getModel();
}
