/*
 * Callback that consumes an Iterator of elements and returns one computed result.
 */
package so.util.collections;

import java.util.Iterator;

public interface IterCallable<V, E> {

    public V call(Iterator<E> it);
}
