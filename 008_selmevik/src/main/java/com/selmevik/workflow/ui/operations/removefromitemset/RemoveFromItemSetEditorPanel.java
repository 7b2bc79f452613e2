/*
 * Edits a RemoveFromItemSetOperation through a scope text pane, an item set name text pane and a
 * remove-duplicates check box, copying each change into the operation as the user makes it. The
 * constructor builds the widgets first and then attaches change listeners to both text panes,
 * while updateUi pushes the operation's values back into the widgets. Each handler writes only
 * when the panel is not suspended, a designer form is attached and the value really differs. It
 * then flags the operation as modified and asks the designer form to refresh that operation's list
 * entry. The item set name also refuses semicolons.
 */
package com.selmevik.workflow.ui.operations.removefromitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class RemoveFromItemSetEditorPanel extends OperationEditorPanel {
    /**
     * Message source for the semicolon error dialog; the widget labels come from a separate
     * ResourceBundle loaded in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private RemoveFromItemSetOperation operation;

    public RemoveFromItemSetEditorPanel(RemoveFromItemSetOperation operation) {
        this.operation = operation;

        // The widgets must exist before listeners are attached, otherwise the text pane fields
        // would still be null when addChangeListener receives them.
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldItemSetName, e -> textFieldItemSetNameChanged());
    }

    private void textFieldScopeChanged() {
        // Comparing with the stored scope keeps no-op events, such as updateUi writing back the
        // same value, from marking the workflow as modified.
        if (!suspended && workflowDesignerForm != null &&
                !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldItemSetNameChanged() {
        if (!suspended && workflowDesignerForm != null &&
                !operation.itemSetName.equals(textFieldItemSetName.getText())) {
            // A name containing ';' is never stored. The user sees an error dialog and the field
            // is rewritten without semicolons, so "a;b" becomes "ab". The operation keeps its
            // previous name until a change event arrives whose text has no semicolon.
            if (textFieldItemSetName.getText().contains(";")) {
                String[] options = {iu.getString("General.Dialogs.Ok")};
                JOptionPane.showOptionDialog(this,
                        iu.getString("RemoveFromItemSetEditorPanel.ItemSetsCannotContainSemicolonInName"),
                        workflowDesignerForm.getWindowName(),
                        JOptionPane.OK_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[0]);
                textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";", ""));
            }
            else {
                operation.modifiedSinceWorkflowSaved = true;
                operation.itemSetName = textFieldItemSetName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        // If these setters raise change events, the handlers' equality checks find the same values
        // and leave the modified flag alone.
        textFieldScope.setText(operation.scope);
        textFieldItemSetName.setText(operation.itemSetName);
        checkBoxRemoveDuplicates.setSelected(operation.removeDuplicates);
    }

    private void checkBoxRemoveDuplicatesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            boolean isSelected = checkBoxRemoveDuplicates.isSelected();
            // Only a state that differs from the stored flag is written, so the modified flag and
            // the list refresh follow real changes only.
            if (operation.removeDuplicates != isSelected) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.removeDuplicates = isSelected;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelItemSetName = new JLabel();
        textFieldItemSetName = new JTextPaneWithParameterHighlight();
        checkBoxRemoveDuplicates = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "2*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RemoveFromItemSetEditorPanel.labelScope.text"));
        // Column 3 takes its preferred width clamped between 50 and 200 dlu and absorbs extra
        // width; rows 1, 3 and 5 hold content, with gap rows between them.
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelItemSetName ----
        labelItemSetName.setText(bundle.getString("RemoveFromItemSetEditorPanel.labelItemSetName.text"));
        add(labelItemSetName, CC.xy(1, 3));
        add(textFieldItemSetName, CC.xy(3, 3));

        //---- checkBoxRemoveDuplicates ----
        checkBoxRemoveDuplicates.setText(bundle.getString("RemoveFromItemSetEditorPanel.checkBoxRemoveDuplicates.text"));
        checkBoxRemoveDuplicates.addActionListener(e -> checkBoxRemoveDuplicatesActionPerformed(e));
        // The check box spans columns 1 to 3 of row 5, so it sits beneath both the labels and the
        // fields.
        add(checkBoxRemoveDuplicates, CC.xywh(1, 5, 3, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelItemSetName;
    private JTextPaneWithParameterHighlight textFieldItemSetName;
    private JCheckBox checkBoxRemoveDuplicates;
}
