/*
 * Lets a user edit a CloseNuixOperation's closing options through two checkboxes. updateUi always
 * shows the Nuix Workstation box as selected and disabled, and makes the second box mirror
 * closeSelmevikWorkflow. Each box has an action handler, wired in initComponents. The handler
 * writes a changed selection into that box's own field, marks the operation modified and asks the
 * designer form to refresh the operation's list entry.
 */
package com.selmevik.workflow.ui.operations.closenuix;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.CloseNuixOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

public class CloseNuixPanel extends OperationEditorPanel
{
	// properties
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseNuixPanel.class);
	private CloseNuixOperation operation;

	public CloseNuixPanel(CloseNuixOperation operation)
	{
		this.operation = operation;
		initComponents();
	}

	@Override
	public void updateUi()
	{
		// Closing Nuix Workstation must always be selected
		checkBoxCloseNuix.setSelected(true);
		// The box shows as selected whatever closeNuixWorkstation holds. setSelected fires no
		// action event, so the field is not written here.
		checkBoxCloseNuix.setEnabled(false);

		checkBoxCloseSelmevik.setSelected(operation.closeSelmevikWorkflow);
	}

	private void checkBoxCloseSelmevikActionPerformed(ActionEvent e)
	{
		// Nothing is written unless not suspended, a designer form is attached, and the selection
		// differs from closeSelmevikWorkflow.
		if (!suspended && workflowDesignerForm != null && operation.closeSelmevikWorkflow != checkBoxCloseSelmevik.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.closeSelmevikWorkflow = checkBoxCloseSelmevik.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Once updateUi has disabled the box, a user cannot click it, so this handler acts only on
	 * clicks made before that. Its guard works the same way as the Selmevik handler's.
	 */
	private void checkBoxCloseNuixActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null && operation.closeNuixWorkstation != checkBoxCloseNuix.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.closeNuixWorkstation = checkBoxCloseNuix.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
    	checkBoxCloseNuix = new JCheckBox();
		checkBoxCloseSelmevik = new JCheckBox();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, 2*($lcgap, default)",
			"2*(default, $lgap), default:grow, $lgap, default"));

		//---- checkBoxCloseNuix ----
		checkBoxCloseNuix.setText(bundle.getString("CloseNuixPanel.checkBoxCloseNuix.text"));
		checkBoxCloseNuix.addActionListener(e -> checkBoxCloseNuixActionPerformed(e));
		add(checkBoxCloseNuix, CC.xy(1, 1));

		//---- checkBoxCloseSelmevik ----
		checkBoxCloseSelmevik.setText(bundle.getString("CloseNuixPanel.checkBoxCloseSelmevik.text"));
		checkBoxCloseSelmevik.addActionListener(e -> checkBoxCloseSelmevikActionPerformed(e));
		// The column spec expands to seven columns (default, gap, grow, gap, default, gap,
		// default) and the row spec to seven rows (default, gap, default, gap, grow, gap,
		// default). Row 3 therefore places this box one gap row below the Nuix box in row 1.
		add(checkBoxCloseSelmevik, CC.xy(1, 3));
	}

	// JFormDesigner - Variables declaration
    private JCheckBox checkBoxCloseNuix;
    private JCheckBox checkBoxCloseSelmevik;
	// JFormDesigner - End of variables declaration
}
