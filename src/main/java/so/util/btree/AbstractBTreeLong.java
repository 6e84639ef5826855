/*
 * Specializes the generic B-tree for entries that carry a primitive long value beside their key,
 * in the same way as the int variant. A PadLong gives one offset that is subtracted from copied
 * values, PadLongs feeds initialize from a long array, and SubsLong maps each value to a
 * replacement. Each createEntry overload builds an EntryLongImpl. The key is copied either by
 * rebuilding a KeyImpl or through cloneKey, and when there is no key it comes from
 * createCachedKey, which runs again in startUsing.
 */
package so.util.btree;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Comparator;

public abstract class AbstractBTreeLong<K> extends AbstractBTree<K, AbstractBTreeLong.EntryLong<K>, SubsLong, AbstractBTreeLong.PadLong, AbstractBTreeLong.LongIterator> {
	public interface LongIterator extends TreeIterator {

		long next();
		long current();
	}
	
	protected static class PadLong implements Pad {
		private final long pad;

		PadLong(final long pad) {
			this.pad = pad;
		}
		@Override
		public int length() {
			return 1;
		}
		long get(final int pos) {
			if (pos == 0)
				return pad;
			throw new IllegalArgumentException("pos = " + pos);
		}
	}

	/**
	 * The pad value passed to super is a dummy 0; length and get are both served by the array, and
	 * get(pos) throws if pos is outside it.
	 */
	private static class PadLongs extends PadLong {
		private final long[] values;
		PadLongs(final long[] values) {
			super(0);
			this.values = values;
		}
		@Override
		public int length() {
			return values.length;
		}
		@Override
		long get(final int pos) {
			return values[pos];
		}
	}

	private class LongTreeIterator extends TreeIteratorImpl implements LongIterator {
		/**
		 * The value from the last next(); current() hides the -1 starting placeholder until
		 * hasCurrent() is true.
		 */
		private long current = -1;

		@Override
		public long next() {
			current = nextEntry().val;
			return current;
		}
		@Override
		public long current() {
			if (hasCurrent())
				return current;
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	protected abstract Key<K, EntryLong<K>> createCachedKey(final Key<K, EntryLong<K>> oldKey, final long val);
	protected abstract Key<K, EntryLong<K>> createCachedKey(final long val);
	protected abstract Key<K, EntryLong<K>> cloneKey(final Key<K, EntryLong<K>> oldKey, final long val);

	public AbstractBTreeLong(final int N) {
		this(N, null);
	}
	@SuppressWarnings("unchecked")
	public AbstractBTreeLong(final int N, final Comparator<K> comparator) {
		super(N, (Class<EntryLong<K>>) (Class) EntryLong.class, comparator);
	}
	public LongIterator valueIterator() {
		return new LongTreeIterator();
	}
	@Override
	protected EntryLong<K> createEntry(final EntryLong<K> e) {
		return createEntry(e.key, e.val);
	}
	@Override
	protected EntryLong<K> createEntry(final EntryLong<K> e, final PadLong pad) {
		// For example, val 100 with pad 40 yields 60; the long subtraction wraps on overflow.
		long val = e.val - pad.pad;
		return createEntry(e.key, val);
	}
	@Override
	protected EntryLong<K> createEntry(final EntryLong<K> e, final SubsLong subs) {
		long val = subs.get(e.val);
		return createEntry(e.key, val);
	}
	@Override
	protected EntryLong<K> createEntry(final LongIterator it) {
		return makeEntry(it.next());
	}
	@Override
	protected EntryLong<K> createEntry(final PadLong pad, final int index) {
		return makeEntry(pad.get(index));
	}
	@Override
	protected EntryLong<K> createEntry(final String s, final int[] pos, final PadLong pad) {
		getInt(s, pos);
		throw new UnsupportedOperationException();
	}
	protected EntryLong<K> makeEntry(final long val) {
		return new EntryLongImpl(val);
	}
	protected EntryLong<K> makeEntry(final K key, final long val) {
		return new EntryLongImpl(key, val);
	}
	public void addAll(final AbstractBTreeLong<K> tree, final long pad) {
		addAll(tree, new PadLong(pad));
	}
	public void copyTo(final AbstractBTreeLong<K> tree, final long pad) {
		copyTo(tree, new PadLong(pad));
	}
	/**
	 * A KeyImpl is rebuilt from its resolved key; other keys are cloned by the subclass with the
	 * possibly changed value.
	 */
	private EntryLong<K> createEntry(Key<K, EntryLong<K>> key, final long val) {
		if (key instanceof KeyImpl)
			key = new KeyImpl<>(key.get(null, null));
		else
			key = cloneKey(key, val);
		EntryLong<K> e = makeEntry(val);
		e.key = key;
		return e;
	}

	public void insert(final K key, final long val) {
		insert(makeEntry(key, val));
	}

	public void initialize(final long[] values) {
		initialize(new PadLongs(values));
	}

	public void reconstruct(final BufferedReader reader, final long val) throws IOException {
		// The long is passed through unchanged, unlike the int tree, which narrows it.
		reconstruct(reader, new PadLong(val));
	}

	protected class EntryLongImpl extends EntryLong<K> {

		protected EntryLongImpl(final K key, final long val) {
			super(key, val);
		}
		protected EntryLongImpl(final long val) {
			// The key comes from the value alone; val can be set only after the super call.
			super(createCachedKey(val));
			this.val = val;
		}
		@Override
		protected void startUsingImpl() {
			this.key = createCachedKey(key, val);
		}
	}
	/**
	 * Equality and hash use val only, never the key.
	 */
	public abstract static class EntryLong<K> extends Entry<K, EntryLong<K> > {
		long val;

		public EntryLong(final K key, final long val) {
			super(key);
			this.val = val;
		}
		public EntryLong(final Key<K, EntryLong<K>> key) {
			super(key);
		}

		protected abstract void startUsingImpl();

		@Override
		public K getKey() {
			return key.get(null, this);
		}
		public long getValue() {
			return val;
		}
		@Override
		protected int hashCodeImpl() {
			int hash = 5;
			// Adds the low and high 32-bit halves. For 1L<<32 that is 295+0+1 = 296, and for -1
			// both halves are -1, giving 293.
			hash = 59 * hash + (int)(val & 0xffffffffL) + (int)((val >> 32) & 0xffffffffL);
			return hash;
		}
		@Override
		protected boolean equalsImpl(EntryLong<K> other) {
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
