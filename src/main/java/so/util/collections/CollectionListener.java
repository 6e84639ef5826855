/*
 * Callback notified when a listenable collection is initialised and when elements are added or
 * removed.
 */
package so.util.collections;

public interface CollectionListener<T> {

    public void init(ListenableCollection<T> list);

    public void added(ListenableCollection<T> list, T o);

    public void removed(ListenableCollection<T> list, T o);
}
