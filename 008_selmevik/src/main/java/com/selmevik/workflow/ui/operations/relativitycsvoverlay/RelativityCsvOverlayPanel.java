/*
 * Edits two file paths of a Relativity CSV overlay operation: the overlay file location and the
 * Relativity mapping file location. The constructor builds the Swing components, attaches change
 * listeners to both text panes, then copies the operation's current values into them through
 * updateUi. After that, each text edit runs a handler that writes the new text into the operation,
 * flags it as modified and asks the designer form to refresh its operation list. This happens only
 * while the panel is not suspended and a designer form is attached. The browse buttons open file
 * choosers and write the chosen absolute path back into a text pane, which feeds the same listener
 * path.
 */
package com.selmevik.workflow.ui.operations.relativitycsvoverlay;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("unused")
public class RelativityCsvOverlayPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCsvOverlayPanel.class);

    /**
     * Supplies the localized filter names, dialog titles and approve-button text for the file
     * choosers.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Operation being edited; the handlers write its public fields directly rather than keeping a
     * separate copy.
     */
    private RelativityCsvOverlayOperation operation;

    public RelativityCsvOverlayPanel(RelativityCsvOverlayOperation operation) {
        this.operation = operation;
        // Must run before the listeners are attached below, because the text panes are only
        // created inside initComponents.
        initComponents();

        // Add change listeners to fields that should record changes
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile, e -> textFieldRelativityMappingFileChanged());

        // If the listeners fire for this setText, the handlers find the text equal to the
        // operation's value and leave modifiedSinceWorkflowSaved untouched.
        updateUi();
    }

    /**
     * Copies the export-folder text into overlayLocation and refreshes the designer's list entry
     * for this operation.
     */
    void textFieldExportFolderChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // The equality check keeps an unchanged value from marking the workflow modified. For
            // example, updateUi writing the stored path back to the field produces equal strings,
            // so nothing is recorded.
            if (!operation.overlayLocation.equals(textFieldExportFolder.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overlayLocation = textFieldExportFolder.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Mirror of textFieldExportFolderChanged for the mapping file path, writing into
     * relativityMappingLocation.
     */
    void textFieldRelativityMappingFileChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Pushes the operation's stored paths into the two text panes.
     */
    @Override
    public void updateUi() {
        // Update export folder field
        textFieldExportFolder.setText(operation.overlayLocation);

        // Update mapping file location field
        if (operation.relativityMappingLocation == null) operation.relativityMappingLocation = "";
        // The null-to-empty replacement just above gives textFieldRelativityMappingFileChanged a
        // non-null value to call equals on.
        textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
    }

    /**
     * Lets the user pick a single overlay file, starting from whatever path the export text pane
     * currently holds.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));

        // FILES_ONLY means a directory cannot be returned, even though the field is labelled as a
        // folder.
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        jFileChooser.addChoosableFileFilter(csvFilter);
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat"));
        // Both filters are added first and CSV is then made active, so the dialog opens on CSV
        // with DAT offered as an alternative.
        jFileChooser.setFileFilter(csvFilter);

        jFileChooser.setDialogTitle(iu.getString("RelativityCsvOverlayPanel.SelectOverlayFile"));
        // Preselecting the current text lets the dialog open on the file already configured.
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

        // Cancel or error leaves the text pane unchanged. Only APPROVE_OPTION writes a path, and
        // that setText in turn triggers the change handler.
        int returnVal = jFileChooser.showDialog(RelativityCsvOverlayPanel.this, iu.getString("General.Dialogs.Select"));
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();

            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Same flow as buttonBrowseActionPerformed, but for the mapping file, with a single JSON
     * filter.
     */
    private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));

        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));

        jFileChooser.setDialogTitle(iu.getString("RelativityCsvOverlayPanel.SelectRelativityMappingFile"));
        jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));

        int returnVal = jFileChooser.showDialog(RelativityCsvOverlayPanel.this, iu.getString("General.Dialogs.Select"));
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();

            textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
        }
    }

    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        // Opens the help content at this operation's section anchor.
        FileUtils.showHelp("#_relativity_csv_overlay");
    }

    /**
     * Columns: 1 label, 3–5 a growing text pane spanning three columns, 7 the browse button; rows
     * 1 and 3 hold the two path rows.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelMappingFile = new JLabel();
        textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
        buttonRelativityMappingFileBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "4*(default, $lgap), default"));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityCsvOverlayPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 1));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        // The placeholder default text is overwritten by updateUi during construction.
        add(textFieldExportFolder, CC.xywh(3, 1, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityCsvOverlayPanel.buttonBrowse.text"));
        // Each button delegates to its private handler through a lambda.
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 1));

        //---- labelMappingFile ----
        labelMappingFile.setText(bundle.getString("RelativityCsvOverlayPanel.labelMappingFile.text"));
        add(labelMappingFile, CC.xy(1, 3));
        // The mapping text pane gets no default text here; updateUi fills it.
        add(textFieldRelativityMappingFile, CC.xywh(3, 3, 3, 1));

        //---- buttonRelativityMappingFileBrowse ----
        buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityCsvOverlayPanel.buttonRelativityMappingFileBrowse.text"));
        buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
        add(buttonRelativityMappingFileBrowse, CC.xy(7, 3));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JLabel labelMappingFile;
    private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
    private JButton buttonRelativityMappingFileBrowse;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
