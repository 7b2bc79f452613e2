/*
 * Provides the editor panel for a Relativity metadata overlay operation, binding Swing controls to
 * the public fields of a RelativityMetadataOverlayOperation. The constructor builds the controls
 * and attaches listeners, then copies the operation's values into the controls with updateUi.
 * After that, each user edit goes through a handler that writes the new value back to the
 * operation. A handler acts only when the inherited suspended flag is false, a designer form is
 * attached and the value actually differs. In that case it marks the operation modified and asks
 * the form to refresh its operation list.
 */
package com.selmevik.workflow.ui.operations.relativitymetadataoverlay;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Each handler repeats the same order of steps: set modifiedSinceWorkflowSaved, copy the control's
 * value into the operation, then call updateOperationListView so the list shows the new state.
 */
public class RelativityMetadataOverlayPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityMetadataOverlayPanel.class);

    /**
     * Supplies the texts for file dialogs and help labels from the "WorkflowText" bundle.
     * Component labels use the separate "internationalization.WorkflowUiText" bundle read in
     * initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    // The operation that this panel is editing
    private RelativityMetadataOverlayOperation operation;


    /**
     * The order matters: components must exist before listeners are attached, and listeners are
     * attached before updateUi. Because of this, the setText calls in updateUi pass through the
     * handlers. They do not mark the operation modified, because each handler first compares the
     * new text with the operation's current value.
     */
    public RelativityMetadataOverlayPanel(RelativityMetadataOverlayOperation operation) {

        // Keep a reference to this operation
        this.operation = operation;

        // Initialize the UI elements
        initComponents();

        // Add the change-listeners
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, (e) -> {
            textFieldTagFailedItemsNameChanged();
        });
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, (e) -> {
            textFieldExportFolderChanged();
        });
        JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> {
            textFieldScopeChanged();
        });
        JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile, (e) -> {
            textFieldRelativityMappingFileChanged();
        });

        // The default spinner editor holds its formatted text field as its first child, so the
        // cast reaches the field the user types into.
        JComponent comp = spinnerSplit.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        // With commits on valid edit, each valid keystroke is committed to the spinner model and
        // fires spinnerSplitStateChanged at once. Without it, the value would only reach the
        // operation when the field is committed, for example on Enter or focus loss.
        formatter.setCommitsOnValidEdit(true);

        // Update the UI elements to match this operation instance
        updateUi();
    }

    /**
     * Writes the scope text to operation.scope. It dereferences operation.scope, so that field
     * must not be null when the text changes.
     */
    private void textFieldScopeChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Fills the metadata profile combo box with the profile names available in the current execution context
     */
    public void updateMetadataProfiles() {
        try {
            // A new model is filled and swapped in as a whole, so a failure part way leaves the
            // previous list in place.
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
            List<String> metadataProfilesNames = new ArrayList<>();
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            // Profile names are read from the Nuix case and utilities held by the operation's
            // execution context. If there is no context, the resulting exception is caught and
            // logged below.
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
            // Sorting ignores case, so for example "beta", "Alpha", "Gamma" become "Alpha",
            // "beta", "Gamma".
            Collections.sort(metadataProfilesNames,  new CaseInsensitiveComparator());
            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }
            comboBoxMetadataProfile.setModel(comboBoxModel);
        }
        catch (Exception e) {
            // Profile lookup failures are only logged. updateUi still goes on to put the
            // operation's saved profile into whatever model the combo box holds.
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * Copies the failed-items tag name into operation.failedItemTagName under the same guard as
     * the other text handlers.
     */
    void textFieldTagFailedItemsNameChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Copies the export path into operation.exportLocation. The Browse button also lands here,
     * because it sets this field's text.
     */
    void textFieldExportFolderChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.exportLocation.equals(textFieldExportFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportLocation = textFieldExportFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the mapping file path. updateUi turns a null path into "", so the equals call here
     * has a value to work with.
     */
    void textFieldRelativityMappingFileChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Reloads the profile list and then pushes every operation value into the controls. It also
     * sets which controls are enabled, so the panel matches the operation's current state.
     */
    @Override
    public void updateUi() {
        updateMetadataProfiles();
        textFieldScope.setText(operation.scope);
        textFieldExportFolder.setText(operation.exportLocation);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        // The operation is changed here so that a null mapping location becomes an empty string
        // before it is shown.
        if(operation.relativityMappingLocation == null) operation.relativityMappingLocation = "";
        textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);

        try {
            // Scans the model in a linear pass to check whether the saved profile name is one of
            // the profiles found on this system.
            Boolean currentItemInList = false;
            for(int i=0; i<comboBoxMetadataProfile.getModel().getSize(); i++) {
                if(operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }
            // A profile missing on this system is added to the list rather than dropped. The combo
            // box can then still show and keep the saved name, for example one taken from a
            // workflow built elsewhere.
            if(!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }
            // Any action event raised while selecting carries the operation's own profile name, so
            // comboBoxMetadataProfileActionPerformed sees no difference and changes nothing.
            comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        }
        catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }

        // The split spinner and its label are enabled only when splitting is on, the same rule
        // checkBoxSplitActionPerformed applies.
        checkBoxSplit.setSelected(operation.exportSplit);
        spinnerSplit.setValue(operation.exportSplitAt);
        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);

        // Every failed-items control except the check box itself is enabled only while tagging
        // failed items is on. This matches the rule in checkBoxTagFailedItemsActionPerformed.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Opens a save dialog filtered to .dat files, starting at the current export path. On approval
     * it writes the absolute path into the export field, whose change listener then updates
     * operation.exportLocation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

        // Cancelling the dialog leaves the field and the operation as they were.
        if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Stores the selected profile name. It relies on a selected item being present, because
     * toString is called on it directly.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Saves the check box state and then enables or disables the spinner.
     */
    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.exportSplit != checkBoxSplit.isSelected() ) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportSplit = checkBoxSplit.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Enabling follows operation.exportSplit and not the check box. When the guard skips the
        // update, the spinner keeps matching the value stored in the operation.
        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);
    }

    /**
     * The spinner model holds Integer values, so the cast unboxes to int. Any conversion error is
     * logged instead of being stored.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (int) spinnerSplit.getValue();
            // Thanks to commits on valid edit, this can run on every keystroke. Typing 2, 5, 0
            // stores 2, then 25, then 250, and each change marks the operation modified.
            if(!suspended && workflowDesignerForm != null && operation.exportSplitAt != spinnerValue ) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportSplitAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    /**
     * Saves the tag-failed-items flag and then updates the dependent controls.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected() ) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Like the split controls, these follow the operation's stored flag. When tagging is off,
        // the tag name field, the failed-items query display and the untag option are all
        // disabled.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Stores whether items exported successfully should be untagged. The control is only enabled
     * while failed-item tagging is on.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected() ) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Lets the user pick one JSON mapping file. The dialog opens at the current path, and the
     * chosen absolute path is written back through the field's change listener.
     */
    private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        // If the text names a file or does not exist, JFileChooser uses its own fallback
        // directory. The setSelectedFile call below then points at the file.
        jFileChooser.setCurrentDirectory(new java.io.File(textFieldRelativityMappingFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setDialogTitle(iu.getString("RelativityMetadataOverlayPanel.SelectRelativityMappingFile"));
        jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));
        // showDialog with a custom approve text is used so the confirm button reads as select
        // rather than open or save.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Opens the help at the anchor for this operation's section.
     */
    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        FileUtils.showHelp("#_relativity_metadata_overlay");
    }

    /**
     * Builds every control, sets default texts and adds listeners. The defaults are replaced by
     * updateUi in the constructor, so only the listeners and layout persist.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMetadataProfile = new JLabel();
        comboBoxMetadataProfile = new JComboBox<>();
        labelMappingFile = new JLabel();
        textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
        buttonRelativityMappingFileBrowse = new JButton();
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxSplit = new JCheckBox();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
                "6*(default, $lgap), 18dlu, 3*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RelativityMetadataOverlayPanel.labelScope.text"));
        // The grid has 7 columns, with content in columns 1, 3, 5 and 7 and gaps between them.
        // Rows 1, 3, 5, 7, 9 and 11 hold controls, row 13 is an 18dlu spacer, and rows 15, 17 and
        // 19 follow it.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // A width of 5 starting at column 3 spans columns 3 to 7, so the scope field fills the
        // width to the right of its label.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelMetadataProfile ----
        labelMetadataProfile.setText(bundle.getString("RelativityMetadataOverlayPanel.labelMetadataProfile.text"));
        add(labelMetadataProfile, CC.xy(1, 3));

        //---- comboBoxMetadataProfile ----
        comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
        add(comboBoxMetadataProfile, CC.xywh(3, 3, 5, 1));

        //---- labelMappingFile ----
        labelMappingFile.setText(bundle.getString("RelativityMetadataOverlayPanel.labelMappingFile.text"));
        add(labelMappingFile, CC.xy(1, 5));
        // This field spans only columns 3 to 5, leaving column 7 free for its browse button.
        add(textFieldRelativityMappingFile, CC.xywh(3, 5, 3, 1));

        //---- buttonRelativityMappingFileBrowse ----
        buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityMetadataOverlayPanel.buttonRelativityMappingFileBrowse.text"));
        buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
        add(buttonRelativityMappingFileBrowse, CC.xy(7, 5));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityMetadataOverlayPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 7));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldExportFolder, CC.xywh(3, 7, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityMetadataOverlayPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 7));

        //---- checkBoxSplit ----
        checkBoxSplit.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxSplit.text"));
        checkBoxSplit.addActionListener(e -> checkBoxSplitActionPerformed(e));
        add(checkBoxSplit, CC.xy(1, 9));

        //======== panelQuery2 ========
        {
            // The nested panel holds the spinner at a fixed 50dlu, with the label beside it in the
            // growing column.
            panelQuery2.setLayout(new FormLayout(
                    "50dlu, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- spinnerSplit ----
            spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
            // The model set just above starts at 100000, has a minimum of 1, no maximum and a step
            // of 1, so the split size is always a positive integer.
            spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
            panelQuery2.add(spinnerSplit, CC.xy(1, 1));

            //---- labelSplitItems ----
            labelSplitItems.setText(bundle.getString("RelativityMetadataOverlayPanel.labelSplitItems.text"));
            panelQuery2.add(labelSplitItems, CC.xy(3, 1));
        }
        // The spinner and its label sit together in the single cell at column 3, row 9, next to
        // the split check box.
        add(panelQuery2, CC.xy(3, 9));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 11));
        // The tag name field takes only column 3, so the untag check box can use columns 5 to 7 on
        // the same row.
        add(textFieldTagFailedItemsName, CC.xy(3, 11));

        //---- checkBoxUntagItemsExportedSuccessfully ----
        checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
        add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 11, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("RelativityMetadataOverlayPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_export_folder}");
            // This is a read-only display of a parameter placeholder; its field type is
            // JTextFieldAutoSelectAndCopy.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // Combining the current style with BOLD keeps any existing italic while adding bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Placed at row 15, below the 18dlu spacer, spanning all 7 columns.
        add(panelQuery, CC.xywh(1, 15, 7, 1));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQueryFailedItems ----
            labelQueryFailedItems.setText(bundle.getString("RelativityMetadataOverlayPanel.labelQueryFailedItems.text"));
            panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

            //---- textFieldQueryFailedItems ----
            textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
            // Like the export folder display above, this read-only line shows a placeholder. The
            // tagging handlers enable or disable it.
            textFieldQueryFailedItems.setEditable(false);
            textFieldQueryFailedItems.setBorder(null);
            textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        }
        // Row 17 holds the failed-items query line, directly under the export folder line.
        add(panelQuery3, CC.xywh(1, 17, 7, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    /**
     * Scope, mapping file, export folder and tag name use the parameter-highlighting text pane and
     * are watched by change listeners attached in the constructor.
     */
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMetadataProfile;
    /**
     * Raw-typed combo box whose model is replaced wholesale by updateMetadataProfiles.
     */
    private JComboBox comboBoxMetadataProfile;
    private JLabel labelMappingFile;
    private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
    private JButton buttonRelativityMappingFileBrowse;
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    /**
     * Its editor's formatter is reconfigured in the constructor to commit on each valid edit.
     */
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
