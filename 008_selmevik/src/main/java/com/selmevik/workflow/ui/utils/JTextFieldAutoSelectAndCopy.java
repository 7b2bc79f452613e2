/*
 * Makes a text field where a mouse click selects all of its text and shows a one-item Copy menu at
 * the click point. Choosing Copy puts the selection on the clipboard and then clears the
 * selection. The same popup is also set as the component popup menu, so the platform popup trigger
 * shows it as well.
 */
package com.selmevik.workflow.ui.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class JTextFieldAutoSelectAndCopy extends JTextField
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JTextFieldAutoSelectAndCopy.class);

    public JTextFieldAutoSelectAndCopy()
    {
        JTextField component = this;
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Copy");
        JTextComponent jTextComponent = this;
        // Copy must run before select(0, 0), because clearing the selection first would leave
        // nothing to copy.
        ActionListener listener = (ActionEvent e) -> {
            jTextComponent.copy();
            component.select(0, 0);
        };
        menuItem.addActionListener(listener);
        popupMenu.add(menuItem);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                jTextComponent.selectAll();
                popupMenu.show(component, e.getX(), e.getY());
            }
        });
        this.setComponentPopupMenu(popupMenu);
    }
}
