/*
 * Contract for running tasks with read or write access; the Callable forms return a Future for the
 * task's result.
 */
package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Sync {
	<V> Future<V> runRead(Callable<V> task);
	
	void runRead(Runnable task);
	
	<V> Future<V> runWrite(Callable<V> task);
	
	void runWrite(Runnable task);
}
