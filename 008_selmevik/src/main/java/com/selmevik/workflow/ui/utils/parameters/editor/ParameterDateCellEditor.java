/*
 * Edits a single date or date-time parameter stored as a UTC string in a fixed pattern, using a
 * date combo box that displays dates in the given DateFormat. Opening the editor clears the
 * picker's bounds, then applies the row's min and max as epoch milliseconds. Closing it formats
 * the chosen date back into the pattern.
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.workflow.Parameter;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ParameterDateCellEditor extends ParameterCellEditor {

    private final SimpleDateFormat simpleDateFormat;
    private final DateExComboBox dateExComboBox;

    public ParameterDateCellEditor(DateFormat dateFormat, String pattern) {
        super();
        // Both the stored-string format and the combo's model work in UTC, so the date picked is
        // the same instant that gets formatted back, with no local offset shift.
        simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateExComboBox = new DateExComboBox();
        dateExComboBox.getDateModel().setDateFormat(dateFormat);
        dateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        dateExComboBox.setEditable(true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Parameter parameter = getParameter(row);
        // The one combo box is reused for every row, so bounds left from a previous row are
        // cleared before the current row's bounds are applied.
        dateExComboBox.getDateModel().setMinDate(null);
        dateExComboBox.getDateModel().setMaxDate(null);

        if (parameter != null) {
            String min = parameter.getMin();
            // Bounds are epoch milliseconds; a min or max that is not an integer is ignored and
            // leaves that side unbounded.
            if (min != null && FormattingUtils.isInteger(min)) {
                Calendar minDate = Calendar.getInstance();
                minDate.setTimeInMillis(Long.parseLong(min));
                dateExComboBox.getDateModel().setMinDate(minDate);
            }
            String max = parameter.getMax();
            if (max != null && FormattingUtils.isInteger(max)) {
                Calendar maxDate = Calendar.getInstance();
                maxDate.setTimeInMillis(Long.parseLong(max));
                dateExComboBox.getDateModel().setMaxDate(maxDate);
            }
        }
        try {
            dateExComboBox.setDate(simpleDateFormat.parse((String) value));
        } catch (ParseException e) {
            dateExComboBox.setDate(new Date());
        }
        return dateExComboBox;
    }

    @Override
    public Object getCellEditorValue() {
        // A cleared picker yields an empty string rather than a formatted date.
        if (dateExComboBox.getDate() != null) {
            return simpleDateFormat.format(dateExComboBox.getDate());
        }
        return "";
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        boolean isEditable = super.isCellEditable(e);
        if (isEditable) {
            // Focus is requested later because JTable calls isCellEditable before it fetches and
            // installs the editor component.
            SwingUtilities.invokeLater(((JComponent) dateExComboBox)::requestFocus);
        }
        return isEditable;
    }

    public void setTimeDisplayed() {
        dateExComboBox.setTimeDisplayed(true);
    }

}
