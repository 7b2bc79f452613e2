/*
 * Base class for the parameter cell editors: it holds the operation used to look up a row's
 * Parameter and makes mouse edits start only after a double click.
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

public abstract class ParameterCellEditor extends AbstractCellEditor implements TableCellEditor {

    protected ConfigurationOperation operation;
    protected int clickCountToStart = 2;

    public ParameterCellEditor() {}

    @Override
    public boolean isCellEditable(EventObject e) {
        // A mouse event needs clickCountToStart clicks, two by default. Any other event, including
        // the null that a programmatic editCellAt passes, starts editing at once.
        if (e instanceof MouseEvent) {
            return ((MouseEvent) e).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    public void setOperation(ConfigurationOperation operation) {
        this.operation = operation;
    }

    /**
     * Same index-based lookup as the table's own: it returns null when there is no operation or no
     * list, or when the row is at or past the list's end.
     */
    protected Parameter getParameter(int row) {
        if (operation != null && operation.parameters != null && operation.parameters.size() > row) {
            return operation.parameters.get(row);
        }
        return null;
    }

}
