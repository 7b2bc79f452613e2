/*
 * Edits an integer parameter value in a spinner bounded by the row's min and max, and returns the
 * number as a string. When a key press starts editing, that character is appended to the current
 * text.
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import com.selmevik.automate.utils.workflow.Parameter;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class ParameterNumberCellEditor extends ParameterCellEditor {

    private final JSpinner jSpinner;

    public ParameterNumberCellEditor() {
        super();
        jSpinner = new JSpinner();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Parameter parameter = getParameter(row);
        SpinnerNumberModel model = (SpinnerNumberModel) jSpinner.getModel();
        // The spinner is reused across rows, so bounds are cleared first. A min or max that is
        // present is parsed as an integer, so it must hold integer text.
        model.setMinimum(null);
        model.setMaximum(null);
        if (parameter != null) {
            String min = parameter.getMin();
            if (min != null) {
                model.setMinimum(Integer.parseInt(min));
            }
            String max = parameter.getMax();
            if (max != null) {
                model.setMaximum(Integer.parseInt(max));
            }
        }

        try {
            jSpinner.setValue(Integer.parseInt((String) value));
        } catch (IllegalArgumentException e) {
            if (parameter == null || parameter.getMin() == null) {
                jSpinner.setValue(0);
            } else {
                jSpinner.setValue(Integer.parseInt(parameter.getMin()));
            }
        }
        return jSpinner;
    }

    @Override
    public Object getCellEditorValue() {
        try {
            jSpinner.commitEdit();
        } catch (ParseException e) {
            // invalid text in the spinner editor keeps the last valid value
        }
        // The value comes back as a string, so Integer 42 becomes "42".
        return String.valueOf(jSpinner.getValue());
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        boolean isEditable = super.isCellEditable(e);
        if (isEditable) {
            // append the typed key to the editor text and focus the text field
            SwingUtilities.invokeLater(() -> {
                // Child 0 of the spinner's default editor is its text field. The task runs after
                // JTable has loaded the cell value, so the typed key is appended to that text.
                JTextField textField = (JTextField) jSpinner.getEditor().getComponent(0);
                if (e instanceof KeyEvent) {
                    String text = textField.getText();
                    textField.setText(text + ((KeyEvent) e).getKeyChar());
                }
                textField.requestFocus();
            });
        }
        return isEditable;
    }

}
