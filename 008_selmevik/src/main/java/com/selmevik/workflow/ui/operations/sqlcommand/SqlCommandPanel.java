/*
 * Edits a SqlCommandOperation: platform, server, port, encryption, instance, domain, username,
 * password, database and a SQL query typed into a syntax-highlighting editor. Each control has a
 * handler that, unless suspended or while workflowDesignerForm is null, compares the control's
 * value with the matching operation field and, when they differ, stores it, sets
 * modifiedSinceWorkflowSaved and refreshes the designer's operation list. updateUi runs the other
 * way, copying every field into its control, and the compare step keeps that copy from marking the
 * operation modified. updateEnabled ties the instance, domain and encryption controls to the
 * selected platform and reruns when the platform changes.
 */
package com.selmevik.workflow.ui.operations.sqlcommand;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.SqlCommandOperation;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Editor panel for the SqlCommandOperation.
 */
public class SqlCommandPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlCommandPanel.class);

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The handlers call equals on these fields, so the operation's string and enum fields must be
     * non-null.
     */
    private SqlCommandOperation operation;

    /**
     * Order matters: components are built first, then listeners and editor options, then the enum
     * models, and updateUi last, since selecting the operation's platform and encryption needs the
     * combo models filled.
     */
    public SqlCommandPanel(SqlCommandOperation operation) {
        this.operation = operation;

        initComponents();

        // Dark mode
        DarkModeUtils.setComponentBackground(textAreaSql);

        // All seven text controls get their own handler following the same compare, store, flag,
        // refresh pattern.
        JTextComponentChangeListener.addChangeListener(textFieldServerName, e -> textFieldServerNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldInstance, e -> textFieldInstanceChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDomain, e -> textFieldDomainChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDatabase, e -> textFieldDatabaseChanged());
        JTextComponentChangeListener.addChangeListener(textAreaSql, e -> textAreaSqlChanged());

        // Editor display: code folding, tab guide lines, tab width of 4, visible whitespace,
        // left-to-right text and SQL highlighting.
        textAreaSql.setCodeFoldingEnabled(true);
        textAreaSql.setPaintTabLines(true);
        textAreaSql.setTabSize(4);
        textAreaSql.setWhitespaceVisible(true);
        textAreaSql.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        textAreaSql.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);

        // The combos list every enum constant, so each selection is a SqlPlatform or SqlEncryption
        // object that the handlers cast back.
        comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<>(SqlPlatform.values()));
        comboBoxEncryption.setModel(new DefaultComboBoxModel<>(SqlEncryption.values()));
        ((DefaultFormatter) ((JFormattedTextField) spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        updateUi();
    }

    /**
     * Example: sqlQuery holds "SELECT 1" and the user adds ";", so the text differs, is stored,
     * the flag is set and the list refreshes; a later updateUi writing "SELECT 1;" back finds them
     * equal and does nothing.
     */
    private void textAreaSqlChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.sqlQuery.equals(textAreaSql.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlQuery = textAreaSql.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldDatabaseChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.databaseName.equals(textFieldDatabase.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.databaseName = textFieldDatabase.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldPasswordChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.password.equals(textFieldPassword.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.password = textFieldPassword.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldUsernameChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.username.equals(textFieldUsername.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.username = textFieldUsername.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldDomainChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.domain.equals(textFieldDomain.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.domain = textFieldDomain.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldInstanceChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.instance.equals(textFieldInstance.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.instance = textFieldInstance.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The control and field names differ here (server name versus sqlServerName), so any rename
     * must keep this handler and updateUi in step.
     */
    void textFieldServerNameChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.sqlServerName.equals(textFieldServerName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlServerName = textFieldServerName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * updateEnabled runs first so the enabled states match operation.sqlPlatform before values are
     * shown. Each setter may fire its control's handler, which stops at the equality check because
     * the control now holds the stored value.
     */
    @Override
    public void updateUi() {
        updateEnabled();
        textFieldServerName.setText(operation.sqlServerName);
        textFieldInstance.setText(operation.instance);
        textFieldDomain.setText(operation.domain);
        textFieldUsername.setText(operation.username);
        textFieldPassword.setText(operation.password);
        textFieldDatabase.setText(operation.databaseName);
        textAreaSql.setText(operation.sqlQuery);
        comboBoxSqlPlatform.setSelectedItem(operation.sqlPlatform);
        comboBoxEncryption.setSelectedItem(operation.sqlEncryption);
        // The spinner's change event, if any, finds operation.port already equal to the new value.
        spinnerPort.setValue(operation.port);
    }

    /**
     * The spinner's value is unboxed to int before comparing. Example: port 5000 stored, the user
     * types 5001, so 5001 is stored and the operation flagged.
     */
    private void spinnerPortStateChanged(ChangeEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null && operation.port != (int) spinnerPort.getValue()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.port = (int) spinnerPort.getValue();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
        // The selection is read before the suspended check, but it is used only when not
        // suspended.
        SqlPlatform sqlLanguageSelectedItem = (SqlPlatform) comboBoxSqlPlatform.getSelectedItem();
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlPlatform = sqlLanguageSelectedItem;
                // Runs after the new platform is stored, so instance, domain and encryption follow
                // it before the list view refreshes.
                updateEnabled();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Instance and domain are enabled for every platform whose database type is MICROSOFT_SQL, but
     * encryption only for the one constant MICROSOFT_SQL_SERVER, so a platform can enable the
     * first two without the third. Disabling a control leaves its value in the operation
     * unchanged.
     */
    private void updateEnabled() {
        boolean isMicrosoftSqlServer = operation.sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL;
        textFieldInstance.setEnabled(isMicrosoftSqlServer);
        textFieldDomain.setEnabled(isMicrosoftSqlServer);
        comboBoxEncryption.setEnabled(operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER);
    }

    /**
     * Stores sqlEncryption under the same compare-then-write rule; updateEnabled here yields the
     * same states as before, since they depend only on the platform.
     */
    private void comboBoxEncryptionActionPerformed(ActionEvent e) {
        SqlEncryption sqlEncryption = (SqlEncryption) comboBoxEncryption.getSelectedItem();
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.sqlEncryption.equals(sqlEncryption)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sqlEncryption = sqlEncryption;
                updateEnabled();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds every component; the fields stay null until assigned here, so the constructor calls
     * this before wiring listeners.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSqlPlatform = new JLabel();
        comboBoxSqlPlatform = new JComboBox();
        textFieldServerName = new JTextPaneWithParameterHighlight();
        spinnerPort = new JSpinner();
        textFieldInstance = new JTextPaneWithParameterHighlight();
        textFieldDomain = new JTextPaneWithParameterHighlight();
        textFieldUsername = new JTextPaneWithParameterHighlight();
        textFieldPassword = new JTextPaneWithParameterHighlight();
        labelServerName = new JLabel();
        labelPort = new JLabel();
        labelEncryption = new JLabel();
        comboBoxEncryption = new JComboBox();
        labelInstance = new JLabel();
        labelDomain = new JLabel();
        labelUsername = new JLabel();
        labelPassword = new JLabel();
        labelDatabase = new JLabel();
        textFieldDatabase = new JTextPaneWithParameterHighlight();
        labelSqlQuery = new JLabel();
        scrollPaneSqlQuery = new JScrollPane();
        textAreaSql = new RSyntaxTextArea();

        //======== this ========
        setLayout(new FormLayout(
            "64dlu, $lcgap, [50dlu,min], $lcgap, 233dlu:grow, $lcgap, 2dlu",
            "10*(default, $lgap), 153dlu"));

        //---- labelSqlPlatform ----
        labelSqlPlatform.setText(bundle.getString("SqlCommandPanel.labelSqlPlatform.text"));
        // Labels go in the 64dlu column 1, combos and the spinner in the narrow column 3, and text
        // fields span columns 3 to 5 into the growing column; ten default rows alternate with
        // gaps, then one 153dlu row ends the form.
        add(labelSqlPlatform, CC.xy(1, 1));

        //---- comboBoxSqlPlatform ----
        comboBoxSqlPlatform.addActionListener(e -> comboBoxSqlPlatformActionPerformed(e));
        // The platform combo takes only the narrow column 3, not the full field width.
        add(comboBoxSqlPlatform, CC.xy(3, 1));

        //---- textFieldServerName ----
        add(textFieldServerName, CC.xywh(3, 3, 3, 1));

        //---- spinnerPort ----
        spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
        add(spinnerPort, CC.xy(3, 5));

        //---- textFieldInstance ----
        add(textFieldInstance, CC.xywh(3, 9, 3, 1));

        //---- textFieldDomain ----
        add(textFieldDomain, CC.xywh(3, 11, 3, 1));

        //---- textFieldUsername ----
        add(textFieldUsername, CC.xywh(3, 13, 3, 1));

        //---- textFieldPassword ----
        add(textFieldPassword, CC.xywh(3, 15, 3, 1));

        //---- labelServerName ----
        labelServerName.setText(bundle.getString("SqlCommandPanel.labelServerName.text"));
        add(labelServerName, CC.xy(1, 3));

        //---- labelPort ----
        labelPort.setText(bundle.getString("SqlCommandPanel.labelPort.text"));
        add(labelPort, CC.xy(1, 5));

        //---- labelEncryption ----
        labelEncryption.setText("Encryption");
        // Encryption gets row 7, between the port and instance rows.
        add(labelEncryption, CC.xy(1, 7));

        //---- comboBoxEncryption ----
        comboBoxEncryption.addActionListener(e -> comboBoxEncryptionActionPerformed(e));
        add(comboBoxEncryption, CC.xy(3, 7));

        //---- labelInstance ----
        labelInstance.setText(bundle.getString("SqlCommandPanel.labelInstance.text"));
        add(labelInstance, CC.xy(1, 9));

        //---- labelDomain ----
        labelDomain.setText(bundle.getString("SqlCommandPanel.labelDomain.text"));
        add(labelDomain, CC.xy(1, 11));

        //---- labelUsername ----
        labelUsername.setText(bundle.getString("SqlCommandPanel.labelUsername.text"));
        add(labelUsername, CC.xy(1, 13));

        //---- labelPassword ----
        labelPassword.setText(bundle.getString("SqlCommandPanel.labelPassword.text"));
        add(labelPassword, CC.xy(1, 15));

        //---- labelDatabase ----
        labelDatabase.setText(bundle.getString("SqlCommandPanel.labelDatabase.text"));
        add(labelDatabase, CC.xy(1, 17));

        //---- textFieldDatabase ----
        add(textFieldDatabase, CC.xywh(3, 17, 3, 1));

        //---- labelSqlQuery ----
        labelSqlQuery.setText(bundle.getString("SqlCommandPanel.labelSqlQuery.text"));
        add(labelSqlQuery, CC.xy(1, 19));

        //======== scrollPaneSqlQuery ========
        {
            scrollPaneSqlQuery.setViewportView(textAreaSql);
        }
        // Spanning rows 19 to 21 puts the editor into the final 153dlu row, which gives it its
        // height; its column span matches the text fields.
        add(scrollPaneSqlQuery, CC.xywh(3, 19, 3, 3));
    }

    private JLabel labelSqlPlatform;
    /**
     * Raw combo types; their items are enum constants set in the constructor and cast back in the
     * handlers.
     */
    private JComboBox comboBoxSqlPlatform;
    private JTextPaneWithParameterHighlight textFieldServerName;
    private JSpinner spinnerPort;
    private JTextPaneWithParameterHighlight textFieldInstance;
    private JTextPaneWithParameterHighlight textFieldDomain;
    private JTextPaneWithParameterHighlight textFieldUsername;
    private JTextPaneWithParameterHighlight textFieldPassword;
    private JLabel labelServerName;
    private JLabel labelPort;
    private JLabel labelEncryption;
    private JComboBox comboBoxEncryption;
    private JLabel labelInstance;
    private JLabel labelDomain;
    private JLabel labelUsername;
    private JLabel labelPassword;
    private JLabel labelDatabase;
    private JTextPaneWithParameterHighlight textFieldDatabase;
    private JLabel labelSqlQuery;
    private JScrollPane scrollPaneSqlQuery;
    /**
     * Configured in the constructor (folding, tabs, SQL style) rather than in initComponents.
     */
    private RSyntaxTextArea textAreaSql;
}
