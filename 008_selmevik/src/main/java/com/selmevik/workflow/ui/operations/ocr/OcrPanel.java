/*
 * Provides a Swing editor for the settings of one OcrOperation, including scope query, profile
 * choice, language selection, image handling, caching, timeout, failed-item tagging and work
 * splitting. The constructor builds and wires every widget in initComponents, fills the enum combo
 * boxes, then calls updateUi to copy each operation field into its widget. After that, each
 * widget's handler writes its value back into the operation. It does so only when the inherited
 * suspended flag is clear, a workflowDesignerForm is attached and the value really differs. A
 * write marks the operation modified since the workflow was saved and asks the designer form to
 * refresh that operation's list entry. Enabled states are derived from the operation's stored
 * flags, so turning on useOcrProfile greys out the individual OCR settings.
 */
package com.selmevik.workflow.ui.operations.ocr;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.OcrOperation;
import com.selmevik.workflow.core.execution.options.ocr.Quality;
import com.selmevik.workflow.core.execution.options.ocr.Rotation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.FilterableCheckBoxComboBox;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import nuix.profile.OcrProfileStore;

/**
 * Editor bound for its whole life to the one OcrOperation passed in; every widget mirrors one
 * field of that operation, and the handlers read and write those fields directly on that same
 * object.
 */
public class OcrPanel extends OperationEditorPanel {
    /**
     * Set in the static initializer at the end of the class; used for profile-store failures and
     * split spinner conversion warnings.
     */
    private static final LoggerWrapper LOGGER;
    /**
     * Supplies the folder chooser's title and button text from the WorkflowText set, while
     * initComponents takes widget labels from a separate ResourceBundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Read by updateUi and written by every handler; its string fields (scope, failedItemTagName,
     * customCacheDirectory, ocrProfileName) must be non-null, because handlers call equals or
     * length on them.
     */
    private OcrOperation operation;
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JCheckBox checkBoxOcrProfile;
    private JComboBox comboBoxOcrProfileName;
    private JCheckBox checkBoxDifferentiateProfile;
    private JLabel labelTextModifications;
    private JRadioButton radioButtonAppend;
    private JRadioButton radioButtonOverwrite;
    private JLabel labelLanguages;
    /**
     * Multi-select language list; its ticked entries are kept in operation.languages as a List of
     * Strings.
     */
    private FilterableCheckBoxComboBox comboBoxLanguages;
    private JLabel labelImageProprocessing;
    private JCheckBox checkBoxDeskew;
    private JLabel labelImageRotation;
    private JComboBox comboBoxImageRotation;
    private JLabel labelOptimisation;
    private JComboBox comboBoxQuality;
    private JLabel labelUpdateDuplicate;
    private JCheckBox checkBoxUpdateDuplicates;
    private JLabel labelClearCache;
    private JCheckBox checkBoxClearCache;
    private JLabel labelUseCustomCache;
    private JPanel panel1;
    private JTextPaneWithParameterHighlight textFieldCustomCacheDirectory;
    private JButton buttonBrowse;
    private JLabel labelSetTimeout;
    private JPanel panel2;
    private JSpinner spinnerTimeout;
    private JLabel labelMinutes;
    private JLabel labelUpdatePDF;
    private JCheckBox checkBoxUpdatePdf;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;

    /**
     * Order matters: initComponents must create the widgets before the enum models and document
     * listeners are attached, and updateUi runs last so the first state shown is the operation's,
     * replacing defaults such as the scope query typed into initComponents.
     */
    public OcrPanel(OcrOperation operation) {
        this.operation = operation;
        this.initComponents();

        // The combo boxes hold the enum constants themselves, which is what makes the casts to
        // Rotation and Quality in their handlers hold.
        this.comboBoxImageRotation.setModel(new DefaultComboBoxModel(Rotation.values()));
        this.comboBoxQuality.setModel(new DefaultComboBoxModel(Quality.values()));

        // The parameter-highlight text panes are not action sources, so text changes are routed
        // through JTextComponentChangeListener to the matching handler, which ignores any change
        // that leaves the text equal to the stored value.
        JTextComponentChangeListener.addChangeListener(this.textFieldTagFailedItemsName, (e) -> {
            this.textFieldTagFailedItemsNameChanged();
        });
        JTextComponentChangeListener.addChangeListener(this.textFieldScope, (e) -> {
            this.textFieldScopeChanged();
        });
        JTextComponentChangeListener.addChangeListener(this.textFieldCustomCacheDirectory, (e) -> {
            this.textFieldCustomCacheDirectoryScopeChanged();
        });

        // Commit the timeout spinner value on every valid edit
        ((DefaultFormatter)((JFormattedTextField)this.spinnerTimeout.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        // Runs once every listener is attached; the handlers' difference checks keep this from
        // marking the operation modified when a widget reports back the value it was just given.
        updateUi();
    }

    /**
     * Pushes every stored setting into its widget and recomputes enabled states; it writes nothing
     * into the operation itself and can be called again whenever the operation changes from
     * outside the panel.
     */
    @Override
    public void updateUi() {
        // Must come before comboBoxOcrProfileName.setSelectedItem below, because that call only
        // works for a name already present in the freshly built model.
        updateOcrProfiles();

        this.textFieldTagFailedItemsName.setText(this.operation.failedItemTagName);
        this.textFieldScope.setText(this.operation.scope);
        // Both buttons are set from replaceText: false selects Append, true selects Overwrite,
        // matching the shared radio handler, which reads only Overwrite.
        this.radioButtonAppend.setSelected(!this.operation.replaceText);
        this.radioButtonOverwrite.setSelected(this.operation.replaceText);
        // Stored language names are passed back as an array so the matching entries are shown
        // ticked.
        this.comboBoxLanguages.setSelectedObjects(this.operation.languages.toArray());
        this.checkBoxDeskew.setSelected(this.operation.deskew);
        this.comboBoxImageRotation.setSelectedItem(this.operation.rotation);
        this.comboBoxQuality.setSelectedItem(this.operation.quality);
        this.checkBoxUpdateDuplicates.setSelected(this.operation.updateDuplicateItems);
        this.checkBoxClearCache.setSelected(this.operation.clearCacheOnCompletion);
        this.textFieldCustomCacheDirectory.setText(this.operation.customCacheDirectory);
        this.spinnerTimeout.setValue(this.operation.timeoutMinutes);
        this.checkBoxUpdatePdf.setSelected(this.operation.updatePdf);
        this.checkBoxTagFailedItems.setSelected(this.operation.tagFailedItems);
        this.checkBoxUntagItemsExportedSuccessfully.setSelected(this.operation.untagSuccessfulItems);
        // These four enables follow the stored tagFailedItems flag;
        // checkBoxTagFailedItemsActionPerformed repeats the same four, so a control added to one
        // list belongs in the other too.
        this.textFieldTagFailedItemsName.setEnabled(this.operation.tagFailedItems);
        this.labelQueryFailedItems.setEnabled(this.operation.tagFailedItems);
        this.textFieldQueryFailedItems.setEnabled(this.operation.tagFailedItems);
        this.checkBoxUntagItemsExportedSuccessfully.setEnabled(this.operation.tagFailedItems);
        this.checkBoxOcrProfile.setSelected(this.operation.useOcrProfile);
        // A non-editable JComboBox ignores setSelectedItem for an item its model lacks;
        // updateOcrProfiles has already added the saved name, so it can be selected here.
        this.comboBoxOcrProfileName.setSelectedItem(this.operation.ocrProfileName);
        this.checkBoxDifferentiateProfile.setSelected(this.operation.differentiateProfile);
        this.checkBoxSplit.setSelected(this.operation.splitWork);
        this.spinnerSplit.setValue(this.operation.splitWorkAt);
        // Split spinner and label follow the stored splitWork flag, the same rule
        // checkBoxSplitActionPerformed applies.
        this.spinnerSplit.setEnabled(this.operation.splitWork);
        this.labelSplitItems.setEnabled(this.operation.splitWork);
        // Runs last so the profile-dependent enables reflect the useOcrProfile value just shown in
        // its check box.
        updateEnabled();
    }

    /**
     * Rebuilds the profile list from the execution context's OCR profile store on each call,
     * making sure a non-empty saved profile name is listed and selected; the finished model
     * replaces the combo box's model in one step, so the combo never holds a half-filled list.
     */
    public void updateOcrProfiles() {
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        List<String> ocrProfileNames = new ArrayList();

        // Any failure reaching the store, including a Throwable, is logged as a warning and leaves
        // the list without store names, so the panel still opens with at least the saved name.
        try {
            ExecutionContext executionContext = this.operation.getExecutionContext();
            OcrProfileStore ocrProfileStore = executionContext.nuixUtilities.getOcrProfileStore();
            ocrProfileNames.addAll(ocrProfileStore.getProfileNames());
        } catch (Throwable t) {
            LOGGER.warn("Cannot get OCR profile from store", t);
        }

        // A non-empty saved name that the store does not report is appended so it stays visible
        // and selectable; for example, store names Fast and Accurate with saved name Legacy give
        // three entries. An empty saved name adds nothing.
        if (this.operation.ocrProfileName.length() > 0 && !ocrProfileNames.contains(this.operation.ocrProfileName)) {
            ocrProfileNames.add(this.operation.ocrProfileName);
        }

        // Names are put in order by CaseInsensitiveComparator before being added, so the model
        // lists them in that sorted order.
        Collections.sort(ocrProfileNames, new CaseInsensitiveComparator());
        Iterator<String> profileNameIterator = ocrProfileNames.iterator();

        // Adds each sorted name to the new model; the first one added becomes the model's
        // selection automatically.
        while(profileNameIterator.hasNext()) {
            String profileName = profileNameIterator.next();
            comboBoxModel.addElement(profileName);
        }

        // DefaultComboBoxModel.addElement selects the first element added when nothing is
        // selected, so the selection is overridden here: the saved name, or null when it is empty,
        // so that no profile appears chosen.
        comboBoxModel.setSelectedItem(this.operation.ocrProfileName.length() > 0 ? this.operation.ocrProfileName : null);

        this.comboBoxOcrProfileName.setModel(comboBoxModel);
    }

    /**
     * Enables the profile combo box and the differentiate check box only when useOcrProfile is
     * set, and the individual OCR settings (text modification, languages, preprocessing, rotation,
     * quality, duplicates, cache, timeout and PDF update) only when it is not. It reads the
     * operation's flag, not the check box, and leaves the scope, tagging and split controls to
     * their own rules.
     */
    private void updateEnabled() {
        this.comboBoxOcrProfileName.setEnabled(this.operation.useOcrProfile);
        this.checkBoxDifferentiateProfile.setEnabled(this.operation.useOcrProfile);
        this.labelClearCache.setEnabled(!this.operation.useOcrProfile);
        this.labelImageProprocessing.setEnabled(!this.operation.useOcrProfile);
        this.labelImageRotation.setEnabled(!this.operation.useOcrProfile);
        this.labelLanguages.setEnabled(!this.operation.useOcrProfile);
        this.labelMinutes.setEnabled(!this.operation.useOcrProfile);
        this.labelOptimisation.setEnabled(!this.operation.useOcrProfile);
        this.labelSetTimeout.setEnabled(!this.operation.useOcrProfile);
        this.labelTextModifications.setEnabled(!this.operation.useOcrProfile);
        this.labelUpdateDuplicate.setEnabled(!this.operation.useOcrProfile);
        this.labelUpdatePDF.setEnabled(!this.operation.useOcrProfile);
        this.labelUseCustomCache.setEnabled(!this.operation.useOcrProfile);
        this.radioButtonAppend.setEnabled(!this.operation.useOcrProfile);
        this.radioButtonOverwrite.setEnabled(!this.operation.useOcrProfile);
        this.comboBoxImageRotation.setEnabled(!this.operation.useOcrProfile);
        this.comboBoxLanguages.setEnabled(!this.operation.useOcrProfile);
        this.comboBoxQuality.setEnabled(!this.operation.useOcrProfile);
        this.checkBoxClearCache.setEnabled(!this.operation.useOcrProfile);
        this.checkBoxDeskew.setEnabled(!this.operation.useOcrProfile);
        this.checkBoxUpdateDuplicates.setEnabled(!this.operation.useOcrProfile);
        this.checkBoxUpdatePdf.setEnabled(!this.operation.useOcrProfile);
        this.buttonBrowse.setEnabled(!this.operation.useOcrProfile);
        this.textFieldCustomCacheDirectory.setEnabled(!this.operation.useOcrProfile);
        this.spinnerTimeout.setEnabled(!this.operation.useOcrProfile);
    }

    /**
     * Like every handler here, it writes only when suspended is clear, workflowDesignerForm is
     * non-null and the widget differs from the stored field; a write sets
     * modifiedSinceWorkflowSaved and has the form refresh this operation in its list. The enables
     * below run on every call and use the stored flag, so when the write is skipped they keep
     * matching the operation rather than the check box.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.tagFailedItems != this.checkBoxTagFailedItems.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.tagFailedItems = this.checkBoxTagFailedItems.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        this.textFieldTagFailedItemsName.setEnabled(this.operation.tagFailedItems);
        this.labelQueryFailedItems.setEnabled(this.operation.tagFailedItems);
        this.textFieldQueryFailedItems.setEnabled(this.operation.tagFailedItems);
        this.checkBoxUntagItemsExportedSuccessfully.setEnabled(this.operation.tagFailedItems);
    }

    /**
     * Stores the untag choice in untagSuccessfulItems; the check box is only enabled while
     * tagFailedItems is set.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.untagSuccessfulItems != this.checkBoxUntagItemsExportedSuccessfully.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.untagSuccessfulItems = this.checkBoxUntagItemsExportedSuccessfully.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Package-private and reached through the document listener registered in the constructor; it
     * copies the tag name into failedItemTagName when the text differs.
     */
    void textFieldTagFailedItemsNameChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.failedItemTagName.equals(this.textFieldTagFailedItemsName.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.failedItemTagName = this.textFieldTagFailedItemsName.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Opens a folder chooser starting at the directory currently typed in the field. On approval,
     * the absolute path goes into the text field, and that field's change listener carries it to
     * operation.customCacheDirectory, so this method never writes the operation itself.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(this.textFieldCustomCacheDirectory.getText()));
        // Mode 1 is JFileChooser.DIRECTORIES_ONLY, so only folders can be picked.
        jFileChooser.setFileSelectionMode(1);
        jFileChooser.setDialogTitle(this.iu.getString("OcrPanel.SelectCustomCacheDirectory"));
        int returnVal = jFileChooser.showDialog(this, this.iu.getString("General.Dialogs.Select"));
        // 0 is JFileChooser.APPROVE_OPTION; cancelling or closing the dialog leaves the field and
        // the operation unchanged.
        if (returnVal == 0) {
            File selectedPath = jFileChooser.getSelectedFile();
            this.textFieldCustomCacheDirectory.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Copies the scope query into operation.scope whenever the pane's text differs from it.
     */
    private void textFieldScopeChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.scope.equals(this.textFieldScope.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.scope = this.textFieldScope.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Fires for the cache directory field whether it was edited by hand or filled in by
     * buttonBrowseActionPerformed.
     */
    private void textFieldCustomCacheDirectoryScopeChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.customCacheDirectory.equals(this.textFieldCustomCacheDirectory.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.customCacheDirectory = this.textFieldCustomCacheDirectory.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Shared by both radio buttons. The ButtonGroup built in initComponents allows at most one
     * selection, so Overwrite's state alone decides replaceText: Overwrite selected gives true,
     * Append selected gives false.
     */
    private void radioButtonTextModificationsActionPerformed(ActionEvent e) {
        boolean replaceText = this.radioButtonOverwrite.isSelected();
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.replaceText != replaceText) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.replaceText = replaceText;
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Collects the toString() of each ticked entry, in the order the combo box returns them, into
     * a new list.
     */
    private void comboBoxLanguagesActionPerformed(ActionEvent e) {
        List<String> languages = new ArrayList();
        Object[] selectedObjects = this.comboBoxLanguages.getSelectedObjects();
        int selectedCount = selectedObjects.length;

        for(int i = 0; i < selectedCount; ++i) {
            Object o = selectedObjects[i];
            languages.add(o.toString());
        }

        // Lists are compared as "; "-joined strings, so order counts: ticked English, French
        // against stored French, English gives "English; French" versus "French; English" and
        // counts as a change. The new list replaces the stored one instead of being merged into
        // it.
        String selectedLanguages = String.join("; ", languages);
        String operationSelectedLanguages = String.join("; ", this.operation.languages);
        if (!this.suspended && this.workflowDesignerForm != null && !operationSelectedLanguages.equals(selectedLanguages)) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.languages = languages;
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores the deskew check box in operation.deskew.
     */
    private void checkBoxDeskewActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.deskew != this.checkBoxDeskew.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.deskew = this.checkBoxDeskew.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores the duplicate-update check box in updateDuplicateItems.
     */
    private void checkBoxUpdateDuplicatesActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.updateDuplicateItems != this.checkBoxUpdateDuplicates.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.updateDuplicateItems = this.checkBoxUpdateDuplicates.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores the clear-cache check box in clearCacheOnCompletion.
     */
    private void checkBoxClearCacheActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.clearCacheOnCompletion != this.checkBoxClearCache.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.clearCacheOnCompletion = this.checkBoxClearCache.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores the PDF-update check box in updatePdf.
     */
    private void checkBoxUpdatePdfActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.updatePdf != this.checkBoxUpdatePdf.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.updatePdf = this.checkBoxUpdatePdf.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * The stored rotation must be non-null for equals; the cast holds because the model contains
     * only Rotation constants.
     */
    private void comboBoxImageRotationActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.rotation.equals(this.comboBoxImageRotation.getSelectedItem())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.rotation = (Rotation)this.comboBoxImageRotation.getSelectedItem();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * The stored quality must be non-null for equals; the cast holds because the model contains
     * only Quality constants.
     */
    private void comboBoxQualityActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.quality.equals(this.comboBoxQuality.getSelectedItem())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.quality = (Quality)this.comboBoxQuality.getSelectedItem();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * The timeout editor commits on each valid keystroke, so typing 15 into a cleared editor
     * stores 1 and then 15, each time marking the operation modified and refreshing its list
     * entry. The spinner's default number model yields Integer values, which the cast relies on.
     */
    private void spinnerTimeoutStateChanged(ChangeEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.timeoutMinutes != ((Integer)this.spinnerTimeout.getValue()).intValue()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.timeoutMinutes = (Integer)this.spinnerTimeout.getValue();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores useOcrProfile, then updateEnabled switches between profile controls and individual
     * settings based on the stored flag.
     */
    private void checkBoxOcrProfileActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.useOcrProfile != this.checkBoxOcrProfile.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.useOcrProfile = this.checkBoxOcrProfile.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        this.updateEnabled();
    }

    /**
     * Stores the selected item's toString() as ocrProfileName; the selected item must be non-null
     * whenever the guard's other conditions hold.
     */
    private void comboBoxOcrProfileNameActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.ocrProfileName.equals(this.comboBoxOcrProfileName.getSelectedItem().toString())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.ocrProfileName = this.comboBoxOcrProfileName.getSelectedItem().toString();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

    }

    /**
     * Stores splitWork, then enables the split spinner and its label from the stored flag, as
     * updateUi does.
     */
    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.splitWork != this.checkBoxSplit.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.splitWork = this.checkBoxSplit.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        this.spinnerSplit.setEnabled(this.operation.splitWork);
        this.labelSplitItems.setEnabled(this.operation.splitWork);
    }

    /**
     * The spinner model has minimum 1 and no maximum, so splitWorkAt receives an integer of at
     * least 1; a NumberFormatException is logged as a warning and the stored value is kept.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (Integer)this.spinnerSplit.getValue();
            if (!this.suspended && this.workflowDesignerForm != null && this.operation.splitWorkAt != spinnerValue) {
                this.operation.modifiedSinceWorkflowSaved = true;
                this.operation.splitWorkAt = spinnerValue;
                this.workflowDesignerForm.updateOperationListView(this.operation);
            }
        } catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + this.spinnerSplit.getValue() + " to int", ex);
        }

    }

    /**
     * Stores differentiateProfile, then recomputes enables from the stored useOcrProfile flag,
     * which this check box does not change.
     */
    private void checkBoxDifferentiateProfileActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.differentiateProfile != this.checkBoxDifferentiateProfile.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.differentiateProfile = this.checkBoxDifferentiateProfile.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        this.updateEnabled();
    }

    /**
     * Creates every widget, sets its text from the WorkflowUiText bundle, hooks each one to its
     * handler and places it on a FormLayout grid. It is called once from the constructor, and no
     * other method may touch these fields before it has run.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        this.labelScope = new JLabel();
        this.textFieldScope = new JTextPaneWithParameterHighlight();
        this.checkBoxOcrProfile = new JCheckBox();
        this.comboBoxOcrProfileName = new JComboBox();
        this.checkBoxDifferentiateProfile = new JCheckBox();
        this.labelTextModifications = new JLabel();
        this.radioButtonAppend = new JRadioButton();
        this.radioButtonOverwrite = new JRadioButton();
        this.labelLanguages = new JLabel();
        this.comboBoxLanguages = new FilterableCheckBoxComboBox();
        this.labelImageProprocessing = new JLabel();
        this.checkBoxDeskew = new JCheckBox();
        this.labelImageRotation = new JLabel();
        this.comboBoxImageRotation = new JComboBox();
        this.labelOptimisation = new JLabel();
        this.comboBoxQuality = new JComboBox();
        this.labelUpdateDuplicate = new JLabel();
        this.checkBoxUpdateDuplicates = new JCheckBox();
        this.labelClearCache = new JLabel();
        this.checkBoxClearCache = new JCheckBox();
        this.labelUseCustomCache = new JLabel();
        this.panel1 = new JPanel();
        this.textFieldCustomCacheDirectory = new JTextPaneWithParameterHighlight();
        this.buttonBrowse = new JButton();
        this.labelSetTimeout = new JLabel();
        this.panel2 = new JPanel();
        this.spinnerTimeout = new JSpinner();
        this.labelMinutes = new JLabel();
        this.labelUpdatePDF = new JLabel();
        this.checkBoxUpdatePdf = new JCheckBox();
        this.checkBoxTagFailedItems = new JCheckBox();
        this.textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        this.checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        this.checkBoxSplit = new JCheckBox();
        this.panelQuery2 = new JPanel();
        this.spinnerSplit = new JSpinner();
        this.labelSplitItems = new JLabel();
        this.panelQuery3 = new JPanel();
        this.labelQueryFailedItems = new JLabel();
        this.textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();
        // Columns: 1 labels, 3 growing content, 5 and 7 extra, with gaps at 2, 4 and 6, so a width
        // of 5 from column 3 covers 3 through 7. Rows number 36: 1–6 alternate content and gap, 7
        // and 8 have no gap so the radio buttons stack, 9–18 alternate gap and content, 19 is a
        // narrow gap, 20–31 alternate content and gap, 32 is an 18dlu spacer, and 33–36 alternate
        // gap and content.
        this.setLayout(new FormLayout("default, $lcgap, left:default:grow, 2*($lcgap, default)", "3*(default, $lgap), 2*(default), 5*($lgap, default), $nlgap, 6*(default, $lgap), 18dlu, 2*($lgap, default)"));
        this.labelScope.setText(bundle.getString("OcrPanel.labelScope.text"));
        this.add(this.labelScope, CC.xy(1, 1));
        // Default query shown only until updateUi replaces it with operation.scope.
        this.textFieldScope.setText("mime-type:application/pdf AND NOT content:*");
        this.add(this.textFieldScope, CC.xywh(3, 1, 5, 1));
        this.checkBoxOcrProfile.setText(bundle.getString("OcrPanel.checkBoxOcrProfile.text"));
        this.checkBoxOcrProfile.addActionListener((e) -> {
            this.checkBoxOcrProfileActionPerformed(e);
        });
        this.add(this.checkBoxOcrProfile, CC.xy(1, 3));
        this.comboBoxOcrProfileName.addActionListener((e) -> {
            this.comboBoxOcrProfileNameActionPerformed(e);
        });
        this.add(this.comboBoxOcrProfileName, CC.xy(3, 3));
        this.checkBoxDifferentiateProfile.setText("Differentiate profile");
        this.checkBoxDifferentiateProfile.addActionListener((e) -> {
            this.checkBoxDifferentiateProfileActionPerformed(e);
        });
        this.add(this.checkBoxDifferentiateProfile, CC.xy(1, 5));
        this.labelTextModifications.setText(bundle.getString("OcrPanel.labelTextModifications.text"));
        this.add(this.labelTextModifications, CC.xy(1, 7));
        this.radioButtonAppend.setText(bundle.getString("OcrPanel.radioButtonAppend.text"));
        this.radioButtonAppend.addActionListener((e) -> {
            this.radioButtonTextModificationsActionPerformed(e);
        });
        this.add(this.radioButtonAppend, CC.xy(3, 7));
        this.radioButtonOverwrite.setText(bundle.getString("OcrPanel.radioButtonOverwrite.text"));
        this.radioButtonOverwrite.addActionListener((e) -> {
            this.radioButtonTextModificationsActionPerformed(e);
        });
        this.add(this.radioButtonOverwrite, CC.xy(3, 8));
        this.labelLanguages.setText(bundle.getString("OcrPanel.labelLanguages.text"));
        this.add(this.labelLanguages, CC.xy(1, 10));
        // Entries are plain Strings, so the languages handler's toString() stores exactly these
        // names in operation.languages, and updateUi hands the same names back.
        this.comboBoxLanguages.setModel(new DefaultComboBoxModel(new String[]{"Abkhaz", "Adyghe", "Afrikaans", "Agul", "Albanian", "Altaic", "Arabic", "ArmenianEastern", "ArmenianGrabar", "ArmenianWestern", "Awar", "Aymara", "AzeriCyrillic", "AzeriLatin", "Bashkir", "Basque", "Belarusian", "Bemba", "Blackfoot", "Breton", "Bugotu", "Bulgarian", "Buryat", "Catalan", "Chamorro", "Chechen", "ChinesePRC", "ChineseTaiwan", "Chukcha", "Chuvash", "Corsican", "CrimeanTatar", "Croatian", "Crow", "Czech", "Danish", "Dargwa", "Dungan", "Dutch", "DutchBelgian", "English", "EskimoCyrillic", "EskimoLatin", "Esperanto", "Estonian", "Even", "Evenki", "Faeroese", "Fijian", "Finnish", "French", "Frisian", "Friulian", "GaelicScottish", "Gagauz", "Galician", "Ganda", "German", "GermanLuxembourg", "GermanNewSpelling", "Greek", "Guarani", "Hani", "Hausa", "Hawaiian", "Hebrew", "Hungarian", "Icelandic", "Ido", "Indonesian", "Ingush", "Interlingua", "Irish", "Italian", "Japanese", "Kabardian", "Kalmyk", "KarachayBalkar", "Karakalpak", "Kasub", "Kawa", "Kazakh", "Khakas", "Khanty", "Kikuyu", "Kirgiz", "Kongo", "Korean", "Koryak", "Kpelle", "Kumyk", "Kurdish", "Lak", "Lappish", "Latin", "Latvian", "LatvianGothic", "Lezgin", "Lithuanian", "Luba", "Macedonian", "Malagasy", "Malay", "Malinke", "Maltese", "Mansi", "Maori", "Mari", "Maya", "Miao", "Minankabaw", "Mohawk", "Mongol", "Mordvin", "Nahuatl", "Nenets", "Nivkh", "Nogay", "Norwegian", "NorwegianBokmal", "NorwegianNynorsk", "Nyanja", "Occidental", "Ojibway", "Ossetic", "Papiamento", "PidginEnglish", "Polish", "PortugueseBrazilian", "PortugueseStandard", "Provencal", "Quechua", "RhaetoRomanic", "Romanian", "RomanianMoldavia", "Romany", "Ruanda", "Rundi", "Russian", "RussianOldSpelling", "RussianWithAccent", "Samoan", "Selkup", "SerbianCyrillic", "SerbianLatin", "Shona", "Sioux", "Slovak", "Slovenian", "Somali", "Sorbian", "Sotho", "Spanish", "Sunda", "Swahili", "Swazi", "Swedish", "Tabassaran", "Tagalog", "Tahitian", "Tajik", "Tatar", "Thai", "Tinpo", "Tongan", "Tswana", "Tun", "Turkish", "Turkmen", "TurkmenLatin", "Tuvin", "Udmurt", "UighurCyrillic", "UighurLatin", "Ukrainian", "UzbekCyrillic", "UzbekLatin", "Vietnamese", "Visayan", "Welsh", "Wolof", "Xhosa", "Yakut", "Yiddish", "Zapotec", "Zulu"}));
        this.comboBoxLanguages.addActionListener((e) -> {
            this.comboBoxLanguagesActionPerformed(e);
        });
        this.add(this.comboBoxLanguages, CC.xywh(3, 10, 5, 1));
        this.labelImageProprocessing.setText(bundle.getString("OcrPanel.labelImageProprocessing.text"));
        this.add(this.labelImageProprocessing, CC.xy(1, 12));
        this.checkBoxDeskew.setText(bundle.getString("OcrPanel.checkBoxDeskew.text"));
        this.checkBoxDeskew.addActionListener((e) -> {
            this.checkBoxDeskewActionPerformed(e);
        });
        this.add(this.checkBoxDeskew, CC.xy(3, 12));
        this.labelImageRotation.setText(bundle.getString("OcrPanel.labelImageRotation.text"));
        this.add(this.labelImageRotation, CC.xy(1, 14));
        this.comboBoxImageRotation.addActionListener((e) -> {
            this.comboBoxImageRotationActionPerformed(e);
        });
        this.add(this.comboBoxImageRotation, CC.xy(3, 14));
        this.labelOptimisation.setText(bundle.getString("OcrPanel.labelOptimisation.text"));
        this.add(this.labelOptimisation, CC.xy(1, 16));
        this.comboBoxQuality.addActionListener((e) -> {
            this.comboBoxQualityActionPerformed(e);
        });
        this.add(this.comboBoxQuality, CC.xy(3, 16));
        this.labelUpdateDuplicate.setText(bundle.getString("OcrPanel.labelUpdateDuplicate.text"));
        this.add(this.labelUpdateDuplicate, CC.xy(1, 18));
        this.checkBoxUpdateDuplicates.addActionListener((e) -> {
            this.checkBoxUpdateDuplicatesActionPerformed(e);
        });
        this.add(this.checkBoxUpdateDuplicates, CC.xy(3, 18));
        this.labelClearCache.setText(bundle.getString("OcrPanel.labelClearCache.text"));
        this.add(this.labelClearCache, CC.xy(1, 20));
        this.checkBoxClearCache.addActionListener((e) -> {
            this.checkBoxClearCacheActionPerformed(e);
        });
        this.add(this.checkBoxClearCache, CC.xy(3, 20));
        this.labelUseCustomCache.setText(bundle.getString("OcrPanel.labelUseCustomCache.text"));
        this.add(this.labelUseCustomCache, CC.xy(1, 22));
        // Cache row: the path field takes the spare width and the Browse button keeps its natural
        // size beside it.
        this.panel1.setLayout(new FormLayout("default:grow, $lcgap, default", "default"));
        this.panel1.add(this.textFieldCustomCacheDirectory, CC.xy(1, 1));
        this.buttonBrowse.setText(bundle.getString("OcrPanel.buttonBrowse.text"));
        this.buttonBrowse.addActionListener((e) -> {
            this.buttonBrowseActionPerformed(e);
        });
        this.panel1.add(this.buttonBrowse, CC.xy(3, 1));
        this.add(this.panel1, CC.xywh(3, 22, 5, 1));
        this.labelSetTimeout.setText(bundle.getString("OcrPanel.labelSetTimeout.text"));
        this.add(this.labelSetTimeout, CC.xy(1, 24));
        // The timeout spinner is fixed at 40dlu with the minutes label after it; no model is set,
        // so JSpinner's default unbounded integer model applies.
        this.panel2.setLayout(new FormLayout("40dlu, $lcgap, default", "default"));
        this.spinnerTimeout.addChangeListener((e) -> {
            this.spinnerTimeoutStateChanged(e);
        });
        this.panel2.add(this.spinnerTimeout, CC.xy(1, 1));
        this.labelMinutes.setText(bundle.getString("OcrPanel.labelMinutes.text"));
        this.panel2.add(this.labelMinutes, CC.xy(3, 1));
        this.add(this.panel2, CC.xy(3, 24));
        this.labelUpdatePDF.setText(bundle.getString("OcrPanel.labelUpdatePDF.text"));
        this.add(this.labelUpdatePDF, CC.xy(1, 26));
        this.checkBoxUpdatePdf.addActionListener((e) -> {
            this.checkBoxUpdatePdfActionPerformed(e);
        });
        this.add(this.checkBoxUpdatePdf, CC.xy(3, 26));
        this.checkBoxTagFailedItems.setText(bundle.getString("OcrPanel.checkBoxTagFailedItems.text"));
        this.checkBoxTagFailedItems.addActionListener((e) -> {
            this.checkBoxTagFailedItemsActionPerformed(e);
        });
        this.add(this.checkBoxTagFailedItems, CC.xy(1, 28));
        // Spans columns 3 to 5, leaving column 7 on row 28 for the untag check box.
        this.add(this.textFieldTagFailedItemsName, CC.xywh(3, 28, 3, 1));
        this.checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("OcrPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        this.checkBoxUntagItemsExportedSuccessfully.addActionListener((e) -> {
            this.checkBoxUntagItemsExportedSuccessfullyActionPerformed(e);
        });
        this.add(this.checkBoxUntagItemsExportedSuccessfully, CC.xy(7, 28));
        this.checkBoxSplit.setText(bundle.getString("OcrPanel.checkBoxSplit.text"));
        this.checkBoxSplit.addActionListener((e) -> {
            this.checkBoxSplitActionPerformed(e);
        });
        this.add(this.checkBoxSplit, CC.xy(1, 30));
        this.panelQuery2.setLayout(new FormLayout("50dlu, $lcgap, default, $ugap, default", "default"));
        // Starts at 100000, minimum 1, no maximum (null), step 1.
        this.spinnerSplit.setModel(new SpinnerNumberModel(Integer.valueOf(100000), Integer.valueOf(1), null, Integer.valueOf(1)));
        this.spinnerSplit.addChangeListener((e) -> {
            this.spinnerSplitStateChanged(e);
        });
        this.panelQuery2.add(this.spinnerSplit, CC.xy(1, 1));
        this.labelSplitItems.setText(bundle.getString("OcrPanel.labelSplitItems.text"));
        this.panelQuery2.add(this.labelSplitItems, CC.xy(3, 1));
        this.add(this.panelQuery2, CC.xywh(3, 30, 5, 1));
        this.panelQuery3.setLayout(new FormLayout("default, $lcgap, default:grow, $lcgap, default", "default"));
        this.labelQueryFailedItems.setText(bundle.getString("OcrPanel.labelQueryFailedItems.text"));
        this.panelQuery3.add(this.labelQueryFailedItems, CC.xy(1, 1));
        // Fixed, read-only, borderless query text; it is enabled only while tagFailedItems is set.
        this.textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
        this.textFieldQueryFailedItems.setEditable(false);
        this.textFieldQueryFailedItems.setBorder(null);
        // OR-ing 1, which is Font.BOLD, into the current style makes the text bold while keeping
        // any italic already present.
        this.textFieldQueryFailedItems.setFont(this.textFieldQueryFailedItems.getFont().deriveFont(this.textFieldQueryFailedItems.getFont().getStyle() | 1));
        this.panelQuery3.add(this.textFieldQueryFailedItems, CC.xy(3, 1));
        // Spans all seven columns on row 34, below the 18dlu spacer row.
        this.add(this.panelQuery3, CC.xywh(1, 34, 7, 1));
        // Grouping makes selecting one radio button clear the other; the shared radio handler
        // depends on this to derive replaceText from Overwrite alone.
        ButtonGroup buttonGroupTextModifications = new ButtonGroup();
        buttonGroupTextModifications.add(this.radioButtonAppend);
        buttonGroupTextModifications.add(this.radioButtonOverwrite);
    }

    static {
        // Initialises LOGGER when the class loads, before any instance can log through it.
        LOGGER = LogManagerUtils.getLogger(OcrPanel.class);
    }
}
