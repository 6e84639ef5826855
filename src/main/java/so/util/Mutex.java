/*
 * Provides a reentrant read-write lock built on a single int state word: the upper 16 bits count
 * read holds and the lower 16 bits count write holds. Threads that cannot enter at once are queued
 * as reader or writer nodes in FIFO order and parked. A thread may enter only when its node is at
 * the head, and a release that ends the last hold of its kind unparks the head. A thread-local
 * HoldCounter records each thread's own read holds. Because of it, a reader that asks for write
 * access gives up its read holds and gets them back on its final writer release. Serialization
 * carries no state.
 */
package so.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.locks.LockSupport;

public final class Mutex implements Externalizable{

    /**
     * Example: two read holds plus one write hold give state (2 << 16) + 1 = 131073.
     */
    private static final int READER_SHIFT = 16;
    private static final int READER_UNIT = (1 << READER_SHIFT);
    /**
     * Each half holds at most 65535; reaching that limit on acquire throws an Error instead of
     * overflowing into the other half.
     */
    private static final int MAX_COUNT = (1 << READER_SHIFT) - 1;
    private static final int WRITER_MASK = (1 << READER_SHIFT) - 1;

    private static int readerCount(int c) {
        return c >>> READER_SHIFT;
    }

    static int writerCount(int c) {
        return c & WRITER_MASK;
    }

    /**
     * Per-thread record: readCount is the read holds the thread owns now, and keepReadCount is the
     * read holds it set aside while holding the writer lock.
     */
    private static class HoldCounter {

        int readCount;
        int keepReadCount;

        /**
         * Returns the count before decrementing and never goes below zero, so a result of 0 means
         * the thread held no read lock.
         */
        int tryDecrement() {
            int c = readCount;
            if (c > 0) {
                readCount = c - 1;
            }
            return c;
        }
    }
    private static final AtomicIntegerFieldUpdater<Mutex> stateUpd = AtomicIntegerFieldUpdater.newUpdater(
            Mutex.class, "state");
    private final ThreadLocal<HoldCounter> tlHoldCounter = new ThreadLocalImpl();
    private final Queue<Node> waiters;

    public Mutex() {
        this(null);
    }

    public Mutex(final Object name) {
        waiters = new ConcurrentLinkedQueue<Node>();
    }
    /**
     * Thread owning the write holds; it is set only after the state CAS succeeds and cleared
     * before the state is written on the final writer release.
     */
    private Thread writer = null;
    private volatile int state = 0;

    private int getState() {
        return state;
    }

    private boolean compareAndSetState(int expect, int update) {
        return stateUpd.compareAndSet(this, expect, update);
    }

    private void setState(int val) {
        stateUpd.set(this, val);
    }

    /**
     * A new reader yields only to a writer node at the head, so readers do not overtake a writer
     * that is already first in line.
     */
    private boolean readerShouldBlock(Thread current) {
        Node peek = waiters.peek();
        return peek != null && peek.type != NodeType.READER;
    }

    /**
     * Writers never defer to the queue on their fast path.
     */
    private boolean writerShouldBlock(Thread current) {
        return false;
    }

    /**
     * The fast path fails when another thread holds the writer lock, while the writer itself may
     * also take read holds. If the queue check or the single CAS fails, the full retry loop
     * decides.
     */
    private boolean tryAcquireReader() {
        Thread current = Thread.currentThread();
        int c = getState();
        if (writerCount(c) != 0 && writer != current) {
            return false;
        }
        if (readerCount(c) == MAX_COUNT) {
            throw new Error("Maximum lock count exceeded");
        }
        if (!readerShouldBlock(current)) {
            if (compareAndSetState(c, c + READER_UNIT)) {
                HoldCounter th = tlHoldCounter.get();
                th.readCount++;
                return true;
            }
        }

        return fullTryAcquireReader(current);
    }

    /**
     * Retries the CAS until it succeeds or a refusal applies. A thread that already has read
     * holds, or that is the writer, is not made to wait behind a queued writer, so a reentrant
     * reader cannot block on itself.
     */
    private boolean fullTryAcquireReader(Thread current) {
        HoldCounter th = tlHoldCounter.get();
        for (;;) {
            int c = getState();
            int w = writerCount(c);
            if ((w != 0 && writer != current)
                    || ((th.readCount | w) == 0
                    && readerShouldBlock(current))) {
                return false;
            }
            if (readerCount(c) == MAX_COUNT) {
                throw new Error("Maximum lock count exceeded");
            }
            if (compareAndSetState(c, c + READER_UNIT)) {
                th.readCount++;
                return true;
            }
        }
    }

    private boolean tryReleaseReader() {
        HoldCounter th = tlHoldCounter.get();
        // Releasing without a held read lock throws IllegalMonitorStateException before the shared
        // state is touched.
        if (th.tryDecrement() <= 0) {
            throw new IllegalMonitorStateException();
        }
        for (;;) {
            int c = getState();
            int nextc = c - READER_UNIT;
            if (compareAndSetState(c, nextc)) {
                // Releasing the read lock has no effect on readers,
                // but it may allow waiting writers to proceed if
                // both read and write locks are now free.
                return nextc == 0;
            }
        }
    }

    /**
     * If the lock is busy and the current thread is not the writer, it can proceed only by giving
     * up its own read holds. It removes exactly those rc holds from the state, saves them in
     * keepReadCount and retries, and the retry fails while any other thread still reads. Reentry
     * by the current writer only adds 1 to the write count.
     */
    private boolean tryAcquireWriter() {
        Thread current = Thread.currentThread();
        int c = getState();
        int w = writerCount(c);
        if (c != 0) {
// (Note: if c != 0 and w == 0 then shared count != 0)
            if (w == 0 || current != writer) {
                HoldCounter th = tlHoldCounter.get();
                int rc = th.readCount;
                if (rc == 0) {
                    return false;
                }
                // Give up this thread's read holds and remember them for restore on writer release
                th.keepReadCount = rc;
                th.readCount = 0;
                for (;;) {
                    int c1 = getState();
                    // Example: with state 0x30000 (three reads) and this thread holding two of
                    // them, nextc is 0x10000, which leaves the other reader's hold.
                    int nextc = c1 - (rc * READER_UNIT);
                    if (compareAndSetState(c1, nextc)) {
                        return tryAcquireWriter();
                    }
                }
            }
            if (w + writerCount(1) > MAX_COUNT) {
                throw new Error("Maximum lock count exceeded");
            }
        }

        // On a free lock the write hold is one CAS from 0 to 1; losing that race returns false and
        // the caller queues.
        if (w == 0 && writerShouldBlock(current) || !compareAndSetState(c, c + 1)) {
            return false;
        }
        writer = current;
        return true;
    }

    /**
     * Subtracts one write hold, and only on the last one restores the saved read holds, so a
     * thread that was reading before becomes a reader again with the same count. Example: one
     * write hold and two saved reads give nextc 0 + 2 * 65536 = 131072 and readCount 2.
     */
    private boolean tryReleaseWriter() {
        int nextc = getState() - 1;
        Thread current = Thread.currentThread();
        if (current != writer) {
            throw new IllegalMonitorStateException();
        }

        if (writerCount(nextc) == 0) {
            HoldCounter th = tlHoldCounter.get();
            if (th.keepReadCount != 0) {
                nextc += th.keepReadCount * READER_UNIT;
                th.readCount += th.keepReadCount;
                th.keepReadCount = 0;
            }
            writer = null;
            setState(nextc);
// lock is free
            return true;
        } else {
            setState(nextc);
        }
        return false;
    }

    /**
     * Nodes are appended at the tail of the concurrent queue, and entry follows queue order.
     */
    private Node addWaiter(NodeType type) {
        Node node = new Node(Thread.currentThread(), type);
        waiters.add(node);
        return node;
    }

    private static class Node {

        private final Thread thread;
        private final NodeType type;

        Node(Thread thread, NodeType type) {
            this.thread = thread;
            this.type = type;
        }
    }

    private enum NodeType {

        READER,
        WRITER,
    }

    /**
     * Returns and clears the interrupt flag; the acquire loops remember it and set it again once
     * they succeed.
     */
    private boolean parkAndCheckInterrupt() {
        LockSupport.park(this);
        return Thread.interrupted();
    }

    private void unpark(Node node) {
        if (node != null) {
            LockSupport.unpark(node.thread);
        }
    }

    /**
     * Loops until this node is at the head and the fast read path succeeds, parking between tries,
     * so early or spurious wakeups just check again. If acquisition throws a RuntimeException, the
     * node is taken out of the queue so it does not stay in line.
     */
    private void doAcquireReader() {
        Node node = addWaiter(NodeType.READER);
        try {
            boolean interrupted = false;
            for (;;) {
                Node p = waiters.peek();
                if (p == node && tryAcquireReader()) {
                    // Only the head thread gets here, so remove() takes this thread's own node.
                    waiters.remove(); // head
                    if (interrupted)
                    {
                        Thread.currentThread().interrupt();
                    }
                    return;
                }
                if (parkAndCheckInterrupt()) {
                    interrupted = true;
                }
            }
        } catch (RuntimeException ex) {
            waiters.remove(node);
            throw ex;
        }
    }

    /**
     * Uses the same head-only loop for writers and returns whether an interrupt arrived while
     * waiting, so enterWriter can set the flag again.
     */
    private boolean acquireQueued(Node node) {
        try {
            boolean interrupted = false;
            for (;;) {
                Node p = waiters.peek();
                if (p == node && tryAcquireWriter()) {
                    waiters.remove(); // head
                    return interrupted;
                }
                if (parkAndCheckInterrupt()) {
                    interrupted = true;
                }

            }
        } catch (RuntimeException ex) {
            waiters.remove(node);
            throw ex;
        }
    }

    public void enterReader() {
        if (!tryAcquireReader()) {
            doAcquireReader();
        }
    }

    /**
     * Wakes the head waiter only when this release leaves the whole state at zero.
     */
    public void leaveReader() {
        if (tryReleaseReader()) {
            Node h = waiters.peek();
            if (h != null) {
                unpark(h);
            }
        }
    }

    /**
     * Tries once without queueing; only on failure does it enqueue a writer node and wait, setting
     * the interrupt flag again if one was consumed while parked.
     */
    public void enterWriter() {
        if (!tryAcquireWriter() && acquireQueued(addWaiter(
                NodeType.WRITER)))
        {
            Thread.currentThread().interrupt();
        }
    }

    public void leaveWriter() {
        if (tryReleaseWriter()) {
            Node h = waiters.peek();
            if (h != null) {
                unpark(h);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Nothing is written and the live mutex is left as it is: the copy read back starts
        // released.
    }

    /**
     * Gives each thread its own zeroed HoldCounter on first use.
     */
    private static class ThreadLocalImpl extends ThreadLocal<HoldCounter> {

        @Override
        protected HoldCounter initialValue() {
            return new HoldCounter();
        }
    }
}
