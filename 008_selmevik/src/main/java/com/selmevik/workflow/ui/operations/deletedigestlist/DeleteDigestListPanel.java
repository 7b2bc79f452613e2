/*
 * Edits a DeleteDigestListOperation: a text pane holds digestListName, and three check boxes show
 * whether digestLocations contains CASE, USER or LOCAL_COMPUTER. updateUi copies the operation
 * into the widgets. The text-change listener and the check box action listeners copy user edits
 * back. Each handler marks modifiedSinceWorkflowSaved and asks workflowDesignerForm to refresh the
 * operation list only when the stored value really changes. Each handler also does nothing while
 * suspended is set or while workflowDesignerForm is still null.
 */
package com.selmevik.workflow.ui.operations.deletedigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * GUI for the delete digest list operation.
 */
public class DeleteDigestListPanel extends OperationEditorPanel
{
	private static final LoggerWrapper LOGGER=LogManagerUtils.getLogger(DeleteDigestListPanel.class);
	/**
	 * The operation being edited. The handlers write its fields directly, so each accepted edit
	 * changes the workflow model at once.
	 */
	private DeleteDigestListOperation operation;
	private JLabel labelDigestListName;
	private JTextPaneWithParameterHighlight textFieldDigestListName;
	private JLabel labelDeleteFrom;
	private JCheckBox checkBoxCaseLocation;
	private JCheckBox checkBoxUserLocation;
	private JCheckBox checkBoxLocalComputerLocation;
	
	public DeleteDigestListPanel(DeleteDigestListOperation operation)
	{
		this.operation=operation;
		
		initComponents();
		
		// Registered after initComponents because the text pane exists only once it has been
		// built. Each change to the pane's text calls textFieldDigestListNameChanged.
		JTextComponentChangeListener.addChangeListener(textFieldDigestListName,e->textFieldDigestListNameChanged());
		
		// Fills the widgets last, after the listener is attached. Any text change this causes
		// matches digestListName and so is not stored again.
		updateUi();
	}
	
	
	
	@Override
	public void updateUi()
	{
		textFieldDigestListName.setText(operation.digestListName);
		
		// JCheckBox.setSelected fires no ActionEvent, so syncing the boxes here does not run the
		// handlers that edit digestLocations.
		checkBoxCaseLocation.setSelected(operation.digestLocations.contains(DigestLocation.CASE));
		checkBoxUserLocation.setSelected(operation.digestLocations.contains(DigestLocation.USER));
		checkBoxLocalComputerLocation.setSelected(operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER));
	}

	
	
	/**
	 * Copies the pane's text into digestListName. The equals check means that setting the same
	 * text again neither flags the workflow as modified nor refreshes the operation list.
	 */
	private void textFieldDigestListNameChanged()
	{
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null)
		{
			String listName=textFieldDigestListName.getText();
			
			if(!operation.digestListName.equals(listName))
			{
				operation.modifiedSinceWorkflowSaved=true;
				operation.digestListName=listName;
				
				//Update operation screen 
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}



	/**
	 * Keeps CASE in digestLocations in step with the box: ticking adds it and clearing removes it,
	 * but only when membership actually changes. A duplicate add or a removal of an absent entry
	 * therefore never marks the workflow modified. For example, ticking the box while CASE is
	 * absent adds CASE, sets modifiedSinceWorkflowSaved and refreshes the list once.
	 */
	private void checkBoxCaseLocationActionPerformed(ActionEvent e)
	{
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null)
		{
			if (checkBoxCaseLocation.isSelected())
			{
				if(!operation.digestLocations.contains(DigestLocation.CASE))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.add(DigestLocation.CASE);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
			else
			{
				if(operation.digestLocations.contains(DigestLocation.CASE))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.remove(DigestLocation.CASE);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}



	/**
	 * Same add-or-remove logic as the CASE box, applied to DigestLocation.USER.
	 */
	private void checkBoxUserLocationActionPerformed(ActionEvent e)
	{
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null)
		{
			if (checkBoxUserLocation.isSelected())
			{
				if(!operation.digestLocations.contains(DigestLocation.USER))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.add(DigestLocation.USER);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
			else
			{
				if(operation.digestLocations.contains(DigestLocation.USER))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.remove(DigestLocation.USER);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}



	/**
	 * Same add-or-remove logic again, for DigestLocation.LOCAL_COMPUTER.
	 */
	private void checkBoxLocalComputerLocationActionPerformed(ActionEvent e)
	{
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null)
		{
			if (checkBoxLocalComputerLocation.isSelected())
			{
				if(!operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.add(DigestLocation.LOCAL_COMPUTER);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
			else
			{
				if(operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER))
				{
					operation.modifiedSinceWorkflowSaved=true;
					operation.digestLocations.remove(DigestLocation.LOCAL_COMPUTER);

					//Update operation screen 
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}
	
	
	
	private void initComponents()
	{
		// Label and check box texts come from the WorkflowUiText bundle; getString throws
		// MissingResourceException if a key is absent.
		ResourceBundle bundle=ResourceBundle.getBundle("internationalization.WorkflowUiText");

		labelDigestListName=new JLabel();
		textFieldDigestListName=new JTextPaneWithParameterHighlight();
		labelDeleteFrom=new JLabel();
		checkBoxCaseLocation=new JCheckBox();
		checkBoxUserLocation=new JCheckBox();
		checkBoxLocalComputerLocation=new JCheckBox();

		// Three columns (label, related gap, growing field) and seven rows. Content goes in rows
		// 1, 3, 5 and 7, with gap rows 2, 4 and 6 between them, which is why every widget below
		// uses an odd row.
		setLayout(new FormLayout("default, $lcgap, default:grow",
			"3*(default, $lgap), default"));

		labelDigestListName.setText(bundle.getString("DeleteDigestListPanel.labelDigestListName.text"));
		add(labelDigestListName,CC.xy(1,1));
		add(textFieldDigestListName,CC.xy(3,1));

		labelDeleteFrom.setText(bundle.getString("DeleteDigestListPanel.labelDeleteFrom.text"));
		// The "delete from" label shares row 3 with the first check box. The other two boxes stack
		// beneath it in column 3, leaving column 1 empty on those rows.
		add(labelDeleteFrom,CC.xy(1,3));

		checkBoxCaseLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxCaseLocation.text"));
		checkBoxCaseLocation.addActionListener(e->checkBoxCaseLocationActionPerformed(e));
		add(checkBoxCaseLocation,CC.xy(3,3));

		checkBoxUserLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxUserLocation.text"));
		checkBoxUserLocation.addActionListener(e->checkBoxUserLocationActionPerformed(e));
		add(checkBoxUserLocation,CC.xy(3,5));

		checkBoxLocalComputerLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxLocalComputerLocation.text"));
		checkBoxLocalComputerLocation.addActionListener(e->checkBoxLocalComputerLocationActionPerformed(e));
		add(checkBoxLocalComputerLocation,CC.xy(3,7));
	}
}
