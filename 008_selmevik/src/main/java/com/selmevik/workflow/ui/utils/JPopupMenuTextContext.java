/*
 * Each call to add wires one text component into this instance. Its document's undoable edits feed
 * the instance's single UndoManager, a popup menu is built whose items act on that component,
 * Ctrl+Z is bound to the shared undo, and a mouse listener sets which items are enabled before it
 * shows the menu. All components added to one instance share one history, so an undo from any of
 * them reverts the latest recorded edit among all of them. The callback is read when an undo
 * happens, so it may be registered before or after add.
 */
package com.selmevik.workflow.ui.utils;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Gives a text component a context menu (undo, cut, copy, paste, delete, select all) and an undo
 * history with Ctrl+Z. A registered callback is told after each undo.
 */
public class JPopupMenuTextContext
{
    /**
     * Holds the edits of every component added to this instance; canUndo decides both whether the
     * Undo item is enabled and whether undo acts at all.
     */
    private final UndoManager undoManager = new UndoManager();
    private UndoManagerCallback undoCallback;

    public void add(JTextComponent text)
    {
        // The bundle is loaded anew on each call; a missing bundle or key throws
        // MissingResourceException before anything is wired to the component.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        // Style changes (parameter highlighting) are not user edits and stay out of the history.
        text.getDocument().addUndoableEditListener(e -> {
            if (!(e.getEdit() instanceof DocumentEvent && ((DocumentEvent) e.getEdit()).getType() == DocumentEvent.EventType.CHANGE))
                undoManager.addEdit(e.getEdit());
        });

        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem undo = new JMenuItem(bundle.getString("JPopupMenuTextContext.undo.text"));
        undo.addActionListener(e -> undo());
        JMenuItem cut = new JMenuItem(bundle.getString("JPopupMenuTextContext.cut.text"));
        cut.addActionListener(e -> text.cut());
        JMenuItem copy = new JMenuItem(bundle.getString("JPopupMenuTextContext.copy.text"));
        copy.addActionListener(e -> text.copy());
        JMenuItem paste = new JMenuItem(bundle.getString("JPopupMenuTextContext.paste.text"));
        paste.addActionListener(e -> text.paste());
        JMenuItem delete = new JMenuItem(bundle.getString("JPopupMenuTextContext.delete.text"));
        // Replacing the selection with an empty string removes the selected text; the item is
        // enabled only when there is a selection.
        delete.addActionListener(e -> text.replaceSelection(""));
        JMenuItem selectAll = new JMenuItem(bundle.getString("JPopupMenuTextContext.selectAll.text"));
        selectAll.addActionListener(e -> text.selectAll());
        popupMenu.add(undo);
        popupMenu.addSeparator();
        popupMenu.add(cut);
        popupMenu.add(copy);
        popupMenu.add(paste);
        popupMenu.add(delete);
        popupMenu.addSeparator();
        popupMenu.add(selectAll);

        // getInputMap returns the map used while the component has focus, so Ctrl+Z works only in
        // the focused component.
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        text.getActionMap().put("undo", new javax.swing.AbstractAction()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                undo();
            }
        });

        // Some platforms fire the popup trigger on press and others on release, so both events are
        // checked.
        text.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showPopup(e);
            }

            private void showPopup(MouseEvent e)
            {
                if (!e.isPopupTrigger())
                    return;
                // A read-only or disabled component still allows Copy, but Undo, Cut, Paste and
                // Delete all require editable.
                boolean editable = text.isEditable() && text.isEnabled();
                boolean hasSelection = text.getSelectionStart() != text.getSelectionEnd();
                undo.setEnabled(editable && undoManager.canUndo());
                cut.setEnabled(editable && hasSelection);
                copy.setEnabled(hasSelection);
                paste.setEnabled(editable);
                delete.setEnabled(editable && hasSelection);
                text.requestFocusInWindow();
                popupMenu.show(text, e.getX(), e.getY());
            }
        });
    }

    public void registerUndoCallback(UndoManagerCallback callback)
    {
        this.undoCallback = callback;
    }

    private void undo()
    {
        if (undoManager.canUndo())
        {
            undoManager.undo();
            if (undoCallback != null)
                undoCallback.onUndo();
        }
    }
}
