/*
 * Shows an editable notes field above an operation's editor and copies user edits back into the
 * operation. The constructor fills the field from operation.notes and then attaches a change
 * listener. It also creates a DisabledPanel, keeps it, and hands the same instance to the editor
 * panel, so both share it.
 */
package com.selmevik.workflow.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OperationEditorHeader extends JPanel {
    Operation operation;
    OperationEditorPanel operationEditorPanel;
    private JLabel labelUserNotes;
    private JScrollPane scrollPane;
    private JTextPaneWithPopupMenu editorPaneUserNotes;
    private DisabledPanel disabledPanel;

    public DisabledPanel getDisabledPanel() {
        return disabledPanel;
    }

    public OperationEditorHeader(Operation operation, OperationEditorPanel operationEditorPanel) {
        // Must run first, because the text pane used below is created here.
        initComponents();

        this.operation = operation;
        this.operationEditorPanel = operationEditorPanel;

        editorPaneUserNotes.setText(operation.notes);

        JTextComponentChangeListener.addChangeListener(
                editorPaneUserNotes,
                e -> editorPaneUserNotesChanged());

        disabledPanel = new DisabledPanel(operationEditorPanel);
        operationEditorPanel.setDisabledPanel(disabledPanel);
    }

    private void editorPaneUserNotesChanged() {
        // Edits are ignored while the editor panel is suspended or not yet attached to a form,
        // which includes the initial fill.
        if (!operationEditorPanel.isSuspended() && operationEditorPanel.getWorkflowEditorForm() != null) {
            //Avoid event looping
            if (!operation.notes.equals(editorPaneUserNotes.getText())) {
                // When the text has changed, this marks the operation as modified, stores the new
                // text and refreshes the operation list. Unchanged text leaves all three
                // untouched.
                operation.modifiedSinceWorkflowSaved = true;
                operation.notes = editorPaneUserNotes.getText();
                operationEditorPanel.getWorkflowEditorForm().updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelUserNotes = new JLabel();
        scrollPane = new JScrollPane();
        editorPaneUserNotes = new JTextPaneWithPopupMenu();

        // The columns are label, gap and a growing field. The rows are default, gap and a row at
        // least 12dlu high.
        setLayout(new FormLayout("default, $lcgap, default:grow", "default, $lgap, [12dlu,default]"));

        labelUserNotes.setText(bundle.getString("OperationEditorHeader.labelUserNotes.text"));
        add(labelUserNotes, CC.xy(1, 1));

        scrollPane.setViewportView(editorPaneUserNotes);
        // The notes scroll pane sits in column 3 and spans rows 1 to 3, beside the label in row 1.
        add(scrollPane, CC.xywh(3, 1, 1, 3));
    }
}
