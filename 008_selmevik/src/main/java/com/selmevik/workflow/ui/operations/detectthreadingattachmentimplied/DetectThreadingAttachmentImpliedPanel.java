/*
 * Edits three settings of one operation: its scope, a cluster run name and a flag to ignore
 * immaterial family items. Each control writes directly into the matching public field of the
 * operation. When the value really differs, the operation is flagged as modified since the
 * workflow was saved and the designer form's operation list is refreshed. Unlike its controls'
 * initial empty state, the stored values appear only after updateUi is called, since the
 * constructor does not call it.
 */
package com.selmevik.workflow.ui.operations.detectthreadingattachmentimplied;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * The panel for editing {@link DetectThreadingAttachmentImpliedOperation}s.
 */
public class DetectThreadingAttachmentImpliedPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectThreadingAttachmentImpliedPanel.class);

	private DetectThreadingAttachmentImpliedOperation operation;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelClusterName;
	private JTextPaneWithParameterHighlight textFieldClusterRunName;
	private JCheckBox checkBoxIgnoreImmaterialFamilyItems;

	/**
	 * Construct a panel for editing the provided operation.
	 *
	 * @param operation The operation to edit.
	 */
	public DetectThreadingAttachmentImpliedPanel(DetectThreadingAttachmentImpliedOperation operation) {
		this.operation = operation;
		initComponents();
		// Listeners are attached here, before any call to updateUi, so updateUi's setText calls
		// reach the change handlers; the equality checks there stop those loads from flagging a
		// modification.
		JTextComponentChangeListener.addChangeListener(textFieldClusterRunName, (e) -> textFieldClusterRunNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
	}

	@Override
	public void updateUi() {
		// Copies the operation into the controls; setSelected fires no ActionEvent, so the
		// check-box handler does not run.
		textFieldClusterRunName.setText(operation.clusterRunName);
		textFieldScope.setText(operation.scope);
		checkBoxIgnoreImmaterialFamilyItems.setSelected(operation.ignoreImmaterialFamilyItems);
	}

	private void textFieldClusterRunNameChanged() {
		// Skipped while the panel is suspended or has no designer form, and when the text already
		// matches the stored run name.
		if (!suspended && workflowDesignerForm != null && !operation.clusterRunName.equals(textFieldClusterRunName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.clusterRunName = textFieldClusterRunName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxIgnoreImmaterialFamilyItemsActionPerformed(ActionEvent e) {
		// Compares against the stored flag so that only a real toggle marks the workflow as
		// changed.
		if (!suspended && workflowDesignerForm != null && operation.ignoreImmaterialFamilyItems != checkBoxIgnoreImmaterialFamilyItems.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.ignoreImmaterialFamilyItems = checkBoxIgnoreImmaterialFamilyItems.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldScopeChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelClusterName = new JLabel();
		textFieldClusterRunName = new JTextPaneWithParameterHighlight();
		checkBoxIgnoreImmaterialFamilyItems = new JCheckBox();

		// ======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, [100dlu,default], $lcgap, default:grow",
			"3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

		// ---- labelScope ----
		labelScope.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.labelScope.text"));
		add(labelScope, CC.xy(1, 1));
		// The scope pane spans columns 3 to 5, so it stretches with the panel, while the cluster
		// run name stays in column 3 only.
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		// ---- labelClusterName ----
		labelClusterName.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.labelClusterName.text"));
		add(labelClusterName, CC.xy(1, 3));
		add(textFieldClusterRunName, CC.xy(3, 3));

		// ---- checkBoxIgnoreImmaterialFamilyItems ----
		checkBoxIgnoreImmaterialFamilyItems.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.checkBoxIgnoreImmaterialFamilyItems.text"));
		checkBoxIgnoreImmaterialFamilyItems.addActionListener((e) -> checkBoxIgnoreImmaterialFamilyItemsActionPerformed(e));
		// Spans the label and field columns 1 to 3 so long check-box text is not squeezed into the
		// label column.
		add(checkBoxIgnoreImmaterialFamilyItems, CC.xywh(1, 5, 3, 1));
	}
}
