/*
 * Edits an AssignDataSetMetadataOperation with a search scope, two checkboxes that choose
 * assignment as custom metadata and as tags, and a tag prefix. updateUi pushes the operation's
 * values into the controls. The listeners push edits back, set modifiedSinceWorkflowSaved and
 * refresh the designer's operation list, but only when the inherited suspended flag is clear, a
 * designer form is attached and the value actually differs. The tag prefix label and field are
 * enabled only while assigning as tags.
 */
package com.selmevik.workflow.ui.operations.assigndatasetmetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class AssignDataSetMetadataPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignDataSetMetadataPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private AssignDataSetMetadataOperation operation;

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JCheckBox checkBoxAssignCustomMetadata;
    private JCheckBox checkBoxAssignAsTags;
    private JLabel labelTagPrefix;
    private JTextPaneWithParameterHighlight textFieldTagPrefix;


    public AssignDataSetMetadataPanel(AssignDataSetMetadataOperation operation) {
        this.operation = operation;

        // Must precede the listener registration, which uses the text panes created here.
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, e -> textFieldTagPrefixChanged());
    }


    void textFieldSearchScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // The equality check stops updateUi's write-back of an unchanged value from
                // flagging the workflow; operation.scope must be non-null.
                if (!operation.scope.equals(textFieldSearchScope.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.scope = textFieldSearchScope.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    void textFieldTagPrefixChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // operation.tagPrefix must be non-null for this comparison.
                if (!operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.tagPrefix = textFieldTagPrefix.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }


    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        textFieldTagPrefix.setText(operation.tagPrefix);
        checkBoxAssignAsTags.setSelected(operation.assignAsTags);
        checkBoxAssignCustomMetadata.setSelected(operation.assignAsCustomMetadata);
        // Called with null only to refresh the prefix controls' enabled state. The checkbox
        // already matches the model, so the guarded block changes nothing, and the event argument
        // is never read.
        checkBoxAssignAsTagsActionPerformed(null);
    }

    private void checkBoxAssignCustomMetadataActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // This checkbox has no dependent controls, so unlike the tags handler it enables
                // or disables nothing.
                if (checkBoxAssignCustomMetadata.isSelected() != operation.assignAsCustomMetadata) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.assignAsCustomMetadata = checkBoxAssignCustomMetadata.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    private void checkBoxAssignAsTagsActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (checkBoxAssignAsTags.isSelected() != operation.assignAsTags) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.assignAsTags = checkBoxAssignAsTags.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        // Outside the guards and driven by the model value, so this also takes effect when
        // updateUi calls the handler.
        labelTagPrefix.setEnabled(operation.assignAsTags);
        textFieldTagPrefix.setEnabled(operation.assignAsTags);
    }


    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        checkBoxAssignCustomMetadata = new JCheckBox();
        checkBoxAssignAsTags = new JCheckBox();
        labelTagPrefix = new JLabel();
        textFieldTagPrefix = new JTextPaneWithParameterHighlight();

        // Columns match the custom metadata panel. The seven rows alternate content and gap, so
        // the four control rows are 1, 3, 5 and 7.
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, 2*($lcgap, default)",
            "3*(default, $lgap), default"));

        labelSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        // Default text from the bundle, which updateUi replaces. Listeners are added only after
        // initComponents, so this default does not reach the operation.
        textFieldSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.textFieldSearchScope.text"));
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        checkBoxAssignCustomMetadata.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAssignCustomMetadata.text"));
        checkBoxAssignCustomMetadata.addActionListener(e -> checkBoxAssignCustomMetadataActionPerformed(e));
        add(checkBoxAssignCustomMetadata, CC.xywh(1, 3, 3, 1));

        checkBoxAssignAsTags.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAssignAsTags.text"));
        checkBoxAssignAsTags.addActionListener(e -> checkBoxAssignAsTagsActionPerformed(e));
        add(checkBoxAssignAsTags, CC.xywh(1, 5, 3, 1));

        labelTagPrefix.setText(bundle.getString("AssignCustomMetadataPanel.labelTagPrefix.text"));
        add(labelTagPrefix, CC.xy(1, 7));
        // The prefix field gets no default text; its content comes only from updateUi or from user
        // input.
        add(textFieldTagPrefix, CC.xywh(3, 7, 3, 1));
    }
}
