/*
 * Edits the settings of a dataset-use operation in a form and writes every change straight into
 * the public fields of the operation it was given. The text fields, combo boxes, radio buttons and
 * check boxes each have a handler. A handler copies the widget value into the operation only when
 * the inherited suspended flag is clear, a designer form is attached and the value differs. It
 * then marks the operation as modified and asks the designer form to refresh its list entry.
 * updateUi runs the other way, filling the widgets from the operation and then re-running the
 * dependent handlers so enable states follow the loaded values.
 */
package com.selmevik.workflow.ui.operations.brainspaceusedataset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.BrainspaceUseDatasetOperation;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Depends on the inherited suspended flag and workflowDesignerForm field; while the form is null,
 * handlers still adjust enable states but never write to the operation.
 */
public class BrainspaceUseDatasetPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceUseDatasetPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Read once in the constructor and used only by updateUi to hide or show the licence notice
     * inside the clone settings panel.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * The model being edited; handlers assign its public fields directly, so edits take effect
     * immediately rather than on a save step.
     */
    private BrainspaceUseDatasetOperation operation;

    /**
     * Order matters here: initComponents must run first because the listener registrations and
     * model assignments below dereference the widget fields it creates.
     */
    public BrainspaceUseDatasetPanel(BrainspaceUseDatasetOperation operation) {
        this.operation = operation;

        initComponents();

        // Each registration routes any text edit to the matching handler, which compares the text
        // with the stored value before recording anything.
        JTextComponentChangeListener.addChangeListener(textFieldApiUrl, e -> textFieldApiUrlChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCertificateFingerprint, e -> textFieldCertificateFingerprintChanged());
        JTextComponentChangeListener.addChangeListener(textFieldApiToken, e -> textFieldApiTokenChanged());
        JTextComponentChangeListener.addChangeListener(textFieldIdentifier, e -> textFieldIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSourceIdentifier, e -> textFieldSourceIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldAddGroupIdentifier, e -> textFieldAddGroupIdentifierChanged());

        // Each combo box gets its own model built from the same enum values, so selecting in one
        // never moves the others.
        comboBoxDatasetIdentifierType.setModel(new DefaultComboBoxModel<>(BrainspaceIdentifierType.values()));
        comboBoxSourceDatasetIdentifierType.setModel(new DefaultComboBoxModel<>(BrainspaceIdentifierType.values()));
        comboBoxAddGroupIdentifierType.setModel(new DefaultComboBoxModel<>(BrainspaceIdentifierType.values()));

        // Must be set before updateUi, which reads it to decide the licence notice visibility.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        updateUi();
    }

    /**
     * Called at construction and presumably whenever the operation must be redisplayed; it pushes
     * operation values into the widgets, then re-runs the handlers whose side effects are enable
     * states.
     */
    @Override
    public void updateUi() {
        textFieldApiUrl.setText(operation.apiUrl);
        textFieldCertificateFingerprint.setText(operation.certificateFingerprint);
        textFieldApiToken.setText(operation.apiKey);
        // Swing fires the combo's action listeners on setSelectedItem, so the dataset type handler
        // already runs here, before the radio buttons and other fields below have been filled.
        comboBoxDatasetIdentifierType.setSelectedItem(operation.datasetIdentifierType);
        textFieldIdentifier.setText(operation.datasetIdentifier);
        // Both buttons are set explicitly; the shared button group would deselect the other
        // anyway, but setting both keeps the pair consistent whichever value is true.
        radioButtonCreateDataset.setSelected(operation.cloneDatasetIfNotExists);
        radioButtonUseExistingDataset.setSelected(!operation.cloneDatasetIfNotExists);
        textFieldSourceIdentifier.setText(operation.sourceDatasetIdentifier);
        comboBoxSourceDatasetIdentifierType.setSelectedItem(operation.sourceDatasetIdentifierType);
        textFieldAddGroupIdentifier.setText(operation.addToGroupIdentifier);
        comboBoxAddGroupIdentifierType.setSelectedItem(operation.addToGroupIdentifierType);
        checkBoxCopyGroups.setSelected(operation.copyGroups);
        checkBoxAddToGroup.setSelected(operation.addNewDatasetToGroup);

        // The three handlers are rerun with a null event (none reads it) so that the radio enable
        // state, the clone settings panel and the group fields match the loaded values. Because the widgets were
        // just filled from the operation, their guards normally find no difference and record
        // nothing. If the identifier type is not NAME, line 147 forces cloneDatasetIfNotExists to
        // false.
        comboBoxDatasetIdentifierTypeActionPerformed(null);
        radioButtonExistingDatasetActionPerformed(null);
        checkBoxAddToGroupActionPerformed(null);

        // The notice is shown only when the advanced review module is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /**
     * Opens the help at the anchor for this operation's section.
     */
    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        FileUtils.showHelp("#_set_brainspace_dataset");
    }

    /**
     * Same pattern for all six text handlers: the equality check means programmatic setText calls
     * from updateUi, which produce identical text, neither mark the workflow as modified nor
     * refresh the list view.
     */
    void textFieldApiUrlChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.apiUrl.equals(textFieldApiUrl.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.apiUrl = textFieldApiUrl.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldCertificateFingerprintChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.certificateFingerprint.equals(textFieldCertificateFingerprint.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.certificateFingerprint = textFieldCertificateFingerprint.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The token text is kept in the operation field named apiKey.
     */
    void textFieldApiTokenChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.apiKey.equals(textFieldApiToken.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.apiKey = textFieldApiToken.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.datasetIdentifier.equals(textFieldIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.datasetIdentifier = textFieldIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Source identifier is used together with the source identifier type chosen in the clone
     * settings panel.
     */
    void textFieldSourceIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.sourceDatasetIdentifier.equals(textFieldSourceIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceDatasetIdentifier = textFieldSourceIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The field is enabled only while the add-to-group check box is ticked, but its value is
     * stored regardless of that state.
     */
    void textFieldAddGroupIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.addToGroupIdentifier.equals(textFieldAddGroupIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.addToGroupIdentifier = textFieldAddGroupIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Enum values are compared by identity, which is sufficient because each item is a constant
     * from the enum's values array.
     */
    private void comboBoxDatasetIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.datasetIdentifierType != comboBoxDatasetIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.datasetIdentifierType = (BrainspaceIdentifierType) comboBoxDatasetIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Only NAME identifiers allow the create-by-clone choice. Example: with create selected
        // and another type picked, use-existing becomes selected, the radio handler sets
        // cloneDatasetIdentifierNotExists false and disables the clone panel, and both radios are
        // then greyed out.
        if (!operation.datasetIdentifierType.equals(BrainspaceIdentifierType.NAME)) {
            radioButtonUseExistingDataset.setSelected(true);
            // setSelected does not fire action listeners, so the radio handler is called directly
            // to store the new choice and update the clone panel; the caller's event is passed
            // through unchanged.
            radioButtonExistingDatasetActionPerformed(e);
            radioButtonCreateDataset.setEnabled(false);
            radioButtonUseExistingDataset.setEnabled(false);
        } else {
            radioButtonCreateDataset.setEnabled(true);
            radioButtonUseExistingDataset.setEnabled(true);
        }
    }

    /**
     * Shared by both radio buttons; it reads only the create button, since the button group
     * guarantees that selecting one clears the other.
     */
    private void radioButtonExistingDatasetActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.cloneDatasetIfNotExists != radioButtonCreateDataset.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.cloneDatasetIfNotExists = radioButtonCreateDataset.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Runs outside the guard so the clone panel follows the stored flag even when nothing was
        // recorded, such as while suspended or before a designer form is attached.
        updateCreateCaseEnabled();
    }

    /**
     * Uses the operation flag, not the radio state, so the panel and the saved setting cannot
     * disagree after a guarded handler skipped its write.
     */
    private void updateCreateCaseEnabled() {
        panelCloneSettings.setEnabled(operation.cloneDatasetIfNotExists);
    }

    /**
     * Records the source type only; unlike the main type combo, it changes no enable state.
     */
    private void comboBoxSourceDatasetIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.sourceDatasetIdentifierType != comboBoxSourceDatasetIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceDatasetIdentifierType = (BrainspaceIdentifierType) comboBoxSourceDatasetIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Copy-groups is stored as its own flag, independent of the add-to-group option.
     */
    private void checkBoxCopyGroupsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.copyGroups != checkBoxCopyGroups.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.copyGroups = checkBoxCopyGroups.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Like the radio handler, the enable step below sits outside the guard so the group combo and
     * text field always follow the stored flag.
     */
    private void checkBoxAddToGroupActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.addNewDatasetToGroup != checkBoxAddToGroup.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.addNewDatasetToGroup = checkBoxAddToGroup.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Both group inputs share the same switch; unticking the box greys them out but keeps
        // their values in the operation.
        comboBoxAddGroupIdentifierType.setEnabled(operation.addNewDatasetToGroup);
        textFieldAddGroupIdentifier.setEnabled(operation.addNewDatasetToGroup);
    }

    /**
     * Mirrors the source type handler for the group identifier type.
     */
    private void comboBoxAddGroupIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.addToGroupIdentifierType != comboBoxAddGroupIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.addToGroupIdentifierType = (BrainspaceIdentifierType) comboBoxAddGroupIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Opens the editions page through UrlUtils for users who lack the advanced licence.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://www.vendor.example/editions");
    }

    /**
     * Builds the widgets and places them on JGoodies FormLayout grids; listeners are attached here
     * only to combo boxes, buttons, radios and check boxes, while text fields get theirs in the
     * constructor.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelConfigurationHelp = new JLabel();
        buttonConfigurationHelp = new JButton();
        labelApiUrl = new JLabel();
        textFieldApiUrl = new JTextPaneWithParameterHighlight();
        labelCertificateFingerprint = new JLabel();
        textFieldCertificateFingerprint = new JTextPaneWithParameterHighlight();
        labelApiKey = new JLabel();
        textFieldApiToken = new JTextPaneWithParameterHighlight();
        labelDatasetIdentifier = new JLabel();
        comboBoxDatasetIdentifierType = new JComboBox<>();
        textFieldIdentifier = new JTextPaneWithParameterHighlight();
        labelExistingDataset = new JLabel();
        radioButtonCreateDataset = new JRadioButton();
        radioButtonUseExistingDataset = new JRadioButton();
        panelCloneSettings = new CustomJPanel();
        panelLicenseEditionInfo = new CustomJPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelSourceDatasetIdentifier = new JLabel();
        comboBoxSourceDatasetIdentifierType = new JComboBox<>();
        textFieldSourceIdentifier = new JTextPaneWithParameterHighlight();
        checkBoxCopyGroups = new JCheckBox();
        checkBoxAddToGroup = new JCheckBox();
        comboBoxAddGroupIdentifierType = new JComboBox<>();
        textFieldAddGroupIdentifier = new JTextPaneWithParameterHighlight();
        panelQuery = new JPanel();
        labelQueryDatasetId = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery4 = new JPanel();
        labelQueryBrainspaceVersion = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, 20dlu, $lcgap, left:50dlu, $rgap, default, $lcgap, left:[80dlu,default]:grow, 2*($lcgap, default)",
            "4*(default, $lgap), default, $pgap, default, $nlgap, default, $pgap, 2*(default, $lgap), 18dlu, 3*($lgap, default)"));

        //---- labelConfigurationHelp ----
        labelConfigurationHelp.setText(bundle.getString("BrainspaceUseDatasetPanel.labelConfigurationHelp.text"));
        // The outer grid has thirteen columns, the odd ones holding content and the even ones
        // gaps, and twenty-five rows in the same alternating way, with spacers such as the 18dlu
        // row separating the clone panel from the query panels.
        add(labelConfigurationHelp, CC.xy(1, 1));

        //---- buttonConfigurationHelp ----
        buttonConfigurationHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
        buttonConfigurationHelp.addActionListener(e -> buttonConfigurationHelpActionPerformed(e));
        add(buttonConfigurationHelp, CC.xy(3, 1));

        //---- labelApiUrl ----
        labelApiUrl.setText(bundle.getString("BrainspaceUseDatasetPanel.labelApiUrl.text"));
        add(labelApiUrl, CC.xy(1, 3));
        // Spanning eleven columns from column three reaches column thirteen, so each connection
        // field fills the full width to the right of its label.
        add(textFieldApiUrl, CC.xywh(3, 3, 11, 1));

        //---- labelCertificateFingerprint ----
        labelCertificateFingerprint.setText(bundle.getString("BrainspaceUseDatasetPanel.labelCertificateFingerprint.text"));
        add(labelCertificateFingerprint, CC.xy(1, 5));
        add(textFieldCertificateFingerprint, CC.xywh(3, 5, 11, 1));

        //---- labelApiKey ----
        labelApiKey.setText(bundle.getString("BrainspaceUseDatasetPanel.labelApiKey.text"));
        add(labelApiKey, CC.xy(1, 7));
        add(textFieldApiToken, CC.xywh(3, 7, 11, 1));

        //---- labelDatasetIdentifier ----
        labelDatasetIdentifier.setText(bundle.getString("BrainspaceUseDatasetPanel.labelDatasetIdentifier.text"));
        add(labelDatasetIdentifier, CC.xy(1, 9));

        //---- comboBoxDatasetIdentifierType ----
        comboBoxDatasetIdentifierType.addActionListener(e -> comboBoxDatasetIdentifierTypeActionPerformed(e));
        // The type combo covers columns three to five and the identifier field columns seven to
        // thirteen, keeping both on the label's row.
        add(comboBoxDatasetIdentifierType, CC.xywh(3, 9, 3, 1));
        add(textFieldIdentifier, CC.xywh(7, 9, 7, 1));

        //---- labelExistingDataset ----
        labelExistingDataset.setText(bundle.getString("BrainspaceUseDatasetPanel.labelExistingDataset.text"));
        add(labelExistingDataset, CC.xy(1, 11));

        //---- radioButtonCreateDataset ----
        radioButtonCreateDataset.setText(bundle.getString("BrainspaceUseDatasetPanel.radioButtonCreateDataset.text"));
        radioButtonCreateDataset.addActionListener(e -> radioButtonExistingDatasetActionPerformed(e));
        // Spans two rows starting at the gap row, so the create option lines up with the
        // existing-dataset label on the row below.
        add(radioButtonCreateDataset, CC.xywh(3, 10, 7, 2));

        //---- radioButtonUseExistingDataset ----
        radioButtonUseExistingDataset.setText(bundle.getString("BrainspaceUseDatasetPanel.radioButtonUseExistingDataset.text"));
        radioButtonUseExistingDataset.addActionListener(e -> radioButtonExistingDatasetActionPerformed(e));
        add(radioButtonUseExistingDataset, CC.xywh(3, 13, 7, 1));

        //======== panelCloneSettings ========
        {
            // The titled border groups the settings that matter only when a dataset is created by
            // cloning.
            panelCloneSettings.setBorder(new TitledBorder(bundle.getString("BrainspaceUseDatasetPanel.panelCloneSettings.border")));
            panelCloneSettings.setLayout(new FormLayout(
                "2*(default, $lcgap), ${growing-button}",
                "4*(default, $lgap), default"));

            //======== panelLicenseEditionInfo ========
            {
                panelLicenseEditionInfo.setLayout(new FormLayout(
                    "default, $lcgap, 20dlu",
                    "default"));

                //---- labelPremiumLicenseInfo ----
                labelPremiumLicenseInfo.setText(bundle.getString("BrainspaceUseDatasetPanel.labelPremiumLicenseInfo.text"));
                panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

                //---- buttonLicenseEditions ----
                buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
                buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
                panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
            }
            // The licence notice takes the panel's first row across all five columns, above the
            // source identifier row.
            panelCloneSettings.add(panelLicenseEditionInfo, CC.xywh(1, 1, 5, 1));

            //---- labelSourceDatasetIdentifier ----
            labelSourceDatasetIdentifier.setText(bundle.getString("BrainspaceUseDatasetPanel.labelSourceDatasetIdentifier.text"));
            panelCloneSettings.add(labelSourceDatasetIdentifier, CC.xy(1, 3));

            //---- comboBoxSourceDatasetIdentifierType ----
            comboBoxSourceDatasetIdentifierType.addActionListener(e -> comboBoxSourceDatasetIdentifierTypeActionPerformed(e));
            panelCloneSettings.add(comboBoxSourceDatasetIdentifierType, CC.xy(3, 3));
            panelCloneSettings.add(textFieldSourceIdentifier, CC.xy(5, 3));

            //---- checkBoxCopyGroups ----
            checkBoxCopyGroups.setText(bundle.getString("BrainspaceUseDatasetPanel.checkBoxCopyGroups.text"));
            checkBoxCopyGroups.addActionListener(e -> checkBoxCopyGroupsActionPerformed(e));
            panelCloneSettings.add(checkBoxCopyGroups, CC.xywh(1, 5, 5, 1));

            //---- checkBoxAddToGroup ----
            checkBoxAddToGroup.setText(bundle.getString("BrainspaceUseDatasetPanel.checkBoxAddToGroup.text"));
            checkBoxAddToGroup.addActionListener(e -> checkBoxAddToGroupActionPerformed(e));
            panelCloneSettings.add(checkBoxAddToGroup, CC.xy(1, 7));

            //---- comboBoxAddGroupIdentifierType ----
            comboBoxAddGroupIdentifierType.addActionListener(e -> comboBoxAddGroupIdentifierTypeActionPerformed(e));
            panelCloneSettings.add(comboBoxAddGroupIdentifierType, CC.xy(3, 7));
            panelCloneSettings.add(textFieldAddGroupIdentifier, CC.xy(5, 7));
        }
        // The clone panel spans all thirteen outer columns; rows nine and fifteen of the two grids
        // stay empty.
        add(panelCloneSettings, CC.xywh(1, 17, 13, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryDatasetId ----
            labelQueryDatasetId.setText(bundle.getString("BrainspaceUseDatasetPanel.labelQueryDatasetId.text"));
            panelQuery.add(labelQueryDatasetId, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{brainspace_dataset_id}");
            // Read-only and borderless, so the field shows the parameter token as text that can be
            // selected and copied into other operations.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing with the current style keeps any existing italic flag while adding bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Placed after the 18dlu spacer row, separated from the clone settings.
        add(panelQuery, CC.xywh(1, 21, 13, 1));

        //======== panelQuery4 ========
        {
            panelQuery4.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default, $lgap, default"));

            //---- labelQueryBrainspaceVersion ----
            labelQueryBrainspaceVersion.setText(bundle.getString("BrainspaceUseDatasetPanel.labelQueryBrainspaceVersion.text"));
            panelQuery4.add(labelQueryBrainspaceVersion, CC.xy(1, 1));

            //---- textFieldQuery3 ----
            textFieldQuery3.setText("{brainspace_version}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            panelQuery4.add(textFieldQuery3, CC.xy(3, 1));
        }
        // The inner grid declares two content rows, but only the first is used.
        add(panelQuery4, CC.xywh(1, 23, 13, 1));

        //---- buttonGroupExistingCase ----
        ButtonGroup buttonGroupExistingCase = new ButtonGroup();
        // The group is a local variable; the buttons keep a reference to it through their models,
        // so mutual exclusion persists after this method returns.
        buttonGroupExistingCase.add(radioButtonCreateDataset);
        buttonGroupExistingCase.add(radioButtonUseExistingDataset);
    }

    private JLabel labelConfigurationHelp;
    private JButton buttonConfigurationHelp;
    private JLabel labelApiUrl;
    private JTextPaneWithParameterHighlight textFieldApiUrl;
    private JLabel labelCertificateFingerprint;
    private JTextPaneWithParameterHighlight textFieldCertificateFingerprint;
    private JLabel labelApiKey;
    private JTextPaneWithParameterHighlight textFieldApiToken;
    private JLabel labelDatasetIdentifier;
    /**
     * Raw combo types, hence the casts to the identifier enum when handlers read the selection.
     */
    private JComboBox comboBoxDatasetIdentifierType;
    private JTextPaneWithParameterHighlight textFieldIdentifier;
    private JLabel labelExistingDataset;
    private JRadioButton radioButtonCreateDataset;
    private JRadioButton radioButtonUseExistingDataset;
    /**
     * The handlers switch this panel's enabled state from the operation's clone flag.
     */
    private CustomJPanel panelCloneSettings;
    private CustomJPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelSourceDatasetIdentifier;
    private JComboBox comboBoxSourceDatasetIdentifierType;
    private JTextPaneWithParameterHighlight textFieldSourceIdentifier;
    private JCheckBox checkBoxCopyGroups;
    private JCheckBox checkBoxAddToGroup;
    private JComboBox comboBoxAddGroupIdentifierType;
    private JTextPaneWithParameterHighlight textFieldAddGroupIdentifier;
    private JPanel panelQuery;
    private JLabel labelQueryDatasetId;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery4;
    private JLabel labelQueryBrainspaceVersion;
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
}
