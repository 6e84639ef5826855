/*
 * The long-valued twin of the int test tree, with Integer keys, natural order and the node size
 * passed to the superclass. Keys that receive an old key stay unchanged, a fresh key is built from
 * the value cast to int, and every storage hook is empty.
 */
package so.util.btree;

import java.util.Comparator;

/** The caller's subclass of the long twin, with empty storage hooks. */
class LongTree extends AbstractBTreeLong<Integer> {

    LongTree(int n) {
        super(n, Comparator.naturalOrder());
    }

    @Override
    protected Key<Integer, EntryLong<Integer>> createCachedKey(Key<Integer, EntryLong<Integer>> oldKey, long val) {
        // The value is ignored and the existing key is reused.
        return oldKey;
    }

    @Override
    protected Key<Integer, EntryLong<Integer>> createCachedKey(long val) {
        // The narrowing cast keeps only the low 32 bits, so a value outside int range wraps:
        // 4294967297L becomes the key 1.
        return new KeyImpl<>((int) val);
    }

    @Override
    protected Key<Integer, EntryLong<Integer>> cloneKey(Key<Integer, EntryLong<Integer>> oldKey, long val) {
        // As with the cached key, a clone is the same key object.
        return oldKey;
    }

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
    protected void entryMoved(Node src, Node dst, EntryLong<Integer> e) {
    }

    @Override
    protected void entryAdded(Node node, EntryLong<Integer> e) {
    }

    @Override
    protected void entriesMoved(Node src, Node dst, int start, int end) {
    }
}
