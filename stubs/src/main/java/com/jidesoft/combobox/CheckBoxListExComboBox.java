// Stand-in for the commercial JIDE widget com.jidesoft.combobox.CheckBoxListExComboBox (no registry serves it): plain Swing, only the members the designer calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.DefaultObjectConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A plain Swing field listing the checked items and a button that pops up the chooser panel from
 * createListChooserPanel. OK takes the panel's checked items and fires an action event; Cancel
 * only closes the popup.
 */
public class CheckBoxListExComboBox extends JPanel {

    private ComboBoxModel model = new DefaultComboBoxModel();
    private Object[] selectedObjects = new Object[0];
    private final JTextField textField = new JTextField();
    private final JButton button = new JButton("\u25BE");
    private final JPopupMenu popup = new JPopupMenu();
    private MultiSelectListChooserPanel chooserPanel;

    public CheckBoxListExComboBox() {
        super(new BorderLayout());
        textField.setEditable(false);
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        button.addActionListener(e -> {
            chooserPanel = createListChooserPanel(model, Object.class, null);
            chooserPanel.setSelectedObjects(selectedObjects);
            popup.removeAll();
            popup.add(chooserPanel);
            popup.show(this, 0, getHeight());
        });
    }

    protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel comboBoxModel, Class<?> clazz, ConverterContext converterContext) {
        return new MultiSelectListChooserPanel(comboBoxModel, clazz, new DefaultObjectConverter(), converterContext, getDefaultOKAction(), getDefaultCancelAction());
    }

    public Action getDefaultOKAction() {
        return new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedObjects(chooserPanel.getSelectedObjects());
                popup.setVisible(false);
                ActionEvent event = new ActionEvent(CheckBoxListExComboBox.this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
                for (ActionListener listener : listenerList.getListeners(ActionListener.class))
                    listener.actionPerformed(event);
            }
        };
    }

    public Action getDefaultCancelAction() {
        return new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        };
    }

    public void setModel(ComboBoxModel model) {
        this.model = model;
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public Object[] getSelectedObjects() {
        return selectedObjects.clone();
    }

    public void setSelectedObjects(Object[] selectedObjects) {
        this.selectedObjects = selectedObjects.clone();
        textField.setText(Arrays.stream(selectedObjects).map(String::valueOf).collect(Collectors.joining("; ")));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
