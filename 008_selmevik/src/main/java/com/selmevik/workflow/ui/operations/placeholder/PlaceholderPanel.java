/*
 * Editor panel for a placeholder operation that has no editable settings: the constructor stores
 * the operation and lays out an empty form grid, and updateUi has nothing to copy into controls.
 */
package com.selmevik.workflow.ui.operations.placeholder;

import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.PlaceholderOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

/**
 * UI form for the create placeholder operations.
 */
public class PlaceholderPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PlaceholderPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private PlaceholderOperation operation;

    /**
     * Create a new form.
     */
    public PlaceholderPanel(PlaceholderOperation operation) {
        this.operation = operation;
        initComponents();
    }

    @Override
    public void updateUi() {

    }

    private void initComponents() {
        // The grid is three default-width columns separated by label gaps and two default rows
        // separated by a line gap. No components are added, so the panel stays blank.
        setLayout(new FormLayout(
                        "2*(default, $lcgap), default",
                        "default, $lgap, default"));
    }
}
