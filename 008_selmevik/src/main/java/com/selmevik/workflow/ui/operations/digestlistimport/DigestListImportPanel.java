/*
 * Edits a DigestListImportOperation: the source file path, the digest list name, the target
 * DigestLocation and the overwrite flag, each bound to one control. The constructor builds the
 * controls, fills the combo box with every DigestLocation value, attaches the text listeners, then
 * calls updateUi to load the operation's values. A user change passes through a handler that
 * stores it only when it differs from the operation's value, then sets modifiedSinceWorkflowSaved
 * and asks the inherited workflowDesignerForm to refresh its operation list. The browse button
 * only fills the source field, and that field's listener then records the path.
 */
package com.selmevik.workflow.ui.operations.digestlistimport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DigestListImportOperation;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DigestListImportPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListImportPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited. Handlers write into its public fields, and updateUi reads them
     * back into the controls.
     */
    private DigestListImportOperation operation;

    public DigestListImportPanel(DigestListImportOperation operation) {
        this.operation = operation;
        initComponents();
        // The model is set after initComponents has created the combo box and before updateUi.
        // That order lets setSelectedItem there find the operation's importToLocation among the
        // model's items.
        comboBoxImportToLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));
        JTextComponentChangeListener.addChangeListener(textFieldImportFromLocation,
                e -> textFieldImportFromLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
        // Runs last, so the setSelectedItem and setText calls inside may reach the handlers. Those
        // return early or see equal values, so loading the panel does not mark the workflow
        // modified.
        updateUi();
    }

    /**
     * Pushes all four operation values into their controls: two text fields, the combo selection
     * and the check box.
     */
    @Override
    public void updateUi() {
        textFieldImportFromLocation.setText(operation.importFromLocation);
        textFieldDigestListName.setText(operation.digestListName);
        comboBoxImportToLocation.setSelectedItem(operation.importToLocation);
        checkBoxOverwriteIfExists.setSelected(operation.overwriteIfExists);
    }

    /**
     * Skipped while suspended or when no designer form is attached. operation.importFromLocation
     * must be non-null, since equals is called on it.
     */
    private void textFieldImportFromLocationChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String importFromLocation = textFieldImportFromLocation.getText();
            if (!operation.importFromLocation.equals(importFromLocation)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.importFromLocation = importFromLocation;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Applies the same rule to digestListName, which must also be non-null.
     */
    private void textFieldDigestListNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String listName = textFieldDigestListName.getText();
            if (!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Reads the selection before the guard but stores it only when the panel is active and the
     * selection differs from importToLocation. importToLocation must be non-null for the equals
     * call. Enum equals is an identity test, so only a different constant counts as a change.
     */
    private void comboBoxDigestListScopeActionPerformed(ActionEvent e) {
        DigestLocation location = (DigestLocation) comboBoxImportToLocation.getSelectedItem();
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.importToLocation.equals(location)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.importToLocation = location;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the check box state only when it differs from overwriteIfExists and the panel is
     * active.
     */
    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            boolean selected = checkBoxOverwriteIfExists.isSelected();
            if (operation.overwriteIfExists != selected) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overwriteIfExists = selected;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a files-only chooser built from the current field text. JFileChooser starts in the
     * parent folder when that path is not a directory, and the same path is also preselected as
     * the file. Extension filters for txt, hash, csv and tsv are offered as choices.
     */
    private void buttonBrowseImportFromLocationActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldImportFromLocation.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("DigestListImportPanel.SelectMD5HashFile"));
        jFileChooser.setSelectedFile(new File(textFieldImportFromLocation.getText()));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Hash"), "hash"));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // open select dialog
        int returnVal = jFileChooser.showDialog(this, "Select");
        // On approval only the field text is set. Its change listener carries the absolute path
        // into importFromLocation, and overwriteIfExists is left untouched here.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldImportFromLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelImportFromLocation = new JLabel();
        textFieldImportFromLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseImportFromLocation = new JButton();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelImportToLocation = new JLabel();
        comboBoxImportToLocation = new JComboBox<>();
        checkBoxOverwriteIfExists = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow, $lcgap, default",
                "3*(default, $lgap), default"));

        //---- labelImportFromLocation ----
        labelImportFromLocation.setText(bundle.getString("DigestListImportPanel.labelImportFromLocation.text"));
        // The layout has seven columns (label, gap, combo column, gap, growing column, gap,
        // button) and seven rows, with content in rows 1, 3, 5 and 7. The source field spans
        // columns 3 to 5 so that column 7 holds the browse button. The name field spans columns 3
        // to 7, the combo box sits alone in column 3, and the check box spans columns 3 to 5.
        add(labelImportFromLocation, CC.xy(1, 1));

        //---- textFieldImportFromLocation ----
        add(textFieldImportFromLocation, CC.xywh(3, 1, 3, 1));

        //---- buttonBrowseImportFromLocation ----
        buttonBrowseImportFromLocation.setText(bundle.getString("DigestListImportPanel.buttonBrowseImportFromLocation.text"));
        buttonBrowseImportFromLocation.addActionListener(e -> buttonBrowseImportFromLocationActionPerformed(e));
        add(buttonBrowseImportFromLocation, CC.xy(7, 1));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("DigestListImportPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 3));

        //---- textFieldDigestListName ----
        add(textFieldDigestListName, CC.xywh(3, 3, 5, 1));

        //---- labelImportToLocation ----
        labelImportToLocation.setText(bundle.getString("DigestListImportPanel.labelImportToLocation.text"));
        add(labelImportToLocation, CC.xy(1, 5));

        //---- comboBoxImportToLocation ----
        comboBoxImportToLocation.addActionListener(e -> comboBoxDigestListScopeActionPerformed(e));
        // The combo box's action listener also fires for selections set by code, such as those in
        // updateUi. There the equality check in comboBoxDigestListScopeActionPerformed keeps the
        // modified flag unchanged.
        add(comboBoxImportToLocation, CC.xy(3, 5));

        //---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("DigestListImportPanel.checkBoxOverwriteIfExists.text"));
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        add(checkBoxOverwriteIfExists, CC.xywh(3, 7, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelImportFromLocation;
    private JTextPaneWithParameterHighlight textFieldImportFromLocation;
    private JButton buttonBrowseImportFromLocation;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelImportToLocation;
    private JComboBox<DigestLocation> comboBoxImportToLocation;
    private JCheckBox checkBoxOverwriteIfExists;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
