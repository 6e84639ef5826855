/*
 * Maps keys to slots that the subclass makes through the two createReference methods, held in a
 * Hashtable so each single map call is synchronized. put and remove swap or drop a slot and report
 * the previous value through check(). get asks an existing slot for its value. On a miss it makes
 * an empty slot and keeps it only when that slot yields a non-null value.
 */
package so.util;

import java.util.Hashtable;
import java.util.Map;

/**
 * A hashtable-based cache whose slots are {@link AbstractRef} objects made by the subclass.
 */
public abstract class AbstractCache<K, V> {

    /**
     * One slot per key; Hashtable rejects null keys, so any call here with a null key throws
     * NullPointerException.
     */
    private final Map<K, AbstractRef<V>> slots;

    public AbstractCache(int initialCapacity, float loadFactor) {
        slots = new Hashtable<K, AbstractRef<V>>(initialCapacity, loadFactor);
    }

    public AbstractCache(int initialCapacity) {
        slots = new Hashtable<K, AbstractRef<V>>(initialCapacity);
    }

    public AbstractCache() {
        slots = new Hashtable<K, AbstractRef<V>>();
    }

    protected abstract AbstractRef<V> createReference(K key, V value);

    /**
     * @return an empty slot for a key the cache does not hold
     */
    protected abstract AbstractRef<V> createReference(K key);

    /**
     * @return the value held before, if any
     */
    public V put(K key, V value) {
        // The new slot is made before the old one is displaced; the previous value is read from
        // the old slot with check(), not get().
        AbstractRef<V> old = slots.put(key, createReference(key, value));
        return old == null ? null : old.check();
    }

    /**
     * @return the value its slot yields (a cleared slot asks its reconstitute()). For a key not
     * held, the value the new slot yields; the slot is kept only when that is not null.
     */
    public V get(K key) {
        AbstractRef<V> ref = slots.get(key);
        if (ref != null) {
            return ref.get();
        }
        // On a miss the new slot's get() decides. A null answer leaves the map unchanged, so the
        // next get for that key makes a slot again.
        ref = createReference(key);
        V value = ref.get();
        if (value != null) {
            slots.put(key, ref);
        }
        return value;
    }

    public V remove(K key) {
        AbstractRef<V> old = slots.remove(key);
        return old == null ? null : old.check();
    }

    public void clear() {
        slots.clear();
    }

    /**
     * Counts slots, not values the slots can still yield.
     */
    public int size() {
        return slots.size();
    }
}
