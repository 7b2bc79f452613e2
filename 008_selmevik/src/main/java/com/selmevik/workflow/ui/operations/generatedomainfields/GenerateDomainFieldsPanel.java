/*
 * Swing editor for a GenerateDomainFieldsOperation: it shows the operation's search scope,
 * separator, maximum field length, field and output choices, and writes each edit back into the
 * operation's public fields. The constructor builds the controls, then wires text-change listeners
 * and makes the spinner commit on each valid keystroke. updateUi pushes operation state into the
 * controls, and each handler pulls one control back. A handler acts only when the inherited
 * suspended flag is false, a workflowDesignerForm is attached and the value really differs; it
 * then marks the operation modified and asks the form to refresh that operation's list entry.
 */
package com.selmevik.workflow.ui.operations.generatedomainfields;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class GenerateDomainFieldsPanel extends OperationEditorPanel
{
    /**
     * Used only by the spinner handler, to log input that could not be read as an int.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDomainFieldsPanel.class);
    /**
     * Supplies the browse dialog's title, filter and button texts from the "WorkflowText" bundle;
     * the layout labels come from a separate "WorkflowUiText" bundle read in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation is edited in place: handlers assign its public fields directly, so the
     * workflow sees changes at once without an apply step.
     */
    private GenerateDomainFieldsOperation operation;

    public GenerateDomainFieldsPanel(GenerateDomainFieldsOperation operation)
    {
        this.operation = operation;
        // Must run before the listener wiring below, because the text panes and spinner fields
        // stay null until initComponents creates them.
        initComponents();

        // Each text pane reports every document change to its handler, so the operation tracks
        // typing keystroke by keystroke rather than on focus loss.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());

        // The default spinner editor holds a JFormattedTextField as its first child; this cast
        // relies on the editor being that default kind.
        JComponent comp = spinnerMaxFieldsLength.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        // Without this the spinner only commits on Enter or focus loss; with it, typing "25"
        // commits 2 and then 25, each firing spinnerMaxFieldsLengthStateChanged and updating the
        // operation.
        formatter.setCommitsOnValidEdit(true);
    }

    //--- UI events ---------------------------------------------------------------------

    void textFieldSearchScopeChanged()
    {
        // The equality test stops a text that already matches the operation, such as one written
        // by updateUi, from marking the workflow modified; a missing designer form or a suspended
        // panel also leaves the operation untouched.
        if (suspended || workflowDesignerForm == null || operation.searchScope.equals(textFieldSearchScope.getText()))
            return;

        // The flag is set before the field changes and the list refresh comes last, so the
        // refreshed entry reflects both the new value and the unsaved state.
        operation.modifiedSinceWorkflowSaved = true;
        operation.searchScope = textFieldSearchScope.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    void textFieldSeparatorChanged()
    {
        // Same guard as the search scope: unchanged text, suspension or no attached form means no
        // write.
        if (suspended || workflowDesignerForm == null || operation.separator.equals(textFieldSeparator.getText()))
            return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.separator = textFieldSeparator.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    void textFieldCsvFilePathChanged()
    {
        // The path is stored as typed, placeholders included; this is also how a file picked in
        // the browse dialog reaches the operation, since that dialog only sets the pane's text.
        if (suspended || workflowDesignerForm == null || operation.resultsCsvPath.equals(textFieldCsvFilePath.getText()))
            return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.resultsCsvPath = textFieldCsvFilePath.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    //--- Operation editor panel overrides ----------------------------------------------

    @Override
    public void updateUi()
    {
        // Copies every operation value into its control; checkbox setSelected raises no action
        // events, and the spinner and text changes it causes are stopped by the equality guards
        // because the values already match.
        textFieldSearchScope.setText(operation.searchScope);
        textFieldSeparator.setText(operation.separator);
        spinnerMaxFieldsLength.setValue(operation.maxFieldsLength);
        checkBoxAllDomains.setSelected(operation.fieldDomainsAll);
        checkBoxFromDomains.setSelected(operation.fieldDomainsFrom);
        checkBoxToDomains.setSelected(operation.fieldDomainsTo);
        checkBoxCcDomains.setSelected(operation.fieldDomainsCc);
        checkBoxBccDomains.setSelected(operation.fieldDomainsBcc);
        checkBoxRecipientsCount.setSelected(operation.fieldRecipientsCount);
        checkBoxFieldOriginalDocIds.setSelected(operation.originalFieldDocIds);
        checkBoxFieldOriginalGuid.setSelected(operation.originalFieldGuid);
        checkBoxSaveToCsv.setSelected(operation.resultsOutputCsv);
        checkBoxAssignAsCustomMetadata.setSelected(operation.resultsOutputCustomMetadata);

        // The path field and browse button are usable, and the query row visible, only when CSV
        // output is on; the same three lines follow the CSV checkbox in its handler.
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
        panelQuery.setVisible(operation.resultsOutputCsv);
        // The path text is set after the enable state, and is filled even when CSV output is off,
        // so switching it on later shows the stored path.
        textFieldCsvFilePath.setText(operation.resultsCsvPath);
    }

    //--- UI events ---------------------------------------------------------------------

    private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e)
    {
        try
        {
            // The value comes from a SpinnerNumberModel with minimum 1 and no upper bound, so it
            // is an Integer of at least 1 that is unboxed here.
            int spinnerValue = (int) spinnerMaxFieldsLength.getValue();
            // Guarded like the text handlers; updateUi's setValue fires this listener too, but the
            // equality test leaves the operation unmodified then.
            if (!suspended && workflowDesignerForm != null && operation.maxFieldsLength != spinnerValue)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.maxFieldsLength = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        catch (NumberFormatException ex)
        {
            LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
        }
    }

    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        // The path may still hold placeholders like {CASE_FOLDER}; JFileChooser then walks up to
        // an existing parent or falls back to its own default directory.
        jFileChooser.setCurrentDirectory(new File(textFieldCsvFilePath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("GenerateDomainFieldsPanel.SelectCSVOutputFile"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                iu.getString("Formats.Csv"), "csv");
        jFileChooser.setFileFilter(filter);

        // Pre-fills the file name from the current path so saving back to the same file needs only
        // one click.
        jFileChooser.setSelectedFile(new File(textFieldCsvFilePath.getText()));
        // Shown as a save dialog with a localized button, so a file that does not exist yet can be
        // chosen.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        // On cancel or error nothing changes; on approve only the text pane is updated, and its
        // change listener carries the absolute path into the operation.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Each checkbox handler follows this pattern: write the checkbox state into its matching
     * operation flag only if not suspended, a form is attached and the state differs, then mark
     * modified and refresh the list entry.
     */
    private void checkBoxAllDomainsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldDomainsAll != checkBoxAllDomains.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldDomainsAll = checkBoxAllDomains.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the From domains flag.
     */
    private void checkBoxFromDomainsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldDomainsFrom != checkBoxFromDomains.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldDomainsFrom = checkBoxFromDomains.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the To domains flag.
     */
    private void checkBoxToDomainsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldDomainsTo != checkBoxToDomains.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldDomainsTo = checkBoxToDomains.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the Cc domains flag.
     */
    private void checkBoxCcDomainsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldDomainsCc != checkBoxCcDomains.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldDomainsCc = checkBoxCcDomains.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the Bcc domains flag.
     */
    private void checkBoxBccDomainsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldDomainsBcc != checkBoxBccDomains.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldDomainsBcc = checkBoxBccDomains.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Unlike the other checkboxes, this one also drives which output controls are usable.
     */
    private void checkBoxSaveToCsvActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.resultsOutputCsv != checkBoxSaveToCsv.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resultsOutputCsv = checkBoxSaveToCsv.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // These lines run outside the guard and read the operation, not the checkbox, so while
        // suspended or with no form attached the controls keep following the stored value.
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
        panelQuery.setVisible(operation.resultsOutputCsv);
    }

    /**
     * Independent of the CSV flag, so both, either or neither output can be chosen.
     */
    private void checkBoxAssignAsCustomMetadataActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.resultsOutputCustomMetadata != checkBoxAssignAsCustomMetadata.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resultsOutputCustomMetadata = checkBoxAssignAsCustomMetadata.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the original GUID flag.
     */
    private void checkBoxFieldOriginalGuidActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.originalFieldGuid != checkBoxFieldOriginalGuid.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.originalFieldGuid = checkBoxFieldOriginalGuid.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the original document IDs flag.
     */
    private void checkBoxFieldOriginalDocIdsActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.originalFieldDocIds != checkBoxFieldOriginalDocIds.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.originalFieldDocIds = checkBoxFieldOriginalDocIds.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded copy, for the recipients count flag.
     */
    private void checkBoxRecipientsCountActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null && operation.fieldRecipientsCount != checkBoxRecipientsCount.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldRecipientsCount = checkBoxRecipientsCount.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    //--- Initialize UI -----------------------------------------------------------------

    private void initComponents()
    {
        // Labels and borders come from "WorkflowUiText", while the browse dialog uses the
        // "WorkflowText" bundle held in iu.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelSeparator = new JLabel();
        panelSeparator = new JPanel();
        textFieldSeparator = new JTextPaneWithParameterHighlight();
        labelMaxLength = new JLabel();
        panelMaxFieldsLength = new JPanel();
        spinnerMaxFieldsLength = new JSpinner();
        panelOriginalFields = new JPanel();
        checkBoxFieldOriginalGuid = new JCheckBox();
        checkBoxFieldOriginalDocIds = new JCheckBox();
        panelDomainFields = new CustomJPanel();
        checkBoxAllDomains = new JCheckBox();
        checkBoxFromDomains = new JCheckBox();
        checkBoxToDomains = new JCheckBox();
        checkBoxCcDomains = new JCheckBox();
        checkBoxBccDomains = new JCheckBox();
        checkBoxRecipientsCount = new JCheckBox();
        panelNewItemset2 = new CustomJPanel();
        checkBoxDummy = new JCheckBox();
        labelDummy = new JLabel();
        checkBoxSaveToCsv = new JCheckBox();
        textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxAssignAsCustomMetadata = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "2*(default, $lgap), 3*(default, $pgap), 2*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("GenerateDomainFieldsPanel.labelSearchScope.text"));
        // Main layout has 15 rows: components sit in rows 1, 3, 5, 7, 9, 11 and 15, row 13 stays
        // empty, and the even rows are gaps, with paragraph gaps around rows 7 and 9.
        add(labelSearchScope, CC.xy(1, 1));

        //---- textFieldSearchScope ----
        textFieldSearchScope.setText("flag:audited");
        // The placeholder text stays only until updateUi writes the operation's own search scope.
        add(textFieldSearchScope, CC.xy(3, 1));

        //---- labelSeparator ----
        labelSeparator.setText(bundle.getString("GenerateDomainFieldsPanel.labelSeparator.text"));
        add(labelSeparator, CC.xy(1, 3));

        //======== panelSeparator ========
        {
            // The first column is at least 15dlu wide, and the separator pane spans all three
            // columns so it never shrinks below that width.
            panelSeparator.setLayout(new FormLayout(
                    "[15dlu,min], $lcgap, default",
                    "default"));
            panelSeparator.add(textFieldSeparator, CC.xywh(1, 1, 3, 1));
        }
        add(panelSeparator, CC.xy(3, 3));

        //---- labelMaxLength ----
        labelMaxLength.setText(bundle.getString("GenerateDomainFieldsPanel.labelMaxLength.text"));
        add(labelMaxLength, CC.xy(1, 5));

        //======== panelMaxFieldsLength ========
        {
            // A fixed 45dlu column keeps the spinner narrow instead of stretching across the
            // growing main column.
            panelMaxFieldsLength.setLayout(new FormLayout(
                    "45dlu, $lcgap, default",
                    "default"));

            //---- spinnerMaxFieldsLength ----
            spinnerMaxFieldsLength.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
            panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xy(1, 1));
        }
        add(panelMaxFieldsLength, CC.xy(3, 5));

        //======== panelOriginalFields ========
        {
            panelOriginalFields.setBorder(new TitledBorder(bundle.getString("GenerateDomainFieldsPanel.panelOriginalFields.border")));
            // A 1dlu indent column, then the checkboxes in column 3 on rows 1 and 3; row 5 is left
            // empty.
            panelOriginalFields.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default)",
                    "2*(default, $lgap), default"));

            //---- checkBoxFieldOriginalGuid ----
            checkBoxFieldOriginalGuid.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxFieldOriginalGuid.text"));
            checkBoxFieldOriginalGuid.addActionListener(e -> checkBoxFieldOriginalGuidActionPerformed(e));
            panelOriginalFields.add(checkBoxFieldOriginalGuid, CC.xy(3, 1));

            //---- checkBoxFieldOriginalDocIds ----
            checkBoxFieldOriginalDocIds.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxFieldOriginalDocIds.text"));
            checkBoxFieldOriginalDocIds.addActionListener(e -> checkBoxFieldOriginalDocIdsActionPerformed(e));
            panelOriginalFields.add(checkBoxFieldOriginalDocIds, CC.xy(3, 3));
        }
        // Spans all three main columns so the titled border runs the full panel width.
        add(panelOriginalFields, CC.xywh(1, 7, 3, 1));

        //======== panelDomainFields ========
        {
            panelDomainFields.setBorder(new TitledBorder(bundle.getString("GenerateDomainFieldsPanel.panelDomainFields.border")));
            // Rows start with a 1dlu pad, then six checkboxes at rows 3 to 13 in column 3, leaving
            // row 15 empty; column 9 grows to take the spare width.
            panelDomainFields.setLayout(new FormLayout(
                    "1dlu, 3*($lcgap, default), $lcgap, default:grow, $lcgap, 1dlu",
                    "1dlu, 7*($lgap, default)"));

            //---- checkBoxAllDomains ----
            checkBoxAllDomains.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxAllDomains.text"));
            checkBoxAllDomains.addActionListener(e -> checkBoxAllDomainsActionPerformed(e));
            // The All domains box is one of six independent flags; nothing here clears or disables
            // the others when it is ticked.
            panelDomainFields.add(checkBoxAllDomains, CC.xy(3, 3));

            //---- checkBoxFromDomains ----
            checkBoxFromDomains.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxFromDomains.text"));
            checkBoxFromDomains.addActionListener(e -> checkBoxFromDomainsActionPerformed(e));
            panelDomainFields.add(checkBoxFromDomains, CC.xy(3, 5));

            //---- checkBoxToDomains ----
            checkBoxToDomains.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxToDomains.text"));
            checkBoxToDomains.addActionListener(e -> checkBoxToDomainsActionPerformed(e));
            panelDomainFields.add(checkBoxToDomains, CC.xy(3, 7));

            //---- checkBoxCcDomains ----
            checkBoxCcDomains.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxCcDomains.text"));
            checkBoxCcDomains.addActionListener(e -> checkBoxCcDomainsActionPerformed(e));
            panelDomainFields.add(checkBoxCcDomains, CC.xy(3, 9));

            //---- checkBoxBccDomains ----
            checkBoxBccDomains.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxBccDomains.text"));
            checkBoxBccDomains.addActionListener(e -> checkBoxBccDomainsActionPerformed(e));
            panelDomainFields.add(checkBoxBccDomains, CC.xy(3, 11));

            //---- checkBoxRecipientsCount ----
            checkBoxRecipientsCount.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxRecipientsCount.text"));
            checkBoxRecipientsCount.addActionListener(e -> checkBoxRecipientsCountActionPerformed(e));
            panelDomainFields.add(checkBoxRecipientsCount, CC.xy(3, 13));
        }
        // Placed in main row 9, between the original-fields and output panels.
        add(panelDomainFields, CC.xywh(1, 9, 3, 1));

        //======== panelNewItemset2 ========
        {
            panelNewItemset2.setBorder(new TitledBorder(bundle.getString("GenerateDomainFieldsPanel.panelNewItemset2.border")));
            // Columns: 1dlu pad, defaults at 3 and 5, growing column 7 for the path, column 9 for
            // the button, 1dlu pad; rows 3 and 4 are fixed at 0dlu.
            panelNewItemset2.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
                    "1dlu, $lgap, 2*(0dlu), 2*(default, $lgap), 4dlu, 1dlu"));

            //---- checkBoxDummy ----
            checkBoxDummy.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxDummy.text"));
            // The checkbox in the 0dlu row 3 gets no height and takes neither focus nor clicks,
            // but its preferred width still counts toward column 3's default size.
            checkBoxDummy.setFocusable(false);
            checkBoxDummy.setEnabled(false);
            panelNewItemset2.add(checkBoxDummy, CC.xy(3, 3));

            //---- labelDummy ----
            labelDummy.setText(bundle.getString("GenerateDomainFieldsPanel.labelDummy.text"));
            labelDummy.setFocusable(false);
            // Likewise sized into column 5 while its 0dlu row gives it no height.
            panelNewItemset2.add(labelDummy, CC.xy(5, 3));

            //---- checkBoxSaveToCsv ----
            checkBoxSaveToCsv.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxSaveToCsv.text"));
            checkBoxSaveToCsv.addActionListener(e -> checkBoxSaveToCsvActionPerformed(e));
            // The CSV checkbox shares row 5 with the path pane in column 7 and the browse button
            // in column 9.
            panelNewItemset2.add(checkBoxSaveToCsv, CC.xy(3, 5));

            //---- textFieldCsvFilePath ----
            textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
            panelNewItemset2.add(textFieldCsvFilePath, CC.xy(7, 5));

            //---- buttonBrowse ----
            buttonBrowse.setText(bundle.getString("GenerateDomainFieldsPanel.buttonBrowse.text"));
            buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            panelNewItemset2.add(buttonBrowse, CC.xy(9, 5));

            //---- checkBoxAssignAsCustomMetadata ----
            checkBoxAssignAsCustomMetadata.setText(bundle.getString("GenerateDomainFieldsPanel.checkBoxAssignAsCustomMetadata.text"));
            checkBoxAssignAsCustomMetadata.addActionListener(e -> checkBoxAssignAsCustomMetadataActionPerformed(e));
            // Spans columns 3 to 7 so a long label can use the growing path column.
            panelNewItemset2.add(checkBoxAssignAsCustomMetadata, CC.xywh(3, 7, 5, 1));
        }
        // Row 11 of the main layout; row 13 is skipped and the query row sits at 15.
        add(panelNewItemset2, CC.xywh(1, 11, 3, 1));

        //======== panelQuery ========
        {
            // Label in column 1, value in growing column 3, and an empty default column 5 at the
            // end.
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("GenerateDomainFieldsPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_metadata_export_file}");
            // Read-only with no border, so it shows as bold text that can still be selected and
            // copied rather than as an input.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing the current style with bold keeps any italic already set, rather than
            // replacing the style outright.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // This row's visibility is switched by updateUi and the CSV checkbox handler, so it
        // appears only when CSV output is on.
        add(panelQuery, CC.xywh(1, 15, 3, 1));
    }

    /**
     * All component fields are assigned in initComponents; the constructor's listener and spinner
     * setup depends on them being created there first.
     */
    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelSeparator;
    private JPanel panelSeparator;
    private JTextPaneWithParameterHighlight textFieldSeparator;
    private JLabel labelMaxLength;
    private JPanel panelMaxFieldsLength;
    private JSpinner spinnerMaxFieldsLength;
    private JPanel panelOriginalFields;
    private JCheckBox checkBoxFieldOriginalGuid;
    private JCheckBox checkBoxFieldOriginalDocIds;
    private CustomJPanel panelDomainFields;
    private JCheckBox checkBoxAllDomains;
    private JCheckBox checkBoxFromDomains;
    private JCheckBox checkBoxToDomains;
    private JCheckBox checkBoxCcDomains;
    private JCheckBox checkBoxBccDomains;
    private JCheckBox checkBoxRecipientsCount;
    private CustomJPanel panelNewItemset2;
    private JCheckBox checkBoxDummy;
    private JLabel labelDummy;
    private JCheckBox checkBoxSaveToCsv;
    /**
     * Holds the CSV path text that textFieldCsvFilePathChanged copies into the operation, and that
     * the browse dialog reads and replaces.
     */
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;
    private JCheckBox checkBoxAssignAsCustomMetadata;
    private JPanel panelQuery;
    private JLabel labelQuery;
    /**
     * Shown only inside panelQuery and never written back to the operation.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery;
}
