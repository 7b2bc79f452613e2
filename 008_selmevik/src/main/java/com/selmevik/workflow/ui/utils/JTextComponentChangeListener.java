/*
 * Each call creates one DocumentListener that turns insert, remove and attribute events into a
 * ChangeEvent whose source is the component. A listener on the document property moves that
 * DocumentListener from the old document to the new one and also fires once for the swap itself.
 */
package com.selmevik.workflow.ui.utils;

import java.beans.PropertyChangeEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Reports every text change of a component, whatever its kind (insert, remove, attribute change or
 * a new document), to one ChangeListener. The listener follows the component when its document is
 * replaced.
 */
public class JTextComponentChangeListener
{
    public static void addChangeListener(JTextComponent text, ChangeListener changeListener)
    {
        DocumentListener documentListener = new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                changeListener.stateChanged(new ChangeEvent(text));
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                changeListener.stateChanged(new ChangeEvent(text));
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                changeListener.stateChanged(new ChangeEvent(text));
            }
        };
        // Without this, a setDocument call would leave the listener on the old document, and later
        // edits would go unreported.
        text.addPropertyChangeListener("document", (PropertyChangeEvent e) -> {
            Document oldDocument = (Document) e.getOldValue();
            Document newDocument = (Document) e.getNewValue();
            if (oldDocument != null)
                oldDocument.removeDocumentListener(documentListener);
            if (newDocument != null)
                newDocument.addDocumentListener(documentListener);
            // The swap counts as a change because the text shown may now differ.
            changeListener.stateChanged(new ChangeEvent(text));
        });
        // Hooks the current document; the property listener above handles only later replacements.
        Document document = text.getDocument();
        if (document != null)
            document.addDocumentListener(documentListener);
    }
}
