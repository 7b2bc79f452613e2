/*
 * Lets a user edit a CloseCaseOperation's closeExecutionLog flag through one checkbox. The
 * constructor keeps the operation and builds the checkbox, and updateUi copies the flag into the
 * checkbox. When the checkbox is clicked, its handler writes a changed selection back, marks the
 * operation modified and asks the attached designer form to refresh the operation's list entry.
 */
package com.selmevik.workflow.ui.operations.closecase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.CloseCaseOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

public class CloseCasePanel extends OperationEditorPanel
{
	// properties
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseCasePanel.class);
	private CloseCaseOperation operation;

	public CloseCasePanel(CloseCaseOperation operation)
	{
		this.operation = operation;
		// The checkbox starts unselected and shows the operation's flag only after updateUi is
		// called.
		initComponents();
	}

	@Override
	public void updateUi()
	{
		checkBoxCloseExecutionLog.setSelected(operation.closeExecutionLog);
	}

	private void checkBoxCloseExecutionLogActionPerformed(ActionEvent e)
	{
		// The handler needs the inherited suspended flag to be false and a designer form to be
		// set. A click that leaves the selection equal to the flag writes nothing and does not
		// mark the operation modified.
		if (!suspended && workflowDesignerForm != null && operation.closeExecutionLog != checkBoxCloseExecutionLog.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.closeExecutionLog = checkBoxCloseExecutionLog.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
    	checkBoxCloseExecutionLog = new JCheckBox();

		//======== this ========
		setLayout(new FormLayout(
			"default:grow",
			"default, default:grow"));

		//---- checkBoxCloseExecutionLog ----
		checkBoxCloseExecutionLog.setText(bundle.getString("CloseCasePanel.checkBoxCloseExecutionLog.text"));
		checkBoxCloseExecutionLog.addActionListener(e -> checkBoxCloseExecutionLogActionPerformed(e));
		// The single column grows to full width. Row 1 holds the checkbox and row 2 takes any
		// leftover height, which keeps the checkbox at the top.
		add(checkBoxCloseExecutionLog, CC.xy(1, 1));
	}

	// JFormDesigner - Variables declaration
	private JCheckBox checkBoxCloseExecutionLog;
	// JFormDesigner - End of variables declaration
}
