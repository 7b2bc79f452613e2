/*
 * Text field that registers itself with its own new JPopupMenuTextContext as soon as it is built.
 */
package com.selmevik.workflow.ui.utils;

import javax.swing.JTextField;

public class JTextFieldWithPopupMenu extends JTextField
{
    public JTextFieldWithPopupMenu()
    {
        JPopupMenuTextContext popupMenuTextContext = new JPopupMenuTextContext();
        popupMenuTextContext.add(this);
    }
}
