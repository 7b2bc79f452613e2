// Stand-in for the Nuix Workstation host's com.nuix.swing.combobox.TimeZoneComboBox (part of the host, on no registry): plain Swing, only the members the designer calls.
package com.nuix.swing.combobox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * A plain Swing combo box of every Joda time zone, sorted by ID, each shown with its current UTC
 * offset.
 */
public class TimeZoneComboBox extends JComboBox<DateTimeZone> {

    public TimeZoneComboBox() {
        super(DateTimeZone.getAvailableIDs().stream().sorted().map(DateTimeZone::forID).toArray(DateTimeZone[]::new));
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof DateTimeZone)
                    value = "(UTC" + DateTimeFormat.forPattern("ZZ").withZone((DateTimeZone) value).print(System.currentTimeMillis()) + ") " + ((DateTimeZone) value).getID();
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    public void setSelectedTimeZone(DateTimeZone timeZone) {
        setSelectedItem(timeZone);
    }
}
