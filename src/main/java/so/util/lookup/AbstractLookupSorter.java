/*
 * Builds a view of the delegate sorted on one column: init() reads that column for each delegate
 * row, orders the rows in a TreeSet and publishes indexes and backIndexes. getValueAt reads
 * through indexes and reruns init whenever the delegate's row count no longer matches. The lookups
 * ask the delegate and translate its row through backIndexes. Subclasses supply the delegate and
 * must call init().
 */
package so.util.lookup;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Read-only view of the delegate ordered by one column. indexes maps a view row to a delegate
 * row; backIndexes maps a delegate row to its view row.
 */
public abstract class AbstractLookupSorter<D extends LookupObject> implements LookupObject {

	private static final NilComparator NIL_AT_BEGINNING = new NilAtBeginning();

	private static final NilComparator NIL_END = new NilEnd();

	private static final Comparator<Item> COMP_NIL_BEGINNING = new Sorter(NIL_AT_BEGINNING);

	private static final Comparator<Item> COMP_NIL_END = new Sorter(NIL_END);

	private final int sortColumn;

	private final boolean nilAtBeginning;

	/**
	 * Counts init() runs; starting at Integer.MAX_VALUE, the first increment wraps to
	 * Integer.MIN_VALUE, which the compare-and-set handles like any other value.
	 */
	private final AtomicInteger state = new AtomicInteger(Integer.MAX_VALUE);

	private final AtomicReference<int[]> indexes = new AtomicReference<>(null);

	private final AtomicReference<int[]> backIndexes = new AtomicReference<>(null);

	protected AbstractLookupSorter(int sortColumn, boolean nilAtBeginning) {
		this.sortColumn = sortColumn;
		this.nilAtBeginning = nilAtBeginning;
	}

	protected abstract void initListeners();

	protected abstract D getDelegate();

	/**
	 * Rebuilds both maps. They are published only if no other init() started meanwhile and
	 * indexes still holds the array read at the start; otherwise this run's result is dropped.
	 */
	protected final void init() {
		int s = state.incrementAndGet();
		int[] oldIdx = indexes.get();
		// Sorter never returns 0 for two different rows, so duplicate values still keep one Item
		// per row.
		SortedSet<Item> sort = new TreeSet<>(nilAtBeginning ? COMP_NIL_BEGINNING : COMP_NIL_END);
		D delegate = getDelegate();
		for (int row = 0; row < delegate.getRowCount(); row++) {
			Object val = delegate.getValueAt(row, sortColumn);
			sort.add(new Item(row, val));
		}
		// Example: values b, null, a in rows 0, 1, 2 with nil at beginning sort as rows 1, 2, 0,
		// giving indexes [1, 2, 0] and backIndexes [2, 0, 1].
		int[] idx = new int[sort.size()];
		int[] bidx = new int[sort.size()];
		int pos = 0;
		for (Item item : sort) {
			bidx[item.index] = pos;
			idx[(pos++)] = item.index;
			item.index = (pos - 1);
		}
		// Moves s to s+1 only if no other init() incremented the counter since this run began.
		if (state.compareAndSet(s, s + 1)) {
			if (indexes.compareAndSet(oldIdx, idx)) {
				backIndexes.set(bidx);
			}
		}
		sort.clear();
	}

	/**
	 * Gives -1 with no maps, an empty table or a negative delegate row such as no match; rows past
	 * the end map to the last entry.
	 */
	protected int convertBackIndex(int pos) {
		int[] idx = backIndexes.get();
		if ((idx == null) || (pos < 0) || (idx.length == 0)) return -1;
		if (pos < idx.length) return idx[pos];
		return idx[(idx.length - 1)];
	}

	public int indexOf(Object value, int column) {
		LookupObject delegate = getDelegate();
		return convertBackIndex(delegate.indexOf(value, column));
	}

	public int firstIndexOf(Object value, int column) {
		LookupObject delegate = getDelegate();
		return convertBackIndex(delegate.firstIndexOf(value, column));
	}

	/**
	 * from is a view row. The delegate finds its matches in its own row order, so the nearest one
	 * at or after from in the view is kept.
	 */
	public int firstIndexOf(Object value, int column, int from) {
		LookupObject delegate = getDelegate();
		int rval = -1;
		// All delegate matches are scanned, since a later delegate row can come earlier in the
		// view.
		for (int row = delegate.firstIndexOf(value, column, 0); row != -1; row = delegate.firstIndexOf(value, column, row + 1)) {
			int pos = convertBackIndex(row);
			if (pos >= from && (rval == -1 || pos < rval)) rval = pos;
		}
		return rval;
	}

	@Override
	public int whereInsert(Object value, int column) {
		LookupObject delegate = getDelegate();
		// An insertion point equal to the row count is past the array, so it maps to the last
		// entry of backIndexes.
		return convertBackIndex(delegate.whereInsert(value, column));
	}

	public boolean isReady() {
		return backIndexes.get() != null;
	}

	public int getSortedColumn() {
		return this.sortColumn;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		LookupObject delegate = getDelegate();
		int[] idx = indexes.get();
		int len = delegate.getRowCount();
		// A missing map for a non-empty delegate, or one sized for another row count, triggers a
		// rebuild and a retry.
		if (((idx != null) && (idx.length != len)) || ((idx == null) && (len > 0))) {
			init();
			return getValueAt(rowIndex, columnIndex);
		}
		if (idx == null) return null;
		// rowIndex is a view row; the delegate is read at the row that indexes maps it to.
		return delegate.getValueAt(idx[rowIndex], columnIndex);
	}

	/**
	 * Pairs a delegate row with its sort-column value; init() rewrites index to the view row after
	 * sorting.
	 */
	private static class Item {
		private int index;
		private final Object val;

		Item(int index, Object val) {
			this.index = index;
			this.val = val;
		}
	}

	private static class ItemComparator implements Comparator<AbstractLookupSorter.Item> {
		private final NilComparator nilComparator;

		ItemComparator(NilComparator nilComparator) {
			this.nilComparator = nilComparator;
		}

		public final int compare(AbstractLookupSorter.Item o1, AbstractLookupSorter.Item o2) {
			if ((o1.index == -1) || (o2.index == -1)) {
				if (o1 == o2) return 0;
				if ((o1.val == null) && (o2.val == null)) return 0;
				if ((o1.val != null) && (o2.val != null)) {
					if ((o1.val instanceof Comparable)) {
						return ((Comparable) o1.val).compareTo(o2.val);
					}
					if ((o2.val instanceof Comparable)) {
						return -1 * ((Comparable) o2.val).compareTo(o1.val);
					}
					return o1.index < o2.index ? -1 : 1;
				}
				return this.nilComparator.compareNil(o1, o2);
			}
			return o1.index < o2.index ? -1 : o1.index == o2.index ? 0 : 1;
		}
	}

	private static class Sorter implements Comparator<AbstractLookupSorter.Item> {
		private final AbstractLookupSorter.NilComparator nilComparator;

		Sorter(AbstractLookupSorter.NilComparator nilComparator) {
			this.nilComparator = nilComparator;
		}

		/**
		 * Orders by value, breaking ties and non-comparable pairs by delegate row; two nulls go by
		 * row, a single null goes to the NilComparator, and only the same Item or equal indexes
		 * give 0.
		 */
		public final int compare(AbstractLookupSorter.Item o1, AbstractLookupSorter.Item o2) {
			if ((o1 != o2) && (o1.index != o2.index)) {
				if ((o1.val == null) && (o2.val == null)) return o1.index < o2.index ? -1 : 1;
				if ((o1.val != null) && (o2.val != null)) {
					int rval;
					if ((o1.val instanceof Comparable)) {
						rval = ((Comparable) o1.val).compareTo(o2.val);
						if (rval == 0) {
							rval = o1.index < o2.index ? -1 : 1;
						}
						return rval;
					}
					if ((o2.val instanceof Comparable)) {
						rval = -1 * ((Comparable) o2.val).compareTo(o1.val);
						if (rval == 0) {
							rval = o1.index < o2.index ? -1 : 1;
						}
						return rval;
					}
					return o1.index < o2.index ? -1 : 1;
				}
				return this.nilComparator.compareNil(o1, o2);
			}
			return 0;
		}
	}

	/**
	 * Used only when exactly one value is null; this one puts the null first, while NilEnd puts it
	 * last.
	 */
	private static class NilAtBeginning implements AbstractLookupSorter.NilComparator {
		public int compareNil(AbstractLookupSorter.Item o1, AbstractLookupSorter.Item o2) {
			return o1.val == null ? -1 : 1;
		}
	}

	private static class NilEnd implements AbstractLookupSorter.NilComparator {
		public int compareNil(AbstractLookupSorter.Item o1, AbstractLookupSorter.Item o2) {
			return o1.val == null ? 1 : -1;
		}
	}

	private static abstract interface NilComparator {
		public abstract int compareNil(AbstractLookupSorter.Item o1, AbstractLookupSorter.Item o2);
	}
}
