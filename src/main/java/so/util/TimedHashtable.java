package so.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Table with uncollect objects.
 */
public class TimedHashtable<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 2932602250111694158L;
    /**
     * default time is 1ms
     */
    private long defaultCollectTime = 1;
    /**
     * Expiry entries are kept sorted by absolute time, earliest first. A key that is put again
     * keeps only the expiry of its last put.
     */
    private final LinkedList<TimedHashtable<K, V>.Key> queue = new LinkedList<Key>();

    /**
     * Constructs a new, empty table with the specified initial capacity
     * and the specified load factor.
     *
     * @param  initialCapacity the initial capacity of the hashtable.
     * @param  loadFactor the load factor of the hashtable.
     * @throws IllegalArgumentException  if the initial capacity is less
     *             than zero, or if the load factor is nonpositive.
     */
    public TimedHashtable(int initialCapacity, float loadFactor) {
	super(initialCapacity, loadFactor);
    }

    /**
     * Constructs a new, empty table with the specified initial capacity.
     *
     * @param      initialCapacity   the initial capacity of the hashtable.
     * @throws IllegalArgumentException  if the initial capacity is less
     *               than zero.
     */
    public TimedHashtable(int initialCapacity) {
        super(initialCapacity);
    }


    /**
     * Constructs a new, empty table with a default capacity and load factor.
     */
    public TimedHashtable() {
        super();
    }

    /**
     * Constructs a new table with the same mappings as the given Map.
     */
    public TimedHashtable(Map<? extends K, ? extends V> t) {
        super(t);
    }

    @Override
    public V put(K key, V value) {
        // Without a per-call time, an entry expires after defaultCollectTime, which is 1 ms unless
        // changed.
        return put(key, value, defaultCollectTime);
    }

    /**
     * Maps the specified key to the specified value in this hashtable.
     * It is added to collect list.
     *
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value to which the key was mapped in the hashtable,
     *             or <code>null</code> if the key did not have a previous
     *             mapping.
     * @see     java.util.Map#get(java.lang.Object)
     */
    public V put(K key, V value, long collectAfter) {
        V previous = super.put(key, value);
        if (previous != null) {
            // The earlier expiry would remove the new value before its time.
            queue.remove(new Key(key, 0));
        }
        // Absolute expiry time in ms: collectAfter 5000 at time 1000 gives 6000.
        long expiry = System.currentTimeMillis() + collectAfter;
        int i, queueSize = queue.size();
        // Scan back from the tail to the last entry not later than expiry; inserting after it keeps
        // equal times in insertion order.
        for (i = queueSize; i > 0; i--) {
            if (queue.get(i - 1).time <= expiry) {
                break;
            }
        }
        // i == 0 means every queued entry expires later, and i == queueSize means none does.
        if (i == 0) {
            queue.addFirst(new Key(key, expiry));
        } else if (i == queueSize) {
            queue.addLast(new Key(key, expiry));
        } else {
            queue.add(i, new Key(key, expiry));
        }
        return previous;
    }

    /**
     * Sets default collect objects by added to cache..
     */
    public void setDefaultCollectTime(long tdefault) {
        defaultCollectTime = tdefault;
    }

    /**
     * Sets default collect objects by added to cache..
     */
    public void setDefaultCollectTimeSeconds(long tdefault) {
        setDefaultCollectTime(tdefault * 1000);
    }

    /**
     * Sets default collect objects by added to cache..
     */
    public void setDefaultCollectTimeMinutes(long tdefault) {
        setDefaultCollectTimeSeconds(tdefault * 60);
    }

    /**
     * Sets default collect objects by added to cache..
     */
    public void setDefaultCollectTimeHours(long tdefault) {
        // The units chain down to ms: 2 hours becomes 120 minutes, 7200 seconds, 7,200,000 ms.
        setDefaultCollectTimeMinutes(tdefault * 60);
    }

    /**
     * Only get and getFirstKey purge expired entries; other inherited HashMap methods still see
     * them. An entry is removed only once now is strictly past its time.
     */
    private void removeZombies() {
        long current = System.currentTimeMillis();
        while (!queue.isEmpty() && current > queue.getFirst().time) {
            Key key = queue.removeFirst();
            super.remove(key.key);
        }
    }

    /**
     * Returns the value to which the specified key is mapped in this Map.
     *
     * @param   key     a key in the Map.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     * @see     java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public V get(Object key) {
        removeZombies();
        return super.get(key);
    }

    /**
     * removes collect list too.
     *
     * @param key
     * @return
     */
    public V remove(Object key) {
        V res = super.remove(key);
        if (res != null) {  // otherwise entry not found.
            // The time is unused for matching. LinkedList.remove calls this probe's equals, which
            // forwards to queued.equals(key), so the wrapped keys are compared. The first match is
            // the one with the earliest time.
            queue.remove(new Key((K) key, 0));    // removes with most earliest time.
        }
        return res;
    }

    /**
     * Returns the key that expires soonest, or null when nothing is queued.
     */
    public K getFirstKey() {
        removeZombies();
        return queue.isEmpty() ? null : queue.getFirst().key;
    }

    private class Key implements Serializable {

	private static final long serialVersionUID = -8178514393187575467L;
	private final K key;
        private long time;

        Key(K key, long time) {
            this.key = key;
            this.time = time;
        }

        /**
         * This compares the argument with the wrapped key, not with another Key; remove relies on
         * that double step.
         */
        public boolean equals(Object obj) {
            return obj == key || obj != null && obj.equals(key);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 47 * hash + (key != null ? key.hashCode() : 0);
            return hash;
        }
    }
}
