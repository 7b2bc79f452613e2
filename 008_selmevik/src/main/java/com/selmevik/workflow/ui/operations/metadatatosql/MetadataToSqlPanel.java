/*
 * Builds a Swing form for editing a MetadataToSqlOperation and keeps the form and the operation's
 * public fields in step in both directions. updateUi copies every setting from the operation into
 * the widgets, after reloading the metadata profile list from the Nuix case and setting which
 * connection fields are enabled. Each widget listener copies its value back only when it differs
 * from the stored one. It then marks the operation as modified since the workflow was saved and
 * asks the inherited workflowDesignerForm to refresh its operation list. The SQL platform choice
 * decides whether instance, domain and encryption can be edited.
 */
package com.selmevik.workflow.ui.operations.metadatatosql;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * Panel bound to one operation for its lifetime; the handlers write into that operation object
 * directly rather than into a copy held by the panel.
 */
public class MetadataToSqlPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataToSqlPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Edited in place: all handlers assign to its fields and updateUi reads from them, so it must
     * not be null, and its string fields are compared with equals, which needs them to be
     * non-null.
     */
    private MetadataToSqlOperation operation;
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMetadataProfile;
    /**
     * Holds profile names as plain strings, including a saved name that updateUi appends when the
     * operation's profile is not among the case's profiles.
     */
    private JComboBox comboBoxMetadataProfile;
    private JLabel labelSqlPlatform;
    private JComboBox<SqlPlatform> comboBoxSqlPlatform;
    private JLabel labelServerName;
    private JTextPaneWithParameterHighlight textFieldServerName;
    private JLabel labelPort;
    private JSpinner spinnerPort;
    private JLabel labelEncryption;
    private JComboBox<SqlEncryption> comboBoxEncryption;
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
    private JLabel labelTable;
    private JTextPaneWithParameterHighlight textFieldTable;
    private JCheckBox checkBoxCreateTable;

    public MetadataToSqlPanel(MetadataToSqlOperation operation) {
        this.operation = operation;
        // Widgets must exist before the listeners below are attached and before updateUi reads
        // values into them.
        initComponents();

        // Each text pane gets a change listener that routes to its matching handler; the handlers
        // themselves ignore changes that leave the operation's value the same.
        JTextComponentChangeListener.addChangeListener(this.textFieldServerName, e -> textFieldServerNameChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldInstance, e -> textFieldInstanceChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldDomain, e -> textFieldDomainChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldPassword, e -> textFieldPasswordChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldDatabase, e -> textFieldDatabaseChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldTable, e -> textFieldTableChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldScope, e -> textFieldScopeChanged());

        // The enum models are installed before updateUi so that setSelectedItem on these combo
        // boxes can find the operation's platform and encryption values.
        this.comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<>(SqlPlatform.values()));
        this.comboBoxEncryption.setModel(new DefaultComboBoxModel<>(SqlEncryption.values()));
        ((DefaultFormatter) ((JFormattedTextField) this.spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        // Fills every widget from the operation once the models and listeners are in place.
        this.updateUi();
    }

    /**
     * Rebuilds the profile combo box from the names Nuix reports for the execution context's case
     * and utilities, sorted with CaseInsensitiveComparator. Any exception, including a
     * NullPointerException from a null execution context, is logged as a warning. Because setModel
     * is reached only after the list is complete, a failure leaves the previous model in place.
     */
    public void updateMetadataProfiles() {
        try {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>();
            List<String> metadataProfilesNames = new ArrayList<>();
            ExecutionContext executionContext = operation.getExecutionContext();
            // Logs the context's toString at info level on every refresh, which includes each
            // updateUi call.
            LOGGER.info("Execution context: " + executionContext);
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }
            // The whole model is swapped at once rather than edited item by item.
            this.comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    void textFieldTableChanged() {
        // Same guard in every handler. It skips while the inherited suspended flag is set or no
        // designer form is attached. It also skips when the text equals the stored value, so
        // re-setting a field to the value it already has does not mark the workflow as modified.
        if (!suspended && workflowDesignerForm != null && !operation.tableName.equals(this.textFieldTable.getText())) {
            // The flag is set first, then the value, then the designer refresh runs, so the list
            // view is updated after both the new value and the modified state are in place.
            operation.modifiedSinceWorkflowSaved = true;
            operation.tableName = this.textFieldTable.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldDatabaseChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.databaseName.equals(this.textFieldDatabase.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.databaseName = this.textFieldDatabase.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldPasswordChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.password.equals(this.textFieldPassword.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.password = this.textFieldPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.username.equals(this.textFieldUsername.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.username = this.textFieldUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldDomainChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.domain.equals(this.textFieldDomain.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.domain = this.textFieldDomain.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldInstanceChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.instance.equals(this.textFieldInstance.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.instance = this.textFieldInstance.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldServerNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.sqlServerName.equals(this.textFieldServerName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sqlServerName = this.textFieldServerName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(this.textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = this.textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi() {
        // Profiles are reloaded first so the membership check below runs against the current
        // case's list. updateEnabled runs before the values are copied so the enabled state
        // follows the stored platform.
        updateMetadataProfiles();
        updateEnabled();
        // Setting text may trigger the change listeners; their equality guard finds the operation
        // already holds the same value and does nothing.
        this.textFieldScope.setText(operation.scope);
        this.textFieldServerName.setText(operation.sqlServerName);
        this.textFieldInstance.setText(operation.instance);
        this.textFieldDomain.setText(operation.domain);
        this.textFieldUsername.setText(operation.username);
        this.textFieldPassword.setText(operation.password);
        this.textFieldDatabase.setText(operation.databaseName);
        this.textFieldTable.setText(operation.tableName);
        this.checkBoxCreateTable.setSelected(operation.createTableIfNotExists);
        // JComboBox.setSelectedItem can fire an action event that reaches the handlers. They find
        // the selection already equals the operation's value and return without marking a change.
        this.comboBoxSqlPlatform.setSelectedItem(operation.sqlPlatform);
        this.comboBoxEncryption.setSelectedItem(operation.sqlEncryption);
        try {
            // Linear scan comparing the saved profile name against each entry's toString. Example:
            // a saved name "Review" with the list ["Default","Export"] finds no match, so "Review"
            // is logged as missing and appended as a third entry. The stored choice then stays
            // visible and selected instead of the box showing a different profile.
            Boolean currentItemInList = false;
            for (int i = 0; i < this.comboBoxMetadataProfile.getModel().getSize(); i++) {
                if (operation.metadataProfile.equals(this.comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }
            if (!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                this.comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }
            this.comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        } catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }
        // Autoboxed into the spinner's number model; a changed value fires
        // spinnerPortStateChanged, which finds the port already equal and does nothing.
        this.spinnerPort.setValue(operation.port);
    }

    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        // Compares by toString because the combo box holds strings; the stored name is replaced
        // with the selected entry's text.
        if (!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(this.comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = this.comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void spinnerPortStateChanged(ChangeEvent e) {
        // Casting getValue to int unboxes the Integer held by the default number model. Because
        // the comparison uses primitives, equal ports held in different Integer objects count as
        // unchanged.
        if (!suspended && workflowDesignerForm != null && operation.port != (int) this.spinnerPort.getValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.port = (int) this.spinnerPort.getValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxCreateTableActionPerformed(ActionEvent e) {
        // Both sides are primitive booleans, so != compares the values directly.
        if (!suspended && workflowDesignerForm != null && operation.createTableIfNotExists != this.checkBoxCreateTable.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createTableIfNotExists = this.checkBoxCreateTable.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
        // The selected item is read once before the guard because both the comparison and the
        // assignment use it.
        SqlPlatform sqlLanguageSelectedItem = (SqlPlatform) this.comboBoxSqlPlatform.getSelectedItem();
        if (!suspended && workflowDesignerForm != null && !operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sqlPlatform = sqlLanguageSelectedItem;
            // Re-evaluated right after the platform changes so the instance, domain and encryption
            // widgets are enabled or disabled at once.
            updateEnabled();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void updateEnabled() {
        // Instance and domain depend on the platform's database type, so any platform whose type
        // is MICROSOFT_SQL enables them. Encryption is enabled only for the single
        // MICROSOFT_SQL_SERVER platform. Example: a platform with type MICROSOFT_SQL that is not
        // MICROSOFT_SQL_SERVER enables instance and domain but leaves encryption disabled.
        boolean isMicrosoftSqlServer = this.operation.sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL;
        this.textFieldInstance.setEnabled(isMicrosoftSqlServer);
        this.textFieldDomain.setEnabled(isMicrosoftSqlServer);
        this.comboBoxEncryption.setEnabled(this.operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER);
    }

    private void comboBoxEncryptionActionPerformed(ActionEvent e) {
        SqlEncryption sqlEncryption = (SqlEncryption) this.comboBoxEncryption.getSelectedItem();
        if (!suspended && workflowDesignerForm != null && !operation.sqlEncryption.equals(sqlEncryption)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sqlEncryption = sqlEncryption;
            updateEnabled();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Creates every widget, then lays them out on a JGoodies FormLayout grid. Label texts come
     * from the WorkflowUiText resource bundle. ResourceBundle.getString throws
     * MissingResourceException when a key is absent, so a missing entry stops construction of the
     * panel.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        this.labelScope = new JLabel();
        this.textFieldScope = new JTextPaneWithParameterHighlight();
        this.labelMetadataProfile = new JLabel();
        this.comboBoxMetadataProfile = new JComboBox<>();
        this.labelSqlPlatform = new JLabel();
        this.comboBoxSqlPlatform = new JComboBox<>();
        this.labelServerName = new JLabel();
        this.textFieldServerName = new JTextPaneWithParameterHighlight();
        this.labelPort = new JLabel();
        this.spinnerPort = new JSpinner();
        this.labelEncryption = new JLabel();
        this.comboBoxEncryption = new JComboBox<>();
        this.labelInstance = new JLabel();
        this.textFieldInstance = new JTextPaneWithParameterHighlight();
        this.labelDomain = new JLabel();
        this.textFieldDomain = new JTextPaneWithParameterHighlight();
        this.labelUsername = new JLabel();
        this.textFieldUsername = new JTextPaneWithParameterHighlight();
        this.labelPassword = new JLabel();
        this.textFieldPassword = new JTextPaneWithParameterHighlight();
        this.labelDatabase = new JLabel();
        this.textFieldDatabase = new JTextPaneWithParameterHighlight();
        this.labelTable = new JLabel();
        this.textFieldTable = new JTextPaneWithParameterHighlight();
        this.checkBoxCreateTable = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, [50dlu,default], $lcgap, default:grow, $lcgap, default",
                "6*(default, $lgap), default, $nlgap, 6*(default, $lgap), default"));

        //---- labelScope ----
        this.labelScope.setText(bundle.getString("MetadataExportPanel.labelScope.text"));
        // Column 1 holds labels, column 3 is at least 50 dialog units wide, column 5 takes the
        // spare width, and columns 2, 4 and 6 are gaps. Odd rows hold widgets and even rows are
        // gaps, with row 14 a narrow gap, so row 13 (instance) sits closer to row 15 (domain).
        add(this.labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        this.textFieldScope.setText("flag:audited has-production-set:0");
        // The sample query is only an initial value; updateUi in the constructor replaces it with
        // the operation's scope. It spans columns 3 to 7, the full width after the label.
        add(this.textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelMetadataProfile ----
        this.labelMetadataProfile.setText(bundle.getString("MetadataExportPanel.labelMetadataProfile.text"));
        add(this.labelMetadataProfile, CC.xy(1, 3));

        //---- comboBoxMetadataProfile ----
        this.comboBoxMetadataProfile.addActionListener(this::comboBoxMetadataProfileActionPerformed);
        // Combo boxes and the spinner occupy only column 3, so they keep a width of at least 50
        // dialog units rather than stretching with the panel.
        add(this.comboBoxMetadataProfile, CC.xy(3, 3));

        //---- labelSqlPlatform ----
        this.labelSqlPlatform.setText(bundle.getString("MetadataExportPanel.labelSqlPlatform.text"));
        add(this.labelSqlPlatform, CC.xy(1, 5));

        //---- comboBoxSqlPlatform ----
        this.comboBoxSqlPlatform.addActionListener(this::comboBoxSqlPlatformActionPerformed);
        add(this.comboBoxSqlPlatform, CC.xy(3, 5));

        //---- labelServerName ----
        this.labelServerName.setText(bundle.getString("MetadataExportPanel.labelServerName.text"));
        add(this.labelServerName, CC.xy(1, 7));
        // Text fields span columns 3 to 5, so they widen with the panel through the growing column
        // 5.
        add(this.textFieldServerName, CC.xywh(3, 7, 3, 1));

        //---- labelPort ----
        this.labelPort.setText(bundle.getString("MetadataExportPanel.labelPort.text"));
        add(this.labelPort, CC.xy(1, 9));

        //---- spinnerPort ----
        this.spinnerPort.addChangeListener(this::spinnerPortStateChanged);
        add(this.spinnerPort, CC.xy(3, 9));

        //---- labelEncryption ----
        this.labelEncryption.setText("Encryption");
        add(this.labelEncryption, CC.xy(1, 11));

        //---- comboBoxEncryption ----
        this.comboBoxEncryption.addActionListener(this::comboBoxEncryptionActionPerformed);
        add(this.comboBoxEncryption, CC.xy(3, 11));

        //---- labelInstance ----
        this.labelInstance.setText(bundle.getString("MetadataExportPanel.labelInstance.text"));
        add(this.labelInstance, CC.xy(1, 13));
        add(this.textFieldInstance, CC.xywh(3, 13, 3, 1));

        //---- labelDomain ----
        this.labelDomain.setText(bundle.getString("MetadataExportPanel.labelDomain.text"));
        add(this.labelDomain, CC.xy(1, 15));
        add(this.textFieldDomain, CC.xywh(3, 15, 3, 1));

        //---- labelUsername ----
        this.labelUsername.setText(bundle.getString("MetadataExportPanel.labelUsername.text"));
        add(this.labelUsername, CC.xy(1, 17));
        add(this.textFieldUsername, CC.xywh(3, 17, 3, 1));

        //---- labelPassword ----
        this.labelPassword.setText(bundle.getString("MetadataExportPanel.labelPassword.text"));
        add(this.labelPassword, CC.xy(1, 19));
        add(this.textFieldPassword, CC.xywh(3, 19, 3, 1));

        //---- labelDatabase ----
        this.labelDatabase.setText(bundle.getString("MetadataExportPanel.labelDatabase.text"));
        add(this.labelDatabase, CC.xy(1, 21));
        add(this.textFieldDatabase, CC.xywh(3, 21, 3, 1));

        //---- labelTable ----
        this.labelTable.setText(bundle.getString("MetadataExportPanel.labelTable.text"));
        add(this.labelTable, CC.xy(1, 23));
        add(this.textFieldTable, CC.xywh(3, 23, 3, 1));

        //---- checkBoxCreateTable ----
        this.checkBoxCreateTable.setText(bundle.getString("MetadataExportPanel.checkBoxCreateTable.text"));
        this.checkBoxCreateTable.addActionListener(this::checkBoxCreateTableActionPerformed);
        // Spans columns 1 to 5 and starts under the labels, since the check box carries its own
        // text and has no separate label.
        add(this.checkBoxCreateTable, CC.xywh(1, 25, 5, 1));
    }
}
