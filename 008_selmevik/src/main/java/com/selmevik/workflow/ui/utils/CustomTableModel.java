/*
 * Table model over a caller-supplied list of row arrays, with per-column editability and optional
 * fixed column classes. Each edit or row move changes that list in place and then calls the
 * TableChangedCallback, so the owner can mark its state modified. Most structural changes also
 * fire a full data-changed event to the table. The list passed in is the one edited, so the caller
 * sees every change.
 */
package com.selmevik.workflow.ui.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class CustomTableModel extends AbstractTableModel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomTableModel.class);

    /**
     * Indexed by column; a missing or null entry makes that column read-only.
     */
    private List<Boolean> columnsEditable;
    private List<Object[]> data;
    private List<String> columnNames;
    /**
     * Column index to class; a column not in the map takes the class of its value in the first
     * row.
     */
    private Map<Integer, Class> columnClasses;
    private TableChangedCallback callback;

    public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback, List<Boolean> columnsEditable) {
        // Explicit editability with no fixed column classes.
        this(columnNames, data, callback, columnsEditable, new HashMap<>());
    }

    public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback, List<Boolean> columnsEditable, Map<Integer, Class> columnClasses) {
        this.columnNames = columnNames;
        this.data = data;
        this.callback = callback;
        this.columnsEditable = columnsEditable;
        this.columnClasses = columnClasses;
    }

    public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback) {
        this(columnNames, data, callback, new HashMap<>());
    }

    public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback, Map<Integer, Class> columnClasses) {
        this.columnNames = columnNames;
        this.data = data;
        this.callback = callback;
        // Every column starts editable, with one flag per column name.
        this.columnsEditable = new ArrayList<>();

        for (int i = 0; i < columnNames.size(); i++) {
            this.columnsEditable.add(Boolean.valueOf(true));
        }

        this.columnClasses = columnClasses;
    }

    public void moveRowToBottom(int rowIndex) {
        Object[] row = this.data.get(rowIndex);

        this.data.remove(rowIndex);
        this.data.add(row);

        // A full data-changed event, which a JTable answers by clearing its selection;
        // setSelectedRows can restore it afterwards.
        fireTableDataChanged();

        this.callback.valueModified();
    }

    public void moveRowDown(int rowIndex, boolean resetSelection) {
        // The last row cannot move down: with 5 rows, index 4 returns with no change and no
        // callback.
        if (rowIndex >= this.data.size() - 1) {
            return;
        }

        Object[] row = this.data.get(rowIndex);

        this.data.remove(rowIndex);
        this.data.add(rowIndex + 1, row);

        // With resetSelection false no model event is fired for the move, which keeps the table's
        // selection as it was.
        if (resetSelection) {
            fireTableDataChanged();
        }

        this.callback.valueModified();
    }

    public void moveRowUp(int rowIndex, boolean resetSelection) {
        if (rowIndex == 0) {
            return;
        }

        Object[] row = this.data.get(rowIndex);

        this.data.remove(rowIndex);
        this.data.add(rowIndex - 1, row);

        // As in moveRowDown, only resetSelection true fires the full data-changed event that
        // clears the selection.
        if (resetSelection) {
            fireTableDataChanged();
        }

        this.callback.valueModified();
    }

    public void moveRowToTop(int rowIndex) {
        Object[] row = this.data.get(rowIndex);

        this.data.remove(rowIndex);
        this.data.add(0, row);

        fireTableDataChanged();

        this.callback.valueModified();
    }

    public void setSelectedRows(int[] positions, JTable table) {
        // Positions are table row indexes; each adds a one-row interval to the cleared selection,
        // so {0, 2} selects rows 0 and 2 only.
        table.clearSelection();
        for (int position : positions) {
            table.addRowSelectionInterval(position, position);
        }
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object previousValue = this.data.get(rowIndex)[columnIndex];
        // Only a differing value is written and reported; a null previous value always counts as a
        // change, even when aValue is null. Only the callback runs here; no table event is fired.
        if (previousValue == null || !previousValue.equals(aValue)) {
            this.data.get(rowIndex)[columnIndex] = aValue;
            this.callback.valueModified();
        }
    }

    public void appendRow(Object[] row) {
        this.data.add(row);
        fireTableDataChanged();

        this.callback.valueModified();
    }

    public void removeRow(int rowIndex) {
        this.data.remove(rowIndex);
        fireTableDataChanged();

        this.callback.valueModified();
    }

    public void removeRows(int[] rowsIndexes) {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i : rowsIndexes) {
            indexes.add(Integer.valueOf(i));
        }

        // Remove from the highest index down so earlier removals don't shift later ones
        Collections.sort(indexes, Collections.reverseOrder());

        // For {1, 3} row 3 goes first and then row 1, so both original rows are removed.
        for (int i : indexes) {
            this.data.remove(i);
        }

        fireTableDataChanged();

        this.callback.valueModified();
    }

    public boolean isCellEditable(int row, int column) {
        boolean isEditable = false;
        // Columns past the end of the list, or with a null flag, are read-only.
        if (this.columnsEditable.size() > column && this.columnsEditable.get(column) != null) {
            isEditable = this.columnsEditable.get(column);
        }
        return isEditable;
    }

    public int getRowCount() {
        return this.data.size();
    }

    public int getColumnCount() {
        return this.columnNames.size();
    }

    public String getColumnName(int column) {
        return this.columnNames.get(column);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return this.data.get(rowIndex)[columnIndex];
    }

    public Class getColumnClass(int column) {
        try {
            Class c = this.columnClasses.get(column);

            if (c != null) {
                return c;
            }

            // Without a map entry the class comes from row 0; an empty table or a null cell
            // throws, and the catch answers String.class.
            return getValueAt(0, column).getClass();
        } catch (Exception e) {
            return String.class;
        }
    }

    /**
     * Called after each change to the row data or the row order.
     */
    public interface TableChangedCallback {

        void valueModified();
    }
}
