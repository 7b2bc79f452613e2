/*
 * Edits what a RescanEvidenceRepositoriesOperation does when it finds no new evidence, through a
 * combo box filled with every ContinueMode value. updateUi selects the operation's current mode.
 * The combo box handler writes a different selection back, marks the operation as modified since
 * the workflow was saved and asks the designer form to refresh its operation list. A read-only
 * bold line below shows a fixed query text.
 */
package com.selmevik.workflow.ui.operations.rescanevidencerepositories;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RescanEvidenceRepositoriesPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RescanEvidenceRepositoriesPanel.class);
	private RescanEvidenceRepositoriesOperation operation;
	
	public RescanEvidenceRepositoriesPanel(RescanEvidenceRepositoriesOperation operation) {
		this.operation = operation;
		initComponents();
		
		// The model is installed after initComponents has already attached the action listener, so
		// the shown selection matches the operation only once updateUi has run.
		comboBoxNoNewEvidenceBehavior.setModel(new DefaultComboBoxModel<ContinueMode>(ContinueMode.values()));
	}

	@Override
	public void updateUi() {
		// setSelectedItem fires the combo's action event; the handler then finds the same mode
		// stored and leaves the modified flag alone.
		comboBoxNoNewEvidenceBehavior.setSelectedItem(operation.noNewEvidenceContinueMode);
	}
	
	private void comboBoxNoNewEvidenceBehaviorActionPerformed(ActionEvent e) {
		// equals is called on the stored mode, so a selection that equals it does nothing.
		if (!suspended && workflowDesignerForm != null && !operation.noNewEvidenceContinueMode.equals(comboBoxNoNewEvidenceBehavior.getSelectedItem())) {
			operation.modifiedSinceWorkflowSaved = true;
			// The cast holds because the model is built only from ContinueMode.values().
			operation.noNewEvidenceContinueMode = (ContinueMode) comboBoxNoNewEvidenceBehavior.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelNoNewEvidenceMode = new JLabel();
		comboBoxNoNewEvidenceBehavior = new JComboBox<>();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, left:default:grow, 2*($lcgap, default)",
			"2*(default, $lgap), default"));

		//---- labelNoNewEvidenceMode ----
		labelNoNewEvidenceMode.setText(bundle.getString("RescanEvidenceRepositoriesPanel.labelNoNewEvidenceMode.text"));
		// The seven columns are 1 for labels and 3 as a left-aligned growing column, with gaps and
		// two default columns after them; rows 1, 3 and 5 hold content.
		add(labelNoNewEvidenceMode, CC.xy(1, 1));

		//---- comboBoxNoNewEvidenceBehavior ----
		comboBoxNoNewEvidenceBehavior.addActionListener(e -> comboBoxNoNewEvidenceBehaviorActionPerformed(e));
		add(comboBoxNoNewEvidenceBehavior, CC.xy(3, 1));

		//======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("RescanEvidenceRepositoriesPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			// OR-ing in Font.BOLD keeps any existing style: PLAIN (0) becomes 1, and ITALIC (2)
			// becomes 3, bold italic.
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		// The query panel spans columns 1 to 5 of row 5, which leaves row 3 empty as spacing below
		// the combo box.
		add(panelQuery, CC.xywh(1, 5, 5, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelNoNewEvidenceMode;
	private JComboBox<ContinueMode> comboBoxNoNewEvidenceBehavior;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
