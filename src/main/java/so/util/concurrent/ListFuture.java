/*
 * Adapts AbstractProxyFutures to a list of futures; its result hook returns the given List<V>
 * unchanged.
 */
package so.util.concurrent;

import java.util.List;
import java.util.concurrent.Future;

public class ListFuture<V> extends AbstractProxyFutures<List<V>, V> {

	public ListFuture(List<Future<V>> futures) {
		super(futures);
	}

	@Override
	protected List<V> get(List<V> value) {
		return value;
	}

}
