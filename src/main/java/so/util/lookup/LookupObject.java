/*
 * Row-and-column table with value lookups by column; the sorter treats -1 from firstIndexOf as no
 * further match.
 */
package so.util.lookup;

public abstract interface LookupObject {
	public abstract int getRowCount();

	public abstract Object getValueAt(int rowIndex, int columnIndex);

	public abstract int indexOf(Object value, int column);

	public abstract int firstIndexOf(Object value, int column);

	public abstract int firstIndexOf(Object value, int column, int from);

	public abstract int whereInsert(Object value, int column);
}
