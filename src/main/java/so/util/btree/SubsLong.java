/*
 * Adds to Subs one lookup from a long to a long.
 */
package so.util.btree;

/**
 * Maps an entry's old long value to its new one when a tree is copied or merged through it.
 */
public interface SubsLong extends Subs {

	long get(long val);
}
