/*
 * Iterator that yields exactly one element, produced by the subclass's get when next is first
 * called; after that hasNext is false and next throws NoSuchElementException.
 */
package so.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract public class OneElementIterator<E> implements Iterator<E> {

    /**
     * Null before the first hasNext, FALSE while the element is pending, TRUE once next has taken
     * it; only TRUE ends the iteration.
     */
    private Boolean finished;

    protected abstract E get();

    @Override
    public final boolean hasNext() {
        if (Boolean.TRUE.equals(finished)) {
            return false;
        } else {
            if (finished == null) {
                finished = Boolean.FALSE;
            }
            return true;
        }
    }

    @Override
    public final E next() {
        if (hasNext()) {
            finished = Boolean.TRUE;
            return get();
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
