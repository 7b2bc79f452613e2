/*
 * Edits a ConfigurationOperation through a Swing form covering profile paths, a processing profile
 * name, parallel worker settings, a custom parameter table, password settings and a keystore path.
 * The constructor builds the widgets through initComponents and wires listeners. updateUi then
 * copies the operation's fields into the widgets and rebuilds both table models. Most handlers
 * write back only when the inherited suspended flag is clear and the value differs, then set
 * modifiedSinceWorkflowSaved and refresh the designer's list entry. Parameter table edits are
 * normalized into operation.parameters and push a UI refresh to every other operation's editor
 * panel, while updateWorkersSource keeps two read-only fields describing where worker settings
 * come from.
 */
package com.selmevik.workflow.ui.operations.configuration;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextFieldWithPopupMenu;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.parameters.ParameterJTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import nuix.profile.ProcessingProfileStore;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

/**
 * The single operation reference set in the constructor is shared by every handler, which reads
 * and writes its public fields directly rather than through a copy, so the operation always holds
 * the latest accepted edit.
 */
public class ConfigurationPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER
        = LogManagerUtils.getLogger(ConfigurationPanel.class);
    /**
     * Localized strings for dialogs, column headers and worker summaries come from the
     * "WorkflowText" bundle, while initComponents reads widget captions from a separate
     * ResourceBundle; a key added for one of them must go into the matching bundle.
     */
    private InternationalizationUtils iu
        = InternationalizationUtils.getInstance("WorkflowText");
    private ConfigurationOperation operation;

    /**
     * initComponents must run first because every statement below dereferences widgets it creates;
     * registering a listener before it would throw a NullPointerException on the still-null
     * fields.
     */
    public ConfigurationPanel(ConfigurationOperation operation) {
        this.operation = operation;
        initComponents();

        // Each text component gets a change listener that forwards to its own ...Changed method,
        // which copies the text into the matching operation field only when the two differ.
        JTextComponentChangeListener.addChangeListener(textFieldProfilePath,
            e -> textFieldProfilePathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPasswordFilePath,
            e -> textFieldPasswordFilePathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldKeystoreFilePath,
            e -> textFieldKeystoreFilePathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWorkerBrokerIp,
            e -> textFieldWorkerBrokerIpChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWorkerTempDirectory,
            e -> textFieldWorkerTempDirectoryChanged());

        tableParameters.setRowSelectionAllowed(true);
        tableParameters.setOperation(operation);

        // The header order fixes the column indexes used everywhere else: 0 name, 1 value, 2
        // friendly name, 3 description, 4 regex. The callback below and the Object[] rows built in
        // setParameters rely on exactly this order.
        parametersColumnNames = new ArrayList<>();
        parametersColumnNames.add(iu.getString("General.ParameterNameColumn"));
        parametersColumnNames.add(iu.getString("General.ValueColumn"));
        parametersColumnNames.add(iu.getString("General.ParameterFriendlyNameColumn"));
        parametersColumnNames.add(iu.getString("General.DescriptionColumn"));
        parametersColumnNames.add(iu.getString("General.RegexColumn"));
        // Fires on table model changes and rebuilds operation.parameters from scratch, row by row,
        // so the list order always matches the visible row order. It also repairs cells in place:
        // it fills empty friendly names, rewrites non-normalized names and blanks protected or
        // masked values.
        parametersTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;

            ArrayList<StaticParameter> normalizedParameters = new ArrayList<>();

            for (int i = 0; i < parametersTableModel.getRowCount(); i++) {
                // Cells are read with toString, so every cell must be non-null; rows added with
                // buttonAdd start as five empty strings, and setParameters fills them from the
                // parameter getters.
                String parameterName = parametersTableModel.getValueAt(i, 0).toString();
                String parameterFriendlyName = parametersTableModel.getValueAt(i, 2).toString();
                // Only the table cell receives the derived friendly name; the local variable keeps
                // the old empty text, and the StaticParameter below still gets the filled name
                // because it re-reads column 2.
                if (parameterFriendlyName == null || parameterFriendlyName.length() == 0) {
                    parametersTableModel.setValueAt(Parameter.getFriendlyNameFromName(parameterName), i, 2);
                }

                // Normalize parameter name
                String normalizedParameterName =
                    FormattingUtils.normalizeParameterName(parameterName);

                // Do not allow special names
                if (operation.getExecutionContext()
                    .checkIfBuiltInParameter(normalizedParameterName)) {
                    JOptionPane.showOptionDialog(
                        this,
                        iu.getFormattedString(
                            "ConfigurationPanel.Dialogs.CantBeUsedAsParameter",
                            parameterName
                        ),
                        workflowDesignerForm.getWindowName(),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        new String[]{iu.getString("General.Dialogs.Ok")},
                        null
                    );
                    normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName + "_user");
                }

                // An empty name is never written back, so a freshly appended blank row stays blank
                // until the user types a name. Otherwise the cell is overwritten only when
                // normalization actually changed the text.
                if (parameterName.length() > 0 && !normalizedParameterName.equals(parameterName)) {
                    parametersTableModel.setValueAt(
                        normalizedParameterName,
                        i,
                        0
                    );
                }

                // All five values are re-read from the model after the writes above, so the
                // parameter gets the normalized name and the filled friendly name rather than the
                // stale locals.
                StaticParameter parameter = new StaticParameter(
                    parametersTableModel.getValueAt(i, 0).toString(),
                    parametersTableModel.getValueAt(i, 1).toString(),
                    parametersTableModel.getValueAt(i, 2).toString(),
                    parametersTableModel.getValueAt(i, 3).toString(),
                    parametersTableModel.getValueAt(i, 4).toString()
                );
                normalizedParameters.add(parameter);

                // For number, date and date-time parameters the regex column holds bounds instead
                // of a pattern. updateMinMax consumes that text and the parameter's regex is then
                // emptied; column 4 of the table is not touched here and keeps showing the entered
                // text.
                if (parameter.getRegex() != null
                    && (parameter.isNumber()
                    || parameter.isDate() || parameter.isDateTime())) {
                    parameter.updateMinMax(
                        parameter.getRegex()
                    );
                    parameter.setRegex("");
                }
                // Protected and masked values are emptied both on the parameter and in column 1,
                // so the list stored on the operation never carries such a value from the table.
                if (parameter.isProtected() || parameter.isMasked()) {
                    parameter.setValue("");
                    parametersTableModel.setValueAt("", i, 1);
                }
            }

            // The whole list is replaced rather than patched, so any other holder of the previous
            // list keeps the old rows.
            operation.parameters = normalizedParameters;
            workflowDesignerForm.updateOperationListView(operation);
            tableParameters.repaint();

            // Every other editor panel in the workflow is refreshed because their controls may
            // show this operation's parameters; ConfigurationOperation panels are skipped, which
            // includes this one. Each refresh runs in its own try, so a failing panel or a
            // non-OperationEditorPanel editor is logged and the loop continues.
            for (Operation o : MainUi.getInstance().getWorkflowDesigner()
                .getWorkflow().operations) {
                if (!(o instanceof ConfigurationOperation)) {
                    try {
                        ((OperationEditorPanel) o.editorPanel).
                            updateUi();
                        ((OperationEditorPanel) o.editorPanel).
                            resumeUpdate();
                    } catch (Exception e) {
                        LOGGER.error("Cannot update panel UI",
                            e);
                    }
                }
            }
        };
        // The constructor only guarantees a non-null list; the table model itself is built later,
        // when updateUi calls setParameters.
        if (operation.parameters == null) {
            operation.parameters = new ArrayList<>();
        }

        // The combo offers every PasswordSettingsType constant in declaration order; updateUi
        // later selects the operation's current value.
        comboBoxPasswordSettings.setModel(new DefaultComboBoxModel<>(PasswordSettingsType.values()));

        tablePasswords.setRowSelectionAllowed(true);

        passwordsColumnNames = new ArrayList<>();
        passwordsColumnNames.add(iu.getString("General.PasswordColumn"));
        // Unlike the parameter callback, this one does not rebuild operation.passwordList from the
        // rows. setPasswordList hands that list to the table model, and this callback only flags
        // the operation as modified and refreshes the list view.
        passwordsTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        if (operation.passwordList == null) {
            operation.passwordList = new ArrayList<>();
        }

        checkBoxPromptAtExecution.setSelected(operation.promptAtExecution);
        checkBoxPersistParameters.setSelected(operation.persistParameters);
        
        checkBoxRequireFiles.setSelected(operation.requireFilesInExecutionProfile);
        
        // This standard JTable client property ends an in-progress cell edit when focus leaves the
        // table, so a typed password does not stay in the editor while the user moves on.
        tablePasswords.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // The checkbox is ticked exactly when the operation takes its worker settings from the
        // workflow; every other source, such as PROFILE, leaves it clear.
        checkBoxConfigureWorkers.setSelected(operation.parallelProcessingSettingsSource.equals(ParallelProcessingSettingsSource.WORKFLOW));
        
        // initComponents also registers these handlers through addChangeListener. Because each
        // handler compares the spinner value with the operation field before writing, a repeated
        // notification for the same value does not change the operation a second time.
        spinnerWorkerBrokerPort.addValueChangeListener(e -> spinnerWorkerBrokerPortStateChanged(e));
        spinnerNumberOfRemoteWorkers.addValueChangeListener(e -> spinnerNumberOfRemoteWorkersStateChanged(e));
        spinnerLocalMemoryMb.addValueChangeListener(e -> spinnerLocalMemoryMbStateChanged(e));
        spinnerNumberOfLocalWorkers.addValueChangeListener(e -> spinnerNumberOfLocalWorkersStateChanged(e));
    }

    /**
     * The store's profile names are merged with the saved name, sorted case-insensitively and
     * loaded into a fresh combo model. For example, store names ["b", "A"] with a saved "c" give
     * ["A", "b", "c"].
     */
    public void updateProcessingProfiles() {
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();

        List<String> processingProfileNames = new ArrayList<>();
        // Any Throwable is caught because the execution context or its store may be unavailable;
        // the combo then still lists the saved profile name, if any.
        try {
            ExecutionContext executionContext = operation.getExecutionContext();
            ProcessingProfileStore processingProfileStore
                = executionContext.nuixUtilities.getProcessingProfileStore();

            processingProfileNames.addAll(processingProfileStore.getProfileNames());
        } catch (Throwable t) {
            LOGGER.warn("Cannot get processing profile from store", t);
        }
        // A saved name missing from the store is appended, so updateUi can still select it and the
        // operation keeps referring to it. An empty name is never added.
        if (operation.processingProfileName.length() > 0
            && !processingProfileNames.contains(operation.processingProfileName)) {
            processingProfileNames.add(operation.processingProfileName);
        }
        Collections.sort(processingProfileNames, new CaseInsensitiveComparator());

        for (String metadataProfilesName :
            processingProfileNames) {
            // DefaultComboBoxModel selects the first element added to an empty model, so until
            // updateUi selects the saved name the combo shows the alphabetically first profile.
            comboBoxModel.addElement(metadataProfilesName);
        }
        comboBoxProcessingProfile.setModel(comboBoxModel);
    }

    /**
     * Copies all operation state into the widgets in dependency order. The profile list is built
     * before the saved name is selected, and tables are rebuilt before their selection listeners
     * and button states are refreshed. The enable pass for the worker panel comes last so it sees
     * every loaded value.
     */
    @Override
    public void updateUi() {
        updateProcessingProfiles();
        
        textFieldProfilePath.setText(operation.profileFilePath);
        checkBoxConfigurationProfile.setSelected(operation.useConfigurationProfile);
        checkBoxProcessingProfile.setSelected(operation.useProcessingProfile);
        comboBoxProcessingProfile.setSelectedItem(operation.processingProfileName);
        // The two checkbox handlers are called directly to apply their enabled states. Their
        // compare-then-write guard finds the checkboxes already equal to the operation, so this
        // does not mark anything modified.
        checkBoxProcessingProfileActionPerformed(null);
        checkBoxConfigurationProfileActionPerformed(null);

        // setParameters may pop a dialog listing renamed parameters, and it always installs a new
        // table model.
        setParameters(
            operation.parameters
        );
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not place its header automatically. The header is therefore added by hand;
        // re-adding the same components on later calls moves them instead of duplicating them.
        panelTable.add(tableParameters.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableParameters, BorderLayout.CENTER);
        // Minimum widths are 75 for all five columns, and preferred widths are 150 except the
        // regex column at 100. They are applied after setParameters because installing a new model
        // recreates the columns.
        tableParameters.getColumnModel().getColumn(0).setMinWidth(75);
        tableParameters.getColumnModel().getColumn(1).setMinWidth(75);
        tableParameters.getColumnModel().getColumn(2).setMinWidth(75);
        tableParameters.getColumnModel().getColumn(3).setMinWidth(75);
        tableParameters.getColumnModel().getColumn(4).setMinWidth(75);
        tableParameters.getColumnModel().getColumn(0).setPreferredWidth(150);
        tableParameters.getColumnModel().getColumn(1).setPreferredWidth(150);
        tableParameters.getColumnModel().getColumn(2).setPreferredWidth(150);
        tableParameters.getColumnModel().getColumn(3).setPreferredWidth(150);
        tableParameters.getColumnModel().getColumn(4).setPreferredWidth(100);

        // The selection model survives setModel, so removing the listener before adding it keeps
        // repeated updateUi calls from stacking duplicate listeners. Removal works because the
        // listener field is a single final instance.
        tableParameters.getSelectionModel().removeListSelectionListener(parametersSelectionListener);
        tableParameters.getSelectionModel().addListSelectionListener(parametersSelectionListener);
        tablePlaceholdersSelectionUpdated();
        
        // Selecting the saved type before loading the file paths and the list lets the password
        // handlers compare against the same operation values that are being loaded.
        comboBoxPasswordSettings.setSelectedItem(operation.passwordSettingsType);
        textFieldPasswordFilePath.setText(operation.passwordFilePath);
        textFieldKeystoreFilePath.setText(operation.keyStoreFilePath);
        setPasswordList(
            operation.passwordList
        );
        panelTable2.add(tablePasswords.getTableHeader(), BorderLayout.NORTH);
        panelTable2.add(tablePasswords, BorderLayout.CENTER);
        // A plain JTable recreates its columns when a new model is installed, so the width of its
        // single password column is set after setPasswordList.
        tablePasswords.getColumnModel().getColumn(0).setMinWidth(100);
        tablePasswords.getColumnModel().getColumn(0).setPreferredWidth(200);
        tablePasswords.getSelectionModel().removeListSelectionListener(passwordsSelectionListener);
        tablePasswords.getSelectionModel().addListSelectionListener(passwordsSelectionListener);
        // Reapplies the PASSWORD_LIST-only enabled states to the list controls and the remove
        // button.
        updatePasswordListSelection();
        
        // Recomputed because the source may have changed since construction, for example after a
        // load replaced the operation's data.
        checkBoxConfigureWorkers.setSelected(operation.parallelProcessingSettingsSource.equals(ParallelProcessingSettingsSource.WORKFLOW));

        // If these setters notify the registered spinner handlers, the values already equal the
        // operation's fields, so nothing is written and only the enabled states are recomputed.
        spinnerNumberOfLocalWorkers.setValue(operation.workflowLocalWorkersCount);
        spinnerLocalMemoryMb.setValue(operation.workflowLocalWorkersMemoryMb);        
        textFieldWorkerTempDirectory.setText(operation.workflowLocalWorkersTempFolder);
        
        spinnerNumberOfRemoteWorkers.setValue(operation.workflowBrokerWorkersCount);
        textFieldWorkerBrokerIp.setText(operation.workflowBrokerIp);
        spinnerWorkerBrokerPort.setValue(operation.workflowBrokerPort);
               
        // Applies the enable rules and refreshes the worker summary once every worker field has
        // been loaded.
        updateParallelSettingsSelectionEnabled();
    }

    /**
     * updateWorkersSource runs outside the guard, so the summary follows the typed profile path
     * even while updates are suspended, since the file name appears in that summary.
     */
    private void textFieldProfilePathChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.profileFilePath.equals(textFieldProfilePath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.profileFilePath = textFieldProfilePath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }        
        updateWorkersSource();

    }

    /**
     * Follows the same compare-then-write pattern as the profile path handler, but does not touch
     * the worker summary, which never shows the password file.
     */
    private void textFieldPasswordFilePathChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.passwordFilePath.equals(textFieldPasswordFilePath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.passwordFilePath = textFieldPasswordFilePath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }        
    }

    /**
     * Keystore path edits follow the same pattern; nothing else on the panel depends on this
     * value.
     */
    private void textFieldKeystoreFilePathChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.keyStoreFilePath.equals(textFieldKeystoreFilePath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.keyStoreFilePath = textFieldKeystoreFilePath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }        
    }

    /**
     * The broker address is stored as typed; this handler does not validate it, and its field is
     * enabled only when remote workers are configured.
     */
    private void textFieldWorkerBrokerIpChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.workflowBrokerIp.equals(textFieldWorkerBrokerIp.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowBrokerIp = textFieldWorkerBrokerIp.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }        
    }

    /**
     * Stores the local workers' temp folder; updateParallelSettingsSelectionEnabled enables this
     * field only when the source is WORKFLOW and the local worker count is above zero.
     */
    private void textFieldWorkerTempDirectoryChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.workflowLocalWorkersTempFolder.equals(textFieldWorkerTempDirectory.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowLocalWorkersTempFolder = textFieldWorkerTempDirectory.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }        
    }

    /**
     * Opens a file chooser limited to files with the npf extension and starting in a fixed Windows
     * directory. On approval it stores the absolute path through the text field.
     */
    private void buttonBrowseProfileActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new javax.swing.JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Npf"), "npf");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setCurrentDirectory(new File("C:\\ProgramData\\Nuix\\Profiles\\"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigurationPanel.Dialogs.SelectProfileFile"));

        int returnVal = jFileChooser.showDialog(
            this,
            iu.getString("General.Dialogs.Select")
        );
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // setText may already notify the change listener; the explicit call after it is
            // harmless because the handler's equality check turns a second pass into a no-op for
            // the operation.
            textFieldProfilePath.setText(selectedPath.getAbsolutePath());
            textFieldProfilePathChanged();
        }
    }

    /**
     * JTable returns -1 from getSelectedRow when nothing is selected, so removal is possible only
     * with at least one selected row.
     */
    private void tablePlaceholdersSelectionUpdated() {
        buttonRemove.setEnabled(tableParameters.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Removing passwords needs both a selected row and PASSWORD_LIST mode; the table stays
     * selectable but removal is blocked in the other modes.
     */
    private void tablePasswordsSelectionUpdated() {
        buttonRemove2.setEnabled(tablePasswords.getSelectedRow() >= 0
            && operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
        repaint();
        revalidate();
    }

    /**
     * Stores the list on the operation, lets the operation normalize its names, and reports any
     * renames before building table rows. The rows are built from the same list object just
     * stored, and column 1 shows getProtectedValue() rather than the raw value.
     */
    void setParameters(List<StaticParameter> parameters) {
        this.operation.parameters = parameters;

        List<String> changes = this.operation.normalizeParameterNames();

        // Each entry returned by normalizeParameterNames becomes one line of the warning's detail
        // text, joined with HTML line breaks; no dialog appears when nothing was renamed.
        if (!changes.isEmpty()) {
            String message = String.join("<br/>", changes);
            ErrorInfo errorInfo = new ErrorInfo(
                iu.getString("ConfigurationPanel.Dialogs.ParameterNamesChanged"),
                iu.getString("ConfigurationPanel.Dialogs.NamesNormalized"),
                message, "Warning", null, Level.WARNING, null
            );
            JXErrorPane.showDialog(workflowDesignerForm, errorInfo);
        }

        List<Object[]> parameterArray = new ArrayList<>();
        for (StaticParameter parameter : parameters) {
            parameterArray.add(new Object[]{
                parameter.getName(),
                parameter.getProtectedValue(),
                parameter.getFriendlyName(),
                parameter.getDescription(),
                parameter.getRegex()});
        }

        // A new model is created on every call with the shared column names and the parameter
        // callback, so table edits always flow back through that callback into
        // operation.parameters.
        parametersTableModel = new CustomTableModel(
            parametersColumnNames,
            parameterArray,
            parametersTableChangedCallback
        );
        tableParameters.setModel(parametersTableModel);
    }
    private CustomTableModel parametersTableModel;
    private List<String> parametersColumnNames;
    private CustomTableModel.TableChangedCallback parametersTableChangedCallback;
    /**
     * Kept as one final instance so updateUi can remove and re-add the same listener without
     * duplicates.
     */
    private final ListSelectionListener parametersSelectionListener = event -> tablePlaceholdersSelectionUpdated();

    /**
     * The operation's password list itself is handed to the table model, and
     * passwordsTableChangedCallback does not rebuild it.
     */
    void setPasswordList(List<Object[]> passwordList) {
        this.operation.passwordList = passwordList;

        passwordsTableModel = new CustomTableModel(
            passwordsColumnNames,
            passwordList,
            passwordsTableChangedCallback
        );
        tablePasswords.setModel(passwordsTableModel);
    }
    private CustomTableModel passwordsTableModel;
    private List<String> passwordsColumnNames;
    private CustomTableModel.TableChangedCallback passwordsTableChangedCallback;
    /**
     * Same single-instance arrangement as the parameter listener, so updateUi can detach and
     * reattach it safely.
     */
    private final ListSelectionListener passwordsSelectionListener = event -> tablePasswordsSelectionUpdated();

    /**
     * The five empty strings match the five columns, which keeps every cell non-null for the
     * toString reads in the change callback.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        parametersTableModel.appendRow(new String[]{"", "", "", "", ""});
        tablePlaceholdersSelectionUpdated();
    }

    /**
     * Passes all selected indices at once; after removal the selection is gone, so the remove
     * button usually turns off.
     */
    private void buttonRemoveActionPerformed(ActionEvent e) {
        parametersTableModel.removeRows(tableParameters.getSelectedRows());
        tablePlaceholdersSelectionUpdated();
    }

    /**
     * Imports parameters from a delimited file whose format the loader detects. The file's columns
     * map to name, value, description and regex; friendly names are not read from it. The parent
     * folder is remembered under "ParametersFolder" for the next dialog.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));

        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // Each setFileFilter call replaces the active filter, so csv, the last one, is the filter
        // selected when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

        String defaultEvidenceFolder = Options.getInstance()
            .getTextOption(null, "ParametersFolder", null);
        if (defaultEvidenceFolder != null) {
            jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
        }

        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "ParametersFolder", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                // The operation's list is replaced only after the file loads; if loading throws
                // IOException, the existing parameters stay untouched and the error is logged.
                List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(f);

                this.operation.parameters = new ArrayList<>();
                for (Object[] line : lines) {
                    // Zero-length rows are skipped; other rows need a first column, and later
                    // columns are used only when present and non-null. For example, a row ["a",
                    // null, "d"] gives name "a", no value and description "d".
                    if (line.length > 0) {
                        StaticParameter parameter = new StaticParameter();
                        parameter.setName(line[0].toString());

                        if (line.length > 1 && line[1] != null) {
                            parameter.setValue(line[1].toString());
                        }
                        if (line.length > 2 && line[2] != null) {
                            parameter.setDescription(line[2].toString());
                        }
                        if (line.length > 3 && line[3] != null) {
                            parameter.setRegex(line[3].toString());
                        }
                        this.operation.parameters.add(parameter);
                    }
                }

                // updateUi rebuilds the table through setParameters, which may rename imported
                // names and report them, before the operation is flagged as modified.
                updateUi();
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);

            } catch (IOException e1) {
                LOGGER.error("Cannot load placeholders from file", e1);
            }
        }
        repaint();
        revalidate();

    }

    /**
     * The checkbox is compared with the stored flag first, so a click that leaves them equal does
     * not mark the workflow as changed.
     */
    private void checkBoxPromptForCustomPlaceholdersAtExecutionActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.promptAtExecution != checkBoxPromptAtExecution.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.promptAtExecution = checkBoxPromptAtExecution.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The selected type is written back only when not suspended and different. The enabled states
     * below are then always computed from the operation's field, not from the combo, so they
     * follow the stored type.
     */
    private void comboBoxPasswordSettingsActionPerformed(ActionEvent e) {
        if (!suspended
            && !operation.passwordSettingsType
                .equals(comboBoxPasswordSettings.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.passwordSettingsType
                = (PasswordSettingsType)comboBoxPasswordSettings.getSelectedItem(); 
        }
        

        // The file path and its browse button are usable only for PASSWORDS_FILE; every other type
        // disables them.
        textFieldPasswordFilePath.setEnabled(operation.passwordSettingsType
            == PasswordSettingsType.PASSWORDS_FILE);
        buttonBrowsePasswordFile.setEnabled(operation.passwordSettingsType
            == PasswordSettingsType.PASSWORDS_FILE);

        updatePasswordListSelection();
    }

    /**
     * Swing's setEnabled on a JPanel does not cascade to its children, so each list control is
     * switched separately besides the panel itself.
     */
    void updatePasswordListSelection() {
        panelPasswordSettings.setEnabled(
            operation.passwordSettingsType
                == PasswordSettingsType.PASSWORD_LIST
        );
        buttonAdd2.setEnabled(
            operation.passwordSettingsType
                == PasswordSettingsType.PASSWORD_LIST
        );
        buttonLoadTsv2.setEnabled(
            operation.passwordSettingsType
                == PasswordSettingsType.PASSWORD_LIST
        );
        tablePasswords.setEnabled(
            operation.passwordSettingsType
                == PasswordSettingsType.PASSWORD_LIST
        );
        // The remove button depends on both the mode and the selection, so it is recomputed
        // through the shared selection method.
        tablePasswordsSelectionUpdated();
    }

    /**
     * One empty string matches the single password column.
     */
    private void buttonAdd2ActionPerformed(ActionEvent e) {
        passwordsTableModel.appendRow(new String[]{""});
        tablePasswordsSelectionUpdated();
    }

    /**
     * Removes every selected password row, then reapplies the mode and selection rule to the
     * remove button.
     */
    private void buttonRemove2ActionPerformed(ActionEvent e) {
        passwordsTableModel.removeRows(tablePasswords.getSelectedRows());
        tablePasswordsSelectionUpdated();

    }

    /**
     * Loads a one-column password list from a tsv or txt file, with txt active when the dialog
     * opens. The chooser starts at the password file path when one is typed, since JFileChooser
     * falls back to a file's parent directory. Otherwise it starts at the folder saved under
     * "WorkflowAnalysis", and it saves the chosen file's folder back to that key.
     */
    private void buttonLoadTsv2ActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

        if (textFieldPasswordFilePath.getText().length() == 0) {
            String defaultEvidenceFolder = Options.getInstance()
                .getTextOption(null, "WorkflowAnalysis", null);
            if (defaultEvidenceFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
            }
        } else {
            jFileChooser.setCurrentDirectory(new File(textFieldPasswordFilePath.getText()));
        }

        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                // Loading replaces the operation's list; updateUi then rebuilds every widget,
                // including a new password table model, before the change is flagged. An
                // IOException leaves the list unchanged.
                this.operation.passwordList = FileUtils.loadNoColumnTsv(f);
                updateUi();
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
            } catch (IOException e1) {
                LOGGER.error("Cannot load passwords from file", e1);
            }
        }

        repaint();
        revalidate();

        // The table model may have been replaced, so the remove button state is recomputed against
        // the current selection and mode.
        tablePasswordsSelectionUpdated();
    }

    /**
     * Picks the password file, filtering for txt only. It uses the same start-folder rule and
     * saves the chosen folder under the same "WorkflowAnalysis" key as the password list loader,
     * so the two dialogs share their last folder.
     */
    private void buttonBrowsePasswordFileActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));

        if (textFieldPasswordFilePath.getText().length() == 0) {
            String defaultEvidenceFolder = Options.getInstance()
                .getTextOption(null, "WorkflowAnalysis", null);
            if (defaultEvidenceFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
            }
        } else {
            jFileChooser.setCurrentDirectory(new File(textFieldPasswordFilePath.getText()));
        }

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            // The operation field is assigned before the text field is updated, and the designer's
            // list view is refreshed with the new path.
            operation.passwordFilePath = f.getAbsolutePath();
            workflowDesignerForm.updateOperationListView(operation);
            textFieldPasswordFilePath.setText(operation.passwordFilePath);
        }

        repaint();
        revalidate();
    }

    /**
     * Picks the keystore file; of the three filters, csv is the one active when the dialog opens.
     * The start folder comes from the current keystore path, or else from the shared
     * "WorkflowAnalysis" folder, which this dialog also updates.
     */
    private void buttonBrowseKeystoreFileActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

        if (textFieldKeystoreFilePath.getText().length() == 0) {
            String defaultEvidenceFolder = Options.getInstance()
                .getTextOption(null, "WorkflowAnalysis", null);
            if (defaultEvidenceFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
            }
        } else {
            jFileChooser.setCurrentDirectory(new File(textFieldKeystoreFilePath.getText()));
        }

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected: " + f.getAbsolutePath());
            operation.keyStoreFilePath = f.getAbsolutePath();
            workflowDesignerForm.updateOperationListView(operation);
            textFieldKeystoreFilePath.setText(operation.keyStoreFilePath);
        }

        repaint();
        revalidate();
    }
    
    /**
     * Enables worker controls by two rules. Everything requires the WORKFLOW source, memory and
     * temp folder also need at least one local worker, and broker address and port need at least
     * one remote worker. For example, WORKFLOW with 0 local and 2 remote workers enables both
     * count spinners and the broker fields but disables memory and temp folder.
     */
    private void updateParallelSettingsSelectionEnabled() {
        panelWorkers.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW);
        
        labelNumberOfLocalWorkers.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW);
        spinnerNumberOfLocalWorkers.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW);
        labelMemoryPerWorker.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount > 0);
        spinnerLocalMemoryMb.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount > 0);
        labelWorkerTempDirectory.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount > 0);
        boolean enabled = operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowLocalWorkersCount > 0;
        // These two fields have setEnabled called only when their state actually changes; the
        // other controls are set on every pass.
        if (textFieldWorkerTempDirectory.isEnabled() != enabled) {
            textFieldWorkerTempDirectory.setEnabled(enabled);
        }
        
        labelNumberOfRemoteWorkers.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW);
        spinnerNumberOfRemoteWorkers.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW);
        labelWorkerBrokerIpAndPort.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount > 0);
        enabled = operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount > 0;
        if (textFieldWorkerBrokerIp.isEnabled() != enabled) {
            textFieldWorkerBrokerIp.setEnabled(enabled);
        }
        
        spinnerWorkerBrokerPort.setEnabled(operation.parallelProcessingSettingsSource
                == ParallelProcessingSettingsSource.WORKFLOW && operation.workflowBrokerWorkersCount > 0);
        
        // The summary mentions the local worker count, so it is refreshed with every enable pass.
        updateWorkersSource();
    }
    
    /**
     * Changing the local worker count can switch the memory and temp-folder controls on or off, so
     * the enable rules are re-run after the write.
     */
    private void spinnerNumberOfLocalWorkersStateChanged(ChangeEvent e) {
        if (!suspended){
            if (operation.workflowLocalWorkersCount != spinnerNumberOfLocalWorkers.getIntegerValue()){
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowLocalWorkersCount = spinnerNumberOfLocalWorkers.getIntegerValue();
            }
        }
        updateParallelSettingsSelectionEnabled();
    }
    
    /**
     * Memory per worker feeds no enable rule, so unlike the count handlers this one does not
     * re-run the enable pass.
     */
    private void spinnerLocalMemoryMbStateChanged(ChangeEvent e) {
        if (!suspended){
            if (operation.workflowLocalWorkersMemoryMb != spinnerLocalMemoryMb.getIntegerValue()){
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowLocalWorkersMemoryMb = spinnerLocalMemoryMb.getIntegerValue();
            }
        }
    }
    
    /**
     * The remote worker count gates the broker address and port, hence the enable pass after the
     * write.
     */
    private void spinnerNumberOfRemoteWorkersStateChanged(ChangeEvent e) {
        if (!suspended){
            if (operation.workflowBrokerWorkersCount != spinnerNumberOfRemoteWorkers.getIntegerValue()){
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowBrokerWorkersCount = spinnerNumberOfRemoteWorkers.getIntegerValue();
            }
        }
        updateParallelSettingsSelectionEnabled();
    }
    
    /**
     * The spinner model already limits the port to 0 through 65535, so the handler stores the
     * value without further checks.
     */
    private void spinnerWorkerBrokerPortStateChanged(ChangeEvent e) {
        if (!suspended){
            if (operation.workflowBrokerPort != spinnerWorkerBrokerPort.getIntegerValue()){
                operation.modifiedSinceWorkflowSaved = true;
                operation.workflowBrokerPort = spinnerWorkerBrokerPort.getIntegerValue();
            }
        }
    }
    
    /**
     * Turning persistence on requires confirming a warning whose default button is Cancel. Only
     * the first option, Continue, which equals YES_OPTION (0), keeps it on. Cancel or closing the
     * dialog (CLOSED_OPTION, -1) unticks the box again.
     */
    private void checkBoxPersistParametersActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxPersistParameters.isSelected()) {
                String[] options = new String[]{
                    iu.getString("General.Dialogs.Continue"),
                    iu.getString("General.Dialogs.Cancel")};

                int responseCode = JOptionPane.showOptionDialog(
                    this,
                    iu.getString("ConfigurationPanel.Dialogs.StickyParametersWarning"),
                    iu.getString("ConfigurationPanel.Dialogs.Warning"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[1]
                );

                if (responseCode == JOptionPane.YES_OPTION) {
                    operation.persistParameters = true;
                } else {
                    operation.persistParameters = false;
                    checkBoxPersistParameters.setSelected(false);
                }
            } else {
                operation.persistParameters = false;
            }
            // This flag and the list refresh sit outside the inner branches, so they run for every
            // click handled here, including a cancelled confirmation.
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    
    /**
     * The summary can show the processing profile name, so updateWorkersSource runs even when the
     * write is skipped.
     */
    private void comboBoxProcessingProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.processingProfileName.equals(comboBoxProcessingProfile.getSelectedItem().toString())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.processingProfileName = comboBoxProcessingProfile.getSelectedItem().toString();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateWorkersSource();
    }

    /**
     * The enabled states follow the operation's stored flag, not the checkbox, so while suspended
     * they keep matching the saved operation.
     */
    private void checkBoxConfigurationProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.useConfigurationProfile != checkBoxConfigurationProfile.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.useConfigurationProfile = checkBoxConfigurationProfile.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        buttonBrowseProfile.setEnabled(operation.useConfigurationProfile);
        textFieldProfilePath.setEnabled(operation.useConfigurationProfile);
        textPaneConfigurationProfileScope.setEnabled(operation.useConfigurationProfile);
        // The scope note's background is reset to the button background on every toggle, the same
        // color initComponents sets.
        textPaneConfigurationProfileScope.setBackground(UIManager.getColor("Button.background"));
        updateWorkersSource();
    }

    /**
     * Whether a processing profile is used changes the add-evidence summary, so the summary is
     * refreshed after the combo's enabled state.
     */
    private void checkBoxProcessingProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.useProcessingProfile != checkBoxProcessingProfile.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.useProcessingProfile = checkBoxProcessingProfile.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        comboBoxProcessingProfile.setEnabled(operation.useProcessingProfile);
        updateWorkersSource();
    }

    /**
     * Right-click keeps a multi-row selection when the click lands inside it, selects only the
     * clicked row otherwise, and clears the selection outside any row, where rowAtPoint gives -1.
     * For example, with rows 1 and 2 selected, right-clicking row 4 leaves only row 4 selected.
     * The menu opens only if a selection remains.
     */
    private void tableParametersMouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            int rowindex = tableParameters.rowAtPoint(e.getPoint());
            boolean rowIsSelected = (IntStream.of(tableParameters.getSelectedRows()).anyMatch(x -> x == rowindex));

            if (!rowIsSelected) {
                if (rowindex >= 0 && rowindex < tableParameters.getRowCount()) {
                    tableParameters.setRowSelectionInterval(rowindex, rowindex);
                } else {
                    tableParameters.clearSelection();
                }
            }

            if (tableParameters.getSelectedRows().length > 0) {
                updateParametersPopupButtons();
                popupMenuCustomParameters.show(tableParameters, e.getX(), e.getY());
            }
        }
    }

    /**
     * getSelectedRows returns indices in ascending order, so its first and last entries bound the
     * selection. With 5 rows and {0, 2} selected, move up and move to top are disabled while move
     * down and move to bottom stay enabled.
     */
    private void updateParametersPopupButtons() {
        int firstSelectedRow = tableParameters.getSelectedRows()[0];
        int lastSelectedRow = tableParameters.getSelectedRows()[tableParameters.getSelectedRows().length - 1];
        menuItemMoveUp.setEnabled(firstSelectedRow > 0);
        menuItemMoveToTop.setEnabled(firstSelectedRow > 0);
        menuItemMoveDown.setEnabled(lastSelectedRow < (tableParameters.getRowCount() - 1));
        menuItemMoveToBottom.setEnabled(lastSelectedRow < (tableParameters.getRowCount() - 1));
    }
    

    /**
     * Moves the whole selection up one step per pass until its first row reaches 0, which keeps
     * the gaps between rows. For example, {2, 4} becomes {0, 2} after two passes. Rows are moved
     * in ascending order so that a contiguous block such as {1, 2} shifts intact instead of
     * swapping with itself.
     */
    private void menuItemMoveToTopActionPerformed(ActionEvent e) {
        int[] positions = tableParameters.getSelectedRows();
        
        while (positions[0] != 0) {
            for (int i = 0; i < positions.length; i++){
                parametersTableModel.moveRowUp(positions[i], false);
                positions[i]--;
            }
        }
            
        // The tracked positions are reapplied so the moved rows stay selected at their new
        // indices.
        parametersTableModel.setSelectedRows(positions, tableParameters);
    }

    /**
     * The menu item is enabled only when the first selected row is above 0, so every position
     * moved here has a row above it.
     */
    private void menuItemMoveUpActionPerformed(ActionEvent e) {
        int[] positions = tableParameters.getSelectedRows();
        
        for (int i = 0; i < positions.length; i++){
            parametersTableModel.moveRowUp(positions[i], false);
            positions[i]--;
        }
            
        parametersTableModel.setSelectedRows(positions, tableParameters);
    }

    /**
     * Rows are moved from the bottom of the selection upwards, the mirror of move-up, so adjacent
     * selected rows do not swap with each other.
     */
    private void menuItemMoveDownActionPerformed(ActionEvent e) {
        int[] positions = tableParameters.getSelectedRows();
        
        for (int i = positions.length - 1; i >= 0; i--){
            parametersTableModel.moveRowDown(positions[i], false);
            positions[i]++;
        }
            
        parametersTableModel.setSelectedRows(positions, tableParameters);

    }

    /**
     * Repeats single downward steps until the last selected row is the table's last row. For
     * example, with 5 rows {0, 2} becomes {2, 4}. Iteration is descending for the same reason as
     * in move-down.
     */
    private void menuItemMoveToBottomActionPerformed(ActionEvent e) {
        int[] positions = tableParameters.getSelectedRows();
        
        while (positions[positions.length - 1] != tableParameters.getRowCount()-1) {
            for (int i = positions.length - 1; i >= 0; i--){
                parametersTableModel.moveRowDown(positions[i], false);
                positions[i]++;
            }
        }
            
        parametersTableModel.setSelectedRows(positions, tableParameters);

    }
    

    /**
     * A ticked box maps to the WORKFLOW source and a clear one to PROFILE; the enable pass always
     * runs, so the controls follow the stored source.
     */
    private void checkBoxConfigureWorkersActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            ParallelProcessingSettingsSource parallelProcessingSettingsSource;
            if (checkBoxConfigureWorkers.isSelected()){
                parallelProcessingSettingsSource = ParallelProcessingSettingsSource.WORKFLOW;
            } else {
                parallelProcessingSettingsSource = ParallelProcessingSettingsSource.PROFILE;
            }
            if (!operation.parallelProcessingSettingsSource.equals(parallelProcessingSettingsSource)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.parallelProcessingSettingsSource = parallelProcessingSettingsSource;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        
        updateParallelSettingsSelectionEnabled();
    }

    /**
     * A plain boolean option: it is written back only on an actual change and affects no other
     * control on the panel.
     */
    private void checkBoxRequireFilesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.requireFilesInExecutionProfile != checkBoxRequireFiles.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.requireFilesInExecutionProfile = checkBoxRequireFiles.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds the two summary lines. With the WORKFLOW source both show the local worker count.
     * Otherwise the add-evidence line prefers the processing profile name, then the configuration
     * profile's file name, then an undefined message, while the other-workers line uses only the
     * configuration profile.
     */
    private void updateWorkersSource(){
        if (operation.parallelProcessingSettingsSource.equals(ParallelProcessingSettingsSource.WORKFLOW)){
            textFieldAddEvidenceWorkers.setText(
                    iu.getFormattedString(
                            "ConfigurationOperation.Workers.Workflow", 
                            operation.workflowLocalWorkersCount));
            textFieldOtherWorkers.setText(
                    iu.getFormattedString(
                            "ConfigurationOperation.Workers.Workflow", 
                            operation.workflowLocalWorkersCount));
        } else {
            if (operation.useProcessingProfile){
                textFieldAddEvidenceWorkers.setText(iu.getFormattedString(
                        "ConfigurationOperation.Workers.ProcessingProfile",
                        operation.processingProfileName)); 
            } else if (operation.useConfigurationProfile){
                // The profile name is the file name with its last extension removed. For example,
                // "/profiles/Fast.v2.npf" gives "Fast.v2", and a name with no dot is used
                // unchanged.
                File configurationFile = new File(operation.profileFilePath);
                String profileName = configurationFile.getName();
                if (profileName.contains(".")){
                    profileName = profileName.substring(0, profileName.lastIndexOf('.'));
                }
                textFieldAddEvidenceWorkers.setText(iu.getFormattedString(
                        "ConfigurationOperation.Workers.ConfigurationProfile",
                        profileName)); 
            } else {
                textFieldAddEvidenceWorkers.setText(iu.getString(
                        "ConfigurationOperation.Workers.Undefined")); 
            }
            if (operation.useConfigurationProfile){
                File configurationFile = new File(operation.profileFilePath);
                String profileName = configurationFile.getName();
                if (profileName.contains(".")){
                    profileName = profileName.substring(0, profileName.lastIndexOf('.'));
                }
                textFieldOtherWorkers.setText(iu.getFormattedString(
                        "ConfigurationOperation.Workers.ConfigurationProfile",
                        profileName)); 
            } else {
                textFieldOtherWorkers.setText(iu.getString(
                        "ConfigurationOperation.Workers.Undefined")); 
            }
        }
    }
    
    /**
     * Creates every widget, then lays them out with JGoodies FormLayout, taking captions from the
     * "internationalization.WorkflowUiText" bundle and wiring each action to its handler. Tables
     * get placeholder models here that updateUi replaces.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        checkBoxPromptAtExecution = new JCheckBox();
        panelProfilesSettings = new JPanel();
        checkBoxConfigurationProfile = new JCheckBox();
        textFieldProfilePath = new JTextPaneWithParameterHighlight();
        buttonBrowseProfile = new JButton();
        textPaneConfigurationProfileScope = new JTextPane();
        checkBoxProcessingProfile = new JCheckBox();
        panel1 = new JPanel();
        comboBoxProcessingProfile = new JComboBox<>();
        checkBoxConfigureWorkers = new JCheckBox();
        panelWorkers = new JPanel();
        labelNumberOfLocalWorkers = new JLabel();
        spinnerNumberOfLocalWorkers = new AutoCommitIntegerJSpinner();
        panelNumberingSample = new JPanel();
        labelAddEvidenceWorkers2 = new JLabel();
        labelAddEvidenceWorkers = new JLabel();
        textFieldAddEvidenceWorkers = new JTextFieldAutoSelectAndCopy();
        labelOtherWorkers = new JLabel();
        textFieldOtherWorkers = new JTextFieldAutoSelectAndCopy();
        labelMemoryPerWorker = new JLabel();
        spinnerLocalMemoryMb = new AutoCommitIntegerJSpinner();
        labelWorkerTempDirectory = new JLabel();
        textFieldWorkerTempDirectory = new JTextPaneWithParameterHighlight();
        labelNumberOfRemoteWorkers = new JLabel();
        spinnerNumberOfRemoteWorkers = new AutoCommitIntegerJSpinner();
        labelWorkerBrokerIpAndPort = new JLabel();
        textFieldWorkerBrokerIp = new JTextPaneWithParameterHighlight();
        spinnerWorkerBrokerPort = new AutoCommitIntegerJSpinner();
        checkBoxRequireFiles = new JCheckBox();
        panelCustomParameters = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableParameters = new ParameterJTable(false);
        panel2 = new JPanel();
        checkBoxPersistParameters = new JCheckBox();
        labelPasswordSettings = new JLabel();
        comboBoxPasswordSettings = new JComboBox<>();
        panelPasswordSettings = new JPanel();
        panelButtons2 = new JPanel();
        buttonAdd2 = new JButton();
        buttonRemove2 = new JButton();
        buttonLoadTsv2 = new JButton();
        scrollPane2 = new JScrollPane();
        panelTable2 = new JPanel();
        tablePasswords = new JTable();
        labelPath = new JLabel();
        textFieldPasswordFilePath = new JTextFieldWithPopupMenu();
        buttonBrowsePasswordFile = new JButton();
        panelKeystoreSettings = new JPanel();
        labelKeystorePath = new JLabel();
        textFieldKeystoreFilePath = new JTextFieldWithPopupMenu();
        buttonBrowseKeystore = new JButton();
        popupMenuCustomParameters = new JPopupMenu();
        menuItemMoveToTop = new JMenuItem();
        menuItemMoveUp = new JMenuItem();
        menuItemMoveDown = new JMenuItem();
        menuItemMoveToBottom = new JMenuItem();
        labelNumberingSampleTopLevel = new JLabel();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), 65dlu:grow, $lcgap, default",
            "default, $lgap, 2*(default, $ugap), default, $rgap, 2*(default, $ugap), default"));

        //---- checkBoxPromptAtExecution ----
        checkBoxPromptAtExecution.setText(bundle.getString("ConfigurationPanel.checkBoxPromptAtExecution.text"));
        checkBoxPromptAtExecution.addActionListener(e -> checkBoxPromptForCustomPlaceholdersAtExecutionActionPerformed(e));
        // The prompt checkbox spans columns 1 to 5 of the first row of the panel's layout.
        add(checkBoxPromptAtExecution, CC.xywh(1, 1, 5, 1));

        //======== panelProfilesSettings ========
        {
            panelProfilesSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelProfilesSettings.border")));
            panelProfilesSettings.setLayout(new FormLayout(
                "default, $lcgap, 360dlu, $lcgap, pref:grow(0.1), 2*($lcgap, default)",
                "2*(default), $ugap, default, $lgap, top:default, 2*($lgap, default)"));

            //---- checkBoxConfigurationProfile ----
            checkBoxConfigurationProfile.setText(bundle.getString("ConfigurationPanel.checkBoxConfigurationProfile.text"));
            checkBoxConfigurationProfile.addActionListener(e -> checkBoxConfigurationProfileActionPerformed(e));
            panelProfilesSettings.add(checkBoxConfigurationProfile, CC.xy(1, 1));
            panelProfilesSettings.add(textFieldProfilePath, CC.xywh(3, 1, 3, 1));

            //---- buttonBrowseProfile ----
            buttonBrowseProfile.setText(bundle.getString("ConfigurationPanel.buttonBrowseProfile.text"));
            // Starts disabled; checkBoxConfigurationProfileActionPerformed later enables it from
            // the operation's useConfigurationProfile flag.
            buttonBrowseProfile.setEnabled(false);
            buttonBrowseProfile.addActionListener(e -> buttonBrowseProfileActionPerformed(e));
            panelProfilesSettings.add(buttonBrowseProfile, CC.xy(7, 1));

            //---- textPaneConfigurationProfileScope ----
            textPaneConfigurationProfileScope.setText(bundle.getString("ConfigurationPanel.textPaneConfigurationProfileScope.text"));
            // The scope note is read-only and gets the button background, the same color
            // checkBoxConfigurationProfileActionPerformed applies again.
            textPaneConfigurationProfileScope.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            textPaneConfigurationProfileScope.setEditable(false);
            textPaneConfigurationProfileScope.setBackground(UIManager.getColor("Button.background"));
            panelProfilesSettings.add(textPaneConfigurationProfileScope, CC.xy(3, 2));

            //---- checkBoxProcessingProfile ----
            checkBoxProcessingProfile.setText(bundle.getString("ConfigurationPanel.checkBoxProcessingProfile.text"));
            checkBoxProcessingProfile.addActionListener(e -> checkBoxProcessingProfileActionPerformed(e));
            panelProfilesSettings.add(checkBoxProcessingProfile, CC.xy(1, 4));

            //======== panel1 ========
            {
                panel1.setLayout(new FormLayout(
                    "default",
                    "default"));

                //---- comboBoxProcessingProfile ----
                comboBoxProcessingProfile.addActionListener(e -> comboBoxProcessingProfileActionPerformed(e));
                panel1.add(comboBoxProcessingProfile, CC.xy(1, 1));
            }
            // panel1 has a single default-width column, so the combo keeps its preferred width
            // even though panel1 spans five columns of the outer form.
            panelProfilesSettings.add(panel1, CC.xywh(3, 4, 5, 1));

            //---- checkBoxConfigureWorkers ----
            checkBoxConfigureWorkers.setText(bundle.getString("ConfigurationPanel.checkBoxConfigureWorkers.text"));
            checkBoxConfigureWorkers.addActionListener(e -> checkBoxConfigureWorkersActionPerformed(e));
            panelProfilesSettings.add(checkBoxConfigureWorkers, CC.xy(1, 6));

            //======== panelWorkers ========
            {
                panelWorkers.setBorder(null);
                panelWorkers.setLayout(new FormLayout(
                    "default, $lcgap, 50dlu, $lcgap, 80dlu, $ugap, 40dlu, $lcgap, 20dlu, $lcgap, ${growing-button}",
                    "4*(default, $lgap), default"));

                //---- labelNumberOfLocalWorkers ----
                labelNumberOfLocalWorkers.setText(bundle.getString("ConfigurationPanel.labelNumberOfLocalWorkers.text"));
                panelWorkers.add(labelNumberOfLocalWorkers, CC.xy(1, 1));

                //---- spinnerNumberOfLocalWorkers ----
                spinnerNumberOfLocalWorkers.setModel(new SpinnerNumberModel(0, 0, null, 1));
                spinnerNumberOfLocalWorkers.addChangeListener(e -> spinnerNumberOfLocalWorkersStateChanged(e));
                panelWorkers.add(spinnerNumberOfLocalWorkers, CC.xy(3, 1));

                //======== panelNumberingSample ========
                {
                    panelNumberingSample.setLayout(new FormLayout(
                        "default:grow",
                        "default, $pgap, 2*(default), $pgap, 2*(default), $lgap, default"));

                    //---- labelAddEvidenceWorkers2 ----
                    labelAddEvidenceWorkers2.setText(bundle.getString("ConfigurationPanel.labelAddEvidenceWorkers2.text"));
                    panelNumberingSample.add(labelAddEvidenceWorkers2, CC.xy(1, 1));

                    //---- labelAddEvidenceWorkers ----
                    labelAddEvidenceWorkers.setText(bundle.getString("ConfigurationPanel.labelAddEvidenceWorkers.text"));
                    panelNumberingSample.add(labelAddEvidenceWorkers, CC.xy(1, 3));

                    //---- textFieldAddEvidenceWorkers ----
                    textFieldAddEvidenceWorkers.setText("Test1, Test2");
                    textFieldAddEvidenceWorkers.setEditable(false);
                    textFieldAddEvidenceWorkers.setBorder(null);
                    // The summary fields are read-only and borderless with a bold variant of their
                    // current font.
                    textFieldAddEvidenceWorkers.setFont(textFieldAddEvidenceWorkers.getFont().deriveFont(textFieldAddEvidenceWorkers.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldAddEvidenceWorkers, CC.xy(1, 4));

                    //---- labelOtherWorkers ----
                    labelOtherWorkers.setText(bundle.getString("ConfigurationPanel.labelOtherWorkers.text"));
                    panelNumberingSample.add(labelOtherWorkers, CC.xy(1, 6));

                    //---- textFieldOtherWorkers ----
                    textFieldOtherWorkers.setText("Test1, Test2");
                    textFieldOtherWorkers.setEditable(false);
                    textFieldOtherWorkers.setBorder(null);
                    textFieldOtherWorkers.setFont(textFieldOtherWorkers.getFont().deriveFont(textFieldOtherWorkers.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldOtherWorkers, CC.xy(1, 7));
                }
                // The summary panel occupies the last growing column across all nine worker rows,
                // to the right of the inputs.
                panelWorkers.add(panelNumberingSample, CC.xywh(11, 1, 1, 9));

                //---- labelMemoryPerWorker ----
                labelMemoryPerWorker.setText(bundle.getString("ConfigurationPanel.labelMemoryPerWorker.text"));
                panelWorkers.add(labelMemoryPerWorker, CC.xy(1, 3));

                //---- spinnerLocalMemoryMb ----
                spinnerLocalMemoryMb.setModel(new SpinnerNumberModel(768, 1, null, 1));
                spinnerLocalMemoryMb.addChangeListener(e -> spinnerLocalMemoryMbStateChanged(e));
                panelWorkers.add(spinnerLocalMemoryMb, CC.xy(3, 3));

                //---- labelWorkerTempDirectory ----
                labelWorkerTempDirectory.setText(bundle.getString("ConfigurationPanel.labelWorkerTempDirectory.text"));
                panelWorkers.add(labelWorkerTempDirectory, CC.xy(1, 5));
                panelWorkers.add(textFieldWorkerTempDirectory, CC.xywh(3, 5, 5, 1));

                //---- labelNumberOfRemoteWorkers ----
                labelNumberOfRemoteWorkers.setText(bundle.getString("ConfigurationPanel.labelNumberOfRemoteWorkers.text"));
                panelWorkers.add(labelNumberOfRemoteWorkers, CC.xy(1, 7));

                //---- spinnerNumberOfRemoteWorkers ----
                spinnerNumberOfRemoteWorkers.setModel(new SpinnerNumberModel(0, 0, null, 1));
                spinnerNumberOfRemoteWorkers.addChangeListener(e -> spinnerNumberOfRemoteWorkersStateChanged(e));
                panelWorkers.add(spinnerNumberOfRemoteWorkers, CC.xy(3, 7));

                //---- labelWorkerBrokerIpAndPort ----
                labelWorkerBrokerIpAndPort.setText(bundle.getString("ConfigurationPanel.labelWorkerBrokerIpAndPort.text"));
                panelWorkers.add(labelWorkerBrokerIpAndPort, CC.xy(1, 9));
                panelWorkers.add(textFieldWorkerBrokerIp, CC.xywh(3, 9, 3, 1));

                //---- spinnerWorkerBrokerPort ----
                spinnerWorkerBrokerPort.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
                spinnerWorkerBrokerPort.addChangeListener(e -> spinnerWorkerBrokerPortStateChanged(e));
                panelWorkers.add(spinnerWorkerBrokerPort, CC.xy(7, 9));
            }
            panelProfilesSettings.add(panelWorkers, CC.xywh(3, 6, 7, 1));

            //---- checkBoxRequireFiles ----
            checkBoxRequireFiles.setText(bundle.getString("ConfigurationPanel.checkBoxRequireFiles.text"));
            checkBoxRequireFiles.addActionListener(e -> checkBoxRequireFilesActionPerformed(e));
            panelProfilesSettings.add(checkBoxRequireFiles, CC.xywh(1, 8, 3, 1));
        }
        add(panelProfilesSettings, CC.xywh(1, 3, 7, 1));

        //======== panelCustomParameters ========
        {
            panelCustomParameters.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelCustomParameters.border")));
            panelCustomParameters.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "2*(default, $lgap), default"));

            //======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("ConfigurationPanel.buttonLoadTsv.text"));
                // The parameter load button, despite its field name, runs the delimited-file
                // import, whose chooser opens with the csv filter.
                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelCustomParameters.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableParameters ----
                    tableParameters.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null},
                            {null, null},
                        },
                        new String[]{
                            "Test1", null
                        }
                    ));
                    // Clicks are forwarded to tableParametersMouseClicked, which acts only on the
                    // right button to open the reorder menu.
                    tableParameters.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            tableParametersMouseClicked(e);
                        }
                    });
                    // Adding the table to panelTable instead of the scroll pane is why updateUi
                    // adds the header manually.
                    panelTable.add(tableParameters, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelCustomParameters.add(scrollPane, CC.xywh(1, 3, 3, 1));

            //======== panel2 ========
            {
                panel2.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

                //---- checkBoxPersistParameters ----
                checkBoxPersistParameters.setText(bundle.getString("ConfigurationPanel.checkBoxPersistParameters.text"));
                checkBoxPersistParameters.addActionListener(e -> checkBoxPersistParametersActionPerformed(e));
                panel2.add(checkBoxPersistParameters, CC.xy(1, 1));
            }
            panelCustomParameters.add(panel2, CC.xy(1, 5));
        }
        add(panelCustomParameters, CC.xywh(1, 5, 7, 1));

        //---- labelPasswordSettings ----
        labelPasswordSettings.setText(bundle.getString("ConfigurationPanel.labelPasswordSettings.text"));
        add(labelPasswordSettings, CC.xy(1, 7));

        //---- comboBoxPasswordSettings ----
        comboBoxPasswordSettings.addActionListener(e -> comboBoxPasswordSettingsActionPerformed(e));
        add(comboBoxPasswordSettings, CC.xy(3, 7));

        //======== panelPasswordSettings ========
        {
            panelPasswordSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelPasswordSettings.border")));
            panelPasswordSettings.setLayout(new FormLayout(
                "2*(default, $lcgap), ${growing-button}, $lcgap, default",
                "default, $lgap, default, $ugap, default"));

            //======== panelButtons2 ========
            {
                panelButtons2.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd2 ----
                buttonAdd2.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd2.addActionListener(e -> buttonAdd2ActionPerformed(e));
                panelButtons2.add(buttonAdd2, CC.xy(1, 1));

                //---- buttonRemove2 ----
                buttonRemove2.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove2.addActionListener(e -> buttonRemove2ActionPerformed(e));
                panelButtons2.add(buttonRemove2, CC.xy(3, 1));

                //---- buttonLoadTsv2 ----
                buttonLoadTsv2.setText(bundle.getString("ConfigurationPanel.buttonLoadTsv2.text"));
                buttonLoadTsv2.addActionListener(e -> buttonLoadTsv2ActionPerformed(e));
                panelButtons2.add(buttonLoadTsv2, CC.xy(5, 1));
            }
            panelPasswordSettings.add(panelButtons2, CC.xywh(1, 1, 7, 1));

            //======== scrollPane2 ========
            {

                //======== panelTable2 ========
                {
                    panelTable2.setBorder(new TitledBorder(""));
                    panelTable2.setForeground(new Color(240, 240, 240));
                    panelTable2.setLayout(new BorderLayout());

                    //---- tablePasswords ----
                    tablePasswords.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null},
                            {null, null},
                        },
                        new String[]{
                            "Test1", null
                        }
                    ));
                    panelTable2.add(tablePasswords, BorderLayout.CENTER);
                }
                scrollPane2.setViewportView(panelTable2);
            }
            panelPasswordSettings.add(scrollPane2, CC.xywh(1, 3, 7, 1));

            //---- labelPath ----
            labelPath.setText(bundle.getString("ConfigurationPanel.labelPath.text"));
            panelPasswordSettings.add(labelPath, CC.xy(1, 5));

            //---- textFieldPasswordFilePath ----
            textFieldPasswordFilePath.setEnabled(false);
            panelPasswordSettings.add(textFieldPasswordFilePath, CC.xywh(3, 5, 3, 1));

            //---- buttonBrowsePasswordFile ----
            buttonBrowsePasswordFile.setText(bundle.getString("ConfigurationPanel.buttonBrowsePasswordFile.text"));
            // Shares the path field's rule and is enabled only for PASSWORDS_FILE.
            buttonBrowsePasswordFile.setEnabled(false);
            buttonBrowsePasswordFile.addActionListener(e -> buttonBrowsePasswordFileActionPerformed(e));
            panelPasswordSettings.add(buttonBrowsePasswordFile, CC.xy(7, 5));
        }
        add(panelPasswordSettings, CC.xywh(1, 9, 7, 1));

        //======== panelKeystoreSettings ========
        {
            panelKeystoreSettings.setBorder(new TitledBorder(bundle.getString("ConfigurationPanel.panelKeystoreSettings.border")));
            panelKeystoreSettings.setLayout(new FormLayout(
                "2*(default, $lcgap), ${growing-button}, $lcgap, default",
                "default"));

            //---- labelKeystorePath ----
            labelKeystorePath.setText(bundle.getString("ConfigurationPanel.labelKeystorePath.text"));
            panelKeystoreSettings.add(labelKeystorePath, CC.xy(1, 1));
            panelKeystoreSettings.add(textFieldKeystoreFilePath, CC.xywh(3, 1, 3, 1));

            //---- buttonBrowseKeystore ----
            buttonBrowseKeystore.setText(bundle.getString("ConfigurationPanel.buttonBrowseKeystore.text"));
            buttonBrowseKeystore.addActionListener(e -> buttonBrowseKeystoreFileActionPerformed(e));
            panelKeystoreSettings.add(buttonBrowseKeystore, CC.xy(7, 1));
        }
        add(panelKeystoreSettings, CC.xywh(1, 11, 7, 1));

        //---- menuItemMoveToTop ----
        menuItemMoveToTop.setText(bundle.getString("ConfigurationPanel.menuItemMoveToTop.text"));
        // The four reorder items are added top to bottom; updateParametersPopupButtons enables
        // each one just before the menu is shown.
        menuItemMoveToTop.addActionListener(e -> menuItemMoveToTopActionPerformed(e));
        popupMenuCustomParameters.add(menuItemMoveToTop);

        //---- menuItemMoveUp ----
        menuItemMoveUp.setText(bundle.getString("ConfigurationPanel.menuItemMoveUp.text"));
        menuItemMoveUp.setIcon(null);
        menuItemMoveUp.addActionListener(e -> menuItemMoveUpActionPerformed(e));
        popupMenuCustomParameters.add(menuItemMoveUp);

        //---- menuItemMoveDown ----
        menuItemMoveDown.setText(bundle.getString("ConfigurationPanel.menuItemMoveDown.text"));
        menuItemMoveDown.setIcon(null);
        menuItemMoveDown.addActionListener(e -> menuItemMoveDownActionPerformed(e));
        popupMenuCustomParameters.add(menuItemMoveDown);

        //---- menuItemMoveToBottom ----
        menuItemMoveToBottom.setText(bundle.getString("ConfigurationPanel.menuItemMoveToBottom.text"));
        menuItemMoveToBottom.addActionListener(e -> menuItemMoveToBottomActionPerformed(e));
        popupMenuCustomParameters.add(menuItemMoveToBottom);

        //---- labelNumberingSampleTopLevel ----
        labelNumberingSampleTopLevel.setText(bundle.getString("ConfigurationPanel.labelNumberingSampleTopLevel.text"));
    }

    private JCheckBox checkBoxPromptAtExecution;
    private JPanel panelProfilesSettings;
    private JCheckBox checkBoxConfigurationProfile;
    private JTextPaneWithParameterHighlight textFieldProfilePath;
    private JButton buttonBrowseProfile;
    private JTextPane textPaneConfigurationProfileScope;
    private JCheckBox checkBoxProcessingProfile;
    private JPanel panel1;
    /**
     * Filled with profile name strings by updateProcessingProfiles, which builds a fresh model on
     * each call.
     */
    private JComboBox comboBoxProcessingProfile;
    private JCheckBox checkBoxConfigureWorkers;
    private JPanel panelWorkers;
    private JLabel labelNumberOfLocalWorkers;
    private AutoCommitIntegerJSpinner spinnerNumberOfLocalWorkers;
    private JPanel panelNumberingSample;
    private JLabel labelAddEvidenceWorkers2;
    private JLabel labelAddEvidenceWorkers;
    private JTextFieldAutoSelectAndCopy textFieldAddEvidenceWorkers;
    private JLabel labelOtherWorkers;
    private JTextFieldAutoSelectAndCopy textFieldOtherWorkers;
    private JLabel labelMemoryPerWorker;
    private AutoCommitIntegerJSpinner spinnerLocalMemoryMb;
    private JLabel labelWorkerTempDirectory;
    private JTextPaneWithParameterHighlight textFieldWorkerTempDirectory;
    private JLabel labelNumberOfRemoteWorkers;
    private AutoCommitIntegerJSpinner spinnerNumberOfRemoteWorkers;
    private JLabel labelWorkerBrokerIpAndPort;
    private JTextPaneWithParameterHighlight textFieldWorkerBrokerIp;
    private AutoCommitIntegerJSpinner spinnerWorkerBrokerPort;
    private JCheckBox checkBoxRequireFiles;
    private JPanel panelCustomParameters;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    /**
     * Holds name, value, friendly name, description and regex columns; its model is rebuilt by
     * setParameters and edited through parametersTableChangedCallback.
     */
    private ParameterJTable tableParameters;
    private JPanel panel2;
    private JCheckBox checkBoxPersistParameters;
    private JLabel labelPasswordSettings;
    /**
     * Holds PasswordSettingsType constants, so getSelectedItem can be cast back to that enum in
     * its handler.
     */
    private JComboBox comboBoxPasswordSettings;
    private JPanel panelPasswordSettings;
    private JPanel panelButtons2;
    private JButton buttonAdd2;
    private JButton buttonRemove2;
    private JButton buttonLoadTsv2;
    private JScrollPane scrollPane2;
    private JPanel panelTable2;
    /**
     * A plain single-column table whose model wraps the operation's password list.
     */
    private JTable tablePasswords;
    private JLabel labelPath;
    private JTextFieldWithPopupMenu textFieldPasswordFilePath;
    private JButton buttonBrowsePasswordFile;
    private JPanel panelKeystoreSettings;
    private JLabel labelKeystorePath;
    private JTextFieldWithPopupMenu textFieldKeystoreFilePath;
    private JButton buttonBrowseKeystore;
    /**
     * Opened from right-clicks on the parameter table to move the selected rows.
     */
    private JPopupMenu popupMenuCustomParameters;
    private JMenuItem menuItemMoveToTop;
    private JMenuItem menuItemMoveUp;
    private JMenuItem menuItemMoveDown;
    private JMenuItem menuItemMoveToBottom;
    private JLabel labelNumberingSampleTopLevel;


}
