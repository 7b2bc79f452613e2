/*
 * Edits the settings of a NativeOcrImagesOperation in a form: source image folder, text output
 * folder, optional searchable-PDF folder, skip and keep flags, and a page-assembly pattern.
 * updateUi copies the operation's values into the widgets, and listeners on each text field and
 * checkbox copy edits back, set modifiedSinceWorkflowSaved and ask workflowDesignerForm to refresh
 * its operation list. A write is skipped while suspended is set, when no designer form is
 * attached, or when the widget already matches the operation, so refilling the widgets from the
 * operation does not mark it modified. The two checkboxes with dependent fields enable or disable
 * those fields from the operation's stored value.
 */
package com.selmevik.workflow.ui.operations.nativeocrimages;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.NativeOcrImagesOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NativeOcrImagesPanel extends OperationEditorPanel {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrImagesPanel.class);
    /**
     * Supplies the dialog titles and the chooser's approve-button text at run time; the labels
     * built in initComponents come from a separate resource bundle.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText"); // NOI18N
    /**
     * The operation being edited; every handler reads and writes its public fields directly, so
     * the panel and the operation share this state.
     */
    private NativeOcrImagesOperation operation;
    /**
     * Controls only whether the editions notice is visible; stays false until the constructor asks
     * the operation whether the NATIVE_OCR module is licensed.
     */
    private boolean premiumLicensed = false;

    public NativeOcrImagesPanel(NativeOcrImagesOperation operation) {
        this.operation = operation;
        // Components must exist before listeners are attached to them and before updateUi fills
        // them.
        initComponents();

        // These listeners are attached before updateUi, so its setText calls fire them; each
        // handler then finds the text equal to the operation's field and returns without marking
        // the workflow modified.
        JTextComponentChangeListener.addChangeListener(textFieldSourceFolder, (evt) -> textFieldSourceFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDestinationFolder, (evt) -> textFieldDestinationFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDestinationPdfFolder, (evt) -> textFieldDestinationPdfFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldAssemblePagesRegex, (evt) -> textFieldAssemblePagesRegexChanged());

        /* Check if user is using the premium license */
        premiumLicensed = operation.getModuleLicensed(ModuleType.NATIVE_OCR);

        // Runs after premiumLicensed is set so the editions notice's visibility reflects the
        // licence check.
        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldSourceFolder.setText(operation.sourceImagesFolder);
        textFieldDestinationFolder.setText(operation.destinationTextFolder);
        textFieldDestinationPdfFolder.setText(operation.destinationPdfFolder);
        checkBoxSkipImagesWithExistingTextFiles.setSelected(operation.skipImagesWithExistingText);
        checkBoxAssemblePages.setSelected(operation.assemblePagesEnabled);
        checkBoxCreateSearchablePdf.setSelected(operation.createSearchablePdf);
        textFieldAssemblePagesRegex.setText(operation.assemblePagesRegex);
        checkBoxKeepIncompleteFiles.setSelected(operation.keepIncompleteFiles);
        // Example: with premiumLicensed false the notice panel is shown; with true it is hidden.
        panelLicenseEditionInfo.setVisible(!premiumLicensed);

        /* Execute changed actions */
        checkBoxAssemblePagesActionPerformed(null);
        checkBoxCreateSearchablePdfActionPerformed(null);
    }

    private void buttonBrowseActionPerformed(ActionEvent e) {
        // The chooser opens at the folder typed in the field; only an approved choice replaces the
        // text, and that setText fires the change listener which copies the path into the
        // operation. Cancelling leaves both field and operation unchanged.
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("NativeOcrImagesPanel.SelectReplacementSourceFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldSourceFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldSourceFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Same pattern as buttonBrowseActionPerformed but for the text output folder; the new path
     * reaches the operation through textFieldDestinationFolderScopeChanged.
     */
    private void buttonBrowse2ActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldDestinationFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("NativeOcrImagesPanel.SelectReplacementDestinationFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldDestinationFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldDestinationFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Runs on each document change. The modified flag and field are set before the designer's list
     * is refreshed, so the list shows the new value. Example: adding one character to
     * C:\Data\Images marks the workflow modified, while setting the same text again does nothing.
     */
    private void textFieldSourceFolderScopeChanged() {
        if (suspended || workflowDesignerForm == null || operation.sourceImagesFolder.equals(textFieldSourceFolder.getText())) {
            return;
        }
        operation.modifiedSinceWorkflowSaved = true;
        operation.sourceImagesFolder = textFieldSourceFolder.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Mirrors textFieldSourceFolderScopeChanged for destinationTextFolder.
     */
    private void textFieldDestinationFolderScopeChanged() {
        if (suspended || workflowDesignerForm == null || operation.destinationTextFolder.equals(textFieldDestinationFolder.getText())) {
            return;
        }
        operation.modifiedSinceWorkflowSaved = true;
        operation.destinationTextFolder = textFieldDestinationFolder.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Mirrors textFieldSourceFolderScopeChanged for destinationPdfFolder; the value is stored even
     * while the PDF option is off, because only the widgets are disabled then.
     */
    private void textFieldDestinationPdfFolderScopeChanged() {
        if (suspended || workflowDesignerForm == null || operation.destinationPdfFolder.equals(textFieldDestinationPdfFolder.getText())) {
            return;
        }
        operation.modifiedSinceWorkflowSaved = true;
        operation.destinationPdfFolder = textFieldDestinationPdfFolder.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the page-assembly pattern text exactly as typed; nothing here checks it.
     */
    private void textFieldAssemblePagesRegexChanged() {
        if (suspended || workflowDesignerForm == null || operation.assemblePagesRegex.equals(textFieldAssemblePagesRegex.getText())) {
            return;
        }
        operation.modifiedSinceWorkflowSaved = true;
        operation.assemblePagesRegex = textFieldAssemblePagesRegex.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Like the other guarded writes, but this checkbox has no dependent component, so the method
     * ends once the operation is updated.
     */
    private void checkBoxSkipImagesWithExistingTextFilesActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.skipImagesWithExistingText == checkBoxSkipImagesWithExistingTextFiles.isSelected()) {
            return;
        }
        operation.modifiedSinceWorkflowSaved = true;
        operation.skipImagesWithExistingText = checkBoxSkipImagesWithExistingTextFiles.isSelected();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Opens the editions page through UrlUtils; the button lives in the notice panel that is shown
     * only when premiumLicensed is false.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://workflow-vendor.example/editions"); //NON18N
    }

    /**
     * Updates the operation only when the guard allows, but always sets the pattern field's
     * enablement from the operation's value rather than from the checkbox. Example: if suspended
     * is true and the user ticks the box, assemblePagesEnabled stays false and the pattern field
     * stays disabled.
     */
    private void checkBoxAssemblePagesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.assemblePagesEnabled != checkBoxAssemblePages.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assemblePagesEnabled = checkBoxAssemblePages.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldAssemblePagesRegex.setEnabled(operation.assemblePagesEnabled);
    }

    /**
     * One flag drives three components, the PDF folder label, field and browse button, all taken
     * from the operation's stored value after the guarded write.
     */
    private void checkBoxCreateSearchablePdfActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.createSearchablePdf != checkBoxCreateSearchablePdf.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createSearchablePdf = checkBoxCreateSearchablePdf.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        labelDestinationPdfFolder.setEnabled(operation.createSearchablePdf);
        textFieldDestinationPdfFolder.setEnabled(operation.createSearchablePdf);
        buttonBrowse3.setEnabled(operation.createSearchablePdf);
    }

    /**
     * No dependent component, so nothing further happens after the guarded write.
     */
    private void checkBoxKeepIncompleteFilesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.keepIncompleteFiles != checkBoxKeepIncompleteFiles.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.keepIncompleteFiles = checkBoxKeepIncompleteFiles.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same approve-only pattern for the PDF output folder; the chosen path reaches the operation
     * through textFieldDestinationPdfFolderScopeChanged.
     */
    private void buttonBrowse3ActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldDestinationPdfFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("NativeOcrImagesPanel.SelectOutputPdfFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldDestinationPdfFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldDestinationPdfFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Builds the widgets and lays them out on a five-column grid: labels in column 1, a growing
     * field in column 3, browse buttons in column 5, with gap columns 2 and 4 between them.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelSourceFolder = new JLabel();
        textFieldSourceFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxSkipImagesWithExistingTextFiles = new JCheckBox();
        checkBoxAssemblePages = new JCheckBox();
        textFieldAssemblePagesRegex = new JTextPaneWithParameterHighlight();
        labelDestinationFolder = new JLabel();
        textFieldDestinationFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse2 = new JButton();
        checkBoxKeepIncompleteFiles = new JCheckBox();
        checkBoxCreateSearchablePdf = new JCheckBox();
        labelDestinationPdfFolder = new JLabel();
        textFieldDestinationPdfFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse3 = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default, $nlgap, 4*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            // The notice has its own grid: the label in column 1 and the warning button in a fixed
            // 20dlu column 3.
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("ReplaceTextPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // Spans all five columns in row 1. Rows alternate content and gap, so content sits on odd
        // rows 1 to 15, and the gap between row 7 (pattern) and row 9 (destination folder) is the
        // narrower $nlgap.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 5, 1));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("NativeOcrImagesPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 3));

        //---- textFieldSourceFolder ----
        textFieldSourceFolder.setText("C:\\Data\\Images");
        // updateUi later replaces this text with the operation's sourceImagesFolder.
        add(textFieldSourceFolder, CC.xy(3, 3));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("NativeOcrImagesPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 3));

        //---- checkBoxSkipImagesWithExistingTextFiles ----
        checkBoxSkipImagesWithExistingTextFiles.setText(bundle.getString("NativeOcrImagesPanel.checkBoxSkipImagesWithExistingTextFiles.text"));
        checkBoxSkipImagesWithExistingTextFiles.addActionListener(e -> checkBoxSkipImagesWithExistingTextFilesActionPerformed(e));
        // Spans columns 1 to 3 so the checkbox text can use the growing column; column 5 stays
        // empty in this row.
        add(checkBoxSkipImagesWithExistingTextFiles, CC.xywh(1, 5, 3, 1));

        //---- checkBoxAssemblePages ----
        checkBoxAssemblePages.setText(bundle.getString("NativeOcrImagesPanel.checkBoxAssemblePages.text"));
        checkBoxAssemblePages.addActionListener(e -> checkBoxAssemblePagesActionPerformed(e));
        add(checkBoxAssemblePages, CC.xy(1, 7));

        //---- textFieldAssemblePagesRegex ----
        textFieldAssemblePagesRegex.setText("C:\\Data\\Out");
        // The pattern field spans columns 3 to 5, taking the space that other rows give to a
        // browse button.
        add(textFieldAssemblePagesRegex, CC.xywh(3, 7, 3, 1));

        //---- labelDestinationFolder ----
        labelDestinationFolder.setText(bundle.getString("NativeOcrImagesPanel.labelDestinationFolder.text"));
        add(labelDestinationFolder, CC.xy(1, 9));

        //---- textFieldDestinationFolder ----
        textFieldDestinationFolder.setText("C:\\Data\\Out");
        add(textFieldDestinationFolder, CC.xy(3, 9));

        //---- buttonBrowse2 ----
        buttonBrowse2.setText(bundle.getString("NativeOcrImagesPanel.buttonBrowse2.text"));
        buttonBrowse2.addActionListener(e -> buttonBrowse2ActionPerformed(e));
        add(buttonBrowse2, CC.xy(5, 9));

        //---- checkBoxKeepIncompleteFiles ----
        checkBoxKeepIncompleteFiles.setText("Keep incomplete files");
        checkBoxKeepIncompleteFiles.addActionListener(e -> checkBoxKeepIncompleteFilesActionPerformed(e));
        // Spans columns 1 to 3 like the other full-width checkboxes, leaving column 5 empty.
        add(checkBoxKeepIncompleteFiles, CC.xywh(1, 11, 3, 1));

        //---- checkBoxCreateSearchablePdf ----
        checkBoxCreateSearchablePdf.setText("Create searchable PDF");
        checkBoxCreateSearchablePdf.addActionListener(e -> checkBoxCreateSearchablePdfActionPerformed(e));
        add(checkBoxCreateSearchablePdf, CC.xywh(1, 13, 3, 1));

        //---- labelDestinationPdfFolder ----
        labelDestinationPdfFolder.setText("Output PDF files folder:");
        add(labelDestinationPdfFolder, CC.xy(1, 15));

        //---- textFieldDestinationPdfFolder ----
        textFieldDestinationPdfFolder.setText("C:\\Data\\Out");
        add(textFieldDestinationPdfFolder, CC.xy(3, 15));

        //---- buttonBrowse3 ----
        buttonBrowse3.setText(bundle.getString("ReplaceTextPanel.buttonBrowse3.text"));
        buttonBrowse3.addActionListener(e -> buttonBrowse3ActionPerformed(e));
        // Its enabled state is set by checkBoxCreateSearchablePdfActionPerformed, which updateUi
        // calls after filling the widgets.
        add(buttonBrowse3, CC.xy(5, 15));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelSourceFolder;
    /**
     * Parameter-highlighting text panes rather than plain text fields; the constructor registers
     * JTextComponentChangeListener on each of the four, so every edit reaches the matching
     * ScopeChanged or Changed handler.
     */
    private JTextPaneWithParameterHighlight textFieldSourceFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxSkipImagesWithExistingTextFiles;
    private JCheckBox checkBoxAssemblePages;
    private JTextPaneWithParameterHighlight textFieldAssemblePagesRegex;
    private JLabel labelDestinationFolder;
    private JTextPaneWithParameterHighlight textFieldDestinationFolder;
    private JButton buttonBrowse2;
    private JCheckBox checkBoxKeepIncompleteFiles;
    private JCheckBox checkBoxCreateSearchablePdf;
    private JLabel labelDestinationPdfFolder;
    private JTextPaneWithParameterHighlight textFieldDestinationPdfFolder;
    private JButton buttonBrowse3;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
