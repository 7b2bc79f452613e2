/*
 * Edits a boolean parameter value with a True/False combo box and returns the selected string as
 * the cell value.
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;

public class ParameterBooleanCellEditor extends ParameterCellEditor {

    private final JComboBox<String> jComboBox = new JComboBox<>(new String[]{"True", "False"});

    public ParameterBooleanCellEditor() {}

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A value that is not exactly "True" or "False" leaves the previous selection in place,
        // because a non-editable JComboBox ignores items outside its list.
        jComboBox.setSelectedItem(value);
        return jComboBox;
    }

    @Override
    public Object getCellEditorValue() {
        return jComboBox.getSelectedItem();
    }

}
