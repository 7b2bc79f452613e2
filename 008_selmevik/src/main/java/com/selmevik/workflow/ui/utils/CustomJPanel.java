package com.selmevik.workflow.ui.utils;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Propagates setEnabled to the panel's child components, including the views inside scroll panes.
 */
public class CustomJPanel extends JPanel {

    @Override
    public void setEnabled(boolean state) {
        super.setEnabled(state);
        // Reaches direct children only, not deeper nesting.
        for (Component component : this.getComponents()) {
            component.setEnabled(state);

            // Exact class match, so JScrollPane subclasses are skipped.
            if (component.getClass().equals(JScrollPane.class)) {
                ((JScrollPane) component).getViewport().getView().setEnabled(state);
            }
        }
    }
}
