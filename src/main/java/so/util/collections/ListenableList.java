/*
 * List that can register and unregister ListListener callbacks.
 */
package so.util.collections;

import java.util.List;

public interface ListenableList<E> extends List<E> {

    public void addListener(ListListener<E> listener);

    public void removeListener(ListListener<E> listener);
}
