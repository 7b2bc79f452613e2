/*
 * Lets the user edit a RelativityImagesOverlayOperation: the path of an .opt load file, how the
 * identity field is found, and two flags. updateUi copies the operation's values into the
 * controls. Listeners on the two text panes and on the combo box and checkboxes write user edits
 * back, guarded by the suspended flag, an attached designer form and a real change in value. Each
 * write sets the modified-since-saved flag and refreshes the designer's operation list. The Browse
 * button only sets the path text, so the text-change listener is what stores the chosen file.
 */
package com.selmevik.workflow.ui.operations.relativityimagesoverlay;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityImagesOverlayOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RelativityImagesOverlayPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER =
        LogManagerUtils.getLogger(RelativityImagesOverlayPanel.class);

    private InternationalizationUtils iu =
        InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The model edited in place; the handlers read and assign its public fields directly.
     */
    private RelativityImagesOverlayOperation operation;

    /**
     * initComponents has to run first, because the listeners and combo items refer to controls it
     * creates. updateUi runs last so the operation's stored values replace the designer defaults.
     */
    public RelativityImagesOverlayPanel(RelativityImagesOverlayOperation operation) {
        this.operation = operation;
        initComponents();

        // Text Field Loadfile Location change action
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> {
            textFieldExportFolderChanged();
        });
        JTextComponentChangeListener.addChangeListener(textFieldIdentityField, e -> {
            textFieldIdentityFieldChanged();
        });
        // Only NAME and ARTIFACT_ID are offered here, so the cast in
        // comboBoxIdentityFieldTypeActionPerformed holds.
        comboBoxIdentityFieldType.addItem(RelativityIdentifierType.NAME);
        comboBoxIdentityFieldType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        updateUi();
    }

    /**
     * Stores the load file path. Despite the control's name, the value goes to
     * operation.loadfileLocation.
     */
    void textFieldExportFolderChanged() {
        if (!suspended && workflowDesignerForm != null &&
            !operation.loadfileLocation.equals(textFieldExportFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.loadfileLocation = textFieldExportFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Each setter fires its listener, which compares with the stored value and skips the write
     * when they match.
     */
    @Override
    public void updateUi() {
        textFieldExportFolder.setText(operation.loadfileLocation);
        // Replaces a null identityField with an empty string so that textFieldIdentityFieldChanged
        // can call equals on it without a null receiver.
        if (operation.identityField == null) {
            operation.identityField = "";
        }
        checkBoxDetectExportInParts.setSelected(operation.detectExportInParts);
        checkBoxStripSuffixFromFirstPage.setSelected(operation.stripSuffixFromFirstPage);
        comboBoxIdentityFieldType.setSelectedItem(operation.identityFieldType);
        textFieldIdentityField.setText(operation.identityField);
    }

    /**
     * Opens a chooser for files only, filtered to the .opt extension. It starts at the current
     * path text: that path sets both the start directory and the preselected file. On cancel
     * nothing changes.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(
            new FileNameExtensionFilter(iu.getString("Formats.Opt"), "opt"));
        jFileChooser.setDialogTitle(iu.getString(
            "RelativityLoadfileUploadPanel.SelectLoadfile"));
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        // Setting the text fires the change listener, which stores the absolute path in
        // operation.loadfileLocation under the usual guards.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    private void checkBoxDetectExportInPartsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.detectExportInParts != checkBoxDetectExportInParts.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.detectExportInParts = checkBoxDetectExportInParts.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The combo box is disabled in initComponents, so this runs only when the selection changes
     * through code, as when updateUi selects operation.identityFieldType.
     */
    private void comboBoxIdentityFieldTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.identityFieldType !=
            comboBoxIdentityFieldType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identityFieldType =
                (RelativityIdentifierType)comboBoxIdentityFieldType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Compares against the stored identity field, which updateUi has already normalised from null
     * to an empty string, and writes only on a real difference.
     */
    void textFieldIdentityFieldChanged() {
        if (!suspended && workflowDesignerForm != null &&
            !operation.identityField.equals(
                textFieldIdentityField.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identityField =
                textFieldIdentityField.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern as the other checkbox handler: the flag is stored and the modified marker set
     * only when the box state differs from operation.stripSuffixFromFirstPage.
     */
    private void checkBoxStripSuffixFromFirstPageActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.stripSuffixFromFirstPage != checkBoxStripSuffixFromFirstPage.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.stripSuffixFromFirstPage = checkBoxStripSuffixFromFirstPage.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds the controls on a FormLayout of 9 columns (the fifth grows, the seventh and ninth are
     * right aligned) and 11 rows. Rows 1, 3, 5 and 7 hold controls.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        var bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelIdentityField = new JLabel();
        comboBoxIdentityFieldType = new JComboBox<>();
        textFieldIdentityField = new JTextPaneWithParameterHighlight();
        checkBoxStripSuffixFromFirstPage = new JCheckBox();
        checkBoxDetectExportInParts = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "5*(default, $lgap), default"));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityLoadfileUploadPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 1));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        // Spans columns 3 to 7, leaving column 9 for Browse. The placeholder text set just above
        // is overwritten when the constructor calls updateUi.
        add(textFieldExportFolder, CC.xywh(3, 1, 5, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityLoadfileUploadPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        // Column 9 is the last and right-aligned column of the spec.
        add(buttonBrowse, CC.xy(9, 1));

        //---- labelIdentityField ----
        labelIdentityField.setText(bundle.getString("RelativityLoadfileUploadPanel.labelIdentityField.text"));
        add(labelIdentityField, CC.xy(1, 3));

        //---- comboBoxIdentityFieldType ----
        comboBoxIdentityFieldType.setEnabled(false);
        // Disabled, so users cannot pick a type; the value shown comes only from updateUi.
        comboBoxIdentityFieldType.addActionListener(e -> comboBoxIdentityFieldTypeActionPerformed(e));
        add(comboBoxIdentityFieldType, CC.xy(3, 3));
        // Spans columns 5 to 9, which together with column 3 for the type box fills row 3 to the
        // right edge.
        add(textFieldIdentityField, CC.xywh(5, 3, 5, 1));

        //---- checkBoxStripSuffixFromFirstPage ----
        checkBoxStripSuffixFromFirstPage.setText(bundle.getString("RelativityLoadfileUploadPanel.checkBoxStripSuffixFromFirstPage.text"));
        checkBoxStripSuffixFromFirstPage.addActionListener(e -> checkBoxStripSuffixFromFirstPageActionPerformed(e));
        add(checkBoxStripSuffixFromFirstPage, CC.xywh(1, 5, 5, 1));

        //---- checkBoxDetectExportInParts ----
        checkBoxDetectExportInParts.setText(bundle.getString("RelativityLoadfileUploadPanel.checkBoxDetectExportInParts.text"));
        checkBoxDetectExportInParts.addActionListener(e -> checkBoxDetectExportInPartsActionPerformed(e));
        // Like the strip-suffix checkbox, it spans columns 1 to 5, on row 7.
        add(checkBoxDetectExportInParts, CC.xywh(1, 7, 5, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JLabel labelIdentityField;
    /**
     * A raw type; only the two RelativityIdentifierType values that the constructor adds can ever
     * be selected.
     */
    private JComboBox comboBoxIdentityFieldType;
    private JTextPaneWithParameterHighlight textFieldIdentityField;
    private JCheckBox checkBoxStripSuffixFromFirstPage;
    private JCheckBox checkBoxDetectExportInParts;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
