/*
 * Text pane that adds live parameter colouring to the popup behaviour of its parent. The
 * constructor installs a JTextPaneParameterHighlighter as the document filter and registers it as
 * the undo callback.
 */
package com.selmevik.workflow.ui.utils;

import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;

public class JTextPaneWithParameterHighlight extends JTextPaneWithPopupMenu
{
    private JTextPaneParameterHighlighter jTextPaneParameterHighlighter;

    public JTextPaneWithParameterHighlight()
    {
        super();

        setBorder(UIManager.getBorder("TextField.border"));

        jTextPaneParameterHighlighter = new JTextPaneParameterHighlighter(this);
        ((AbstractDocument) getDocument()).setDocumentFilter(jTextPaneParameterHighlighter);

        registerUndoManagerCallback(jTextPaneParameterHighlighter);
    }

    public void setMultiline(boolean value)
    {
        jTextPaneParameterHighlighter.setMultiline(value);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Colouring depends on the enabled state, so a pass is queued after the change; a disabled
        // pane is left with base styling only.
        super.setEnabled(enabled);
        jTextPaneParameterHighlighter.updateField();
    }
}
