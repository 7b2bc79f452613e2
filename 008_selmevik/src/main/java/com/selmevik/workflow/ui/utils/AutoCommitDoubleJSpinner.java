/*
 * Spinner that reports value changes while the user is still typing, not only on commit.
 * Registering the first value listener installs a document listener on the editor's text field.
 * Each edit strips commas, parses and clamps the text to the model's bounds, and notifies the
 * registered listeners when the result differs from the cached value.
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

public class AutoCommitDoubleJSpinner extends JSpinner {

    List<ChangeListener> valueChangeListeners;
    /**
     * Last value reported to listeners or read by getDoubleValue; an equal value fires no event.
     */
    private Double value;
    private boolean initializedChangeListener = false;
    private SpinnerNumberModel spinnerNumberModel;
    private transient ChangeEvent changeEvent;

    private void initializeChangeListener() {
        final JSpinner jSpinner = this;
        // Requires a SpinnerNumberModel whose bounds, when set, are Doubles, since both are cast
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
                    // Commas are removed as grouping separators, so "1,234.5" parses as 1234.5;
                    // empty text and partial input such as "-" are ignored without notifying.
                    final String text = e.getDocument().getText(0, e.getDocument().getLength()).replace(",", "");

                    if (text == null || text.isEmpty()) {
                        return;
                    }

                    double val = Double.parseDouble(text);

                    // With a maximum of 10.0, typing "12" reports 10.0, and then typing "15"
                    // reports nothing because the clamped value is unchanged.
                    if (AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMaximum() != null && val > (Double) AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMaximum()) {
                        val = (Double) AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMaximum();
                    }

                    if (AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMinimum() != null && val < (Double) AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMinimum()) {
                        val = (Double) AutoCommitDoubleJSpinner.this.spinnerNumberModel.getMinimum();
                    }

                    if (AutoCommitDoubleJSpinner.this.value == null || AutoCommitDoubleJSpinner.this.value != val) {
                        AutoCommitDoubleJSpinner.this.value = val;
                        AutoCommitDoubleJSpinner.this.fireValueStateChanged();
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

    protected void fireValueStateChanged() {
        if (this.changeEvent == null) {
            this.changeEvent = new ChangeEvent(this);
        }

        // One ChangeEvent, with this spinner as source, is shared by every notification.
        for(ChangeListener changeListener : this.valueChangeListeners){
            changeListener.stateChanged(this.changeEvent);
        }
    }

    public double getDoubleValue() {
        // Reads the committed model value, not the typed text, and caches it, so a later edit to
        // the same number fires no event.
        this.value = ((Double) this.getValue()).doubleValue();
        return this.value;
    }
}
