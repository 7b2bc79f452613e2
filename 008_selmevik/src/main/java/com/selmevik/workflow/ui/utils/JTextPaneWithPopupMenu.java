/*
 * Text pane that registers itself with its own JPopupMenuTextContext and lets subclasses pass an
 * undo callback on to that context.
 */
package com.selmevik.workflow.ui.utils;

import javax.swing.JTextPane;

public class JTextPaneWithPopupMenu extends JTextPane
{
    private JPopupMenuTextContext popupMenuTextContext;

    public JTextPaneWithPopupMenu()
    {
        popupMenuTextContext = new JPopupMenuTextContext();
        popupMenuTextContext.add(this);
    }

    public void registerUndoManagerCallback(UndoManagerCallback callback)
    {
        this.popupMenuTextContext.registerUndoCallback(callback);
    }
}
