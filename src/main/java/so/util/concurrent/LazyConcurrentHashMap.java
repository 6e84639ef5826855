/*
 * Hands the caller's builder and a new empty ConcurrentHashMap to the lazy-map base constructor.
 */
package so.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

public class LazyConcurrentHashMap<K, V> extends AbstractLazyMap<K,V> {

    public LazyConcurrentHashMap(Builder<K, V> builder) {
        super(builder, new ConcurrentHashMap<>());
    }
}
