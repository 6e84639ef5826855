/*
 * Extends Iterator with close, which callers invoke when they are done iterating.
 */
package so.util;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {
    public void close();
}
