/*
 * Edits the item set name of a DeleteItemSetOperation in one text pane. updateUi pushes
 * operation.itemSetName into the pane, and the change listener pulls edits back. Text containing a
 * semicolon is rejected with an error dialog and the semicolons are stripped from the pane. Any
 * other new text is stored, modifiedSinceWorkflowSaved is flagged and the operation list is
 * refreshed.
 */
package com.selmevik.workflow.ui.operations.deleteitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * {@link OperationEditorPanel} for editing a {@link DeleteItemSetOperation}
 */
public class DeleteItemSetEditorPanel extends OperationEditorPanel
{
	private DeleteItemSetOperation operation;
	/**
	 * Supplies the dialog strings from WorkflowText, separate from the WorkflowUiText bundle used
	 * for the label.
	 */
	private InternationalizationUtils iu=InternationalizationUtils.getInstance("WorkflowText");

	private JLabel labelItemSetName;
	private JTextPaneWithParameterHighlight textFieldItemSetName;
	
	public DeleteItemSetEditorPanel(DeleteItemSetOperation operation)
	{
		this.operation=operation;

		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldItemSetName,e->textFieldItemSetNameChanged());
	}




	private void textFieldItemSetNameChanged()
	{
		// Skips all work while suspended, before workflowDesignerForm is set, or when the text
		// already equals itemSetName.
		if(!suspended&&workflowDesignerForm!=null&&!operation.itemSetName.equals(textFieldItemSetName.getText()))
		{
			//Make sure item set name does not contain a semicolon
			if (textFieldItemSetName.getText().contains(";"))
			{
				String[] options=new String[] {iu.getString("General.Dialogs.Ok")};
				// Shows a single OK button, titled with the designer's window name. The operation
				// is not updated in this branch. After the pane is rewritten without semicolons
				// ("a;b" becomes "ab"), the name is stored only when a change event sees text with
				// no semicolon.
				JOptionPane.showOptionDialog(this,iu.getString("DeleteItemSetEditorPanel.CannotContainSemiColon"),workflowDesignerForm.getWindowName(),JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE,null,options,options[0]);

				//Remove semicolons from the text field
				textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";",""));
			}
			else
			{
				operation.modifiedSinceWorkflowSaved=true;
				operation.itemSetName=textFieldItemSetName.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	
	
	@Override
	public void updateUi()
	{
		textFieldItemSetName.setText(operation.itemSetName);
	}

	
	
	private void initComponents()
	{
		ResourceBundle bundle=ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelItemSetName=new JLabel();
		textFieldItemSetName=new JTextPaneWithParameterHighlight();
		
		// The field column is at least 50dlu wide, uses its preferred size capped at 200dlu, and
		// grows into spare width.
		setLayout(new FormLayout("default, $lcgap, [50dlu,pref,200dlu]:grow",
			"default"));

		labelItemSetName.setText(bundle.getString("DeleteItemSetEditorPanel.labelItemSetName.text"));
		add(labelItemSetName,CC.xy(1,1));

		add(textFieldItemSetName,CC.xy(3,1));
	}
}
