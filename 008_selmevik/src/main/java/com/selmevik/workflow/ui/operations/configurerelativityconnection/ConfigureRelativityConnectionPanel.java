/*
 * Editor panel that shows the connection settings of one ConfigureRelativityConnectionOperation
 * and writes user edits straight back into that object's fields. The constructor builds the
 * widgets, wires listeners, fills the two drop-downs and then calls updateUi to copy the
 * operation's stored values into the widgets. Every change handler writes back only when the
 * inherited suspended flag is off, a workflowDesignerForm is attached and the widget value differs
 * from the stored one. It then sets modifiedSinceWorkflowSaved and asks the designer form to
 * refresh that operation in its list view.
 */
package com.selmevik.workflow.ui.operations.configurerelativityconnection;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

public class ConfigureRelativityConnectionPanel extends OperationEditorPanel
{
    /*
     * Fields and constants
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureRelativityConnectionPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited; handlers change its public fields in place rather than working
     * on a copy held by the panel.
     */
    private ConfigureRelativityConnectionOperation operation;

    /*
     * Constructor
     */
    public ConfigureRelativityConnectionPanel(ConfigureRelativityConnectionOperation operation)
    {
        // Assigned before anything else because updateUi and every handler read it, and both can
        // run during the rest of the constructor.
        this.operation = operation;

        // Must run before the listener and addItem calls below, which use the widget fields that
        // only initComponents assigns; in the other order they would throw NullPointerException.
        initComponents();

        // The text panes are wired here rather than in initComponents; each lambda ignores the
        // event and re-reads the pane's whole text in its handler.
        JTextComponentChangeListener.addChangeListener(textFieldRelativityHostname, e -> textFieldRelativityHostnameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityServiceEndpoint, e -> textFieldRelativityServiceEndpointChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityUsername, e -> textFieldRelativityUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityPassword, e -> textFieldRelativityPasswordChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityClientVersion, e -> textFieldRelativityClientVersionChanged());

        // Items appear in the order added, so HTTPS is first. Adding the first item to an empty
        // JComboBox selects it and fires an action event into
        // comboBoxRelativityEndpointTypeActionPerformed, whose guards decide whether the operation
        // is touched.
        comboBoxRelativityEndpointType.addItem(EndpointType.HTTPS);
        comboBoxRelativityEndpointType.addItem(EndpointType.HTTP);

        // The selection is decided by the operation's stored value in updateUi; the item order
        // here only sets the drop-down's display order.
        comboBoxRestVersion.addItem(RelativityRestVersion.RSAPI);
        comboBoxRestVersion.addItem(RelativityRestVersion.REST_SERVER_2021);
        comboBoxRestVersion.addItem(RelativityRestVersion.REST_V1);

        // Called last so the widgets show the operation's stored values, replacing the first items
        // that the combo boxes auto-selected above.
        updateUi();
    }

    /**
     * Copies every stored field into its widget. Setting a widget can fire its listener, but that
     * listener compares the widget with the same field just read. So for an ordinary stored value
     * such as hostname "a", the pane reads back "a" and nothing is written or marked modified.
     */
    @Override
    public void updateUi()
    {
        textFieldRelativityHostname.setText(operation.hostname);
        textFieldRelativityServiceEndpoint.setText(operation.serviceEndpoint);
        textFieldRelativityUsername.setText(operation.username);
        textFieldRelativityPassword.setText(operation.password);
        comboBoxRelativityEndpointType.setSelectedItem(operation.endpointType);
        textFieldRelativityClientVersion.setText(operation.customClientVersion);
        checkBoxClientVersion.setSelected(operation.useCustomClientVersion);
        spinnerImportThreads.setValue(operation.importThreads);
        spinnerMetadataThreads.setValue(operation.metadataThreads);
        spinnerImportThreadTimeout.setValue(operation.importThreadTimeout);
        spinnerImportThreadRetries.setValue(operation.importThreadRetries);
        checkBoxPatchInvalidEntries.setSelected(operation.patchInvalidEntries);
        comboBoxRestVersion.setSelectedItem(operation.relativityRestVersion);

        // Invoked with a null event only to sync the enabled state of the client version pane. The
        // handler never reads its event, and since the checkbox was just set from the stored flag
        // its guard finds no difference.
        checkBoxClientVersionActionPerformed(null);
    }

    private void buttonConfigurationHelpActionPerformed(ActionEvent e)
    {
        // Passes only the anchor of this operation's help section; opening the help is left
        // entirely to FileUtils.
        FileUtils.showHelp("#_configure_relativity_connection");
    }

    private void comboBoxRelativityEndpointTypeActionPerformed(ActionEvent e)
    {
        // Standard guard used by every handler: skip while suspended or without a designer form,
        // and skip when nothing changed. Enum constants are singletons, so the reference
        // comparison is a value comparison. Example: stored HTTPS and user picks HTTP, so the
        // field is updated and the list refreshed; picking HTTPS again when it is already stored
        // does nothing.
        if (!suspended && workflowDesignerForm != null 
                && operation.endpointType != comboBoxRelativityEndpointType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            // The cast holds because the constructor adds only EndpointType values to this combo
            // box.
            operation.endpointType = (EndpointType)comboBoxRelativityEndpointType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldRelativityHostnameChanged()
    {
        // equals is called on the stored hostname, so this handler expects operation.hostname to
        // be non-null. The same holds for serviceEndpoint, username and password below.
        if (!suspended && workflowDesignerForm != null
                && !operation.hostname.equals(textFieldRelativityHostname.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.hostname = textFieldRelativityHostname.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldRelativityServiceEndpointChanged()
    {
        if (!suspended && workflowDesignerForm != null
                && !operation.serviceEndpoint.equals(textFieldRelativityServiceEndpoint.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.serviceEndpoint = textFieldRelativityServiceEndpoint.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldRelativityClientVersionChanged()
    {
        // Unlike the other text handlers, a null stored client version counts as different. The
        // first edit therefore always writes the text and marks the operation modified, even when
        // the text is empty.
        if (!suspended && workflowDesignerForm != null
                && (operation.customClientVersion == null || !operation.customClientVersion.equals(textFieldRelativityClientVersion.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.customClientVersion = textFieldRelativityClientVersion.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldRelativityUsernameChanged()
    {
        if (!suspended && workflowDesignerForm != null
                && !operation.username.equals(textFieldRelativityUsername.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.username = textFieldRelativityUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldRelativityPasswordChanged()
    {
        // Stores the pane's text exactly as typed, under the same guard as the other text fields.
        if (!suspended && workflowDesignerForm != null
                && !operation.password.equals(textFieldRelativityPassword.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.password = textFieldRelativityPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void spinnerImportThreadsStateChanged(ChangeEvent e)
    {
        // Writes the spinner's integer value to importThreads, following the same guard pattern as
        // the other handlers.
        if (!suspended && workflowDesignerForm != null
                && operation.importThreads != spinnerImportThreads.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.modifiedSinceWorkflowSaved = true;
            operation.importThreads = spinnerImportThreads.getIntegerValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Toggles whether the custom client version is used. The write-back is guarded like the other
     * handlers, but the enabled-state update below runs on every call.
     */
    private void checkBoxClientVersionActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null
                && operation.useCustomClientVersion != checkBoxClientVersion.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useCustomClientVersion = checkBoxClientVersion.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        
        // Follows the stored flag rather than the checkbox. If the guard blocked the write, e.g.
        // while suspended with the flag false, the pane stays disabled even when the box is
        // ticked.
        textFieldRelativityClientVersion.setEnabled(operation.useCustomClientVersion);
    }

    /**
     * Same guard pattern as the import thread spinner, for the metadata thread count; the spinner
     * model limits user input to 1 to 128.
     */
    private void spinnerMetadataThreadsStateChanged(ChangeEvent e)
    {
        if (!suspended && workflowDesignerForm != null
                && operation.metadataThreads != spinnerMetadataThreads.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataThreads = spinnerMetadataThreads.getIntegerValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Writes the timeout in seconds, the unit shown by labelSeconds next to this spinner.
     */
    private void spinnerImportThreadTimeoutStateChanged(ChangeEvent e)
    {
        if (!suspended && workflowDesignerForm != null
                && operation.importThreadTimeout != spinnerImportThreadTimeout.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.modifiedSinceWorkflowSaved = true;
            operation.importThreadTimeout = spinnerImportThreadTimeout.getIntegerValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Writes the retry count; unlike the thread spinners its model allows 0.
     */
    private void spinnerImportThreadRetriesStateChanged(ChangeEvent e)
    {
        if (!suspended && workflowDesignerForm != null
                && operation.importThreadRetries != spinnerImportThreadRetries.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.modifiedSinceWorkflowSaved = true;
            operation.importThreadRetries = spinnerImportThreadRetries.getIntegerValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Copies the patch-invalid-entries checkbox into the operation under the shared guard.
     */
    private void checkBoxPatchInvalidEntriesActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null
                && operation.patchInvalidEntries != checkBoxPatchInvalidEntries.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.patchInvalidEntries = checkBoxPatchInvalidEntries.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The cast holds because only RelativityRestVersion values are added to comboBoxRestVersion in
     * the constructor.
     */
    private void comboBoxRestVersionActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null 
                && operation.relativityRestVersion != comboBoxRestVersion.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.relativityRestVersion = (RelativityRestVersion)comboBoxRestVersion.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxRelativityWorkspaceIdentifierTypeActionPerformed(ActionEvent e)
    {
    }

    private void checkBoxCreateFolderPathIfNonExistentActionPerformed(ActionEvent e)
    {
    }

    /**
     * Creates every widget, places it on a FormLayout grid and attaches the action and change
     * listeners. The text panes are the exception; the constructor wires those after this returns.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelConfigurationHelp = new JLabel();
        buttonConfigurationHelp = new JButton();
        labelHostname = new JLabel();
        textFieldRelativityHostname = new JTextPaneWithParameterHighlight();
        labelServiceEndpoint = new JLabel();
        textFieldRelativityServiceEndpoint = new JTextPaneWithParameterHighlight();
        labelEndpointType = new JLabel();
        comboBoxRelativityEndpointType = new JComboBox<>();
        labelUsername = new JLabel();
        textFieldRelativityUsername = new JTextPaneWithParameterHighlight();
        labelPassword = new JLabel();
        textFieldRelativityPassword = new JTextPaneWithParameterHighlight();
        labelImportThreads = new JLabel();
        spinnerImportThreads = new AutoCommitIntegerJSpinner();
        labelImportThreadTimeout = new JLabel();
        spinnerImportThreadTimeout = new AutoCommitIntegerJSpinner();
        labelSeconds = new JLabel();
        labelImportThreadRetries = new JLabel();
        spinnerImportThreadRetries = new AutoCommitIntegerJSpinner();
        labelMetadataThreads = new JLabel();
        spinnerMetadataThreads = new AutoCommitIntegerJSpinner();
        checkBoxPatchInvalidEntries = new JCheckBox();
        checkBoxClientVersion = new JCheckBox();
        textFieldRelativityClientVersion = new JTextPaneWithParameterHighlight();
        labelRestVersion = new JLabel();
        comboBoxRestVersion = new JComboBox<>();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, left:20dlu, $lcgap, 28dlu, $lcgap, [30dlu,default], $lcgap, right:[80dlu,default]:grow, 2*($lcgap, default)",
            ""
                + "11*(default, $lgap), "
                + "18dlu, "
                    + "2*($lgap, default)"));

        //---- labelConfigurationHelp ----
        labelConfigurationHelp.setText(bundle.getString("UseRelativityWorkspacePanel.labelConfigurationHelp.text"));
        // The grid puts content in odd columns and rows, with the even ones as gaps. Counting the
        // column spec gives 13 columns: labels in 1, the help button in 3.
        add(labelConfigurationHelp, CC.xy(1, 1));

        //---- buttonConfigurationHelp ----
        buttonConfigurationHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
        buttonConfigurationHelp.addActionListener(e -> buttonConfigurationHelpActionPerformed(e));
        add(buttonConfigurationHelp, CC.xy(3, 1));

        //---- labelHostname ----
        labelHostname.setText(bundle.getString("UseRelativityWorkspacePanel.labelHostname.text"));
        add(labelHostname, CC.xy(1, 3));
        // Columns 3 to 13 run through to the last grid column, so the text panes take the full
        // width of the row.
        add(textFieldRelativityHostname, CC.xywh(3, 3, 11, 1));

        //---- labelServiceEndpoint ----
        labelServiceEndpoint.setText(bundle.getString("UseRelativityWorkspacePanel.labelServiceEndpoint.text"));
        add(labelServiceEndpoint, CC.xy(1, 5));
        add(textFieldRelativityServiceEndpoint, CC.xywh(3, 5, 11, 1));

        //---- labelEndpointType ----
        labelEndpointType.setText(bundle.getString("UseRelativityWorkspacePanel.labelEndpointType.text"));
        // The endpoint type label spans columns 1 and 2, i.e. the label column and the gap after
        // it.
        add(labelEndpointType, CC.xywh(1, 7, 2, 1));

        //---- comboBoxRelativityEndpointType ----
        comboBoxRelativityEndpointType.addActionListener(e -> comboBoxRelativityEndpointTypeActionPerformed(e));
        // The combo box spans columns 3 to 7, narrower than the text panes.
        add(comboBoxRelativityEndpointType, CC.xywh(3, 7, 5, 1));

        //---- labelUsername ----
        labelUsername.setText(bundle.getString("UseRelativityWorkspacePanel.labelUsername.text"));
        add(labelUsername, CC.xy(1, 9));
        add(textFieldRelativityUsername, CC.xywh(3, 9, 11, 1));

        //---- labelPassword ----
        labelPassword.setText(bundle.getString("UseRelativityWorkspacePanel.labelPassword.text"));
        add(labelPassword, CC.xy(1, 11));
        add(textFieldRelativityPassword, CC.xywh(3, 11, 11, 1));

        //---- labelImportThreads ----
        labelImportThreads.setText(bundle.getString("UseRelativityWorkspacePanel.labelImportThreads.text"));
        add(labelImportThreads, CC.xy(1, 13));

        //---- spinnerImportThreads ----
        spinnerImportThreads.setModel(new SpinnerNumberModel(1, 1, 8, 1));
        spinnerImportThreads.addChangeListener(e -> spinnerImportThreadsStateChanged(e));
        // Columns 3 to 5 give the spinner the fixed 20dlu and 28dlu columns plus the gap between
        // them.
        add(spinnerImportThreads, CC.xywh(3, 13, 3, 1));

        //---- labelImportThreadTimeout ----
        labelImportThreadTimeout.setText(bundle.getString("UseRelativityWorkspacePanel.labelImportThreadTimeout.text"));
        add(labelImportThreadTimeout, CC.xy(1, 15));

        //---- spinnerImportThreadTimeout ----
        spinnerImportThreadTimeout.setModel(new SpinnerNumberModel(1, 1, 86400, 1));
        spinnerImportThreadTimeout.addChangeListener(e -> spinnerImportThreadTimeoutStateChanged(e));
        add(spinnerImportThreadTimeout, CC.xywh(3, 15, 3, 1));

        //---- labelSeconds ----
        labelSeconds.setText("seconds");
        // Column 7 sits just right of the spinner span 3 to 5, putting the unit next to the
        // timeout value.
        add(labelSeconds, CC.xy(7, 15));

        //---- labelImportThreadRetries ----
        labelImportThreadRetries.setText("Import thread retries:");
        add(labelImportThreadRetries, CC.xy(1, 17));

        //---- spinnerImportThreadRetries ----
        spinnerImportThreadRetries.setModel(new SpinnerNumberModel(1, 0, 100, 1));
        spinnerImportThreadRetries.addChangeListener(e -> spinnerImportThreadRetriesStateChanged(e));
        add(spinnerImportThreadRetries, CC.xywh(3, 17, 3, 1));

        //---- labelMetadataThreads ----
        labelMetadataThreads.setText(bundle.getString("UseRelativityWorkspacePanel.labelMetadataThreads.text"));
        add(labelMetadataThreads, CC.xy(1, 19));

        //---- spinnerMetadataThreads ----
        spinnerMetadataThreads.setModel(new SpinnerNumberModel(1, 1, 128, 1));
        spinnerMetadataThreads.addChangeListener(e -> spinnerMetadataThreadsStateChanged(e));
        add(spinnerMetadataThreads, CC.xywh(3, 19, 3, 1));

        //---- checkBoxPatchInvalidEntries ----
        checkBoxPatchInvalidEntries.setText("Patch invalid entries");
        checkBoxPatchInvalidEntries.addActionListener(e -> checkBoxPatchInvalidEntriesActionPerformed(e));
        add(checkBoxPatchInvalidEntries, CC.xy(1, 21));

        //---- checkBoxClientVersion ----
        checkBoxClientVersion.setText(bundle.getString("UseRelativityWorkspacePanel.checkBoxClientVersion.text"));
        checkBoxClientVersion.addActionListener(e -> checkBoxClientVersionActionPerformed(e));
        // Row 23 is the one row the row spec fixes at 18dlu rather than default height; the other
        // content rows are sized to their components.
        add(checkBoxClientVersion, CC.xy(1, 23));

        //---- textFieldRelativityClientVersion ----
        add(textFieldRelativityClientVersion, CC.xywh(3, 23, 5, 1));

        //---- labelRestVersion ----
        labelRestVersion.setText("REST version:");
        add(labelRestVersion, CC.xy(1, 25));

        //---- comboBoxRestVersion ----
        comboBoxRestVersion.addActionListener(e -> comboBoxRestVersionActionPerformed(e));
        // Row 25 is the last row holding a widget.
        add(comboBoxRestVersion, CC.xywh(3, 25, 5, 1));
    }

    /**
     * Widget fields are assigned only in initComponents, which the constructor calls before any
     * other use of them.
     */
    private JLabel labelConfigurationHelp;
    private JButton buttonConfigurationHelp;
    private JLabel labelHostname;
    private JTextPaneWithParameterHighlight textFieldRelativityHostname;
    private JLabel labelServiceEndpoint;
    private JTextPaneWithParameterHighlight textFieldRelativityServiceEndpoint;
    private JLabel labelEndpointType;
    /**
     * Declared as a raw JComboBox, so getSelectedItem returns Object; this is why the endpoint
     * type and REST version handlers cast the selection.
     */
    private JComboBox comboBoxRelativityEndpointType;
    private JLabel labelUsername;
    private JTextPaneWithParameterHighlight textFieldRelativityUsername;
    private JLabel labelPassword;
    private JTextPaneWithParameterHighlight textFieldRelativityPassword;
    private JLabel labelImportThreads;
    private AutoCommitIntegerJSpinner spinnerImportThreads;
    private JLabel labelImportThreadTimeout;
    private AutoCommitIntegerJSpinner spinnerImportThreadTimeout;
    private JLabel labelSeconds;
    private JLabel labelImportThreadRetries;
    private AutoCommitIntegerJSpinner spinnerImportThreadRetries;
    private JLabel labelMetadataThreads;
    private AutoCommitIntegerJSpinner spinnerMetadataThreads;
    private JCheckBox checkBoxPatchInvalidEntries;
    private JCheckBox checkBoxClientVersion;
    private JTextPaneWithParameterHighlight textFieldRelativityClientVersion;
    private JLabel labelRestVersion;
    private JComboBox comboBoxRestVersion;
}
