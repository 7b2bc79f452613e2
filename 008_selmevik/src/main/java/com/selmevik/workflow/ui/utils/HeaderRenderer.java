package com.selmevik.workflow.ui.utils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a column header through a default header renderer of its own, aligned horizontally as given
 * (a SwingConstants value such as LEFT or RIGHT).
 */
public class HeaderRenderer implements TableCellRenderer
{
    private final TableCellRenderer renderer;
    private final int horizontalAlignment;

    public HeaderRenderer(JTable table, int horizontalAlignment)
    {
        this.renderer = new JTableHeader(table.getColumnModel()).getDefaultRenderer();
        this.horizontalAlignment = horizontalAlignment;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column)
    {
        Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (component instanceof JLabel)
            ((JLabel) component).setHorizontalAlignment(horizontalAlignment);
        return component;
    }
}
