/*
 * Lets a user edit a RelativityLoadfileUploadOperation in the workflow designer: the loadfile
 * path, the mapping file path and the detect-export-in-parts flag. updateUi copies the operation's
 * fields into the widgets. Edits flow back through text-change and checkbox listeners, which write
 * the new value into the operation, set modifiedSinceWorkflowSaved and ask the designer form to
 * refresh its operation list. The browse buttons only set field text, so a picked file reaches the
 * operation through the same text listener. Each write-back is skipped while the panel is
 * suspended or has no designer form.
 */
package com.selmevik.workflow.ui.operations.relativityloadfileupload;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RelativityLoadfileUploadPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadfileUploadPanel.class);

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /** Loadfile Folder */
    private JLabel labelExportFolder;
    /**
     * Maps to operation.loadfileLocation; despite the folder naming, its browse dialog picks
     * single .dat files.
     */
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;

    /** RelativityMappingFile */
    private JLabel labelMappingFile;
    /**
     * Maps to operation.relativityMappingLocation; its browse dialog picks single .json files.
     */
    private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
    private JButton buttonRelativityMappingFileBrowse;


    /** checkbox */
	private JCheckBox checkBoxDetectExportInParts;


	/**
	 * The edited model; the handlers write straight into its public fields rather than into a
	 * local copy.
	 */
	private RelativityLoadfileUploadOperation operation;


	public RelativityLoadfileUploadPanel(RelativityLoadfileUploadOperation operation) {
		this.operation = operation;

		// The components must exist before listeners can be attached to them, and attaching the
		// listeners afterwards keeps the placeholder text set in initComponents from being sent to
		// the operation.
		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldExportFolder,
				e -> textFieldExportFolderChanged());
		JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile,
				e -> textFieldRelativityMappingFileChanged());

		// Runs with the listeners already attached, so the handlers' guards and equality checks
		// decide whether loading the operation's own values counts as an edit; when the text
		// already equals the field, nothing is marked modified.
		updateUi();
	}


	void textFieldExportFolderChanged() {
		// The equality check keeps a setText of an unchanged value, such as the one in updateUi,
		// from flagging the workflow as unsaved.
		if (!suspended && workflowDesignerForm != null && !operation.loadfileLocation.equals(textFieldExportFolder.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.loadfileLocation = textFieldExportFolder.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldRelativityMappingFileChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}


	@Override
	public void updateUi() {
		textFieldExportFolder.setText(operation.loadfileLocation);
		// A null mapping path becomes "" here, so the operation field is not null when the change
		// handler calls equals on it.
		if (operation.relativityMappingLocation == null) {operation.relativityMappingLocation = "";}
		textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
		checkBoxDetectExportInParts.setSelected(operation.detectExportInParts);
	}


	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		// The field text serves both as start directory and as preselected file, so the dialog
		// opens at the current path; text holding parameters such as {case_folder} is passed on as
		// a literal path.
		jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat"));
		jFileChooser.setDialogTitle(iu.getString("RelativityLoadfileUploadPanel.SelectLoadfile"));
		jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

		int returnVal = jFileChooser.showDialog(RelativityLoadfileUploadPanel.this, iu.getString("General.Dialogs.Select"));
		// Cancelling or closing the dialog leaves both the field and the operation unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Only setText is called here; the text change listener then carries the absolute path
			// into operation.loadfileLocation.
			textFieldExportFolder.setText(selectedPath.getAbsolutePath());
		}
	}


	private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
		jFileChooser.setDialogTitle(iu.getString("RelativityLoadfileUploadPanel.SelectRelativityMappingFile"));
		jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));

		int returnVal = jFileChooser.showDialog(RelativityLoadfileUploadPanel.this, iu.getString("General.Dialogs.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// As with the loadfile browse, the text change listener stores this path in
			// operation.relativityMappingLocation.
			textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
		}
	}


	private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
		// Opens the help at the anchor for the Relativity CSV overlay section.
		FileUtils.showHelp("#_relativity_csv_overlay");
    }


    private void checkBoxDetectExportInPartsActionPerformed(ActionEvent e) {
		// Uses the same guards as the text handlers; comparing with the stored flag marks the
		// operation modified only when the checkbox state really differs.
		if (!suspended && workflowDesignerForm != null && operation.detectExportInParts != checkBoxDetectExportInParts.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.detectExportInParts = checkBoxDetectExportInParts.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
    }


	//GEN-BEGIN:initComponents
    private void initComponents() {
        // Widget labels come from the WorkflowUiText bundle loaded here, while the browse dialogs
        // read their strings through the WorkflowText lookup held in iu.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelMappingFile = new JLabel();
        textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
        buttonRelativityMappingFileBrowse = new JButton();
        checkBoxDetectExportInParts = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "4*(default, $lgap), default"));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityLoadfileUploadPanel.labelExportFolder.text"));
        // The layout has seven columns: labels, a growing text column, a right-aligned column of
        // at least 80dlu and the buttons in column 7, with gaps between them. Its nine rows
        // alternate content and gaps, and only rows 1, 3 and 5 hold widgets.
        add(labelExportFolder, CC.xy(1, 1));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        // Spans columns 3 to 5, so the text pane takes both the growing column and the 80dlu one;
        // this default text is replaced by the operation's value once updateUi runs.
        add(textFieldExportFolder, CC.xywh(3, 1, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityLoadfileUploadPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 1));

        //---- labelMappingFile ----
        labelMappingFile.setText(bundle.getString("RelativityLoadfileUploadPanel.labelMappingFile.text"));
        add(labelMappingFile, CC.xy(1, 3));
        add(textFieldRelativityMappingFile, CC.xywh(3, 3, 3, 1));

        //---- buttonRelativityMappingFileBrowse ----
        buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityLoadfileUploadPanel.buttonRelativityMappingFileBrowse.text"));
        buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
        add(buttonRelativityMappingFileBrowse, CC.xy(7, 3));

        //---- checkBoxDetectExportInParts ----
        checkBoxDetectExportInParts.setText(bundle.getString("RelativityLoadfileUploadPanel.checkBoxDetectExportInParts.text"));
        checkBoxDetectExportInParts.addActionListener(e -> checkBoxDetectExportInPartsActionPerformed(e));
        // Spans columns 1 to 3 of row 5, so the checkbox label can run on under the text fields.
        add(checkBoxDetectExportInParts, CC.xywh(1, 5, 3, 1));
    }
    //GEN-END:initComponents

}
