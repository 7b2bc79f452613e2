package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * A TableCellEditor for parameter values.
 *
 * The editor may be backed by either:
 * <ul>
 * <li>a list of Object[] where the first element of each row is the parameter name</li>
 * <li>a ConfigurationOperation</li>
 * </ul>
 */
public class ParametersCellEditor extends AbstractCellEditor implements TableCellEditor {
    JTextField jTextField;
    List<Object[]> parameters;
    ConfigurationOperation operation;

    /**
     * Creates a ParametersCellEditor for the given Operation.
     * @param operation the operation to edit
     */
    public ParametersCellEditor(ConfigurationOperation operation) {
        this.operation = operation;
    }

    /**
     * Creates a ParametersCellEditor with the given list of parameters.
     *
     * @param parameters the list of parameters to edit; each row is an Object[]
     */
    public ParametersCellEditor(List<Object[]> parameters) {
        this.parameters = parameters;
    }

    /**
     * Each constructor sets exactly one of parameters and operation, and the list is checked
     * first. The row must index the backing data directly.
     */
    private boolean isProtected(int row) {
        if (parameters != null) {
            String parameterName = parameters.get(row)[0].toString();
            // The empty-valued StaticParameter exists only to ask whether this name is protected
            // or masked, so the answer depends on the name alone.
            Parameter dummyParameter = new StaticParameter(parameterName, "");
            return dummyParameter.isProtected()||dummyParameter.isMasked();
        } else {
            return operation.isParamProtectedOrMasked(row);
        }
    }

    /**
     * Gets the value of this cell editor.
     *
     * @return the value of this cell editor
     */
    @Override
    public Object getCellEditorValue() {
        // Returns the text of the field built by the most recent getTableCellEditorComponent call;
        // before that call jTextField is null.
        return jTextField.getText();
    }

    /**
     * Gets the cell editor component.
     *
     * @param table the table with the cell
     * @param value the cell value
     * @param isSelected is it selected?
     * @param row what row is it on?
     * @param column what column is it on?
     *
     * @return the cell editor component
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A new field is built on every edit, so a protected row gets a JPasswordField and the
        // next plain row does not inherit it.
        if (isProtected(row)) {
            jTextField = new JPasswordField();
        } else {
            jTextField = new JTextField();
        }
        // value must not be null, since toString is called on it.
        jTextField.setText(value.toString());
        return jTextField;
    }
}
