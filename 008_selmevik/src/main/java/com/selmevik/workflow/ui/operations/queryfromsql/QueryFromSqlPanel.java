/*
 * Edits one QueryFromSqlOperation in a Swing form: its connection settings, SQL text, port,
 * encryption, metadata match header and result outputs (CSV file and/or custom metadata). The
 * constructor builds the controls, attaches listeners, sets up the SQL editor and fills the enum
 * combo boxes. It then calls updateUi to copy the operation's values into the controls. Each
 * listener writes a control's value back to the operation only when suspended is false,
 * workflowDesignerForm is set and the value differs; it then sets modifiedSinceWorkflowSaved and
 * asks the designer form to refresh its list entry for the operation. updateEnabled switches the
 * instance, domain and encryption controls on or off to match the selected platform.
 */
package com.selmevik.workflow.ui.operations.queryfromsql;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflow.core.execution.options.general.MetadataMatchHeader;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class QueryFromSqlPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(QueryFromSqlPanel.class);
    /**
     * Supplies the localized texts for the Browse dialog from the "WorkflowText" bundle;
     * initComponents reads its labels from the separate "internationalization.WorkflowUiText"
     * bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The single operation this panel edits: updateUi reads from it and every change handler
     * writes into it.
     */
    private QueryFromSqlOperation operation;

    /**
     * Calls initComponents first, because every control that the following lines configure or
     * listen to is created there.
     */
    public QueryFromSqlPanel(QueryFromSqlOperation operation) {
        this.operation = operation;
        initComponents();
        DarkModeUtils.setComponentBackground(textAreaSql);

        // Routes each text change in these components to a handler that writes that one field back
        // to the operation.
        JTextComponentChangeListener.addChangeListener(textFieldServerName, event -> textFieldServerNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldInstance, event -> textFieldInstanceChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDomain, event -> textFieldDomainChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, event -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, event -> textFieldPasswordChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDatabase, event -> textFieldDatabaseChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, event -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, event -> textFieldCsvFilePathChanged());
        JTextComponentChangeListener.addChangeListener(textAreaSql, event -> textAreaSqlChanged());
        // Sets up the RSyntaxTextArea as a SQL editor: folding, tab guides, 4-column tabs, visible
        // whitespace and SQL highlighting through the "text/sql" style key.
        textAreaSql.setCodeFoldingEnabled(true);
        textAreaSql.setPaintTabLines(true);
        textAreaSql.setTabSize(4);
        textAreaSql.setWhitespaceVisible(true);
        textAreaSql.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        textAreaSql.setSyntaxEditingStyle("text/sql");

        // Each combo box lists every constant of its enum, so updateUi can select the operation's
        // stored value.
        comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<SqlPlatform>(SqlPlatform.values()));
        comboBoxEncryption.setModel(new DefaultComboBoxModel<SqlEncryption>(SqlEncryption.values()));
        comboBoxMetadataMatchHeader.setModel(new DefaultComboBoxModel<MetadataMatchHeader>(MetadataMatchHeader.values()));
        // Commit the port value on every valid keystroke so the change listener fires while typing
        ((DefaultFormatter) ((JFormattedTextField) spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        // Runs after the combo models are installed; a non-editable JComboBox ignores
        // setSelectedItem for an item not in its model, so calling this earlier would leave the
        // selections empty.
        updateUi();
    }

    /**
     * Template for every text handler below. The guard skips write-back while the panel is
     * suspended or not yet attached to a designer form. The equals check stops updateUi's own
     * setText, which fires this listener, from marking an unchanged operation as modified.
     */
    private void textAreaSqlChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.sqlQuery.equals(textAreaSql.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlQuery = textAreaSql.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the CSV output path. It also fires when
     * buttonBrowseActionPerformed puts a chosen file into the field, so a path picked in the
     * dialog reaches the operation this way.
     */
    void textFieldCsvFilePathChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.resultsCsvPath.equals(textFieldCsvFilePath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsCsvPath = textFieldCsvFilePath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the database name.
     */
    void textFieldDatabaseChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.databaseName.equals(textFieldDatabase.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.databaseName = textFieldDatabase.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the password, stored on the operation as the field's plain text.
     */
    void textFieldPasswordChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.password.equals(textFieldPassword.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.password = textFieldPassword.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the username.
     */
    void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.username.equals(textFieldUsername.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.username = textFieldUsername.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the domain; the field only accepts input while updateEnabled has
     * it enabled for a Microsoft SQL database type.
     */
    void textFieldDomainChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.domain.equals(textFieldDomain.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.domain = textFieldDomain.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the instance, which updateEnabled enables under the same
     * platform rule as the domain.
     */
    void textFieldInstanceChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.instance.equals(textFieldInstance.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.instance = textFieldInstance.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the server name.
     */
    void textFieldServerNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.sqlServerName.equals(textFieldServerName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlServerName = textFieldServerName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guarded write-back for the metadata scope text, which is enabled only while custom
     * metadata output is on.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Copies every operation value into its control. Each setText or setSelected here can fire its
     * change handler, and the handler finds the value equal and writes nothing.
     */
    @Override
    public void updateUi() {
        // Runs first so the instance, domain and encryption controls are already enabled or
        // disabled for the stored platform before their values are filled in.
        updateEnabled();
        textFieldScope.setText(operation.scope);
        textFieldServerName.setText(operation.sqlServerName);
        textFieldInstance.setText(operation.instance);
        textFieldDomain.setText(operation.domain);
        textFieldUsername.setText(operation.username);
        textFieldPassword.setText(operation.password);
        textFieldDatabase.setText(operation.databaseName);
        textAreaSql.setText(operation.sqlQuery);
        checkBoxSaveToCsv.setSelected(operation.resultsOutputCsv);
        checkBoxAssignAsCustomMetadata.setSelected(operation.resultsOutputCustomMetadata);
        // The append option and the scope field only make sense when results become custom
        // metadata, so both follow that flag.
        checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
        textFieldScope.setEnabled(operation.resultsOutputCustomMetadata);
        // The append checkbox's selection is loaded only when custom metadata output is on;
        // otherwise it keeps whatever selection it had before.
        if (operation.resultsOutputCustomMetadata == true) {
            checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);
        }
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
        textFieldCsvFilePath.setText(operation.resultsCsvPath);
        comboBoxSqlPlatform.setSelectedItem(operation.sqlPlatform);
        comboBoxEncryption.setSelectedItem(operation.sqlEncryption);
        comboBoxMetadataMatchHeader.setSelectedItem(operation.metadataMatchHeader);
        // Setting the spinner fires spinnerPortStateChanged, which finds the same port and makes
        // no change.
        spinnerPort.setValue(operation.port);
    }

    /**
     * Because the constructor makes the editor commit on every valid edit, this fires per
     * keystroke. Typing 1433 commits 1, 14, 143 and 1433 in turn, and each differing value is
     * written and refreshes the list view.
     */
    private void spinnerPortStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.port != ((Integer) spinnerPort.getValue()).intValue()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.port = (Integer) spinnerPort.getValue();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Writes the CSV output flag back under the usual guard and equality check.
     */
    private void checkBoxSaveToCsvActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.resultsOutputCsv != checkBoxSaveToCsv.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsOutputCsv = checkBoxSaveToCsv.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // The path field and Browse button follow the operation's flag, not the checkbox. While
        // the guard blocks the write, they therefore keep the stored setting.
        textFieldCsvFilePath.setEnabled(operation.resultsOutputCsv);
        buttonBrowse.setEnabled(operation.resultsOutputCsv);
    }

    /**
     * Opens a file chooser seeded with the current path text. JFileChooser walks up to the nearest
     * existing directory when that path is not one, so an unresolved path such as one holding
     * {CASE_FOLDER} still opens somewhere.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCsvFilePath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("QueryFromSqlOperation.SelectCSVOutputFile"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCsvFilePath.getText()));
        // showDialog labels the approve button with the localized Save text; cancelling or closing
        // the dialog leaves the path field unchanged.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the absolute path into the field fires textFieldCsvFilePathChanged, which
            // stores it on the operation.
            textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Writes the custom metadata flag back, then enables the scope field and the append checkbox
     * to match the operation's flag.
     */
    private void checkBoxAssignAsCustomMetadataActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.resultsOutputCustomMetadata != checkBoxAssignAsCustomMetadata.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultsOutputCustomMetadata = checkBoxAssignAsCustomMetadata.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        textFieldScope.setEnabled(operation.resultsOutputCustomMetadata);
        checkBoxAppendToPreviousMetadata.setEnabled(operation.resultsOutputCustomMetadata);
        // Reloads the append selection from the operation, since updateUi skips it while custom
        // metadata output is off and the checkbox may still show an old value.
        checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);
    }

    /**
     * Writes the append-to-previous-metadata choice back under the usual guard; the checkbox can
     * only be clicked while custom metadata output enables it.
     */
    private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxAppendToPreviousMetadata.isSelected() != operation.appendToPreviousMetadata) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.appendToPreviousMetadata = checkBoxAppendToPreviousMetadata.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Reads the selection before the guard and casts it to the enum, which is valid because the
     * constructor filled this combo with MetadataMatchHeader values.
     */
    private void comboBoxMetadataMatchHeaderActionPerformed(ActionEvent e) {
        MetadataMatchHeader matchedHeader = (MetadataMatchHeader) comboBoxMetadataMatchHeader.getSelectedItem();
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.metadataMatchHeader.equals(matchedHeader)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.metadataMatchHeader = matchedHeader;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

    }

    /**
     * Handles a platform change; the selection is a SqlPlatform because of the model installed in
     * the constructor.
     */
    private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
        SqlPlatform sqlLanguageSelectedItem = (SqlPlatform) comboBoxSqlPlatform.getSelectedItem();
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlPlatform = sqlLanguageSelectedItem;
                // Re-applies the enabled rules before the list refresh, so instance, domain and
                // encryption immediately follow the new platform.
                updateEnabled();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Instance and domain are enabled for any platform whose database type is MICROSOFT_SQL, but
     * encryption only for the exact MICROSOFT_SQL_SERVER platform. A different platform constant
     * with that database type therefore gets instance and domain but not encryption.
     */
    private void updateEnabled() {
        boolean isMicrosoftSqlServer = operation.sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL;
        textFieldInstance.setEnabled(isMicrosoftSqlServer);
        textFieldDomain.setEnabled(isMicrosoftSqlServer);
        comboBoxEncryption.setEnabled(operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER);
    }

    /**
     * Writes the chosen encryption back under the usual guard, then re-applies the platform-based
     * enabled rules.
     */
    private void comboBoxEncryptionActionPerformed(ActionEvent e) {
        SqlEncryption sqlEncryption = (SqlEncryption) comboBoxEncryption.getSelectedItem();
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.sqlEncryption.equals(sqlEncryption)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlEncryption = sqlEncryption;
                updateEnabled();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Creates every control, reads label texts from the WorkflowUiText bundle and places controls
     * in a FormLayout grid, registering the combo, spinner, checkbox and button listeners as it
     * goes. The text-change listeners are attached afterwards in the constructor.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelSqlPlatform = new JLabel();
        comboBoxSqlPlatform = new JComboBox<>();
        labelServerName = new JLabel();
        textFieldServerName = new JTextPaneWithParameterHighlight();
        labelPort = new JLabel();
        spinnerPort = new JSpinner();
        labelEncryption = new JLabel();
        comboBoxEncryption = new JComboBox<>();
        labelInstance = new JLabel();
        textFieldInstance = new JTextPaneWithParameterHighlight();
        labelDomain = new JLabel();
        textFieldDomain = new JTextPaneWithParameterHighlight();
        labelUsername = new JLabel();
        textFieldUsername = new JTextPaneWithParameterHighlight();
        labelPassword = new JLabel();
        textFieldPassword = new JTextPaneWithParameterHighlight();
        labelDatabase = new JLabel();
        textFieldDatabase = new JTextPaneWithParameterHighlight();
        labelMetadataMatchHeader = new JLabel();
        comboBoxMetadataMatchHeader = new JComboBox<>();
        labelFieldSqlQuery = new JLabel();
        scrollPane1 = new JScrollPane();
        textAreaSql = new RSyntaxTextArea();
        panelNewItemset2 = new CustomJPanel();
        checkBoxDummy = new JCheckBox();
        labelDummy = new JLabel();
        checkBoxSaveToCsv = new JCheckBox();
        textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxAssignAsCustomMetadata = new JCheckBox();
        checkBoxAppendToPreviousMetadata = new JCheckBox();
        CellConstraints cc = new CellConstraints();
        // Columns 1, 3, 5 and 7 hold controls, with $lcgap gaps at 2, 4 and 6. For rows:
        // 5*(default, $lgap) gives 1 to 10, then 11 default and 12 $nlgap, 6*(default, $lgap)
        // gives 13 to 24, 25 is a fixed 90dlu row, and 2*($lgap, default) gives 26 to 29. Controls
        // sit on the odd rows.
        setLayout(new FormLayout("91dlu, $lcgap, [86dlu,default], $lcgap, default:grow, $lcgap, default",
                "5*(default, $lgap), default, $nlgap, 6*(default, $lgap), 90dlu, 2*($lgap, default)"));
        labelScope.setText(bundle.getString("QueryFromSqlPanel.labelScope.text"));
        add(labelScope, cc.xy(1, 1));
        // Placeholder text only; the constructor's updateUi replaces it with the operation's
        // scope.
        textFieldScope.setText("flag:audited has-production-set:0");
        add(textFieldScope, cc.xywh(3, 1, 5, 1));
        labelSqlPlatform.setText(bundle.getString("QueryFromSqlPanel.labelSqlPlatform.text"));
        add(labelSqlPlatform, cc.xy(1, 3));
        comboBoxSqlPlatform.addActionListener( e -> comboBoxSqlPlatformActionPerformed(e));
        add(comboBoxSqlPlatform, cc.xy(3, 3));
        labelServerName.setText(bundle.getString("QueryFromSqlPanel.labelServerName.text"));
        add(labelServerName, cc.xy(1, 5));
        // Spans columns 3 to 5, so the text field takes the growing column 5 and stretches with
        // the panel width.
        add(textFieldServerName, cc.xywh(3, 5, 3, 1));
        labelPort.setText(bundle.getString("QueryFromSqlPanel.labelPort.text"));
        add(labelPort, cc.xy(1, 7));
        spinnerPort.addChangeListener( e -> spinnerPortStateChanged(e));
        add(spinnerPort, cc.xy(3, 7));
        labelEncryption.setText("Encryption");
        add(labelEncryption, cc.xy(1, 9));
        comboBoxEncryption.addActionListener( e -> comboBoxEncryptionActionPerformed(e));
        add(comboBoxEncryption, cc.xy(3, 9));
        labelInstance.setText(bundle.getString("QueryFromSqlPanel.labelInstance.text"));
        add(labelInstance, cc.xy(1, 11));
        add(textFieldInstance, cc.xywh(3, 11, 3, 1));
        labelDomain.setText(bundle.getString("QueryFromSqlPanel.labelDomain.text"));
        add(labelDomain, cc.xy(1, 13));
        add(textFieldDomain, cc.xywh(3, 13, 3, 1));
        labelUsername.setText(bundle.getString("QueryFromSqlPanel.labelUsername.text"));
        add(labelUsername, cc.xy(1, 15));
        add(textFieldUsername, cc.xywh(3, 15, 3, 1));
        labelPassword.setText(bundle.getString("QueryFromSqlPanel.labelPassword.text"));
        add(labelPassword, cc.xy(1, 17));
        add(textFieldPassword, cc.xywh(3, 17, 3, 1));
        labelDatabase.setText(bundle.getString("QueryFromSqlPanel.labelDatabase.text"));
        add(labelDatabase, cc.xy(1, 19));
        add(textFieldDatabase, cc.xywh(3, 19, 3, 1));
        labelMetadataMatchHeader.setText(bundle.getString("QueryFromSqlPanel.labelMetadataMatchHeader.text"));
        add(labelMetadataMatchHeader, cc.xy(1, 21));
        comboBoxMetadataMatchHeader.addActionListener( e -> comboBoxMetadataMatchHeaderActionPerformed(e));
        add(comboBoxMetadataMatchHeader, cc.xy(3, 21));
        labelFieldSqlQuery.setText(bundle.getString("QueryFromSqlPanel.labelFieldSqlQuery.text"));
        add(labelFieldSqlQuery, cc.xy(1, 23));
        scrollPane1.setViewportView(textAreaSql);
        // Spans columns 3 to 5 and rows 23 to 25, so the SQL editor's height is the default row 23
        // plus the 90dlu row 25 and the gap between them.
        add(scrollPane1, cc.xywh(3, 23, 3, 3));
        panelNewItemset2.setBorder(new TitledBorder(bundle.getString("QueryFromSqlPanel.panelNewItemset2.border")));
        // Inner columns are 1dlu edge, 3 and 5 default, 7 growing, 9 default, 1dlu edge at 11.
        // Inner rows are 1dlu, gap, two rows fixed at 0dlu (3 and 4), then default rows 5, 7 and 9
        // with gaps, then 4dlu and 1dlu.
        panelNewItemset2.setLayout(new FormLayout("1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
                "1dlu, $lgap, 2*(0dlu), 3*(default, $lgap), 4dlu, 1dlu"));
        // This disabled, unfocusable checkbox and the label below sit in inner row 3, which is
        // fixed at 0dlu, so they take no height.
        checkBoxDummy.setText("Item Names");
        checkBoxDummy.setFocusable(false);
        checkBoxDummy.setEnabled(false);
        panelNewItemset2.add(checkBoxDummy, cc.xy(3, 3));
        labelDummy.setText("Prefix:");
        labelDummy.setFocusable(false);
        panelNewItemset2.add(labelDummy, cc.xy(5, 3));
        checkBoxSaveToCsv.setText(bundle.getString("QueryFromSqlPanel.checkBoxSaveToCsv.text"));
        checkBoxSaveToCsv.addActionListener( e -> checkBoxSaveToCsvActionPerformed(e));
        panelNewItemset2.add(checkBoxSaveToCsv, cc.xy(3, 5));
        // Placeholder path only; updateUi overwrites it with the operation's resultsCsvPath.
        textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
        // Column 7 is the inner panel's growing column, so the path field widens while the
        // checkbox and Browse button keep their default widths.
        panelNewItemset2.add(textFieldCsvFilePath, cc.xy(7, 5));
        buttonBrowse.setText(bundle.getString("QueryFromSqlPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener( e -> buttonBrowseActionPerformed(e));
        panelNewItemset2.add(buttonBrowse, cc.xy(9, 5));
        checkBoxAssignAsCustomMetadata.setText(bundle.getString("QueryFromSqlPanel.checkBoxAssignAsCustomMetadata.text"));
        checkBoxAssignAsCustomMetadata.addActionListener( e -> checkBoxAssignAsCustomMetadataActionPerformed(e));
        // Spans inner columns 3 to 7, from the checkbox column through the growing column.
        panelNewItemset2.add(checkBoxAssignAsCustomMetadata, cc.xywh(3, 7, 5, 1));
        checkBoxAppendToPreviousMetadata.setText(bundle.getString("QueryFromSqlPanel.checkBoxAppendToPreviousMetadata.text"));
        checkBoxAppendToPreviousMetadata.addActionListener( e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
        panelNewItemset2.add(checkBoxAppendToPreviousMetadata, cc.xywh(3, 9, 5, 1));
        // The output options group goes in outer row 27, below the SQL editor, across columns 1 to
        // 5.
        add(panelNewItemset2, cc.xywh(1, 27, 5, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelSqlPlatform;
    /**
     * Declared without a type parameter, so getSelectedItem returns Object and each handler casts
     * it to the enum that the constructor's model supplies.
     */
    private JComboBox comboBoxSqlPlatform;
    private JLabel labelServerName;
    private JTextPaneWithParameterHighlight textFieldServerName;
    private JLabel labelPort;
    /**
     * Holds the port; its editor commits on each valid keystroke because of the formatter setting
     * in the constructor.
     */
    private JSpinner spinnerPort;
    private JLabel labelEncryption;
    private JComboBox comboBoxEncryption;
    private JLabel labelInstance;
    private JTextPaneWithParameterHighlight textFieldInstance;
    private JLabel labelDomain;
    private JTextPaneWithParameterHighlight textFieldDomain;
    private JLabel labelUsername;
    private JTextPaneWithParameterHighlight textFieldUsername;
    private JLabel labelPassword;
    private JTextPaneWithParameterHighlight textFieldPassword;
    private JLabel labelDatabase;
    private JTextPaneWithParameterHighlight textFieldDatabase;
    private JLabel labelMetadataMatchHeader;
    private JComboBox comboBoxMetadataMatchHeader;
    private JLabel labelFieldSqlQuery;
    private JScrollPane scrollPane1;
    /**
     * Edits operation.sqlQuery; set up for SQL in the constructor and shown inside scrollPane1.
     */
    private RSyntaxTextArea textAreaSql;
    /**
     * Bordered group for the result output options: CSV file path with Browse, and custom metadata
     * with its append option.
     */
    private CustomJPanel panelNewItemset2;
    private JCheckBox checkBoxDummy;
    private JLabel labelDummy;
    private JCheckBox checkBoxSaveToCsv;
    /**
     * Its text is the CSV path; enabled, like buttonBrowse, only while CSV output is on.
     */
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;
    private JCheckBox checkBoxAssignAsCustomMetadata;
    private JCheckBox checkBoxAppendToPreviousMetadata;
}
