/*
 * Picks a renderer and an editor for each cell of a table of workflow parameters, based on the
 * Parameter found at the same index as the row in the operation's parameter list. Column 1 gets
 * type-specific widgets for protected or masked, boolean, number, date and date-time values.
 * Column 4 gets min/max widgets for number and date types, and for rendering only, a regex
 * renderer for every other type. One instance of each renderer and editor is built in the
 * constructor and reused for every row, and setOperation passes the same operation to most of them
 * so they can read each row's bounds.
 */
package com.selmevik.workflow.ui.utils.parameters;

import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.ui.utils.parameters.editor.ParameterBooleanCellEditor;
import com.selmevik.workflow.ui.utils.parameters.editor.ParameterDateCellEditor;
import com.selmevik.workflow.ui.utils.parameters.editor.ParameterDateMinMaxCellEditor;
import com.selmevik.workflow.ui.utils.parameters.editor.ParameterNumberCellEditor;
import com.selmevik.workflow.ui.utils.parameters.editor.ParameterNumberMinMaxCellEditor;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterBooleanCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterDateCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterDateMinMaxCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterNumberCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterNumberMinMaxCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterPasswordCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterRegexCellRenderer;
import com.selmevik.workflow.ui.utils.parameters.renderer.ParameterValueCellRenderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ParameterJTable extends JTable {

    /**
     * Storage patterns for date and date-time values, passed to both the date renderers and the
     * single-value date editors so that each pair receives the same pattern.
     */
    private static final String datePattern = "yyyyMMdd";
    private static final String dateTimePattern = "yyyyMMdd'T'HHmmss";

    private final ParameterValueCellRenderer valueCellRenderer;
    private final ParameterRegexCellRenderer regexCellRenderer;
    private final ParameterPasswordCellRenderer passwordCellRenderer;
    private final ParameterBooleanCellRenderer booleanCellRenderer;
    private final ParameterNumberCellRenderer numberCellRenderer;
    private final ParameterDateCellRenderer dateCellRenderer;
    private final ParameterDateCellRenderer dateTimeCellRenderer;
    private final ParameterNumberMinMaxCellRenderer numberMinMaxCellRenderer;
    private final ParameterDateMinMaxCellRenderer dateMinMaxCellRenderer;
    private final ParameterDateMinMaxCellRenderer dateTimeMinMaxCellRenderer;

    private final DefaultCellEditor passwordCellEditor;
    private final ParameterBooleanCellEditor booleanCellEditor;
    private final ParameterNumberCellEditor numberCellEditor;
    private final ParameterDateCellEditor dateCellEditor;
    private final ParameterDateCellEditor dateTimeCellEditor;
    private final ParameterNumberMinMaxCellEditor numberMinMaxCellEditor;
    private final ParameterDateMinMaxCellEditor dateMinMaxCellEditor;
    private final ParameterDateMinMaxCellEditor dateTimeMinMaxCellEditor;

    /**
     * Source of the Parameter for each row; until setOperation is called it is null, getParameter
     * returns null, and every cell uses JTable's defaults.
     */
    private ConfigurationOperation operation;

    /**
     * Password editing is enabled by default.
     */
    public ParameterJTable() {
        this(true);
    }

    /**
     * When enablePasswordEditing is false the password field is disabled, so protected or masked
     * values can't be typed into, though the password editor is still chosen for them.
     */
    public ParameterJTable(boolean enablePasswordEditing) {
        // stop editing when the table loses focus
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        valueCellRenderer = new ParameterValueCellRenderer();
        regexCellRenderer = new ParameterRegexCellRenderer();
        passwordCellRenderer = new ParameterPasswordCellRenderer();
        booleanCellRenderer = new ParameterBooleanCellRenderer();
        numberCellRenderer = new ParameterNumberCellRenderer();
        numberMinMaxCellRenderer = new ParameterNumberMinMaxCellRenderer();
        dateCellRenderer = new ParameterDateCellRenderer(datePattern);
        dateTimeCellRenderer = new ParameterDateCellRenderer(dateTimePattern);
        dateMinMaxCellRenderer = new ParameterDateMinMaxCellRenderer(datePattern);
        dateTimeMinMaxCellRenderer = new ParameterDateMinMaxCellRenderer(dateTimePattern);

        passwordCellEditor = new DefaultCellEditor(new JPasswordField());
        passwordCellEditor.getComponent().setEnabled(enablePasswordEditing);
        booleanCellEditor = new ParameterBooleanCellEditor();
        numberCellEditor = new ParameterNumberCellEditor();
        numberMinMaxCellEditor = new ParameterNumberMinMaxCellEditor();
        // One medium-style DateFormat is shared by the single-value and min/max date editors. It
        // only sets what the combo boxes display, while the patterns above set the stored string
        // of the single-value editors.
        DateFormat dateFormat = java.text.SimpleDateFormat.getDateInstance(java.text.SimpleDateFormat.MEDIUM);
        dateCellEditor = new ParameterDateCellEditor(dateFormat, datePattern);
        dateMinMaxCellEditor = new ParameterDateMinMaxCellEditor(dateFormat);
        DateFormat dateTimeFormat = java.text.SimpleDateFormat.getDateTimeInstance(java.text.SimpleDateFormat.MEDIUM, java.text.SimpleDateFormat.MEDIUM);
        dateTimeCellEditor = new ParameterDateCellEditor(dateTimeFormat, dateTimePattern);
        // The date-time editors are the same classes as the date editors, with the time part
        // switched on after construction.
        dateTimeCellEditor.setTimeDisplayed();
        dateTimeMinMaxCellEditor =  new ParameterDateMinMaxCellEditor(dateTimeFormat);
        dateTimeMinMaxCellEditor.setTimeDisplayed();
    }

    /**
     * Must be called before any type-specific renderer or editor can be chosen, and again whenever
     * the operation changes, because each renderer and editor keeps its own reference. The boolean
     * renderer and editor are not given it.
     */
    public void setOperation(ConfigurationOperation operation) {
        this.operation = operation;
        valueCellRenderer.setOperation(operation);
        regexCellRenderer.setOperation(operation);
        passwordCellRenderer.setOperation(operation);
        numberCellRenderer.setOperation(operation);
        dateCellRenderer.setOperation(operation);
        dateTimeCellRenderer.setOperation(operation);
        numberMinMaxCellRenderer.setOperation(operation);
        dateMinMaxCellRenderer.setOperation(operation);
        dateTimeMinMaxCellRenderer.setOperation(operation);
        numberCellEditor.setOperation(operation);
        dateCellEditor.setOperation(operation);
        dateTimeCellEditor.setOperation(operation);
        numberMinMaxCellEditor.setOperation(operation);
        dateMinMaxCellEditor.setOperation(operation);
        dateTimeMinMaxCellEditor.setOperation(operation);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        Parameter parameter;
        switch (column) {
            case 1:
                parameter = getParameter(row);
                if (parameter != null) {
                    if (parameter.isProtected() || parameter.isMasked()) {
                        return passwordCellRenderer;
                    } else if (parameter.isBoolean()) {
                        return booleanCellRenderer;
                    } else if (parameter.isNumber()) {
                        return numberCellRenderer;
                    } else if (parameter.isDate()) {
                        return dateCellRenderer;
                    } else if (parameter.isDateTime()) {
                        return dateTimeCellRenderer;
                    } else {
                        return valueCellRenderer;
                    }
                }
                break;
            // Column 4 shows a row's bounds or pattern: numbers and dates get min/max renderers,
            // and every other type gets the regex renderer.
            case 4:
                parameter = getParameter(row);
                if (parameter != null) {
                    if (parameter.isNumber()) {
                        return numberMinMaxCellRenderer;
                    } else if (parameter.isDate()) {
                        return dateMinMaxCellRenderer;
                    } else if (parameter.isDateTime()) {
                        return dateTimeMinMaxCellRenderer;
                    } else {
                        return regexCellRenderer;
                    }
                }
                break;
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Parameter parameter;
        switch (column) {
            case 1:
                parameter = getParameter(row);
                if (parameter != null) {
                    if (parameter.isProtected() || parameter.isMasked()) {
                        return passwordCellEditor;
                    } else if (parameter.isBoolean()) {
                        return booleanCellEditor;
                    } else if (parameter.isNumber()) {
                        return numberCellEditor;
                    } else if (parameter.isDate()) {
                        return dateCellEditor;
                    } else if (parameter.isDateTime()) {
                        return dateTimeCellEditor;
                    }
                }
                break;
            case 4:
                parameter = getParameter(row);
                if (parameter != null) {
                    if (parameter.isNumber()) {
                        return numberMinMaxCellEditor;
                    } else if (parameter.isDate()) {
                        return dateMinMaxCellEditor;
                    } else if (parameter.isDateTime()) {
                        return dateTimeMinMaxCellEditor;
                    }
                }
                break;
        }
        return super.getCellEditor(row, column);
    }

    /**
     * Rows map straight onto indices of operation.parameters, so the table's row order must match
     * that list. A null operation, a null list, or a row at or past the list's end gives null; for
     * example, with three parameters, row 3 returns null and the cell falls back to the defaults.
     */
    private Parameter getParameter(int row) {
        if (operation != null && operation.parameters != null && operation.parameters.size() > row) {
            return operation.parameters.get(row);
        }
        return null;
    }

}
