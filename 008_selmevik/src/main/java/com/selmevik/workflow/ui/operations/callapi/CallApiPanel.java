/*
 * Edits one CallApiOperation through a Swing form covering the verb, URL, certificate fingerprint,
 * authentication, query parameters, headers and a request body sent as form data, raw text or a
 * binary file. initComponents builds and lays out the widgets. The constructor then installs enum
 * combo models, text change listeners and three CustomTableModel instances built on the
 * operation's parameters, headers and bodyFormData lists, and finally calls updateUi to copy the
 * operation into the widgets. Each edit handler writes a changed value back into the operation
 * only while the inherited suspended flag is off and workflowDesignerForm is set, then flags
 * modifiedSinceWorkflowSaved and refreshes the designer's operation list. updateEnabled shows or
 * hides rows from the stored authType and bodyType, and the verb handler forces or allows a body
 * depending on the HTTP method.
 */
package com.selmevik.workflow.ui.operations.callapi;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.CallApiOperation;
import com.selmevik.workflow.core.execution.options.callapi.AuthType;
import com.selmevik.workflow.core.execution.options.callapi.BodyFormat;
import com.selmevik.workflow.core.execution.options.callapi.BodyType;
import com.selmevik.workflow.core.execution.options.callapi.Verb;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Works on the single operation passed to the constructor for its whole life; every handler reads
 * and writes that instance's fields directly.
 */
public class CallApiPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CallApiPanel.class);
    /**
     * Supplies localized column headers, auth labels and dialog texts from the "WorkflowText"
     * bundle, while initComponents reads its border titles from a separate UI bundle.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Edited in place: widget values are copied in by updateUi and copied back field by field by
     * the change handlers.
     */
    private CallApiOperation operation;
    /**
     * Built in the constructor over operation.parameters and installed in place of the design-time
     * model that initComponents puts on parametersTable.
     */
    private CustomTableModel parametersTableModel;
    /**
     * Three localized headers in name, value, description order; the add buttons append rows of
     * exactly three strings to match this width.
     */
    private List<String> parametersColumnsNames;
    /**
     * Kept as a field so the same instance stays tied to the model; when run it flags the
     * operation as modified and refreshes the designer list.
     */
    private CustomTableModel.TableChangedCallback parametersTableChangedCallback;
    private CustomTableModel headersTableModel;
    private List<String> headersColumnsNames;
    private CustomTableModel.TableChangedCallback headersTableChangedCallback;
    private CustomTableModel formTableModel;
    private List<String> formColumnsNames;
    private CustomTableModel.TableChangedCallback formTableChangedCallback;
    /**
     * Stays false until the constructor asks the operation whether the advanced API module is
     * licensed; updateUi reads it to decide whether the license notice shows.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * Order matters here: widgets must exist before anything configures them, the table models
     * must be installed before column widths and renderers are set, and the license flag must be
     * read before updateUi uses it.
     */
    public CallApiPanel(CallApiOperation callApiOperation) {
        operation = callApiOperation;

        // Creates every widget field; each statement below dereferences them, so nothing may move
        // above this call.
        initComponents();

        // Runs after initComponents, which sets the editor background to white, so that value does
        // not overwrite whatever this call applies.
        DarkModeUtils.setComponentBackground(textAreaBodyRaw);

        // Configures the body editor for structured text: folding, visible tab guide lines at a
        // tab width of 4, hidden whitespace markers and a fixed left-to-right orientation.
        textAreaBodyRaw.setCodeFoldingEnabled(true);
        textAreaBodyRaw.setPaintTabLines(true);
        textAreaBodyRaw.setTabSize(4);
        textAreaBodyRaw.setWhitespaceVisible(false);
        textAreaBodyRaw.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        // Add elements to ComboBoxes
        comboBoxVerb.setModel(new DefaultComboBoxModel<>(Verb.values()));
        // Each text widget gets a listener that routes every edit to a handler copying the text
        // into the matching operation field.
        JTextComponentChangeListener.addChangeListener(textFieldUrl, e -> textFieldUrlChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCertificateFingerprint, e -> textFieldCertificateFingerprintChanged());
        // Combo models are filled from the enum values before updateUi runs, so its
        // setSelectedItem calls find the operation's stored constants among the items.
        comboBoxAuthType.setModel(new DefaultComboBoxModel<>(AuthType.values()));
        JTextComponentChangeListener.addChangeListener(textFieldAuthKey, e -> textFieldAuthKeyChanged());
        JTextComponentChangeListener.addChangeListener(textFieldAuthSecret, e -> textFieldAuthSecretChanged());
        JTextComponentChangeListener.addChangeListener(textAreaBodyRaw, e -> textAreaBodyRawChanged());
        JTextComponentChangeListener.addChangeListener(textFieldFileLocation, e -> textFieldFileLocationChanged());
        comboBoxBodyType.setModel(new DefaultComboBoxModel<>(BodyType.values()));
        comboBoxFormat.setModel(new DefaultComboBoxModel<>(BodyFormat.values()));


        // Initialize Parameters table
        parametersTable.setRowSelectionAllowed(true);
        // Column names are looked up in the current locale once, when the panel is built.
        parametersColumnsNames = new ArrayList<>();
        parametersColumnsNames.add(iu.getString("General.NameColumn"));
        parametersColumnsNames.add(iu.getString("General.ValueColumn"));
        parametersColumnsNames.add(iu.getString("General.DescriptionColumn"));

        // Invoked through the table model; the operation's list is not touched here, only the
        // modified flag and the designer view.
        parametersTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // Create the table model from the column names and the operation's parameters
        parametersTableModel = new CustomTableModel(
                parametersColumnsNames,
                operation.parameters,
                parametersTableChangedCallback
        );

        // Set up the parametersTable with the custom table model
        parametersTable.setModel(parametersTableModel);
        // The table sits inside a plain panel rather than directly in the scroll pane's viewport,
        // so Swing does not install its header automatically; adding it at NORTH makes the column
        // titles visible.
        panelTableParameters.add(parametersTable.getTableHeader(), BorderLayout.NORTH);
        panelTableParameters.add(parametersTable, BorderLayout.CENTER);
        // Set initial column widths
        parametersTable.getColumnModel().getColumn(0).setMinWidth(50);
        parametersTable.getColumnModel().getColumn(0).setPreferredWidth(50);

        parametersTable.getColumnModel().getColumn(1).setMinWidth(50);
        parametersTable.getColumnModel().getColumn(1).setPreferredWidth(50);

        // Name and value columns start at 50 pixels and cannot shrink below that, while
        // description prefers 100, so on first layout description takes twice the width of each of
        // the other two.
        parametersTable.getColumnModel().getColumn(2).setPreferredWidth(100);

        // Keeps the remove button's enabled state in step with whether any row is selected.
        parametersTable.getSelectionModel().addListSelectionListener(e -> parametersTableSelectionUpdated());
        // Standard JTable client property: an open cell edit is stopped when the table loses
        // focus, so a value typed and left by clicking elsewhere still reaches the model.
        parametersTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Only name and value cells get the parameter-highlighting renderer; the description
        // column keeps the default renderer.
        parametersTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        parametersTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());


        // Initialize Headers table
        headersTable.setRowSelectionAllowed(true);
        headersColumnsNames = new ArrayList<>();
        headersColumnsNames.add(iu.getString("General.NameColumn"));
        headersColumnsNames.add(iu.getString("General.ValueColumn"));
        headersColumnsNames.add(iu.getString("General.DescriptionColumn"));

        // Same effect as the parameters callback: flags the operation and refreshes the designer
        // list after any header edit.
        headersTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // Create the table model from the column names and the operation's headers
        headersTableModel = new CustomTableModel(
                headersColumnsNames,
                operation.headers,
                headersTableChangedCallback
        );

        // Set up the headersTable with the custom table model
        headersTable.setModel(headersTableModel);
        // Header added by hand for the same reason as in the parameters table: the table's parent
        // is a panel, not a viewport.
        panelTableHeaders.add(headersTable.getTableHeader(), BorderLayout.NORTH);
        panelTableHeaders.add(headersTable, BorderLayout.CENTER);
        // Set initial column widths
        headersTable.getColumnModel().getColumn(0).setMinWidth(50);
        headersTable.getColumnModel().getColumn(0).setPreferredWidth(50);

        headersTable.getColumnModel().getColumn(1).setMinWidth(50);
        headersTable.getColumnModel().getColumn(1).setPreferredWidth(50);

        headersTable.getColumnModel().getColumn(2).setPreferredWidth(100);

        headersTable.getSelectionModel().addListSelectionListener(e -> headersTableSelectionUpdated());
        headersTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        headersTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        headersTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());


        // Initialize BodyFormData table
        formTable.setRowSelectionAllowed(true);
        formColumnsNames = new ArrayList<>();
        formColumnsNames.add(iu.getString("General.NameColumn"));
        formColumnsNames.add(iu.getString("General.ValueColumn"));
        formColumnsNames.add(iu.getString("General.DescriptionColumn"));

        // Same callback body as for the other two tables, tied here to form data edits.
        formTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // Create the table model from the column names and the operation's form data
        formTableModel = new CustomTableModel(
                formColumnsNames,
                operation.bodyFormData,
                formTableChangedCallback
        );

        // Set up the formTable with the custom table model
        formTable.setModel(formTableModel);
        panelTableForm.add(formTable.getTableHeader(), BorderLayout.NORTH);
        panelTableForm.add(formTable, BorderLayout.CENTER);
        // Set initial column widths
        formTable.getColumnModel().getColumn(0).setMinWidth(50);
        formTable.getColumnModel().getColumn(0).setPreferredWidth(50);

        formTable.getColumnModel().getColumn(1).setMinWidth(50);
        formTable.getColumnModel().getColumn(1).setPreferredWidth(50);

        formTable.getColumnModel().getColumn(2).setPreferredWidth(100);

        formTable.getSelectionModel().addListSelectionListener(e -> formTableSelectionUpdated());
        formTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        formTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        formTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());


        // Read before updateUi, because updateUi hides the license notice when this is true.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.API_ADVANCED);

        updateUi();
        // updateUi already ends with updateEnabled, so this call re-applies the same visibility.
        updateEnabled();
    }

    /**
     * getSelectedRow returns -1 when nothing is selected, so the remove button is enabled only
     * while at least one row is selected; revalidate and repaint refresh the panel afterwards.
     */
    private void parametersTableSelectionUpdated() {
        buttonRemoveParameters.setEnabled(parametersTable.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void headersTableSelectionUpdated() {
        buttonRemoveHeaders.setEnabled(headersTable.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void formTableSelectionUpdated() {
        buttonRemoveForm.setEnabled(formTable.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Copies every scalar field of the operation into its widget and re-applies syntax style,
     * visibility and license notice; table contents come from the models bound in the constructor
     * and are not reloaded here.
     */
    @Override
    public void updateUi() {
        comboBoxVerb.setSelectedItem(operation.verb);
        textFieldUrl.setText(operation.url);
        textFieldCertificateFingerprint.setText(operation.certificateFingerprint);
        comboBoxAuthType.setSelectedItem(operation.authType);
        textFieldAuthKey.setText(operation.authKey);
        textFieldAuthSecret.setText(operation.authSecret);
        comboBoxBodyType.setSelectedItem(operation.bodyType);
        comboBoxFormat.setSelectedItem(operation.bodyFormat);
        textAreaBodyRaw.setText(operation.bodyRaw);
        textFieldFileLocation.setText(operation.bodyFilelocation);

        // The event argument is unused by the handler, so null is passed; the call sets the
        // editor's syntax style to match operation.bodyFormat.
        comboBoxFormatActionPerformed(null);
        updateEnabled();
        // The notice and its link button appear only when the advanced module is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /**
     * Common pattern of all text handlers: do nothing while suspended or before a designer form is
     * attached, and skip the write when the text already equals the stored value.
     */
    private void textFieldUrlChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // The equality check means a setText with an unchanged value, as updateUi issues, does
            // not mark the workflow as modified.
            if (!operation.url.equals(textFieldUrl.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.url = textFieldUrl.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Same guarded copy as the URL handler, applied to the certificate fingerprint.
     */
    private void textFieldCertificateFingerprintChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.certificateFingerprint.equals(textFieldCertificateFingerprint.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.certificateFingerprint = textFieldCertificateFingerprint.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Stores the key field, which updateEnabled shows as API key name or user name depending on
     * the auth type.
     */
    private void textFieldAuthKeyChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.authKey.equals(textFieldAuthKey.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.authKey = textFieldAuthKey.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the secret field, which updateEnabled shows as API key value, password or bearer
     * token depending on the auth type.
     */
    private void textFieldAuthSecretChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.authSecret.equals(textFieldAuthSecret.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.authSecret = textFieldAuthSecret.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Copies the whole editor text on each document change, so the operation always holds the full
     * raw body, not a diff.
     */
    private void textAreaBodyRawChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.bodyRaw.equals(textAreaBodyRaw.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.bodyRaw = textAreaBodyRaw.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    private void textFieldFileLocationChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // The field text is the receiver of equals here, so a null bodyFilelocation simply
            // counts as different and is replaced by the text.
            if (!textFieldFileLocation.getText().equals(operation.bodyFilelocation)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.bodyFilelocation = textFieldFileLocation.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Lets the user pick a single file for a binary body; the result reaches the operation
     * indirectly through the text field's change listener.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The chooser starts from whatever path is currently typed in the field.
        jFileChooser.setCurrentDirectory(new File(textFieldFileLocation.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("CallApi.SelectFile"));

        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        // Cancelling or closing the dialog leaves the field and the operation unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // setText fires the field's change listener, which stores the absolute path into
            // operation.bodyFilelocation.
            textFieldFileLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Visibility follows the values stored in the operation, not the current combo selections, so
     * it changes only after a handler has written the new value.
     */
    private void updateEnabled() {
        // Key row shows for API_KEY and BASIC_AUTH; the secret row also shows for BEARER_TOKEN.
        // Example: BEARER_TOKEN shows only the secret row, labelled as token; any auth type not
        // named here hides both rows.
        labelAuthKey.setVisible(operation.authType.equals(AuthType.API_KEY) || operation.authType.equals(AuthType.BASIC_AUTH));
        textFieldAuthKey.setVisible(operation.authType.equals(AuthType.API_KEY) || operation.authType.equals(AuthType.BASIC_AUTH));
        labelAuthSecret.setVisible(operation.authType.equals(AuthType.API_KEY) || operation.authType.equals(AuthType.BASIC_AUTH) || operation.authType.equals(AuthType.BEARER_TOKEN));
        textFieldAuthSecret.setVisible(operation.authType.equals(AuthType.API_KEY) || operation.authType.equals(AuthType.BASIC_AUTH) || operation.authType.equals(AuthType.BEARER_TOKEN));

        // An auth type without a case keeps the previous label texts, which does not matter
        // because both rows are then hidden.
        switch (operation.authType) {
            case API_KEY:
                labelAuthKey.setText(iu.getString("CallApiOperation.Ui.ApiKeyName"));
                labelAuthSecret.setText(iu.getString("CallApiOperation.Ui.ApiKeyValue"));
                break;
            case BASIC_AUTH:
                labelAuthKey.setText(iu.getString("CallApiOperation.Ui.Username"));
                labelAuthSecret.setText(iu.getString("CallApiOperation.Ui.Password"));
                break;
            case BEARER_TOKEN:
                labelAuthSecret.setText(iu.getString("CallApiOperation.Ui.Token"));
                break;
        }

        // At most one body editor shows: FORM_DATA shows the form table, RAW the format choice and
        // code editor, BINARY the file path and browse button, and any other body type hides all
        // of them.
        panelFormData.setVisible(operation.bodyType.equals(BodyType.FORM_DATA));
        labelBodyFormat.setVisible(operation.bodyType.equals(BodyType.RAW));
        comboBoxFormat.setVisible(operation.bodyType.equals(BodyType.RAW));
        scrollPaneScript.setVisible(operation.bodyType.equals(BodyType.RAW));
        labelFileLocation.setVisible(operation.bodyType.equals(BodyType.BINARY));
        textFieldFileLocation.setVisible(operation.bodyType.equals(BodyType.BINARY));
        buttonBrowse.setVisible(operation.bodyType.equals(BodyType.BINARY));
    }

    /**
     * Stores the chosen verb and then adjusts the body type combo to the verb's body rules.
     */
    private void comboBoxVerbActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Enum constants are singletons, so reference comparison is enough to detect a change.
            if (operation.verb != comboBoxVerb.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.verb = (Verb) comboBoxVerb.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        switch (operation.verb) {
            case POST, PUT:
                // POST and PUT carry a body, so a body type of NONE is switched to RAW; any other
                // type the user picked is kept.
                if (comboBoxBodyType.getSelectedItem().equals(BodyType.NONE)) {
                    comboBoxBodyType.setSelectedItem(BodyType.RAW);
                }
                comboBoxBodyType.setEnabled(true);
                break;
            case GET, HEAD, DELETE, OPTIONS:
                // These verbs send no body here, so the body type is forced to NONE and locked. A
                // verb in neither case leaves the combo as it is.
                comboBoxBodyType.setSelectedItem(BodyType.NONE);
                comboBoxBodyType.setEnabled(false);
                break;
        }

        // Called directly so operation.bodyType and the visibility follow the selection this
        // method just forced, before returning to the caller.
        comboBoxBodyTypeActionPerformed(e);
    }

    /**
     * After storing the auth type, updateEnabled relabels and shows or hides the key and secret
     * rows.
     */
    private void comboBoxAuthTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.authType != comboBoxAuthType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.authType = (AuthType) comboBoxAuthType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        updateEnabled();
    }

    /**
     * After storing the body type, updateEnabled shows the editor that matches it.
     */
    private void comboBoxBodyTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.bodyType != comboBoxBodyType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.bodyType = (BodyType) comboBoxBodyType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        updateEnabled();
    }

    /**
     * Stores the format and switches the editor's syntax highlighting to match it.
     */
    private void comboBoxFormatActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.bodyFormat != comboBoxFormat.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.bodyFormat = (BodyFormat) comboBoxFormat.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // TEXT disables highlighting, JSON, HTML and XML pick their styles; a format without a
        // case keeps the editor's previous style.
        switch (operation.bodyFormat) {
            case TEXT:
                textAreaBodyRaw.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
                textAreaBodyRaw.repaint();
                break;
            case JSON:
                textAreaBodyRaw.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
                textAreaBodyRaw.repaint();
                break;
            case HTML:
                textAreaBodyRaw.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_HTML);
                textAreaBodyRaw.repaint();
                break;
            case XML:
                textAreaBodyRaw.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
                textAreaBodyRaw.repaint();
                break;
        }
    }

    /**
     * Appends a blank row with one empty string per column, then refreshes the remove button
     * state.
     */
    private void buttonAddParametersActionPerformed(ActionEvent e) {
        parametersTableModel.appendRow(new String[]{"", "", ""});
        parametersTableSelectionUpdated();
    }

    /**
     * Removes every selected row, not just the first; the refresh afterwards disables the remove
     * button once no row remains selected.
     */
    private void buttonRemoveParametersActionPerformed(ActionEvent e) {
        parametersTableModel.removeRows(parametersTable.getSelectedRows());
        parametersTableSelectionUpdated();
    }

    private void buttonAddHeadersActionPerformed(ActionEvent e) {
        headersTableModel.appendRow(new String[]{"", "", ""});
        headersTableSelectionUpdated();
    }

    private void buttonRemoveHeadersActionPerformed(ActionEvent e) {
        headersTableModel.removeRows(headersTable.getSelectedRows());
        headersTableSelectionUpdated();
    }

    private void buttonAddFormActionPerformed(ActionEvent e) {
        formTableModel.appendRow(new String[]{"", "", ""});
        formTableSelectionUpdated();
    }

    private void buttonRemoveFormActionPerformed(ActionEvent e) {
        formTableModel.removeRows(formTable.getSelectedRows());
        formTableSelectionUpdated();
    }

    /**
     * Opens a fixed web page about license editions through UrlUtils.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

// @formatter:off
	private void initComponents() {
        // Resource bundle for internationalization
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        // Widgets are created first, and all of them before any is added, because the blocks below
        // configure and place them in an order that refers across widgets.
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelVerb = new JLabel();
        comboBoxVerb = new JComboBox();
        labelUrl = new JLabel();
        textFieldUrl = new JTextPaneWithParameterHighlight();
        labelCertificateFingerprint = new JLabel();
        textFieldCertificateFingerprint = new JTextPaneWithParameterHighlight();
        labelAuthType = new JLabel();
        comboBoxAuthType = new JComboBox();
        labelAuthKey = new JLabel();
        textFieldAuthKey = new JTextPaneWithParameterHighlight();
        labelAuthSecret = new JLabel();
        textFieldAuthSecret = new JTextPaneWithParameterHighlight();
        panelParameters = new JPanel();
        panelButtonsParameters = new JPanel();
        buttonAddParameters = new JButton();
        buttonRemoveParameters = new JButton();
        scrollPaneParameters = new JScrollPane();
        panelTableParameters = new JPanel();
        parametersTable = new JTable();
        panelHeaders = new JPanel();
        panelButtonsHeaders = new JPanel();
        buttonAddHeaders = new JButton();
        buttonRemoveHeaders = new JButton();
        scrollPaneHeaders = new JScrollPane();
        panelTableHeaders = new JPanel();
        headersTable = new JTable();
        labelBodyType = new JLabel();
        comboBoxBodyType = new JComboBox();
        panelFormData = new JPanel();
        panelButtonsForm = new JPanel();
        buttonAddForm = new JButton();
        buttonRemoveForm = new JButton();
        scrollPaneForm = new JScrollPane();
        panelTableForm = new JPanel();
        formTable = new JTable();
        labelFileLocation = new JLabel();
        textFieldFileLocation = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelBodyFormat = new JLabel();
        comboBoxFormat = new JComboBox();
        scrollPaneScript = new RTextScrollPane();
        textAreaBodyRaw = new RSyntaxTextArea();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQuery3 = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

        // ---- this ----
        setLayout(new FormLayout(
            "default, $lcgap, [58dlu,default], $lcgap, default:grow, $lcgap, default",
            "10*(default, $lgap), 3*(default), $lgap, fill:[40dlu,min]:grow, $lgap, default, $pgap, 2*(default, $lgap), default"));

        // ======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            // ---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("CallApiPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            // ---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            // Link button beside the license notice; it opens the editions page.
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // Main grid: seven columns with labels in 1, controls in 3 (at least 58dlu wide), a
        // growing column 5 and column 7 for the browse button, and grid rows 1 to 33 where odd
        // rows up to 19 hold content separated by gaps. This notice spans all seven columns of
        // grid row 1.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        // ---- labelVerb ----
        labelVerb.setText("Verb:");
        add(labelVerb, CC.xy(1, 3));

        // ---- comboBoxVerb ----
        comboBoxVerb.addActionListener(e -> comboBoxVerbActionPerformed(e));
        // Verb choice occupies only column 3, leaving the rest of grid row 3 empty.
        add(comboBoxVerb, CC.xy(3, 3));

        // ---- labelUrl ----
        labelUrl.setText("URL:");
        add(labelUrl, CC.xy(1, 5));
        // The URL field spans columns 3 to 7, taking the full width right of its label.
        add(textFieldUrl, CC.xywh(3, 5, 5, 1));

        // ---- labelCertificateFingerprint ----
        labelCertificateFingerprint.setText("Certificate fingerprint:");
        add(labelCertificateFingerprint, CC.xy(1, 7));
        add(textFieldCertificateFingerprint, CC.xywh(3, 7, 5, 1));

        // ---- labelAuthType ----
        labelAuthType.setText("Authentication type:");
        add(labelAuthType, CC.xy(1, 9));

        // ---- comboBoxAuthType ----
        comboBoxAuthType.addActionListener(e -> comboBoxAuthTypeActionPerformed(e));
        add(comboBoxAuthType, CC.xy(3, 9));

        // ---- labelAuthKey ----
        labelAuthKey.setText("Auth key:");
        add(labelAuthKey, CC.xy(1, 11));
        add(textFieldAuthKey, CC.xywh(3, 11, 5, 1));

        // ---- labelAuthSecret ----
        labelAuthSecret.setText("Auth secret:");
        add(labelAuthSecret, CC.xy(1, 13));
        add(textFieldAuthSecret, CC.xywh(3, 13, 5, 1));

        // ======== panelParameters ========
        {
            panelParameters.setBorder(new TitledBorder(bundle.getString("CallApiPanel.panelParameters.border")));
            // The growing-button column lets the button bar and table stretch across the titled
            // panel.
            panelParameters.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            // ======== panelButtonsParameters ========
            {
                panelButtonsParameters.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAddParameters ----
                buttonAddParameters.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAddParameters.addActionListener(e -> buttonAddParametersActionPerformed(e));
                panelButtonsParameters.add(buttonAddParameters, CC.xy(1, 1));

                // ---- buttonRemoveParameters ----
                buttonRemoveParameters.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemoveParameters.addActionListener(e -> buttonRemoveParametersActionPerformed(e));
                panelButtonsParameters.add(buttonRemoveParameters, CC.xy(3, 1));
            }
            // Add and remove buttons sit side by side in 20dlu cells above the table.
            panelParameters.add(panelButtonsParameters, CC.xywh(1, 1, 3, 1));

            // ======== panelTableParameters ========
            {
                panelTableParameters.setBorder(new TitledBorder(""));
                panelTableParameters.setForeground(new Color(240, 240, 240));
                panelTableParameters.setLayout(new BorderLayout());

                // ---- parametersTable ----
                parametersTable.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null, null},
                        {null, null, null},
                    },
                    new String[] {
                        "Test1", null, null
                    }
                ));
                // Design-time table; the constructor swaps in a CustomTableModel and adds the
                // header to this panel.
                panelTableParameters.add(parametersTable, BorderLayout.CENTER);
            }
            // The scroll pane views the panel holding the table, so scrolling moves both header
            // and rows together.
            scrollPaneParameters.setViewportView(panelTableParameters);
            panelParameters.add(scrollPaneParameters, CC.xywh(1, 3, 3, 1));
        }
        // Parameters occupy grid row 15 across all seven columns.
        add(panelParameters, CC.xywh(1, 15, 7, 1));

        // ======== panelHeaders ========
        {
            panelHeaders.setBorder(new TitledBorder(bundle.getString("CallApiPanel.panelHeaders.border")));
            panelHeaders.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            // ======== panelButtonsHeaders ========
            {
                panelButtonsHeaders.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAddHeaders ----
                buttonAddHeaders.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAddHeaders.addActionListener(e -> buttonAddHeadersActionPerformed(e));
                panelButtonsHeaders.add(buttonAddHeaders, CC.xy(1, 1));

                // ---- buttonRemoveHeaders ----
                buttonRemoveHeaders.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemoveHeaders.addActionListener(e -> buttonRemoveHeadersActionPerformed(e));
                panelButtonsHeaders.add(buttonRemoveHeaders, CC.xy(3, 1));
            }
            panelHeaders.add(panelButtonsHeaders, CC.xywh(1, 1, 3, 1));

            // ======== panelTableHeaders ========
            {
                panelTableHeaders.setBorder(new TitledBorder(""));
                panelTableHeaders.setForeground(new Color(240, 240, 240));
                panelTableHeaders.setLayout(new BorderLayout());

                // ---- headersTable ----
                headersTable.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null, null},
                        {null, null, null},
                    },
                    new String[] {
                        "Test1", null, null
                    }
                ));
                panelTableHeaders.add(headersTable, BorderLayout.CENTER);
            }
            scrollPaneHeaders.setViewportView(panelTableHeaders);
            panelHeaders.add(scrollPaneHeaders, CC.xywh(1, 3, 3, 1));
        }
        // Headers occupy grid row 17 across all seven columns.
        add(panelHeaders, CC.xywh(1, 17, 7, 1));

        // ---- labelBodyType ----
        labelBodyType.setText("Body type:");
        add(labelBodyType, CC.xy(1, 19));

        // ---- comboBoxBodyType ----
        comboBoxBodyType.addActionListener(e -> comboBoxBodyTypeActionPerformed(e));
        // Body type choice sits in grid row 19; its selection decides which of grid rows 21 to 25
        // updateEnabled shows.
        add(comboBoxBodyType, CC.xy(3, 19));

        // ======== panelFormData ========
        {
            panelFormData.setBorder(new TitledBorder(bundle.getString("CallApiPanel.panelFormData.border")));
            panelFormData.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            // ======== panelButtonsForm ========
            {
                panelButtonsForm.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAddForm ----
                buttonAddForm.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAddForm.addActionListener(e -> buttonAddFormActionPerformed(e));
                panelButtonsForm.add(buttonAddForm, CC.xy(1, 1));

                // ---- buttonRemoveForm ----
                buttonRemoveForm.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemoveForm.addActionListener(e -> buttonRemoveFormActionPerformed(e));
                panelButtonsForm.add(buttonRemoveForm, CC.xy(3, 1));
            }
            panelFormData.add(panelButtonsForm, CC.xywh(1, 1, 3, 1));

            // ======== panelTableForm ========
            {
                panelTableForm.setBorder(new TitledBorder(""));
                panelTableForm.setForeground(new Color(240, 240, 240));
                panelTableForm.setLayout(new BorderLayout());

                // ---- formTable ----
                formTable.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null, null},
                        {null, null, null},
                    },
                    new String[] {
                        "Test1", null, null
                    }
                ));
                panelTableForm.add(formTable, BorderLayout.CENTER);
            }
            scrollPaneForm.setViewportView(panelTableForm);
            panelFormData.add(scrollPaneForm, CC.xywh(1, 3, 3, 1));
        }
        // Grid rows 21, 22 and 23 have no gap rows between them; updateEnabled shows at most one
        // of the form table, file row and format row at a time.
        add(panelFormData, CC.xywh(1, 21, 7, 1));

        // ---- labelFileLocation ----
        labelFileLocation.setText("File location:");
        add(labelFileLocation, CC.xy(1, 22));
        // The path field spans columns 3 to 5 so the browse button fits in column 7 of the same
        // row.
        add(textFieldFileLocation, CC.xywh(3, 22, 3, 1));

        // ---- buttonBrowse ----
        buttonBrowse.setText("Browse");
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 22));

        // ---- labelBodyFormat ----
        labelBodyFormat.setText("Format:");
        // Format choice shares grid row 23 with nothing else and is visible only for RAW bodies.
        add(labelBodyFormat, CC.xy(1, 23));

        // ---- comboBoxFormat ----
        comboBoxFormat.addActionListener(e -> comboBoxFormatActionPerformed(e));
        add(comboBoxFormat, CC.xy(3, 23));

        // ======== scrollPaneScript ========
        {
            // Gutter shows line numbers, an icon column and fold markers next to the body editor.
            scrollPaneScript.setLineNumbersEnabled(true);
            scrollPaneScript.setIconRowHeaderEnabled(true);
            scrollPaneScript.setFoldIndicatorEnabled(true);

            // ---- textAreaBodyRaw ----
            textAreaBodyRaw.setBackground(Color.white);
            // Initial editor text; the constructor's updateUi call replaces it with
            // operation.bodyRaw.
            textAreaBodyRaw.setText("\tthis is a test");
            scrollPaneScript.setViewportView(textAreaBodyRaw);
        }
        // The editor occupies grid row 25, which is the only growing row with a 40dlu minimum, so
        // it absorbs extra vertical space.
        add(scrollPaneScript, CC.xywh(1, 25, 7, 1));

        // ======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery ----
            labelQuery.setText("Query to retrieve response code:");
            panelQuery.add(labelQuery, CC.xy(1, 1));

            // ---- textFieldQuery ----
            textFieldQuery.setText("{call_api_response_code}");
            // The field is read-only, borderless and bold, showing an expression the user can copy
            // rather than a value to edit.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing the existing style with BOLD keeps any italic already set while adding bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Response code expression in grid row 29, after a paragraph gap that separates the
        // outputs from the inputs.
        add(panelQuery, CC.xywh(1, 29, 7, 1));

        // ======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery2 ----
            labelQuery2.setText("Query to retrieve response headers:");
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            // ---- textFieldQuery2 ----
            textFieldQuery2.setText("{call_api_response_headers}");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        // Response headers expression in grid row 31.
        add(panelQuery2, CC.xywh(1, 31, 7, 1));

        // ======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery3 ----
            labelQuery3.setText("Query to retrieve response body:");
            panelQuery3.add(labelQuery3, CC.xy(1, 1));

            // ---- textFieldQuery3 ----
            textFieldQuery3.setText("{call_api_response_body}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
        }
        // Response body expression in grid row 33, the last row of the grid.
        add(panelQuery3, CC.xywh(1, 33, 7, 1));
    }

    /**
     * Widget fields below are all assigned in initComponents; they are null until it runs.
     */
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelVerb;
    private JComboBox comboBoxVerb;
    private JLabel labelUrl;
    private JTextPaneWithParameterHighlight textFieldUrl;
    private JLabel labelCertificateFingerprint;
    private JTextPaneWithParameterHighlight textFieldCertificateFingerprint;
    private JLabel labelAuthType;
    private JComboBox comboBoxAuthType;
    private JLabel labelAuthKey;
    private JTextPaneWithParameterHighlight textFieldAuthKey;
    private JLabel labelAuthSecret;
    private JTextPaneWithParameterHighlight textFieldAuthSecret;
    private JPanel panelParameters;
    private JPanel panelButtonsParameters;
    private JButton buttonAddParameters;
    private JButton buttonRemoveParameters;
    private JScrollPane scrollPaneParameters;
    private JPanel panelTableParameters;
    private JTable parametersTable;
    private JPanel panelHeaders;
    private JPanel panelButtonsHeaders;
    private JButton buttonAddHeaders;
    private JButton buttonRemoveHeaders;
    private JScrollPane scrollPaneHeaders;
    private JPanel panelTableHeaders;
    private JTable headersTable;
    private JLabel labelBodyType;
    private JComboBox comboBoxBodyType;
    private JPanel panelFormData;
    private JPanel panelButtonsForm;
    private JButton buttonAddForm;
    private JButton buttonRemoveForm;
    private JScrollPane scrollPaneForm;
    private JPanel panelTableForm;
    private JTable formTable;
    private JLabel labelFileLocation;
    private JTextPaneWithParameterHighlight textFieldFileLocation;
    private JButton buttonBrowse;
    private JLabel labelBodyFormat;
    private JComboBox comboBoxFormat;
    private RTextScrollPane scrollPaneScript;
    /**
     * Body editor; its syntax style is changed by the format handler and its text is mirrored into
     * operation.bodyRaw.
     */
    private RSyntaxTextArea textAreaBodyRaw;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    private JPanel panelQuery3;
    private JLabel labelQuery3;
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
// @formatter:on
}
