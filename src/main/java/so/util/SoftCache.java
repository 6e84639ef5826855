/*
 * Cache built on AbstractCache whose entry references are soft, letting the garbage collector
 * clear cached values under memory pressure. Its reference type returns null from reconstitute, so
 * a cleared value is not rebuilt by the reference itself.
 */
package so.util;

/**
 * Cache implementation with soft reference on value
 */
public class SoftCache<K, V> extends AbstractCache<K, V> {

    public SoftCache(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
    
    public SoftCache(int initialCapacity) {
        super(initialCapacity);
    }

    public SoftCache() {
        super();
    }

    @Override
    protected AbstractRef<V> createReference(K key, V value) {
        return new SoftRefImpl<V>(value);
    }

    @Override
    protected AbstractRef<V> createReference(K key) {
        return new SoftRefImpl<V>();
    }

    private static class SoftRefImpl<T> extends SoftRef<T> {

        SoftRefImpl() {
            super();
        }

        SoftRefImpl(T value) {
            super(value);
        }

        @Override
        protected T reconstitute() {
            return null;
        }
    }
}
