/*
 * Edits the settings of one ExportItemsOperation through a Swing form: scope query, export type,
 * mail format, path layout, metadata profile, file types, export folder, batch splitting and
 * failed-item tagging. The constructor builds the widgets, replaces their placeholder models with
 * the real option values, attaches text listeners and then calls updateUi to copy the operation's
 * fields into the widgets. After that, each widget handler writes its own field back, but only
 * when the inherited suspended flag is off, a workflowDesignerForm is attached and the value
 * really differs. On a write, the handler marks the operation as modified since the last save and
 * asks the designer form to refresh the operation's entry in its list. The metadata profile list
 * is read from the operation's execution context on every updateUi call.
 */
package com.selmevik.workflow.ui.operations.exportitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ExportItemsOperation;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.exportitems.ExportPathType;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

public class ExportItemsPanel extends OperationEditorPanel {

    /**
     * Shared logger for this panel; it records failures to load or select metadata profiles, and
     * bad spinner input.
     */
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExportItemsPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited; handlers assign its public fields directly, so the panel and the
     * operation always share one live object.
     */
    private ExportItemsOperation operation;

    /**
     * Order matters here: initComponents must create the widgets first, the real models and
     * listeners come next, and updateUi runs last so the operation's values overwrite the
     * placeholder texts and defaults set while building.
     */
    public ExportItemsPanel(ExportItemsOperation operation) {
        this.operation = operation;
        initComponents();

        // Only two export types are offered, so an operation holding any other LegalExportType
        // will not find a matching entry when updateUi selects it.
        comboBoxReportType.setModel(new DefaultComboBoxModel(new LegalExportType[]{
                LegalExportType.XHTML_SUMMARY_REPORT,
                LegalExportType.CSV_SUMMARY_REPORT
        }));
        // These enum models replace the placeholder String models that initComponents installs, so
        // the combo boxes hold enum constants from here on and the handlers can cast
        // getSelectedItem() to the enum.
        comboBoxMailType.setModel(new DefaultComboBoxModel(MailType.values()));
        comboBoxPathOptions.setModel(new DefaultComboBoxModel(ExportPathType.values()));

        // The three parameter-aware text panes report edits through these callbacks instead of
        // action listeners, because text changes have no action event.
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        // Commit spinner edits as soon as the typed value is valid
        JComponent comp = spinnerSplit.getEditor();
        // The cast relies on the spinner using its default number editor, whose first child is a
        // JFormattedTextField; installing a different editor would make this line throw
        // ClassCastException.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);

        // Copies every stored setting into the widgets; this is also where the metadata profile
        // list is filled for the first time.
        updateUi();
    }

    /**
     * Follows the same guard as every handler: nothing is written while suspended is set or before
     * a designer form is attached, and an unchanged text is skipped so the modified flag stays
     * false when updateUi or a listener echoes back the stored value.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Rebuilds the profile list from scratch on each call, replacing the previous model, so an
     * entry appended earlier for a missing profile is dropped until updateUi adds it again.
     */
    public void updateMetadataProfiles() {
        try {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
            List<String> metadataProfilesNames = new ArrayList<>();
            // If the operation has no execution context, the field access below throws, the catch
            // logs a warning and the combo box keeps its old model.
            ExecutionContext executionContext = operation.getExecutionContext();

            LOGGER.info("Execution context: " + executionContext);
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));

            // Sorting ignores case, so for example "beta", "Alpha", "gamma" end up as Alpha, beta,
            // gamma.
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }

            comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * Stores the tag name only when it differs from the current value; the field itself is enabled
     * only while tagging failed items is switched on.
     */
    void textFieldTagFailedItemsNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Also runs after a folder is picked in the browse dialog, because that dialog only sets the
     * field's text and leaves the store to this change path.
     */
    void textFieldExportFolderChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.exportFolder.equals(textFieldExportFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFolder = textFieldExportFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes the operation's state into the widgets without reading anything back. The equality
     * guards in the handlers keep these writes from marking the operation as modified.
     */
    @Override
    public void updateUi() {
        // The profile list must be refreshed before the membership check below; refreshing it
        // afterwards would discard a missing profile that had been appended.
        updateMetadataProfiles();

        textFieldScope.setText(operation.scope);

        textFieldExportFolder.setText(operation.exportFolder);

        textFieldTagFailedItemsName.setText(operation.failedItemTagName);

        checkBoxFileTypeNative.setSelected(operation.exportFileTypeNative);
        checkBoxFileTypeText.setSelected(operation.exportFileTypeText);
        checkBoxFileTypePdf.setSelected(operation.exportFileTypePdf);
        checkBoxFileTypeThumbnail.setSelected(operation.exportFileTypeThumbnail);
        checkBoxFileTypeImage.setSelected(operation.exportFileTypeImage);
        checkBoxFileTypeXhtmlReport.setSelected(operation.exportFileTypeXhtmlReport);

        // When the stored profile is not among the listed names, it is appended so that it can
        // still be shown and kept. For example, with the list [Default, Review] and a stored
        // profile "Custom", the list becomes [Default, Review, Custom] and Custom is selected.
        // With an empty list the loop never runs, so the stored name is appended.
        try {
            Boolean currentItemInList = false;
            for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
                if (operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }

            if (!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }

            comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        } catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }
        // setSelectedItem matches by equals, so these calls select nothing when the stored enum
        // constant is not in the model.
        comboBoxReportType.setSelectedItem(operation.legalExportType);
        comboBoxMailType.setSelectedItem(operation.mailType);
        comboBoxPathOptions.setSelectedItem(operation.exportPathType);


        // The enabled states below are derived from the same booleans that the split and tagging
        // handlers use, so the dependent controls look the same after loading as after a click.
        checkBoxSplit.setSelected(operation.exportSplit);
        checkBoxConsolidateParts.setSelected(operation.exportConsolidateSplits);
        spinnerSplit.setValue(operation.exportSplitAt);
        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Opens a directory-only chooser that starts at whatever path the field currently holds. That
     * text may contain placeholders such as {case_folder}, which are not real directories, so the
     * chooser may start somewhere else.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));

        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ExportItemsPanel.SelectExportFolder"));

        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

        // Any result other than approve, such as cancel or close, leaves the field untouched.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * A reference comparison is enough here because the model holds LegalExportType constants
     * after the constructor replaces the String model.
     */
    private void comboBoxReportTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.legalExportType != comboBoxReportType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.legalExportType = (LegalExportType) comboBoxReportType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Profiles are compared and stored as their display strings, since the model holds names and
     * not profile objects.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * A checkbox toggle maps directly to one boolean field; setSelected calls made from updateUi
     * fire no action event, so this handler runs only on user clicks.
     */
    private void checkBoxFileTypeNativeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypeNative != checkBoxFileTypeNative.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeNative = checkBoxFileTypeNative.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypeTextActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypeText != checkBoxFileTypeText.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeText = checkBoxFileTypeText.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypePdfActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypePdf != checkBoxFileTypePdf.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypePdf = checkBoxFileTypePdf.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypeImageActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypeImage != checkBoxFileTypeImage.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeImage = checkBoxFileTypeImage.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypeXhtmlReportActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypeXhtmlReport != checkBoxFileTypeXhtmlReport.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeXhtmlReport = checkBoxFileTypeXhtmlReport.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypeThumbnailActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportFileTypeThumbnail != checkBoxFileTypeThumbnail.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeThumbnail = checkBoxFileTypeThumbnail.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The enable/disable lines run even when the stored value did not change or the guard blocked
     * the write, so the spinner, its label and the consolidate checkbox always follow
     * operation.exportSplit.
     */
    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportSplit != checkBoxSplit.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportSplit = checkBoxSplit.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);
        checkBoxConsolidateParts.setEnabled(operation.exportSplit);
    }

    /**
     * The spinner reports through a change listener. Because the editor commits on each valid
     * edit, this runs while the user types, and each valid keystroke can update exportSplitAt.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            // The model was created with Integer values, so the value unboxes to an int. The
            // model's minimum of 1 keeps the stored split size at 1 or more.
            int spinnerValue = (Integer) spinnerSplit.getValue();
            if (!suspended && workflowDesignerForm != null && operation.exportSplitAt != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportSplitAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        } catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    /**
     * Like the split toggle, the tag name field, the failed-items query label and field, and the
     * untag checkbox are re-enabled or disabled from the stored flag after every click.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * This option is only editable while tagging failed items is on, but its stored value is kept
     * when tagging is turned off.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The consolidate checkbox is hidden in initComponents, yet it is still loaded by updateUi and
     * stored here when it fires.
     */
    private void checkBoxConsolidatePartsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportConsolidateSplits != checkBoxConsolidateParts.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportConsolidateSplits = checkBoxConsolidateParts.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The mail type is compared by identity; this holds because the constructor installs
     * MailType.values() as the model.
     */
    private void comboBoxMailTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.mailType != comboBoxMailType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.mailType = (MailType) comboBoxMailType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The path option combo box gets its only model in the constructor; before that, it has no
     * entries.
     */
    private void comboBoxPathOptionsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportPathType != comboBoxPathOptions.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportPathType = (ExportPathType) comboBoxPathOptions.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Creates every widget, sets localized captions from the bundle, places them on the FormLayout
     * grids and wires the action and change listeners. Texts and String models set here are
     * placeholders that the constructor and updateUi replace.
     */
    private void initComponents() {
        // Captions come from this bundle, while the dialog strings use the separate iu instance;
        // ResourceBundle.getString throws MissingResourceException for any absent key, so a
        // renamed key fails while the panel is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelExportType = new JLabel();
        panelReportType = new JPanel();
        comboBoxReportType = new JComboBox<>();
        labelConvertEmails = new JLabel();
        panelMailType = new JPanel();
        comboBoxMailType = new JComboBox<>();
        label1 = new JLabel();
        panelPathOptions = new JPanel();
        comboBoxPathOptions = new JComboBox();
        labelMetadataProfile = new JLabel();
        panelMetadataProfile = new JPanel();
        comboBoxMetadataProfile = new JComboBox();
        panelFileTypes = new CustomJPanel();
        checkBoxFileTypeNative = new JCheckBox();
        checkBoxFileTypeText = new JCheckBox();
        checkBoxFileTypePdf = new JCheckBox();
        checkBoxFileTypeImage = new JCheckBox();
        checkBoxFileTypeXhtmlReport = new JCheckBox();
        checkBoxFileTypeThumbnail = new JCheckBox();
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxSplit = new JCheckBox();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();
        checkBoxConsolidateParts = new JCheckBox();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        // There are seven columns: label, a growing field column, a right-aligned column at least
        // 80dlu wide and a right-aligned button column, with gaps between them. The rows are 10
        // pairs of content row plus gap (rows 1 to 20), then an 18dlu spacer at row 21, then three
        // pairs of gap plus content (rows 22 to 27). That is why the query rows sit at 23 and 25.
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
                "10*(default, $lgap), 18dlu, 3*($lgap, default)"));

        
        labelScope.setText(bundle.getString("ExportItemsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        
        // This scope text is replaced by operation.scope as soon as the constructor calls
        // updateUi.
        textFieldScope.setText("flag:audited");
        // Spans columns 3 to 7, so the scope field runs from the field column to the right edge.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        
        labelExportType.setText(bundle.getString("ExportItemsPanel.labelExportType.text"));
        add(labelExportType, CC.xy(1, 3));

        
        panelReportType.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

        
        // Temporary String entries, replaced in the constructor with two LegalExportType
        // constants.
        comboBoxReportType.setModel(new DefaultComboBoxModel<>(new String[]{
                "XHTML summary report",
                "CSV summary report"
        }));
        comboBoxReportType.addActionListener(e -> comboBoxReportTypeActionPerformed(e));
        panelReportType.add(comboBoxReportType, CC.xy(1, 1));
        add(panelReportType, CC.xy(3, 3));

        
        labelConvertEmails.setText(bundle.getString("ExportItemsPanel.labelConvertEmails.text"));
        add(labelConvertEmails, CC.xy(1, 5));

        
        // The mail type panel uses a wide 283dlu minimum first column, unlike the 50dlu used by
        // the sibling panels.
        panelMailType.setLayout(new FormLayout(
                "left:283dlu:grow, $lcgap, default",
                "default"));

        
        // Temporary labels, replaced in the constructor with MailType.values(), which decides the
        // real list and its order.
        comboBoxMailType.setModel(new DefaultComboBoxModel<>(new String[]{
                "Native",
                "EML",
                "HTML",
                "MIME / HTML",
                "MBOX",
                "MSG",
                "DXL",
                "PST",
                "NSF"
        }));
        comboBoxMailType.addActionListener(e -> comboBoxMailTypeActionPerformed(e));
        panelMailType.add(comboBoxMailType, CC.xy(1, 1));
        add(panelMailType, CC.xy(3, 5));

        
        label1.setText(bundle.getString("ExportItemsPanel.label1.text"));
        add(label1, CC.xy(1, 7));

        
        panelPathOptions.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

        
        // No model is set here; the constructor supplies the ExportPathType values.
        comboBoxPathOptions.addActionListener(e -> comboBoxPathOptionsActionPerformed(e));
        panelPathOptions.add(comboBoxPathOptions, CC.xy(1, 1));
        add(panelPathOptions, CC.xy(3, 7));

        
        labelMetadataProfile.setText(bundle.getString("ExportItemsPanel.labelMetadataProfile.text"));
        add(labelMetadataProfile, CC.xy(1, 9));

        
        panelMetadataProfile.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

        
        // The model is supplied by updateMetadataProfiles, which installs a new sorted list on
        // each refresh.
        comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
        panelMetadataProfile.add(comboBoxMetadataProfile, CC.xy(1, 1));
        add(panelMetadataProfile, CC.xy(3, 9));

        
        panelFileTypes.setBorder(new TitledBorder(bundle.getString("ExportItemsPanel.panelFileTypes.border")));
        // The inner grid has 1dlu edge columns around one content column. The rows are a 1dlu top
        // row, six pairs of gap plus content (rows 2 to 13) and a 4dlu bottom row, so the six
        // checkboxes land on rows 3, 5, 7, 9, 11 and 13.
        panelFileTypes.setLayout(new FormLayout(
                "1dlu, $lcgap, default, $lcgap, 1dlu",
                "1dlu, 6*($lgap, default), 4dlu"));

        
        checkBoxFileTypeNative.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypeNative.text"));
        checkBoxFileTypeNative.addActionListener(e -> checkBoxFileTypeNativeActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypeNative, CC.xy(3, 3));

        
        checkBoxFileTypeText.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypeText.text"));
        checkBoxFileTypeText.addActionListener(e -> checkBoxFileTypeTextActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypeText, CC.xy(3, 5));

        
        checkBoxFileTypePdf.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypePdf.text"));
        checkBoxFileTypePdf.addActionListener(e -> checkBoxFileTypePdfActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypePdf, CC.xy(3, 7));

        
        checkBoxFileTypeImage.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypeImage.text"));
        checkBoxFileTypeImage.addActionListener(e -> checkBoxFileTypeImageActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypeImage, CC.xy(3, 9));

        
        checkBoxFileTypeXhtmlReport.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypeXhtmlReport.text"));
        checkBoxFileTypeXhtmlReport.addActionListener(e -> checkBoxFileTypeXhtmlReportActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypeXhtmlReport, CC.xy(3, 11));

        
        checkBoxFileTypeThumbnail.setText(bundle.getString("ExportItemsPanel.checkBoxFileTypeThumbnail.text"));
        checkBoxFileTypeThumbnail.addActionListener(e -> checkBoxFileTypeThumbnailActionPerformed(e));
        panelFileTypes.add(checkBoxFileTypeThumbnail, CC.xy(3, 13));
        // The file type box spans all seven outer columns on row 13.
        add(panelFileTypes, CC.xywh(1, 13, 7, 1));

        
        labelExportFolder.setText(bundle.getString("ExportItemsPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 15));

        
        // Placeholder default, overwritten by operation.exportFolder in updateUi.
        textFieldExportFolder.setText("{case_folder}\\Export\\Items {date_time}");
        // Spans columns 3 to 5, which leaves column 7 for the browse button on the same row.
        add(textFieldExportFolder, CC.xywh(3, 15, 3, 1));

        
        buttonBrowse.setText(bundle.getString("ExportItemsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 15));

        
        checkBoxSplit.setText(bundle.getString("ExportItemsPanel.checkBoxSplit.text"));
        checkBoxSplit.addActionListener(e -> checkBoxSplitActionPerformed(e));
        add(checkBoxSplit, CC.xy(1, 17));

        
        panelQuery2.setLayout(new FormLayout(
                "50dlu, $lcgap, default, $ugap, default",
                "default"));

        
        // Starts at 100000, with a minimum of 1, no maximum (null) and steps of 1.
        spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
        spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
        panelQuery2.add(spinnerSplit, CC.xy(1, 1));

        
        labelSplitItems.setText(bundle.getString("ExportItemsPanel.labelSplitItems.text"));
        panelQuery2.add(labelSplitItems, CC.xy(3, 1));

        
        checkBoxConsolidateParts.setText(bundle.getString("ExportItemsPanel.checkBoxConsolidateParts.text"));
        // Hidden from view, while its listener and layout cell are still in place.
        checkBoxConsolidateParts.setVisible(false);
        checkBoxConsolidateParts.addActionListener(e -> checkBoxConsolidatePartsActionPerformed(e));
        panelQuery2.add(checkBoxConsolidateParts, CC.xy(5, 1));
        add(panelQuery2, CC.xy(3, 17));

        
        checkBoxTagFailedItems.setText(bundle.getString("ExportItemsPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 19));
        // The tag name field has no label of its own; it sits beside the tagging checkbox on row
        // 19.
        add(textFieldTagFailedItemsName, CC.xy(3, 19));

        
        checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("ExportItemsPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
        // Spans columns 5 to 7, to the right of the tag name field on the same row.
        add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 19, 3, 1));

        
        panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

        
        labelQuery.setText(bundle.getString("ExportItemsPanel.labelQuery.text"));
        panelQuery.add(labelQuery, CC.xy(1, 1));

        
        // Read-only, borderless text showing a placeholder expression; it is never bound to an
        // operation field.
        textFieldQuery.setText("{last_export_folder}");
        textFieldQuery.setEditable(false);
        textFieldQuery.setBorder(null);
        // OR-ing Font.BOLD into the current style keeps any existing italic and adds bold.
        textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
        panelQuery.add(textFieldQuery, CC.xy(3, 1));
        // Row 23 comes after the 18dlu spacer, which sets this read-only query line apart from the
        // editable settings.
        add(panelQuery, CC.xywh(1, 23, 7, 1));

        
        panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

        
        labelQueryFailedItems.setText(bundle.getString("ExportItemsPanel.labelQueryFailedItems.text"));
        panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

        
        // The placeholder is wrapped in escaped quotes, so the displayed query reads
        // tag:"{last_failed_items_tag_name}".
        textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
        textFieldQueryFailedItems.setEditable(false);
        textFieldQueryFailedItems.setBorder(null);
        textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
        panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        // Row 25 is directly below the export folder query, and its label and field are enabled
        // only while tagging failed items is on.
        add(panelQuery3, CC.xywh(1, 25, 7, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelExportType;
    private JPanel panelReportType;
    /**
     * Declared with String type arguments, but after the constructor this combo box holds
     * LegalExportType constants through a raw model. Code reading it must therefore treat
     * getSelectedItem() as an enum, as the handler does.
     */
    private JComboBox<String> comboBoxReportType;
    private JLabel labelConvertEmails;
    private JPanel panelMailType;
    /**
     * Same as the report type: declared for Strings, but it holds MailType constants at run time.
     */
    private JComboBox<String> comboBoxMailType;
    private JLabel label1;
    private JPanel panelPathOptions;
    private JComboBox comboBoxPathOptions;
    private JLabel labelMetadataProfile;
    private JPanel panelMetadataProfile;
    /**
     * Raw type; it holds profile name strings, including any stored name appended because it was
     * missing from the list.
     */
    private JComboBox comboBoxMetadataProfile;
    private CustomJPanel panelFileTypes;
    private JCheckBox checkBoxFileTypeNative;
    private JCheckBox checkBoxFileTypeText;
    private JCheckBox checkBoxFileTypePdf;
    private JCheckBox checkBoxFileTypeImage;
    private JCheckBox checkBoxFileTypeXhtmlReport;
    private JCheckBox checkBoxFileTypeThumbnail;
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    /**
     * The editor of this spinner is set in the constructor to commit on each valid edit.
     */
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    /**
     * Kept invisible by initComponents; its enabled state follows exportSplit.
     */
    private JCheckBox checkBoxConsolidateParts;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    /**
     * Read-only, and enabled or disabled together with the failed-item tagging controls.
     */
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
