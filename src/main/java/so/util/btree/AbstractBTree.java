/*
 * Keeps entries sorted by key in a B-tree whose nodes hold up to N entries and N + 1 children,
 * with nodesCount recording how many entries each child subtree holds, so an entry can be found by
 * its position in key order as well as by key. Inserts descend to a leaf and split full nodes on
 * the way back up, growing a new root when the old one splits. Deletes return SUCCESS, FAIL or
 * UNDERFLOW codes, and callers repair a short node by borrowing from or merging with a sibling.
 * Subclasses make entries through the createEntry variants and hear about root changes, freed
 * nodes and moved or added entries through abstract hooks. A per-node counter calls forbidFree on
 * its first user and permitFree when its last user leaves. Bulk builds, copies, the print and
 * reconstruct text format and a structure check all work on the same node fields.
 */
package so.util.btree;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class AbstractBTree
    <K, E extends AbstractBTree.Entry<K, E>, S extends Subs, P extends AbstractBTree.Pad, I extends AbstractBTree.TreeIterator> {

  /**
   * Result codes shared by the delete helpers and fixUnderflow: SUCCESS when the node touched
   * still meets its minimum, FAIL when no entry was removed, and UNDERFLOW when the node now holds
   * too few entries and its caller must repair it.
   */
  private static final int SUCCESS = 0;
  private static final int FAIL = 1;
  private static final int UNDERFLOW = 2;

  /**
   * Bulk source for initialize(P): length() is how many entries are built, and createEntry(P, int)
   * is called once for each index from 0 to length() - 1, in rising order.
   */
  protected interface Pad{
    int length();
  }

  /**
   * Bulk source for initialize(I), which calls createEntry(I) exactly size() times;
   * TreeIteratorImpl also reports its position through cursor().
   */
  public interface TreeIterator {
    int size();
    int cursor();
  }


  /**
   * Callback for visit(): starting() comes first, then visit() for each entry in key order with
   * its 0-based position until it returns false, then finished() once with the total count and how
   * many entries were left unvisited.
   */
  public static interface Visitor<K, E extends Entry<K, E>> {

    void starting();

    boolean visit(int count, E entry);

    void finished(int count, int skipped);
  }

  /**
   * Yields an entry's key on demand; Node.getKey passes the node that holds the entry, while
   * Entry.toString passes a null node, so an implementation must accept both.
   */
  protected interface Key<K, E extends Entry<K, E>> {
    K get(AbstractBTree<K, E, ?, ?, ?>.Node node, E pos);
  }

  public static interface ValueCriteria {

    /**
     * Return <code>true</code> if the input value matches this criteria.
     *
     * @return <code>true</code> if the input value matches this criteria
     */
    boolean compare(int c);

  }

  /**
   * Base class for stored values: equals requires the exact same runtime class before it delegates
   * to equalsImpl, and hashCode delegates to hashCodeImpl.
   */
  public static abstract class Entry<K, E extends Entry<K, E>> {

    /**
     * The tree reads keys through this field, not through getKey; setEntryKey can replace it.
     */
    protected Key<K, E> key;

    /**
     * A fixed key is wrapped in a KeyImpl, whose get ignores both of its arguments.
     */
    protected Entry(K key) {
      this.key = new KeyImpl<>(key);
    }

    protected Entry(Key<K, E> key) {
      this.key = key;
    }

    public abstract K getKey();

    protected abstract int hashCodeImpl();

    protected abstract boolean equalsImpl(E other);

    /**
     * Called by insert after the entry has been placed and any split or root change is finished.
     */
    protected abstract void startUsing();

    @Override
    public int hashCode() {
      return hashCodeImpl();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      // The class check above makes this cast match the runtime class; the generic E itself is not
      // checked.
      final E other = (E) obj;
      return equalsImpl(other);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
      // Prints the Key object and then the value its get returns for a null node; reconstruct
      // skips the fixed "Entry{key=" prefix, so the prefix must stay as it is.
      return "Entry{" + "key=" + key + ",val=" + key.get(null, (E) this) + '}';
    }

    /**
     * Hook run just before a deleted entry leaves its node, both in a leaf and when an internal
     * entry is replaced by its predecessor; the base version does nothing.
     */
    protected void remove() {
      //do nothing
    }

  }

  /**
   * Key holder for a fixed value; get returns it whatever node or entry is passed.
   */
  protected static class KeyImpl<K, E extends Entry<K, E>> implements Key<K, E> {

    private final K key;

    public KeyImpl(K key) {
      this.key = key;
    }

    @Override
    public K get(AbstractBTree<K, E, ?, ?, ?>.Node node, E pos) {
      return key;
    }


    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("Key:");

      // An int[] key prints only its first element; any other key prints through String.valueOf.
      if (key != null && key instanceof int[]) {
        sb.append(((int[]) key)[0]);
      }
      else {
        sb.append(key);
      }
      return sb.toString();
    }

  }

  /**
   * Forward cursor over entries in key order built on next(); subclasses call nextEntry for entry
   * after entry, and cursor is the position of the entry last returned, -1 before the first.
   */
  protected class TreeIteratorImpl implements TreeIterator {

    /**
     * Starts at the root as it is when the iterator is created, at position -1, so the first
     * next() step descends to the leftmost entry.
     */
    private Node[] n = new AbstractBTree.Node[]{root};
    private int[] pos = new int[]{-1};
    private int cursor = -1;

    public int size() {
      return AbstractBTree.this.size();
    }

    public int cursor() {
      return cursor;
    }

    protected E nextEntry() {
      if (AbstractBTree.this.next(n, pos)) {
        E entry = n[0].getEntry(pos[0]);
        cursor++;
        return entry;
      }
      // On exhaustion cursor is set to size(), which turns hasCurrent() false; the message reports
      // the cursor from before that.
      int c = cursor;
      cursor = size();
      throw new ArrayIndexOutOfBoundsException("cursor=" + c + " size" + cursor);
    }

    /**
     * True only after a successful nextEntry and before exhaustion.
     */
    protected boolean hasCurrent() {
      return cursor >= 0 && cursor < size();
    }

  }

  /**
   * Largest entry count of a node; nodes have N + 1 child slots. A split leaves N / 2 or more
   * entries in each half, and deletes repair any non-root node that drops below N / 2. The
   * constructor requires N > 1.
   */
  protected final int N;
  /**
   * Runtime class used to create E arrays through reflection, since generic arrays cannot be
   * created directly.
   */
  protected final Class<E> entryClass;
  /**
   * Orders keys; when null, compare() falls back to natural ordering.
   */
  protected final Comparator<K> comparator;

  /**
   * One tree node: n entries in entry[0..n-1], children in nodes[0..n], which are all null in a
   * leaf, and nodesCount[i] holding the entry count of the subtree under nodes[i]. Leaf tests
   * throughout look only at nodes[0]. parent and indexOfNodes let walks climb upward, and every
   * method that places or moves a child must keep both in step with nodes.
   */
  protected class Node {

    private Node parent;
    private int n;
    private Node[] nodes;
    private int[] nodesCount;
    private E[] entry;
    /**
     * Child-to-slot map read by indexOfNode when walks climb the tree; each method that places or
     * shifts a child updates it.
     */
    final ConcurrentMap<Node, Integer> indexOfNodes = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    Node() {
      parent = null;
      n = 0;
      // N + 1 child slots and counts but only N entry slots, so a full node has no spare entry
      // slot and insertImpl must hold one entry aside when splitting.
      nodes = new AbstractBTree.Node[N + 1];
      nodesCount = new int[N + 1];
      entry = (E[]) Array.newInstance(entryClass, N);
    }

    public int getN() {
      return n;
    }

    public E getEntry(int index) {
      return entry[index];
    }

    /**
     * Goes through the entry's Key with this node as context, unlike Entry.getKey.
     */
    public K getKey(int index) {
      return entry[index].key.get(this, entry[index]);
    }

    public int getNodesCount(int index) {
      return nodesCount[index];
    }

    public Node getNode(int index) {
      return nodes[index];
    }

    public Node getParent() {
      return parent;
    }

    /**
     * Compares by identity, not by equals.
     */
    protected boolean contains(E e) {
      for (int i = 0; i < n; i++) {
        if (entry[i] == e) {
          return true;
        }
      }
      return false;
    }

    /**
     * Format is Node{N=n;count0,entry0;...;countn}, listing all n + 1 child counts, or Node{N=0}
     * when empty; print writes it and reconstruct parses it at fixed offsets.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("Node{");
      sb.append("N=").append(n);

      if (n > 0) {

        for (int i = 0; i < n; i++) {
          sb.append(';').append(nodesCount[i]).append(',').append(entry[i]);
        }
        sb.append(';').append(nodesCount[n]);
      }

      sb.append("}");

      return sb.toString();
    }

    private void setNodesCount(int index, int computeNodeCount) {
      nodesCount[index] = computeNodeCount;
    }

    /**
     * Copies a reference without clearing the source slot; entryMoved fires only when one of the
     * two nodes is the root.
     */
    private void copyEntry(int index, Node src, int sindex) {
      entry[index] = src.getEntry(sindex);
      if (this == AbstractBTree.this.root
              || src == AbstractBTree.this.root) {
        AbstractBTree.this.entryMoved(src, this, entry[index]);
      }
    }

    /**
     * Copies the child and its count from slot sindex of src. The map of src is not changed, and
     * the child is reparented only when src is another node.
     */
    private void copyNode(int index, Node src, int sindex) {
      nodesCount[index] = src.getNodesCount(sindex);
      if (nodes[index] != null) {
        // The two-argument remove drops the mapping only if it still names this slot; after a
        // shift the old child may already be registered at its new slot and must keep that entry.
        indexOfNodes.remove(nodes[index], index);
      }
      nodes[index] = src.getNode(sindex);
      if (nodes[index] != null) {
        indexOfNodes.put(nodes[index], index);
      }
      if (src != this && nodes[index] != null) {
        nodes[index].setParent(this);
      }
    }

    /**
     * Every call fires entryAdded, including the placements made during splits and during
     * rotations in fixUnderflow.
     */
    private void setEntry(int index, E entry) {
      this.entry[index] = entry;
      AbstractBTree.this.entryAdded(this, entry);
    }

    /**
     * Setting null clears the slot and its mapping, setting the node already there does nothing,
     * and any other node is registered and reparented; nodesCount is left to the caller.
     */
    void setNode(int index, Node node) {
      if (node == null) {
        if (nodes[index] != null) {
          indexOfNodes.remove(nodes[index], index);
          nodes[index] = null;
        }
      }
      else if (nodes[index] != node) {
        if (nodes[index] != null) {
          indexOfNodes.remove(nodes[index], index);
        }
        nodes[index] = node;
        indexOfNodes.put(nodes[index], index);
        node.setParent(this);
      }
    }

    private void incN() {
      n++;
    }

    private void setN(int n) {
      this.n = n;
    }

    private void decN() {
      n--;
    }

    private void setParent(Node node) {
      parent = node;
    }

    /**
     * Returns the index of the given child node, or -1 if it is not
     * registered in this node.
     */
    private int indexOfNode(Node node) {
      Integer index = indexOfNodes.get(node);
      // With no mapping, the slots are scanned and a node found there anyway is printed to
      // standard output; the result is still -1.
      if (index == null) { //Something wrong
        for (int i = 0; i <= n; i++) {
          if (nodes[i] == node) {
            System.out.println("Found nid=" + node);
            System.out.println("Found pid=" + parent);
            System.out.println("Found ion=" + indexOfNodes);
            System.out.println("Found nodes=" + Arrays.toString(nodes));
          }
        }
      }
      return index != null ? index : -1;
    }

    /**
     * Opens entry slot start and child slot start + 1 for an insert: entries start..end-1 and
     * children with counts start+1..end each move one right, and n stays unchanged. For start = 1
     * and end = 3, entries 1 and 2 go to 2 and 3, and children 2 and 3 go to 3 and 4.
     */
    private void shiftUp(int start, int end) {
      if (nodes[0] == null) { //leaf
        for (int i = end; i > start; i--) {
          entry[i] = entry[i - 1];
          nodes[i + 1] = nodes[i];
          nodesCount[i + 1] = nodesCount[i];
        }
      }
      else { //non-leaf
        for (int i = end; i > start; i--) {
          entry[i] = entry[i - 1];
          nodes[i + 1] = nodes[i];
          // Only a non-leaf re-registers children, since a leaf's child slots are all null.
          indexOfNodes.put(nodes[i + 1], i + 1);
          nodesCount[i + 1] = nodesCount[i];
        }
      }
    }

    /**
     * Appends the entries of src from start on, and in a non-leaf its children from start to src.n
     * with their counts, to the end of this node, then cuts src to start - 1 entries. Entry start
     * - 1 stays in the array of src just past its new end, where insertImpl reads it as the
     * separator to push up. Example: N = 4, src.n = 4, start = 3: entry 3 and children 3 and 4
     * move, src.n becomes 2, and entry 2 is the separator.
     */
    private void move(Node src, int start) {
      int end = src.n;

      if (src.nodes[0] == null) {
        for (int i = start; i < end; i++) {
          entry[n] = src.entry[i];
          n++;
        }
      }
      else {
        for (int i = start; i < end; i++) {
          entry[n] = src.entry[i];

          nodes[n] = src.nodes[i];
          indexOfNodes.put(nodes[n], n);
          // The child leaves src entirely, so any mapping it has there is removed.
          src.indexOfNodes.remove(nodes[n]);

          Node node = getNode(n);
          node.setParent(this);

          nodesCount[n] = src.nodesCount[i];

          n++;
        }

        //now move ending pointer
        nodes[n] = src.nodes[end];
        indexOfNodes.put(nodes[n], n);
        src.indexOfNodes.remove(nodes[n]);

        Node node = getNode(n);
        node.setParent(this);

        nodesCount[n] = src.nodesCount[end];
      }

      if (this == AbstractBTree.this.root
              || src == AbstractBTree.this.root) {
        // end is src.n from before the cut.
        AbstractBTree.this.entriesMoved(src, this, start, end);
      }

      src.setN(start - 1);
    }

    /**
     * Removes entry start - 1 and, in a non-leaf, child start - 1, shifting the rest left and
     * lowering n. A start larger than n in a non-leaf changes nothing.
     */
    private void shiftDown(int start) {
      int end = this.n;
      if (nodes[0] == null) { //leaf

        // In a leaf only entries shift; the last old entry stays in its slot past the new end.
        for (int i = start; i < end; i++) {
          entry[i - 1] = entry[i];
        }

      }
      else if (start <= end) {
        // Child start - 1 is the one dropped, so its mapping goes first; the children after it are
        // then re-registered one slot lower.
        indexOfNodes.remove(nodes[start - 1]);

        for (int i = start; i < end; i++) {
          entry[i - 1] = entry[i];

          nodes[i - 1] = nodes[i];
          indexOfNodes.put(nodes[i - 1], i - 1);

          nodesCount[i - 1] = nodesCount[i];
        }

        // Children outnumber entries by one, so the last child moves down after the loop and its
        // old slot is cleared.
        nodes[end - 1] = nodes[end];
        indexOfNodes.put(nodes[end - 1], end - 1);
        nodesCount[end - 1] = nodesCount[end];

        nodes[end] = null;
        nodesCount[end] = 0;
      }
      else {
        return;
      }
      n--;
    }

    /**
     * Opens entry slot start and child slot start and raises n: entries from start, and children
     * from start with their counts, move one right. fixUnderflow uses it with start 0 to make room
     * for a separator and a child taken from the left sibling.
     */
    private void shiftUp(int start) {
      if (nodes[0] == null) { //leaf
        // A leaf's slot n + 1 is cleared so no stale child shows past the new end.
        nodes[n + 1] = null;
        nodesCount[n + 1] = 0;

        for (int i = n; start < i; i--) {
          entry[i] = entry[i - 1];
        }
      }
      else { //non-leaf

        // The last child moves first; the loop then shifts the rest one slot each.
        nodes[n + 1] = nodes[n];
        indexOfNodes.put(nodes[n + 1], n + 1);
        nodesCount[n + 1] = nodesCount[n];

        for (int i = n; start < i; i--) {
          entry[i] = entry[i - 1];

          nodes[i] = nodes[i - 1];
          indexOfNodes.put(nodes[i], i);
          nodesCount[i] = nodesCount[i - 1];
        }
      }

      n++;
    }


    /**
     * Reference count over the users of this node: the first caller makes forbidFree run and the
     * last to leave makes permitFree run, so calls must stay paired, as the try/finally blocks
     * around them do.
     */
    private void startUsingKeys() {
      if (fldUsing.getAndIncrement(this) == 0) {
        forbidFree(this);
      }
    }
    

    private void stopUsingKeys() {
      if (fldUsing.decrementAndGet(this) == 0) {
        permitFree(this);
      }
    }

    /**
     * The index is ignored; the whole node is marked.
     */
    private void startUsingKeys(int i) {
      startUsingKeys();
    }

    /**
     * Must stay a volatile int named using, as the field updater below requires.
     */
    volatile int using = 0;
  }

  /**
   * Updates Node.using atomically without an AtomicInteger per node.
   */
  private static final AtomicIntegerFieldUpdater<AbstractBTree.Node> fldUsing
          = AtomicIntegerFieldUpdater.newUpdater(AbstractBTree.Node.class, "using");

  /**
   * Null for an empty tree; reconstruct of an empty dump instead leaves a node with no entries,
   * which size() also treats as empty.
   */
  protected Node root = null;

  /**
   * This is the way to say that some method use temporary data and will set it
   * to free for future use.
   */
  protected abstract void forbidFree(Node n);

  /**
   * This is the way to say that some method don't use temporary data anymore
   * and ready to set it to free.
   */
  protected abstract void permitFree(Node n);

  /**
   * insert calls it with the old and the new root after a root split; delete and deleteIndex call
   * it with null and the new root, which is null once the last entry is gone.
   */
  protected abstract void changeRoot(Node o, Node c);

  /**
   * Called with the right-hand node after fixUnderflow merged it into its left sibling.
   */
  protected abstract void freeNode(Node n);

  /**
   * Fired by copyEntry, only when src or dst is the root.
   */
  protected abstract void entryMoved(Node src, Node dst, E e);

  /**
   * Fired by every setEntry.
   */
  protected abstract void entryAdded(Node node, E e);

  /**
   * Called when the entries from start (inclusive) to end (exclusive) of src
   * were moved to dst.
   */
  protected abstract void entriesMoved(Node src, Node dst, int start, int end);

  /**
   * Used by addAll and copyTo to make this tree's copy of an entry from another tree; the S and P
   * forms pass their extra argument through.
   */
  protected abstract E createEntry(E e);

  protected abstract E createEntry(E e, S subs);


  protected abstract E createEntry(E e, P pad);
  
  /**
   * Called by initialize(I) once per entry, in the order the entries end up in the tree.
   */
  protected abstract E createEntry(I it);
  /**
   * Called by initialize(P) with each index from 0 upward.
   */
  protected abstract E createEntry(P p, int index);

  /**
   * Parses one entry from a print() line for reconstruct, starting at pos[0] just after
   * "Entry{key=".
   */
  protected abstract E createEntry(String str, int[] pos, P pad);


  /**
   * Natural ordering of keys, with nulls first.
   */
  public AbstractBTree(int N, Class<E> entryClass) {
    this(N, entryClass, null);
  }

  public AbstractBTree(int N, Class<E> entryClass, Comparator<K> comparator) {
    // N of 1 or less is rejected because a node must be able to split into two non-empty halves
    // around a separator.
    if (N <= 1) {
      throw new IllegalArgumentException("N > 1. Now N=" + N);
    }

    this.N = N;
    this.entryClass = entryClass;
    this.comparator = comparator;
  }

  /**
   * Copies all entries of tree into this one. A target with a null root receives a node-for-node
   * copy; otherwise each entry is inserted one by one in key order, with this tree creating the
   * new entries.
   */
  public void addAll(AbstractBTree<K, E, S, P, I> tree) {
    if (root == null) {
      tree.copyTo(this);
    }
    else {
      tree.addAllImpl(this, tree.root);
    }
  }

  /**
   * Same as addAll(tree), with subs passed to every createEntry call.
   */
  public void addAll(AbstractBTree<K, E, S, P, I> tree, S subs) {
    if (root == null) {
      tree.copyTo(this, subs);
    }
    else {
      tree.addAllImpl(this, subs, tree.root);
    }
  }
  
  /**
   * Same as addAll(tree), with pad passed to every createEntry call.
   */
  protected final void addAll(AbstractBTree<K, E, S, P, I> tree, P pad) {
    if (root == null) {
      tree.copyTo(this, pad);
    }
    else {
      tree.addAllImpl(this, pad, tree.root);
    }
  }


  /**
   * In-order walk of the subtree: child i, then entry i, ending with the last child, inserting a
   * copy of each entry into tree; the null check ends the recursion for an empty source.
   */
  private void addAllImpl(AbstractBTree<K, E, S, P, I> tree, Node root) {
    if (root == null) {
      return;
    }

    if (root.nodes[0] == null) { //leaf
      for (int i = 0; i < root.n; i++) {
        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e);
        tree.insert(newEntry);
      }
    }
    else { //node
      for (int i = 0; i < root.n; i++) {
        addAllImpl(tree, root.nodes[i]);

        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e);
        tree.insert(newEntry);
      }
      addAllImpl(tree, root.nodes[root.n]);
    }

  }

  /**
   * Same walk as the plain addAllImpl, with subs passed to createEntry.
   */
  private void addAllImpl(AbstractBTree<K, E, S, P, I> tree, S subs, Node root) {
    if (root == null) {
      return;
    }

    if (root.nodes[0] == null) { //leaf
      for (int i = 0; i < root.n; i++) {
        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e, subs);
        tree.insert(newEntry);
      }
    }
    else { //node
      for (int i = 0; i < root.n; i++) {
        addAllImpl(tree, subs, root.nodes[i]);

        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e, subs);
        tree.insert(newEntry);
      }
      addAllImpl(tree, subs, root.nodes[root.n]);
    }

  }
  
  /**
   * Same walk as the plain addAllImpl, with pad passed to createEntry.
   */
  private void addAllImpl(AbstractBTree<K, E, S, P, I> tree, P pad, Node root) {
    if (root == null) {
      return;
    }

    if (root.nodes[0] == null) { //leaf
      for (int i = 0; i < root.n; i++) {
        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e, pad);
        tree.insert(newEntry);
      }
    }
    else { //node
      for (int i = 0; i < root.n; i++) {
        addAllImpl(tree, pad, root.nodes[i]);

        E e = root.getEntry(i);
        E newEntry = tree.createEntry(e, pad);
        tree.insert(newEntry);
      }
      addAllImpl(tree, pad, root.nodes[root.n]);
    }

  }
  

  /**
   * Replaces the contents of tree with a copy of this tree's shape: the same node layout and
   * counts, with entries made by tree.createEntry. Entries and root are written directly, so
   * neither entryAdded nor changeRoot fires on tree.
   */
  public void copyTo(AbstractBTree<K, E, S, P, I> tree) {
    tree.root = null;
    if (root == null) {
      return;
    }
    tree.root = tree.createNewNode();

    copyToImpl(tree, root, tree.root);
  }

  public void copyTo(AbstractBTree<K, E, S, P, I> tree, S subs) {
    tree.root = null;
    if (root == null) {
      return;
    }
    tree.root = tree.createNewNode();

    copyToImpl(tree, root, tree.root, subs);
  }
  
  protected final void copyTo(AbstractBTree<K, E, S, P, I> tree, P pad) {
    tree.root = null;
    if (root == null) {
      return;
    }
    tree.root = tree.createNewNode();

    copyToImpl(tree,root,tree.root,pad);
  }

  /**
   * Mirrors src into dst recursively: each child is made by tree.createNewNode, linked through
   * parent and the map, and given the source count; dst.n is set last.
   */
  private void copyToImpl(AbstractBTree<K, E, S, P, I> tree, Node src, Node dst) {
    if (src.getNode(0) == null) { //leaf

      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e);
        dst.entry[i] = newEntry;
      }

      dst.n = src.n;
    }
    else { //node
      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e);
        dst.entry[i] = newEntry;

        Node n = src.getNode(i);
        Node newNode = tree.createNewNode();

        newNode.parent = dst;
        dst.nodes[i] = newNode;
        dst.indexOfNodes.put(newNode, i);
        dst.nodesCount[i] = src.nodesCount[i];
        copyToImpl(tree, n, newNode);
      }

      Node n = src.getNode(src.n);
      Node newNode = tree.createNewNode();
      newNode.parent = dst;
      dst.nodes[src.n] = newNode;
      dst.indexOfNodes.put(newNode, src.n);
      dst.nodesCount[src.n] = src.nodesCount[src.n];
      copyToImpl(tree, n, newNode);
      dst.n = src.n;

    }
  }

  /**
   * Same copy as the plain copyToImpl, with subs passed to createEntry.
   */
  private void copyToImpl(AbstractBTree<K, E, S, P, I> tree, Node src, Node dst, S subs) {
    if (src.getNode(0) == null) { //leaf

      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e, subs);
        dst.entry[i] = newEntry;
      }

      dst.n = src.n;
    }
    else { //node
      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e, subs);
        dst.entry[i] = newEntry;

        Node n = src.getNode(i);
        Node newNode = tree.createNewNode();

        newNode.parent = dst;
        dst.nodes[i] = newNode;
        dst.indexOfNodes.put(newNode, i);
        dst.nodesCount[i] = src.nodesCount[i];
        copyToImpl(tree, n, newNode, subs);
      }

      Node n = src.getNode(src.n);
      Node newNode = tree.createNewNode();
      newNode.parent = dst;
      dst.nodes[src.n] = newNode;
      dst.indexOfNodes.put(newNode, src.n);
      dst.nodesCount[src.n] = src.nodesCount[src.n];
      copyToImpl(tree, n, newNode, subs);
      dst.n = src.n;

    }
  }


  /**
   * Same copy as the plain copyToImpl, with pad passed to createEntry.
   */
  private void copyToImpl(AbstractBTree<K, E, S, P, I> tree, Node src, Node dst, P pad) {
    if (src.getNode(0) == null) { //leaf

      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e, pad);
        dst.entry[i] = newEntry;
      }

      dst.n = src.n;
    }
    else { //node
      for (int i = 0; i < src.getN(); i++) {
        E e = src.getEntry(i);
        E newEntry = tree.createEntry(e, pad);
        dst.entry[i] = newEntry;

        Node n = src.getNode(i);
        Node newNode = tree.createNewNode();

        newNode.parent = dst;
        dst.nodes[i] = newNode;
        dst.indexOfNodes.put(newNode, i);
        dst.nodesCount[i] = src.nodesCount[i];
        copyToImpl(tree, n, newNode, pad);
      }

      Node n = src.getNode(src.n);
      Node newNode = tree.createNewNode();
      newNode.parent = dst;
      dst.nodes[src.n] = newNode;
      dst.indexOfNodes.put(newNode, src.n);
      dst.nodesCount[src.n] = src.nodesCount[src.n];
      copyToImpl(tree, n, newNode, pad);
      dst.n = src.n;

    }
  }

  /**
   * Return number of entries, 0 if the tree is empty.
   */
  public int size() {
    if (root == null || root.n == 0) {
      return 0;
    }

    // The root's n entries plus its n + 1 child counts; no walk below the root is needed.
    return computeNodeCount(root);
  }

  private boolean eq(E e1, E e2) {
    return e1.equals(e2);
  }

  /**
   * Without a comparator, null sorts before any other key and keys are cast to Comparable, so a
   * key that is not Comparable fails with ClassCastException.
   */
  @SuppressWarnings("unchecked")
  protected int compare(K a, K b) {
    if (comparator != null) {
      return comparator.compare(a, b);
    }
    if (a == null) {
      return b == null ? 0 : -1;
    }
    if (b == null) {
      return 1;
    }
    return ((Comparable<K>) a).compareTo(b);
  }

  /**
   * Return index of a found element. Else return
   * <code>&minus;(<i>insertion&nbsp;point</i>)&nbsp;&minus;&nbsp;1</code>
   *
   * @return index of a found element else return
   * <code>&minus;(<i>insertion&nbsp;point</i>)&nbsp;&minus;&nbsp;1</code>
   */
  private int binarySearch(Node root, K key) {
    int low = 0;
    int high = root.getN() - 1;

    while (low <= high) {
      // Example: keys 10, 20, 30 with key 25 end with low = 2 and return -3; key 20 returns 1.
      int mid = (low + high) >>> 1;
      int cmp = compare(root.getKey(mid), key);

      if (cmp < 0) {
        low = mid + 1;
      }
      else if (cmp > 0) {
        high = mid - 1;
      }
      else {
        return mid; // key found
      }

    }
    return -(low + 1); // key not found.

  }

  /**
   * Return index of first key in node
   *
   * @return return index of the first entry which key is equivalent to input
   * key. If result is negative then this value count as:
   * &minus;(<i>insertion point</i>) &minus;&nbsp;1
   */
  private int binarySearchFirst(Node n, K key) {
    int index = binarySearch(n, key);
    if (index < 0) {
      return index;
    }

    // binarySearch may land on any of several equal keys, so the index is walked left to the first
    // of them.
    while (index > 0 && compare(n.getKey(index - 1), key) == 0) {
      index--;
    }
    return index;
  }

  /**
   * Like binarySearchFirst, but walks right to the last equal key in this node.
   */
  private int binarySearchLast(Node n, K key) {
    int index = binarySearch(n, key);
    if (index < 0) {
      return index;
    }

    while (index + 1 < n.getN() && compare(n.getKey(index + 1), key) == 0) {
      index++;
    }
    return index;
  }

  /**
   * Fills rval with the first and last index of the run of keys equal to key in this node and
   * returns the index binarySearch hit; a negative result leaves rval untouched.
   */
  private int binarySearchBetween(Node n, K key, int[] rval) {
    int index = binarySearch(n, key);
    if (index < 0) {
      return index;
    }
    int mindex = index;
    while (index > 0 && compare(n.getKey(index - 1), key) == 0) {
      index--;
    }
    rval[0] = index;
    index = mindex;
    while (index + 1 < n.getN() && compare(n.getKey(index + 1), key) == 0) {
      index++;
    }
    rval[1] = index;
    return mindex;
  }

  /**
   * Entries in a node's subtree: its n entries plus its n + 1 child counts, trusting nodesCount
   * rather than walking down. Example: n = 2 with counts 3, 0, 4 gives 3 + 1 + 0 + 1 + 4 = 9.
   */
  private int computeNodeCount(Node root) {
    if (root == null || root.getN() == 0) {
      return 0;
    }

    int count = 0;
    int n = root.getN();
    for (int i = 0; i < n; i++) {
      count += root.getNodesCount(i);
      count++;
    }
    count += root.getNodesCount(n);

    return count;
  }


  /**
   * If result is false then the node was split: x[0] holds the new node and
   * y[0] the entry to insert into the parent.
   */
  private boolean insertImpl(Node root, E e, Node[] x, E[] y) {
    int index;
    // Below a leaf the null child reports a split with no new node, so the leaf's caller places e
    // itself.
    if (root == null) {
      x[0] = null;
      y[0] = e;

      return false;
    }

    root.startUsingKeys();
    try {
      // The first equal key is used, so e descends left of the equal keys in this node and lands
      // before them.
      index = binarySearchFirst(root, e.getKey());
    }
    finally {
      root.stopUsingKeys();
    }
    if (index >= 0) {

      return insertImpl(root, index, e, x, y);
    }

    // An absent key's insertion point is also the child slot to descend into.
    index = -(index + 1);

    return insertImpl(root, index, e, x, y);

  }

  /**
   * Descends into child index; a true result means nothing split there, so only that child's count
   * needs refreshing on the way back.
   */
  private boolean insertImpl(Node root, int index, E e, Node[] x, E[] y) {
    if (insertImpl(root.getNode(index), e, x, y)) {
      root.setNodesCount(index, computeNodeCount(root.getNode(index)));
      return true;

    }

    int n = root.getN();
    // Room left: open slot index, put the pushed entry there and its new right-hand node in child
    // slot index + 1.
    if (n < N) {
      root.shiftUp(index, n);
     

      root.setEntry(index, y[0]);
      root.setNode(index + 1, x[0]);
      root.incN();

      // Both neighbours changed: child index lost the entries that now sit in x[0], which is child
      // index + 1.
      root.setNodesCount(index, computeNodeCount(root.getNode(index)));
      root.setNodesCount(index + 1, computeNodeCount(root.getNode(index + 1)));
      return true;

    }

    // Full node: the N entries plus y[0] make N + 1, one more than the array holds, so the last of
    // them and the child to its right are held in eFinal and nFinal until the new node takes them.
    Node nFinal = x[0];
    E eFinal = y[0];
    // -1 marks that the count of nFinal is not known yet and must be computed once it sits in the
    // new node.
    int ncFinal = -1;
    if (index < N) { //cause n == N
      eFinal = root.getEntry(N - 1);

      nFinal = root.getNode(N);
      ncFinal = root.getNodesCount(N);

      root.shiftUp(index, N - 1);

      root.setEntry(index, y[0]);
      root.setNode(index + 1, x[0]);

      root.setNodesCount(index, computeNodeCount(root.getNode(index)));
      root.setNodesCount(index + 1, computeNodeCount(root.getNode(index + 1)));

    }
    else {
      // index is N: the pushed entry and its node are themselves the pair held aside, so only
      // child N's count needs refreshing.
      root.setNodesCount(index, computeNodeCount(root.getNode(index)));

    }

    // Split: entries after h = N / 2 go to the new node, entry h rises to the parent, and h
    // entries stay here; for N = 4 the five entries split as 2, 1 and 2.
    Node nNode = createNewNode();
    int h = N / 2;

    nNode.move(root, h + 1);

    n = nNode.getN();
    // The held-aside entry and child go last in the new node, after the moved ones.
    nNode.setEntry(n, eFinal);
    nNode.setNode(n + 1, nFinal);
    nNode.setNodesCount(n + 1, ncFinal);
    nNode.incN();

    n++;


    if (nNode.getNodesCount(n) == -1) {
      nNode.setNodesCount(n, computeNodeCount(nNode.getNode(n)));

    }

    x[0] = nNode;

    // move cut root to h entries but left entry h in the array; it is the separator passed up.
    y[0] = root.getEntry(root.getN());

    return false;
  }

  /**
   * A false result from insertImpl means the old root split, so a new root takes one separator
   * entry with the old root and the split-off node as its children, and changeRoot reports the
   * swap. On an empty tree the same path runs with a null old root and a null split node, giving a
   * one-entry root.
   */
  protected final void insert(E e) {

    @SuppressWarnings("unchecked")
    Node[] splitNode = new AbstractBTree.Node[1];
    @SuppressWarnings("unchecked")
    E[] pushedEntry = (E[]) Array.newInstance(entryClass, 1);

    if (!insertImpl(root, e, splitNode, pushedEntry)) {
      Node oldRoot = root;
      root = createNewNode();
      root.setNode(0, oldRoot);
      root.setNodesCount(0, computeNodeCount(oldRoot));

      root.setEntry(0, pushedEntry[0]);
      root.setNode(1, splitNode[0]);
      root.setNodesCount(1, computeNodeCount(splitNode[0]));

      root.setN(1);

      changeRoot(oldRoot, root);
    }
    
    // startUsing runs only once e and any split are in place.
    e.startUsing();
  }

  /**
   * Removes entry index from a leaf; a negative index means the key was absent. The root counts as
   * short only when emptied, any other leaf below N / 2 entries.
   */
  private int deleteLeafImpl(Node root, int index) {

    if (index < 0) {
      return FAIL;
    }
    int minN = N / 2;

    E entry = root.getEntry(index);
    entry.remove();

    root.shiftDown(index + 1);

    minN = (root == this.root ? 1 : minN);
    return root.getN() >= minN ? SUCCESS : UNDERFLOW;
  }


  /**
   * Restores child index of root after it fell below N / 2 entries. It borrows the left sibling's
   * last entry if that sibling can spare one, else the right sibling's first, rotating it through
   * the separator between them; otherwise it merges the child with a neighbour and their
   * separator. Only a merge can leave root itself short, which the returned code reports.
   */
  private int fixUnderflow(Node root, int index) {
    int p;
    int minN = N / 2;


    // The left sibling can spare an entry.
    if (index > 0 && root.getNode(index - 1).getN() > minN) {

      p = index - 1;

      Node nodeL = root.getNode(p);
      Node nodeR = root.getNode(p + 1);

      // The separator comes down into the child's new slot 0, the left sibling's last child moves
      // across with it, and the left sibling's last entry replaces the separator.
      nodeR.shiftUp(0);

      nodeR.setEntry(0, root.getEntry(p));
      nodeR.copyNode(0, nodeL, nodeL.getN());

      root.setEntry(p, nodeL.getEntry(nodeL.getN() - 1));
      
      //no shift down required
      nodeL.decN();

      root.setNodesCount(p, computeNodeCount(nodeL));
      root.setNodesCount(p + 1, computeNodeCount(nodeR));


      return SUCCESS;

    }
    else if (index < root.getN() && root.getNode(index + 1).getN() > minN) {
      p = index;

      Node nodeL = root.getNode(p);
      Node nodeR = root.getNode(p + 1);

      // The separator and the right sibling's first child are appended to the child; the sibling's
      // first entry becomes the new separator, and shiftDown(1) drops it and that child from the
      // sibling.
      nodeL.copyEntry(nodeL.getN(), root, p);
      nodeL.copyNode(nodeL.getN() + 1, nodeR, 0);

      root.copyEntry(p, nodeR, 0);
      nodeR.shiftDown(1);

      // n rises only now because both copies above used the old n as the append slot.
      nodeL.incN();

      root.setNodesCount(p, computeNodeCount(nodeL));
      root.setNodesCount(p + 1, computeNodeCount(nodeR));

      return SUCCESS;
    }
    else {

      // The left neighbour is preferred; p is the separator between the two nodes being merged.
      if (index > 0) {
        p = index - 1;
      }
      else if (index < root.n) {
        p = index;
      }
      else {
        // Reached only when root has no entries, so there is no neighbour to merge with.
        throw new Error();
      }

      Node left = root.getNode(p);
      Node right = root.getNode(p + 1);

      // Merged layout in left: its own entries, the separator, then the right node's entries, with
      // the right node's children after its own. Example: left with 1 entry and right with 2 yield
      // 4 entries and 5 children.
      int leftN = left.getN();
      left.copyEntry(leftN, root, p);

      int rightN = right.getN();
      for (int i = 0; i < rightN; i++) {
        left.copyEntry(leftN + i + 1, right, i);
        left.copyNode(leftN + i + 1, right, i);
      }
      left.copyNode(leftN + rightN + 1, right, rightN);
      // right.getN() is unchanged by the copies, so this equals leftN + rightN + 1.
      left.setN(leftN + right.getN() + 1);

      // Placing left in slot p + 1 first means the shift that drops separator p and child slot p
      // leaves left in slot p with its map entry updated.
      root.setNode(p + 1, left);
      root.shiftDown(p + 1);
      root.setNodesCount(p, computeNodeCount(root.getNode(p)));
      // The children of right now belong to left; freeNode is told about the emptied node.
      freeNode(right);

    }

    // Root is short only when emptied, other nodes below N / 2.
    minN = (root == this.root ? 1 : minN);
    return root.getN() >= minN ? SUCCESS : UNDERFLOW;
  }

  /**
   * Finds the first entry with key in this node, or the child to search, and hands over to the
   * index-based delete.
   */
  private int deleteImpl(final Node root, K key) {
    if (root == null) {
      return FAIL;
    }
    int index;
    root.startUsingKeys();
    try {
      index = binarySearchFirst(root, key);
    }
    finally {
      root.stopUsingKeys();
    }

    return deleteImpl(root, index, key);

  }

  /**
   * Deletes entry index of root, or searches child -(index + 1) when index is negative. In a leaf
   * this is deleteLeafImpl; in an internal node the entry is replaced by its predecessor, the last
   * entry of the rightmost leaf under child index, and that leaf loses it. key is read only for a
   * negative index, so deleteIndex passes null.
   */
  private int deleteImpl(final Node root, int index, K key) {
    if (root.getNode(0) == null) {

      return deleteLeafImpl(root, index);

    }

    int code;
    Node p;
    if (index >= 0) {
      E entry = root.getEntry(index);
      entry.remove();

      p = root.getNode(index);
      // Follows the last child down to the leaf holding the predecessor.
      while (p.getNode(p.getN()) != null) {
        p = p.getNode(p.getN());
      }

      root.copyEntry(index, p, p.getN() - 1);

      int minN = N / 2;
      p.decN();

      // The non-root minimum applies, since p is always below root here.
      code = p.n < minN ? UNDERFLOW : SUCCESS;

      // Each node from the leaf up to root's child index had its last child shrink; repairs go on
      // while the shortfall persists.
      p = p.getParent();
      while (code == UNDERFLOW && p != root) {
        // Lowered before the repair, which recomputes the counts of the slots it changes.
        p.setNodesCount(p.getN(), p.getNodesCount(p.getN()) - 1);
        code = fixUnderflow(p, p.n);
        p = p.getParent();
      }

      // Above the last repair only the last-child count drops by one.
      while (p != root) {
        p.setNodesCount(p.getN(), p.getNodesCount(p.getN()) - 1);
        p = p.getParent();
      }

      // Root's child index lost the predecessor.
      root.setNodesCount(index, root.getNodesCount(index) - 1);

      if (code == UNDERFLOW) {
        code = fixUnderflow(root, index);
      }

    }
    else {
      index = -(index + 1);
      // Absent here: the child is searched, then this node's count is lowered or the child
      // repaired if it fell short.
      code = deleteImpl(root.getNode(index), key);

      if (code == SUCCESS) {
        root.setNodesCount(index, root.getNodesCount(index) - 1);
        return code;
      }
      else if (code == UNDERFLOW) {
        code = fixUnderflow(root, index);
      }
      else {
        // FAIL passes up unchanged, so no count is lowered when nothing was removed.
        return FAIL;
      }

    }

    return code;
  }

  /**
   * Deletes one entry whose key compares equal to key and reports whether one was found. An
   * UNDERFLOW reaching here means the root was emptied: its first child, or null when the root was
   * a leaf, becomes the new root and changeRoot reports it.
   */
  public boolean delete(K key) {
    int code = deleteImpl(root, key);

    if (code == UNDERFLOW) {
      Node oldRoot = root;
      root = oldRoot.getNode(0);
      if (root != null) {
        root.setParent(null);
      }
      changeRoot(null, root);
    }

    return code == UNDERFLOW || code == SUCCESS;

  }

  /**
   * Finds entry number target in the subtree, whose first entry is number start: child i covers
   * the numbers from count up to count + nodesCount[i], and entry i takes the next one. Example:
   * counts 3 and 2 around one entry give child 0 numbers 0 to 2, the entry 3, child 1 numbers 4
   * and 5. pad[0] is written only when an entry is found.
   */
  private E getEntryImpl(Node root, int start, int target, int[] pad) {
    if (root == null) {
      return null;
    }

    int count = start;

    int n = root.getN();
    for (int i = 0; i < n; i++) {
      int ncount = count + root.getNodesCount(i);

      if (count <= target && target < ncount) {
        return getEntryImpl(root.getNode(i), count, target, pad);
      }
      count = ncount;
      ncount = count + 1;

      if (count <= target && target < ncount) {
        pad[0] = target - count;
        root.startUsingKeys();
        try {
          return root.getEntry(i);
        }
        finally {
          root.stopUsingKeys();
        }
      }
      count = ncount;

    }

    if (count <= target && target < count + root.getNodesCount(n)) {
      return getEntryImpl(root.getNode(n), count, target, pad);
    }

    return null;
  }

  private Node getNodeImpl(Node root, int start, int target, int[] retval) {
    if (root == null) {
      return null;
    }
    int count = start;

    int n = root.getN();
    for (int i = 0; i < n; i++) {
      int ncount = count + root.getNodesCount(i);

      if (count <= target && target < ncount) {
        return getNodeImpl(root.getNode(i), count, target, retval);
      }
      count = ncount;
      ncount = count + 1;

      if (count <= target && target < ncount) {
        retval[0] = i;
        retval[1] = count;
        return root;
      }
      count = ncount;

    }

    if (count <= target && target < count + root.getNodesCount(n)) {
      return getNodeImpl(root.getNode(n), count, target, retval);
    }

    return null;
  }

  /**
   * Position of an entry whose key equals target, at or after fromIndex, or -1; positions count
   * from start, the number of the subtree's first entry.
   */
  private int indexOfImpl(Node root, int start, K target, int fromIndex) {
    if (root == null) {
      return -1;
    }

    int index;
    root.startUsingKeys();
    try {
      index = binarySearch(root, target);
    }
    finally {
      root.stopUsingKeys();
    }
    if (index >= 0) {
      // computeChildrenTo(root, index) is the number of entries before entry index in this
      // subtree.
      int count = start + computeChildrenTo(root, index);
      if (fromIndex <= count) {
        return count;
      }
      // The equal slot lies before fromIndex: equal keys after it are looked for as firstIndexOf does.
      return firstIndexOfImpl(root, start, target, fromIndex, new int[2]);
    }

    // Absent key: count becomes the number of the first entry of child index, the entries before
    // it plus separator index - 1.
    index = -(index + 1);
    int count = start + computeChildrenTo(root, index - 1);
    if (index > 0) {
      count++;
    }
    // The child is passed over only when it ends before fromIndex.
    if (fromIndex > count + root.getNodesCount(index)) {
      return -1;
    }

    return indexOfImpl(root.getNode(index), count, target, fromIndex);

  }

  /**
   * Same search as indexOfImpl, returning the entry instead of its position; the firstIndexOf
   * fallback is resolved through get().
   */
  private E indexOfEntryImpl(Node root, int start, K target, int fromIndex) {
    if (root == null) {
      return null;
    }

    int index;
    root.startUsingKeys();
    try {
      index = binarySearch(root, target);
    }
    finally {
      root.stopUsingKeys();
    }
    if (index >= 0) {
      int count = start + computeChildrenTo(root, index);
      if (fromIndex <= count) {
        return root.getEntry(index);
      }
      int found = firstIndexOfImpl(root, start, target, fromIndex, new int[2]);
      return found == -1 ? null : get(found);
    }

    index = -(index + 1);
    int count = start + computeChildrenTo(root, index - 1);
    if (index > 0) {
      count++;
    }

    if (fromIndex > count + root.getNodesCount(index)) {
      return null;
    }

    return indexOfEntryImpl(root.getNode(index), count, target, fromIndex);

  }

  /**
   * Position of the first entry equal to target at or after fromIndex, or -1. In a node holding a
   * run of equal keys from minIndex to maxIndex, it skips the children of the run whose separator
   * lies before fromIndex, then tries the chosen child, the separator after it and the child after
   * that. tmp carries the run bounds from binarySearchBetween.
   */
  private int firstIndexOfImpl(Node root, int start, K target, int fromIndex, int[] tmp) {
    if (root == null) {
      return -1;
    }

    int index;
    root.startUsingKeys();
    try {
      index = binarySearchBetween(root, target, tmp);
    }
    finally {
      root.stopUsingKeys();
    }
    if (index >= 0) {
      int minIndex = tmp[0];
      int maxIndex = tmp[1];

      // count is where child minIndex starts, and nextCount is the number of entry minIndex.
      int count = start + computeChildrenTo(root, minIndex - 1);
      if (minIndex > 0) {
        count++;
      }
      index = minIndex;
      int nextCount = count + root.getNodesCount(index);

      // Each step moves to the next child of the run, which starts one past the previous
      // separator.
      while (nextCount < fromIndex && index < maxIndex) {
        index++;
        count = nextCount + 1;
        nextCount = count + root.getNodesCount(index);
      }

      int found = firstIndexOfImpl(root.getNode(index), count, target, fromIndex, tmp);
      if (found == -1) {
        if (fromIndex <= nextCount) {
          return nextCount;
        }
        // The separator lies before fromIndex, so the search goes on in the child to its right.
        found = firstIndexOfImpl(root.getNode(index + 1), nextCount + 1, target, fromIndex, tmp);
        return found;
      }

      return found;
    }

    index = -(index + 1);
    int count = start + computeChildrenTo(root, index - 1);
    if (index > 0) {
      count++;
    }
    if (fromIndex > count + root.getNodesCount(index)) {
      return -1;
    }

    return firstIndexOfImpl(root.getNode(index), count, target, fromIndex, tmp);

  }

  @SuppressWarnings("unchecked")
  private E previous(Node root, int index) {
    Node p = root;

    int i = index - 1;
    while (p != null && i == 0) {
      Node p1 = p.getParent();
      for (int j = 0; p1 != null && j < p1.n; j++) {
        if (p1.getNode(j) == p) {
          i = j;
          break;
        }
      }
    }

    return (E) (p != null ? p.entry[i] : null);
  }

  /**
   * Get method.
   *
   * @param index - 0-based index
   * @param pad
   * @return entry value or null if not exists
   */
  public E getEntry(int index, int[] pad) {
    return getEntryImpl(this.root, 0, index, pad);
  }

  public E getEntry(int index) {
    return getEntryImpl(this.root, 0, index, new int[1]);
  }

  /**
   * First entry in key order: the first entry of the leftmost leaf, or null when the root is null.
   */
  public E firstEntry() {
    if (root == null) {
      return null;
    }

    Node p = root;

    while (p.getNode(0) != null) {
      p = p.getNode(0);
    }

    p.startUsingKeys(0);
    try {
      return p.getEntry(0);
    }
    finally {
      p.stopUsingKeys();
    }

  }

  public E lastEntry() {
    if (root == null) {
      return null;
    }

    Node p = root;

    // Follows the last child at each level down to the rightmost leaf.
    while (p.getNode(0) != null) {
      p = p.getNode(p.getN());
    }

    p.startUsingKeys(p.getN() - 1);
    try {
      return p.getEntry(p.getN() - 1);
    }
    finally {
      p.stopUsingKeys();
    }
  }

  /**
   * Visits entries in key order from the leftmost leaf, stepping with next(); a false from visit
   * stops the walk, and the stopping entry still counts as visited.
   */
  public void visit(Visitor<K, E> visitor) {
    visitor.starting();

    if (root == null) {
      visitor.finished(0, 0);
      return;
    }

    Node p = root;
    while (p.getNode(0) != null) {
      p = p.getNode(0);
    }

    Node node[] = new AbstractBTree.Node[]{p};
    // -1 puts the cursor just before the leaf's first entry, so the first next() lands on it.
    int[] pos = new int[]{-1};//cursor

    int index = 0;
    boolean toCompute = false;
    while (next(node, pos)) {
      E entry = node[0].getEntry(pos[0]);

      if (!visitor.visit(index++, entry)) {
        toCompute = true;
        break;
      }
    }

    int count = index;
    int skipped = 0;
    // Stopped early: finished gets the full size and the number of entries after the stopping one.
    if (toCompute) {
      count = size();
      skipped = count - index;
    }
    visitor.finished(count, skipped);


  }

  public int indexOf(K key) {
    return indexOf(key, 0);
  }

  /**
   * Returns the match found highest on the search path, which need not be the first equal entry at
   * or after fromIndex; firstIndexOf finds that one.
   */
  public int indexOf(K key, int fromIndex) {
    return indexOfImpl(root, 0, key, fromIndex);
  }

  public E indexOfEntry(K key) {
    return indexOfEntry(key, 0);
  }

  public E indexOfEntry(K key, int fromIndex) {
    return indexOfEntryImpl(root, 0, key, fromIndex);
  }

  public int firstIndexOf(K key) {
    return firstIndexOf(key, 0);
  }

  public int firstIndexOf(K key, int fromIndex) {
    return firstIndexOfImpl(root, 0, key, fromIndex, new int[2]);
  }

  /**
   * Entry number pos in key order, or null when pos is negative or not below size().
   */
  public E get(int pos) {
    if (root == null || pos < 0) {
      return null;
    }
    return getImpl(root, 0, pos);
  }

  /**
   * Like getEntryImpl, but with pos at or above start assumed, so only upper bounds are compared.
   */
  private E getImpl(Node root, int start, int pos) {
    if (root == null || root.getN() == 0) {
      return null;
    }

    int count = start;
    int n = root.getN();
    for (int i = 0; i < n; i++) {
      int ncount = count + root.getNodesCount(i);

      if (pos < ncount) {
        return getImpl(root.getNode(i), count, pos);
      }
      ncount++;
      if (pos < ncount) {
        root.startUsingKeys(i);
        try {
          return root.getEntry(i);
        }
        finally {
          root.stopUsingKeys();
        }
      }
      count = ncount;

    }

    return getImpl(root.getNode(n), count, pos);
  }

  /**
   * Number of entries of the subtree that come before entry index: children 0 to index and entries
   * 0 to index - 1. An index of n or more counts the whole subtree, and a negative one gives 0.
   * Example: counts 3, 2, 4 and index 1 give 3 + 1 + 2 = 6.
   */
  private int computeChildrenTo(Node root, int index) {
    if (root == null || index < 0) {
      return 0;
    }
    int max = Math.min(root.getN(), index);

    int rval = 0;
    for (int i = 0; i < max; i++) {
      rval += root.getNodesCount(i);
      rval++;
    }

    rval += root.getNodesCount(max);

    return rval;
  }

  /**
   * The position of entry index of root, counted from the first entry of the child of stop that
   * holds root; a null stop counts from the first entry of the tree. Each ancestor below stop adds
   * the entries before the child this path came through: the children left of it and their
   * separators.
   */
  private int computeChildrenTo(Node root, int index, Node stop) {
    int rval = computeChildrenTo(root, index);

    Node p;
    Node n = root;
    for (p = n.getParent(); p != null && p != stop; p = n.getParent()) {
      index = p.indexOfNode(n);

      // The entries before the child: the children before it and their separators.
      rval += computeChildrenTo(p, index) - p.getNodesCount(index);
      n = p;
    }

    return rval;
  }

  /**
   * Steps (n[0], pos[0]) to the previous entry in key order, anywhere in the tree.
   */
  protected boolean previous(Node[] n, int[] pos) {
    return previous(n, pos, null);
  }

  /**
   * From entry k of an internal node it descends into child k and then always the last child,
   * landing on the last entry there; in a leaf it steps left, climbing to the separator before the
   * current child while at the left edge. Returns false when the climb reaches stop, with n and
   * pos left as they were, or when nothing earlier exists, leaving pos at -1.
   */
  private boolean previous(Node[] n, int[] pos, Node stop) {
    Node node = n[0];
    int index = pos[0];

    while (index >= 0 && node.getNode(index) != null) {
      node = node.getNode(index);
      index = node.getN();
    }
    index--;
    if (index < 0) {//we need up

      Node parent = node.getParent();
      while (parent != null && node != stop && index < 0) {
        index = parent.indexOfNode(node);
        index--;
        node = parent;
        parent = node.getParent();
      }
      if (node == stop) {
        return false;
      }

    }

    n[0] = node;
    pos[0] = index;
    return index >= 0;
  }

  protected boolean next(Node[] n, int[] pos) {
    return next(n, pos, null);
  }

  /**
   * From entry k of an internal node it descends into child k + 1 and then always child 0; in a
   * leaf it steps right, climbing to the separator after the current child while past the right
   * edge, so position -1 starts at the leftmost entry. Returns false when the climb reaches stop,
   * leaving n and pos as they were, or when the end is passed.
   */
  private boolean next(Node[] n, int[] pos, Node stop) {
    Node node = n[0];
    int index = pos[0];

    index++;
    while (index <= node.getN() && node.getNode(index) != null) {
      node = node.getNode(index);
      index = 0;
    }

    if (index >= node.getN()) {//we need up

      Node parent = node.getParent();
      while (parent != null && node != stop && index >= node.getN()) {
        index = parent.indexOfNode(node);
        node = parent;
        parent = node.getParent();
      }
      if (node == stop) {
        return false;
      }
    }

    n[0] = node;
    pos[0] = index;
    return index < node.getN();
  }

  /**
   * Entry just below target in key order, or null.
   */
  public E lower(K target) {

    //  i. find parent node for target.
    return lowerImpl(root, target);


  }

  /**
   * Steps back from (n, pos) inside the subtree of stop until a key below target turns up,
   * returning it or null; n and pos end on the last position stepped to. The node being read stays
   * marked in use, and the mark moves with the walk.
   */
  private E lowerDecIter(Node[] n, int[] pos, Node stop, K target) {

    Node p = n[0];
    E e;

    p.startUsingKeys(pos[0]);
    try {
      do {
        if (!previous(n, pos, stop)) {
          return null;
        }
        if (p != n[0]) {
          p.stopUsingKeys();
          p = n[0];
          p.startUsingKeys(pos[0]);
        }

        e = n[0].getEntry(pos[0]);
      } while (compare(n[0].getKey(pos[0]), target) >= 0);
      return e;
    }
    finally {
      p.stopUsingKeys();
    }
  }

  /**
   * A match at index means every lower key is in child index or before it: a leaf answers with
   * entry index - 1, and an internal node walks back from entry index through child index before
   * falling back to entry index - 1. An absent key recurses into the child and falls back to the
   * separator before it.
   */
  private E lowerImpl(Node root, K target) {
    if (root == null || root.getN() == 0) {
      return null;
    }


    int index;
    root.startUsingKeys();
    try {
      index = binarySearchFirst(root, target);
      if (index >= 0) {
        if (root.getNode(index) == null) {//root is a leaf
          if (--index < 0) {
            return null;
          }

          return root.getEntry(index);
        }
        else {//root is internal node
          Node n[] = new AbstractBTree.Node[]{root};
          int p[] = new int[]{index};
          E e = lowerDecIter(n, p, root, target);
          if (e != null) {
            return e;
          }

          if (--index < 0) {
            return null;
          }

          return root.getEntry(index);
        }

      }
    }
    finally {
      root.stopUsingKeys();
    }
    index = -(index + 1);
    E rval = lowerImpl(root.getNode(index), target);

    if (rval == null && index > 0) {
      root.startUsingKeys(index - 1);
      try {
        rval = root.getEntry(index - 1);
      }
      finally {
        root.stopUsingKeys();
      }
    }
    return rval;

  }

  /**
   * Position of lower(target) in key order, or -1.
   */
  public int lowerIndex(K target) {

    //  i. find parent node for target.
    return lowerIndexImpl(root, 0, target);


  }


  /**
   * Position version of lowerImpl, counted from start.
   */
  private int lowerIndexImpl(Node root, int start, K target) {
    if (root == null) {
      return -1;
    }

    int index;
    root.startUsingKeys();
    try {
      index = binarySearchFirst(root, target);
    }
    finally {
      root.stopUsingKeys();
    }
    if (index >= 0) {
      if (root.getNode(index) == null) {//root is a leaf
        if (--index < 0) {
          return -1;
        }


        return start + computeChildrenTo(root, index);
      }
      else {//root is internal node
        Node n[] = new AbstractBTree.Node[]{root};
        int p[] = new int[]{index};
        E e = lowerDecIter(n, p, root, target);
        if (e != null) {
          // Number where child index starts, plus the found entry's number counted from that
          // child's start; counts 3 and 5 around entry 0 with index 1 give 3 + 1 + 5 - 5 = 4 as
          // the start.
          return start + (computeChildrenTo(root, index) - root.getNodesCount(index) + computeChildrenTo(n[0], p[0], root));
        }

        if (--index < 0) {
          return -1;
        }

        return start + computeChildrenTo(root, index);
      }

    }

    index = -(index + 1);

    int nstart = computeChildrenTo(root, index - 1);
    if (index > 0) {
      nstart++;
    }
    int rval = lowerIndexImpl(root.getNode(index), nstart, target);

    if (rval == -1 && index > 0) {
      rval = nstart - 1;
    }
    // When nothing lower exists in child 0, the result is start - 1: the entry just before this
    // subtree, or -1 at the top.
    return start + rval;
  }

  /**
   * Entry with target's key or the nearest below it, or null.
   */
  public E floor(K target) {
    return floorImpl(root, target);
  }

  private E floorImpl(Node root, K target) {
    //root can contains target element - return it. If root is leaf and not contains element - return prev
    // if int node  not contain element - prev(root) handle this case!
    if (root == null) {
      return null;
    }

    int index;
    root.startUsingKeys();
    try {

      index = binarySearchFirst(root, target);
      // On a match in an internal node, the walk goes back through child index to the last key
      // below target and then one step forward, which lands on the first entry with target's key.
      if (index >= 0) {
        if (root.getNode(index) == null) {//root is a leaf
          return root.getEntry(index);
        }
        else {//root is internal node         
          Node n[] = new AbstractBTree.Node[]{root};
          int p[] = new int[]{index};
          E e = lowerDecIter(n, p, root, target);

          if (e != null) {
            next(n, p);
          }

          // If the walk ended off a valid slot of its node, the matched separator is returned
          // instead.
          if (n[0].getN() == p[0] || p[0] < 0) {
            return root.getEntry(index);
          }

          return n[0].getEntry(p[0]);
        }

      }
    }
    finally {
      root.stopUsingKeys();

    }

    index = -(index + 1);
    E rval = floorImpl(root.getNode(index), target);

    if (rval == null && index > 0) {
      root.startUsingKeys(index - 1);
      try {
        rval = root.getEntry(index - 1);
      }
      finally {
        root.stopUsingKeys();
      }
    }
    return rval;
  }

  public int floorIndex(K target) {
    return floorIndexImpl(root, 0, target);
  }

  /**
   * Position version of floorImpl, counted from start.
   */
  private int floorIndexImpl(Node root, int start, K target) {
    //root can contains target element - return it. If root is leaf and not contains element - return prev
    // if int node  not contain element - prev(root) handle this case!
    if (root == null) {
      return -1;
    }


    int index;
    root.startUsingKeys();
    try {

      index = binarySearchFirst(root, target);
    }
    finally {
      root.stopUsingKeys();

    }

    if (index >= 0) {
      if (root.getNode(index) == null) {//root is a leaf
        return start + computeChildrenTo(root, index);
      }//else iternal node
      else {
        Node n[] = new AbstractBTree.Node[]{root};
        int p[] = new int[]{index};
        E e = lowerDecIter(n, p, root, target);
        if (e != null) {
          next(n, p);
        }

        // The walk ended inside child index: its start plus the entry's number within it.
        if (n[0] != root) {
          return start + (computeChildrenTo(root, index) - root.getNodesCount(index) + computeChildrenTo(n[0], p[0], root));

        }
        return start + computeChildrenTo(root, index);
      }

    }

    index = -(index + 1);
    int nstart = computeChildrenTo(root, index - 1);
    if (index > 0) {
      nstart++;
    }

    int rval = floorIndexImpl(root.getNode(index), nstart, target);
    if (rval == -1 && index > 0) {
      rval = nstart - 1;//index -1
    }
    return start + rval;
  }

  /**
   * Entry with target's key or the nearest above it, or null.
   */
  public E ceiling(K target) {
    return ceilingImpl(root, target);
  }

  private E ceilingImpl(Node root, K target) {
    if (root == null) {
      return null;
    }

    int index;
    root.startUsingKeys();
    try {

      // The last equal key is used, so any scan for a higher key starts right of the whole run.
      index = binarySearchLast(root, target);
      if (index >= 0) {
        index++;
        if (root.getNode(index) == null) {//root is a leaf
          return root.getEntry(index - 1);
        }
        else {//root is internal node
          // The last equal entry: the one before the first higher entry of the right child.
          Node n[] = new AbstractBTree.Node[]{root};
          int p[] = new int[]{index - 1};
          E e = higherDecIter(n, p, root, target);
          if (e != null) {
            previous(n, p);
          }

          return n[0].getEntry(p[0]);
        }

      }
    }
    finally {
      root.stopUsingKeys();

    }

    index = -(index + 1);
    E rval = ceilingImpl(root.getNode(index), target);

    // Nothing at or above target in the child: the separator after it, if any.
    if (rval == null && index < root.getN()) {
      root.startUsingKeys(index);
      try {
        rval = root.getEntry(index);
      }
      finally {
        root.stopUsingKeys();
      }
    }
    return rval;


  }

  public int ceilingIndex(K target) {
    return ceilingIndexImpl(root, 0, target);
  }

  /**
   * Position version of ceilingImpl; -1 is passed up unchanged rather than offset, so the parent's
   * fallback sees it.
   */
  private int ceilingIndexImpl(Node root, int start, K target) {
    if (root == null) {
      return -1;
    }

    int index;
    root.startUsingKeys();
    try {

      index = binarySearchLast(root, target);

    }
    finally {
      root.stopUsingKeys();

    }

    if (index >= 0) {
      // Leaf test on the child to the right of the match.
      if (root.getNode(index + 1) == null) {//root is a leaf
        return start + computeChildrenTo(root, index);
      }//else internal node
      else {
        Node n[] = new AbstractBTree.Node[]{root};
        int p[] = new int[]{index};
        E e = higherDecIter(n, p, root, target);
        if (e != null) {
          previous(n, p);
        }

        if (n[0] != root) {
          // Child index + 1 starts one past entry index; the walk's entry is counted from there.
          return start + (computeChildrenTo(root, index) + 1 + computeChildrenTo(n[0], p[0], root));

        }
        return start + computeChildrenTo(root, index);

      }

    }

    index = -(index + 1);

    int nstart = computeChildrenTo(root, index - 1);
    if (index > 0) {
      nstart++;
    }
    int rval = ceilingIndexImpl(root.getNode(index), nstart, target);
    // Nothing at or above target in the child: the entry after it, if any.
    if (rval == -1 && index < root.getN()) {
      rval = computeChildrenTo(root, index);
    }
    return rval == -1 ? -1 : start + rval;
  }

  /**
   * Entry just above target in key order, or null.
   */
  public E higher(K target) {
    return higherImpl(root, target);
  }

  /**
   * Mirror of lowerDecIter: steps forward from (n, pos) inside the subtree of stop until a key
   * above target turns up.
   */
  private E higherDecIter(Node[] n, int[] pos, Node stop, K target) {
    Node p = n[0];

    p.startUsingKeys(pos[0]);
    try {
      E e;
      do {

        if (!next(n, pos, stop)) {

          return null;
        }
        if (p != n[0]) {
          p.stopUsingKeys();
          p = n[0];
          p.startUsingKeys(pos[0]);
        }

        e = n[0].getEntry(pos[0]);
      } while (compare(n[0].getKey(pos[0]), target) <= 0);

      return e;
    }
    finally {
      p.stopUsingKeys();
    }

  }

  /**
   * A match is widened to the last equal key; a leaf then answers with the next entry in this
   * node, and an internal node scans the child right of the run before falling back to the entry
   * after the run. An absent key recurses and falls back to the separator after the child.
   */
  private E higherImpl(Node root, K target) {
    if (root == null || root.getN() == 0) {
      return null;
    }

    int index;
    root.startUsingKeys();
    try {

      index = binarySearchLast(root, target);
      if (index >= 0) {
        index++;
        if (root.getNode(index) == null) {//root is a leaf          
          if (index >= root.getN()) {
            return null;
          }
          return root.getEntry(index);
        }
        else {//root is internal node
          Node n[] = new AbstractBTree.Node[]{root};
          int p[] = new int[]{index - 1};
          E e = higherDecIter(n, p, root, target);
          if (e != null) {
            return e;
          }
          if (index >= root.getN()) {
            return null;
          }

          return root.getEntry(index);
        }

      }
    }
    finally {
      root.stopUsingKeys();
    }
    index = -(index + 1);
    E rval = higherImpl(root.getNode(index), target);

    if (rval == null && index < root.getN()) {
      root.startUsingKeys(index);
      try {
        rval = root.getEntry(index);
      }
      finally {
        root.stopUsingKeys();
      }
    }
    return rval;

  }

  public int higherIndex(K target) {
    return higherIndexImpl(root, 0, target);
  }

  /**
   * Position version of higherImpl, counted from start.
   */
  private int higherIndexImpl(Node root, int start, K target) {
    if (root == null) {
      return -1;
    }

    int index;
    root.startUsingKeys();
    try {

      index = binarySearchLast(root, target);

    }
    finally {
      root.stopUsingKeys();

    }


    if (index >= 0) {
      index++;

      if (root.getNode(index) == null) {//root is a leaf
        if (index >= root.getN()) {
          return -1;
        }

        return start + computeChildrenTo(root, index);

      }
      else {//else internal node
        Node n[] = new AbstractBTree.Node[]{root};
        int p[] = new int[]{index - 1};
        E e = higherDecIter(n, p, root, target);
        if (e != null) {
          // Start of child index plus the walk's entry counted from there.
          return start + (computeChildrenTo(root, index) - root.getNodesCount(index) + computeChildrenTo(n[0], p[0], root));
        }
        if (index >= root.getN()) {
          return -1;
        }

        return start + computeChildrenTo(root, index);

      }

    }

    index = -(index + 1);

    int nstart = computeChildrenTo(root, index - 1);
    if (index > 0) {
      nstart++;
    }
    int rval = higherIndexImpl(root.getNode(index), nstart, target);

    // Nothing higher in the child: the entry after it, if any.
    if (rval == -1 && index < root.getN()) {
      rval = computeChildrenTo(root, index);
    }
    return rval == -1 ? -1 : start + rval;
  }

  /**
   * Node factory used by insert, splits and copies; initialize and reconstruct construct Node
   * directly.
   */
  protected Node createNewNode() {
    return new Node();
  }

  /**
   * Locates entry number stop within the subtree of node[0], whose first entry is number start,
   * leaving the node in node[0] and the slot in pos[0]; a number outside the subtree leaves
   * node[0] null. Example: a root with counts 3 and 2 around one entry finds number 3 at the root,
   * slot 0, and number 4 in child 1, slot 0.
   */
  protected void jumpTo(int start, Node[] node, int[] pos, int stop) {
    Node n = node[0];
    if (n == null) {
      return;
    }
    if (stop < start) {//not found: a negative position
      node[0] = null;
      return;
    }
    int count = start;

    for (int i = 0; i < n.getN(); i++) {

      int ncount = count + n.getNodesCount(i);
      // stop lies inside child i.
      if (ncount > stop) {
        node[0] = n.getNode(i);
        if (node[0] == null) {
          node[0] = n;
          pos[0] = i;
          return;
        }
        jumpTo(count, node, pos, stop);
        return;
      }
      else if (ncount == stop) {
        node[0] = n;
        pos[0] = i;
        return;
      }
      count = ncount;

      count++;

    }


    int ncount = count + n.getNodesCount(n.getN());
    // stop lies past the whole subtree.
    if (ncount < stop) {//not found
      node[0] = null;
      pos[0] = N + 1;
    }
    else {
      node[0] = n.getNode(n.getN());
      jumpTo(count, node, pos, stop);
    }
  }

  /**
   * Removes entry number index in key order; throws IllegalArgumentException when there is no such
   * entry.
   */
  public void deleteIndex(int index) {
    Node[] node = new AbstractBTree.Node[]{this.root};
    int[] pos = new int[]{-1};
    jumpTo(0, node, pos, index);
    if (node[0] == null) {
      throw new IllegalArgumentException("Cannot find id");
    }

    deleteIndex(node[0], pos[0]);
  }

  /**
   * Deletes entry pos of n, which may be any node, then repairs upward: each UNDERFLOW is handled
   * by fixUnderflow in the parent, and an emptied root is replaced by its first child. Counts
   * above the last repaired node are recomputed afterwards.
   */
  protected void deleteIndex(Node n, int pos) {
    if (pos < 0 || pos >= n.getN()) {
      throw new IllegalArgumentException();
    }

    // With a non-negative pos the key argument is never read.
    int code = deleteImpl(n, pos, null);//delete entry in node on index pos 

    while (code == UNDERFLOW) {
      Node p = n.getParent();
      if (p != null) {
        int index = p.indexOfNode(n);
        code = fixUnderflow(p, index);

        n = p;
      }
      else {
        Node oldRoot = this.root;
        root = oldRoot.getNode(0);
        if (root != null) {
          root.setParent(null);
        }
        changeRoot(null, root);
        break;
      }

    }

    // The nodes above the last one repaired still count the removed entry.
    for (Node p = n.getParent(); p != null; n = p, p = p.getParent()) {
      p.setNodesCount(p.indexOfNode(n), computeNodeCount(n));
    }
  }

  /**
   * Iterator starting at entry number start; an out-of-range start throws
   * IllegalArgumentException, so even iterator(0) on an empty tree throws.
   */
  public Iterator<E> iterator(int start) {

    Node[] node = new AbstractBTree.Node[]{this.root};
    int[] pos = new int[]{-1};
    jumpTo(0, node, pos, start);
    if (node[0] == null) {
      throw new IllegalArgumentException("Cannot find id");
    }

    return new Iterator<E>() {

      // jumpTo already points at entry start, so the first hasNext() reports it without moving.
      // next() never moves and every later hasNext() advances, so hasNext() must come before each
      // next(). After remove() the same holds for the entry that took the removed one's index.
      boolean first = true;

      @Override
      public boolean hasNext() {
        if (first) {
          first = false;
          return node[0] != null;
        }
        return AbstractBTree.this.next(node, pos);
      }

      @Override
      public E next() {
        // Reads the entry under the cursor without moving; once hasNext() has returned false at
        // the end, the slot is past the node and this throws IllegalStateException.
        if (pos[0] < 0 || pos[0] >= node[0].getN()) {
          throw new IllegalStateException();
        }
        return node[0].getEntry(pos[0]);
      }

      @Override
      public void remove() {
        if (pos[0] < 0) {
          throw new IllegalArgumentException();
        }
        // The entry's number is taken before deletion, since the repair may move entries between
        // nodes.
        int index = computeChildrenTo(node[0], pos[0], null);
        deleteIndex(node[0], pos[0]);

        // The repair may move entries between nodes, so the walk goes on from the index.
        node[0] = root;
        pos[0] = -1;
        // When the last entry was removed, jumpTo finds nothing and the next hasNext() returns
        // false.
        jumpTo(0, node, pos, index);
        first = true;
      }
    };
  }

  /**
   * Replaces the contents with a tree built bottom-up from it: leaves first, then upper levels
   * until one node remains. Entries are placed in the order createEntry(I) returns them, with no
   * comparison, so that order must already be key order; no hooks fire.
   */
  public void initialize(final I it) {

    if (it.size() == 0) {
      root = null;

      return;
    }
    Node[] nodes = createNodesLeaf(N, it);//first(lowest level) nodes created
    while (nodes.length > 1) {
      nodes = createNodes(N, nodes);//all other upper levels
    }
    root = nodes[0];

  }

  /**
   * Same build as initialize(I), with entries made by createEntry(P, index).
   */
  public void initialize(final P values) {

    if (values.length() == 0) {
      root = null;

      return;
    }
    Node[] nodes = createNodesLeaf(N, values);//first(lowest level) nodes created
    while (nodes.length > 1) {
      nodes = createNodes(N, nodes);//all other upper levels
    }
    root = nodes[0];

  }

  /**
   * Cuts the entries into leaves and returns carrier nodes: each carrier holds one separator in
   * slot 0 with a full leaf as child 0, and the last carrier also holds the final leaf as child 1,
   * with n set to 1. A size up to N yields a single leaf instead, which ends the build.
   */
  private Node[] createNodesLeaf(int N, final I it) {
    if (it.size() <= N) { //make only 1 leaf
      Node rval[] = new AbstractBTree.Node[]{new Node()};

      for (int i = 0; i < it.size(); i++) {
        rval[0].entry[i] = createEntry(it);
      }

      rval[0].n = it.size();

      return rval;
    }
    //d - number of records per one leaf and its separator

    int d = N + 1;
    // Smallest leaf size allowed.
    int min = N / 2;

    int last = it.size() % d;//some remainder of elements  
    // A remainder of at least N / 2 entries can be the final leaf as it is.
    if (last >= min) {

      int tlen = (it.size() - last) / d;
      //last = elements at last node

      Node[] rval = new AbstractBTree.Node[tlen];//INIT INTERNAL NODES

      for (int i = 0; i < tlen; i++) {
        Node node = new Node();
        for (int j = 0; j < N; j++) {
          node.entry[j] = createEntry(it);
        }
        node.n = N;

        rval[i] = new Node();
        // The separator is created after its leaf's N entries, keeping creation order equal to key
        // order.
        rval[i].entry[0] = createEntry(it);

        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = N;
      }//end for

      Node node = new Node();
      for (int j = 0; j < last; j++) {
        node.entry[j] = createEntry(it);
      }
      node.n = last;
      // The final leaf hangs as child 1 of the last carrier; N = 4 with 12 entries gives two
      // groups of 4 + 1 and a final leaf of 2.
      rval[tlen - 1].setNode(1, node);
      rval[tlen - 1].nodesCount[1] = last;
      rval[tlen - 1].n = 1;

      return rval;

    }
    else {


      // Too few left for a final leaf: the last full group and the remainder become a leaf of N /
      // 2, a separator and a final leaf of N + last - N / 2 entries.
      int tlen = (it.size() - last) / d;

      Node rval[] = new AbstractBTree.Node[tlen];

      //N+1 keys for nodes

      tlen--;
      for (int i = 0; i < tlen; i++) {
        Node node = new Node();
        for (int j = 0; j < N; j++) {
          node.entry[j] = createEntry(it);
        }
        node.n = N;

        rval[i] = new Node();
        rval[i].entry[0] = createEntry(it);
        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = N;
      }//end for

      Node node = new Node();
      for (int j = 0; j < min; j++) {
        node.entry[j] = createEntry(it);
      }
      node.n = min;
      rval[tlen] = new Node();
      rval[tlen].entry[0] = createEntry(it);
      rval[tlen].setNode(0, node);
      rval[tlen].nodesCount[0] = min;


      node = new Node();
      // Example: N = 4 with 11 entries gives one group of 4 + 1, then a leaf of 2, a separator and
      // a final leaf of 4 + 1 - 2 = 3.
      last = N + last - min;
      for (int j = 0; j < last; j++) {
        node.entry[j] = createEntry(it);
      }
      node.n = last;
      rval[tlen].setNode(1, node);
      rval[tlen].nodesCount[1] = last;
      rval[tlen].n = 1;

      return rval;
    }//end else


  }

  /**
   * Same layout as createNodesLeaf(int, I), drawing entry pos from values with pos counting up
   * from 0.
   */
  private Node[] createNodesLeaf(int N, final P values) {
    if (values.length() <= N) { //make only 1 leaf
      Node rval[] = new AbstractBTree.Node[]{new Node()};

      for (int i = 0; i < values.length(); i++) {
        rval[0].entry[i] = createEntry(values, i);
      }
      rval[0].n = values.length();

      return rval;
    }
    //d - number of records per one leaf and its separator

    int d = N + 1;
    int min = N / 2;

    int last = values.length() % d;//some remainder of elements  
    if (last >= min) {

      int tlen = (values.length() - last) / d;
      //last = elements at last node

      Node[] rval = new AbstractBTree.Node[tlen];//INIT INTERNAL NODES
      int pos = 0;
      for (int i = 0; i < tlen; i++) {
        Node node = new Node();
        for (int j = 0; j < N; j++) {          
          node.entry[j] = createEntry(values, pos++);
        }
        node.n = N;

        rval[i] = new Node();
        rval[i].entry[0] = createEntry(values, pos++);
        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = N;
      }//end for

      Node node = new Node();
      for (int j = 0; j < last; j++) {
        node.entry[j] = createEntry(values, pos++);
      }
      node.n = last;
      rval[tlen - 1].setNode(1, node);
      rval[tlen - 1].nodesCount[1] = last;
      rval[tlen - 1].n = 1;

      return rval;

    }
    else {


      int tlen = (values.length() - last) / d;

      Node rval[] = new AbstractBTree.Node[tlen];
      int pos = 0;
      //N+1 keys for nodes

      tlen--;
      for (int i = 0; i < tlen; i++) {
        Node node = new Node();
        for (int j = 0; j < N; j++) {
          node.entry[j] = createEntry(values, pos++);
        }
        node.n = N;

        rval[i] = new Node();
        rval[i].entry[0] = createEntry(values, pos++);
        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = N;
      }//end for

      Node node = new Node();
      for (int j = 0; j < min; j++) {
        node.entry[j] = createEntry(values, pos++);
      }
      node.n = min;
      rval[tlen] = new Node();
      rval[tlen].entry[0] = createEntry(values, pos++);
      rval[tlen].setNode(0, node);
      rval[tlen].nodesCount[0] = min;


      node = new Node();
      last = N + last - min;
      for (int j = 0; j < last; j++) {
        node.entry[j] = createEntry(values, pos++);
      }
      node.n = last;
      rval[tlen].setNode(1, node);
      rval[tlen].nodesCount[1] = last;
      rval[tlen].n = 1;

      return rval;
    }//end else


  }

  /**
   * Joins one level of carriers into the next. With N carriers or fewer, the first carrier becomes
   * the root and gathers the others' separators and children. Otherwise each group of N + 1
   * carriers becomes one node of N entries, reusing the group's first carrier as that node and its
   * last as the new carrier above it, and the tail is shaped as in createNodesLeaf.
   */
  private Node[] createNodes(int N, Node[] nodes) {
    if (nodes.length <= N) {
      Node root = nodes[0];
      Node[] rval = new AbstractBTree.Node[]{root};



      for (int i = 1; i < nodes.length; i++) {
        root.entry[i] = (E) nodes[i].entry[0];
        root.setNode(i, nodes[i].nodes[0]);
        root.nodesCount[i] = nodes[i].nodesCount[0];
      }

      // The last carrier's child 1 is the final child.
      root.setNode(nodes.length, nodes[nodes.length - 1].nodes[1]);
      root.nodesCount[nodes.length] = nodes[nodes.length - 1].nodesCount[1];


      root.n = nodes.length;

      return rval;
    }

    //d - number of records per one node and its separator

    int d = N + 1;
    int min = N / 2;

    int last = nodes.length % d;//some remainder of elements  
    if (last >= min) {

      int tlen = (nodes.length - last) / d;
      //last = elements at last node

      Node[] rval = new AbstractBTree.Node[tlen];//INIT INTERNAL NODES
      int pos = 0;
      int count = 0;
      for (int i = 0; i < tlen; i++) {

        Node node = nodes[pos++];
        // count sums the new node's subtree: child 0, then each separator and child added.
        count = node.nodesCount[0];
        count++;
        for (int j = 1; j < N; j++) {

          node.entry[j] = (E) nodes[pos].entry[0];
          node.setNode(j, nodes[pos].nodes[0]);
          node.nodesCount[j] = nodes[pos].nodesCount[0];
          pos++;

          count += node.nodesCount[j];
          count++;

        }
        // The group's last carrier gives its child 0 as child N, then becomes the carrier holding
        // the new node.
        node.setNode(N, nodes[pos].nodes[0]);
        node.nodesCount[N] = nodes[pos].nodesCount[0];
        count += node.nodesCount[N];

        node.n = N;

        rval[i] = nodes[pos];
        pos++;
        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = count;
      }//end for

      Node node = nodes[pos++];
      count = node.nodesCount[0];
      count++;
      for (int j = 1; j < last; j++) {
        node.entry[j] = (E) nodes[pos].entry[0];

        node.setNode(j, nodes[pos].nodes[0]);
        node.nodesCount[j] = nodes[pos].nodesCount[0];
        pos++;

        count += node.nodesCount[j];
        count++;
      }
      // pos steps back to the final carrier, whose child 1 is the last child.
      pos--;


      node.setNode(last, nodes[pos].nodes[1]);
      node.nodesCount[last] = nodes[pos].nodesCount[1];
      count += node.nodesCount[last];
      node.n = last;
      rval[tlen - 1].setNode(1, node);
      rval[tlen - 1].nodesCount[1] = count;
      rval[tlen - 1].n = 1;

      return rval;

    }
    else {


      // Short tail: shaped into nodes of N / 2 and N + last - N / 2 entries, as with leaves.
      int tlen = (nodes.length - last) / d;

      Node rval[] = new AbstractBTree.Node[tlen];
      int pos = 0;
      //N+1 keys for nodes

      tlen--;
      for (int i = 0; i < tlen; i++) {

        Node node = nodes[pos++];
        int count = node.nodesCount[0];
        count++;
        for (int j = 1; j < N; j++) {

          node.entry[j] = (E) nodes[pos].entry[0];
          node.setNode(j, nodes[pos].nodes[0]);
          node.nodesCount[j] = nodes[pos].nodesCount[0];
          pos++;

          count += node.nodesCount[j];
          count++;

        }
        node.setNode(N, nodes[pos].nodes[0]);
        node.nodesCount[N] = nodes[pos].nodesCount[0];
        count += node.nodesCount[N];
        node.n = N;
        rval[i] = nodes[pos];
        pos++;
        rval[i].setNode(0, node);
        rval[i].nodesCount[0] = count;

      }//end for

      Node node = nodes[pos++];
      int count = node.nodesCount[0];
      count++;
      for (int j = 1; j < min; j++) {
        node.entry[j] = (E) nodes[pos].entry[0];

        node.setNode(j, nodes[pos].nodes[0]);
        node.nodesCount[j] = nodes[pos].nodesCount[0];
        pos++;

        count += node.nodesCount[j];
        count++;

      }
      node.setNode(min, nodes[pos].nodes[0]);
      node.nodesCount[min] = nodes[pos].nodesCount[0];
      count += node.nodesCount[min];
      node.n = min;
      rval[tlen] = nodes[pos];
      pos++;
      rval[tlen].setNode(0, node);
      rval[tlen].nodesCount[0] = count;

      node = nodes[pos++];
      count = node.nodesCount[0];
      count++;
      last = N + last - min;
      for (int j = 1; j < last; j++) {
        node.entry[j] = (E) nodes[pos].entry[0];

        node.setNode(j, nodes[pos].nodes[0]);
        node.nodesCount[j] = nodes[pos].nodesCount[0];
        pos++;

        count += node.nodesCount[j];
        count++;

      }
      pos--;

      node.setNode(last, nodes[pos].nodes[1]);
      node.nodesCount[last] = nodes[pos].nodesCount[1];
      count += node.nodesCount[last];
      node.n = last;
      rval[tlen].setNode(1, node);
      rval[tlen].nodesCount[1] = count;
      rval[tlen].n = 1;

      return rval;
    }//end else


  }

  /**
   * Rebuilds the tree from print() output. Lines are skipped up to one ending in BEGIN; each later
   * line fills the next node from a breadth-first queue, the order print wrote them, until END or
   * the end of input. A child node is made only where its count is positive, counts are taken from
   * the text, and parent links come from setNode; an empty dump leaves a root node with no
   * entries.
   */
  public void reconstruct(BufferedReader reader, P pad) throws IOException {
    String line;

    line = reader.readLine();

    while (line != null && !line.endsWith("BEGIN")) {
      line = reader.readLine();
    }
    if (line == null) {
      return;
    }
    root = new Node();
    Deque<Node> queue = new LinkedList<>();

    queue.add(root);

    Node p;
    int n;
    int[] pos = new int[1];

    p = queue.poll();


    while (p != null) {
      line = reader.readLine();
      if (line == null || "END".equals(line)) {
        break;
      }

      // 7 skips "Node{N=" to reach the entry count.
      pos[0] = 7;
      n = getInt(line, pos);

      p.n = n;

      for (int i = 0; i < p.n; i++) {
        // Skips the ';' before each child count.
        pos[0]++;
        n = getInt(line, pos);
        p.nodesCount[i] = n;
        if (n > 0) {
          p.setNode(i, new Node());
          queue.add(p.nodes[i]);
        }

        // 11 skips ",Entry{key=" so createEntry starts at the key text.
        pos[0] += 11;
        p.entry[i] = createEntry(line, pos, pad);

        // Together with the step before the next count, this passes two characters, the entry's
        // closing brace and the ';', so createEntry must leave pos[0] on that brace.
        pos[0]++;
      }
      pos[0]++;
      n = getInt(line, pos);
      p.nodesCount[p.n] = n;

      if (n > 0) {
        p.setNode(p.n, new Node());
        queue.add(p.nodes[p.n]);
      }



      p = queue.poll();


    }

  }

  /**
   * Breadth-first structure check: returns false with a message in sb at the first root with a
   * parent, node without entries, null entry, node mixing null and set child slots, child whose
   * parent link is not this node, or node reached twice. Key order and nodesCount values are not
   * checked.
   */
  public boolean check(StringBuilder sb) {
    if (root == null) {
      return true;
    }

    if (root.parent != null) {
      sb.append("Root has parent");
      return false;
    }

    if (root.n == 0) {
      return true;
    }

    Set<Node> used = new HashSet<>();

    Deque<Node> queue = new LinkedList<>();
    Node p;
    queue.add(root);
    used.add(root);
    p = queue.poll();
    while (p != null) {
      if (p.n == 0) {
        sb.append("Empty element");
        return false;
      }

      for (int i = 0; i < p.n; i++) {
        if (p.entry[i] == null) {
          sb.append("There is null entry " + p);
          return false;
        }
      }

      for (int i = 0; i < p.n + 1; i++) {
        // A node is a leaf when child 0 is null; then all its child slots 0 to n must be null,
        // otherwise all must be set.
        if (p.nodes[i] == null && p.nodes[0] != null) {
          sb.append("Non null nodes in leaf ").append(i).append(" -> ").append(p);
          return false;
        }
        else if (p.nodes[i] != null && p.nodes[0] == null) {
          sb.append("Null nodes in non-leaf ").append(i).append(" -> ").append(p);
          return false;
        }
        else if (p.nodes[i] != null && p.nodes[i].parent != p) {
          sb.append("Wrong parrent ").append(i).append(" -> ").append(p);
          return false;
        }
        else if (p.nodes[i] != null) {
          // A node reached twice means two parents share it.
          if (used.contains(p.nodes[i])) {
            sb.append("Cycle dependency ").append(i).append(" -> ").append(p);
            return false;
          }
          used.add(p.nodes[i]);
          queue.add(p.nodes[i]);
        }
      }

      p = queue.poll();
    }
    return true;
  }

  /**
   * Let subclasses read or swap the Key object that Node.getKey and Entry.toString read.
   */
  protected Key<K, E> getEntryKey(E e){
    return e.key;
  }
  
  protected void setEntryKey(E e, Key<K, E> key){
    e.key = key;
  }

  /**
   * Dumps BEGIN, then one Node.toString line per node in breadth-first order, then END; an empty
   * tree prints only BEGIN and END.
   */
  public String print() {

    StringBuilder sb = new StringBuilder("BEGIN\n");

    //print the nodes            
    Deque<Node> tovisit = new LinkedList<>();

    if (root != null) {
      tovisit.add(root);

      Node p = tovisit.poll();
      while (p != null) {
        sb.append(p).append("\n");

        // Leaf children are null, so only real nodes are queued.
        if (p.n > 0) {

          for (int i = 0; i < p.n + 1; i++) {
            if (p.nodes[i] != null) {
              tovisit.add(p.nodes[i]);
            }
          }

        }


        p = tovisit.poll();
      }//while

    }//end iff root is null
    sb.append("END");

    return sb.toString();
  }

    /**
     * Retrieve first integer value from string. Move current position to next
     * symbol from last digit
     *
     * @param s
     * @param pos - array containing one int position(increased after process)
     * @return parsed value
     */
    static int getInt(String s, int[] pos) {
        int value = 0;


        // Reads an optional minus sign and then decimal digits; the digits must be followed by
        // another character in s, as the loop stops only at a non-digit. Example: "-12;" from 0
        // yields -12 with pos[0] left on ';' at 3.
        boolean minus = s.charAt(pos[0]) == '-';
        if (minus) {
            pos[0]++;
        }

        while (Character.isDigit(s.charAt(pos[0]))) {
            value *= 10;
            value += Character.digit(s.charAt(pos[0]++), 10);
        }

        if (minus) {
            value = -value;
        }

        return value;
    }

}
