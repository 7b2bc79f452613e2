/*
 * Swing editor panel that binds four settings of a BrainspaceManageBuildOperation to checkboxes
 * and integer spinners: whether to build the dataset, whether and how long to wait for that build,
 * and whether and how long to wait for a previously running build. The constructor builds the
 * widgets and then calls updateUi, which copies the operation's fields into them. After that, each
 * control's handler writes user edits back into the operation and sets modifiedSinceWorkflowSaved.
 * Writes happen only while the inherited suspended flag is false and workflowDesignerForm is set.
 * The checkbox handlers also recompute which dependent controls are enabled.
 */
package com.selmevik.workflow.ui.operations.brainspacemanagebuild;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.BrainspaceManageBuildOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

@SuppressWarnings("serial")
public class BrainspaceManageBuildPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceManageBuildPanel.class);

	private BrainspaceManageBuildOperation operation;
	/**
	 * Set once in the constructor from the operation's REVIEW_ADVANCED module check; when false,
	 * updateUi shows the edition notice panel.
	 */
	private boolean advancedReviewLicensed = false;
	
	public BrainspaceManageBuildPanel(BrainspaceManageBuildOperation operationBasic) {
		this.operation = operationBasic;
		initComponents();
		spinnerAttemptTimeout.setValue(operationBasic.waitForBuildToCompleteTimeout);
		spinnerAttemptTimeout.addValueChangeListener((e) -> spinnerAttemptTimeoutStateChanged(e));
		// The licence flag must be read before updateUi, which uses it to decide whether the
		// notice panel is visible.
		advancedReviewLicensed = operationBasic.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
		updateUi();
	}
	
	@Override
	public void updateUi() {
		checkBoxBuildDataset.setSelected(operation.buildDataset);
		checkBoxWaitForBuildToComplete.setSelected(operation.waitForBuildToComplete);
		// The wait checkbox can be used only when a build is requested.
		checkBoxWaitForBuildToComplete.setEnabled(operation.buildDataset);
		spinnerAttemptTimeout.setValue(operation.waitForBuildToCompleteTimeout);
		checkBoxWaitForPreviouslyRunningBuildToComplete.setSelected(operation.waitForPreviousBuild);
		spinnerAttemptTimeoutPreviouslyRunning.setValue(operation.waitForPreviousBuildTimeout);
		// Calling the two handlers with null leaves the operation unchanged, because the
		// checkboxes were just set to its values and the equality guard fails; the calls only
		// refresh the enabled state of each spinner and its label.
		checkBoxWaitForBuildToCompleteActionPerformed(null);
		checkBoxWaitForPreviouslyRunningBuildToCompleteActionPerformed(null);
		panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
	}

	/**
	 * Copies the timeout spinner's value into the operation when it differs from the stored one; a
	 * negative value is not stored, and the spinner is set back to 0 instead. Example: stored 10
	 * and spinner 30 give waitForBuildToCompleteTimeout 30 and mark the workflow modified; unlike
	 * the checkbox handlers, this one does not refresh the operation list view.
	 */
	private void spinnerAttemptTimeoutStateChanged(ChangeEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			int value = spinnerAttemptTimeout.getIntegerValue();
			if (operation.waitForBuildToCompleteTimeout != value) {
				if (value >= 0) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.waitForBuildToCompleteTimeout = value;
				} else {
					spinnerAttemptTimeout.setValue(0);
				}
			}
		}
	}

	/**
	 * Stores the build-dataset choice, then enforces the dependency even when the write was
	 * skipped. Clearing the box disables and unticks the wait checkbox and passes the same event
	 * on, so waitForBuildToComplete is also written as false. Example: with build and wait both
	 * on, unticking build gives buildDataset false and waitForBuildToComplete false, and greys out
	 * the spinner and its label.
	 */
	private void checkBoxBuildDatasetActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.buildDataset != checkBoxBuildDataset.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.buildDataset = checkBoxBuildDataset.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		checkBoxWaitForBuildToComplete.setEnabled(operation.buildDataset);
		if (!operation.buildDataset) {
			checkBoxWaitForBuildToComplete.setSelected(false);
		}
		checkBoxWaitForBuildToCompleteActionPerformed(e);
	}

	/**
	 * Writes the wait flag when it differs from the checkbox. The spinner and label are then
	 * enabled from the operation's flag rather than from the checkbox, so when the write is
	 * skipped they still follow the stored value.
	 */
	private void checkBoxWaitForBuildToCompleteActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.waitForBuildToComplete != checkBoxWaitForBuildToComplete.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.waitForBuildToComplete = checkBoxWaitForBuildToComplete.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		spinnerAttemptTimeout.setEnabled(operation.waitForBuildToComplete);
		labelAttemptInterval.setEnabled(operation.waitForBuildToComplete);
	}

	/**
	 * Same rule as spinnerAttemptTimeoutStateChanged, applied to waitForPreviousBuildTimeout: a
	 * changed value of 0 or more is stored, and a negative value resets the spinner to 0.
	 */
	private void spinnerAttemptTimeoutPreviouslyRunningStateChanged(ChangeEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			int value = spinnerAttemptTimeoutPreviouslyRunning.getIntegerValue();
			if (operation.waitForPreviousBuildTimeout != value) {
				if (value >= 0) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.waitForPreviousBuildTimeout = value;
				} else {
					spinnerAttemptTimeoutPreviouslyRunning.setValue(0);
				}
			}
		}
	}

	/**
	 * Previous-build counterpart of the wait handler; nothing ties this checkbox to buildDataset,
	 * so it stays enabled whatever the build choice.
	 */
	private void checkBoxWaitForPreviouslyRunningBuildToCompleteActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.waitForPreviousBuild != checkBoxWaitForPreviouslyRunningBuildToComplete.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.waitForPreviousBuild = checkBoxWaitForPreviouslyRunningBuildToComplete.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		spinnerAttemptTimeoutPreviouslyRunning.setEnabled(operation.waitForPreviousBuild);
		labelAttemptIntervalPreviouslyRunning.setEnabled(operation.waitForPreviousBuild);
	}

	/**
	 * Opens the editions page through UrlUtils; the button is reachable only on the notice panel,
	 * which is hidden when the advanced review module is licensed.
	 */
	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		UrlUtils.showUrl("https://product-vendor.example/editions");
	}
	
	/**
	 * Creates every widget first, then places them on a grid with columns default, default,
	 * left-aligned default, gap, growing, gap, default. The row spec expands to 13 rows: content
	 * sits on rows 2, 4, 6 and 8, and row 9 grows to absorb spare height, so the controls stay at
	 * the top.
	 */
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		checkBoxWaitForPreviouslyRunningBuildToComplete = new JCheckBox();
		spinnerAttemptTimeoutPreviouslyRunning = new AutoCommitIntegerJSpinner();
		labelAttemptIntervalPreviouslyRunning = new JLabel();
		checkBoxBuildDataset = new JCheckBox();
		checkBoxWaitForBuildToComplete = new JCheckBox();
		spinnerAttemptTimeout = new AutoCommitIntegerJSpinner();
		labelAttemptInterval = new JLabel();
		setLayout(new FormLayout("2*(default), left:default, $lcgap, default:grow, $lcgap, default",
			"2*($lgap, default), 2*($rgap, default), default:grow, 2*($lgap, default)"));

		// Notice sub-panel: the message sits in column 1 and the warning icon button in column 3,
		// which is fixed at 20 dlu wide.
		panelLicenseEditionInfo.setLayout(new FormLayout("default, $lcgap, 20dlu", "default"));

		labelPremiumLicenseInfo.setText(bundle.getString("BrainspaceManageBuildPanel.labelPremiumLicenseInfo.text"));
		panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

		buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
		buttonLicenseEditions.addActionListener((e) -> buttonLicenseEditionsActionPerformed(e));
		panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));

		// Spans grid columns 1 to 5 in row 2.
		add(panelLicenseEditionInfo, CC.xywh(1, 2, 5, 1));

		checkBoxWaitForPreviouslyRunningBuildToComplete.setText(bundle.getString("BrainspaceManageBuildPanel.checkBoxWaitForPreviouslyRunningBuildToComplete.text"));
		checkBoxWaitForPreviouslyRunningBuildToComplete.addActionListener((e) -> checkBoxWaitForPreviouslyRunningBuildToCompleteActionPerformed(e));
		add(checkBoxWaitForPreviouslyRunningBuildToComplete, CC.xy(1, 4));

		// Range 1 to 999 in steps of 1, starting at 1; the build-completion spinner below uses the
		// same model shape.
		spinnerAttemptTimeoutPreviouslyRunning.setModel(new SpinnerNumberModel(1, 1, 999, 1));
		spinnerAttemptTimeoutPreviouslyRunning.addChangeListener((e) -> spinnerAttemptTimeoutPreviouslyRunningStateChanged(e));
		add(spinnerAttemptTimeoutPreviouslyRunning, CC.xy(2, 4));

		labelAttemptIntervalPreviouslyRunning.setText(bundle.getString("BrainspaceManageBuildPanel.labelAttemptIntervalPreviouslyRunning.text"));
		// The label sits in growing column 5, so it takes the extra width while the checkbox and
		// spinner keep their preferred size.
		add(labelAttemptIntervalPreviouslyRunning, CC.xy(5, 4));

		checkBoxBuildDataset.setText(bundle.getString("BrainspaceManageBuildPanel.checkBoxBuildDataset.text"));
		checkBoxBuildDataset.addActionListener((e) -> checkBoxBuildDatasetActionPerformed(e));
		add(checkBoxBuildDataset, CC.xy(1, 6));

		checkBoxWaitForBuildToComplete.setText(bundle.getString("BrainspaceManageBuildPanel.checkBoxWaitForBuildToComplete.text"));
		checkBoxWaitForBuildToComplete.addActionListener((e) -> checkBoxWaitForBuildToCompleteActionPerformed(e));
		add(checkBoxWaitForBuildToComplete, CC.xy(1, 8));

		spinnerAttemptTimeout.setModel(new SpinnerNumberModel(1, 1, 999, 1));
		spinnerAttemptTimeout.addChangeListener((e) -> spinnerAttemptTimeoutStateChanged(e));
		add(spinnerAttemptTimeout, CC.xy(2, 8));

		labelAttemptInterval.setText(bundle.getString("BrainspaceManageBuildPanel.labelAttemptInterval.text"));
		add(labelAttemptInterval, CC.xy(5, 8));
	}

	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JCheckBox checkBoxWaitForPreviouslyRunningBuildToComplete;
	private AutoCommitIntegerJSpinner spinnerAttemptTimeoutPreviouslyRunning;
	private JLabel labelAttemptIntervalPreviouslyRunning;
	private JCheckBox checkBoxBuildDataset;
	private JCheckBox checkBoxWaitForBuildToComplete;
	private AutoCommitIntegerJSpinner spinnerAttemptTimeout;
	private JLabel labelAttemptInterval;
}
