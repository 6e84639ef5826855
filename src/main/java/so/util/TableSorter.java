/*
 * Wraps a TableModel and shows its rows through indexes, a permutation of model row numbers: row r
 * here is model row indexes[r]. sort() reorders that array by the sorting columns, and the
 * ascending flag flips the whole result. A change in the wrapped model reaches tableChanged, which
 * rebuilds the permutation, sorts again when sorting is on, and passes the event on. Cell reads,
 * writes and editability go to the model through the permutation, while column data is forwarded
 * unchanged.
 */
package so.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another TableModel in the order of its sorting columns: the first column
 * decides, each later one breaks the ties of the one before.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    private static final long serialVersionUID = 1L;

    private final TableModel model;
    /**
     * Replaced by reallocateIndexes in the constructor; its length is this model's row count.
     */
    private Integer[] indexes = new Integer[0];
    /**
     * Columns in priority order; a column added twice just compares again.
     */
    private final List<Integer> sortingColumns = new ArrayList<Integer>();
    /**
     * Only tableChanged reads this, testing it against -1; sort itself ignores it.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    public TableSorter() {
        this(new DefaultTableModel());
    }

    public TableSorter(TableModel model) {
        this.model = model;
        // The model holds this sorter as a listener from here on, and its events come back through
        // tableChanged.
        model.addTableModelListener(this);
        reallocateIndexes();
    }

    public void addSortingColumn(int column) {
        sortingColumns.add(column);
    }

    public void clearSortingColumn() {
        sortingColumns.clear();
    }

    public int[] getSortingColumns() {
        int[] columns = new int[sortingColumns.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = sortingColumns.get(i);
        }
        return columns;
    }

    /**
     * Hook for subclasses; no column is excluded here.
     */
    protected boolean isExcludedColumn(int column) {
        return false;
    }

    /**
     * Puts the rows back in model order.
     */
    public void reallocateIndexes() {
        // A fresh array sized to the model's current row count, so any previous order is lost.
        indexes = new Integer[model.getRowCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
    }

    public void sort(Object sender) {
        // Arrays.sort on objects is stable, so rows that tie on every column keep their order in
        // the array, which after reallocateIndexes is model order.
        Arrays.sort(indexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer row1, Integer row2) {
                for (int column : sortingColumns) {
                    int result = compareRowsByColumn(row1, row2, column);
                    if (result != 0) {
                        // Descending negates each deciding result. Example: rows 3 and 5 holding 1
                        // and 2 compare as -1, negated to 1, so row 5 comes first.
                        return ascending ? result : -result;
                    }
                }
                return 0;
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compareRowsByColumn(int row1, int row2, int column) {
        Object o1 = model.getValueAt(row1, column);
        Object o2 = model.getValueAt(row2, column);
        // A null sorts before any value; two nulls tie.
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        // The declared column class picks the comparison, not the values' runtime class. Numbers
        // compare as double, so Integer 2 against Long 10 is Double.compare(2.0, 10.0), giving -1.
        Class<?> type = model.getColumnClass(column);
        if (Number.class.isAssignableFrom(type)) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        } else if (Date.class.isAssignableFrom(type)) {
            return ((Date) o1).compareTo((Date) o2);
        } else if (type == Boolean.class) {
            return ((Boolean) o1).compareTo((Boolean) o2);
        } else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }

    /**
     * Records the column and direction. Which columns sort is set only through addSortingColumn;
     * the column here only switches the resort in tableChanged on or off.
     */
    public void setSortParams(int column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * A change of the wrapped model rebuilds the index and sorts again, unless the sort column is
     * -1 (model order); the event is then passed on to this model's listeners.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        // An event whose source is this sorter is passed on without a rebuild.
        if (e.getSource() != this) {
            // The rebuild first resets to model order, so rows the model added or removed are
            // counted before any resort.
            reallocateIndexes();
            if (!sortingColumns.isEmpty() && sortColumn != -1) {
                sort(this);
            }
        }
        fireTableChanged(e);
    }

    @Override
    public int getRowCount() {
        return indexes.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // View rows map through indexes to model rows; a row at or past the row count throws
        // ArrayIndexOutOfBoundsException.
        return model.isCellEditable(indexes[row], column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(indexes[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, indexes[row], column);
    }
}
