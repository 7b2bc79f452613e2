// Stand-in for the commercial JIDE widget com.jidesoft.combobox.DateExComboBox (no registry serves it): plain Swing, only the members the designer calls.
package com.jidesoft.combobox;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A plain Swing combo box holding one date, shown and typed through a date format (no calendar
 * popup).
 */
public class DateExComboBox extends JComboBox<Date> {

    private final DateModel dateModel = new DateModel();
    private boolean timeDisplayed;

    public DateExComboBox() {
        super(new DefaultComboBoxModel<>());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value instanceof Date ? getFormat().format((Date) value) : value, index, isSelected, cellHasFocus);
            }
        });
        setEditor(new BasicComboBoxEditor() {
            private Date date;

            @Override
            public void setItem(Object item) {
                date = (Date) item;
                editor.setText(date == null ? "" : getFormat().format(date));
            }

            @Override
            public Object getItem() {
                String text = editor.getText().trim();
                if (text.isEmpty())
                    return null;
                try {
                    Date parsed = getFormat().parse(text);
                    // A date outside the model's range is refused and the previous date stays.
                    return dateModel.isInRange(parsed) ? parsed : date;
                } catch (ParseException e) {
                    return date;
                }
            }
        });
    }

    public DateModel getDateModel() {
        return dateModel;
    }

    public void setFormat(DateFormat format) {
        dateModel.setDateFormat(format);
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
    }

    /** The stand-in has no popup buttons, so there is no None button to hide. */
    public void setShowNoneButton(boolean showNoneButton) {
    }

    /** The stand-in has no popup to stretch. */
    public void setStretchToFit(boolean stretchToFit) {
    }

    /** The date typed in an editable box counts even before Enter commits it. */
    public Date getDate() {
        return (Date) (isEditable() ? getEditor().getItem() : getSelectedItem());
    }

    public void setDate(Date date) {
        getModel().setSelectedItem(date);
    }

    private DateFormat getFormat() {
        DateFormat format = dateModel.dateFormat != null ? (DateFormat) dateModel.dateFormat.clone()
            : timeDisplayed ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM) : DateFormat.getDateInstance(DateFormat.MEDIUM);
        if (dateModel.timeZone != null)
            format.setTimeZone(dateModel.timeZone);
        return format;
    }

    /** The format, time zone and allowed range of the dates. */
    public static class DateModel {
        private DateFormat dateFormat;
        private TimeZone timeZone;
        private Calendar minDate;
        private Calendar maxDate;

        public void setDateFormat(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public void setTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public void setMinDate(Calendar minDate) {
            this.minDate = minDate;
        }

        public void setMaxDate(Calendar maxDate) {
            this.maxDate = maxDate;
        }

        boolean isInRange(Date date) {
            return (minDate == null || !date.before(minDate.getTime())) && (maxDate == null || !date.after(maxDate.getTime()));
        }
    }
}
