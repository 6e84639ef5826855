/*
 * Adapts an Enumeration to the Iterator interface: hasNext and next forward to hasMoreElements and
 * nextElement, and remove always throws.
 */
package so.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnum<E> implements Iterator<E> {

    private final Enumeration<E> iter;

    /**
     * Construct iterator from the enumeration
     *
     * @param iter enumeration
     */
    public IteratorEnum(Enumeration<E> iter) {
        this.iter = iter;
    }

    @Override
    public boolean hasNext() {
        return iter.hasMoreElements();
    }

    @Override
    public E next() {
        return iter.nextElement();
    }

    @Override
    public void remove() {
        // Enumeration offers no removal, so this adapter stays read-only.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
