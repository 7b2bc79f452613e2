// Stand-in for the Nuix Workstation host's com.nuix.swing.combobox.FilterableListExComboBox (part of the host, on no registry): plain Swing, only the members the designer calls.
package com.nuix.swing.combobox;

import com.jidesoft.converter.ObjectConverter;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A plain Swing combo box over the given model, items shown through the converter; typing a letter
 * jumps to the next item starting with it.
 */
public class FilterableListExComboBox extends JComboBox<Object> {

    public FilterableListExComboBox(ComboBoxModel model, ObjectConverter converter) {
        super(model);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value == null ? null : converter.toString(value, null), index, isSelected, cellHasFocus);
            }
        });
    }
}
