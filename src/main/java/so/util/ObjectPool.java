/*
 * Keeps idle objects in unlocked and checked-out objects in locked, both identity maps from an
 * object to the time it entered that map. The constructor starts a minimum-priority thread that
 * calls create() and add() until the idle count reaches initialCapacity, then calls initialized().
 * Subclasses lend and return objects through checkOut() and checkIn(), and the abstract hooks
 * decide whether an object may be lent, may return, or is destroyed. After construction, every
 * access to the maps goes through methods synchronized on the pool.
 */
package so.util;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ObjectPool<T> implements Runnable {

    private int initialCapacity = 0; // 初始容量
    /**
     * Idle lifetime in milliseconds; 0 or less turns expiry off.
     */
    private long expirationTime; // 过期时间
    /**
     * Identity maps, so equal but distinct objects are tracked separately.
     */
    private IdentityHashMap<T, Long> locked, unlocked;
    private boolean autoFill = false;
    private Thread thread;

    protected abstract T create(); // 创建一个新对象

    protected abstract boolean validate(T o);

    protected abstract boolean invalidate(T o);

    protected abstract void expire(T o); // 销毁对象

    protected abstract void initialized();

    public ObjectPool(int initialCapacity) {
        this(initialCapacity, 0);
    }

    public ObjectPool(int initialCapacity, long expirationTime) {
        this.initialCapacity = initialCapacity;
        this.expirationTime = expirationTime;
        locked = new IdentityHashMap<T, Long>(initialCapacity);
        unlocked = new IdentityHashMap<T, Long>(initialCapacity);
        start();
    }

    public synchronized void setAutoFill(boolean autoFill) {
        this.autoFill = autoFill;
    }

    private synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Clears thread once the pool is full, which lets a later start() launch a new fill thread;
     * returns whether more objects are still needed.
     */
    private synchronized boolean stop() {
        boolean needMore = this.getUnlockedSize() < this.initialCapacity;
        if (!needMore) {
            thread = null;
        }
        return needMore;
    }

    public final void run() {
        while (stop()) {
            add(create());
        }
        initialized();
    }

    /**
     * Walks idle objects in map order, destroying those past expirationTime or failing validate,
     * and lends the first valid one. When none is left, it creates a new object. The finally block
     * restarts the fill thread when auto-fill is on and the idle count is below initialCapacity.
     */
    protected final synchronized T checkOut() {
        long now = System.currentTimeMillis();
        try {
            if (unlocked.size() > 0) {
                Iterator<Map.Entry<T, Long>> it = unlocked.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<T, Long> e = it.next();
                    T o = e.getKey();
                    // Example: with expirationTime 60000, an object idle for 70000 ms is expired
                    // and one idle for 30000 ms is kept.
                    if ((expirationTime > 0)
                            && (now - e.getValue() > expirationTime)) {
                        // object has expired
                        it.remove();
                        expire(o);
                    } else {
                        if (validate(o)) {
                            it.remove();
                            locked.put(o, now);
                            return o;
                        } else {
                            // object failed validation
                            it.remove();
                            expire(o);
                        }
                    }
                }
            }
            // no objects available, create a new one
            T o = create();
            locked.put(o, now);
            return o;
        } finally {
            if ((autoFill) && (this.getUnlockedSize() < initialCapacity)) {
                start();
            }
        }
    }

    /**
     * Objects not in locked are ignored, including one checked in a second time; invalidate
     * returning true makes the object idle again, and false destroys it.
     */
    protected final synchronized void checkIn(T o) {
        Long exists = locked.remove(o);
        if (exists != null) {
            if (invalidate(o)) {
                unlocked.put(o, System.currentTimeMillis());
            } else {
                expire(o);
            }
        }
    }

    protected final synchronized void add(T o) {
        unlocked.put(o, System.currentTimeMillis());
    }

    protected synchronized Iterator<T> unlocked() {
        return unlocked.keySet().iterator();
    }

    public synchronized int getLockedSize() {
        return locked.size();
    }

    public synchronized int getUnlockedSize() {
        return unlocked.size();
    }

    public synchronized boolean isLocked(Object obj) {
        return locked.containsKey(obj);
    }
}
