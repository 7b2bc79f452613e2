/*
 * Lets the user edit one operation's folder-listing file location in a single text field with a
 * browse button, and shows a licence notice only when the advanced review module is unlicensed.
 * The constructor builds the widgets, attaches the field's change listener, reads the licence flag
 * and then calls updateUi, which copies the operation's stored location into the field. Typing in
 * the field or picking a file changes its text. The listener then copies that text back to the
 * operation, marks the operation as modified and asks the designer form to refresh its operation
 * list.
 */
package com.selmevik.workflow.ui.operations.relativitycreatefolders;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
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

public class RelativityCreateFoldersPanel extends OperationEditorPanel
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateFoldersPanel.class);

    /**
     * Supplies the localized chooser title, button text and filter description from the
     * "WorkflowText" set, which is separate from the resource bundle that initComponents uses for
     * widget labels.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /*
        Licensing
     */
    private boolean advancedReviewLicensed = false;

    /*
        Attributes
     */
    private RelativityCreateFoldersOperation operation;

    /*
        Constructor
     */
    public RelativityCreateFoldersPanel(RelativityCreateFoldersOperation operation)
    {
        this.operation = operation;

        // Must run before the listener is attached, because textFieldFolderListing stays null
        // until initComponents creates it.
        initComponents();

        // This listener is the only path from the field back into the operation, so direct setText
        // calls elsewhere reach the operation through it too.
        JTextComponentChangeListener.addChangeListener(textFieldFolderListing, e -> textFieldFolderListingChanged());

        /*
            Licensing
         */
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // The licence flag is read before this call because updateUi uses it to decide whether the
        // edition notice is visible.
        updateUi();
    }

    /*
        UI interaction
     */
    void textFieldFolderListingChanged()
    {
        // Copies the text only when the superclass is not suspended, a designer form is attached
        // and the text really differs, so setting the same value again leaves the workflow
        // unmodified.
        if (!suspended && workflowDesignerForm != null && !operation.folderListingLocation.equals(textFieldFolderListing.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.folderListingLocation = textFieldFolderListing.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi()
    {
        // setText fires the change listener, but the text now equals folderListingLocation, so the
        // equality check stops the operation from being marked modified.
        textFieldFolderListing.setText(operation.folderListingLocation);

        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /*
        Button pushed
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        // The chooser opens in the directory named by the current field text and preselects that
        // same path as the file.
        jFileChooser.setCurrentDirectory(new File(textFieldFolderListing.getText()));
        // With FILES_ONLY the user can pick files only, not directories, and the extra filter
        // offers only .csv files.
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        jFileChooser.addChoosableFileFilter(csvFilter);
        jFileChooser.setDialogTitle(iu.getString("RelativityCreateFoldersPanel.SelectFoldersListingFile"));

        jFileChooser.setSelectedFile(new File(textFieldFolderListing.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        // On cancel or close the field keeps its text and the operation is not touched.
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the absolute path into the field fires textFieldFolderListingChanged, which
            // stores it on the operation.
            textFieldFolderListing.setText(selectedPath.getAbsolutePath());
        }
    }

    private void buttonConfigurationHelpActionPerformed(ActionEvent e)
    {
        FileUtils.showHelp("#_relativity_csv_overlay");
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e)
    {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelExportFolder = new JLabel();
        textFieldFolderListing = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "5*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityCreateFoldersPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // The licence panel spans all seven layout columns of the first row, and updateUi hides it
        // when the module is licensed.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityCreateFoldersPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 3));

        //---- textFieldFolderListing ----
        textFieldFolderListing.setText("{case_folder}\\Export\\{last_production_set_name}");
        // The brace-delimited default text is replaced by updateUi from the operation, and the
        // field spans layout columns 3 to 5 so it takes the growing middle column.
        add(textFieldFolderListing, CC.xywh(3, 3, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityCreateFoldersPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        // The browse button sits in the last, right-aligned column (7) of the same row as the text
        // field.
        add(buttonBrowse, CC.xy(7, 3));
    }

    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldFolderListing;
    private JButton buttonBrowse;
}
