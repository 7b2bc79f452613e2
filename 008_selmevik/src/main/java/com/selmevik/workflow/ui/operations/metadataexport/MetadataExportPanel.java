/*
 * Edits one metadata-export operation in place. updateUi reloads the metadata profile names from
 * the operation's execution context, then copies scope, export location, profile, sort order and
 * the path-depth limit into the controls. Each control's listener writes a changed value back only
 * when editing is not suspended, a designer form is attached and the value differs from the stored
 * one. It then marks the operation modified and refreshes its entry in the designer's list. The
 * depth spinner is enabled only while the stored depth flag is on, and a read-only bold field
 * shows a fixed parameter token.
 */
package com.selmevik.workflow.ui.operations.metadataexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.MetadataExportOperation;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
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
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

public class MetadataExportPanel extends OperationEditorPanel {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private MetadataExportOperation operation;

    /**
     * updateUi runs at the end, so the profile list is loaded and the controls show the
     * operation's values as soon as the panel is built. The listeners are already attached by
     * then, but each one finds the value it reads equal to the stored one.
     */
    public MetadataExportPanel(MetadataExportOperation operation) {
        this.operation = operation;

        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        // Ensure that spinner will commit value after each edit
        ((DefaultFormatter)((JFormattedTextField)spinnerMaxPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

        // The sort-order combo lists every SortOrder constant, which lets
        // comboBoxSortOrderActionPerformed cast the selection back to SortOrder.
        comboBoxSortOrder.setModel(new DefaultComboBoxModel<>(SortOrder.values()));

        updateUi();
    }

    /**
     * Builds a new model from the profile names NuixUtils returns for the execution context's case
     * and utilities, sorted with CaseInsensitiveComparator. Any exception, including the one a
     * null execution context causes when its fields are read, is logged as a warning.
     */
    public void updateMetadataProfiles() {
        // Fill in metadata profiles
        try {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();

            List<String> metadataProfilesNames = new ArrayList<>();
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }
            // The model is installed only after it is fully filled, so a failure part-way leaves
            // the previous list in the combo.
            comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * Package-private rather than private, so other classes in this package can call it. It uses
     * the same guarded write as the other handlers, and operation.exportLocation must be non-null
     * for the equals call.
     */
    void textFieldExportLocationChanged() {
        if (!suspended && workflowDesignerForm!=null && !operation.exportLocation.equals(textFieldExportLocation.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportLocation = textFieldExportLocation.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm!=null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi() {
        // Profiles are reloaded first so the search below checks the stored profile against the
        // current system's list.
        updateMetadataProfiles();

        textFieldScope.setText(operation.scope);
        textFieldExportLocation.setText(operation.exportLocation);

        // A stored profile name missing from the list is appended before selection, so the panel
        // still shows and keeps it. For example, list [A, B] with stored C becomes [A, B, C] with
        // C selected.
        boolean currentItemInList = false;
        // If anything here throws, such as equals on a null stored profile name with a non-empty
        // list, the warning is logged and the sort order and depth controls below are still
        // filled.
        try {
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
        comboBoxSortOrder.setSelectedItem(operation.sortOrder);
        checkBoxMaxPathDepth.setSelected(operation.maxPathDepthOn);
        spinnerMaxPathDepth.setValue(operation.maxPathDepthValue);
        // The spinner's enabled state follows the stored flag, the same rule
        // checkBoxMaxPathDepthActionPerformed applies after a click.
        spinnerMaxPathDepth.setEnabled(operation.maxPathDepthOn);
    }

    /**
     * A csv-filtered save dialog seeded with the current location; approving puts the absolute
     * path in the field, whose change listener then stores it in operation.exportLocation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));
        int returnVal = jFileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * The selection is compared by toString because the model holds profile name strings; the
     * stored profile must be non-null for the equals call.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxSortOrderActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && !operation.sortOrder.equals(comboBoxSortOrder.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sortOrder = (SortOrder) comboBoxSortOrder.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Enabling runs outside the guard but reads the stored flag, not the checkbox. The spinner's
     * state therefore changes only when the guard let the flag update; while suspended it keeps
     * the stored flag's state.
     */
    private void checkBoxMaxPathDepthActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && operation.maxPathDepthOn != checkBoxMaxPathDepth.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.maxPathDepthOn = checkBoxMaxPathDepth.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        spinnerMaxPathDepth.setEnabled(operation.maxPathDepthOn);
    }

    /**
     * The constructor makes the spinner's formatter commit on every valid edit, so this runs per
     * accepted keystroke. For example, selecting 3 and typing 1 then 2 stores 1 and then 12. The
     * (int) cast unboxes the Integer held by the SpinnerNumberModel.
     */
    private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm!=null && operation.maxPathDepthValue != (int)spinnerMaxPathDepth.getValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.maxPathDepthValue = (int)spinnerMaxPathDepth.getValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * There are seven columns: label, a left-aligned control column at least 30dlu wide, a growing
     * column and a button column, with gaps between them. CC.xywh(3, 1, 5, 1) spans columns 3 to
     * 7, and the location field spans 3 to 5 beside the button in column 7. Controls use rows 1 to
     * 9; the query panel sits on row 13 after the narrow gap at row 10 and the empty row 11.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMetadataProfile = new JLabel();
        comboBoxMetadataProfile = new JComboBox<>();
        labelSortOrder = new JLabel();
        comboBoxSortOrder = new JComboBox<>();
        labelExportLocation = new JLabel();
        textFieldExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxMaxPathDepth = new JCheckBox();
        spinnerMaxPathDepth = new JSpinner();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        setLayout(new FormLayout(
            "default, $lcgap, left:[30dlu,default], $lcgap, default:grow, $lcgap, default",
            "4*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        labelScope.setText(bundle.getString("MetadataExportPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        // Placeholder set before listeners are attached; updateUi, called at the end of the
        // constructor, overwrites it with the operation's scope.
        textFieldScope.setText("flag:audited has-production-set:0");
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        labelMetadataProfile.setText(bundle.getString("MetadataExportPanel.labelMetadataProfile.text"));
        add(labelMetadataProfile, CC.xy(1, 3));

        comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
        add(comboBoxMetadataProfile, CC.xy(3, 3));

        labelSortOrder.setText(bundle.getString("MetadataExportPanel.labelSortOrder.text"));
        add(labelSortOrder, CC.xy(1, 5));

        comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
        add(comboBoxSortOrder, CC.xy(3, 5));

        labelExportLocation.setText(bundle.getString("MetadataExportPanel.labelExportLocation.text"));
        add(labelExportLocation, CC.xy(1, 7));

        textFieldExportLocation.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldExportLocation, CC.xywh(3, 7, 3, 1));

        buttonBrowse.setText(bundle.getString("MetadataExportPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 7));

        checkBoxMaxPathDepth.setText(bundle.getString("MetadataExportPanel.checkBoxMaxPathDepth.text"));
        checkBoxMaxPathDepth.addActionListener(e -> checkBoxMaxPathDepthActionPerformed(e));
        add(checkBoxMaxPathDepth, CC.xy(1, 9));

        // Initial value 1, minimum 1, no maximum, step 1, so any depth taken from the spinner is
        // at least 1.
        spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
        spinnerMaxPathDepth.addChangeListener(e -> spinnerMaxPathDepthStateChanged(e));
        add(spinnerMaxPathDepth, CC.xy(3, 9));

        panelQuery.setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "default"));

        labelQuery.setText(bundle.getString("MetadataExportPanel.labelQuery.text"));
        panelQuery.add(labelQuery, CC.xy(1, 1));

        // A fixed token set only here; the field is read-only, borderless and bold, and no handler
        // writes it to the operation.
        textFieldQuery.setText("{last_metadata_export_file}");
        textFieldQuery.setEditable(false);
        textFieldQuery.setBorder(null);
        textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
        panelQuery.add(textFieldQuery, CC.xy(3, 1));

        add(panelQuery, CC.xywh(1, 13, 7, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMetadataProfile;
    private JComboBox comboBoxMetadataProfile;
    private JLabel labelSortOrder;
    private JComboBox comboBoxSortOrder;
    private JLabel labelExportLocation;
    private JTextPaneWithParameterHighlight textFieldExportLocation;
    private JButton buttonBrowse;
    private JCheckBox checkBoxMaxPathDepth;
    private JSpinner spinnerMaxPathDepth;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
}
