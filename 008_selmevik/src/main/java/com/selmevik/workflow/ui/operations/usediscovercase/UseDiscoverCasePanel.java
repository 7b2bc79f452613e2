/*
 * Edits a UseDiscoverCaseOperation through a Swing form. The constructor builds the widgets, binds
 * each text field, combo box, check box, radio button and the spinner to a handler, then calls
 * updateUi to copy the operation's fields into the widgets. Each edit handler leaves the model
 * alone while the inherited suspended flag is set or no workflowDesignerForm is attached.
 * Otherwise, when the widget differs from the stored value, it writes the value into the operation
 * and sets modifiedSinceWorkflowSaved. Several handlers also recompute which dependent widgets are
 * enabled, so updateUi replays them with a null event. Apart from the cached licence flag, the
 * operation object is the only state the handlers share.
 */
package com.selmevik.workflow.ui.operations.usediscovercase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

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
import javax.swing.JScrollPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

public class UseDiscoverCasePanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseDiscoverCasePanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Cached result of the advanced review module licence check, set only in the constructor.
     * While it is false, both licence information panels are shown. updateUi reads this field
     * rather than asking the operation again, so the panels follow the value found at
     * construction.
     */
    private boolean advancedReviewLicensed = false;
    /**
     * Model being edited; every handler reads and writes its public fields directly. The text
     * handlers call equals on its String fields, so those fields must be non-null before any text
     * change arrives.
     */
    private UseDiscoverCaseOperation operation;

    /**
     * Builds the widgets first, because every hook below dereferences fields that initComponents
     * assigns. Combo box models are installed before updateUi so that setSelectedItem can find the
     * operation's enum values among the items.
     */
    public UseDiscoverCasePanel(UseDiscoverCaseOperation operation) {
        this.operation = operation;
        initComponents();

        // Hooks
        JTextComponentChangeListener.addChangeListener(textFieldApiUrl, e -> textFieldApiUrlChanged());
        JTextComponentChangeListener.addChangeListener(textFieldApiToken, e -> textFieldApiTokenChanged());
        JTextComponentChangeListener.addChangeListener(textFieldIdentifier, e -> textFieldIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWindowsFileRepository, e -> textFieldWindowsFileRepositoryChanged());
        // The workspace identifier combo offers every DiscoverIdentifierType value, including
        // NAME_REGEX, which the cloned case name logic treats differently from NAME and ID.
        comboBoxDiscoverWorkspaceIdentifierType.setModel(new DefaultComboBoxModel(DiscoverIdentifierType.values()));
        comboBoxFileRepositoryType.setModel(new DefaultComboBoxModel(DiscoverFileRepositoryType.values()));
        // The source case, cloned case organization and user group combos are limited to NAME and
        // ID, so their handlers' casts only ever see those two constants.
        comboBoxClonedCaseOrganizationIdentifier.setModel(new DefaultComboBoxModel(new DiscoverIdentifierType[]{DiscoverIdentifierType.NAME, DiscoverIdentifierType.ID}));
        comboBoxDiscoverSourceCaseIdentifier.setModel(new DefaultComboBoxModel(new DiscoverIdentifierType[]{DiscoverIdentifierType.NAME, DiscoverIdentifierType.ID}));
        comboBoxAssignUserToGroup.setModel(new DefaultComboBoxModel(new DiscoverIdentifierType[]{DiscoverIdentifierType.NAME, DiscoverIdentifierType.ID}));
        comboBoxAssignUserToCase.setModel(new DefaultComboBoxModel(DiscoverUserCaseCategory.values()));
        JTextComponentChangeListener.addChangeListener(textFieldClonedCaseName, e -> textFieldClonedCaseNameChanged());
        JTextComponentChangeListener.addChangeListener(textAreaClonedCaseDescription, e -> textAreaClonedCaseDescriptionChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSourceCaseIdentifier, e -> textFieldSourceCaseIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClonedCaseOrganizationIdentifier, e -> textFieldClonedCaseOrganizationIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldGroupIdentifier, e -> textFieldGroupIdentifierChanged());

        // Shows the licence hints in both the assignment panel and the clone settings panel only
        // when the advanced review module is not licensed.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
        panelLicenseEditionInfo2.setVisible(!advancedReviewLicensed);

        // updateUi never touches the spinner, so this is the only place the stored timeout is
        // loaded into it.
        spinnerAttemptTimeout.setValue(operation.waitForCaseToBeActiveTimeout);
        spinnerAttemptTimeout.addValueChangeListener(e -> spinnerAttemptTimeoutStateChanged(e));

        // Fills the remaining widgets from the operation and applies the dependent enabled states;
        // must run after the combo models above are set.
        updateUi();
    }

    /**
     * Copies every stored value into its widget and then recomputes enabling. These setters can
     * fire the text and action handlers. Because each handler compares against the stored value
     * first, a value that already matches is not written back.
     */
    @Override
    public void updateUi() {
        textFieldClonedCaseName.setText(operation.clonedCaseName);
        textFieldApiUrl.setText(operation.connectApiUrl);
        textFieldApiToken.setText(operation.apiToken);
        // setSelectedItem fires the combo's action handler, which may update the cloned case name
        // before the radio buttons below are loaded; the final replay at the end of this method
        // settles the result.
        comboBoxDiscoverWorkspaceIdentifierType.setSelectedItem(operation.caseIdentifierType);
        textFieldIdentifier.setText(operation.caseIdentifier);
        textFieldWindowsFileRepository.setText(operation.windowsFileRepository);
        comboBoxFileRepositoryType.setSelectedItem(operation.discoverFileRepositoryType);
        // The Windows path field is editable only for the WINDOWS repository type. equals is
        // called on the stored type, so it must be non-null.
        textFieldWindowsFileRepository.setEnabled(operation.discoverFileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS));
        textAreaClonedCaseDescription.setText(operation.clonedCaseDescription);
        // Both radio buttons are set explicitly from the same flag, so exactly one is selected
        // even before the button group acts.
        radioButtonCreateCase.setSelected(operation.cloneCaseIfNotExists);
        radioButtonUseExistingCase.setSelected(!operation.cloneCaseIfNotExists);
        comboBoxDiscoverSourceCaseIdentifier.setSelectedItem(operation.cloneSourceCaseIdentifierType);
        textFieldSourceCaseIdentifier.setText(operation.cloneSourceCaseIdentifier);
        comboBoxClonedCaseOrganizationIdentifier.setSelectedItem(operation.clonedCaseOrgIdentifierType);
        textFieldClonedCaseOrganizationIdentifier.setText(operation.clonedCaseOrgIdentifier);
        checkBoxClonedCaseScheduleMetrics.setSelected(operation.clonedCaseScheduleMetrics);
        checkBoxWaitUntilCaseActive.setSelected(operation.waitForCaseToBeActive);
        checkBoxAssignUserToCase.setSelected(operation.assignUserToCase);
        comboBoxAssignUserToCase.setSelectedItem(operation.assignUserToCaseCategory);
        checkBoxAssignUserToGroup.setSelected(operation.assignUserToGroup);
        comboBoxAssignUserToGroup.setSelectedItem(operation.caseUserGroupIdentifierType);
        textFieldGroupIdentifier.setText(operation.caseUserGroupIdentifier);

        // Repeats the constructor's licence visibility from the cached flag, so a later updateUi
        // keeps the hints consistent.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
        panelLicenseEditionInfo2.setVisible(!advancedReviewLicensed);

        // Order matters. updateCreateCaseEnabled applies clone panel enabling and the cloned name.
        // The workspace type replay may then force the existing-case choice when the type is ID.
        // The wait check box replay finally sets the spinner and assignment widgets. Passing null
        // is allowed because none of these handlers read the event.
        updateCreateCaseEnabled();
        comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(null);
        checkBoxWaitUntilCaseActiveActionPerformed(null);
    }

    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        // Opens the help page at the anchor for this operation.
        FileUtils.showHelp("#_set_discover_case");
    }

    /**
     * Stores the API URL text. The early equality return keeps a programmatic setText with the
     * stored value, as in updateUi, from marking the workflow modified or refreshing the list.
     */
    void textFieldApiUrlChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.connectApiUrl.equals(textFieldApiUrl.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.connectApiUrl = textFieldApiUrl.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Same pattern as the URL handler for the API token field.
     */
    void textFieldApiTokenChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.apiToken.equals(textFieldApiToken.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.apiToken = textFieldApiToken.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the case identifier and, when the type is not NAME_REGEX and cloning is enabled,
     * mirrors it into the cloned case name. Example: type NAME, cloning on, the user types Alpha;
     * caseIdentifier and clonedCaseName both become Alpha and the disabled name field shows it.
     * With NAME_REGEX or cloning off, only caseIdentifier changes.
     */
    void textFieldIdentifierChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.caseIdentifier.equals(textFieldIdentifier.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.caseIdentifier = textFieldIdentifier.getText();
        workflowDesignerForm.updateOperationListView(operation);

        // Change cloned case name.
        boolean oldSuspended = suspended;
        {
            // Suspending during the mirror stops textFieldClonedCaseNameChanged from reacting to
            // this programmatic setText. The model field is therefore assigned directly on the
            // next lines, and the saved flag is restored afterwards.
            this.suspended = true;
            if (!operation.caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)
                && operation.cloneCaseIfNotExists) {
                textFieldClonedCaseName.setText(textFieldIdentifier.getText());
                operation.clonedCaseName = textFieldIdentifier.getText();

                // Focus is requested back on the identifier field after the other field's text is
                // replaced, so typing continues there.
                textFieldIdentifier.grabFocus();
            }
        }
        suspended = oldSuspended;
    }

    /**
     * Decides whether the cloned case name is typed by the user or derived. With NAME_REGEX the
     * field is editable only while cloning is enabled and keeps its text. For NAME or ID it is
     * always disabled, shows the identifier when cloning, or is emptied otherwise.
     */
    void updateClonedCaseName() {
        // User cannot edit this if the identifier is the identifier of a case.
        if (operation.caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)) {
            textFieldClonedCaseName.setEnabled(operation.cloneCaseIfNotExists);
        }
        else {
            textFieldClonedCaseName.setEnabled(false);
            if (operation.cloneCaseIfNotExists)
                textFieldClonedCaseName.setText(textFieldIdentifier.getText());
            else
                textFieldClonedCaseName.setText("");
            // Pushes the derived text into the model. This is a no-op while suspended or when the
            // listener already stored the same text. Example: type ID with cloning off leaves the
            // field and clonedCaseName as an empty string.
            textFieldClonedCaseNameChanged();
        }
    }

    /**
     * Stores the Windows repository path; the field is enabled only for the WINDOWS type, but a
     * stored path is kept when the type changes.
     */
    void textFieldWindowsFileRepositoryChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.windowsFileRepository.equals(textFieldWindowsFileRepository.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.windowsFileRepository = textFieldWindowsFileRepository.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Also called from updateClonedCaseName, so the derived name reaches the model through the
     * same equality and suspended checks as a typed one.
     */
    void textFieldClonedCaseNameChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.clonedCaseName.equals(textFieldClonedCaseName.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.clonedCaseName = textFieldClonedCaseName.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the cloned case description from the scrollable text pane, using the same
     * compare-then-store pattern.
     */
    void textAreaClonedCaseDescriptionChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.clonedCaseDescription.equals(textAreaClonedCaseDescription.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.clonedCaseDescription = textAreaClonedCaseDescription.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the identifier of the case to clone from; its type comes from the source case combo.
     */
    void textFieldSourceCaseIdentifierChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.cloneSourceCaseIdentifier.equals(textFieldSourceCaseIdentifier.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.cloneSourceCaseIdentifier = textFieldSourceCaseIdentifier.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the organization identifier for the cloned case; its type comes from the organization
     * combo.
     */
    void textFieldClonedCaseOrganizationIdentifierChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.clonedCaseOrgIdentifier.equals(textFieldClonedCaseOrganizationIdentifier.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.clonedCaseOrgIdentifier = textFieldClonedCaseOrganizationIdentifier.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the user group identifier; the field is editable only when waiting and group
     * assignment are both on.
     */
    void textFieldGroupIdentifierChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (operation.caseUserGroupIdentifier.equals(textFieldGroupIdentifier.getText())) return;

        operation.modifiedSinceWorkflowSaved = true;
        operation.caseUserGroupIdentifier = textFieldGroupIdentifier.getText();
        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the chosen identifier type, then applies its consequences even when nothing was
     * stored, so updateUi can reuse it. Enum constants are compared by identity, which is exact
     * for enums.
     */
    private void comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.caseIdentifierType != comboBoxDiscoverWorkspaceIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.caseIdentifierType = (DiscoverIdentifierType) comboBoxDiscoverWorkspaceIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // ID forces the existing-case choice. Example: cloning was on and the user picks ID; the
        // use-existing radio is selected, which deselects create. The radio handler then finds
        // cloneCaseIfNotExists true but create unselected, stores false and marks the workflow
        // modified.
        if (operation.caseIdentifierType.equals(DiscoverIdentifierType.ID)) {
            radioButtonUseExistingCase.setSelected(true);
            radioButtonExistingCaseActionPerformed(e);
        }
        // The create radio can only be chosen again after switching to NAME or NAME_REGEX.
        radioButtonCreateCase.setEnabled(!operation.caseIdentifierType.equals(DiscoverIdentifierType.ID));

        // The cloned name's enabling and text depend on the identifier type, so they are
        // recomputed after every type change.
        updateClonedCaseName();
    }

    /**
     * Stores the repository type, then enables the Windows path field from the stored type rather
     * than the combo, so the field matches the model even while suspended.
     */
    private void comboBoxFileRepositoryTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.discoverFileRepositoryType != comboBoxFileRepositoryType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.discoverFileRepositoryType = (DiscoverFileRepositoryType) comboBoxFileRepositoryType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        textFieldWindowsFileRepository.setEnabled(operation.discoverFileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS));
    }

    /**
     * Shared by both radio buttons. It reads only the create button because the button group makes
     * the other its complement: create selected means cloneCaseIfNotExists is true.
     */
    private void radioButtonExistingCaseActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.cloneCaseIfNotExists != radioButtonCreateCase.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.cloneCaseIfNotExists = radioButtonCreateCase.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // Recomputed on every call, including suspended ones, so the clone panel follows the
        // stored flag.
        updateCreateCaseEnabled();
    }

    /**
     * Enables the clone settings panel from the stored flag. The cloned name is recomputed too,
     * since its enabled state and text depend on the same flag.
     */
    private void updateCreateCaseEnabled() {
        panelCloneCaseSettings.setEnabled(operation.cloneCaseIfNotExists);
        updateClonedCaseName();
    }

    /**
     * Stores the source case identifier type. The cast is valid because this combo's model holds
     * only NAME and ID.
     */
    private void comboBoxDiscoverSourceCaseIdentifierActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.cloneSourceCaseIdentifierType != comboBoxDiscoverSourceCaseIdentifier.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.cloneSourceCaseIdentifierType = (DiscoverIdentifierType) comboBoxDiscoverSourceCaseIdentifier.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the cloned case organization identifier type, limited to NAME and ID by its model.
     */
    private void comboBoxClonedCaseOrganizationIdentifierActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.clonedCaseOrgIdentifierType != comboBoxClonedCaseOrganizationIdentifier.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clonedCaseOrgIdentifierType = (DiscoverIdentifierType) comboBoxClonedCaseOrganizationIdentifier.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores whether metrics are scheduled for the cloned case.
     */
    private void checkBoxClonedCaseScheduleMetricsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.clonedCaseScheduleMetrics != checkBoxClonedCaseScheduleMetrics.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clonedCaseScheduleMetrics = checkBoxClonedCaseScheduleMetrics.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the timeout in minutes as an int read from the spinner. A negative value is not
     * stored; the spinner is reset to 0 instead. Example: stored 5, entry 10 stores 10 and marks
     * the workflow modified; entry -3 leaves 5 stored and puts 0 in the spinner.
     */
    private void spinnerAttemptTimeoutStateChanged(ChangeEvent e) {
        if (suspended || workflowDesignerForm == null) return;
        int value = spinnerAttemptTimeout.getIntegerValue();
        if (operation.waitForCaseToBeActiveTimeout == value) return;

        if (value >= 0) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.waitForCaseToBeActiveTimeout = value;
        }
        else {
            spinnerAttemptTimeout.setValue(0);
        }
    }

    /**
     * Stores the wait flag, then derives the dependent widgets. When waiting is off, both
     * assignment options are cleared and their handlers run, so the model also gets false.
     * Example: wait and group assignment on; unticking wait stores assignUserToGroup false and
     * disables the group check box, combo and text field.
     */
    private void checkBoxWaitUntilCaseActiveActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.waitForCaseToBeActive != checkBoxWaitUntilCaseActive.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.waitForCaseToBeActive = checkBoxWaitUntilCaseActive.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // Enabling follows the stored flag rather than the check box, so it matches the model even
        // when the handler was suspended.
        spinnerAttemptTimeout.setEnabled(operation.waitForCaseToBeActive);
        labelAttemptInterval.setEnabled(operation.waitForCaseToBeActive);

        if (!operation.waitForCaseToBeActive) {
            checkBoxAssignUserToCase.setSelected(false);
            checkBoxAssignUserToGroup.setSelected(false);
            // The cleared check boxes are passed through their own handlers because setSelected
            // does not fire an action event.
            checkBoxAssignUserToCaseActionPerformed(e);
            checkBoxAssignUserToGroupActionPerformed(e);
        }
        // Runs on both branches so re-enabling the wait option also re-enables the assignment
        // check boxes.
        updateAssignEnabled();
    }

    /**
     * Each assignment check box needs only the wait flag. Its combo, and for groups the identifier
     * field, also need that option ticked. Example: wait on, assign to case on, assign to group
     * off; both check boxes and the case combo are enabled, while the group combo and field are
     * disabled.
     */
    private void updateAssignEnabled() {
        checkBoxAssignUserToCase.setEnabled(operation.waitForCaseToBeActive);
        comboBoxAssignUserToCase.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToCase);

        checkBoxAssignUserToGroup.setEnabled(operation.waitForCaseToBeActive);
        comboBoxAssignUserToGroup.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToGroup);
        textFieldGroupIdentifier.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToGroup);
    }

    /**
     * Stores whether the user is assigned to the case, then refreshes enabling so the category
     * combo follows the new value.
     */
    private void checkBoxAssignUserToCaseActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.assignUserToCase != checkBoxAssignUserToCase.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.assignUserToCase = checkBoxAssignUserToCase.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateAssignEnabled();
    }

    /**
     * Stores whether the user is assigned to a group, then refreshes enabling for the group combo
     * and identifier field.
     */
    private void checkBoxAssignUserToGroupActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.assignUserToGroup != checkBoxAssignUserToGroup.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.assignUserToGroup = checkBoxAssignUserToGroup.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateAssignEnabled();
    }

    /**
     * Stores the user case category. The cast relies on the model built from
     * DiscoverUserCaseCategory values.
     */
    private void comboBoxAssignUserToCaseActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.assignUserToCaseCategory != comboBoxAssignUserToCase.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.assignUserToCaseCategory = (DiscoverUserCaseCategory) comboBoxAssignUserToCase.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Stores the group identifier type, limited to NAME and ID by its model.
     */
    private void comboBoxAssignUserToGroupActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.caseUserGroupIdentifierType != comboBoxAssignUserToGroup.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.caseUserGroupIdentifierType = (DiscoverIdentifierType) comboBoxAssignUserToGroup.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Both licence buttons share this handler and open a fixed editions page through UrlUtils.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * Creates every widget, lays it out with JGoodies FormLayout, sets texts, and wires each
     * listener to its handler. Some texts come from the WorkflowUiText bundle; getBundle and
     * getString throw MissingResourceException when the bundle or a key is absent. Others are
     * literal strings.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelConfigurationHelp = new JLabel();
        buttonConfigurationHelp = new JButton();
        labelConnectApi = new JLabel();
        textFieldApiUrl = new JTextPaneWithParameterHighlight();
        labelApiToken = new JLabel();
        textFieldApiToken = new JTextPaneWithParameterHighlight();
        labelWorkspacePath = new JLabel();
        comboBoxDiscoverWorkspaceIdentifierType = new JComboBox();
        textFieldIdentifier = new JTextPaneWithParameterHighlight();
        labelFileRepository = new JLabel();
        comboBoxFileRepositoryType = new JComboBox();
        textFieldWindowsFileRepository = new JTextPaneWithParameterHighlight();
        labelExistingDiscoverCase = new JLabel();
        radioButtonCreateCase = new JRadioButton();
        radioButtonUseExistingCase = new JRadioButton();
        checkBoxWaitUntilCaseActive = new JCheckBox();
        spinnerAttemptTimeout = new AutoCommitIntegerJSpinner();
        labelAttemptInterval = new JLabel();
        panel1 = new JPanel();
        panelLicenseEditionInfo2 = new CustomJPanel();
        labelPremiumLicenseInfo2 = new JLabel();
        buttonLicenseEditions2 = new JButton();
        checkBoxAssignUserToCase = new JCheckBox();
        comboBoxAssignUserToCase = new JComboBox();
        checkBoxAssignUserToGroup = new JCheckBox();
        comboBoxAssignUserToGroup = new JComboBox();
        textFieldGroupIdentifier = new JTextPaneWithParameterHighlight();
        panelCloneCaseSettings = new CustomJPanel();
        panelLicenseEditionInfo = new CustomJPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelProductionSetDescription = new JLabel();
        scrollPaneProductionSetDescription = new JScrollPane();
        textAreaClonedCaseDescription = new JTextPaneWithPopupMenu();
        labelClonedCaseName = new JLabel();
        textFieldClonedCaseName = new JTextPaneWithParameterHighlight();
        labelSourceCaseIdentifier = new JLabel();
        comboBoxDiscoverSourceCaseIdentifier = new JComboBox();
        textFieldSourceCaseIdentifier = new JTextPaneWithParameterHighlight();
        labelClonedCaseOrganizationIdentifier = new JLabel();
        comboBoxClonedCaseOrganizationIdentifier = new JComboBox();
        textFieldClonedCaseOrganizationIdentifier = new JTextPaneWithParameterHighlight();
        checkBoxClonedCaseScheduleMetrics = new JCheckBox();
        panelQuery = new JPanel();
        labelQueryCaseId = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery4 = new JPanel();
        labelQueryDiscoverVersion = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, 40dlu, $lcgap, left:60dlu, $rgap, default, $lcgap, left:[80dlu,default]:grow, 2*($lcgap, default)",
            "4*(default, $lgap), default, $pgap, default, $nlgap, default, $pgap, default, $lgap, default, $pgap, 2*(default, $lgap), 18dlu, 3*($lgap, default)"));

        //---- labelConfigurationHelp ----
        labelConfigurationHelp.setText(bundle.getString("UseDiscoverCasePanel.labelConfigurationHelp.text"));
        // The main layout has 13 columns. Its odd-numbered rows hold content and the even rows are
        // gaps. CC.xy(column, row) places a component in one cell, and CC.xywh(column, row, width,
        // height) spans cells.
        add(labelConfigurationHelp, CC.xy(1, 1));

        //---- buttonConfigurationHelp ----
        buttonConfigurationHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
        buttonConfigurationHelp.addActionListener(e -> buttonConfigurationHelpActionPerformed(e));
        add(buttonConfigurationHelp, CC.xy(3, 1));

        //---- labelConnectApi ----
        labelConnectApi.setText(bundle.getString("UseDiscoverCasePanel.labelConnectApi.text"));
        add(labelConnectApi, CC.xy(1, 3));
        // Starting at column 3 with width 11, the URL and token fields reach column 13, the last
        // column of the spec.
        add(textFieldApiUrl, CC.xywh(3, 3, 11, 1));

        //---- labelApiToken ----
        labelApiToken.setText(bundle.getString("UseDiscoverCasePanel.labelApiToken.text"));
        add(labelApiToken, CC.xy(1, 5));
        add(textFieldApiToken, CC.xywh(3, 5, 11, 1));

        //---- labelWorkspacePath ----
        labelWorkspacePath.setText(bundle.getString("UseDiscoverCasePanel.labelWorkspacePath.text"));
        add(labelWorkspacePath, CC.xy(1, 7));

        //---- comboBoxDiscoverWorkspaceIdentifierType ----
        comboBoxDiscoverWorkspaceIdentifierType.addActionListener(e -> comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(e));
        // The type combo spans columns 3 to 5 (40dlu, gap, 60dlu). The identifier field spans
        // columns 7 to 13, including the growing column 9.
        add(comboBoxDiscoverWorkspaceIdentifierType, CC.xywh(3, 7, 3, 1));
        add(textFieldIdentifier, CC.xywh(7, 7, 7, 1));

        //---- labelFileRepository ----
        labelFileRepository.setText("File repository:");
        add(labelFileRepository, CC.xy(1, 9));

        //---- comboBoxFileRepositoryType ----
        comboBoxFileRepositoryType.addActionListener(e -> comboBoxFileRepositoryTypeActionPerformed(e));
        add(comboBoxFileRepositoryType, CC.xywh(3, 9, 3, 1));
        // Laid out like the workspace row: type combo on the left, path field stretching to the
        // right edge.
        add(textFieldWindowsFileRepository, CC.xywh(7, 9, 7, 1));

        //---- labelExistingDiscoverCase ----
        labelExistingDiscoverCase.setText("Existing case:");
        add(labelExistingDiscoverCase, CC.xy(1, 11));

        //---- radioButtonCreateCase ----
        radioButtonCreateCase.setText("Clone case if it does not already exist");
        radioButtonCreateCase.addActionListener(e -> radioButtonExistingCaseActionPerformed(e));
        add(radioButtonCreateCase, CC.xywh(3, 10, 7, 2));

        //---- radioButtonUseExistingCase ----
        radioButtonUseExistingCase.setText("Only use existing case");
        radioButtonUseExistingCase.addActionListener(e -> radioButtonExistingCaseActionPerformed(e));
        // Placed on row 13, below the create radio.
        add(radioButtonUseExistingCase, CC.xywh(3, 13, 7, 1));

        //---- checkBoxWaitUntilCaseActive ----
        checkBoxWaitUntilCaseActive.setText("Wait for case to be active:");
        checkBoxWaitUntilCaseActive.addActionListener(e -> checkBoxWaitUntilCaseActiveActionPerformed(e));
        // The wait check box sits in column 1 of row 15, with the spinner and its unit label to
        // its right.
        add(checkBoxWaitUntilCaseActive, CC.xy(1, 15));

        //---- spinnerAttemptTimeout ----
        spinnerAttemptTimeout.setModel(new SpinnerNumberModel(1, 1, 99999, 1));
        spinnerAttemptTimeout.addChangeListener(e -> spinnerAttemptTimeoutStateChanged(e));
        add(spinnerAttemptTimeout, CC.xy(3, 15));

        //---- labelAttemptInterval ----
        labelAttemptInterval.setText("minutes");
        add(labelAttemptInterval, CC.xywh(5, 15, 5, 1));

        //======== panel1 ========
        {
            // panel1 groups the assignment options under a titled border. It has its own 13-column
            // layout ending in a growing column, and it has three content rows.
            panel1.setBorder(new TitledBorder(bundle.getString("UseDiscoverCasePanel.panel1.border")));
            panel1.setLayout(new FormLayout(
                "default, $lcgap, 30dlu, $lcgap, 50dlu, 3*($lcgap, default), $lcgap, ${growing-button}",
                "2*(default, $lgap), default"));

            //======== panelLicenseEditionInfo2 ========
            {
                // Each licence hint panel is a text label plus a 20dlu column holding a warning
                // icon button.
                panelLicenseEditionInfo2.setLayout(new FormLayout(
                    "default, $lcgap, 20dlu",
                    "default"));

                //---- labelPremiumLicenseInfo2 ----
                labelPremiumLicenseInfo2.setText(bundle.getString("UseDiscoverCasePanel.labelPremiumLicenseInfo2.text"));
                panelLicenseEditionInfo2.add(labelPremiumLicenseInfo2, CC.xy(1, 1));

                //---- buttonLicenseEditions2 ----
                buttonLicenseEditions2.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
                buttonLicenseEditions2.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
                panelLicenseEditionInfo2.add(buttonLicenseEditions2, CC.xy(3, 1));
            }
            // The licence hint spans all 13 columns of panel1's first row; its visibility is
            // toggled by the constructor and updateUi.
            panel1.add(panelLicenseEditionInfo2, CC.xywh(1, 1, 13, 1));

            //---- checkBoxAssignUserToCase ----
            checkBoxAssignUserToCase.setText("Assign user to case:");
            checkBoxAssignUserToCase.addActionListener(e -> checkBoxAssignUserToCaseActionPerformed(e));
            panel1.add(checkBoxAssignUserToCase, CC.xy(1, 3));

            //---- comboBoxAssignUserToCase ----
            comboBoxAssignUserToCase.addActionListener(e -> comboBoxAssignUserToCaseActionPerformed(e));
            panel1.add(comboBoxAssignUserToCase, CC.xywh(3, 3, 3, 1));

            //---- checkBoxAssignUserToGroup ----
            checkBoxAssignUserToGroup.setText("Assign to case group:");
            checkBoxAssignUserToGroup.addActionListener(e -> checkBoxAssignUserToGroupActionPerformed(e));
            panel1.add(checkBoxAssignUserToGroup, CC.xy(1, 5));

            //---- comboBoxAssignUserToGroup ----
            comboBoxAssignUserToGroup.addActionListener(e -> comboBoxAssignUserToGroupActionPerformed(e));
            panel1.add(comboBoxAssignUserToGroup, CC.xywh(3, 5, 3, 1));
            // The group identifier field spans columns 7 to 13 of panel1, so it stretches into the
            // growing last column.
            panel1.add(textFieldGroupIdentifier, CC.xywh(7, 5, 7, 1));
        }
        // panel1 spans the full width of the main layout at row 17; panelCloneCaseSettings follows
        // at row 19.
        add(panel1, CC.xywh(1, 17, 13, 1));

        //======== panelCloneCaseSettings ========
        {
            // The 1dlu outer columns and rows act as margins inside the titled border, so content
            // sits in columns 3 to 7. Row 7 has a 36dlu minimum, which gives the description pane
            // its height.
            panelCloneCaseSettings.setBorder(new TitledBorder(bundle.getString("UseDiscoverCasePanel.panelCloneCaseSettings.border_2")));
            panelCloneCaseSettings.setLayout(new FormLayout(
                "1dlu, 3dlu, default, $lcgap, [50dlu,default], $lcgap, default:grow, $lcgap, 1dlu",
                "1dlu, 2*($lgap, default), $lgap, [36dlu,default], 2*($lgap, default), $nlgap, default, $lgap, default, $ugap, 1dlu"));

            //======== panelLicenseEditionInfo ========
            {
                panelLicenseEditionInfo.setLayout(new FormLayout(
                    "default, $lcgap, 20dlu",
                    "default"));

                //---- labelPremiumLicenseInfo ----
                labelPremiumLicenseInfo.setText(bundle.getString("UseDiscoverCasePanel.labelPremiumLicenseInfo.text"));
                panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

                //---- buttonLicenseEditions ----
                buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
                buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
                panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
            }
            // The licence hint spans columns 3 to 7 on the first content row of the clone settings
            // panel.
            panelCloneCaseSettings.add(panelLicenseEditionInfo, CC.xywh(3, 3, 5, 1));

            //---- labelProductionSetDescription ----
            labelProductionSetDescription.setText(bundle.getString("UseDiscoverCasePanel.labelProductionSetDescription.text"));
            panelCloneCaseSettings.add(labelProductionSetDescription, CC.xy(3, 5));

            //======== scrollPaneProductionSetDescription ========
            {

                //---- textAreaClonedCaseDescription ----
                textAreaClonedCaseDescription.setFont(new Font("Tahoma", Font.PLAIN, 11));
                // The description pane sits inside a scroll pane, so long text scrolls instead of
                // growing the panel.
                scrollPaneProductionSetDescription.setViewportView(textAreaClonedCaseDescription);
            }
            // Spans columns 5 to 7 and rows 5 to 7, so it shares its first row with its label and
            // uses the 36dlu row below.
            panelCloneCaseSettings.add(scrollPaneProductionSetDescription, CC.xywh(5, 5, 3, 3));

            //---- labelClonedCaseName ----
            labelClonedCaseName.setText("Case name:");
            panelCloneCaseSettings.add(labelClonedCaseName, CC.xy(3, 9));
            // Spans columns 5 to 7; its enabled state is driven by updateClonedCaseName rather
            // than by the user.
            panelCloneCaseSettings.add(textFieldClonedCaseName, CC.xywh(5, 9, 3, 1));

            //---- labelSourceCaseIdentifier ----
            labelSourceCaseIdentifier.setText("Source case identifier:");
            panelCloneCaseSettings.add(labelSourceCaseIdentifier, CC.xy(3, 11));

            //---- comboBoxDiscoverSourceCaseIdentifier ----
            comboBoxDiscoverSourceCaseIdentifier.addActionListener(e -> comboBoxDiscoverSourceCaseIdentifierActionPerformed(e));
            // Combo in column 5 (at least 50dlu), with the identifier text in the growing column
            // 7.
            panelCloneCaseSettings.add(comboBoxDiscoverSourceCaseIdentifier, CC.xy(5, 11));
            panelCloneCaseSettings.add(textFieldSourceCaseIdentifier, CC.xy(7, 11));

            //---- labelClonedCaseOrganizationIdentifier ----
            labelClonedCaseOrganizationIdentifier.setText("Cloned case organization identifier:");
            panelCloneCaseSettings.add(labelClonedCaseOrganizationIdentifier, CC.xy(3, 13));

            //---- comboBoxClonedCaseOrganizationIdentifier ----
            comboBoxClonedCaseOrganizationIdentifier.addActionListener(e -> comboBoxClonedCaseOrganizationIdentifierActionPerformed(e));
            panelCloneCaseSettings.add(comboBoxClonedCaseOrganizationIdentifier, CC.xy(5, 13));
            panelCloneCaseSettings.add(textFieldClonedCaseOrganizationIdentifier, CC.xy(7, 13));

            //---- checkBoxClonedCaseScheduleMetrics ----
            checkBoxClonedCaseScheduleMetrics.setText("Schedule metrics of the cloned case");
            checkBoxClonedCaseScheduleMetrics.addActionListener(e -> checkBoxClonedCaseScheduleMetricsActionPerformed(e));
            // Spans columns 3 to 7 on the last content row before the bottom gap and margin.
            panelCloneCaseSettings.add(checkBoxClonedCaseScheduleMetrics, CC.xywh(3, 15, 5, 1));
        }
        add(panelCloneCaseSettings, CC.xywh(1, 19, 13, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryCaseId ----
            labelQueryCaseId.setText(bundle.getString("UseDiscoverCasePanel.labelQueryCaseId.text"));
            panelQuery.add(labelQueryCaseId, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{discover_case_id}");
            // A read-only, borderless field displays the fixed text in braces.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing Font.BOLD into the current style keeps any existing style bits and adds bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // The two query panels sit at rows 25 and 27, below the 18dlu spacer row 23, and span all
        // 13 columns.
        add(panelQuery, CC.xywh(1, 25, 13, 1));

        //======== panelQuery4 ========
        {
            panelQuery4.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default, $lgap, default"));

            //---- labelQueryDiscoverVersion ----
            labelQueryDiscoverVersion.setText(bundle.getString("UseDiscoverCasePanel.labelQueryDiscoverVersion.text"));
            panelQuery4.add(labelQueryDiscoverVersion, CC.xy(1, 1));

            //---- textFieldQuery3 ----
            textFieldQuery3.setText("{discover_version}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            // Same read-only, borderless, bold styling as the case id field above.
            panelQuery4.add(textFieldQuery3, CC.xy(3, 1));
        }
        add(panelQuery4, CC.xywh(1, 27, 13, 1));

        //---- buttonGroupExistingCase ----
        ButtonGroup buttonGroupExistingCase = new ButtonGroup();
        // The group is a local variable, but each button's model keeps a reference to it, so the
        // two radios stay mutually exclusive after this method returns.
        buttonGroupExistingCase.add(radioButtonCreateCase);
        buttonGroupExistingCase.add(radioButtonUseExistingCase);
    }

    /**
     * Widget fields are all assigned in initComponents and are null before it runs, which is why
     * the constructor calls it first.
     */
    private JLabel labelConfigurationHelp;
    private JButton buttonConfigurationHelp;
    private JLabel labelConnectApi;
    /**
     * Text inputs for the operation's string settings use the parameter highlighting pane type;
     * each one is bound to a change handler in the constructor.
     */
    private JTextPaneWithParameterHighlight textFieldApiUrl;
    private JLabel labelApiToken;
    private JTextPaneWithParameterHighlight textFieldApiToken;
    private JLabel labelWorkspacePath;
    private JComboBox comboBoxDiscoverWorkspaceIdentifierType;
    private JTextPaneWithParameterHighlight textFieldIdentifier;
    private JLabel labelFileRepository;
    private JComboBox comboBoxFileRepositoryType;
    private JTextPaneWithParameterHighlight textFieldWindowsFileRepository;
    private JLabel labelExistingDiscoverCase;
    private JRadioButton radioButtonCreateCase;
    private JRadioButton radioButtonUseExistingCase;
    private JCheckBox checkBoxWaitUntilCaseActive;
    /**
     * Spinner holding the wait timeout in minutes, enabled only while waiting for the case is on.
     */
    private AutoCommitIntegerJSpinner spinnerAttemptTimeout;
    private JLabel labelAttemptInterval;
    private JPanel panel1;
    private CustomJPanel panelLicenseEditionInfo2;
    private JLabel labelPremiumLicenseInfo2;
    private JButton buttonLicenseEditions2;
    private JCheckBox checkBoxAssignUserToCase;
    private JComboBox comboBoxAssignUserToCase;
    private JCheckBox checkBoxAssignUserToGroup;
    private JComboBox comboBoxAssignUserToGroup;
    private JTextPaneWithParameterHighlight textFieldGroupIdentifier;
    /**
     * Panel of clone-only settings; its enabled state follows cloneCaseIfNotExists through
     * updateCreateCaseEnabled.
     */
    private CustomJPanel panelCloneCaseSettings;
    private CustomJPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelProductionSetDescription;
    private JScrollPane scrollPaneProductionSetDescription;
    private JTextPaneWithPopupMenu textAreaClonedCaseDescription;
    private JLabel labelClonedCaseName;
    private JTextPaneWithParameterHighlight textFieldClonedCaseName;
    private JLabel labelSourceCaseIdentifier;
    private JComboBox comboBoxDiscoverSourceCaseIdentifier;
    private JTextPaneWithParameterHighlight textFieldSourceCaseIdentifier;
    private JLabel labelClonedCaseOrganizationIdentifier;
    private JComboBox comboBoxClonedCaseOrganizationIdentifier;
    private JTextPaneWithParameterHighlight textFieldClonedCaseOrganizationIdentifier;
    private JCheckBox checkBoxClonedCaseScheduleMetrics;
    private JPanel panelQuery;
    private JLabel labelQueryCaseId;
    /**
     * Shows fixed text only and is never bound to a handler or to the operation.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery4;
    private JLabel labelQueryDiscoverVersion;
    /**
     * Shows fixed text only, like the case id field above.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
}
