/*
 * Specializes the generic B-tree for entries that carry a primitive int value beside their key.
 * Bulk operations of the base tree get values from a Pad, which is either a single offset (PadInt)
 * or a whole array (PadInts), or from a SubsInt mapping, and the createEntry overloads turn each
 * source into a fresh EntryIntImpl. Keys of copied entries are duplicated: KeyImpl keys are
 * rebuilt from the object they resolve to, and any other key goes through the subclass's cloneKey.
 * Value-only entries get their key from createCachedKey, and get it again when startUsing runs.
 */
package so.util.btree;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Comparator;

public abstract class AbstractBTreeInt<K>
		extends
		AbstractBTree<K, AbstractBTreeInt.EntryInt<K>, SubsInt, AbstractBTreeInt.PadInt, AbstractBTreeInt.IntIterator> {

	public interface IntIterator extends TreeIterator {

		int next();
		int current();
	}
	
	protected static class PadInt implements Pad {
		private final int pad;

		PadInt(final int pad) {
			this.pad = pad;
		}
		@Override
		public int length() {
			return 1;
		}
		int get(final int pos) {
			if (pos == 0)
				return pad;
			throw new IllegalArgumentException("pos = " + pos);
		}
	}

	/**
	 * Array-backed pad: length is the array length and get(pos) reads values[pos], so the
	 * inherited pad value 0 is never returned through get.
	 */
	private static class PadInts extends PadInt {
		private final int[] values;
		PadInts(final int[] values) {
			super(0);
			this.values = values;
		}
		@Override
		public int length() {
			return values.length;
		}
		@Override
		int get(final int pos) {
			return values[pos];
		}
	}

	private class IntTreeIterator extends TreeIteratorImpl implements IntIterator {
		/**
		 * Holds the value from the latest next(); -1 is only a starting placeholder, because
		 * current() will not return anything until hasCurrent() is true.
		 */
		private int current = -1;

		@Override
		public int next() {
			current = nextEntry().val;
			return current;
		}
		@Override
		public int current() {
			if (hasCurrent())
				return current;
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	
	protected abstract Key<K, EntryInt<K>> createCachedKey(final Key<K, EntryInt<K>> oldKey, final int val);
	protected abstract Key<K, EntryInt<K>> createCachedKey(final int val);
	protected abstract Key<K, EntryInt<K>> cloneKey(final Key<K, EntryInt<K>> oldKey, final int val);
	
	public AbstractBTreeInt(final int N) {
		this(N, null);
	}
	@SuppressWarnings("unchecked")
	public AbstractBTreeInt(final int N, final Comparator<K> comparator) {
		super(N, (Class<EntryInt<K>>) (Class) EntryInt.class, comparator);
	}
	public IntIterator valueIterator() {
		return new IntTreeIterator();
	}
	@Override
	protected EntryInt<K> createEntry(final EntryInt<K> e) {
		return createEntry(e.key, e.val);
	}
	@Override
	protected EntryInt<K> createEntry(final EntryInt<K> e, final PadInt pad) {
		// Subtracts the offset from the copied value; for example, val 10 with pad 3 gives an
		// entry holding 7. The int subtraction wraps on overflow.
		final int val = e.val - pad.pad;
		return createEntry(e.key, val);
	}
	@Override
	protected EntryInt<K> createEntry(final EntryInt<K> e, final SubsInt subs) {
		// Keeps the key but replaces the value with whatever the SubsInt maps it to.
		final int val = subs.get(e.val);
		return createEntry(e.key, val);
	}
	@Override
	protected EntryInt<K> createEntry(final IntIterator it) {
		return makeEntry(it.next());
	}
	@Override
	protected EntryInt<K> createEntry(final PadInt pad, final int index) {
		return makeEntry(pad.get(index));
	}
	@Override
	protected EntryInt<K> createEntry(final String s, final int[] pos, final PadInt pad) {
		getInt(s, pos);
		throw new UnsupportedOperationException();
	}
	protected EntryInt<K> makeEntry(final int val) {
		return new EntryIntImpl(val);
	}
	protected EntryInt<K> makeEntry(final K key, final int val) {
		return new EntryIntImpl(key, val);
	}
	public void addAll(final AbstractBTreeInt<K> tree, final int pad) {
		addAll(tree, new PadInt(pad));
	}
	public void copyTo(final AbstractBTreeInt<K> tree, final int pad) {
		copyTo(tree, new PadInt(pad));
	}
	/**
	 * A KeyImpl is rebuilt from the key object it resolves to, so the copy does not share the
	 * KeyImpl instance. Other key types go to cloneKey with the new value, which may differ from
	 * the old one after padding or substitution.
	 */
	protected EntryInt<K> createEntry(Key<K, EntryInt<K>> key, final int val) {
		if (key instanceof KeyImpl)
			key = new KeyImpl<>(key.get(null, null));
		else
			key = cloneKey(key, val);
		final EntryInt<K> e = makeEntry(val);
		e.key = key;
		return e;
	}

	public void insert(final K key, final int val) {
		insert(makeEntry(key, val));
	}

	public void initialize(final int[] values) {
		initialize(new PadInts(values));
	}

	public void reconstruct(final BufferedReader reader, final long val) throws IOException {
		// The long is narrowed to int, which keeps only its low 32 bits.
		reconstruct(reader, new PadInt((int) val));
	}

	protected class EntryIntImpl extends EntryInt<K> {

		protected EntryIntImpl(final K key, final int val) {
			super(key, val);
		}
		
		protected EntryIntImpl(final int val) {
			// The cached key is built from the value before val is assigned, because the super
			// call has to come first.
			super(createCachedKey(val));
			this.val = val;
		}

		@Override
		protected void startUsingImpl() {
			// Rebuilds the key from the current key and value each time the entry starts being
			// used.
			key = createCachedKey(key, val);
		}
	}
	
	/**
	 * Equality and hash look only at val, so two entries with equal values match even when their
	 * keys differ.
	 */
	public abstract static class EntryInt<K> extends Entry<K, EntryInt<K>> {

		protected abstract void startUsingImpl();

		int val;

		protected EntryInt(final K key, final int val) {
			super(key);
			this.val = val;
		}

		protected EntryInt(final Key<K, EntryInt<K>> key) {
			super(key);
		}

		@Override
		public K getKey() {
			return key.get(null, this);
		}
		public int getValue() {
			return val;
		}
		@Override
		protected int hashCodeImpl() {
			// Example: val 7 gives 59*5+7 = 302.
			int hash = 5;
			hash = 59 * hash + val;
			return hash;
		}
		@Override
		protected boolean equalsImpl(final EntryInt<K> other) {
			return val == other.val;
		}
		@Override
		public String toString() {
			return "Entry{key=" + key + ",val=" + val + '}';
		}
		@Override
		protected void remove() {
			// nothing to do
		}
		@Override
		protected void startUsing() {
			startUsingImpl();
		}
	}
}
