package so.util;

/**
 *
 * A hashtable-based cache with WeakReference objects representing the slots.
 *
 */
public class WeakCache<K, V>
        extends AbstractCache<K, V> {

    /**
     * Creates a cache with the specified initial capacity and load factor.
     *
     * @param	initialCapacity The initial capacity of this cache.
     * @param	loadFactor The load factor of this cache.
     */
    public WeakCache(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Creates a cache with the specified initial capacity and with the cache
     * implementation's default load factor is used.
     *
     * @param initialCapacity the initial capacity.
     */
    public WeakCache(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Default constructor.
     */
    public WeakCache() {
    }

    /**
     * Values are held only weakly, so a value nothing else references can be collected and its
     * slot found empty.
     */
    @Override
    protected AbstractRef<V> createReference(K key, V value) {
        return new WeakRefImpl<V>(value);
    }

    @Override
    protected AbstractRef<V> createReference(K key) {
        return new WeakRefImpl<V>();
    }

    private static class WeakRefImpl<T> extends WeakRef<T> {

	WeakRefImpl() {
        }

	WeakRefImpl(T value) {
            super(value);
        }

        /**
         * This cache cannot rebuild a collected value, so a cleared slot yields null.
         */
        protected T reconstitute() {
            // no-op
            return null;
        }
    }
}
