// Stand-in for the commercial JIDE widget com.jidesoft.combobox.MultiSelectListChooserPanel (no registry serves it): plain Swing, only the members the designer calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * A plain Swing list of check boxes over a combo box model, items shown through the converter,
 * with OK and Cancel buttons running the given actions.
 */
public class MultiSelectListChooserPanel extends JPanel {

    private final ComboBoxModel model;
    private final ObjectConverter converter;
    private final ConverterContext converterContext;
    private final DefaultListModel<Object> listModel = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(listModel);
    private final Set<Object> checked = new LinkedHashSet<>();

    public MultiSelectListChooserPanel(ComboBoxModel model, Class<?> type, ObjectConverter converter, ConverterContext converterContext, Action okAction, Action cancelAction) {
        super(new BorderLayout());
        this.model = model;
        this.converter = converter;
        this.converterContext = converterContext;
        JCheckBox checkBox = new JCheckBox();
        list.setCellRenderer((ListCellRenderer<Object>) (l, value, index, isSelected, cellHasFocus) -> {
            checkBox.setText(toDisplayString(value));
            checkBox.setSelected(checked.contains(value));
            checkBox.setBackground(isSelected ? l.getSelectionBackground() : l.getBackground());
            checkBox.setForeground(isSelected ? l.getSelectionForeground() : l.getForeground());
            return checkBox;
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                toggle(list.locationToIndex(e.getPoint()));
            }
        });
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE)
                    toggle(list.getSelectedIndex());
            }
        });
        setListItems(getAllItems());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(okAction));
        buttons.add(new JButton(cancelAction));
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public Object[] getSelectedObjects() {
        return getAllItems().stream().filter(checked::contains).toArray();
    }

    public void setSelectedObjects(Object[] selectedObjects) {
        checked.clear();
        checked.addAll(Arrays.asList(selectedObjects));
        list.repaint();
    }

    protected List<Object> getAllItems() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++)
            items.add(model.getElementAt(i));
        return items;
    }

    protected void setListItems(List<Object> items) {
        listModel.clear();
        items.forEach(listModel::addElement);
    }

    protected String toDisplayString(Object value) {
        return converter != null ? converter.toString(value, converterContext) : String.valueOf(value);
    }

    private void toggle(int index) {
        if (index < 0)
            return;
        Object value = listModel.get(index);
        if (!checked.remove(value))
            checked.add(value);
        list.repaint();
    }
}
