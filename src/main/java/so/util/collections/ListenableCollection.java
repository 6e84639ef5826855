/*
 * Collection that can register and unregister CollectionListener callbacks.
 */
package so.util.collections;

import java.util.Collection;

public interface ListenableCollection<E> extends Collection<E> {

    public void addListener(CollectionListener<E> listener);

    public void removeListener(CollectionListener<E> listener);
}
