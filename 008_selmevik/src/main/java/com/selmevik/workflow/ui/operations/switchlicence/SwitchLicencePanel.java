/*
 * Swing editor panel for one licence-switching workflow operation. It shows the operation's
 * licence source, filter, worker count, timeout and NMS connection settings, and writes each user
 * edit straight back into the shared SwitchLicenceOperation instance. updateUi copies the
 * operation into the widgets and then calls updateEnabled. The listeners wired in the constructor
 * and in initComponents push edits the other way, each guarded by the inherited suspended flag and
 * workflowDesignerForm reference. Every accepted edit sets modifiedSinceWorkflowSaved, and text
 * and combo edits also ask the designer form to refresh its operation list.
 */
package com.selmevik.workflow.ui.operations.switchlicence;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * Keeps no copy of the settings: widgets and operation stay in step only through updateUi and the
 * change handlers below, so a new setting needs both an updateUi line and a handler.
 */
public class SwitchLicencePanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SwitchLicencePanel.class);

    /**
     * The operation being edited; handlers assign its public fields in place, so every other
     * holder of this same instance sees each edit at once.
     */
    private SwitchLicenceOperation operation;

    public SwitchLicencePanel(final SwitchLicenceOperation operation) {
        this.operation = operation;

        initComponents();

        // Lists every LicenceSourceType constant in declaration order; this must follow
        // initComponents because the combo box is only created there.
        comboBoxLicenceSource.setModel(new DefaultComboBoxModel(LicenceSourceType.values()));

        // Each text pane reports edits through a lambda whose handler compares the new text with
        // the matching operation field before storing it.
        JTextComponentChangeListener.addChangeListener(textFieldFilter, e -> textFieldFilterChanged());
        JTextComponentChangeListener.addChangeListener(textFieldNmsNameIp,
                e -> textFieldNmsNameIpChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername,
                e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword,
                e -> textFieldPasswordChanged());

        // The timeout spinner feeds spinnerAttemptIntervalStateChanged, which converts between
        // spinner units and operation.timeout.
        spinnerTimeout.addValueChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
        spinnerWorkers.addValueChangeListener(e -> spinnerWorkersStateChanged(e));
        spinnerPort.addValueChangeListener(e -> spinnerPortStateChanged(e));
    }

    @Override
    public void updateUi() {
        // Setting widget values here fires the listeners; for text, combo, worker and port values
        // the handlers see no difference from the operation field and store nothing.
        comboBoxLicenceSource.setSelectedItem(operation.licenceSourceType);
        textFieldFilter.setText(operation.filter);
        spinnerWorkers.setValue(operation.workers);
        // Integer division: a timeout of 150 shows as 2, and if the handler then runs unsuspended
        // it sees 2 * 60 = 120, which differs from 150, so it stores 120 and marks the operation
        // modified.
        spinnerTimeout.setValue(operation.timeout / 60);
        textFieldNmsNameIp.setText(operation.nmsName);
        spinnerPort.setValue(operation.nmsPort);
        textFieldUsername.setText(operation.nmsUsername);
        textFieldPassword.setText(operation.nmsPassword);

        // Run last so the enabled state matches the licence source just loaded from the operation.
        updateEnabled();
    }

    /**
     * operation.filter must be non-null, because equals is called on it and a null field throws
     * NullPointerException on the first edit; the three handlers below share this rule for their
     * own fields.
     */
    private void textFieldFilterChanged() {
        if (!suspended && workflowDesignerForm != null
            && !operation.filter.equals(textFieldFilter.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.filter = textFieldFilter.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The typed host name or address is stored unvalidated in nmsName.
     */
    private void textFieldNmsNameIpChanged() {
        if (!suspended && workflowDesignerForm != null
            && !operation.nmsName.equals(textFieldNmsNameIp.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsName = textFieldNmsNameIp.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null
            && !operation.nmsUsername.equals(textFieldUsername.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsUsername = textFieldUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldPasswordChanged() {
        if (!suspended && workflowDesignerForm != null
            && !operation.nmsPassword.equals(textFieldPassword.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsPassword = textFieldPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Enablement depends only on operation.licenceSourceType: NONE disables timeout, filter and
     * workers; NMS also enables host, port, username and password; CLS enables username and
     * password but not host or port; any other type enables only the general fields. Disabled
     * widgets keep their values, and the operation keeps its fields unchanged.
     */
    private void updateEnabled() {
        labelAttemptInterval.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        spinnerTimeout.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        labelAttemptInterval.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        labelFilter.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        labelWorkers.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        textFieldFilter.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        spinnerWorkers.setEnabled(
                operation.licenceSourceType != LicenceSourceType.NONE);
        textFieldNmsNameIp.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS);
        spinnerPort.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS);
        textFieldUsername.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS ||
                        operation.licenceSourceType == LicenceSourceType.CLS);
        textFieldPassword.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS ||
                        operation.licenceSourceType == LicenceSourceType.CLS);
        labelNmsNameIp.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS);
        labelPort.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS);
        labelUsername.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS ||
                        operation.licenceSourceType ==
                        LicenceSourceType.CLS);
        labelPassword.setEnabled(
                operation.licenceSourceType == LicenceSourceType.NMS ||
                        operation.licenceSourceType ==
                        LicenceSourceType.CLS);
    }

    /**
     * Enum constants compare by identity, so != against the selected item detects a real change.
     * updateEnabled runs even when suspended or detached, but it reads the operation's type, so in
     * that case the widgets follow the stored type, not the new combo selection.
     */
    private void comboBoxLicenceSourceActionPerformed(final ActionEvent e) {
        if (!suspended && workflowDesignerForm != null
            && operation.licenceSourceType != comboBoxLicenceSource.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.licenceSourceType =
                    (LicenceSourceType) comboBoxLicenceSource.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    /**
     * A value of -1 or more that differs from the stored count is saved. A value below -1 is not
     * stored; the spinner is set to 1 instead. Spinner changes mark the operation modified but do
     * not refresh the list view.
     */
    private void spinnerWorkersStateChanged(final ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            final int value = spinnerWorkers.getIntegerValue();

            if (operation.workers != value) {
                if (value >= -1) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.workers = value;
                } else {
                    spinnerWorkers.setValue(1);
                }
            }
        }
    }

    /**
     * Values of 0 or more are stored; a negative value is not stored and the spinner is reset to
     * 27443, the same start value its model uses.
     */
    private void spinnerPortStateChanged(final ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            final int value = spinnerPort.getIntegerValue();

            if (operation.nmsPort != value) {
                if (value >= 0) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.nmsPort = value;
                } else {
                    spinnerPort.setValue(27443);
                }
            }
        }
    }

    /**
     * One spinner step equals 60 units of operation.timeout, so choosing 5 stores 300. Comparing
     * against value * 60 keeps an echo of the stored timeout from marking the operation modified;
     * a negative value resets the spinner to 10 instead of being stored.
     */
    private void spinnerAttemptIntervalStateChanged(final ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            final int value = spinnerTimeout.getIntegerValue();

            if (operation.timeout != value * 60) {
                if (value >= 0) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.timeout = value * 60;
                } else {
                    spinnerTimeout.setValue(10);
                }
            }
        }
    }

    /**
     * Builds the widgets and a JGoodies FormLayout with 7 columns (labels in 1, controls in 3,
     * column 5 growing from 81 dialog units) and 25 rows, of which only odd rows hold content.
     * Text panes span columns 3 to 7 through xywh(3, row, 5, 1). Label texts come from the
     * WorkflowUiText bundle, so each key must exist there or getString throws
     * MissingResourceException.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelLicenceSource = new JLabel();
        comboBoxLicenceSource = new JComboBox();
        labelAttemptInterval = new JLabel();
        spinnerTimeout = new AutoCommitIntegerJSpinner();
        labelFilter = new JLabel();
        textFieldFilter = new JTextPaneWithParameterHighlight();
        labelWorkers = new JLabel();
        spinnerWorkers = new AutoCommitIntegerJSpinner();
        labelNmsNameIp = new JLabel();
        textFieldNmsNameIp = new JTextPaneWithParameterHighlight();
        labelPort = new JLabel();
        spinnerPort = new AutoCommitIntegerJSpinner();
        labelUsername = new JLabel();
        textFieldUsername = new JTextPaneWithParameterHighlight();
        labelPassword = new JLabel();
        textFieldPassword = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), 81dlu:grow, $lcgap, default",
                "12*(default, $lgap), default"));

        //---- labelLicenceSource ----
        labelLicenceSource.setText(
                bundle.getString("SwitchLicencePanel.labelLicenceSource.text"));
        add(labelLicenceSource, CC.xy(1, 1));

        //---- comboBoxLicenceSource ----
        comboBoxLicenceSource.addActionListener(e -> comboBoxLicenceSourceActionPerformed(e));
        add(comboBoxLicenceSource, CC.xy(3, 1));

        //---- labelAttemptInterval ----
        labelAttemptInterval.setText(
                bundle.getString("SwitchLicencePanel.labelAttemptInterval.text"));
        add(labelAttemptInterval, CC.xy(1, 3));

        //---- spinnerTimeout ----
        spinnerTimeout.setModel(new SpinnerNumberModel(1, 1, null, 1));
        // The model set above starts at 1, has minimum 1 and no upper bound.
        spinnerTimeout.addChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
        add(spinnerTimeout, CC.xy(3, 3));

        //---- labelFilter ----
        labelFilter.setText(bundle.getString("SwitchLicencePanel.labelFilter.text"));
        add(labelFilter, CC.xy(1, 5));

        //---- textFieldFilter ----
        textFieldFilter.setText("ediscovery-workstation");
        add(textFieldFilter, CC.xywh(3, 5, 5, 1));

        //---- labelWorkers ----
        labelWorkers.setText(bundle.getString("SwitchLicencePanel.labelWorkers.text"));
        add(labelWorkers, CC.xy(1, 7));

        //---- spinnerWorkers ----
        spinnerWorkers.setModel(new SpinnerNumberModel(2, -1, 999, 1));
        // The model set above allows -1 to 999 and starts at 2.
        spinnerWorkers.addChangeListener(e -> spinnerWorkersStateChanged(e));
        add(spinnerWorkers, CC.xy(3, 7));

        //---- labelNmsNameIp ----
        labelNmsNameIp.setText(bundle.getString("SwitchLicencePanel.labelNmsNameIp.text"));
        add(labelNmsNameIp, CC.xy(1, 9));

        //---- textFieldNmsNameIp ----
        textFieldNmsNameIp.setText("ediscovery-workstation");
        add(textFieldNmsNameIp, CC.xywh(3, 9, 5, 1));

        //---- labelPort ----
        labelPort.setText(bundle.getString("SwitchLicencePanel.labelPort.text"));
        add(labelPort, CC.xy(1, 11));

        //---- spinnerPort ----
        spinnerPort.setModel(new SpinnerNumberModel(27443, 1, 65535, 1));
        // The model set above limits ports to 1 through 65535 and starts at 27443.
        spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
        add(spinnerPort, CC.xy(3, 11));

        //---- labelUsername ----
        labelUsername.setText(bundle.getString("SwitchLicencePanel.labelUsername.text"));
        add(labelUsername, CC.xy(1, 13));

        //---- textFieldUsername ----
        textFieldUsername.setText("ediscovery-workstation");
        add(textFieldUsername, CC.xywh(3, 13, 5, 1));

        //---- labelPassword ----
        labelPassword.setText(bundle.getString("SwitchLicencePanel.labelPassword.text"));
        add(labelPassword, CC.xy(1, 15));

        //---- textFieldPassword ----
        textFieldPassword.setText("ediscovery-workstation");
        add(textFieldPassword, CC.xywh(3, 15, 5, 1));
    }

    /**
     * All widget fields are assigned in initComponents, which the constructor calls before wiring
     * any listener, so they are non-null whenever a handler or updateUi runs.
     */
    private JLabel labelLicenceSource;
    private JComboBox comboBoxLicenceSource;
    private JLabel labelAttemptInterval;
    private AutoCommitIntegerJSpinner spinnerTimeout;
    private JLabel labelFilter;
    private JTextPaneWithParameterHighlight textFieldFilter;
    private JLabel labelWorkers;
    private AutoCommitIntegerJSpinner spinnerWorkers;
    private JLabel labelNmsNameIp;
    private JTextPaneWithParameterHighlight textFieldNmsNameIp;
    private JLabel labelPort;
    private AutoCommitIntegerJSpinner spinnerPort;
    private JLabel labelUsername;
    private JTextPaneWithParameterHighlight textFieldUsername;
    private JLabel labelPassword;
    private JTextPaneWithParameterHighlight textFieldPassword;
}
