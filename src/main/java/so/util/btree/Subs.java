/*
 * Minimal contract for a collection that reports its size and emptiness and can be cleared.
 */
package so.util.btree;

public interface Subs {

	int size();

	boolean isEmpty();

	void clear();

}
