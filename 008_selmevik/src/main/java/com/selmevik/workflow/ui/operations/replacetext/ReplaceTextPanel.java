/*
 * Edits a ReplaceTextOperation through a Swing form with two highlighted text panes, for the scope
 * and the source folder, and two check boxes, for the MD5 and GUID matching flags. updateUi copies
 * the operation's fields into the controls. Each control's handler copies a changed value back,
 * marks the operation as modified since the workflow was saved and asks the designer form to
 * refresh its operation list. No handler acts while the inherited suspended flag is set or no
 * designer form is attached. The Browse button writes only the folder pane, and that pane's change
 * handler carries the path into the operation.
 */
package com.selmevik.workflow.ui.operations.replacetext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ReplaceTextOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class ReplaceTextPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextPanel.class);
	/**
	 * Supplies the browse dialog's title and button text from "WorkflowText"; the labels in
	 * initComponents come from a separate resource bundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * Edited in place: every handler writes straight into this operation's public fields.
	 */
	private ReplaceTextOperation operation;
	
	public ReplaceTextPanel(ReplaceTextOperation operation) {
		this.operation = operation;
		initComponents();
		// The listeners are attached only after initComponents, so the starting texts set there
		// never reach the change handlers.
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSourceFolder, e -> textFieldSourceFolderScopeChanged());
	}

	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		textFieldSourceFolder.setText(operation.sourceTextFilesFolder);
		checkBoxMatchItemsByMD5.setSelected(operation.matchItemsByMD5);
		checkBoxMatchItemsByGUID.setSelected(operation.matchItemsByGUID);
	}
	
	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		// The starting directory and the preselected entry both come from the folder pane, so the
		// dialog opens where the entered path points; if that text is not an existing directory,
		// JFileChooser decides where to start.
		jFileChooser.setCurrentDirectory(new File(textFieldSourceFolder.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("ReplaceTextPanel.SelectReplacementTextFilesFolderTitle"));
		jFileChooser.setSelectedFile(new File(textFieldSourceFolder.getText()));
		int returnVal = jFileChooser.showDialog(ReplaceTextPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Only the pane is written here; the operation gets the new path through the change
			// handler registered in the constructor.
			textFieldSourceFolder.setText(selectedPath.getAbsolutePath());
		}
	}

	private void textFieldScopeChanged() {
		// The value is written only when it differs, so when updateUi fills the pane with the
		// operation's own scope, the texts match and modifiedSinceWorkflowSaved stays as it was.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldSourceFolderScopeChanged() {
		// Uses the same differ-only guard as the scope handler, applied to sourceTextFilesFolder.
		if (!suspended && workflowDesignerForm != null && !operation.sourceTextFilesFolder.equals(textFieldSourceFolder.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sourceTextFilesFolder = textFieldSourceFolder.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
		// Compares the stored flag with the box state, so an event that leaves the box in its
		// stored state changes nothing.
		if (!suspended && workflowDesignerForm != null && operation.matchItemsByMD5 != checkBoxMatchItemsByMD5.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.matchItemsByMD5 = checkBoxMatchItemsByMD5.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxMatchItemsByGUIDActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.matchItemsByGUID != checkBoxMatchItemsByGUID.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.matchItemsByGUID = checkBoxMatchItemsByGUID.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelMatchItemsBy = new JLabel();
		checkBoxMatchItemsByMD5 = new JCheckBox();
		checkBoxMatchItemsByGUID = new JCheckBox();
		labelSourceFolder = new JLabel();
		textFieldSourceFolder = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();

		// ======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, $lcgap, default",
			"3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

		// ---- labelScope ----
		labelScope.setText(bundle.getString("ReplaceTextPanel.labelScope.text"));
		// The five columns are 1 for labels, 3 for the growing field and 5 for the Browse button,
		// with 2 and 4 as gaps; content sits in rows 1, 3, 5 and 7.
		add(labelScope, CC.xy(1, 1));

		// ---- textFieldScope ----
		textFieldScope.setText("flag:audited has-production-set:0");
		// The starting text is replaced once updateUi runs. Spanning three columns from column 3
		// carries the scope pane across the gap and the button column, so it lines up with the
		// folder pane plus the Browse button.
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		// ---- labelMatchItemsBy ----
		labelMatchItemsBy.setText(bundle.getString("ReplaceTextPanel.labelMatchItemsBy.text"));
		add(labelMatchItemsBy, CC.xy(1, 3));

		// ---- checkBoxMatchItemsByMD5 ----
		checkBoxMatchItemsByMD5.setText(bundle.getString("ReplaceTextPanel.checkBoxMatchItemsByMD5.text"));
		checkBoxMatchItemsByMD5.addActionListener(e -> checkBoxMatchItemsByMD5ActionPerformed(e));
		add(checkBoxMatchItemsByMD5, CC.xywh(3, 3, 3, 1));

		// ---- checkBoxMatchItemsByGUID ----
		checkBoxMatchItemsByGUID.setText(bundle.getString("ReplaceTextPanel.checkBoxMatchItemsByGUID.text"));
		checkBoxMatchItemsByGUID.addActionListener(e -> checkBoxMatchItemsByGUIDActionPerformed(e));
		// Sits only in the field column of row 5, directly below the MD5 box in row 3.
		add(checkBoxMatchItemsByGUID, CC.xy(3, 5));

		// ---- labelSourceFolder ----
		labelSourceFolder.setText(bundle.getString("ReplaceTextPanel.labelSourceFolder.text"));
		add(labelSourceFolder, CC.xy(1, 7));

		// ---- textFieldSourceFolder ----
		textFieldSourceFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
		// Takes only column 3, which leaves column 5 of row 7 for the Browse button.
		add(textFieldSourceFolder, CC.xy(3, 7));

		// ---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("ReplaceTextPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 7));
	}

	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelMatchItemsBy;
	private JCheckBox checkBoxMatchItemsByMD5;
	private JCheckBox checkBoxMatchItemsByGUID;
	private JLabel labelSourceFolder;
	private JTextPaneWithParameterHighlight textFieldSourceFolder;
	private JButton buttonBrowse;
}
