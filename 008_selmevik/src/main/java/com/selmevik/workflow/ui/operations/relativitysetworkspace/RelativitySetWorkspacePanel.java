/*
 * Shows and edits one RelativitySetWorkspaceOperation. It covers which workspace to use (by name,
 * artifact ID or name pattern), the folder path, and, when the workspace is to be cloned, the
 * template and optional settings for the new one. The constructor builds the widgets, fills the
 * identifier-type combos and calls updateUi to copy the operation's fields into them. After that,
 * each handler skips work while the inherited suspended flag is set or no workflowDesignerForm is
 * attached. Otherwise it writes the changed value into operation, sets modifiedSinceWorkflowSaved
 * and asks the form to refresh its operation list. Enabled states are recomputed from operation's
 * flags by updateCloneView and the per-section update methods.
 */
package com.selmevik.workflow.ui.operations.relativitysetworkspace;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativitySetWorkspaceOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Relies on two fields inherited from OperationEditorPanel, suspended and workflowDesignerForm, as
 * the guard in every handler. The operation object is held and changed in place, so a change is
 * already in it when a handler returns and the form is told to refresh.
 */
public class RelativitySetWorkspacePanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetWorkspacePanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Read once in the constructor and used only to show or hide the edition notice panel. A
     * licence change after construction is not reflected until a new panel is built.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * The operation being edited. Handlers read and write its public fields directly. Its String
     * and Boolean fields must be non-null, because handlers call equals on them and updateUi
     * unboxes the Booleans.
     */
    private RelativitySetWorkspaceOperation operation;

    /**
     * Keeps a reference to the given operation rather than a copy, so every edit made in this
     * panel lands directly in the caller's operation object.
     */
    public RelativitySetWorkspacePanel(RelativitySetWorkspaceOperation operation) {
        this.operation = operation;
        // initComponents must run first. It creates every widget that the lines below attach
        // listeners to and fill with items, and those fields are null until it has run.
        initComponents();
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // Text panes are watched through JTextComponentChangeListener rather than action
        // listeners. Each edit is routed to the matching ...Changed method, which copies the
        // pane's text into the operation field of the same meaning.
        JTextComponentChangeListener.addChangeListener(textFieldFolderPath, e -> textFieldFolderPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClonedWorkspaceName, e -> textFieldClonedWorkspaceNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityWorkspaceIdentifier, e -> textFieldRelativityWorkspaceNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWorkspaceTemplate, e -> textFieldRelativityWorkspaceTemplateChanged());
        JTextComponentChangeListener.addChangeListener(textFieldResourcePool, e -> textFieldRelativityResourcePoolChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDatabaseLocation, e -> textFieldRelativityDatabaseLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDefaultFileRepository, e -> textFieldRelativityDefaultFileRepositoryChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDefaultCacheLocation, e -> textFieldRelativityDefaultCacheLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWorkspaceStatus, e -> textFieldRelativityWorkspaceStatusChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSqlFullTextLanguage, e -> textFieldSqlFullTextLanguageChanged());

        // The workspace and template combos offer NAME, ARTIFACT_ID and NAME_LIKE. Adding the
        // first item to an empty JComboBox selects it and fires an action event, so the handler
        // guards decide whether that default reaches operation.
        addRelativityIdentifierTypesNameLike(comboBoxRelativityWorkspaceTemplateIdentifier);
        addRelativityIdentifierTypesNameLike(comboBoxRelativityWorkspaceIdentifier);

        // The five clone-setting combos offer NAME_REGEX in place of NAME_LIKE as the third
        // choice. NAME and ARTIFACT_ID stay in the same first two positions.
        addRelativityIdentifierTypesNameRegex(comboBoxRelativityResourcePoolIdentifierType);
        addRelativityIdentifierTypesNameRegex(comboBoxRelativityDatabaseLocationIdentifierType);
        addRelativityIdentifierTypesNameRegex(comboBoxDefaultFileRepositoryIdentifierType);
        addRelativityIdentifierTypesNameRegex(comboBoxDefaultCacheLocationIdentifierType);
        addRelativityIdentifierTypesNameRegex(comboBoxWorkspaceStatusIdentifierType);

        // The SQL language combo is filled inline with NAME, ID and NAME_LIKE, a set unlike either
        // helper above. Its handler stores whichever of these three values is selected.
        comboBoxSqlFullTextLanguage.addItem(RelativityIdentifierType.NAME);
        comboBoxSqlFullTextLanguage.addItem(RelativityIdentifierType.ID);
        comboBoxSqlFullTextLanguage.addItem(RelativityIdentifierType.NAME_LIKE);

        // The notice sits at the top of the clone settings box and is visible only when
        // REVIEW_ADVANCED is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

        // Pushes the operation's current values into the new widgets and derives every enabled
        // state. Before this call the widgets show only their defaults from initComponents.
        updateUi();
    }

    /**
     * Appends the three lookup types used for the workspace and template. Items are appended in
     * this order, so on an empty combo NAME becomes the initial selection.
     */
    private void addRelativityIdentifierTypesNameLike(JComboBox combo) {
        combo.addItem(RelativityIdentifierType.NAME);
        combo.addItem(RelativityIdentifierType.ARTIFACT_ID);
        combo.addItem(RelativityIdentifierType.NAME_LIKE);
    }

    /**
     * Appends the three lookup types used by the clone-setting combos. Item order matches the
     * other helper except for the last entry, NAME_REGEX.
     */
    private void addRelativityIdentifierTypesNameRegex(JComboBox combo) {
        combo.addItem(RelativityIdentifierType.NAME);
        combo.addItem(RelativityIdentifierType.ARTIFACT_ID);
        combo.addItem(RelativityIdentifierType.NAME_REGEX);
    }

    /**
     * Copies every operation field into its widget, then calls updateCloneView. That call must
     * come last: it reads cloneIfNotExists and workspaceIdentifierType to set enabled states and
     * may overwrite the cloned name text set just above. These setText and setSelectedItem calls
     * can fire the change and action handlers. Whether those write back depends on the suspended
     * flag and on workflowDesignerForm.
     */
    @Override
    public void updateUi() {
        textFieldRelativityWorkspaceIdentifier.setText(operation.workspaceIdentifier);
        comboBoxRelativityWorkspaceIdentifier.setSelectedItem(operation.workspaceIdentifierType);
        textFieldClonedWorkspaceName.setText(operation.clonedWorkspaceName);
        // setSelected takes a primitive, so cloneIfNotExists and createPathIfNotExists are unboxed
        // here, and a null value in either throws.
        radioButtonCloneWorkspace.setSelected(operation.cloneIfNotExists);
        checkBoxCreateFolderPathIfNonExistent.setSelected(operation.createPathIfNotExists);

        textFieldWorkspaceTemplate.setText(operation.workspaceTemplate);
        comboBoxRelativityWorkspaceTemplateIdentifier.setSelectedItem(operation.workspaceTemplateIdentifierType);

        textFieldResourcePool.setText(operation.resourcePool);
        comboBoxRelativityResourcePoolIdentifierType.setSelectedItem(operation.resourcePoolIdentifierType);
        textFieldDatabaseLocation.setText(operation.databaseLocation);
        comboBoxRelativityDatabaseLocationIdentifierType.setSelectedItem(operation.databaseLocationIdentifierType);
        textFieldDefaultFileRepository.setText(operation.defaultFileRepository);
        comboBoxDefaultFileRepositoryIdentifierType.setSelectedItem(operation.defaultFileRepositoryIdentifierType);
        textFieldDefaultCacheLocation.setText(operation.defaultCacheLocation);
        comboBoxDefaultCacheLocationIdentifierType.setSelectedItem(operation.defaultCacheLocationIdentifierType);
        textFieldWorkspaceStatus.setText(operation.workspaceStatus);
        comboBoxWorkspaceStatusIdentifierType.setSelectedItem(operation.workspaceStatusIdentifierType);
        textFieldSqlFullTextLanguage.setText(operation.workspaceSqlFullTextLanguage);
        comboBoxSqlFullTextLanguage.setSelectedItem(operation.workspaceSqlFullTextLanguageIdentifierType);

        // These calls only set the tick marks. Whether each checkbox and its combo and pane can be
        // edited is decided afterwards by the update methods that updateCloneView calls.
        checkBoxEnableResourcePool.setSelected(operation.enableResourcePool);
        checkBoxEnableDatabaseLocation.setSelected(operation.enableDatabaseLocation);
        checkBoxEnableDefaultFileRepository.setSelected(operation.enableDefaultFileRepository);
        checkBoxEnableDefaultCacheLocation.setSelected(operation.enableDefaultCacheLocation);
        checkBoxEnableStatus.setSelected(operation.enableStatus);
        checkBoxEnableSqlFullTextLanguage.setSelected(operation.enableSqlFullTextLanguage);

        textFieldFolderPath.setText(operation.folderPath);

        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

        updateCloneView();
    }

    /**
     * Central enable logic for the clone section, keyed on cloneIfNotExists. Both radio buttons
     * are set from the flag so their selection matches operation even when the flag was changed in
     * code, as the workspace identifier handler does for ARTIFACT_ID.
     */
    private void updateCloneView() {
        panelWorkspaceCloneSettings.setEnabled(operation.cloneIfNotExists);
        radioButtonCloneWorkspace.setSelected(operation.cloneIfNotExists);
        radioButtonUserExisting.setSelected(!operation.cloneIfNotExists);

        // Cloned name rules when cloning: with NAME_LIKE the field is editable. With NAME the
        // field is filled from the workspace identifier and locked. With any other type it is
        // locked and left as is. Example: type NAME, identifier "Matter 12", clone on; the field
        // shows "Matter 12" and is disabled.
        if (operation.cloneIfNotExists) {
            if (operation.workspaceIdentifierType == RelativityIdentifierType.NAME_LIKE) {
                textFieldClonedWorkspaceName.setEnabled(true);
            } else {
                if (operation.workspaceIdentifierType == RelativityIdentifierType.NAME) {
                    // This setText may trigger the field's change listener. That listener stores
                    // the copied name in operation.clonedWorkspaceName when it differs and no
                    // guard stops it.
                    textFieldClonedWorkspaceName.setText(operation.workspaceIdentifier);
                }
                textFieldClonedWorkspaceName.setEnabled(false);
            }
        } else {
            textFieldClonedWorkspaceName.setEnabled(false);
        }

        // The label, template combo and template pane follow the clone flag directly. The template
        // has no enable checkbox of its own, unlike the settings below it.
        labelClonedWorkspace.setEnabled(operation.cloneIfNotExists);
        labelWorkspaceTemplate.setEnabled(operation.cloneIfNotExists);
        comboBoxRelativityWorkspaceTemplateIdentifier.setEnabled(operation.cloneIfNotExists);
        textFieldWorkspaceTemplate.setEnabled(operation.cloneIfNotExists);

        // Each section reads only operation's flags, not the state of other widgets. These six
        // calls therefore do not depend on one another's order.
        updateResourcePool();
        updateDatabaseLocation();
        updateFileRepository();
        updateCacheLocation();
        updateStatus();
        updateSqlLanguage();
    }

    /**
     * Resource pool is the first level. Its checkbox is usable whenever cloning is on, and its
     * combo and pane only when enableResourcePool is also true.
     */
    private void updateResourcePool() {
        boolean condition = operation.cloneIfNotExists && operation.enableResourcePool;
        checkBoxEnableResourcePool.setEnabled(operation.cloneIfNotExists);
        comboBoxRelativityResourcePoolIdentifierType.setEnabled(condition);
        textFieldResourcePool.setEnabled(condition);
    }

    private void updateDatabaseLocation() {
        // Second level: database location needs cloning, enableResourcePool and its own flag.
        // Example: clone on, enableResourcePool false, enableDatabaseLocation true. The checkbox
        // is disabled but still ticked and the fields are disabled. The stored flag is kept, so
        // ticking the resource pool again restores the earlier state.
        boolean condition = operation.cloneIfNotExists && operation.enableResourcePool && operation.enableDatabaseLocation;
        checkBoxEnableDatabaseLocation.setEnabled(operation.cloneIfNotExists && operation.enableResourcePool);
        comboBoxRelativityDatabaseLocationIdentifierType.setEnabled(condition);
        textFieldDatabaseLocation.setEnabled(condition);
    }

    private void updateFileRepository() {
        // Same three-way gate as the database location, with enableDefaultFileRepository as the
        // last term. The checkbox itself needs only cloning and enableResourcePool.
        boolean condition = operation.cloneIfNotExists && operation.enableResourcePool && operation.enableDefaultFileRepository;
        checkBoxEnableDefaultFileRepository.setEnabled(operation.cloneIfNotExists && operation.enableResourcePool);
        comboBoxDefaultFileRepositoryIdentifierType.setEnabled(condition);
        textFieldDefaultFileRepository.setEnabled(condition);
    }

    private void updateCacheLocation() {
        // Same three-way gate as the database location, with enableDefaultCacheLocation as the
        // last term.
        boolean condition = operation.cloneIfNotExists && operation.enableResourcePool && operation.enableDefaultCacheLocation;
        checkBoxEnableDefaultCacheLocation.setEnabled(operation.cloneIfNotExists && operation.enableResourcePool);
        comboBoxDefaultCacheLocationIdentifierType.setEnabled(condition);
        textFieldDefaultCacheLocation.setEnabled(condition);
    }

    private void updateStatus() {
        // Status is gated only by cloning and its own flag. It does not depend on
        // enableResourcePool.
        boolean condition = operation.cloneIfNotExists && operation.enableStatus;
        checkBoxEnableStatus.setEnabled(operation.cloneIfNotExists);
        comboBoxWorkspaceStatusIdentifierType.setEnabled(condition);
        textFieldWorkspaceStatus.setEnabled(condition);
    }

    private void updateSqlLanguage() {
        // The SQL language section uses the same two-term gate as status: cloning plus
        // enableSqlFullTextLanguage.
        boolean condition = operation.cloneIfNotExists && operation.enableSqlFullTextLanguage;
        checkBoxEnableSqlFullTextLanguage.setEnabled(operation.cloneIfNotExists);
        comboBoxSqlFullTextLanguage.setEnabled(condition);
        textFieldSqlFullTextLanguage.setEnabled(condition);
    }

    /**
     * Stores the cloned name typed by the user. It returns early when the text already equals the
     * stored value, so a repeat notification or a setText with the same text does not mark the
     * workflow modified.
     */
    void textFieldClonedWorkspaceNameChanged() {
        if (suspended || workflowDesignerForm == null || operation.clonedWorkspaceName.equals(textFieldClonedWorkspaceName.getText())) {
            return;
        }

        // The field is written before updateOperationListView is called, so the refreshed list can
        // show the new value.
        operation.modifiedSinceWorkflowSaved = true;
        operation.clonedWorkspaceName = textFieldClonedWorkspaceName.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Same pattern for the folder path. No enabled state depends on it, so nothing else is
     * refreshed.
     */
    void textFieldFolderPathChanged() {
        if (suspended || workflowDesignerForm == null || operation.folderPath.equals(textFieldFolderPath.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.folderPath = textFieldFolderPath.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Here the equality check gates only the write. updateCloneView runs on every notification
     * because, with type NAME, the cloned name pane mirrors this identifier and must follow each
     * keystroke.
     */
    void textFieldRelativityWorkspaceNameChanged() {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.workspaceIdentifier.equals(textFieldRelativityWorkspaceIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.workspaceIdentifier = textFieldRelativityWorkspaceIdentifier.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
        updateCloneView();
        // Puts focus back on the identifier pane after the refresh, which may have rewritten and
        // disabled the cloned name pane.
        textFieldRelativityWorkspaceIdentifier.grabFocus();
    }

    /**
     * The template text is stored whatever the clone mode. The panel only disables this pane; it
     * never clears the value in operation.
     */
    void textFieldRelativityWorkspaceTemplateChanged() {
        if (suspended || workflowDesignerForm == null || operation.workspaceTemplate.equals(textFieldWorkspaceTemplate.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceTemplate = textFieldWorkspaceTemplate.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * The resource pool text is kept in operation even while its section is disabled, so switching
     * the section back on shows the earlier value.
     */
    void textFieldRelativityResourcePoolChanged() {
        if (suspended || workflowDesignerForm == null || operation.resourcePool.equals(textFieldResourcePool.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.resourcePool = textFieldResourcePool.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Database location text; same store-if-changed pattern, and no enabled state is recomputed.
     */
    void textFieldRelativityDatabaseLocationChanged() {
        if (suspended || workflowDesignerForm == null || operation.databaseLocation.equals(textFieldDatabaseLocation.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.databaseLocation = textFieldDatabaseLocation.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Default file repository text; same store-if-changed pattern as the other clone settings.
     */
    void textFieldRelativityDefaultFileRepositoryChanged() {
        if (suspended || workflowDesignerForm == null || operation.defaultFileRepository.equals(textFieldDefaultFileRepository.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.defaultFileRepository = textFieldDefaultFileRepository.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Default cache location text; same store-if-changed pattern as the other clone settings.
     */
    void textFieldRelativityDefaultCacheLocationChanged() {
        if (suspended || workflowDesignerForm == null || operation.defaultCacheLocation.equals(textFieldDefaultCacheLocation.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.defaultCacheLocation = textFieldDefaultCacheLocation.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Workspace status text; same store-if-changed pattern as the other clone settings.
     */
    void textFieldRelativityWorkspaceStatusChanged() {
        if (suspended || workflowDesignerForm == null || operation.workspaceStatus.equals(textFieldWorkspaceStatus.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceStatus = textFieldWorkspaceStatus.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * SQL full text language text; same store-if-changed pattern.
     * operation.workspaceSqlFullTextLanguage must be non-null for the equals check.
     */
    void textFieldSqlFullTextLanguageChanged() {
        if (suspended || workflowDesignerForm == null || operation.workspaceSqlFullTextLanguage.equals(textFieldSqlFullTextLanguage.getText())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceSqlFullTextLanguage = textFieldSqlFullTextLanguage.getText();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Combo handlers compare by reference. The items are RelativityIdentifierType values added in
     * the constructor, so identity matches equality and the cast on the selected item holds.
     */
    private void comboBoxRelativityWorkspaceTemplateIdentifierActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.workspaceTemplateIdentifierType == comboBoxRelativityWorkspaceTemplateIdentifier.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceTemplateIdentifierType = (RelativityIdentifierType) comboBoxRelativityWorkspaceTemplateIdentifier.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the resource pool lookup type. Enabled states do not depend on identifier types here,
     * so no update method is called.
     */
    private void comboBoxRelativityResourcePoolIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.resourcePoolIdentifierType == comboBoxRelativityResourcePoolIdentifierType.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.resourcePoolIdentifierType = (RelativityIdentifierType) comboBoxRelativityResourcePoolIdentifierType.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the database location lookup type, using the same reference comparison as the other
     * combo handlers.
     */
    private void comboBoxRelativityDatabaseLocationIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.databaseLocationIdentifierType == comboBoxRelativityDatabaseLocationIdentifierType.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.databaseLocationIdentifierType = (RelativityIdentifierType) comboBoxRelativityDatabaseLocationIdentifierType.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the file repository lookup type, using the same reference comparison as the other
     * combo handlers.
     */
    private void comboBoxDefaultFileRepositoryIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.defaultFileRepositoryIdentifierType == comboBoxDefaultFileRepositoryIdentifierType.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.defaultFileRepositoryIdentifierType = (RelativityIdentifierType) comboBoxDefaultFileRepositoryIdentifierType.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the cache location lookup type, using the same reference comparison as the other
     * combo handlers.
     */
    private void comboBoxDefaultCacheLocationIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.defaultCacheLocationIdentifierType == comboBoxDefaultCacheLocationIdentifierType.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.defaultCacheLocationIdentifierType = (RelativityIdentifierType) comboBoxDefaultCacheLocationIdentifierType.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the workspace status lookup type, using the same reference comparison as the other
     * combo handlers.
     */
    private void comboBoxWorkspaceStatusIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.workspaceStatusIdentifierType == comboBoxWorkspaceStatusIdentifierType.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceStatusIdentifierType = (RelativityIdentifierType) comboBoxWorkspaceStatusIdentifierType.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * Stores the SQL language lookup type. This combo's items include ID, so the stored value can
     * be ID here.
     */
    private void comboBoxSqlFullTextLanguageActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.workspaceSqlFullTextLanguageIdentifierType == comboBoxSqlFullTextLanguage.getSelectedItem()) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.workspaceSqlFullTextLanguageIdentifierType = (RelativityIdentifierType) comboBoxSqlFullTextLanguage.getSelectedItem();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * The checkbox state is boxed and compared with equals against the stored Boolean, so a null
     * createPathIfNotExists throws here.
     */
    private void checkBoxCreateFolderPathIfNonExistentActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null || operation.createPathIfNotExists.equals(checkBoxCreateFolderPathIfNonExistent.isSelected())) {
            return;
        }

        operation.modifiedSinceWorkflowSaved = true;
        operation.createPathIfNotExists = checkBoxCreateFolderPathIfNonExistent.isSelected();

        workflowDesignerForm.updateOperationListView(operation);
    }

    /**
     * The type choice reshapes the clone section, so everything after the first block runs even
     * when the selected type is unchanged.
     */
    private void comboBoxRelativityWorkspaceIdentifierActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (operation.workspaceIdentifierType != comboBoxRelativityWorkspaceIdentifier.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.workspaceIdentifierType = (RelativityIdentifierType) comboBoxRelativityWorkspaceIdentifier.getSelectedItem();

            workflowDesignerForm.updateOperationListView(operation);
        }

        // A workspace addressed by artifact ID cannot be cloned
        if (operation.workspaceIdentifierType != RelativityIdentifierType.ARTIFACT_ID) {
            radioButtonCloneWorkspace.setEnabled(true);
        } else {
            radioButtonCloneWorkspace.setEnabled(false);
            // Forcing cloneIfNotExists off, rather than only disabling the radio button, makes
            // updateCloneView select the use-existing button and lock the whole clone section.
            operation.cloneIfNotExists = false;
        }
        updateCloneView();
    }

    /**
     * Serves both radio buttons, since both are registered with it. Reading
     * radioButtonCloneWorkspace alone is enough because the ButtonGroup keeps exactly one of the
     * two selected. updateCloneView then recomputes every enabled state in the clone section.
     */
    private void radioButtonCloneWorkspaceActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.cloneIfNotExists.equals(radioButtonCloneWorkspace.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.cloneIfNotExists = radioButtonCloneWorkspace.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateCloneView();
    }

    /**
     * enableResourcePool is part of the gate for database location, file repository and cache
     * location. Those sections are refreshed along with the resource pool itself, and status as
     * well.
     */
    private void checkBoxEnableResourcePoolActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableResourcePool.equals(checkBoxEnableResourcePool.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableResourcePool = checkBoxEnableResourcePool.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateResourcePool();
        updateDatabaseLocation();
        updateFileRepository();
        updateCacheLocation();
        updateStatus();
    }

    /**
     * No other section reads enableDatabaseLocation, so only its own combo and pane are refreshed.
     */
    private void checkBoxEnableDatabaseLocationActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableDatabaseLocation.equals(checkBoxEnableDatabaseLocation.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableDatabaseLocation = checkBoxEnableDatabaseLocation.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateDatabaseLocation();
    }

    /**
     * No other section reads enableDefaultFileRepository, so only its own combo and pane are
     * refreshed.
     */
    private void checkBoxEnableDefaultFileRepositoryActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableDefaultFileRepository.equals(checkBoxEnableDefaultFileRepository.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableDefaultFileRepository = checkBoxEnableDefaultFileRepository.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateFileRepository();
    }

    /**
     * No other section reads enableDefaultCacheLocation, so only its own combo and pane are
     * refreshed.
     */
    private void checkBoxEnableDefaultCacheLocationActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableDefaultCacheLocation.equals(checkBoxEnableDefaultCacheLocation.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableDefaultCacheLocation = checkBoxEnableDefaultCacheLocation.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateCacheLocation();
    }

    /**
     * No other section reads enableStatus, so only its own combo and pane are refreshed.
     */
    private void checkBoxEnableStatusActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableStatus.equals(checkBoxEnableStatus.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableStatus = checkBoxEnableStatus.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateStatus();
    }

    /**
     * Opens a fixed editions page through UrlUtils. It reads and changes no operation state and
     * has no guard.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * No other section reads enableSqlFullTextLanguage, so only its own combo and pane are
     * refreshed.
     */
    private void checkBoxEnableSqlFullTextLanguageActionPerformed(ActionEvent e) {
        if (suspended || workflowDesignerForm == null) {
            return;
        }

        if (!operation.enableSqlFullTextLanguage.equals(checkBoxEnableSqlFullTextLanguage.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.enableSqlFullTextLanguage = checkBoxEnableSqlFullTextLanguage.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        updateSqlLanguage();
    }

    /**
     * Builds all widgets, lays them out with FormLayout and wires each action listener to its
     * handler. It does not read operation, so values and enabled states stay at their defaults
     * until updateUi runs. Texts come from the internationalization.WorkflowUiText bundle;
     * getString throws MissingResourceException for an absent key.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelRelativityWorkspaceName = new JLabel();
        comboBoxRelativityWorkspaceIdentifier = new JComboBox<>();
        textFieldRelativityWorkspaceIdentifier = new JTextPaneWithParameterHighlight();
        label3 = new JLabel();
        textFieldFolderPath = new JTextPaneWithParameterHighlight();
        checkBoxCreateFolderPathIfNonExistent = new JCheckBox();
        labelExistingWorkspace = new JLabel();
        radioButtonCloneWorkspace = new JRadioButton();
        radioButtonUserExisting = new JRadioButton();
        panelWorkspaceCloneSettings = new JPanel();
        panelLicenseEditionInfo = new CustomJPanel();
        labelPremiumLicenseInfo2 = new JLabel();
        buttonLicenseEditions2 = new JButton();
        labelClonedWorkspace = new JLabel();
        textFieldClonedWorkspaceName = new JTextPaneWithParameterHighlight();
        labelWorkspaceTemplate = new JLabel();
        comboBoxRelativityWorkspaceTemplateIdentifier = new JComboBox<>();
        textFieldWorkspaceTemplate = new JTextPaneWithParameterHighlight();
        checkBoxEnableResourcePool = new JCheckBox();
        comboBoxRelativityResourcePoolIdentifierType = new JComboBox<>();
        textFieldResourcePool = new JTextPaneWithParameterHighlight();
        checkBoxEnableDatabaseLocation = new JCheckBox();
        comboBoxRelativityDatabaseLocationIdentifierType = new JComboBox<>();
        textFieldDatabaseLocation = new JTextPaneWithParameterHighlight();
        checkBoxEnableDefaultFileRepository = new JCheckBox();
        comboBoxDefaultFileRepositoryIdentifierType = new JComboBox<>();
        textFieldDefaultFileRepository = new JTextPaneWithParameterHighlight();
        checkBoxEnableDefaultCacheLocation = new JCheckBox();
        comboBoxDefaultCacheLocationIdentifierType = new JComboBox<>();
        textFieldDefaultCacheLocation = new JTextPaneWithParameterHighlight();
        checkBoxEnableStatus = new JCheckBox();
        comboBoxWorkspaceStatusIdentifierType = new JComboBox<>();
        textFieldWorkspaceStatus = new JTextPaneWithParameterHighlight();
        checkBoxEnableSqlFullTextLanguage = new JCheckBox();
        comboBoxSqlFullTextLanguage = new JComboBox<>();
        textFieldSqlFullTextLanguage = new JTextPaneWithParameterHighlight();
        panel1 = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panel2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, 68dlu, $lcgap, 84dlu, $lcgap, left:default:grow, $lcgap, default",
                "6*(default, $lgap), default, 18dlu, default, $lgap, default"));

        //---- labelRelativityWorkspaceName ----
        labelRelativityWorkspaceName.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelRelativityWorkspaceName.text"));
        // The outer grid has nine columns: labels in column 1, type combos in the 68dlu column 3,
        // and text panes spanning columns 5 to 9. Odd rows hold content and even rows are gaps.
        // Row 14 is a fixed 18dlu spacer between the clone box and the two token rows.
        add(labelRelativityWorkspaceName, CC.xy(1, 1));

        //---- comboBoxRelativityWorkspaceIdentifier ----
        comboBoxRelativityWorkspaceIdentifier.addActionListener(e -> comboBoxRelativityWorkspaceIdentifierActionPerformed(e));
        add(comboBoxRelativityWorkspaceIdentifier, CC.xy(3, 1));
        // The identifier pane spans columns 5 to 9, filling the rest of the row after the type
        // combo.
        add(textFieldRelativityWorkspaceIdentifier, CC.xywh(5, 1, 5, 1));

        //---- label3 ----
        label3.setText(bundle.getString("RelativityConfigureWorkspacePanel.label3.text"));
        add(label3, CC.xy(1, 3));
        // The folder path has no type combo, so its pane spans columns 3 to 9.
        add(textFieldFolderPath, CC.xywh(3, 3, 7, 1));

        //---- checkBoxCreateFolderPathIfNonExistent ----
        checkBoxCreateFolderPathIfNonExistent.setText(bundle.getString("RelativityConfigureWorkspacePanel.checkBoxCreateFolderPathIfNonExistent.text"));
        checkBoxCreateFolderPathIfNonExistent.addActionListener(e -> checkBoxCreateFolderPathIfNonExistentActionPerformed(e));
        // The checkbox spans all nine columns of row 5.
        add(checkBoxCreateFolderPathIfNonExistent, CC.xywh(1, 5, 9, 1));

        //---- labelExistingWorkspace ----
        labelExistingWorkspace.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelExistingWorkspace.text"));
        add(labelExistingWorkspace, CC.xy(1, 7));

        //---- radioButtonCloneWorkspace ----
        radioButtonCloneWorkspace.setText(bundle.getString("RelativityConfigureWorkspacePanel.radioButtonCloneWorkspace.text"));
        radioButtonCloneWorkspace.addActionListener(e -> radioButtonCloneWorkspaceActionPerformed(e));
        add(radioButtonCloneWorkspace, CC.xywh(3, 7, 3, 1));

        //---- radioButtonUserExisting ----
        radioButtonUserExisting.setText(bundle.getString("RelativityConfigureWorkspacePanel.radioButtonUserExisting.text"));
        // This default selection is replaced when updateUi calls updateCloneView, which sets both
        // buttons from cloneIfNotExists.
        radioButtonUserExisting.setSelected(true);
        radioButtonUserExisting.addActionListener(e -> radioButtonCloneWorkspaceActionPerformed(e));
        add(radioButtonUserExisting, CC.xywh(3, 9, 3, 1));

        //======== panelWorkspaceCloneSettings ========
        {
            // The clone settings grid also has nine columns: enable checkboxes in column 1, type
            // combos in column 3 and panes spanning 5 to 9. Content sits on odd rows 1 to 17.
            panelWorkspaceCloneSettings.setBorder(new TitledBorder(bundle.getString("RelativityConfigureWorkspacePanel.panelWorkspaceCloneSettings.border")));
            panelWorkspaceCloneSettings.setLayout(new FormLayout(
                    "3*(default, $lcgap), default:grow, $lcgap, default",
                    "9*(default, $lgap), default"));

            //======== panelLicenseEditionInfo ========
            {
                // The notice is a label followed by a 20dlu column that holds the icon button.
                panelLicenseEditionInfo.setLayout(new FormLayout(
                        "default, $lcgap, 20dlu",
                        "default"));

                //---- labelPremiumLicenseInfo2 ----
                labelPremiumLicenseInfo2.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelPremiumLicenseInfo2.text"));
                panelLicenseEditionInfo.add(labelPremiumLicenseInfo2, CC.xy(1, 1));

                //---- buttonLicenseEditions2 ----
                buttonLicenseEditions2.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
                // The icon is loaded from the classpath. If getResource returned null, the
                // ImageIcon constructor would throw while the panel is being built.
                buttonLicenseEditions2.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
                panelLicenseEditionInfo.add(buttonLicenseEditions2, CC.xy(3, 1));
            }
            // The notice spans the full width of row 1, above the clone fields. Its visibility is
            // set in the constructor and again in updateUi.
            panelWorkspaceCloneSettings.add(panelLicenseEditionInfo, CC.xywh(1, 1, 9, 1));

            //---- labelClonedWorkspace ----
            labelClonedWorkspace.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelClonedWorkspace.text"));
            // The label spans columns 1 and 2 because this row has no type combo in column 3.
            panelWorkspaceCloneSettings.add(labelClonedWorkspace, CC.xywh(1, 3, 2, 1));
            panelWorkspaceCloneSettings.add(textFieldClonedWorkspaceName, CC.xywh(3, 3, 7, 1));

            //---- labelWorkspaceTemplate ----
            labelWorkspaceTemplate.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelWorkspaceTemplate.text"));
            panelWorkspaceCloneSettings.add(labelWorkspaceTemplate, CC.xywh(1, 5, 2, 1));

            //---- comboBoxRelativityWorkspaceTemplateIdentifier ----
            comboBoxRelativityWorkspaceTemplateIdentifier.addActionListener(e -> comboBoxRelativityWorkspaceTemplateIdentifierActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxRelativityWorkspaceTemplateIdentifier, CC.xy(3, 5));
            panelWorkspaceCloneSettings.add(textFieldWorkspaceTemplate, CC.xywh(5, 5, 5, 1));

            //---- checkBoxEnableResourcePool ----
            checkBoxEnableResourcePool.setText(bundle.getString("RelativitySetWorkspacePanel.checkBoxEnableResourcePool.text"));
            checkBoxEnableResourcePool.addActionListener(e -> checkBoxEnableResourcePoolActionPerformed(e));
            // Each optional setting takes one row: checkbox, type combo, then text pane. Rows 7,
            // 9, 11, 13, 15 and 17 hold resource pool, database location, file repository, cache
            // location, status and SQL language, in that order.
            panelWorkspaceCloneSettings.add(checkBoxEnableResourcePool, CC.xy(1, 7));

            //---- comboBoxRelativityResourcePoolIdentifierType ----
            comboBoxRelativityResourcePoolIdentifierType.addActionListener(e -> comboBoxRelativityResourcePoolIdentifierTypeActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxRelativityResourcePoolIdentifierType, CC.xy(3, 7));
            panelWorkspaceCloneSettings.add(textFieldResourcePool, CC.xywh(5, 7, 5, 1));

            //---- checkBoxEnableDatabaseLocation ----
            checkBoxEnableDatabaseLocation.setText(bundle.getString("RelativitySetWorkspacePanel.checkBoxEnableDatabaseLocation.text"));
            checkBoxEnableDatabaseLocation.addActionListener(e -> checkBoxEnableDatabaseLocationActionPerformed(e));
            panelWorkspaceCloneSettings.add(checkBoxEnableDatabaseLocation, CC.xy(1, 9));

            //---- comboBoxRelativityDatabaseLocationIdentifierType ----
            comboBoxRelativityDatabaseLocationIdentifierType.addActionListener(e -> comboBoxRelativityDatabaseLocationIdentifierTypeActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxRelativityDatabaseLocationIdentifierType, CC.xy(3, 9));
            panelWorkspaceCloneSettings.add(textFieldDatabaseLocation, CC.xywh(5, 9, 5, 1));

            //---- checkBoxEnableDefaultFileRepository ----
            checkBoxEnableDefaultFileRepository.setText(bundle.getString("RelativitySetWorkspacePanel.checkBoxEnableDefaultFileRepository.text"));
            checkBoxEnableDefaultFileRepository.addActionListener(e -> checkBoxEnableDefaultFileRepositoryActionPerformed(e));
            panelWorkspaceCloneSettings.add(checkBoxEnableDefaultFileRepository, CC.xy(1, 11));

            //---- comboBoxDefaultFileRepositoryIdentifierType ----
            comboBoxDefaultFileRepositoryIdentifierType.addActionListener(e -> comboBoxDefaultFileRepositoryIdentifierTypeActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxDefaultFileRepositoryIdentifierType, CC.xy(3, 11));
            panelWorkspaceCloneSettings.add(textFieldDefaultFileRepository, CC.xywh(5, 11, 5, 1));

            //---- checkBoxEnableDefaultCacheLocation ----
            checkBoxEnableDefaultCacheLocation.setText(bundle.getString("RelativitySetWorkspacePanel.checkBoxEnableDefaultCacheLocation.text"));
            checkBoxEnableDefaultCacheLocation.addActionListener(e -> checkBoxEnableDefaultCacheLocationActionPerformed(e));
            panelWorkspaceCloneSettings.add(checkBoxEnableDefaultCacheLocation, CC.xy(1, 13));

            //---- comboBoxDefaultCacheLocationIdentifierType ----
            comboBoxDefaultCacheLocationIdentifierType.addActionListener(e -> comboBoxDefaultCacheLocationIdentifierTypeActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxDefaultCacheLocationIdentifierType, CC.xy(3, 13));
            panelWorkspaceCloneSettings.add(textFieldDefaultCacheLocation, CC.xywh(5, 13, 5, 1));

            //---- checkBoxEnableStatus ----
            checkBoxEnableStatus.setText(bundle.getString("RelativitySetWorkspacePanel.checkBoxEnableStatus.text"));
            checkBoxEnableStatus.addActionListener(e -> checkBoxEnableStatusActionPerformed(e));
            panelWorkspaceCloneSettings.add(checkBoxEnableStatus, CC.xy(1, 15));

            //---- comboBoxWorkspaceStatusIdentifierType ----
            comboBoxWorkspaceStatusIdentifierType.addActionListener(e -> comboBoxWorkspaceStatusIdentifierTypeActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxWorkspaceStatusIdentifierType, CC.xy(3, 15));
            panelWorkspaceCloneSettings.add(textFieldWorkspaceStatus, CC.xywh(5, 15, 5, 1));

            //---- checkBoxEnableSqlFullTextLanguage ----
            checkBoxEnableSqlFullTextLanguage.setText("SQL full text language:");
            checkBoxEnableSqlFullTextLanguage.addActionListener(e -> checkBoxEnableSqlFullTextLanguageActionPerformed(e));
            panelWorkspaceCloneSettings.add(checkBoxEnableSqlFullTextLanguage, CC.xy(1, 17));

            //---- comboBoxSqlFullTextLanguage ----
            comboBoxSqlFullTextLanguage.addActionListener(e -> comboBoxSqlFullTextLanguageActionPerformed(e));
            panelWorkspaceCloneSettings.add(comboBoxSqlFullTextLanguage, CC.xy(3, 17));
            panelWorkspaceCloneSettings.add(textFieldSqlFullTextLanguage, CC.xywh(5, 17, 5, 1));
        }
        // The clone box fills row 13 across all nine outer columns.
        add(panelWorkspaceCloneSettings, CC.xywh(1, 13, 9, 1));

        //======== panel1 ========
        {
            panel1.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelQuery.text"));
            panel1.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{relativity_workspace_id}");
            // Read-only, borderless and bold so the token looks like a label while its text can
            // still be selected. The token is fixed text and is not bound to operation.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // deriveFont ORs BOLD into the current style, so an italic default font stays italic
            // as well.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panel1.add(textFieldQuery, CC.xywh(3, 1, 3, 1));
        }
        // The first token row sits in row 15, after the 18dlu spacer.
        add(panel1, CC.xywh(1, 15, 9, 1));

        //======== panel2 ========
        {
            panel2.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("RelativityConfigureWorkspacePanel.labelQuery2.text"));
            panel2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("{relativity_folder_id}");
            // Same read-only token styling as the workspace token above.
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            // Same deriveFont step, which keeps any existing style bits and adds bold.
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panel2.add(textFieldQuery2, CC.xywh(3, 1, 3, 1));
        }
        // The second token row fills row 17, the last row of the outer grid.
        add(panel2, CC.xywh(1, 17, 9, 1));

        //---- buttonGroupCloneExisting ----
        ButtonGroup buttonGroupCloneExisting = new ButtonGroup();
        // Grouping makes the two radio buttons mutually exclusive, which the shared radio handler
        // relies on. The group is a local, but the buttons' models keep a reference to it.
        buttonGroupCloneExisting.add(radioButtonCloneWorkspace);
        buttonGroupCloneExisting.add(radioButtonUserExisting);
    }

    /**
     * Widgets assigned in initComponents. Each type combo and text pane pair edits one value and
     * type field pair of operation, and each enable checkbox edits one enable flag.
     */
    private JLabel labelRelativityWorkspaceName;
    private JComboBox comboBoxRelativityWorkspaceIdentifier;
    private JTextPaneWithParameterHighlight textFieldRelativityWorkspaceIdentifier;
    private JLabel label3;
    private JTextPaneWithParameterHighlight textFieldFolderPath;
    private JCheckBox checkBoxCreateFolderPathIfNonExistent;
    private JLabel labelExistingWorkspace;
    private JRadioButton radioButtonCloneWorkspace;
    private JRadioButton radioButtonUserExisting;
    private JPanel panelWorkspaceCloneSettings;
    private CustomJPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo2;
    private JButton buttonLicenseEditions2;
    private JLabel labelClonedWorkspace;
    private JTextPaneWithParameterHighlight textFieldClonedWorkspaceName;
    private JLabel labelWorkspaceTemplate;
    private JComboBox comboBoxRelativityWorkspaceTemplateIdentifier;
    private JTextPaneWithParameterHighlight textFieldWorkspaceTemplate;
    private JCheckBox checkBoxEnableResourcePool;
    private JComboBox comboBoxRelativityResourcePoolIdentifierType;
    private JTextPaneWithParameterHighlight textFieldResourcePool;
    private JCheckBox checkBoxEnableDatabaseLocation;
    private JComboBox comboBoxRelativityDatabaseLocationIdentifierType;
    private JTextPaneWithParameterHighlight textFieldDatabaseLocation;
    private JCheckBox checkBoxEnableDefaultFileRepository;
    private JComboBox comboBoxDefaultFileRepositoryIdentifierType;
    private JTextPaneWithParameterHighlight textFieldDefaultFileRepository;
    private JCheckBox checkBoxEnableDefaultCacheLocation;
    private JComboBox comboBoxDefaultCacheLocationIdentifierType;
    private JTextPaneWithParameterHighlight textFieldDefaultCacheLocation;
    private JCheckBox checkBoxEnableStatus;
    private JComboBox comboBoxWorkspaceStatusIdentifierType;
    private JTextPaneWithParameterHighlight textFieldWorkspaceStatus;
    private JCheckBox checkBoxEnableSqlFullTextLanguage;
    private JComboBox comboBoxSqlFullTextLanguage;
    private JTextPaneWithParameterHighlight textFieldSqlFullTextLanguage;
    private JPanel panel1;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panel2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
}
