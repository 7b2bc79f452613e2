/*
 * Swing editor panel that shows and edits the settings of one
 * GenerateDuplicateCustodiansFieldOperation. The constructor builds the controls in
 * initComponents, fills the combo box models and attaches change listeners. updateUi copies
 * operation values into the controls. Each edit handler writes a value back into the operation
 * only when the inherited suspended flag is off, a designer form is attached and the value
 * actually differs; it then marks the operation modified and refreshes the designer's list view.
 * Several controls are disabled and only show fixed values that do not come from the operation.
 */
package com.selmevik.workflow.ui.operations.generateduplicatecustodiansfield;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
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
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Inherits the suspended flag and workflowDesignerForm from OperationEditorPanel; every handler
 * below reads both before touching the operation.
 */
public class GenerateDuplicateCustodiansFieldPanel extends OperationEditorPanel {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateCustodiansFieldPanel.class);
    /**
     * Used only by the browse dialog and reads the "WorkflowText" strings; initComponents reads
     * its labels from a separate bundle, "internationalization.WorkflowUiText".
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Edited in place: the handlers assign its public fields directly, so the panel and the
     * designer share the same instance.
     */
    private GenerateDuplicateCustodiansFieldOperation operation;

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;

    private JLabel labelUpdateItemsScope;
    private JTextPaneWithParameterHighlight textFieldUpdateItemsScope;

    private JLabel labelIdentifyDuplicateItems;
    private JComboBox comboBoxFindDuplicateItems;

    private JLabel labelIdentifyDuplicatesMethod;
    private JComboBox comboBoxFindDuplicatesMethod;

    private JLabel labelResultsInclusiveness;
    private JComboBox comboBoxResultsInclusiveness;

    private JLabel labelSeparator;
    private JPanel panelSeparator;
    private JTextField textFieldSeparator;

    private JLabel labelMaxLength;
    private JPanel panelMaxFieldsLength;
    private JSpinner spinnerMaxFieldsLength;
    private JPanel panelOriginalFields;
    private JCheckBox checkBoxFieldOriginalGuid;
    private JCheckBox checkBoxFieldOriginalDocIds;

    private CustomJPanel panelNewItemset2;
    private JCheckBox checkBoxDummy;
    private JLabel labelDummy;
    private JLabel labelCSVFile;
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;

    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;

    public GenerateDuplicateCustodiansFieldPanel(GenerateDuplicateCustodiansFieldOperation operation) {
        this.operation = operation;

        // Must run first, because every control field is still null until initComponents creates
        // it.
        initComponents();

        // The method combo offers exactly three values, in this order; it is disabled, and
        // updateUi always selects MD5.
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement(DeduplicationMethod.MD5);
        comboBoxModel.addElement(DeduplicationMethod.MESSAGE_ID);
        comboBoxModel.addElement(DeduplicationMethod.MAPI_SEARCH_KEY);
        comboBoxFindDuplicatesMethod.setModel(comboBoxModel);

        comboBoxFindDuplicateItems.setModel(new DefaultComboBoxModel(DeduplicateBy.values()));
        comboBoxResultsInclusiveness.setModel(new DefaultComboBoxModel(FieldsInclusiveness.values()));
        // Removing ALL_ALTERNATE keeps the user from choosing it. If the operation already holds
        // ALL_ALTERNATE, updateUi's setSelectedItem leaves the selection unchanged, because a
        // non-editable JComboBox ignores items that are not in its model.
        comboBoxResultsInclusiveness.removeItem(FieldsInclusiveness.ALL_ALTERNATE);

        // Text edits reach the operation through these listeners instead of through action events,
        // so typing updates it without pressing Enter.
        JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());

        // commit spinner edits as soon as the typed value is valid
        JComponent comp = spinnerMaxFieldsLength.getEditor();
        // The cast relies on the spinner's default editor, whose first child is a
        // JFormattedTextField with a DefaultFormatter. Committing on a valid edit updates the
        // spinner value on each valid keystroke instead of waiting for Enter or a focus change.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);
    }

    /**
     * Called by the separator field's change listener. operation.separator must be non-null, since
     * equals is called on it. The equality check stops a setText from updateUi that writes back
     * the same value from marking the workflow as modified; for example, a stored ";" and a field
     * showing ";" cause no write.
     */
    void textFieldSeparatorChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.separator.equals(textFieldSeparator.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.separator = textFieldSeparator.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern as the separator handler, for the CSV output path; operation.resultsCsvPath
     * must be non-null. A path chosen in the browse dialog also arrives here, because that dialog
     * only sets the field's text.
     */
    void textFieldCsvFilePathChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.resultsCsvPath.equals(textFieldCsvFilePath.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resultsCsvPath = textFieldCsvFilePath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Loads the operation's values into the controls. The deduplicate-by and method combos are
     * always reset to TOP_LEVEL_ITEM and MD5, and are not read from the operation. The setText and
     * setSelectedItem calls can fire the edit handlers, whose equality checks keep unchanged
     * values from marking the operation modified.
     */
    @Override
    public void updateUi() {
        checkBoxFieldOriginalDocIds.setSelected(operation.originalFieldDocIds);
        comboBoxFindDuplicateItems.setSelectedItem(DeduplicateBy.TOP_LEVEL_ITEM);
        comboBoxResultsInclusiveness.setSelectedItem(operation.fieldsInclusiveness);
        comboBoxFindDuplicatesMethod.setSelectedItem(DeduplicationMethod.MD5);
        textFieldCsvFilePath.setText(operation.resultsCsvPath);
        textFieldSeparator.setText(operation.separator);
    }

    /**
     * Opens a save dialog seeded with the current path text. setCurrentDirectory is given the
     * whole path; if that is not a directory, JFileChooser walks up its parents to a usable
     * directory. setSelectedFile pre-fills the file name.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCsvFilePath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("GenerateDuplicateCustodiansFieldPanel.SelectCSVOutputFile"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        // The filter only limits which files are listed; it does not add a .csv extension to the
        // chosen name.
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCsvFilePath.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        // On cancel or error the field is left untouched. On approval the absolute path replaces
        // any placeholder text, such as {CASE_FOLDER}.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Boolean version of the guarded write-back: it compares with != and copies the checkbox state
     * only when it differs from operation.originalFieldDocIds.
     */
    private void checkBoxFieldOriginalDocIdsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.originalFieldDocIds != checkBoxFieldOriginalDocIds.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.originalFieldDocIds = checkBoxFieldOriginalDocIds.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Also fires when updateUi selects an item in code. The equals check against the selected
     * Object makes that a no-op when the value already matches; otherwise the selection is cast
     * and stored.
     */
    private void comboBoxResultsInclusivenessActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.fieldsInclusiveness.equals ( comboBoxResultsInclusiveness.getSelectedItem() ) ) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.fieldsInclusiveness = (FieldsInclusiveness) comboBoxResultsInclusiveness.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds and lays out every control. The outer form uses column 1 for labels and the growing
     * column 3 for editors. The row spec expands to 6 pairs (rows 1–12), 3 pairs with paragraph
     * gaps (rows 13–18), 2 pairs (rows 19–22) and a last row 23, so content sits on the odd rows
     * and rows 17 and 21 stay empty.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelUpdateItemsScope = new JLabel();
        textFieldUpdateItemsScope = new JTextPaneWithParameterHighlight();
        labelIdentifyDuplicateItems = new JLabel();
        comboBoxFindDuplicateItems = new JComboBox();
        labelIdentifyDuplicatesMethod = new JLabel();
        comboBoxFindDuplicatesMethod = new JComboBox();
        labelResultsInclusiveness = new JLabel();
        comboBoxResultsInclusiveness = new JComboBox();
        labelSeparator = new JLabel();
        panelSeparator = new JPanel();
        textFieldSeparator = new JTextField();
        labelMaxLength = new JLabel();
        panelMaxFieldsLength = new JPanel();
        spinnerMaxFieldsLength = new JSpinner();
        panelOriginalFields = new JPanel();
        checkBoxFieldOriginalGuid = new JCheckBox();
        checkBoxFieldOriginalDocIds = new JCheckBox();
        panelNewItemset2 = new CustomJPanel();
        checkBoxDummy = new JCheckBox();
        labelDummy = new JLabel();
        labelCSVFile = new JLabel();
        textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "6*(default, $lgap), 3*(default, $pgap), 2*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        //---- textFieldSearchScope ----
        textFieldSearchScope.setEnabled(false);
        add(textFieldSearchScope, CC.xy(3, 1));

        //---- labelUpdateItemsScope ----
        labelUpdateItemsScope.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelUpdateItemsScope.text"));
        add(labelUpdateItemsScope, CC.xy(1, 3));

        //---- textFieldUpdateItemsScope ----
        textFieldUpdateItemsScope.setText("has-production-set:1");
        textFieldUpdateItemsScope.setEnabled(false);
        add(textFieldUpdateItemsScope, CC.xy(3, 3));

        //---- labelIdentifyDuplicateItems ----
        labelIdentifyDuplicateItems.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelIdentifyDuplicateItems.text"));
        add(labelIdentifyDuplicateItems, CC.xy(1, 5));

        //---- comboBoxFindDuplicateItems ----
        comboBoxFindDuplicateItems.setEnabled(false);
        add(comboBoxFindDuplicateItems, CC.xy(3, 5));

        //---- labelIdentifyDuplicatesMethod ----
        labelIdentifyDuplicatesMethod.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelIdentifyDuplicatesMethod.text"));
        add(labelIdentifyDuplicatesMethod, CC.xy(1, 7));

        //---- comboBoxFindDuplicatesMethod ----
        comboBoxFindDuplicatesMethod.setEnabled(false);
        add(comboBoxFindDuplicatesMethod, CC.xy(3, 7));

        //---- labelResultsInclusiveness ----
        labelResultsInclusiveness.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelResultsInclusiveness.text"));
        add(labelResultsInclusiveness, CC.xy(1, 9));

        //---- comboBoxResultsInclusiveness ----
        comboBoxResultsInclusiveness.addActionListener(e -> comboBoxResultsInclusivenessActionPerformed(e));
        add(comboBoxResultsInclusiveness, CC.xy(3, 9));

        //---- labelSeparator ----
        labelSeparator.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelSeparator.text"));
        add(labelSeparator, CC.xy(1, 11));

        //======== panelSeparator ========
        {
            // The separator column is at least 15 dlu wide, so short separators such as a single
            // character still get a usable field.
            panelSeparator.setLayout(new FormLayout(
                    "[15dlu,min], $lcgap, default",
                    "default"));
            panelSeparator.add(textFieldSeparator, CC.xy(1, 1));
        }
        add(panelSeparator, CC.xy(3, 11));

        //---- labelMaxLength ----
        labelMaxLength.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelMaxLength.text"));
        add(labelMaxLength, CC.xy(1, 13));

        //======== panelMaxFieldsLength ========
        {
            // Gives the spinner a fixed 45 dlu width. The spinner is disabled, and updateUi never
            // sets its value.
            panelMaxFieldsLength.setLayout(new FormLayout(
                    "45dlu, $lcgap, default",
                    "default"));

            //---- spinnerMaxFieldsLength ----
            spinnerMaxFieldsLength.setEnabled(false);
            panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xy(1, 1));
        }
        add(panelMaxFieldsLength, CC.xy(3, 13));

        //======== panelOriginalFields ========
        {
            panelOriginalFields.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateCustodiansFieldPanel.panelOriginalFields.border")));
            panelOriginalFields.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default)",
                    "2*(default, $lgap), default"));

            //---- checkBoxFieldOriginalGuid ----
            checkBoxFieldOriginalGuid.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.checkBoxFieldOriginalGuid.text"));
            // Disabled and always selected, so the GUID option is shown as always on; only the
            // DocIds checkbox is wired to the operation.
            checkBoxFieldOriginalGuid.setEnabled(false);
            checkBoxFieldOriginalGuid.setSelected(true);
            panelOriginalFields.add(checkBoxFieldOriginalGuid, CC.xy(3, 1));

            //---- checkBoxFieldOriginalDocIds ----
            checkBoxFieldOriginalDocIds.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.checkBoxFieldOriginalDocIds.text"));
            checkBoxFieldOriginalDocIds.addActionListener(e -> checkBoxFieldOriginalDocIdsActionPerformed(e));
            panelOriginalFields.add(checkBoxFieldOriginalDocIds, CC.xy(3, 3));
        }
        // xywh spans columns 1–3, so the titled group uses the full width of row 15 instead of one
        // cell.
        add(panelOriginalFields, CC.xywh(1, 15, 3, 1));

        //======== panelNewItemset2 ========
        {
            panelNewItemset2.setBorder(new TitledBorder(bundle.getString("GenerateDuplicateCustodiansFieldPanel.panelNewItemset2.border")));
            // Columns expand to 11: 1dlu edges at 1 and 11, label at 3, growing path field at 7,
            // button at 9. Rows expand to 8, and rows 3 and 4 are fixed at 0dlu, so the dummy
            // checkbox and label placed on row 3 get zero height.
            panelNewItemset2.setLayout(new FormLayout(
                    "1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
                    "1dlu, $lgap, 2*(0dlu), default, $lgap, 4dlu, 1dlu"));

            //---- checkBoxDummy ----
            checkBoxDummy.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.checkBoxDummy.text"));
            checkBoxDummy.setFocusable(false);
            checkBoxDummy.setEnabled(false);
            panelNewItemset2.add(checkBoxDummy, CC.xy(3, 3));

            //---- labelDummy ----
            labelDummy.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelDummy.text"));
            labelDummy.setFocusable(false);
            panelNewItemset2.add(labelDummy, CC.xy(5, 3));

            //---- labelCSVFile ----
            labelCSVFile.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelCSVFile.text"));
            panelNewItemset2.add(labelCSVFile, CC.xy(3, 5));

            //---- textFieldCsvFilePath ----
            textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
            panelNewItemset2.add(textFieldCsvFilePath, CC.xy(7, 5));

            //---- buttonBrowse ----
            buttonBrowse.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.buttonBrowse.text"));
            buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            panelNewItemset2.add(buttonBrowse, CC.xy(9, 5));
        }
        // Row 19, after the empty row 17 that follows the original-fields group.
        add(panelNewItemset2, CC.xywh(1, 19, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("GenerateDuplicateCustodiansFieldPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_metadata_export_file}");
            // Read-only and borderless, so the token looks like label text. OR-ing Font.BOLD into
            // the current style keeps any italic already set.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Last row 23, spanning all three columns, with the growing middle column holding the
        // token.
        add(panelQuery, CC.xywh(1, 23, 3, 1));
    }
}
