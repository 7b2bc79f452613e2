/*
 * Edits the allowed range of a date or date-time parameter with two date combo boxes side by side
 * in a one-row grid. The range is read from the row's Parameter, not from the cell value, and
 * written back as two epoch-millisecond numbers joined by a colon.
 */
package com.selmevik.workflow.ui.utils.parameters.editor;

import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.workflow.Parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JTable;

public class ParameterDateMinMaxCellEditor extends ParameterCellEditor {

    private final JPanel jPanel = new JPanel(new GridLayout());
    private final DateExComboBox minDateExComboBox = new DateExComboBox();
    private final DateExComboBox maxDateExComboBox;

    public ParameterDateMinMaxCellEditor(DateFormat dateFormat) {
        super();

        minDateExComboBox.getDateModel().setDateFormat(dateFormat);
        minDateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        minDateExComboBox.setEditable(true);
        maxDateExComboBox = new DateExComboBox();
        maxDateExComboBox.getDateModel().setDateFormat(dateFormat);
        maxDateExComboBox.getDateModel().setTimeZone(TimeZone.getTimeZone("UTC"));
        maxDateExComboBox.setEditable(true);
        // Only the preferred width of 150 pixels is fixed here, and the grid layout splits it
        // evenly between the two boxes.
        jPanel.setPreferredSize(new Dimension(150, jPanel.getHeight()));
        jPanel.add(minDateExComboBox);
        jPanel.add(maxDateExComboBox);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The default bounds are midnight UTC at the start of the years 2000 and 2040. Changing
        // only the year keeps every other field, so the second bound falls on the same day and
        // time.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date minDate = calendar.getTime();
        calendar.set(Calendar.YEAR, 2040);
        Date maxDate = calendar.getTime();
        Parameter parameter = getParameter(row);

        if (parameter != null) {
            String min = parameter.getMin();
            // A min or max that is not an integer is ignored and the default bound stays; for
            // example, a min of "0" opens the first box at the epoch start.
            if (min != null && FormattingUtils.isInteger(min)) {
                minDate = new Date(Long.parseLong(min));
            }
            String max = parameter.getMax();
            if (max != null && FormattingUtils.isInteger(max)) {
                maxDate = new Date(Long.parseLong(max));
            }
        }
        minDateExComboBox.setDate(minDate);
        maxDateExComboBox.setDate(maxDate);
        return jPanel;
    }

    @Override
    public Object getCellEditorValue() {
        // A cleared box is written as the word null, so the result always has two parts around a
        // colon, for example "null:1000" when only a max is set.
        String min = "null";
        String max = "null";
        Date minDate = minDateExComboBox.getDate();
        if (minDate != null) {
            min = String.valueOf(minDate.getTime());
        }
        Date maxDate = maxDateExComboBox.getDate();
        if (maxDate != null) {
            max = String.valueOf(maxDate.getTime());
        }
        return min + ":" + max;
    }

    public void setTimeDisplayed() {
        minDateExComboBox.setTimeDisplayed(true);
        maxDateExComboBox.setTimeDisplayed(true);
    }

}
