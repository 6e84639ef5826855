/*
 * Callback for changes to a listenable list: initialisation, insertions and replacements by index,
 * and removals either by index or by element.
 */
package so.util.collections;

public interface ListListener<E> {

    public void init(ListenableList<E> list);

    public void added(ListenableList<E> list, int idx, E o);

    public void set(ListenableList<E> list, int idx, E o, E n);

    public void removed(ListenableList<E> list, int idx, E o);

    public void removed(ListenableList<E> list, E o);
}
