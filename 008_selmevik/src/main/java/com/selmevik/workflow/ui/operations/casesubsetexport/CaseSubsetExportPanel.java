/*
 * Edits the settings of one CaseSubsetExportOperation in a Swing form and writes each change
 * straight back into that operation object. The constructor builds the controls, attaches change
 * listeners to the five text panes, and then calls updateUi, which copies the operation's fields
 * into the controls. After that, each control's handler copies its own value back. Each handler
 * runs only when the inherited suspended flag is false and workflowDesignerForm is set; it then
 * compares the control with the stored field, and only on a difference stores the value, sets
 * modifiedSinceWorkflowSaved and asks the form to refresh its operation list. The binary size
 * limit is stored in bytes but shown in millions of bytes, so the two spinner paths scale by
 * 1,000,000 in opposite directions.
 */
package com.selmevik.workflow.ui.operations.casesubsetexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflow.core.execution.options.casesubsetexport.AnalysisLanguage;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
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

/**
 * Holds no state beyond its controls and the operation reference; the suspended flag and
 * workflowDesignerForm checked by the handlers are inherited from OperationEditorPanel, so their
 * values are set outside this class.
 */
public class CaseSubsetExportPanel extends OperationEditorPanel
{

    /**
     * Shared by all instances; only the catch blocks of the two spinner handlers write to it.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CaseSubsetExportPanel.class);
    /**
     * Supplies the folder chooser's title and approve button text; every label and border built in
     * initComponents comes instead from the WorkflowUiText resource bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The one object this panel reads and writes; handlers assign its public fields in place, so
     * any other holder of the same reference sees an edit as soon as it is stored.
     */
    private CaseSubsetExportOperation operation;

    /**
     * The order of steps matters: initComponents must run first because every control field is
     * null until then, and updateUi must run last so the controls show the operation's values
     * rather than the defaults set in initComponents, such as the placeholder export folder.
     */
    public CaseSubsetExportPanel(CaseSubsetExportOperation operation)
    {
        this.operation = operation;
        initComponents();

        // Listeners are attached only after initComponents, so the placeholder text it writes into
        // the export folder pane never reaches a handler. Each lambda ignores its event and
        // re-reads the whole text, so the kind of document change reported does not matter.
        JTextComponentChangeListener.addChangeListener(
                textFieldScope,
                e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(
                textFieldExportFolder,
                e -> textFieldExportFolderChanged());
        JTextComponentChangeListener.addChangeListener(
                textFieldName,
                e -> textFieldNameChanged());
        JTextComponentChangeListener.addChangeListener(
                textFieldInvestigator,
                e -> textFieldInvestigatorChanged());
        JTextComponentChangeListener.addChangeListener(
                textFieldDescription,
                e -> textFieldDescriptionChanged());

        // The model is filled with the AnalysisLanguage constants in declaration order and nothing
        // else, which is what makes the cast in comboBoxAnalysisLanguageActionPerformed valid.
        comboBoxAnalysisLanguage.setModel(new DefaultComboBoxModel(AnalysisLanguage.values()));

        // commit edit if a valid value has been entered
        JComponent comp = spinnerNumberOfIndexes.getEditor();
        // The cast relies on the spinner keeping a default editor, whose first child is its
        // JFormattedTextField; installing a custom editor would make it fail. With
        // commit-on-valid-edit, each keystroke that leaves a valid number updates the spinner
        // value and fires spinnerNumberOfIndexesStateChanged at once, instead of waiting for Enter
        // or loss of focus. The binary size spinner is not set up this way.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);

        // The setText, setValue and setSelectedItem calls in updateUi can reach the handlers of
        // the text panes, the index count spinner and the combo box, but each handler's equality
        // check then finds the operation already holds the value just shown, so loading does not
        // flag the workflow as modified.
        updateUi();
    }

    /**
     * Runs after any change to the name pane; comparing before storing keeps a repeated write of
     * identical text from marking the workflow unsaved or refreshing the list view.
     */
    private void textFieldNameChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.name.equals(textFieldName.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.name = textFieldName.getText();
                // The refresh comes after both assignments, so the list view sees the new name and
                // the modified flag together.
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-store steps as textFieldNameChanged, applied to operation.investigator.
     */
    private void textFieldInvestigatorChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.investigator.equals(textFieldInvestigator.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.investigator = textFieldInvestigator.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-store steps, applied to operation.description; an empty pane stores an
     * empty string, not null, because getText returns the document text.
     */
    private void textFieldDescriptionChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.description.equals(textFieldDescription.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.description = textFieldDescription.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-store steps, applied to operation.scope, which is edited in the single row
     * above the titled panels.
     */
    private void textFieldScopeChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.scope.equals(textFieldScope.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Also reached when the browse dialog writes a chosen path into the pane, because that setText
     * goes through the same change listener; this is how a browsed folder ends up in
     * operation.exportFolder.
     */
    void textFieldExportFolderChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.exportFolder.equals(textFieldExportFolder.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportFolder = textFieldExportFolder.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Copies every operation field into its control, grouped like the scope row and the four
     * titled panels. It never reads from the controls, so it can be called again to reload the
     * form after the operation is changed elsewhere.
     */
    @Override
    public void updateUi()
    {
        // configuration
        textFieldScope.setText(operation.scope);
        textFieldName.setText(operation.name);
        textFieldExportFolder.setText(operation.exportFolder);
        textFieldInvestigator.setText(operation.investigator);
        textFieldDescription.setText(operation.description);
        spinnerNumberOfIndexes.setValue(operation.evidenceStoreCount);

        // text processing settings
        comboBoxAnalysisLanguage.setSelectedItem(operation.analysisLanguage);
        checkBoxUseStopWords.setSelected(operation.stopWords);
        checkBoxUseStemming.setSelected(operation.stemming);
        checkBoxEnableExactQueries.setSelected(operation.enableExactQueries);

        // annotation sets
        checkBoxCopyTags.setSelected(operation.copyTags);
        checkBoxCopyComments.setSelected(operation.copyComments);
        checkBoxCopyCustodians.setSelected(operation.copyCustodians);
        checkBoxCopyItemSets.setSelected(operation.copyItemSets);
        checkBoxCopyAutomaticClassifications.setSelected(operation.copyClassifiers);
        checkBoxCopyProductionSets.setSelected(operation.copyProductionSets);
        checkBoxCopyGraphDatabase.setSelected(operation.copyGraphDatabase);
        checkBoxCopyClusters.setSelected(operation.copyClusters);
        checkBoxCopyCustomMetadata.setSelected(operation.copyCustomMetadata);
        checkBoxCopyMarkupSets.setSelected(operation.copyMarkupSets);

        // exported items
        checkBoxIncludeFamilyMembers.setSelected(operation.includeFamilies);
        checkBoxExportBinary.setSelected(operation.exportBinary);
        // The operation stores bytes while the spinner shows millions of bytes, using long
        // division by 1,000,000; for example, 250,000,000 bytes show as 250.
        spinnerMaximumBinarySize.setValue(operation.maximumBinarySize / 1000000L);
        // Enabling follows the stored exportBinary flag, the same rule
        // checkBoxExportBinaryActionPerformed applies after a click.
        spinnerMaximumBinarySize.setEnabled(operation.exportBinary);
    }

    /**
     * Opens the chooser at whatever the export folder pane holds. If that text, for example one
     * containing {case_folder}, is not an existing directory, JFileChooser moves up to an existing
     * parent or to its default directory. Only an approved choice changes the pane; cancelling or
     * closing the dialog leaves it as it was.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
        // Restricting selection to directories means getSelectedFile returns a folder rather than
        // a file inside it.
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("CaseSubsetExportPanel.Dialog.SelectExportFolder"));
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

        // showDialog uses the given text for the approve button and blocks until the dialog
        // closes.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // No operation field is set here directly; writing the pane's text triggers
            // textFieldExportFolderChanged through its change listener, which stores the absolute
            // path.
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Reads the spinner value even while suspended, then applies the usual compare-then-store
     * steps. The Integer cast matches the model built in initComponents, whose initial value,
     * minimum, maximum and step are 1, 1, 99 and 1.
     */
    private void spinnerNumberOfIndexesStateChanged(ChangeEvent e)
    {
        try
        {
            int spinnerValue = (Integer) spinnerNumberOfIndexes.getValue();

            if (!suspended && workflowDesignerForm != null)
            {
                if (operation.evidenceStoreCount != spinnerValue)
                {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.evidenceStoreCount = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        catch (NumberFormatException ex)
        {
            LOGGER.warn("Cannot convert user input " + spinnerNumberOfIndexes.getValue() + " to int", ex);
        }
    }

    /**
     * Writes the family-members box into operation.includeFamilies with the shared
     * compare-then-store steps; it runs only on user clicks, since updateUi's setSelected fires no
     * action event.
     */
    private void checkBoxIncludeFamilyMembersActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxIncludeFamilyMembers.isSelected() != operation.includeFamilies)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.includeFamilies = checkBoxIncludeFamilyMembers.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Runs for user choices and also for the setSelectedItem call in updateUi; in the latter case
     * the equality check finds nothing to store.
     */
    private void comboBoxAnalysisLanguageActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.analysisLanguage.equals(comboBoxAnalysisLanguage.getSelectedItem()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.analysisLanguage = (AnalysisLanguage) comboBoxAnalysisLanguage.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the stop-words box into operation.stopWords with the shared compare-then-store steps.
     */
    private void checkBoxUseStopWordsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxUseStopWords.isSelected() != operation.stopWords)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.stopWords = checkBoxUseStopWords.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the stemming box into operation.stemming with the shared compare-then-store steps.
     */
    private void checkBoxUseStemmingActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxUseStemming.isSelected() != operation.stemming)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.stemming = checkBoxUseStemming.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the exact-queries box into operation.enableExactQueries with the shared
     * compare-then-store steps.
     */
    private void checkBoxEnableExactQueriesActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxEnableExactQueries.isSelected() != operation.enableExactQueries)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.enableExactQueries = checkBoxEnableExactQueries.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the tags box into operation.copyTags; this and the next nine handlers cover the ten
     * annotation checkboxes, one field each.
     */
    private void checkBoxCopyTagsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyTags.isSelected() != operation.copyTags)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyTags = checkBoxCopyTags.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the comments box into operation.copyComments.
     */
    private void checkBoxCopyCommentsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyComments.isSelected() != operation.copyComments)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyComments = checkBoxCopyComments.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the custodians box into operation.copyCustodians.
     */
    private void checkBoxCopyCustodiansActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyCustodians.isSelected() != operation.copyCustodians)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyCustodians = checkBoxCopyCustodians.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the item sets box into operation.copyItemSets.
     */
    private void checkBoxCopyItemSetsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyItemSets.isSelected() != operation.copyItemSets)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyItemSets = checkBoxCopyItemSets.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The checkbox and the field have different names: this box writes operation.copyClassifiers,
     * the same field updateUi reads into it.
     */
    private void checkBoxCopyAutomaticClassificationsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyAutomaticClassifications.isSelected() != operation.copyClassifiers)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyClassifiers = checkBoxCopyAutomaticClassifications.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the production sets box into operation.copyProductionSets.
     */
    private void checkBoxCopyProductionSetsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyProductionSets.isSelected() != operation.copyProductionSets)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyProductionSets = checkBoxCopyProductionSets.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the graph database box into operation.copyGraphDatabase.
     */
    private void checkBoxCopyGraphDatabaseActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyGraphDatabase.isSelected() != operation.copyGraphDatabase)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyGraphDatabase = checkBoxCopyGraphDatabase.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the clusters box into operation.copyClusters.
     */
    private void checkBoxCopyClustersActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyClusters.isSelected() != operation.copyClusters)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyClusters = checkBoxCopyClusters.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the custom metadata box into operation.copyCustomMetadata.
     */
    private void checkBoxCopyCustomMetadataActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyCustomMetadata.isSelected() != operation.copyCustomMetadata)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyCustomMetadata = checkBoxCopyCustomMetadata.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the markup sets box into operation.copyMarkupSets.
     */
    private void checkBoxCopyMarkupSetsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxCopyMarkupSets.isSelected() != operation.copyMarkupSets)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.copyMarkupSets = checkBoxCopyMarkupSets.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Unlike the other handlers, this one also sets the size spinner's enabled state outside the
     * guard, so that step runs on every click. Because it follows operation.exportBinary rather
     * than the box, while suspended or with no form the spinner keeps matching the stored flag.
     */
    private void checkBoxExportBinaryActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxExportBinary.isSelected() != operation.exportBinary)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportBinary = checkBoxExportBinary.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        spinnerMaximumBinarySize.setEnabled(operation.exportBinary);
    }

    /**
     * The stored limit is the spinner value times 1,000,000; for example, 50 becomes 50,000,000
     * bytes. The Long cast matches the Long-based model, and with a maximum of 1000 the long
     * product stays at or below 1,000,000,000.
     */
    private void spinnerMaximumBinarySizeStateChanged(ChangeEvent e)
    {
        try
        {
            Long spinnerValue = (Long) spinnerMaximumBinarySize.getValue();

            if (!suspended && workflowDesignerForm != null)
            {
                // The comparison is made in bytes, so the field and the modified flag are written
                // only when the scaled value differs from what is stored.
                if (operation.maximumBinarySize != spinnerValue * 1_000_000L)
                {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.maximumBinarySize = spinnerValue * 1_000_000L;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        catch (NumberFormatException ex)
        {
            LOGGER.warn("Cannot convert user input " + spinnerMaximumBinarySize.getValue() + " to int", ex);
        }
    }

    /**
     * Creates every control and places it on JGoodies FormLayout grids. It registers the listeners
     * of the checkboxes, the combo box, the two spinners and the browse button, but not those of
     * the text panes. It neither reads nor writes the operation.
     */
    private void initComponents()
    {
        // ResourceBundle.getBundle and getString throw MissingResourceException when the bundle or
        // a key is absent, so every key used below must exist in WorkflowUiText.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        panelExportCaseSettings = new JPanel();
        labelName = new JLabel();
        textFieldName = new JTextPaneWithParameterHighlight();
        labelDirectory = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelInvestigator = new JLabel();
        textFieldInvestigator = new JTextPaneWithParameterHighlight();
        labelDescription = new JLabel();
        textFieldDescription = new JTextPaneWithParameterHighlight();
        labelNumberOfIndexes = new JLabel();
        spinnerNumberOfIndexes = new JSpinner();
        labelIndexesDescription = new JLabel();
        panelTextProcessingSettings = new JPanel();
        labelAnalysisLanguage = new JLabel();
        comboBoxAnalysisLanguage = new JComboBox<>();
        checkBoxUseStopWords = new JCheckBox();
        checkBoxUseStemming = new JCheckBox();
        checkBoxEnableExactQueries = new JCheckBox();
        panelAnnotationSettigns = new JPanel();
        checkBoxCopyTags = new JCheckBox();
        checkBoxCopyComments = new JCheckBox();
        checkBoxCopyCustodians = new JCheckBox();
        checkBoxCopyItemSets = new JCheckBox();
        checkBoxCopyAutomaticClassifications = new JCheckBox();
        checkBoxCopyProductionSets = new JCheckBox();
        checkBoxCopyGraphDatabase = new JCheckBox();
        checkBoxCopyClusters = new JCheckBox();
        checkBoxCopyCustomMetadata = new JCheckBox();
        checkBoxCopyMarkupSets = new JCheckBox();
        panelExportedItemSettings = new JPanel();
        checkBoxIncludeFamilyMembers = new JCheckBox();
        checkBoxExportBinary = new JCheckBox();
        label1 = new JLabel();
        spinnerMaximumBinarySize = new JSpinner();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow, 3*($lcgap, default)",
                "default, $ugap, default, $lgap, 35dlu, $lgap, default, $lgap, top:130dlu, 2*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("CaseSubsetExportPanel.labelScope.text"));
        // The outer grid has nine columns, with content in the odd ones, gaps in the even ones,
        // and column 5 taking spare width. Rows 1, 3, 5, 7, 9, 11 and 13 hold content, with row 5
        // fixed at 35 dlu and row 9 at 130 dlu. The scope pane spans columns 3 to 7.
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //======== panelExportCaseSettings ========
        {
            panelExportCaseSettings.setBorder(new TitledBorder(bundle.getString("CaseSubsetExportPanel.panelExportCaseSettings.border")));
            // The inner grid has eleven columns, and column 7 grows from a minimum of 150 dlu. Its
            // rows put name, folder, investigator and description on rows 3 to 9, then a wider gap
            // before the index count on row 11.
            panelExportCaseSettings.setLayout(new FormLayout(
                    "2*(default, $lcgap), 25dlu, $lcgap, [150dlu,pref]:grow, 2*($lcgap, default)",
                    "4*(default, $lgap), default, $ugap, 2*(default, $lgap), default"));

            //---- labelName ----
            labelName.setText(bundle.getString("CaseSubsetExportPanel.labelName.text"));
            panelExportCaseSettings.add(labelName, CC.xy(3, 3));
            // Spanning columns 5 to 9 lines the name pane's right edge up with the browse button.
            panelExportCaseSettings.add(textFieldName, CC.xywh(5, 3, 5, 1));

            //---- labelDirectory ----
            labelDirectory.setText(bundle.getString("CaseSubsetExportPanel.labelDirectory.text"));
            panelExportCaseSettings.add(labelDirectory, CC.xy(3, 5));

            //---- textFieldExportFolder ----
            textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
            // The export folder pane spans only columns 5 to 7, leaving column 9 for the browse
            // button. The placeholder text written just above is replaced by
            // operation.exportFolder when the constructor calls updateUi.
            panelExportCaseSettings.add(textFieldExportFolder, CC.xywh(5, 5, 3, 1));

            //---- buttonBrowse ----
            buttonBrowse.setText(bundle.getString("CaseSubsetExportPanel.buttonBrowse.text"));
            buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            panelExportCaseSettings.add(buttonBrowse, CC.xy(9, 5));

            //---- labelInvestigator ----
            labelInvestigator.setText(bundle.getString("CaseSubsetExportPanel.labelInvestigator.text"));
            panelExportCaseSettings.add(labelInvestigator, CC.xy(3, 7));
            panelExportCaseSettings.add(textFieldInvestigator, CC.xywh(5, 7, 5, 1));

            //---- labelDescription ----
            labelDescription.setText(bundle.getString("CaseSubsetExportPanel.labelDescription.text"));
            panelExportCaseSettings.add(labelDescription, CC.xy(3, 9));
            panelExportCaseSettings.add(textFieldDescription, CC.xywh(5, 9, 5, 1));

            //---- labelNumberOfIndexes ----
            labelNumberOfIndexes.setText(bundle.getString("CaseSubsetExportPanel.labelNumberOfIndexes.text"));
            panelExportCaseSettings.add(labelNumberOfIndexes, CC.xy(3, 11));

            //---- spinnerNumberOfIndexes ----
            spinnerNumberOfIndexes.setModel(new SpinnerNumberModel(1, 1, 99, 1));
            // The listener is added after the model is installed, so installing the model does not
            // call the handler.
            spinnerNumberOfIndexes.addChangeListener(e -> spinnerNumberOfIndexesStateChanged(e));
            panelExportCaseSettings.add(spinnerNumberOfIndexes, CC.xy(5, 11));

            //---- labelIndexesDescription ----
            labelIndexesDescription.setText(bundle.getString("CaseSubsetExportPanel.labelIndexesDescription.text"));
            // The explanatory label sits on its own row 13, below the spinner, and spans columns 3
            // to 7.
            panelExportCaseSettings.add(labelIndexesDescription, CC.xywh(3, 13, 5, 1));
        }
        // Columns 1 to 5 and rows 3 to 5 are covered, so the case settings panel sits beside both
        // the text processing panel and the top of the annotation panel in column 7.
        add(panelExportCaseSettings, CC.xywh(1, 3, 5, 3));

        //======== panelTextProcessingSettings ========
        {
            panelTextProcessingSettings.setBorder(new TitledBorder(bundle.getString("CaseSubsetExportPanel.panelTextProcessingSettings.border")));
            panelTextProcessingSettings.setLayout(new FormLayout(
                    "3*(default, $lcgap), default",
                    "5*(default, $lgap), default"));

            //---- labelAnalysisLanguage ----
            labelAnalysisLanguage.setText(bundle.getString("CaseSubsetExportPanel.labelAnalysisLanguage.text"));
            // The language label and combo box share row 3 in adjacent content columns 3 and 5,
            // while the checkboxes below span both columns.
            panelTextProcessingSettings.add(labelAnalysisLanguage, CC.xy(3, 3));

            //---- comboBoxAnalysisLanguage ----
            comboBoxAnalysisLanguage.addActionListener(e -> comboBoxAnalysisLanguageActionPerformed(e));
            panelTextProcessingSettings.add(comboBoxAnalysisLanguage, CC.xy(5, 3));

            //---- checkBoxUseStopWords ----
            checkBoxUseStopWords.setText(bundle.getString("CaseSubsetExportPanel.checkBoxUseStopWords.text"));
            checkBoxUseStopWords.addActionListener(e -> checkBoxUseStopWordsActionPerformed(e));
            panelTextProcessingSettings.add(checkBoxUseStopWords, CC.xywh(3, 5, 3, 1));

            //---- checkBoxUseStemming ----
            checkBoxUseStemming.setText(bundle.getString("CaseSubsetExportPanel.checkBoxUseStemming.text"));
            checkBoxUseStemming.addActionListener(e -> checkBoxUseStemmingActionPerformed(e));
            panelTextProcessingSettings.add(checkBoxUseStemming, CC.xywh(3, 7, 3, 1));

            //---- checkBoxEnableExactQueries ----
            checkBoxEnableExactQueries.setText(bundle.getString("CaseSubsetExportPanel.checkBoxEnableExactQueries.text"));
            checkBoxEnableExactQueries.addActionListener(e -> checkBoxEnableExactQueriesActionPerformed(e));
            panelTextProcessingSettings.add(checkBoxEnableExactQueries, CC.xywh(3, 9, 3, 1));
        }
        // The text processing panel sits alone in column 7, row 3, at the top of the right-hand
        // stack.
        add(panelTextProcessingSettings, CC.xy(7, 3));

        //======== panelAnnotationSettigns ========
        {
            panelAnnotationSettigns.setBorder(new TitledBorder(bundle.getString("CaseSubsetExportPanel.panelAnnotationSettigns.border")));
            panelAnnotationSettigns.setLayout(new FormLayout(
                    "2*(default, $lcgap), default",
                    "11*(default, $lgap), default"));

            //---- checkBoxCopyTags ----
            checkBoxCopyTags.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyTags.text"));
            checkBoxCopyTags.addActionListener(e -> checkBoxCopyTagsActionPerformed(e));
            // The annotation grid has 23 rows. The ten checkboxes sit on odd rows 3 to 21, leaving
            // rows 1 and 23 empty around them.
            panelAnnotationSettigns.add(checkBoxCopyTags, CC.xy(3, 3));

            //---- checkBoxCopyComments ----
            checkBoxCopyComments.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyComments.text"));
            checkBoxCopyComments.addActionListener(e -> checkBoxCopyCommentsActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyComments, CC.xy(3, 5));

            //---- checkBoxCopyCustodians ----
            checkBoxCopyCustodians.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyCustodians.text"));
            checkBoxCopyCustodians.addActionListener(e -> checkBoxCopyCustodiansActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyCustodians, CC.xy(3, 7));

            //---- checkBoxCopyItemSets ----
            checkBoxCopyItemSets.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyItemSets.text"));
            checkBoxCopyItemSets.addActionListener(e -> checkBoxCopyItemSetsActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyItemSets, CC.xy(3, 9));

            //---- checkBoxCopyAutomaticClassifications ----
            checkBoxCopyAutomaticClassifications.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyAutomaticClassifications.text"));
            checkBoxCopyAutomaticClassifications.addActionListener(e -> checkBoxCopyAutomaticClassificationsActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyAutomaticClassifications, CC.xy(3, 11));

            //---- checkBoxCopyProductionSets ----
            checkBoxCopyProductionSets.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyProductionSets.text"));
            checkBoxCopyProductionSets.addActionListener(e -> checkBoxCopyProductionSetsActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyProductionSets, CC.xy(3, 13));

            //---- checkBoxCopyGraphDatabase ----
            checkBoxCopyGraphDatabase.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyGraphDatabase.text"));
            checkBoxCopyGraphDatabase.addActionListener(e -> checkBoxCopyGraphDatabaseActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyGraphDatabase, CC.xy(3, 15));

            //---- checkBoxCopyClusters ----
            checkBoxCopyClusters.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyClusters.text"));
            checkBoxCopyClusters.addActionListener(e -> checkBoxCopyClustersActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyClusters, CC.xy(3, 17));

            //---- checkBoxCopyCustomMetadata ----
            checkBoxCopyCustomMetadata.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyCustomMetadata.text"));
            checkBoxCopyCustomMetadata.addActionListener(e -> checkBoxCopyCustomMetadataActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyCustomMetadata, CC.xy(3, 19));

            //---- checkBoxCopyMarkupSets ----
            checkBoxCopyMarkupSets.setText(bundle.getString("CaseSubsetExportPanel.checkBoxCopyMarkupSets.text"));
            checkBoxCopyMarkupSets.addActionListener(e -> checkBoxCopyMarkupSetsActionPerformed(e));
            panelAnnotationSettigns.add(checkBoxCopyMarkupSets, CC.xy(3, 21));
        }
        // Spanning rows 5 to 9 takes in row 9, the fixed 130 dlu row, which gives the ten
        // checkboxes their height.
        add(panelAnnotationSettigns, CC.xywh(7, 5, 1, 5));

        //======== panelExportedItemSettings ========
        {
            panelExportedItemSettings.setBorder(new TitledBorder(bundle.getString("CaseSubsetExportPanel.panelExportedItemSettings.border")));
            panelExportedItemSettings.setLayout(new FormLayout(
                    "2*(default, $lcgap), 80dlu",
                    "4*(default, $lgap), default"));

            //---- checkBoxIncludeFamilyMembers ----
            checkBoxIncludeFamilyMembers.setText(bundle.getString("CaseSubsetExportPanel.checkBoxIncludeFamilyMembers.text"));
            checkBoxIncludeFamilyMembers.addActionListener(e -> checkBoxIncludeFamilyMembersActionPerformed(e));
            // The two checkboxes span columns 3 to 5, while the size label and spinner below split
            // those columns.
            panelExportedItemSettings.add(checkBoxIncludeFamilyMembers, CC.xywh(3, 3, 3, 1));

            //---- checkBoxExportBinary ----
            checkBoxExportBinary.setText(bundle.getString("CaseSubsetExportPanel.checkBoxExportBinary.text"));
            checkBoxExportBinary.addActionListener(e -> checkBoxExportBinaryActionPerformed(e));
            panelExportedItemSettings.add(checkBoxExportBinary, CC.xywh(3, 5, 3, 1));

            //---- label1 ----
            label1.setText(bundle.getString("CaseSubsetExportPanel.label1.text"));
            panelExportedItemSettings.add(label1, CC.xy(3, 7));

            //---- spinnerMaximumBinarySize ----
            spinnerMaximumBinarySize.setModel(new SpinnerNumberModel(Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(1000L), Long.valueOf(50L)));
            // The model above has a lower limit of 0, an upper limit of 1000 (1,000,000,000 bytes once
            // scaled) and a step of 50, all as Long values.
            spinnerMaximumBinarySize.addChangeListener(e -> spinnerMaximumBinarySizeStateChanged(e));
            // Column 5 of this grid is fixed at 80 dlu, which sets the spinner's width.
            panelExportedItemSettings.add(spinnerMaximumBinarySize, CC.xy(5, 7));
        }
        // The exported items panel takes row 7, columns 1 to 5, below the case settings panel.
        add(panelExportedItemSettings, CC.xywh(1, 7, 5, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("CaseSubsetExportPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_export_folder}");
            // The query field is not tied to the operation, and updateUi never changes it, so it
            // always shows the fixed {last_export_folder} text. Read-only and borderless, it reads
            // as a label.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // ORing BOLD into the current style keeps any other style bits, so an italic base font
            // stays italic as well as bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // The query row spans columns 1 to 7 on row 11, and outer row 13 is left empty.
        add(panelQuery, CC.xywh(1, 11, 7, 1));
    }

    /**
     * The controls below are assigned only in initComponents and are null until it runs. The five
     * JTextPaneWithParameterHighlight fields are the ones wired to change listeners in the
     * constructor.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JPanel panelExportCaseSettings;
    private JLabel labelName;
    private JTextPaneWithParameterHighlight textFieldName;
    private JLabel labelDirectory;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JLabel labelInvestigator;
    private JTextPaneWithParameterHighlight textFieldInvestigator;
    private JLabel labelDescription;
    private JTextPaneWithParameterHighlight textFieldDescription;
    private JLabel labelNumberOfIndexes;
    private JSpinner spinnerNumberOfIndexes;
    private JLabel labelIndexesDescription;
    private JPanel panelTextProcessingSettings;
    private JLabel labelAnalysisLanguage;
    private JComboBox comboBoxAnalysisLanguage;
    private JCheckBox checkBoxUseStopWords;
    private JCheckBox checkBoxUseStemming;
    private JCheckBox checkBoxEnableExactQueries;
    private JPanel panelAnnotationSettigns;
    private JCheckBox checkBoxCopyTags;
    private JCheckBox checkBoxCopyComments;
    private JCheckBox checkBoxCopyCustodians;
    private JCheckBox checkBoxCopyItemSets;
    private JCheckBox checkBoxCopyAutomaticClassifications;
    private JCheckBox checkBoxCopyProductionSets;
    private JCheckBox checkBoxCopyGraphDatabase;
    private JCheckBox checkBoxCopyClusters;
    private JCheckBox checkBoxCopyCustomMetadata;
    private JCheckBox checkBoxCopyMarkupSets;
    private JPanel panelExportedItemSettings;
    private JCheckBox checkBoxIncludeFamilyMembers;
    private JCheckBox checkBoxExportBinary;
    private JLabel label1;
    private JSpinner spinnerMaximumBinarySize;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
}
