/*
 * Edits a RemoveItemsFromDigestListOperation through two text panes, one for the search scope and
 * one for the digest list name. The constructor builds the widgets and then hooks each pane's
 * change events to a handler that copies the text into the matching operation field. updateUi
 * works the other way, loading both panes from the operation. Handlers write only while the panel
 * is not suspended and a designer form is attached, and only when the text differs. After writing,
 * they mark the operation modified and refresh its entry in the designer's list.
 */
package com.selmevik.workflow.ui.operations.removeitemsfromdigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import javax.swing.JLabel;

public class RemoveItemsFromDigestListPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveItemsFromDigestListPanel.class);

    private RemoveItemsFromDigestListOperation operation;

    public RemoveItemsFromDigestListPanel(RemoveItemsFromDigestListOperation operation) {
        this.operation = operation;

        // Widgets are created before the listeners are attached, because addChangeListener needs
        // the panes to exist.
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
    }

    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        textFieldDigestListName.setText(operation.digestListName);
    }

    private void textFieldSearchScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // Reading the text once means the comparison and the stored value use the same string.
            String scope = textFieldSearchScope.getText();
            if (!operation.scope.equals(scope)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = scope;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldDigestListNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String listName = textFieldDigestListName.getText();
            // No characters are filtered here, so any text, including an empty one, is stored
            // exactly as typed once it differs from the current name.
            if (!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default, $lgap, default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("RemoveItemsFromDigestListPanel.labelSearchScope.text"));
        // Labels sit in column 1 and the panes sit in the growing column 3; rows 1 and 3 each hold
        // one label and pane pair, with a gap row between them.
        add(labelSearchScope, CC.xy(1, 1));
        add(textFieldSearchScope, CC.xy(3, 1));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("RemoveItemsFromDigestListPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 3));
        add(textFieldDigestListName, CC.xy(3, 3));
    }

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
}
