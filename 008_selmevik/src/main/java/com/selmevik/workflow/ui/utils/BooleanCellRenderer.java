/*
 * A single check box serves as the stamp for every Boolean cell. Each call restyles it for that
 * cell's selection, focus and value and then returns it, so colours, tick and border are reset for
 * each cell.
 */
package com.selmevik.workflow.ui.utils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean cell as a centred check box in the table's colours; null shows unchecked.
 */
public class BooleanCellRenderer extends JCheckBox implements TableCellRenderer
{
    public BooleanCellRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column)
    {
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        // Boolean.TRUE.equals gives false for null or for any non-Boolean value instead of
        // throwing.
        setSelected(Boolean.TRUE.equals(value));
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
        return this;
    }
}
