/*
 * Binds Ctrl+X, Ctrl+C and Ctrl+V on a table to the cut, copy and paste handlers of a designer
 * form. The constructor registers this listener as the keyboard action for each keystroke, and
 * each keystroke reaches actionPerformed with its own command string.
 */
package com.selmevik.workflow.ui.general;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class ClipboardActionListener implements ActionListener {

    WorkflowDesignerForm form;
    private JTable jTable;

    public ClipboardActionListener(final JTable jTable, WorkflowDesignerForm form) {
        this.jTable = jTable;
        KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK, false);
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
        KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
        // These bindings are active only while the table itself has focus, so the shortcuts do
        // nothing when another component is focused.
        this.jTable.registerKeyboardAction(this, "Cut", cut, JComponent.WHEN_FOCUSED);
        this.jTable.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
        this.jTable.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);
        this.form = form;
    }

    public void actionPerformed(ActionEvent e) {
        // Commands are matched by exact string, and any other command is ignored.
        if (e.getActionCommand().compareTo("Copy") == 0) {
            form.tableCopy();
        } else if (e.getActionCommand().compareTo("Paste") == 0) {
            form.tablePaste();
        } else if (e.getActionCommand().compareTo("Cut") == 0) {
            form.tableCut();
        }
    }
}
