/*
 * Builds a new cell editor on every edit request, chosen by column index: columns 0 and 1 get a
 * combo box with three entries, and every other column gets a JIDE BooleanCellEditor.
 */
package com.selmevik.workflow.ui.operations.processingreport;

import com.jidesoft.grid.BooleanCellEditor;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ProcessingReportViewsTable extends JTable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportViewsTable.class);

    @Override
    public TableCellEditor getCellEditor(int row, int column) {

        LOGGER.info("getTableCellEditorComponent\t" + row + "\t" + column);
        // For row 3, column 1 the entries are "Test", "3-1" and the current time written day first
        // with a two-digit year.
        if (column < 2) {
            DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            Date now = new Date();
            JComboBox comboBox = new JComboBox();
            comboBox.addItem("Test");
            comboBox.addItem(row + "-" + column);
            comboBox.addItem(df.format(now));
            // Marks the combo box as a table cell editor, a flag Swing look-and-feels read to
            // adapt its behaviour inside a table.
            comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
            return new DefaultCellEditor(comboBox);
        } else {
            return new BooleanCellEditor();
        }
    }

}
