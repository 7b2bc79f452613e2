/*
 * Edits the min and max of a number parameter with two spinners in one row and returns them as
 * "min:max".
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import com.selmevik.automate.utils.workflow.Parameter;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;

public class ParameterNumberMinMaxCellEditor extends ParameterCellEditor {

    private final JPanel jPanel = new JPanel(new GridLayout());
    private final JSpinner minSpinner = new JSpinner();
    private final JSpinner maxSpinner = new JSpinner();

    public ParameterNumberMinMaxCellEditor() {
        super();
        jPanel.add(minSpinner);
        jPanel.add(maxSpinner);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Each side falls back to its default when the row's Parameter lacks that bound, and the
        // cell value itself is not read. For example, min "5" with no max opens at 5 and 9999 and
        // returns "5:9999" if left unchanged.
        int min = 0;
        int max = 9999;
        Parameter parameter = getParameter(row);

        if (parameter != null) {
            if (parameter.getMin() != null) {
                min = Integer.parseInt(parameter.getMin());
            }
            if (parameter.getMax() != null) {
                max = Integer.parseInt(parameter.getMax());
            }
        }
        minSpinner.setValue(min);
        maxSpinner.setValue(max);
        return jPanel;
    }

    @Override
    public Object getCellEditorValue() {
        String min = String.valueOf(minSpinner.getValue());
        String max = String.valueOf(maxSpinner.getValue());
        return min + ":" + max;
    }

}
