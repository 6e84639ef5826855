/*
 * Extends ConcurrentMap with key-scoped operations: getAndCreateIfAbsent, getExceptionAndClear,
 * and two runTask variants that each return a Future for a Callable.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

public interface LazyMap<K,V> extends ConcurrentMap<K,V> {
	
	V getAndCreateIfAbsent(K key);
	
	Throwable getExceptionAndClear(K key);
	
	<T> Future<T> runTask(K key, Callable<T> task);
	
	<T> Future<T> runTaskSyn(K key, Callable<T> task);
}
