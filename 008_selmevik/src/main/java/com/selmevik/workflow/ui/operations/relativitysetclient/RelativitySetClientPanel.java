/*
 * Binds a RelativitySetClientOperation to a Swing form where the user chooses how the client is
 * identified, whether it is created when absent, and its number, status, keywords and notes. Each
 * control's handler copies its value into the operation only when it differs, sets
 * modifiedSinceWorkflowSaved and asks workflowDesignerForm to refresh the operation list; the
 * selection handlers then call updateUi. updateUi copies the operation's fields back into the
 * controls and derives enabled states from createClientIfNotExists and enableStatus. The
 * constructor must run initComponents before it attaches change listeners, fills the combo boxes
 * and calls updateUi, since those steps use the created components.
 */
package com.selmevik.workflow.ui.operations.relativitysetclient;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.operations.RelativitySetClientOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The details display panel for the "Relativity: Create Client" operation.
 */
public class RelativitySetClientPanel extends OperationEditorPanel {

    /**
     * Read once in the constructor from the operation's Advanced Review module check; true hides
     * the licence notice panel. Nothing else assigns it, so updateUi reapplies the same visibility
     * on each refresh.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * The operation being edited; every handler writes into its public fields and updateUi reads
     * them back, so this panel and the operation share that state directly.
     */
    private RelativitySetClientOperation operation;

    /**
     * The "Relativity: Create Client" operation requires an "Advanced Review" license. This function is fired when the user presses the button to see available license editions.
     *
     * @param e The event that resulted in this method being invoked
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        // Opens the editions page through UrlUtils; the button sits in panelLicenseEditionInfo,
        // which is visible only when Advanced Review is not licensed.
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * Fired when the user selects between creating a new client, or using existing clients.
     *
     * @param e The event that resulted in this method being invoked
     */
    private void radioButtonCreateIfNotExistsActionPerformed(ActionEvent e) {
        // Both radio buttons route here, so the new value is always read from
        // radioButtonCreateIfNotExists; with the ButtonGroup, clicking Use Existing makes it
        // false. A set suspended flag or a null workflowDesignerForm makes the handler do nothing,
        // including the refresh.
        if (!suspended && workflowDesignerForm != null) {
            if (operation.createClientIfNotExists != radioButtonCreateIfNotExists.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.createClientIfNotExists = radioButtonCreateIfNotExists.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            // Refreshes even when the value did not change, so the enabled states of the number,
            // keywords, notes and status controls follow the radio choice: choosing Use Existing
            // disables them all.
            updateUi();
        }
    }

    /**
     * Fired when the user selects the method to use for identifying the new client, or clients to use.
     *
     * @param e The event that resulted in this method being invoked
     */
    private void comboBoxClientIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Enum values are compared by identity, so != detects a change; the combo holds only
            // RelativityIdentifierType items added in the constructor, which makes the cast below
            // hold.
            if (operation.clientIdentifierType != comboBoxClientIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clientIdentifierType = (RelativityIdentifierType) comboBoxClientIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Fired when the user checks, or unchecks, the option to set the client status when creating a new client.
     *
     * @param e The event that resulted in this method being invoked
     */
    private void checkBoxEnableStatusActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Toggling this matters only while createClientIfNotExists is true, since the checkbox
            // is disabled otherwise; the following updateUi enables the status combo and text only
            // when both flags are true.
            if (operation.enableStatus != checkBoxEnableStatus.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.enableStatus = checkBoxEnableStatus.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Fired when the user selects the method to use for identifying the client, or clients status.
     *
     * @param e The event that resulted in this method being invoked
     */
    private void comboBoxStatusIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Same change-detect pattern as the client combo; the refresh afterwards keeps the
            // status text pane's enabled state in step with the combo.
            if (operation.statusIdentifierType != comboBoxStatusIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.statusIdentifierType = (RelativityIdentifierType) comboBoxStatusIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Constructor for the "Relativity: Create Client" operation details screen.
     *
     * @param operation The operation for which to show the details panel
     */
    public RelativitySetClientPanel(RelativitySetClientOperation operation) {
        // Stored before initComponents and updateUi run, because updateUi reads every field from
        // it.
        this.operation = operation;

        initComponents();

        // Checked after initComponents so panelLicenseEditionInfo exists when its visibility is
        // set below.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // Text panes report edits through these listeners rather than action events; each lambda
        // ignores the event and calls the matching handler, which compares and copies the text.
        JTextComponentChangeListener.addChangeListener(textFieldClientName, e -> textFieldClientNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClientNumber, e -> textFieldClientNumberChanged());
        JTextComponentChangeListener.addChangeListener(textFieldStatus, e -> textFieldStatusChanged());
        JTextComponentChangeListener.addChangeListener(textFieldKeywords, e -> textFieldKeywordsChanged());
        JTextComponentChangeListener.addChangeListener(textFieldNotes, e -> textFieldNotesChanged());

        /* Pre-load the combo boxes */
        comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);
        // The client combo gets NAME_LIKE as its third choice where the status combo gets
        // NAME_REGEX. Items are added after initComponents attached the action listeners, so any
        // selection event raised while filling passes through the handlers' suspended and null
        // checks.
        comboBoxClientIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxClientIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxClientIdentifierType.addItem(RelativityIdentifierType.NAME_LIKE);

        // The notice and its editions button stay hidden for users whose Advanced Review module is
        // licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

        // Pushes the operation's stored values into the freshly built controls so the panel opens
        // showing the saved configuration.
        updateUi();
    }

    /**
     * Refreshes the panel from the operation.
     * It is called when changes to the workflow are made in other parts of the application that may impact this panel.
     */
    @Override
    public void updateUi() {
        // Values are written into controls whatever their enabled state, so disabled fields still
        // show what the operation holds, and those values survive switching modes.
        textFieldClientName.setText(operation.clientIdentifier);

        comboBoxClientIdentifierType.setSelectedItem(operation.clientIdentifierType);

        // Selecting one button deselects the other through the ButtonGroup, so the pair mirrors
        // createClientIfNotExists.
        radioButtonCreateIfNotExists.setSelected(operation.createClientIfNotExists);
        radioButtonUseExisting.setSelected(!operation.createClientIfNotExists);

        // Fields that apply only when creating a client are gated on this. Example:
        // createClientIfNotExists true and enableStatus false enables number, keywords, notes and
        // the status checkbox, but leaves the status combo and text disabled;
        // createClientIfNotExists false disables all of them whatever enableStatus holds. The
        // client identifier combo and name pane are never disabled here.
        boolean canEditFields = operation.createClientIfNotExists;

        textFieldClientNumber.setText(operation.clientNumber);
        textFieldClientNumber.setEnabled(canEditFields);

        textFieldStatus.setText(operation.statusIdentifier);
        textFieldKeywords.setText(operation.keywords);
        textFieldKeywords.setEnabled(canEditFields);

        textFieldNotes.setText(operation.clientNotes);
        textFieldNotes.setEnabled(canEditFields);

        comboBoxStatusIdentifierType.setSelectedItem(operation.statusIdentifierType);
        comboBoxStatusIdentifierType.setEnabled(canEditFields && operation.enableStatus);
        checkBoxEnableStatus.setSelected(operation.enableStatus);
        checkBoxEnableStatus.setEnabled(canEditFields);

        textFieldStatus.setEnabled(canEditFields && operation.enableStatus);
        labelClientNumber.setEnabled(canEditFields);

        labelKeywords.setEnabled(canEditFields);
        labelNotes.setEnabled(canEditFields);

        // Repeats the constructor's visibility rule so a refresh triggered elsewhere shows the
        // same notice state.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /**
     * Fired when changes are made to the client name text box.
     */
    void textFieldClientNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // operation.clientIdentifier must not be null, since equals is called on it. The check
            // means text that already matches the operation, such as text written by updateUi,
            // leaves the modified flag and list view alone. Unlike the selection handlers, no
            // updateUi follows, as no enabled state depends on this text.
            if (!operation.clientIdentifier.equals(textFieldClientName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clientIdentifier = textFieldClientName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Fired when changes are made to the "Client Number" text box.
     */
    void textFieldClientNumberChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // Same compare-then-copy pattern; clientNumber must be non-null. The pane is enabled
            // only while createClientIfNotExists is true, yet the stored value stays in the
            // operation when the mode changes.
            if (!operation.clientNumber.equals(textFieldClientNumber.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clientNumber = textFieldClientNumber.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Fired when changes are made to the status text box.
     */
    void textFieldStatusChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // Edits here are possible only when both createClientIfNotExists and enableStatus are
            // true, because updateUi disables the pane otherwise; statusIdentifier must be
            // non-null.
            if (!operation.statusIdentifier.equals(textFieldStatus.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.statusIdentifier = textFieldStatus.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Fired when changes are made to the "Keywords" text box.
     */
    void textFieldKeywordsChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // keywords must be non-null for equals; each reported change that alters the text
            // marks the workflow as modified and refreshes its list entry.
            if (!operation.keywords.equals(textFieldKeywords.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.keywords = textFieldKeywords.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Fired when changes are made to the "Notes" text box.
     */
    void textFieldNotesChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // clientNotes must be non-null; like the other text handlers this runs on every change
            // the listener reports and leaves enabled states untouched.
            if (!operation.clientNotes.equals(textFieldNotes.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clientNotes = textFieldNotes.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * All components below are created in initComponents; the constructor and updateUi assume they
     * exist.
     */
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelClientIdentifierType;
    private JComboBox comboBoxClientIdentifierType;
    private JTextPaneWithParameterHighlight textFieldClientName;
    private JLabel labelExistingClient;
    private JRadioButton radioButtonCreateIfNotExists;
    private JRadioButton radioButtonUseExisting;
    private JLabel labelClientNumber;
    private JTextPaneWithParameterHighlight textFieldClientNumber;
    private JCheckBox checkBoxEnableStatus;
    private JComboBox comboBoxStatusIdentifierType;
    private JTextPaneWithParameterHighlight textFieldStatus;
    private JLabel labelKeywords;
    private JTextPaneWithParameterHighlight textFieldKeywords;
    private JLabel labelNotes;
    private JTextPaneWithParameterHighlight textFieldNotes;
    private JPanel panelClientName;
    private JLabel labelClientNameTitle;
    /**
     * The three value fields are read-only and borderless, show a brace-wrapped parameter token
     * for the client name, ID and creation result, and are set bold in initComponents.
     */
    private JTextFieldAutoSelectAndCopy fieldClientNameValue;
    private JPanel panelClientId;
    private JLabel labelClientIdTitle;
    private JTextFieldAutoSelectAndCopy fieldClientIdValue;
    private JPanel panelClientCreated;
    private JLabel labelClientCreatedTitle;
    private JTextFieldAutoSelectAndCopy fieldClientCreatedValue;

    /**
     * Builds every component, lays them out on a seven-column FormLayout and wires the action
     * listeners; it must run before any other use of the fields.
     */
    private void initComponents() {
        /* Retrieve the UI text resource bundle */
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelClientIdentifierType = new JLabel();
        comboBoxClientIdentifierType = new JComboBox();
        textFieldClientName = new JTextPaneWithParameterHighlight();
        labelExistingClient = new JLabel();
        radioButtonCreateIfNotExists = new JRadioButton();
        radioButtonUseExisting = new JRadioButton();
        labelClientNumber = new JLabel();
        textFieldClientNumber = new JTextPaneWithParameterHighlight();
        checkBoxEnableStatus = new JCheckBox();
        comboBoxStatusIdentifierType = new JComboBox();
        textFieldStatus = new JTextPaneWithParameterHighlight();
        labelKeywords = new JLabel();
        textFieldKeywords = new JTextPaneWithParameterHighlight();
        labelNotes = new JLabel();
        textFieldNotes = new JTextPaneWithParameterHighlight();
        panelClientName = new JPanel();
        labelClientNameTitle = new JLabel();
        fieldClientNameValue = new JTextFieldAutoSelectAndCopy();
        panelClientId = new JPanel();
        labelClientIdTitle = new JLabel();
        fieldClientIdValue = new JTextFieldAutoSelectAndCopy();
        panelClientCreated = new JPanel();
        labelClientCreatedTitle = new JLabel();
        fieldClientCreatedValue = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow, $lcgap, default",
                "7*(default, $lgap), default, 18dlu, 3*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                    "default, $lcgap, 20dlu",
                    "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityCreateClientPanel.labelPremiumLicenseInfo.text"));
            // The inner layout puts the label in column 1, a gap in column 2 and a 20dlu column 3
            // for the icon button.
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            // The button shows only an icon; the leading slash resolves the image from the
            // classpath root rather than this class's package.
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // The main column spec expands to seven columns: content in 1, 3, 5 and 7, gaps in 2, 4
        // and 6, and column 5 grows. Rows expand to 23: content on odd rows 1 to 15, an 18dlu
        // spacer on row 16, then content on 17, 19, 21 and 23. So xywh(1, 1, 7, 1) spans the full
        // width of row 1.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- labelClientIdentifierType ----
        labelClientIdentifierType.setText(bundle.getString("RelativityCreateClientPanel.label1.text"));
        add(labelClientIdentifierType, CC.xy(1, 3));

        //---- comboBoxClientIdentifierType ----
        comboBoxClientIdentifierType.addActionListener(e -> comboBoxClientIdentifierTypeActionPerformed(e));
        add(comboBoxClientIdentifierType, CC.xy(3, 3));
        // The name pane spans columns 5 to 7, taking the growing column beside the type combo in
        // column 3.
        add(textFieldClientName, CC.xywh(5, 3, 3, 1));

        //---- labelExistingClient ----
        labelExistingClient.setText(bundle.getString("RelativityCreateClientPanel.label11.text"));
        add(labelExistingClient, CC.xy(1, 5));

        //---- radioButtonCreateIfNotExists ----
        radioButtonCreateIfNotExists.setText(bundle.getString("RelativityCreateClientPanel.radioButtonCreateIfNotExists.text"));
        radioButtonCreateIfNotExists.addActionListener(e -> radioButtonCreateIfNotExistsActionPerformed(e));
        add(radioButtonCreateIfNotExists, CC.xywh(3, 5, 5, 1));

        //---- radioButtonUseExisting ----
        radioButtonUseExisting.setText(bundle.getString("RelativityCreateClientPanel.radioButtonUseExisting.text"));
        // Wired to the same handler as the create button, so either click records the new state.
        radioButtonUseExisting.addActionListener(e -> radioButtonCreateIfNotExistsActionPerformed(e));
        add(radioButtonUseExisting, CC.xywh(3, 7, 5, 1));

        //---- labelClientNumber ----
        labelClientNumber.setText(bundle.getString("RelativityCreateClientPanel.labelClientNumber.text"));
        add(labelClientNumber, CC.xy(1, 9));
        add(textFieldClientNumber, CC.xywh(3, 9, 5, 1));

        //---- checkBoxEnableStatus ----
        checkBoxEnableStatus.setText(bundle.getString("RelativityCreateClientPanel.checkBoxEnableStatus.text"));
        checkBoxEnableStatus.addActionListener(e -> checkBoxEnableStatusActionPerformed(e));
        add(checkBoxEnableStatus, CC.xy(1, 11));

        //---- comboBoxStatusIdentifierType ----
        comboBoxStatusIdentifierType.addActionListener(e -> comboBoxStatusIdentifierTypeActionPerformed(e));
        add(comboBoxStatusIdentifierType, CC.xy(3, 11));
        // The status row mirrors the client identifier row: checkbox in column 1, type combo in
        // column 3 and the text pane over columns 5 to 7.
        add(textFieldStatus, CC.xywh(5, 11, 3, 1));

        //---- labelKeywords ----
        labelKeywords.setText(bundle.getString("RelativityCreateClientPanel.labelKeywords.text"));
        add(labelKeywords, CC.xy(1, 13));
        add(textFieldKeywords, CC.xywh(3, 13, 5, 1));

        //---- labelNotes ----
        labelNotes.setText(bundle.getString("RelativityCreateClientPanel.labelNotes.text"));
        add(labelNotes, CC.xy(1, 15));
        add(textFieldNotes, CC.xywh(3, 15, 5, 1));

        //======== panelClientName ========
        {
            panelClientName.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- labelClientNameTitle ----
            labelClientNameTitle.setText(bundle.getString("RelativityCreateClientPanel.label5.text"));
            panelClientName.add(labelClientNameTitle, CC.xy(1, 1));

            //---- fieldClientNameValue ----
            fieldClientNameValue.setText("{relativity_client_name}");
            // OR-ing Font.BOLD into the current style keeps any existing style bits: PLAIN (0)
            // becomes BOLD (1), and ITALIC (2) becomes bold italic (3).
            fieldClientNameValue.setFont(fieldClientNameValue.getFont().deriveFont(fieldClientNameValue.getFont().getStyle() | Font.BOLD));
            fieldClientNameValue.setEditable(false);
            fieldClientNameValue.setBorder(null);
            panelClientName.add(fieldClientNameValue, CC.xy(3, 1));
        }
        // These info rows sit below the 18dlu spacer on row 16, and each spans all seven columns.
        add(panelClientName, CC.xywh(1, 17, 7, 1));

        //======== panelClientId ========
        {
            panelClientId.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- labelClientIdTitle ----
            labelClientIdTitle.setText(bundle.getString("RelativityCreateClientPanel.label7.text"));
            panelClientId.add(labelClientIdTitle, CC.xy(1, 1));

            //---- fieldClientIdValue ----
            fieldClientIdValue.setText("{relativity_client_id}");
            fieldClientIdValue.setFont(fieldClientIdValue.getFont().deriveFont(fieldClientIdValue.getFont().getStyle() | Font.BOLD));
            fieldClientIdValue.setEditable(false);
            fieldClientIdValue.setBorder(null);
            panelClientId.add(fieldClientIdValue, CC.xy(3, 1));
        }
        add(panelClientId, CC.xywh(1, 19, 7, 1));

        //======== panelClientCreated ========
        {
            panelClientCreated.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- labelClientCreatedTitle ----
            labelClientCreatedTitle.setText(bundle.getString("RelativityCreateClientPanel.label9.text"));
            panelClientCreated.add(labelClientCreatedTitle, CC.xy(1, 1));

            //---- fieldClientCreatedValue ----
            fieldClientCreatedValue.setText("{relativity_client_created}");
            fieldClientCreatedValue.setFont(fieldClientCreatedValue.getFont().deriveFont(fieldClientCreatedValue.getFont().getStyle() | Font.BOLD));
            fieldClientCreatedValue.setEditable(false);
            fieldClientCreatedValue.setBorder(null);
            panelClientCreated.add(fieldClientCreatedValue, CC.xy(3, 1));
        }
        add(panelClientCreated, CC.xywh(1, 21, 7, 1));

        // Create a button group
        ButtonGroup buttonGroupExistingClient = new ButtonGroup();
        // Grouping makes the two radio buttons mutually exclusive, which updateUi relies on when
        // it selects one of them.
        buttonGroupExistingClient.add(radioButtonCreateIfNotExists);
        buttonGroupExistingClient.add(radioButtonUseExisting);
    }
}
