/*
 * Spinner that reports integer value changes while the user is still typing, not only on commit.
 * The first registered value listener installs a document listener on the editor's text field.
 * Each edit strips commas, parses and clamps the text to the model's bounds, and notifies
 * listeners when the result differs from the cached value.
 */
package com.selmevik.workflow.ui.utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class AutoCommitIntegerJSpinner extends JSpinner {

    List<ChangeListener> valueChangeListeners;
    /**
     * Last value reported to listeners or read by getIntegerValue; an equal value fires no event.
     */
    private Integer value;
    private boolean initializedChangeListener = false;
    private SpinnerNumberModel spinnerNumberModel;
    private transient ChangeEvent changeEvent;

    private void initializeChangeListener() {
        final JSpinner jSpinner = this;
        // Requires a SpinnerNumberModel whose bounds, when set, are Integers, since both are cast
        // below.
        this.spinnerNumberModel = (SpinnerNumberModel) jSpinner.getModel();

        final JSpinner.DefaultEditor defaultEditor = (JSpinner.DefaultEditor) jSpinner.getEditor();
        // With no editor the flag stays false, so the next addValueChangeListener call tries the
        // install again.
        if (defaultEditor == null) {
            return;
        }

        this.initializedChangeListener = true;

        JTextField jtf = ((JSpinner.DefaultEditor) jSpinner.getEditor()).getTextField();
        jtf.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                showChangedValue(e);
            }

            public void insertUpdate(DocumentEvent e) {
                showChangedValue(e);
            }

            public void changedUpdate(DocumentEvent e) {
                showChangedValue(e);
            }

            private void showChangedValue(DocumentEvent e) {
                try {
                    // Commas are dropped, so "1,200" parses as 1200; empty text and input
                    // Integer.parseInt rejects, such as "2.5" or "-", are ignored without
                    // notifying.
                    final String text = e.getDocument().getText(0, e.getDocument().getLength()).replace(",", "");

                    if (text == null || text.isEmpty()) {
                        return;
                    }

                    int val = Integer.parseInt(text);

                    // With bounds 0 to 100, typing "250" reports 100, and typing "300" afterwards
                    // reports nothing because the clamped value is still 100.
                    if (AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMaximum() != null && val > (Integer) AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMaximum()) {
                        val = (Integer) AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMaximum();
                    }

                    if (AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMinimum() != null && val < (Integer) AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMinimum()) {
                        val = (Integer) AutoCommitIntegerJSpinner.this.spinnerNumberModel.getMinimum();
                    }

                    if (AutoCommitIntegerJSpinner.this.value == null || AutoCommitIntegerJSpinner.this.value != val) {
                        AutoCommitIntegerJSpinner.this.value = val;
                        AutoCommitIntegerJSpinner.this.fireIntegerStateChanged();
                    }
                } catch (BadLocationException | NumberFormatException ex) { }
            }
        });
    }

    public void addValueChangeListener(ChangeListener listener) {
        if (!this.initializedChangeListener) {
            initializeChangeListener();
        }

        if (this.valueChangeListeners == null) {
            this.valueChangeListeners = new ArrayList<>();
        }

        this.valueChangeListeners.add(listener);
    }

    public void removeValueChangeListener(ChangeListener listener) {
        // Removing before any listener was added, or removing an unknown listener, changes
        // nothing.
        if (this.valueChangeListeners != null) {
            this.valueChangeListeners.remove(listener);
        }
    }

    protected void fireIntegerStateChanged() {
        if (this.changeEvent == null) {
            this.changeEvent = new ChangeEvent(this);
        }

        // One ChangeEvent, with this spinner as source, is shared by every notification.
        for(ChangeListener changeListener : this.valueChangeListeners){
            changeListener.stateChanged(this.changeEvent);
        }
    }

    public int getIntegerValue() {
        // Reads the committed model value, not the typed text, and caches it, so a later edit to
        // the same number fires no event.
        this.value = ((Integer) this.getValue()).intValue();
        return this.value;
    }
}
