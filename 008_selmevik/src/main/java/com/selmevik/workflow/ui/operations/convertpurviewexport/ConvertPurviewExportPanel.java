/*
 * Edits the two paths of a Purview-export conversion operation: the export folder to read and the
 * NLI file to produce. The constructor builds the Swing components, attaches change listeners to
 * both path panes, reads the Collections licence state once, and then fills the panes through
 * updateUi. Typing in a pane, or picking a path in a browse dialog, ends in the matching
 * ...Changed method. That method copies the text into the operation's public field, marks the
 * workflow as unsaved and refreshes the designer's operation list. The licence notice row is shown
 * only while the Collections module is unlicensed.
 */
package com.selmevik.workflow.ui.operations.convertpurviewexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ConvertPurviewExportOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel for editing convert Purview export to NLI operations
 */
public class ConvertPurviewExportPanel extends OperationEditorPanel {

    /**
     * Logger
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertPurviewExportPanel.class);

    // Utilities
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Operation being edited
     */
    private ConvertPurviewExportOperation operation;


    /**
     * Whether the Nuix license allows use of the Collections module
     */
    private boolean collectionsLicensed = false;

    public ConvertPurviewExportPanel(ConvertPurviewExportOperation operation) {
        // Remember the operation being edited
        this.operation = operation;

        // Must run before the listeners are added, because it creates the text panes they attach
        // to; reversing the order would pass null panes.
        initComponents();

        // Add change listeners for the text fields
        JTextComponentChangeListener.addChangeListener(textFieldPurviewExportLocation, e -> textFieldPurviewExportLocationChanged());
        // Listeners are attached before updateUi fills the panes, so that fill also reaches the
        // ...Changed methods; the text then equals the operation's value, so the equality check
        // keeps it from marking the workflow modified.
        JTextComponentChangeListener.addChangeListener(textFieldResultingNliLocation, e -> textFieldResultingNliLocationChanged());

        // Check whether the collections module is licensed
        collectionsLicensed = operation.getModuleLicensed(ModuleType.COLLECTIONS);

        // Update user interface with operation's settings
        updateUi();
    }

    /**
     * Updates UI according to operation settings
     */
    @Override
    public void updateUi() {
        // Update fields displaying the export and NLI locations
        textFieldPurviewExportLocation.setText(operation.purviewExportLocation);
        textFieldResultingNliLocation.setText(operation.resultingNliLocation);



        // Hide panel displaying license information if the collections module is licensed
        panelLicenseEditionInfo.setVisible(!collectionsLicensed);
    }

    private void textFieldPurviewExportLocationChanged() {
        // Acts only when the inherited suspended flag is clear, a designer form is attached, and
        // the text differs from the stored value; e.g. pane "D:\exports" with stored "D:\exports"
        // changes nothing, while "D:\exports2" updates the operation.
        if (!suspended && workflowDesignerForm != null && !operation.purviewExportLocation.equals(textFieldPurviewExportLocation.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.purviewExportLocation = textFieldPurviewExportLocation.getText();
            // The designer list is refreshed after the field is written, so it shows the new path.
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    private void textFieldResultingNliLocationChanged() {
        // Same guard and update sequence as for the export folder, applied to the resulting NLI
        // path.
        if (!suspended && workflowDesignerForm != null && !operation.resultingNliLocation.equals(textFieldResultingNliLocation.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resultingNliLocation = textFieldResultingNliLocation.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The pane's current text seeds the start folder; JFileChooser walks up to the nearest
        // existing ancestor when that path is not a directory.
        jFileChooser.setCurrentDirectory(new File(textFieldPurviewExportLocation.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConvertPurviewExportOperation.SelectPurviewExportFolder"));
        jFileChooser.setSelectedFile(new File(textFieldPurviewExportLocation.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the pane fires its change listener, which stores the new path in the
            // operation; a cancelled dialog leaves both unchanged.
            textFieldPurviewExportLocation.setText(selectedPath.getAbsolutePath());
        }

    }

    private void buttonBrowseNliActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // Starts in the folder holding the current NLI path, e.g. "D:\out\case.nli" opens in
        // "D:\out"; a path with no parent gives null, and JFileChooser then uses its default
        // folder.
        jFileChooser.setCurrentDirectory(new File(textFieldResultingNliLocation.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ProcessingReportPanel.SelectReportOutputFile"));

        // Set file filters
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Nli"), "nli");
        // The filter only narrows which files are listed; the chosen path is stored as returned,
        // with no extension added.
        jFileChooser.setFileFilter(filter);

        jFileChooser.setSelectedFile(new File(textFieldResultingNliLocation.getText()));
        // The approve button carries the Save caption, since the chosen file is an output target.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldResultingNliLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
    }


    // GEN-BEGIN:initComponents
    // Initializes components and layout
    private void initComponents() {
        // Component labels come from this bundle, while dialog titles and button captions in the
        // browse handlers come from the iu utility's bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelCorporateLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelPurviewExportLocation = new JLabel();
        textFieldPurviewExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseExportFolder = new JButton();
        labelResultingNli = new JLabel();
        textFieldResultingNliLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseNli = new JButton();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow, $lcgap, default",
                "3*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

        //---- labelCorporateLicenseInfo ----
        labelCorporateLicenseInfo.setText(bundle.getString("UntagItemsPanel.labelCorporateLicenseInfo.text"));
        panelLicenseEditionInfo.add(labelCorporateLicenseInfo, CC.xy(1, 1));

        //---- buttonLicenseEditions ----
        buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
        buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
        panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        // The layout strings expand to seven columns (default, gap, default, gap, grow, gap,
        // default) and content rows 1, 3, 5, 7; the licence panel spans all of row 1.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- labelPurviewExportLocation ----
        labelPurviewExportLocation.setText("Purview export folder:");
        add(labelPurviewExportLocation, CC.xy(1, 3));
        // Columns 3 to 5 include the growing column, so the pane takes extra width while the
        // browse button stays in column 7.
        add(textFieldPurviewExportLocation, CC.xywh(3, 3, 3, 1));

        //---- buttonBrowseExportFolder ----
        buttonBrowseExportFolder.setText(bundle.getString("UntagItemsPanel.buttonBrowseExportFolder.text"));
        buttonBrowseExportFolder.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowseExportFolder, CC.xy(7, 3));

        //---- labelResultingNli ----
        labelResultingNli.setText("Resulting NLI location:");
        add(labelResultingNli, CC.xy(1, 5));
        add(textFieldResultingNliLocation, CC.xywh(3, 5, 3, 1));

        //---- buttonBrowseNli ----
        buttonBrowseNli.setText(bundle.getString("UntagItemsPanel.buttonBrowseNli.text"));
        buttonBrowseNli.addActionListener(e -> buttonBrowseNliActionPerformed(e));
        add(buttonBrowseNli, CC.xy(7, 5));
    }
    // GEN-END:initComponents

    // GEN-BEGIN:variables
    // Variables declaration - do not modify
    private JPanel panelLicenseEditionInfo;
    private JLabel labelCorporateLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelPurviewExportLocation;
    private JTextPaneWithParameterHighlight textFieldPurviewExportLocation;
    private JButton buttonBrowseExportFolder;
    private JLabel labelResultingNli;
    private JTextPaneWithParameterHighlight textFieldResultingNliLocation;
    private JButton buttonBrowseNli;
    // End of variables declaration//GEN-END:variables
}
