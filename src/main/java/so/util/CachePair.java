/*
 * Declares an entry with a readable, replaceable key that accepts a value through upload.
 */
package so.util;

public interface CachePair<K, V> {

    public K getKey();

    public void setKey(K key);

    public void upload(V value);
}
