/*
 * Edits a RunExternalApplicationOperation with three highlighted text panes for the executable
 * path, its arguments and its working directory, plus Browse buttons for the path and the
 * directory. The constructor builds the controls, attaches a change handler to each pane and then
 * calls updateUi. updateUi turns null arguments and a null working directory into empty strings on
 * the operation before filling the panes. Each handler copies changed text back, marks the
 * operation as modified since the workflow was saved and asks the designer form to refresh its
 * operation list, unless the inherited suspended flag is set or no designer form is attached. The
 * Browse dialogs write only the panes, and the panes' handlers carry the result on.
 */
package com.selmevik.workflow.ui.operations.runexternalapplication;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

public class RunExternalApplicationPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RunExternalApplicationPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private RunExternalApplicationOperation operation;
	
	public RunExternalApplicationPanel(RunExternalApplicationOperation operation) {
		this.operation = operation;
		initComponents();
		
		JTextComponentChangeListener.addChangeListener(textFieldApplicationLocation, e -> textFieldApplicationLocationChanged());
		JTextComponentChangeListener.addChangeListener(textFieldApplicationArguments, e -> textFieldApplicationArgumentsChanged());
		JTextComponentChangeListener.addChangeListener(textFieldWorkingDirectory, e -> textFieldWorkingDirectoryChanged());
		// Runs after the listeners are attached; refilling a pane does not set the modified flag,
		// because each handler writes only when the pane text differs from the stored value.
		updateUi();
	}

	/**
	 * Reached through the pane listener on each edit; text equal to applicationLocation is
	 * ignored.
	 */
	void textFieldApplicationLocationChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.applicationLocation.equals(textFieldApplicationLocation.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.applicationLocation = textFieldApplicationLocation.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldApplicationArgumentsChanged() {
		// This comparison relies on updateUi having already replaced a null applicationArguments
		// with an empty string.
		if (!suspended && workflowDesignerForm != null && !operation.applicationArguments.equals(textFieldApplicationArguments.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.applicationArguments = textFieldApplicationArguments.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldWorkingDirectoryChanged() {
		// Also relies on updateUi, which turns a null applicationWorkingDirectory into an empty
		// string before this equals runs.
		if (!suspended && workflowDesignerForm != null && !operation.applicationWorkingDirectory.equals(textFieldWorkingDirectory.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.applicationWorkingDirectory = textFieldWorkingDirectory.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void buttonBrowseApplicationLocationActionPerformed(ActionEvent e) {
		// Only files can be picked, since the location is an executable.
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("RunExternalApplicationPanel.SelectExecutableFile"));
		// If building the starting directory throws, the warning is logged and the dialog still
		// opens wherever the chooser starts by default.
		try {
			// A non-empty pane starts the dialog from the entered path; an empty one starts it in
			// the home directory that FileSystemView reports.
			if (textFieldApplicationLocation.getText().length() > 0) {
				jFileChooser.setCurrentDirectory(new File(textFieldApplicationLocation.getText()));
			} else {
				String homeDirectory = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
				jFileChooser.setCurrentDirectory(new File(homeDirectory));
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot open home directory", ex);
		}
		int returnVal = jFileChooser.showDialog(RunExternalApplicationPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Writes only the pane; the location change handler then stores the absolute path on
			// the operation.
			textFieldApplicationLocation.setText(selectedPath.getAbsolutePath());
		}
	}

	private void buttonBrowseWorkingDirectoryActionPerformed(ActionEvent e) {
		// A plain chooser limited to directories, using the same empty-pane fallback to the home
		// directory as the executable browser.
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("RunExternalApplicationPanel.SelectWorkingDirectory"));
		try {
			if (textFieldWorkingDirectory.getText().length() > 0) {
				jFileChooser.setCurrentDirectory(new File(textFieldWorkingDirectory.getText()));
			} else {
				String homeDirectory = FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath();
				jFileChooser.setCurrentDirectory(new File(homeDirectory));
			}
		} catch (Exception ex) {
			LOGGER.warn("Cannot open home directory", ex);
		}
		int returnVal = jFileChooser.showDialog(RunExternalApplicationPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// The working-directory handler picks up this text just as it would a typed edit.
			textFieldWorkingDirectory.setText(selectedPath.getAbsolutePath());
		}
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelApplicationLocation = new JLabel();
		textFieldApplicationLocation = new JTextPaneWithParameterHighlight();
		buttonBrowseApplicationLocation = new JButton();
		labelApplcationArguments = new JLabel();
		textFieldApplicationArguments = new JTextPaneWithParameterHighlight();
		labelWorkingDirectory = new JLabel();
		textFieldWorkingDirectory = new JTextPaneWithParameterHighlight();
		buttonBrowseWorkingDirectory = new JButton();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, $lcgap, 80dlu, $lcgap, right:default",
			"4*(default, $lgap), default"));

		//---- labelApplicationLocation ----
		labelApplicationLocation.setText(bundle.getString("RunExternalApplicationPanel.labelApplicationLocation.text"));
		// The seven columns are 1 for labels, 3 growing, 5 fixed at 80dlu and 7 right-aligned for
		// buttons, with even columns as gaps; content sits in rows 1, 3, 5 and 9.
		add(labelApplicationLocation, CC.xy(1, 1));
		// Spans columns 3 to 5, so the pane stops before column 7, where its Browse button sits.
		add(textFieldApplicationLocation, CC.xywh(3, 1, 3, 1));

		//---- buttonBrowseApplicationLocation ----
		buttonBrowseApplicationLocation.setText(bundle.getString("RunExternalApplicationPanel.buttonBrowseApplicationLocation.text"));
		buttonBrowseApplicationLocation.addActionListener(e -> buttonBrowseApplicationLocationActionPerformed(e));
		add(buttonBrowseApplicationLocation, CC.xy(7, 1));

		//---- labelApplcationArguments ----
		labelApplcationArguments.setText(bundle.getString("RunExternalApplicationPanel.labelApplcationArguments.text"));
		add(labelApplcationArguments, CC.xy(1, 3));
		// The arguments row has no button, so this pane spans columns 3 to 7, the full width of
		// the field area.
		add(textFieldApplicationArguments, CC.xywh(3, 3, 5, 1));

		//---- labelWorkingDirectory ----
		labelWorkingDirectory.setText(bundle.getString("RunExternalApplicationPanel.labelWorkingDirectory.text"));
		add(labelWorkingDirectory, CC.xy(1, 5));
		// Like the location pane, it stops at column 5 to leave column 7 for its Browse button.
		add(textFieldWorkingDirectory, CC.xywh(3, 5, 3, 1));

		//---- buttonBrowseWorkingDirectory ----
		buttonBrowseWorkingDirectory.setText(bundle.getString("RunExternalApplicationPanel.buttonBrowseWorkingDirectory.text"));
		buttonBrowseWorkingDirectory.addActionListener(e -> buttonBrowseWorkingDirectoryActionPerformed(e));
		add(buttonBrowseWorkingDirectory, CC.xy(7, 5));

		//======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
				"2*(default, $lcgap), default",
				"default"));

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("RunExternalApplicationPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText(bundle.getString("RunExternalApplicationPanel.textFieldQuery.text"));
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			// Keeps the current style and adds bold: PLAIN (0) becomes 1 and ITALIC (2) becomes 3.
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		// Row 9 spans all seven columns; row 7 stays empty as spacing above the query line.
		add(panelQuery, CC.xywh(1, 9, 7, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelApplicationLocation;
	private JTextPaneWithParameterHighlight textFieldApplicationLocation;
	private JButton buttonBrowseApplicationLocation;
	private JLabel labelApplcationArguments;
	private JTextPaneWithParameterHighlight textFieldApplicationArguments;
	private JLabel labelWorkingDirectory;
	private JTextPaneWithParameterHighlight textFieldWorkingDirectory;
	private JButton buttonBrowseWorkingDirectory;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
	// JFormDesigner - End of variables declaration  //GEN-END:variables

	@Override
	public void updateUi() {
		textFieldApplicationLocation.setText(operation.applicationLocation);
		// Missing values are replaced with empty strings
		if (operation.applicationArguments == null) {
			// The fix is written onto the operation itself, not just the pane, so the handlers'
			// equals calls on these fields have an empty string to compare instead of null.
			operation.applicationArguments = "";
		}
		if (operation.applicationWorkingDirectory == null) {
			operation.applicationWorkingDirectory = "";
		}
		textFieldApplicationArguments.setText(operation.applicationArguments);
		textFieldWorkingDirectory.setText(operation.applicationWorkingDirectory);		
	}
}
