/*
 * Edits the scope text of a DeleteItemsOperation through one labelled text pane. updateUi writes
 * operation.scope into the pane, and the pane's change listener writes edits back. On an edit it
 * marks modifiedSinceWorkflowSaved and refreshes the designer's operation list, but only when the
 * text differs from the stored scope.
 */
package com.selmevik.workflow.ui.operations.deleteitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DeleteItemsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.util.ResourceBundle;

import javax.swing.JLabel;

/**
 * GUI for the delete items operation.
 */
public class DeleteItemsPanel extends OperationEditorPanel
{
	private static final LoggerWrapper LOGGER=LogManagerUtils.getLogger(DeleteItemsPanel.class);
	private DeleteItemsOperation operation;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	
	public DeleteItemsPanel(DeleteItemsOperation operation)
	{
		this.operation=operation;
		
		initComponents();
		
		// The constructor does not call updateUi, so the pane shows operation.scope only after
		// updateUi has been called.
		JTextComponentChangeListener.addChangeListener(textFieldScope,e->textFieldScopeChanged());
	}
	
	
	
	@Override
	public void updateUi()
	{
		textFieldScope.setText(operation.scope);
	}
	
	
	
	private void textFieldScopeChanged()
	{
		// One guard covers every case: nothing is written while suspended, before
		// workflowDesignerForm is set, or when the text already equals the stored scope.
		if (!suspended&&workflowDesignerForm!=null&&!operation.scope.equals(textFieldScope.getText()))
		{
			operation.modifiedSinceWorkflowSaved=true;
			operation.scope=textFieldScope.getText();

			//Update operation screen 
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	
	
	private void initComponents()
	{
		ResourceBundle bundle=ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelScope=new JLabel();
		textFieldScope=new JTextPaneWithParameterHighlight();
		
		// A single row: the label in column 1, a gap in column 2, and the pane in the growing
		// column 3.
		setLayout(new FormLayout("default, $lcgap, default:grow",
			"default"));
		
		labelScope.setText(bundle.getString("DeleteItemsPanel.labelScope.text"));
		add(labelScope,CC.xy(1,1));
		
		add(textFieldScope,CC.xy(3,1));
	}
}
