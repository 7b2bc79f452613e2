/*
 * Edits the custodian-detection settings of one operation through a scope text pane, four check
 * boxes and two depth spinners. Each control writes straight into a public field of the operation.
 * When that field actually changes, its handler flags the operation as modified since the workflow
 * was saved and asks the designer form to refresh its operation list. updateUi copies the
 * operation back into the controls, then reruns two check-box handlers so each depth spinner is
 * enabled only while its option is on.
 */
package com.selmevik.workflow.ui.operations.detectandassigncustodians;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * The panel for editing {@link DetectAndAssignCustodiansOperation}s.
 */
public class DetectAndAssignCustodiansPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectAndAssignCustodiansPanel.class);

	/**
	 * The object being edited; every handler reads and writes its fields directly, so the panel
	 * holds no separate copy of the settings.
	 */
	private DetectAndAssignCustodiansOperation operation;
	private JPanel panelScope;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxSetCustodiansFromFolderNames;
	private JLabel labelPathDepth;
	private JSpinner spinnerPathDepth;
	private JCheckBox checkBoxAutomaticalyIdentifyCustodiansFromFolderNames;
	private JLabel labelMaxPathDepth;
	private JSpinner spinnerMaxPathDepth;
	private JCheckBox checkBoxAutomaticalyIdentifyCustodiansFromPST;
	private JCheckBox checkBoxCustodiansFromDataSetMetadata;

	/**
	 * Construct a panel for editing the provided operation.
	 *
	 * @param operation The operation to edit.
	 */
	public DetectAndAssignCustodiansPanel(DetectAndAssignCustodiansOperation operation) {
		this.operation = operation;
		// Components must exist before the scope text and listeners below can be attached.
		initComponents();
		textFieldScope.setText(operation.scope);
		// The listener is added after the initial setText, so loading the stored scope does not
		// count as a user edit.
		JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
		((DefaultFormatter)((JFormattedTextField)spinnerPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
		((DefaultFormatter)((JFormattedTextField)spinnerMaxPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
		// Pulls the rest of the operation's state into the controls and sets the spinners' enabled
		// state.
		updateUi();
	}

	@Override
	public void updateUi() {
		// setSelected fires no ActionEvent, so the check-box handlers do not run here; they are
		// called explicitly below.
		checkBoxAutomaticalyIdentifyCustodiansFromPST.setSelected(operation.automaticDetectionFromPST);
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.setSelected(operation.automaticDetectionFromFolderName);
		checkBoxSetCustodiansFromFolderNames.setSelected(operation.setCustodiansFromFolderName);
		checkBoxCustodiansFromDataSetMetadata.setSelected(operation.setCustodiansFromDataSetMetadata);
		// setValue does fire the spinner change listeners, but the stored value then equals the
		// operation field, so nothing is marked modified.
		spinnerMaxPathDepth.setValue(operation.automaticDetectionFromFolderNameMaxDepth);
		spinnerPathDepth.setValue(operation.setCustodiansFromFolderNameDepth);
		// Called with null only for the trailing setEnabled: the check box already matches the
		// operation, so the guarded update is skipped. The scope text is loaded only in the
		// constructor, not here.
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(null);
		checkBoxSetCustodiansFromFolderNamesActionPerformed(null);
	}

	private void textFieldScopeChanged() {
		// The equality check keeps programmatic setText calls from flagging the operation as
		// modified. Changes are ignored while the panel is suspended or not attached to a designer
		// form.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxAutomaticalyIdentifyCustodiansFromPSTActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.automaticDetectionFromPST != checkBoxAutomaticalyIdentifyCustodiansFromPST.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.automaticDetectionFromPST = checkBoxAutomaticalyIdentifyCustodiansFromPST.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.automaticDetectionFromFolderName != checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.automaticDetectionFromFolderName = checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		// Runs even when the guard skipped the update, so the spinner follows the stored flag
		// rather than the raw check box state.
		spinnerMaxPathDepth.setEnabled(operation.automaticDetectionFromFolderName);
	}

	private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
		try {
			// The SpinnerNumberModel built in initComponents holds Integer values, so this cast
			// matches; any exception from the read or update is logged as a warning rather than
			// thrown into Swing's event dispatch.
			Integer spinnerValue = (Integer)spinnerMaxPathDepth.getValue();
			if (!suspended && workflowDesignerForm != null && operation.automaticDetectionFromFolderNameMaxDepth != spinnerValue.intValue()) {
				operation.modifiedSinceWorkflowSaved = true;
				// The Integer unboxes into the int field; values below 1 cannot arrive because the
				// model's minimum is 1.
				operation.automaticDetectionFromFolderNameMaxDepth = spinnerValue;
				workflowDesignerForm.updateOperationListView(operation);
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot update spinner max depth", ex);
		}
	}

	private void spinnerPathDepthStateChanged(ChangeEvent e) {
		try {
			Integer spinnerValue = (Integer)spinnerPathDepth.getValue();
			if (!suspended && workflowDesignerForm != null && operation.setCustodiansFromFolderNameDepth != spinnerValue.intValue()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.setCustodiansFromFolderNameDepth = spinnerValue;
				workflowDesignerForm.updateOperationListView(operation);
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot update spinner depth", ex);
		}
	}

	private void checkBoxSetCustodiansFromFolderNamesActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.setCustodiansFromFolderName != checkBoxSetCustodiansFromFolderNames.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.setCustodiansFromFolderName = checkBoxSetCustodiansFromFolderNames.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		// As with the max-depth spinner, the path-depth spinner is usable only while setting
		// custodians from folder names is on.
		spinnerPathDepth.setEnabled(operation.setCustodiansFromFolderName);
	}

	private void checkBoxCustodiansFromDataSetMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.setCustodiansFromDataSetMetadata != checkBoxCustodiansFromDataSetMetadata.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.setCustodiansFromDataSetMetadata = checkBoxCustodiansFromDataSetMetadata.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelScope = new JPanel();
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxSetCustodiansFromFolderNames = new JCheckBox();
		labelPathDepth = new JLabel();
		spinnerPathDepth = new JSpinner();
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames = new JCheckBox();
		labelMaxPathDepth = new JLabel();
		spinnerMaxPathDepth = new JSpinner();
		checkBoxAutomaticalyIdentifyCustodiansFromPST = new JCheckBox();
		checkBoxCustodiansFromDataSetMetadata = new JCheckBox();

		// ======== this ========
		setLayout(new FormLayout(
			"3*(default, $lcgap), 30dlu, $lcgap, ${growing-button}",
			"2*(default, $lgap), 3*(default, $ugap), 7*(default, $lgap), default"));

		// ======== panelScope ========
		{
			panelScope.setLayout(new FormLayout(
				"default, $lcgap, default:grow",
				"default"));

			// ---- labelScope ----
			labelScope.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelScope.text"));
			panelScope.add(labelScope, CC.xy(1, 1));

			// ---- textFieldScope ----
			textFieldScope.setText("flag:audited has-production-set:0");
			panelScope.add(textFieldScope, CC.xy(3, 1));
		}
		// Spans all 9 columns so the scope row lines up with the full form width.
		add(panelScope, CC.xywh(1, 1, 9, 1));

		// ---- checkBoxSetCustodiansFromFolderNames ----
		checkBoxSetCustodiansFromFolderNames.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxSetCustodiansFromFolderNames.text"));
		checkBoxSetCustodiansFromFolderNames.addActionListener((e) -> checkBoxSetCustodiansFromFolderNamesActionPerformed(e));
		// Each option sits on an odd row (3, 5, 7, 9); the even rows are the gap rows from the row
		// spec.
		add(checkBoxSetCustodiansFromFolderNames, CC.xy(1, 3));

		// ---- labelPathDepth ----
		labelPathDepth.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelPathDepth.text"));
		add(labelPathDepth, CC.xy(5, 3));

		// ---- spinnerPathDepth ----
		spinnerPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
		spinnerPathDepth.addChangeListener((e) -> spinnerPathDepthStateChanged(e));
		add(spinnerPathDepth, CC.xy(7, 3));

		// ---- checkBoxAutomaticalyIdentifyCustodiansFromFolderNames ----
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.text"));
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.addActionListener((e) -> checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(e));
		add(checkBoxAutomaticalyIdentifyCustodiansFromFolderNames, CC.xy(1, 5));

		// ---- labelMaxPathDepth ----
		labelMaxPathDepth.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelMaxPathDepth.text"));
		add(labelMaxPathDepth, CC.xy(5, 5));

		// ---- spinnerMaxPathDepth ----
		spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
		spinnerMaxPathDepth.addChangeListener((e) -> spinnerMaxPathDepthStateChanged(e));
		add(spinnerMaxPathDepth, CC.xy(7, 5));

		// ---- checkBoxAutomaticalyIdentifyCustodiansFromPST ----
		checkBoxAutomaticalyIdentifyCustodiansFromPST.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxAutomaticalyIdentifyCustodiansFromPST.text"));
		checkBoxAutomaticalyIdentifyCustodiansFromPST.addActionListener((e) -> checkBoxAutomaticalyIdentifyCustodiansFromPSTActionPerformed(e));
		// The last two options have no depth setting, so only column 1 is used on their rows.
		add(checkBoxAutomaticalyIdentifyCustodiansFromPST, CC.xy(1, 7));

		// ---- checkBoxCustodiansFromDataSetMetadata ----
		checkBoxCustodiansFromDataSetMetadata.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxCustodiansFromDataSetMetadata.text"));
		checkBoxCustodiansFromDataSetMetadata.addActionListener((e) -> checkBoxCustodiansFromDataSetMetadataActionPerformed(e));
		add(checkBoxCustodiansFromDataSetMetadata, CC.xy(1, 9));
	}
}
