/*
 * Holds elements through weak references registered with one reference queue, so an element
 * cleared by the garbage collector is skipped by iteration and its slot is later removed by
 * expungeStaleEntries. A read-write lock guards the list: expunging and structural changes take
 * the write lock, reads take the read lock. The readIterator flag tells iterator() that the
 * calling thread already holds a lock inside contains, toArray, toString or remove, so it takes
 * only the read lock there. modCount lets an iterator detect changes made after it was created.
 */
package so.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * A collection implementation where references to objects are implemented as WeakReference objects.
 */
public class WeakCollection<E> extends AbstractCollection<E> {

    /**
     * Lock.
     */
    transient final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Slots in insertion order; a slot whose referent is cleared stays until expunged.
     */
    private final List<WeakReference<E>> elements = new ArrayList<WeakReference<E>>();
    /**
     * The collector enqueues each registered reference here after clearing it; expungeStaleEntries
     * drains it.
     */
    private final ReferenceQueue<E> queue = new ReferenceQueue<E>();
    transient volatile int modCount; // updates need lock
    /**
     * Set only while the current thread is inside a method that already holds the lock and reaches
     * iterator() through AbstractCollection.
     */
    private final ThreadLocal<Boolean> readIterator = new ThreadLocal<Boolean>();

    /**
     * The caller must hold the write lock. modCount changes when a pending reference has been found
     * and removed.
     */
    private void expungeStaleEntries() {
        // References polled from queue, each waiting for its slot to be removed from elements.
        final Set<WeakReference<E>> pending = new HashSet<WeakReference<E>>();
        Reference<? extends E> e;
        while ((e = queue.poll()) != null) {
            // References use identity equality, so each polled reference matches only its own
            // slot.
            pending.add((WeakReference<E>) e);
        }
        // Example: with slots r1, r2, r3 and r2 polled, the scan removes r2, stops because the set
        // is now empty, and modCount rises by one.
        if (!pending.isEmpty()) {
            boolean removed = false;
            Iterator<WeakReference<E>> it = elements.iterator();
            while (it.hasNext()) {
                WeakReference<E> ref = it.next();
                if (pending.remove(ref)) {
                    it.remove();
                    removed = true;
                    if (pending.isEmpty()) {
                        break;
                    }
                }
            }
            // What is left was removed from elements, by clear, remove or an iterator, before it
            // was enqueued, and is dropped with the set.
            if (removed) {
                modCount++;
            }
        }
    }

    @Override
    public boolean add(final E o) {
        // A null is refused without change, since findNext treats a null referent as cleared.
        if (o == null) {
            return false;
        }
        lock.writeLock().lock();
        try {
            expungeStaleEntries();
            // Registering with queue is what brings a cleared element to expungeStaleEntries.
            elements.add(new WeakReference<E>(o, queue));
            modCount++;
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public E get(int ndx) {
        lock.readLock().lock();
        try {
            // Indexes count cleared slots not yet expunged, so the result can be null; an index
            // outside the list throws from the ArrayList.
            WeakReference<E> ref = elements.get(ndx);
            return ref == null ? null : ref.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        // An empty list needs no expunging, so this path takes no lock.
        if (elements.isEmpty()) {
            return 0;
        }
        lock.writeLock().lock();
        try {
            // Expunging first keeps enqueued references out of the count; a reference cleared but
            // not yet enqueued is still counted.
            expungeStaleEntries();
            return elements.size();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Iterator<E> iterator() {
        // A thread holding the read lock cannot take the write lock, so a caller that set the flag
        // gets only the read lock and no expunge.
        if (readIterator.get() == null) {// non re-enterable
            lock.writeLock().lock();
            try {
                this.expungeStaleEntries();
                // The read lock is taken before the write lock is released, so no writer runs
                // between the expunge and the iterator's creation.
                lock.readLock().lock();
            } finally {
                lock.writeLock().unlock();
            }
        } else {
            lock.readLock().lock();
        }
        try {
            return newIterator();
        } finally {
            // The iterator holds no lock between calls; next and remove lock for each step and use
            // modCount to catch changes.
            lock.readLock().unlock();
        }
    }

    private Iterator<E> newIterator() {
        return new IteratorImpl(elements.listIterator());
    }

    private void lockIter() {
        // The flag is set before locking so the iterator() that AbstractCollection calls takes
        // only the read lock.
        readIterator.set(Boolean.TRUE);
        lock.readLock().lock();
    }

    private void unlockIter() {
        readIterator.remove();
        lock.readLock().unlock();
    }

    @Override
    public boolean contains(Object o) {
        // AbstractCollection answers by iterating, so holding the read lock here keeps writers out
        // for the whole scan.
        this.lockIter();
        try {
            return super.contains(o);
        } finally {
            this.unlockIter();
        }
    }

    @Override
    public Object[] toArray() {
        this.lockIter();
        try {
            return super.toArray();
        } finally {
            this.unlockIter();
        }
    }

    @Override
    public <T> T[] toArray(T[] a) {
        this.lockIter();
        try {
            return super.toArray(a);
        } finally {
            this.unlockIter();
        }
    }

    @Override
    public boolean remove(Object o) {
        lock.writeLock().lock();
        try {
            // With the write lock held, iterator() takes the read lock under it;
            // AbstractCollection removes the first match through the iterator's remove, which
            // takes the write lock again reentrantly.
            readIterator.set(Boolean.TRUE);
            this.expungeStaleEntries();
            return super.remove(o);
        } finally {
            lock.writeLock().unlock();
            readIterator.remove();
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> coll) {
        lock.writeLock().lock();
        try {
            // AbstractCollection calls add for each element, and add takes the write lock again,
            // which the holder may do.
            return super.addAll(coll);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean removeAll(Collection<?> coll) {
        lock.writeLock().lock();
        try {
            // AbstractCollection iterates and calls the iterator's remove for each match; both
            // lock reentrantly under this write lock.
            return super.removeAll(coll);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        lock.writeLock().lock();
        try {
            // Slots are dropped directly; any of their references enqueued later find no slot in
            // expungeStaleEntries and are discarded.
            this.elements.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String toString() {
        this.lockIter();
        try {
            return super.toString();
        } finally {
            this.unlockIter();
        }
    }

    private class IteratorImpl implements Iterator<E> {

	private final ListIterator<WeakReference<E>> it;
        WeakReference<E> nextElement;
        WeakReference<E> current;
        int expectedModCount;

        IteratorImpl(ListIterator<WeakReference<E>> it) {
            this.it = it;
            expectedModCount = modCount;
            // The first live element is found at creation, so hasNext needs no lock.
            this.nextElement = findNext();
        }

        private WeakReference<E> findNext() {
            while (it.hasNext()) {
                WeakReference<E> e = it.next();
                // Slots whose referent is already cleared are skipped but stay in the list.
                if (e != null && e.get() != null) {
                    return e;
                }
            }
            return null;
        }

        private void pointToCurrent() {
            // findNext has moved the list iterator past current to nextElement, so it walks back
            // until previous returns current, making the next it.remove delete that slot.
            while (it.hasPrevious()) {
                if (it.previous() == current) {
                    return;
                }
            }
            throw new IllegalStateException();
        }

        public boolean hasNext() {
            return this.nextElement != null;
        }

        public E next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (nextElement == null) {
                throw new NoSuchElementException();
            }
            current = nextElement;
            // The read lock covers only the advance of the list iterator.
            lock.readLock().lock();
            try {
                nextElement = findNext();
            } finally {
                lock.readLock().unlock();
            }
            return current.get();
        }

        public void remove() {
            if (current == null) {
                throw new IllegalStateException();
            }
            lock.writeLock().lock();
            try {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                pointToCurrent();
                it.remove();
                // Raising both counts keeps this iterator valid while other open iterators see the
                // change and throw.
                expectedModCount = ++modCount;
                current = null;
                // After it.remove the list iterator sits where current was, so the scan finds the
                // next live slot again.
                nextElement = findNext();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
