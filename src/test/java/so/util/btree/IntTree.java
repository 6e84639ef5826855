/*
 * A test B-tree over int values with Integer keys, ordered by natural order and given its node
 * size through the constructor. The two key hooks that receive an old key return it unchanged, and
 * the key made from a value alone wraps that value. Entries are read back from their text form.
 * Every node and entry hook is left empty, so the superclass does all the work of keeping the
 * tree.
 */
package so.util.btree;

import java.util.Comparator;

/** The caller's subclass: keys are Integers held in the entries, the storage hooks do nothing. */
class IntTree extends AbstractBTreeInt<Integer> {

    IntTree(int n) {
        super(n, Comparator.naturalOrder());
    }

    @Override
    protected Key<Integer, EntryInt<Integer>> createCachedKey(Key<Integer, EntryInt<Integer>> oldKey, int val) {
        // The new value is ignored: the cached key stays the one already held.
        return oldKey;
    }

    /** A key made from the value alone is the value itself. */
    @Override
    protected Key<Integer, EntryInt<Integer>> createCachedKey(int val) {
        return new KeyImpl<>(val);
    }

    @Override
    protected Key<Integer, EntryInt<Integer>> cloneKey(Key<Integer, EntryInt<Integer>> oldKey, int val) {
        // Cloning also hands back the same key object, so old and new positions share one key.
        return oldKey;
    }

    /** Reads back what EntryInt.toString wrote: "Key:k,val=v}". */
    @Override
    protected EntryInt<Integer> createEntry(String s, int[] pos, PadInt pad) {
        // The skip of 4 matches the length of "Key:", and the skip of 5 matches ",val=". For
        // "Key:12,val=3}", the cursor moves past "Key:", reads 12, moves past ",val=", then reads
        // 3. The cursor lives in pos[0], so the caller's position moves with these skips.
        pos[0] += 4;
        int key = getInt(s, pos);
        pos[0] += 5;
        return makeEntry(key, getInt(s, pos));
    }

    /**
     * The hooks for freeing, root change, and entry moves or adds have no body, so this tree keeps
     * no outside store in step with its nodes.
     */
    @Override
    protected void forbidFree(Node n) {
    }

    @Override
    protected void permitFree(Node n) {
    }

    @Override
    protected void changeRoot(Node o, Node c) {
    }

    @Override
    protected void freeNode(Node n) {
    }

    @Override
    protected void entryMoved(Node src, Node dst, EntryInt<Integer> e) {
    }

    @Override
    protected void entryAdded(Node node, EntryInt<Integer> e) {
    }

    @Override
    protected void entriesMoved(Node src, Node dst, int start, int end) {
    }
}
