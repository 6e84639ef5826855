/*
 * Adds to Subs one lookup from an int to an int.
 */
package so.util.btree;

/**
 * Maps an entry's old int value to its new one when a tree is copied or merged through it.
 */
public interface SubsInt extends Subs {

	int get(int val);
}
