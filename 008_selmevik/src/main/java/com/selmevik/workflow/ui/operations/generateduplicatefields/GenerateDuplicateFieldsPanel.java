/*
 * An editor panel for one GenerateDuplicateFieldsOperation. The constructor builds the controls,
 * fills the combo models, wires listeners and then calls updateUi, which copies every operation
 * field into its control. After that, each control's handler writes user edits back into the
 * matching operation field, flags the workflow as modified and asks the designer form to refresh
 * the operation list. Some handlers also enable, disable or hide dependent controls. The
 * evaluation method, the CSV output flag and the metadata-profile flag each gate other controls.
 */
package com.selmevik.workflow.ui.operations.generateduplicatefields;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.EvaluationMethod;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.ResultsOutput;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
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
import javax.swing.ImageIcon;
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
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Nearly every handler below follows one contract. It does nothing while the suspended flag is set
 * or while no workflowDesignerForm is attached. It writes only when the control differs from the
 * stored value. Then it sets modifiedSinceWorkflowSaved and calls updateOperationListView. Keep
 * that order when adding a control, so the list view never shows a stale value.
 */
public class GenerateDuplicateFieldsPanel extends OperationEditorPanel
{

    /**
     * Warnings go here when the profile list cannot be loaded, when a saved profile is missing, or
     * when the spinner value cannot be read as an int.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateFieldsPanel.class);
    /**
     * Supplies only the strings of the CSV browse dialog. Control labels come from the separate
     * WorkflowUiText ResourceBundle loaded in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public GenerateDuplicateFieldsPanel(GenerateDuplicateFieldsOperation operation)
    {
        // Assigned before anything else because updateUi and every handler dereference it.
        this.operation = operation;
        // Must run before the lines below, since every control field stays null until
        // initComponents creates it.
        initComponents();

        // This combo lists only these four deduplication methods, in this order. The other three
        // combos list every constant of their enum through values().
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();
        comboBoxModel.addElement(DeduplicationMethod.MD5);
        comboBoxModel.addElement(DeduplicationMethod.MD5_PER_CUSTODIAN);
        comboBoxModel.addElement(DeduplicationMethod.MESSAGE_ID);
        comboBoxModel.addElement(DeduplicationMethod.MAPI_SEARCH_KEY);
        comboBoxFindDuplicatesMethod.setModel(comboBoxModel);

        // A DefaultComboBoxModel built from an array starts with its first element selected. The
        // real selection is applied later by updateUi.
        comboBoxFindDuplicateItems.setModel(new DefaultComboBoxModel<>(DeduplicateBy.values()));

        comboBoxResultsInclusiveness.setModel(new DefaultComboBoxModel<>(FieldsInclusiveness.values()));

        comboBoxEvaluationMethod.setModel(new DefaultComboBoxModel<>(EvaluationMethod.values()));

        // The text listeners are attached only after initComponents. So the placeholder texts set
        // there, such as the search scope default, never reach the operation, and updateUi then
        // replaces them with the operation's values.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUpdateItemsScope, e -> textFieldUpdateItemsScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSubTagPrefix, e -> textFieldSubTagPrefixChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldItemDatesFormat, e -> textFieldItemDatesFormatChanged());

        // Commit spinner edits as soon as the typed value is valid
        JComponent comp = spinnerMaxFieldsLength.getEditor();
        // The casts rely on the spinner's default number editor, whose first child is a
        // JFormattedTextField with a DefaultFormatter. Without commit-on-valid-edit, typed digits
        // reach spinnerMaxFieldsLengthStateChanged only on Enter or focus loss.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);

        // Runs last, because selecting enum values and profile names needs the models filled
        // above.
        updateUi();
    }


    /**
     * Copies the search scope text into operation.searchScope. The equality test keeps a repeated
     * notification with unchanged text from marking the workflow as modified. For example,
     * reloading "flag:audited" into a field whose operation already holds "flag:audited" writes
     * nothing.
     */
    private void textFieldSearchScopeChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.searchScope.equals(textFieldSearchScope.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.searchScope = textFieldSearchScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Same pattern as the search scope handler, feeding operation.updateItemsScope.
     */
    private void textFieldUpdateItemsScopeChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.updateItemsScope.equals(textFieldUpdateItemsScope.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.updateItemsScope = textFieldUpdateItemsScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Feeds operation.fieldSubTagsPrefix. The field is enabled only while the sub-tags check box
     * is on, but text typed earlier stays stored in the operation after the box is turned off.
     */
    private void textFieldSubTagPrefixChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.fieldSubTagsPrefix.equals(textFieldSubTagPrefix.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldSubTagsPrefix = textFieldSubTagPrefix.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Feeds operation.fieldItemDatesFormat. Its field is enabled only while item dates are
     * selected.
     */
    private void textFieldItemDatesFormatChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.fieldItemDatesFormat.equals(textFieldItemDatesFormat.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldItemDatesFormat = textFieldItemDatesFormat.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Feeds operation.separator. An empty field is stored as an empty string, not skipped.
     */
    private void textFieldSeparatorChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.separator.equals(textFieldSeparator.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.separator = textFieldSeparator.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Feeds operation.resultsCsvPath. It also runs when buttonBrowseActionPerformed writes a
     * chosen path into the field, so a path picked in the dialog reaches the operation through
     * this handler.
     */
    private void textFieldCsvFilePathChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.resultsCsvPath.equals(textFieldCsvFilePath.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsCsvPath = textFieldCsvFilePath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Pushes the whole operation state into the controls. First it refreshes and selects the
     * metadata profile, then it migrates the old resultsOutput value, then it sets texts, check
     * boxes, combos and enabled or visible states. Last it applies the evaluation method rules,
     * which may override two combo selections set just before.
     */
    @Override
    public void updateUi()
    {
        // Rebuilds the profile list first, so the membership check below runs against the current
        // case rather than an old list.
        updateMetadataProfiles();

        boolean currentItemInList = false;
        try
        {
            // Matches by toString, because the model holds plain profile names while the operation
            // stores a String.
            for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++)
            {
                if (operation.fieldMetadataProfileName.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString()))
                {
                    currentItemInList = true;
                    break;
                }
            }
            // A saved profile absent from the current case is appended rather than dropped, so the
            // operation keeps its name. For example, with profiles [a, B] and a saved name
            // Default, the combo becomes [a, B, Default] with Default selected.
            if (!currentItemInList)
            {
                LOGGER.warn("Profile " + operation.fieldMetadataProfileName + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.fieldMetadataProfileName);
            }
            comboBoxMetadataProfile.setSelectedItem(operation.fieldMetadataProfileName);
        }
        catch (Exception e)
        {
            // Any failure here is logged and updateUi goes on, so the other controls are still
            // filled even if the profile combo is not.
            LOGGER.warn("Cannot set profile selection", e);
        }

        // Converts the single resultsOutput enum into the two independent output booleans.
        // SAVE_TO_CSV gives csv=true and custom=false, and ASSIGN_AS_CUSTOM_METADATA gives the
        // reverse. Any other constant leaves both booleans as they were.
        if (operation.resultsOutput != null)
        {
            if (operation.resultsOutput == ResultsOutput.SAVE_TO_CSV)
            {
                operation.resultsOutputCsv = true;
                operation.resultsOutputCustomMetadata = false;
            }
            else if (operation.resultsOutput == ResultsOutput.ASSIGN_AS_CUSTOM_METADATA)
            {
                operation.resultsOutputCsv = false;
                operation.resultsOutputCustomMetadata = true;
            }
            // Cleared after conversion, so the migration runs at most once and later edits to the
            // two check boxes are not overwritten on the next updateUi.
            operation.resultsOutput = null;
        }
        // setText and setValue notify the listeners wired in the constructor, and setSelectedItem
        // fires the combo action handlers. Each handler compares with the operation value it was
        // just filled from, so normally nothing changes.
        textFieldSearchScope.setText(operation.searchScope);
        textFieldUpdateItemsScope.setText(operation.updateItemsScope);
        textFieldSubTagPrefix.setText(operation.fieldSubTagsPrefix);
        // Dependent fields are enabled from the operation flags, not from the check boxes, which
        // are set a few lines later. Both carry the same values by then.
        textFieldSubTagPrefix.setEnabled(operation.fieldSubTags);
        textFieldItemDatesFormat.setText(operation.fieldItemDatesFormat);
        textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);
        textFieldSeparator.setText(operation.separator);
        // The spinner model's minimum is 1, so a stored maxFieldsLength below 1 is rejected by
        // setValue with an exception.
        spinnerMaxFieldsLength.setValue(operation.maxFieldsLength);
        comboBoxFindDuplicateItems.setSelectedItem(operation.deduplicateBy);
        comboBoxFindDuplicatesMethod.setSelectedItem(operation.deduplicationMethod);
        comboBoxResultsInclusiveness.setSelectedItem(operation.fieldsInclusiveness);
        checkBoxFieldCustodians.setSelected(operation.fieldCustodians);
        checkBoxFieldItemNames.setSelected(operation.fieldItemNames);
        checkBoxFieldItemDates.setSelected(operation.fieldItemDates);
        checkBoxFieldPaths.setSelected(operation.fieldPaths);
        checkBoxFieldTags.setSelected(operation.fieldTags);
        checkBoxFieldSubTags.setSelected(operation.fieldSubTags);
        checkBoxFieldGuids.setSelected(operation.fieldGuids);
        checkBoxFieldParentGuids.setSelected(operation.fieldParentGuids);
        checkBoxFieldTopLevelParentGuids.setSelected(operation.fieldTopLevelParentGuids);
        checkBoxFieldDocIds.setSelected(operation.fieldDocIds);
        checkBoxFieldLowestFamilyDocId.setSelected(operation.fieldLowestFamilyDocId);
        checkBoxFieldMetadataProfile.setSelected(operation.fieldMetadataProfile);
        // Called with null only to run its last line, which enables the profile combo from
        // operation.fieldMetadataProfile. The handler never reads its event argument.
        checkBoxFieldMetadataProfileActionPerformed(null);
        checkBoxOmitEvidenceName.setSelected(operation.omitEvidenceNameFromPaths);
        checkBoxOmitEvidenceName.setEnabled(operation.fieldPaths);
        checkBoxSaveToCsv.setSelected(operation.resultsOutputCsv);
        checkBoxAssignAsCustomMetadata.setSelected(operation.resultsOutputCustomMetadata);
        checkBoxFieldOriginalGuid.setSelected(operation.originalFieldGuid);
        checkBoxFieldOriginalDocIds.setSelected(operation.originalFieldDocIds);
        // All three CSV controls follow operation.resultsOutputCsv: the path field, the browse
        // button and the query panel.
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
        panelQuery.setVisible(operation.resultsOutputCsv);
        textFieldCsvFilePath.setText(operation.resultsCsvPath);
        checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);
        // Appending to earlier metadata only matters when results go to custom metadata, so the
        // box is enabled only then.
        checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
        comboBoxEvaluationMethod.setSelectedItem(operation.evaluationMethod);
        // Must follow the two combo selections above. With COMPUTE_INTENSIVE it replaces them with
        // TOP_LEVEL_ITEM and MD5.
        updateEvaluationMethodEnabled();
    }

    /**
     * Replaces the profile combo's model with the names reported by NuixUtils for the operation's
     * current case. If the execution context or the lookup throws, a warning is logged and the old
     * model stays in place.
     */
    public void updateMetadataProfiles()
    {
        try
        {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();
            List<String> metadataProfilesNames = new ArrayList<>();

            // The context's nuixCase and nuixUtilities are the inputs to the name lookup. The
            // context is logged at info level each time the list is rebuilt.
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
            // Sorted with CaseInsensitiveComparator before being added, so the combo shows the
            // names in that order rather than the lookup's order.
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
            for (String metadataProfilesName : metadataProfilesNames)
                comboBoxModel.addElement(metadataProfilesName);
            // A whole new model is installed, so the selection made before this call is lost.
            // updateUi selects the profile again right after.
            comboBoxMetadataProfile.setModel(comboBoxModel);
        }
        catch (Exception e)
        {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * The operation being edited. It is shared with the designer form, which receives it in every
     * updateOperationListView call.
     */
    private GenerateDuplicateFieldsOperation operation;

    /**
     * Toggles whether custodians are generated as a duplicate field. Like the other field check
     * boxes it changes only its own flag.
     */
    private void checkBoxFieldCustodiansActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldCustodians != checkBoxFieldCustodians.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldCustodians = checkBoxFieldCustodians.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    private void checkBoxFieldItemNamesActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldItemNames != checkBoxFieldItemNames.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldItemNames = checkBoxFieldItemNames.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Besides storing the flag, this enables "omit evidence name" only while paths are generated.
     * That happens only inside the guard, so a suspended panel leaves the dependent box as it was.
     */
    private void checkBoxFieldPathsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldPaths != checkBoxFieldPaths.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldPaths = checkBoxFieldPaths.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            checkBoxOmitEvidenceName.setEnabled(operation.fieldPaths);
        }
    }
    private void checkBoxFieldTagsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldTags != checkBoxFieldTags.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldTags = checkBoxFieldTags.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores the sub-tags flag and enables the prefix field to match. The enable step is also
     * inside the guard.
     */
    private void checkBoxFieldSubTagsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldSubTags != checkBoxFieldSubTags.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldSubTags = checkBoxFieldSubTags.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            textFieldSubTagPrefix.setEnabled(operation.fieldSubTags);
        }
    }
    private void checkBoxFieldGuidsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldGuids != checkBoxFieldGuids.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldGuids = checkBoxFieldGuids.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Stores whether document IDs are generated for duplicates.
     */
    private void checkBoxFieldDocIdsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldDocIds != checkBoxFieldDocIds.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldDocIds = checkBoxFieldDocIds.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    private void checkBoxFieldLowestFamilyDocIdActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldLowestFamilyDocId != checkBoxFieldLowestFamilyDocId.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldLowestFamilyDocId = checkBoxFieldLowestFamilyDocId.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Reads the spinner as an Integer; the model's minimum of 1 and step of 1 keep it a positive
     * whole number. With commit-on-valid-edit set in the constructor, typing 25 fires this twice,
     * once for 2 and once for 25, and each distinct value is written.
     */
    private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e)
    {
        try
        {
            int spinnerValue = (Integer)spinnerMaxFieldsLength.getValue();
            if (!suspended && workflowDesignerForm != null)
            {
                if (operation.maxFieldsLength != spinnerValue)
                {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.maxFieldsLength = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        catch (NumberFormatException ex)
        {
            LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
        }

    }
    /**
     * The raw JComboBox returns Object, hence the cast. equals against the selected item also
     * works for enums, because enum equality is identity.
     */
    private void comboBoxFindDuplicateItemsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.deduplicateBy.equals(comboBoxFindDuplicateItems.getSelectedItem()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.deduplicateBy = (DeduplicateBy)comboBoxFindDuplicateItems.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores the chosen deduplication method. Under COMPUTE_INTENSIVE this combo is disabled, and
     * updateEvaluationMethodEnabled forces MD5 through it.
     */
    private void comboBoxFindDuplicatesMethodActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.deduplicationMethod.equals(comboBoxFindDuplicatesMethod.getSelectedItem()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.deduplicationMethod = (DeduplicationMethod)comboBoxFindDuplicatesMethod.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores the chosen fields inclusiveness, with the same compare, cast and notify steps as the
     * other combos.
     */
    private void comboBoxResultsInclusivenessActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.fieldsInclusiveness.equals(comboBoxResultsInclusiveness.getSelectedItem()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldsInclusiveness = (FieldsInclusiveness)comboBoxResultsInclusiveness.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Opens a file chooser seeded from the current path text and, on approval, puts the chosen
     * file's absolute path into the text field. It never writes the operation directly; the text
     * field's change listener does that.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        // JFileChooser falls back to the parent, or the nearest traversable ancestor, when given a
        // path that is not a directory. So a path still holding unexpanded placeholders still
        // opens somewhere usable.
        jFileChooser.setCurrentDirectory(new File(textFieldCsvFilePath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("GenerateDuplicateFieldsPanel.SelectCSVOutputFile"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCsvFilePath.getText()));

        // Uses showDialog with a localized Save caption instead of showSaveDialog. Any return
        // other than APPROVE_OPTION, such as cancel or error, leaves the path unchanged.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // This setText triggers textFieldCsvFilePathChanged, which stores the new path and
            // marks the workflow modified.
            textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
        }
    }
    /**
     * Stores whether new results are appended to earlier custom metadata. The box is enabled only
     * while custom-metadata output is on.
     */
    private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxAppendToPreviousMetadata.isSelected() != operation.appendToPreviousMetadata)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.appendToPreviousMetadata = checkBoxAppendToPreviousMetadata.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores whether parent GUIDs are generated, with the standard compare and notify steps.
     */
    private void checkBoxFieldParentGuidsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldParentGuids != checkBoxFieldParentGuids.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldParentGuids = checkBoxFieldParentGuids.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

    }
    private void checkBoxFieldTopLevelParentGuidsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldTopLevelParentGuids != checkBoxFieldTopLevelParentGuids.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldTopLevelParentGuids = checkBoxFieldTopLevelParentGuids.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores the CSV output flag. The visibility and enabled updates run outside the guard, but
     * they read the operation flag, so while suspended they keep matching the operation, not the
     * check box.
     */
    private void checkBoxSaveToCsvActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.resultsOutputCsv != checkBoxSaveToCsv.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsOutputCsv = checkBoxSaveToCsv.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        panelQuery.setVisible(operation.resultsOutputCsv);
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
    }
    /**
     * Stores the custom-metadata output flag and enables the append option to match. This step too
     * reads the operation flag outside the guard.
     */
    private void checkBoxAssignAsCustomMetadataActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.resultsOutputCustomMetadata != checkBoxAssignAsCustomMetadata.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsOutputCustomMetadata = checkBoxAssignAsCustomMetadata.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
    }
    /**
     * Stores whether the original item's GUID is included in the generated fields.
     */
    private void checkBoxFieldOriginalGuidActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.originalFieldGuid != checkBoxFieldOriginalGuid.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.originalFieldGuid = checkBoxFieldOriginalGuid.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    private void checkBoxFieldOriginalDocIdsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.originalFieldDocIds != checkBoxFieldOriginalDocIds.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.originalFieldDocIds = checkBoxFieldOriginalDocIds.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    /**
     * Stores whether evidence names are left out of generated paths. The box is enabled only while
     * paths are generated.
     */
    private void checkBoxOmitEvidenceNameActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.omitEvidenceNameFromPaths != checkBoxOmitEvidenceName.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.omitEvidenceNameFromPaths = checkBoxOmitEvidenceName.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens the help at the anchor for this operation's section. The button sits beside the
     * item-dates format field.
     */
    private void buttonItemDatesFormatHelpActionPerformed()
    {
        FileUtils.showHelp("#_generate_duplicate_fields");
    }

    /**
     * Takes no event, unlike its siblings, since its lambda discards the ActionEvent. It stores
     * the item-dates flag and enables the format field to match.
     */
    private void checkBoxFieldItemDatesActionPerformed()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldItemDates != checkBoxFieldItemDates.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldItemDates = checkBoxFieldItemDates.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);
        }
    }

    /**
     * Stores whether a metadata profile is used and gates the profile combo. The combo's enabled
     * state is set outside the guard, which lets updateUi call this with a null event to sync the
     * combo.
     */
    private void checkBoxFieldMetadataProfileActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (operation.fieldMetadataProfile != checkBoxFieldMetadataProfile.isSelected())
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldMetadataProfile = checkBoxFieldMetadataProfile.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            textFieldItemDatesFormat.setEnabled(operation.fieldItemDates);
        }
        comboBoxMetadataProfile.setEnabled(operation.fieldMetadataProfile);
    }

    /**
     * Stores the selected profile name as a String by its toString, matching how updateUi looks
     * the name up.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.fieldMetadataProfileName.equals(comboBoxMetadataProfile.getSelectedItem().toString()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.fieldMetadataProfileName = comboBoxMetadataProfile.getSelectedItem().toString();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the evaluation method, then always reapplies the dependent enable and
     * forced-selection rules, even when the value did not change or the panel is suspended.
     */
    private void comboBoxEvaluationMethodActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.evaluationMethod.equals(comboBoxEvaluationMethod.getSelectedItem()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.evaluationMethod = (EvaluationMethod)comboBoxEvaluationMethod.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateEvaluationMethodEnabled();
    }

    /**
     * Package-private. It enables the duplicate-item and deduplication-method combos only for
     * MEMORY_INTENSIVE. Any other method disables both, but only COMPUTE_INTENSIVE also forces
     * TOP_LEVEL_ITEM and MD5.
     */
    void updateEvaluationMethodEnabled()
    {
        if (operation.evaluationMethod.equals(EvaluationMethod.COMPUTE_INTENSIVE))
        {
            // setSelectedItem fires the combos' action handlers. So when the panel is live, these
            // forced values are also written into the operation and marked as modifications.
            comboBoxFindDuplicateItems.setSelectedItem(DeduplicateBy.TOP_LEVEL_ITEM);
            comboBoxFindDuplicatesMethod.setSelectedItem(DeduplicationMethod.MD5);
        }
        comboBoxFindDuplicateItems.setEnabled(operation.evaluationMethod.equals(EvaluationMethod.MEMORY_INTENSIVE));
        comboBoxFindDuplicatesMethod.setEnabled(operation.evaluationMethod.equals(EvaluationMethod.MEMORY_INTENSIVE));
    }

    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    private void initComponents()
    {
        // Labels and borders come from this bundle; dialog strings use the separate iu instance.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelUpdateItemsScope = new JLabel();
        textFieldUpdateItemsScope = new JTextPaneWithParameterHighlight();
        labelEvaluationMethod = new JLabel();
        comboBoxEvaluationMethod = new JComboBox<>();
        labelIdentifyDuplicateItems = new JLabel();
        comboBoxFindDuplicateItems = new JComboBox<>();
        labelIdentifyDuplicatesMethod = new JLabel();
        comboBoxFindDuplicatesMethod = new JComboBox<>();
        labelResultsInclusiveness = new JLabel();
        comboBoxResultsInclusiveness = new JComboBox<>();
        labelSeparator = new JLabel();
        panelSeparator = new JPanel();
        textFieldSeparator = new JTextPaneWithParameterHighlight();
        labelMaxLength = new JLabel();
        panelMaxFieldsLength = new JPanel();
        spinnerMaxFieldsLength = new JSpinner();
        panelOriginalFields = new JPanel();
        checkBoxFieldOriginalGuid = new JCheckBox();
        checkBoxFieldOriginalDocIds = new JCheckBox();
        panelDuplicateFields = new CustomJPanel();
        checkBoxFieldCustodians = new JCheckBox();
        checkBoxFieldItemNames = new JCheckBox();
        checkBoxFieldItemDates = new JCheckBox();
        labelItemDatesFormat = new JLabel();
        textFieldItemDatesFormat = new JTextPaneWithParameterHighlight();
        buttonItemDatesFormatHelp = new JButton();
        checkBoxFieldPaths = new JCheckBox();
        checkBoxOmitEvidenceName = new JCheckBox();
        checkBoxFieldTags = new JCheckBox();
        checkBoxFieldSubTags = new JCheckBox();
        labelPrefix = new JLabel();
        textFieldSubTagPrefix = new JTextPaneWithParameterHighlight();
        checkBoxFieldGuids = new JCheckBox();
        checkBoxFieldParentGuids = new JCheckBox();
        checkBoxFieldTopLevelParentGuids = new JCheckBox();
        checkBoxFieldDocIds = new JCheckBox();
        checkBoxFieldLowestFamilyDocId = new JCheckBox();
        checkBoxFieldMetadataProfile = new JCheckBox();
        comboBoxMetadataProfile = new JComboBox<>();
        panelNewItemset2 = new CustomJPanel();
        checkBoxDummy = new JCheckBox();
        labelDummy = new JLabel();
        checkBoxSaveToCsv = new JCheckBox();
        textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxAssignAsCustomMetadata = new JCheckBox();
        checkBoxAppendToPreviousMetadata = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "7*(default, $lgap), 3*(default, $pgap), 2*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelSearchScope.text"));
        // The main grid has label column 1 and stretching control column 3, and it uses odd rows
        // only. Rows 1 to 13 are spaced by line gaps; rows 15, 17 and 19 are followed by paragraph
        // gaps; then come rows 21 and 23 and a final row 25. That places max length at 15, the two
        // titled panels at 17 and 19, the output panel at 21 and the query panel at 25, leaving
        // row 23 empty.
        add(labelSearchScope, CC.xy(1, 1));

        //---- textFieldSearchScope ----
        textFieldSearchScope.setText("flag:audited");
        // These placeholder texts are visible only until the constructor's updateUi replaces them
        // with the operation's values.
        add(textFieldSearchScope, CC.xy(3, 1));

        //---- labelUpdateItemsScope ----
        labelUpdateItemsScope.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelUpdateItemsScope.text"));
        add(labelUpdateItemsScope, CC.xy(1, 3));

        //---- textFieldUpdateItemsScope ----
        textFieldUpdateItemsScope.setText("has-production-set:1");
        add(textFieldUpdateItemsScope, CC.xy(3, 3));

        //---- labelEvaluationMethod ----
        labelEvaluationMethod.setText("Evaluation method:");
        add(labelEvaluationMethod, CC.xy(1, 5));

        //---- comboBoxEvaluationMethod ----
        comboBoxEvaluationMethod.addActionListener(e -> comboBoxEvaluationMethodActionPerformed(e));
        add(comboBoxEvaluationMethod, CC.xy(3, 5));

        //---- labelIdentifyDuplicateItems ----
        labelIdentifyDuplicateItems.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelIdentifyDuplicateItems.text"));
        add(labelIdentifyDuplicateItems, CC.xy(1, 7));

        //---- comboBoxFindDuplicateItems ----
        comboBoxFindDuplicateItems.addActionListener(e -> comboBoxFindDuplicateItemsActionPerformed(e));
        add(comboBoxFindDuplicateItems, CC.xy(3, 7));

        //---- labelIdentifyDuplicatesMethod ----
        labelIdentifyDuplicatesMethod.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelIdentifyDuplicatesMethod.text"));
        add(labelIdentifyDuplicatesMethod, CC.xy(1, 9));

        //---- comboBoxFindDuplicatesMethod ----
        comboBoxFindDuplicatesMethod.addActionListener(e -> comboBoxFindDuplicatesMethodActionPerformed(e));
        add(comboBoxFindDuplicatesMethod, CC.xy(3, 9));

        //---- labelResultsInclusiveness ----
        labelResultsInclusiveness.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelResultsInclusiveness.text"));
        add(labelResultsInclusiveness, CC.xy(1, 11));

        //---- comboBoxResultsInclusiveness ----
        comboBoxResultsInclusiveness.addActionListener(e -> comboBoxResultsInclusivenessActionPerformed(e));
        add(comboBoxResultsInclusiveness, CC.xy(3, 11));

        //---- labelSeparator ----
        labelSeparator.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelSeparator.text"));
        add(labelSeparator, CC.xy(1, 13));

        //======== panelSeparator ========
        {
            // The first column is at least 15dlu and otherwise the minimum size of its content.
            // The separator field spans all three columns of this small panel.
            panelSeparator.setLayout(new FormLayout(
                    "[15dlu,min], $lcgap, default",
                    "default"));
            panelSeparator.add(textFieldSeparator, CC.xywh(1, 1, 3, 1));
        }
        add(panelSeparator, CC.xy(3, 13));

        //---- labelMaxLength ----
        labelMaxLength.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelMaxLength.text"));
        add(labelMaxLength, CC.xy(1, 15));

        //======== panelMaxFieldsLength ========
        {
            panelMaxFieldsLength.setLayout(new FormLayout(
                    "45dlu, $lcgap, default",
                    "default"));

            //---- spinnerMaxFieldsLength ----
            spinnerMaxFieldsLength.setModel(new SpinnerNumberModel(1, 1, null, 1));
            // The spinner model starts at 1, has a minimum of 1, no maximum and a step of 1.
            spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
            panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xy(1, 1));
        }
        add(panelMaxFieldsLength, CC.xy(3, 15));

        //======== panelOriginalFields ========
        {
            // Holds the two check boxes for original-item GUID and doc IDs, both in column 3 after
            // a 1dlu margin.
            panelOriginalFields.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelOriginalFields.border")));
            panelOriginalFields.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default)",
                    "2*(default, $lgap), default"));

            //---- checkBoxFieldOriginalGuid ----
            checkBoxFieldOriginalGuid.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldOriginalGuid.text"));
            checkBoxFieldOriginalGuid.addActionListener(e -> checkBoxFieldOriginalGuidActionPerformed(e));
            panelOriginalFields.add(checkBoxFieldOriginalGuid, CC.xy(3, 1));

            //---- checkBoxFieldOriginalDocIds ----
            checkBoxFieldOriginalDocIds.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldOriginalDocIds.text"));
            checkBoxFieldOriginalDocIds.addActionListener(e -> checkBoxFieldOriginalDocIdsActionPerformed(e));
            panelOriginalFields.add(checkBoxFieldOriginalDocIds, CC.xy(3, 3));
        }
        add(panelOriginalFields, CC.xywh(1, 17, 3, 1));

        //======== panelDuplicateFields ========
        {
            panelDuplicateFields.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelDuplicateFields.border")));
            // Columns 3, 5, 7 and 9 take content; column 11 grows from 165dlu; column 13 is a
            // fixed 20dlu slot for the help button; columns 1 and 15 are 1dlu margins. The rows
            // put content at 3, 5 and so on up to 27, so the check boxes sit on rows 3 to 25.
            panelDuplicateFields.setLayout(new FormLayout(
                    "1dlu, 4*($lcgap, default), $lcgap, 165dlu:grow, $lcgap, 20dlu, $lcgap, 1dlu",
                    "1dlu, 13*($lgap, default)"));

            //---- checkBoxFieldCustodians ----
            checkBoxFieldCustodians.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldCustodians.text"));
            checkBoxFieldCustodians.addActionListener(e -> checkBoxFieldCustodiansActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldCustodians, CC.xy(3, 3));

            //---- checkBoxFieldItemNames ----
            checkBoxFieldItemNames.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldItemNames.text"));
            checkBoxFieldItemNames.addActionListener(e -> checkBoxFieldItemNamesActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldItemNames, CC.xy(3, 5));

            //---- checkBoxFieldItemDates ----
            checkBoxFieldItemDates.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldItemDates.text"));
            checkBoxFieldItemDates.addActionListener(e -> checkBoxFieldItemDatesActionPerformed());
            panelDuplicateFields.add(checkBoxFieldItemDates, CC.xy(3, 7));

            //---- labelItemDatesFormat ----
            labelItemDatesFormat.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelItemDatesFormat.text"));
            panelDuplicateFields.add(labelItemDatesFormat, CC.xy(7, 7));
            // Spans columns 9 to 11, so the help button fits in column 13. The prefix field on row
            // 13 has no button and spans 9 to 13.
            panelDuplicateFields.add(textFieldItemDatesFormat, CC.xywh(9, 7, 3, 1));

            //---- buttonItemDatesFormatHelp ----
            buttonItemDatesFormatHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
            buttonItemDatesFormatHelp.addActionListener(e -> buttonItemDatesFormatHelpActionPerformed());
            panelDuplicateFields.add(buttonItemDatesFormatHelp, CC.xy(13, 7));

            //---- checkBoxFieldPaths ----
            checkBoxFieldPaths.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldPaths.text"));
            checkBoxFieldPaths.addActionListener(e -> checkBoxFieldPathsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldPaths, CC.xy(3, 9));

            //---- checkBoxOmitEvidenceName ----
            checkBoxOmitEvidenceName.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxOmitEvidenceName.text"));
            checkBoxOmitEvidenceName.addActionListener(e -> checkBoxOmitEvidenceNameActionPerformed(e));
            panelDuplicateFields.add(checkBoxOmitEvidenceName, CC.xywh(9, 9, 3, 1));

            //---- checkBoxFieldTags ----
            checkBoxFieldTags.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldTags.text"));
            checkBoxFieldTags.addActionListener(e -> checkBoxFieldTagsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldTags, CC.xy(3, 11));

            //---- checkBoxFieldSubTags ----
            checkBoxFieldSubTags.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldSubTags.text"));
            checkBoxFieldSubTags.addActionListener(e -> checkBoxFieldSubTagsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldSubTags, CC.xy(3, 13));

            //---- labelPrefix ----
            labelPrefix.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelPrefix.text"));
            panelDuplicateFields.add(labelPrefix, CC.xy(7, 13));

            //---- textFieldSubTagPrefix ----
            panelDuplicateFields.add(textFieldSubTagPrefix, CC.xywh(9, 13, 5, 1));

            //---- checkBoxFieldGuids ----
            checkBoxFieldGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldGuids.text"));
            checkBoxFieldGuids.addActionListener(e -> checkBoxFieldGuidsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldGuids, CC.xy(3, 15));

            //---- checkBoxFieldParentGuids ----
            checkBoxFieldParentGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldParentGuids.text"));
            checkBoxFieldParentGuids.addActionListener(e -> checkBoxFieldParentGuidsActionPerformed(e));
            // Longer captions span several columns so they are not clipped by the narrow default
            // columns beside them. This one spans 5 columns (3 to 7); the top-level parent and
            // lowest family entries span 9 (3 to 11).
            panelDuplicateFields.add(checkBoxFieldParentGuids, CC.xywh(3, 17, 5, 1));

            //---- checkBoxFieldTopLevelParentGuids ----
            checkBoxFieldTopLevelParentGuids.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldTopLevelParentGuids.text"));
            checkBoxFieldTopLevelParentGuids.addActionListener(e -> checkBoxFieldTopLevelParentGuidsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldTopLevelParentGuids, CC.xywh(3, 19, 9, 1));

            //---- checkBoxFieldDocIds ----
            checkBoxFieldDocIds.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldDocIds.text"));
            checkBoxFieldDocIds.addActionListener(e -> checkBoxFieldDocIdsActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldDocIds, CC.xy(3, 21));

            //---- checkBoxFieldLowestFamilyDocId ----
            checkBoxFieldLowestFamilyDocId.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldLowestFamilyDocId.text"));
            checkBoxFieldLowestFamilyDocId.addActionListener(e -> checkBoxFieldLowestFamilyDocIdActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldLowestFamilyDocId, CC.xywh(3, 23, 9, 1));

            //---- checkBoxFieldMetadataProfile ----
            checkBoxFieldMetadataProfile.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxFieldMetadataProfile.text"));
            checkBoxFieldMetadataProfile.addActionListener(e -> checkBoxFieldMetadataProfileActionPerformed(e));
            panelDuplicateFields.add(checkBoxFieldMetadataProfile, CC.xywh(3, 25, 5, 1));

            //---- comboBoxMetadataProfile ----
            comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
            panelDuplicateFields.add(comboBoxMetadataProfile, CC.xy(9, 25));
        }
        add(panelDuplicateFields, CC.xywh(1, 19, 3, 1));

        //======== panelNewItemset2 ========
        {
            panelNewItemset2.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateFieldsPanel.panelNewItemset2.border")));
            // Row 1 is a 1dlu margin and row 2 a gap. Rows 3 and 4 have a constant height of 0dlu,
            // and content rows 5, 7 and 9 each have a gap after them. Row 11 is 4dlu and row 12 a
            // 1dlu margin. The CSV, custom-metadata and append rows land on 5, 7 and 9.
            panelNewItemset2.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
                    "1dlu, $lgap, 2*(0dlu), 3*(default, $lgap), 4dlu, 1dlu"));

            //---- checkBoxDummy ----
            checkBoxDummy.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxDummy.text"));
            // The dummy check box and label sit in row 3, which has a constant height of 0dlu.
            // They are also disabled or unfocusable, and no handler reads them.
            checkBoxDummy.setFocusable(false);
            checkBoxDummy.setEnabled(false);
            panelNewItemset2.add(checkBoxDummy, CC.xy(3, 3));

            //---- labelDummy ----
            labelDummy.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelDummy.text"));
            labelDummy.setFocusable(false);
            panelNewItemset2.add(labelDummy, CC.xy(5, 3));

            //---- checkBoxSaveToCsv ----
            checkBoxSaveToCsv.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxSaveToCsv.text"));
            checkBoxSaveToCsv.addActionListener(e -> checkBoxSaveToCsvActionPerformed(e));
            panelNewItemset2.add(checkBoxSaveToCsv, CC.xy(3, 5));

            //---- textFieldCsvFilePath ----
            textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
            // A placeholder path shown only until updateUi loads operation.resultsCsvPath.
            panelNewItemset2.add(textFieldCsvFilePath, CC.xy(7, 5));

            //---- buttonBrowse ----
            buttonBrowse.setText(bundle.getString("GenerateDuplicateFieldsPanel.buttonBrowse.text"));
            buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            panelNewItemset2.add(buttonBrowse, CC.xy(9, 5));

            //---- checkBoxAssignAsCustomMetadata ----
            checkBoxAssignAsCustomMetadata.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxAssignAsCustomMetadata.text"));
            checkBoxAssignAsCustomMetadata.addActionListener(e -> checkBoxAssignAsCustomMetadataActionPerformed(e));
            panelNewItemset2.add(checkBoxAssignAsCustomMetadata, CC.xywh(3, 7, 5, 1));

            //---- checkBoxAppendToPreviousMetadata ----
            checkBoxAppendToPreviousMetadata.setText(bundle.getString("GenerateDuplicateFieldsPanel.checkBoxAppendToPreviousMetadata.text"));
            checkBoxAppendToPreviousMetadata.addActionListener(e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
            panelNewItemset2.add(checkBoxAppendToPreviousMetadata, CC.xywh(3, 9, 5, 1));
        }
        add(panelNewItemset2, CC.xywh(1, 21, 3, 1));

        //======== panelQuery ========
        {
            // The label goes in column 1 and the token field in the growing column 3; column 5
            // holds nothing.
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("GenerateDuplicateFieldsPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_metadata_export_file}");
            // The field cannot be edited and has no border, so it reads as bold text.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // ORing BOLD into the current style keeps any existing italic while adding bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Shown or hidden only by updateUi and the CSV output handler, following the CSV output
        // flag.
        add(panelQuery, CC.xywh(1, 25, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelUpdateItemsScope;
    private JTextPaneWithParameterHighlight textFieldUpdateItemsScope;
    private JLabel labelEvaluationMethod;
    /**
     * Declared as raw JComboBox, so getSelectedItem returns Object and the handlers cast to the
     * enum type.
     */
    private JComboBox comboBoxEvaluationMethod;
    private JLabel labelIdentifyDuplicateItems;
    private JComboBox comboBoxFindDuplicateItems;
    private JLabel labelIdentifyDuplicatesMethod;
    private JComboBox comboBoxFindDuplicatesMethod;
    private JLabel labelResultsInclusiveness;
    private JComboBox comboBoxResultsInclusiveness;
    private JLabel labelSeparator;
    private JPanel panelSeparator;
    private JTextPaneWithParameterHighlight textFieldSeparator;
    private JLabel labelMaxLength;
    private JPanel panelMaxFieldsLength;
    /**
     * Its editor is set to commit on valid edit in the constructor, so state changes arrive as the
     * user types.
     */
    private JSpinner spinnerMaxFieldsLength;
    private JPanel panelOriginalFields;
    private JCheckBox checkBoxFieldOriginalGuid;
    private JCheckBox checkBoxFieldOriginalDocIds;
    private CustomJPanel panelDuplicateFields;
    private JCheckBox checkBoxFieldCustodians;
    private JCheckBox checkBoxFieldItemNames;
    private JCheckBox checkBoxFieldItemDates;
    private JLabel labelItemDatesFormat;
    private JTextPaneWithParameterHighlight textFieldItemDatesFormat;
    private JButton buttonItemDatesFormatHelp;
    private JCheckBox checkBoxFieldPaths;
    private JCheckBox checkBoxOmitEvidenceName;
    private JCheckBox checkBoxFieldTags;
    private JCheckBox checkBoxFieldSubTags;
    private JLabel labelPrefix;
    private JTextPaneWithParameterHighlight textFieldSubTagPrefix;
    private JCheckBox checkBoxFieldGuids;
    private JCheckBox checkBoxFieldParentGuids;
    private JCheckBox checkBoxFieldTopLevelParentGuids;
    private JCheckBox checkBoxFieldDocIds;
    private JCheckBox checkBoxFieldLowestFamilyDocId;
    private JCheckBox checkBoxFieldMetadataProfile;
    private JComboBox comboBoxMetadataProfile;
    private CustomJPanel panelNewItemset2;
    private JCheckBox checkBoxDummy;
    private JLabel labelDummy;
    private JCheckBox checkBoxSaveToCsv;
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;
    private JCheckBox checkBoxAssignAsCustomMetadata;
    private JCheckBox checkBoxAppendToPreviousMetadata;
    /**
     * Shown only while CSV output is on, as set by updateUi and the CSV check box handler.
     */
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
