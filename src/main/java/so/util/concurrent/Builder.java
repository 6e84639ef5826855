/*
 * Factory that creates the value for a key and may throw any exception.
 */
package so.util.concurrent;

public interface Builder<K, V> {

    public V make(K key) throws Exception;
}
