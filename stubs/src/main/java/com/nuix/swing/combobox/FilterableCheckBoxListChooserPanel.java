// Stand-in for the Nuix Workstation host's com.nuix.swing.combobox.FilterableCheckBoxListChooserPanel (part of the host, on no registry): plain Swing, only the members the designer calls.
package com.nuix.swing.combobox;

import com.jidesoft.combobox.MultiSelectListChooserPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.awt.BorderLayout;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The plain Swing check box list chooser with a filter field above it; the list shows only items
 * whose text contains the filter, ignoring case. Checked items stay checked while hidden.
 */
public class FilterableCheckBoxListChooserPanel extends MultiSelectListChooserPanel {

    public FilterableCheckBoxListChooserPanel(ComboBoxModel model, Class<?> type, ObjectConverter converter, ConverterContext converterContext, Action okAction, Action cancelAction) {
        super(model, type, converter, converterContext, okAction, cancelAction);
        JTextField filterField = new JTextField();
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filter(filterField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filter(filterField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filter(filterField.getText());
            }
        });
        add(filterField, BorderLayout.NORTH);
    }

    private void filter(String text) {
        String filter = text.toLowerCase(Locale.ROOT);
        setListItems(getAllItems().stream().filter(item -> toDisplayString(item).toLowerCase(Locale.ROOT).contains(filter)).collect(Collectors.toList()));
    }
}
