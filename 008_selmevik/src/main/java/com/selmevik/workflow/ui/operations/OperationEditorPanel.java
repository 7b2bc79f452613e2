/*
 * Base class for operation editor panels, holding the flags and form reference used by
 * DesignerForm and OperationEditorHeader. Panels start suspended until resumeUpdate is called, and
 * edit handlers check isSuspended so they skip writes while the UI is being filled.
 */
package com.selmevik.workflow.ui.operations;

import com.selmevik.workflow.ui.general.DesignerForm;
import com.selmevik.workflow.ui.general.DisabledPanel;

import javax.swing.JPanel;

public abstract class OperationEditorPanel extends JPanel {
    private DisabledPanel disabledPanel;
    protected boolean suspended = true;        //--> Must be set with resumeUpdate method
    /**
     * Defaults to false and is protected so subclasses can set it, which getHandlesScrolling then
     * reports.
     */
    protected boolean handlesScrolling = false;
    /**
     * Stays null until setWorkflowEditorForm is called, and OperationEditorHeader ignores note
     * edits while it is null.
     */
    protected DesignerForm workflowDesignerForm;

    public DisabledPanel getDisabledPanel() {
        return disabledPanel;
    }
    public void setDisabledPanel(DisabledPanel disabledPanel) { this.disabledPanel = disabledPanel; }
    public boolean getHandlesScrolling() {
        return handlesScrolling;
    }

    public void suspendUpdate() {
        suspended = true;
    }
    public void resumeUpdate() {
        suspended = false;
    }
    public abstract void updateUi();

    public DesignerForm getWorkflowEditorForm() {
        return workflowDesignerForm;
    }
    public void setWorkflowEditorForm(DesignerForm form) {
        this.workflowDesignerForm = form;
    }
    public boolean isSuspended() { return this.suspended; }
}
