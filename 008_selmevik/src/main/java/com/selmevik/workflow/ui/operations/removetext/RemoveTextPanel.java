/*
 * Edits the single scope setting of a RemoveTextOperation through one text pane. updateUi copies
 * the operation's scope into the pane, and the pane's change listener copies edits back. An edit
 * is stored only when the panel is not suspended, a designer form is attached and the text really
 * changed; storing it marks the operation modified and refreshes its entry in the designer's list.
 */
package com.selmevik.workflow.ui.operations.removetext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RemoveTextOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import javax.swing.JLabel;

public class RemoveTextPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveTextPanel.class);

    private RemoveTextOperation operation;

    public RemoveTextPanel(RemoveTextOperation operation) {
        this.operation = operation;

        initComponents();

        // Attached after initComponents, because the pane does not exist before that call.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
    }

    private void textFieldScopeChanged() {
        // The equality test means that setting the same scope again, as updateUi does, does not
        // mark the workflow modified.
        if (!suspended && workflowDesignerForm != null &&
                !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RemoveTextPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        // The pane spans columns 3 to 5, so it covers the growing middle column as well as the
        // trailing gap and the last column.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
}
