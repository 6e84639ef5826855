/*
 * Adds to TableSorter public access to its list of sort columns, and a one-call sort that orders
 * by a chosen column first and by all other columns as tie-breakers.
 */
package so.util;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class TableSorterMultipleColumns extends TableSorter {

    private static final long serialVersionUID = -4308785772622209790L;

    public TableSorterMultipleColumns() {
        super();
    }

    public TableSorterMultipleColumns(TableModel model) {
        super(model);
    }

    public void addSortingColumn(int i) {
        super.addSortingColumn(i);
    }

    public void cleanSortingColumns() {
        super.clearSortingColumn();
    }

    public int[] getSortingColumns() {
        return super.getSortingColumns();
    }

    /**
     * @param primaryIndex primary index into sort
     * @return true when the organization was successfull, false in other cases
     */
    public boolean sortByAllColumns(int primaryIndex) {
        // Refused before any sort state changes.
        if (isExcludedColumn(primaryIndex)) {
            return false;
        }
        if (primaryIndex == -1) {
            reallocateIndexes();
        } else {
            super.clearSortingColumn();
            super.addSortingColumn(primaryIndex);
            // Example: with four columns and primary 2, the sort keys are 2, 0, 1, 3.
            for (int i = 0; i < this.getColumnCount(); i++) {
                if (i != primaryIndex) {
                    this.addSortingColumn(i);
                }
            }
            this.sort(this);
        }
        // Sort parameters are recorded and a whole-table change event is fired in both branches,
        // -1 included.
        setSortParams(primaryIndex, isAscending());
        super.tableChanged(new TableModelEvent(this));
        return true;
    }
}
