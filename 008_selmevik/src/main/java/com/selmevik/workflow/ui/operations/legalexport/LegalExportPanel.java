/*
 * Edits the settings of one LegalExportOperation through a Swing form. initComponents builds and
 * lays out the widgets and wires each one to a handler; the constructor then installs enum-backed
 * combo models and text change listeners; updateUi copies the operation's fields into the widgets.
 * Every handler follows the same route back. Unless the inherited suspended flag is set or no
 * designer form is attached, it compares the widget's value with the operation's field, and only
 * on a difference writes it, sets modifiedSinceWorkflowSaved and asks the designer form to refresh
 * the operation's list entry. The operation is the shared state, and enabled states are recomputed
 * from its flags rather than from the widgets. Some controls are coupled: split and export mode
 * constrain each other, the export type picks which settings sub-panel is shown, and the mail and
 * scheme checkboxes enable their combo boxes.
 */
package com.selmevik.workflow.ui.operations.legalexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.LegalExportOperation;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.legalexport.ExportMode;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Panel with the UI for the legal export operation
 */
public class LegalExportPanel extends OperationEditorPanel {
  
  /**
   * Shared logger for the warnings about profile loading, profile selection and spinner input, and
   * for the info line that records the execution context each time the profile list is reloaded.
   */
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalExportPanel.class);
  
  /**
   * Supplies the browse dialog titles, the Select button caption and the file-filter descriptions;
   * the static labels come instead from the WorkflowUiText bundle read in initComponents.
   */
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
  /**
   * The operation being edited. Handlers read and write its public fields directly, so the widgets
   * only mirror it and every edit that should persist has to land here.
   */
  private LegalExportOperation operation;
  
  /**
   * Widgets must exist before anything touches them, so initComponents runs first. Models and
   * listeners that depend on those widgets are attached next, and updateUi runs last so the form
   * shows the operation's values instead of the literal defaults typed into initComponents.
   */
  public LegalExportPanel(LegalExportOperation operation) {
    this.operation = operation;
    initComponents();
    // Replaces the string list set in initComponents with the LegalExportType constants, so
    // getSelectedItem returns an enum that comboBoxExportTypeActionPerformed can cast and compare
    // by reference. The other three combos get their enum models the same way.
    comboBoxExportType.setModel(new DefaultComboBoxModel<>(LegalExportType.values()));
    comboBoxMailType.setModel(new DefaultComboBoxModel<>(MailType.values()));
    comboBoxExportScheme.setModel(new DefaultComboBoxModel<>(ExportScheme.values()));
    comboBoxExportMode.setModel(new DefaultComboBoxModel<>(ExportMode.values()));
    // Each text field is hooked to its own handler through JTextComponentChangeListener. The
    // handlers compare against the stored value, so a call that does not change the text writes
    // nothing back to the operation.
    JTextComponentChangeListener.addChangeListener(textFieldProductionSetName, e -> textFieldProductionSetNameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());
    JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());
    JTextComponentChangeListener.addChangeListener(textFieldImagingProfile, e -> textFieldImagingProfileChanged());
    JTextComponentChangeListener.addChangeListener(textFieldProductionProfile, e -> textFieldProductionProfileChanged());
    JTextComponentChangeListener.addChangeListener(textFieldMetadataMappingFile, e -> textFieldMetadataMappingFileChanged());
    JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
    JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile, e -> textFieldRelativityMappingFileChanged());
    
    //commit the split value on every valid edit
    JComponent comp = spinnerSplit.getEditor();
    // Relies on the spinner using its default editor, whose first child is a JFormattedTextField.
    // JSpinner.setModel installs a fresh default editor, so calling setModel again after this
    // point would lose the commit setting made below.
    JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
    DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
    // Without this, typed digits reach the spinner model only on Enter or focus loss, so
    // spinnerSplitStateChanged would not see them while typing. With it, each edit that parses as
    // a value inside the model's range is committed at once.
    formatter.setCommitsOnValidEdit(true);
    updateUi();
  }
  
  /**
   * A change is written only when the field text differs from the stored scope, so setting
   * identical text leaves modifiedSinceWorkflowSaved untouched. The list view is refreshed because
   * the designer form may show the scope in the operation's entry.
   */
  private void textFieldScopeChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.scope = textFieldScope.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Rebuilds the metadata profile combo from scratch on each call, asking NuixUtils for the
   * profile names visible through the operation's execution context. updateUi calls it first, so
   * the combo's contents always reflect the system at the time of the last refresh.
   */
  public void updateMetadataProfiles() {
    try {
      DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
      List<String> metadataProfilesNames = new ArrayList<>();
      
      ExecutionContext executionContext = operation.getExecutionContext();
      LOGGER.info("Execution context: " + executionContext);
      
      // Reads both the case and the utilities object from the execution context. If the context or
      // the lookup throws, control jumps to the catch below and the combo keeps the model it
      // already had.
      metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
      // Sorts case-insensitively, so names such as "beta", "Alpha" and "Gamma" appear as Alpha,
      // beta, Gamma rather than in plain code-point order, which would put capitals first.
      Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
      for (String metadataProfilesName : metadataProfilesNames) {
        comboBoxModel.addElement(metadataProfilesName);
      }
      // Swapping in the new model drops any profile that updateUi appended earlier because it was
      // absent. updateUi repeats its membership check after every reload for that reason.
      comboBoxMetadataProfile.setModel(comboBoxModel);
    } catch (Exception e) {
      // A failure is only logged. The combo keeps its old entries and operation.metadataProfile is
      // left as it was.
      LOGGER.warn("Cannot update metadata profiles", e);
    }
  }
  
  /**
   * Writes the production set name on every text change. The field is disabled in
   * ANY_PRODUCTION_SET mode by comboBoxExportModeActionPerformed, which stops further typing but
   * keeps the stored name.
   */
  void textFieldProductionSetNameChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.productionSetName.equals(textFieldProductionSetName.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.productionSetName = textFieldProductionSetName.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Writes the failed-items tag name. The field is only enabled while tagFailedItems is on, but
   * the name stays stored when the option is later switched off.
   */
  void textFieldTagFailedItemsNameChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.failedItemTagName = textFieldTagFailedItemsName.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Unlike most text handlers, this one first turns a null stored imaging profile into an empty
   * string so that equals has a receiver.
   */
  void textFieldImagingProfileChanged() {
    if (!suspended && workflowDesignerForm != null) {
      // treat a missing value as empty
      if(operation.imagingProfile == null) {
        operation.imagingProfile = "";
      }
      // Worked cases: stored null with an empty field becomes "", which equals the text, so
      // nothing is flagged or refreshed. Stored null with field "Default" becomes "" and then
      // "Default", and the operation is flagged as modified.
      if(!operation.imagingProfile.equals(textFieldImagingProfile.getText())) {
        operation.modifiedSinceWorkflowSaved = true;
        operation.imagingProfile = textFieldImagingProfile.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }
  
  /**
   * Mirrors the imaging profile handler: a null stored production profile is normalised to ""
   * before the comparison, so an empty field does not mark the workflow as modified.
   */
  void textFieldProductionProfileChanged() {
    if (!suspended && workflowDesignerForm != null) {
      // treat a missing value as empty
      if(operation.productionProfile == null) {
        operation.productionProfile = "";
      }
      // Only a real difference, for example stored "" against typed "Prod", reaches the write, the
      // modified flag and the list refresh.
      if(!operation.productionProfile.equals(textFieldProductionProfile.getText())) {
        operation.modifiedSinceWorkflowSaved = true;
        operation.productionProfile = textFieldProductionProfile.getText();
        workflowDesignerForm.updateOperationListView(operation);
      }
    }
  }
  
  /**
   * Also reached indirectly from buttonBrowseActionPerformed, whose setText on this field fires
   * the same change listener. Typing and browsing therefore take one path into
   * operation.exportFolder.
   */
  void textFieldExportFolderChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.exportFolder.equals(textFieldExportFolder.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFolder = textFieldExportFolder.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Backs the mapping file field in the Ringtail sub-panel. Its listener stays attached while that
   * panel is hidden, and buttonMetadataMappingFileBrowseActionPerformed feeds it the same way
   * typing does.
   */
  void textFieldMetadataMappingFileChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.metadataMappingFile.equals(textFieldMetadataMappingFile.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.metadataMappingFile = textFieldMetadataMappingFile.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Backs the mapping file field in the Relativity sub-panel. updateUi normalises a null stored
   * location to "" before showing it, so this comparison receives a string after the first
   * updateUi.
   */
  void textFieldRelativityMappingFileChanged() {
    if (!suspended && workflowDesignerForm != null && !operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Updates the fields to match the values currently in the operation
   */
  @Override
  public void updateUi() {
    // The profile list is reloaded before anything else, so the membership check further down runs
    // against the profiles available now and not a stale list.
    updateMetadataProfiles();
    
    textFieldScope.setText(operation.scope);
    textFieldProductionSetName.setText(operation.productionSetName);
    textFieldExportFolder.setText(operation.exportFolder);
    textFieldTagFailedItemsName.setText(operation.failedItemTagName);
    textFieldImagingProfile.setText(operation.imagingProfile);
    textFieldProductionProfile.setText(operation.productionProfile);
    textFieldMetadataMappingFile.setText(operation.metadataMappingFile);
    // JCheckBox.setSelected fires item and change events but no ActionEvent. These lines therefore
    // do not reach the checkbox handlers, which listen only for actions.
    checkBoxFileTypeNative.setSelected(operation.exportFileTypeNative);
    checkBoxFileTypeText.setSelected(operation.exportFileTypeText);
    checkBoxFileTypePdf.setSelected(operation.exportFileTypePdf);
    checkBoxFileTypeThumbnail.setSelected(operation.exportFileTypeThumbnail);
    checkBoxFileTypeImage.setSelected(operation.exportFileTypeImage);
    checkBoxFileTypeXhtmlReport.setSelected(operation.exportFileTypeXhtmlReport);
    // treat a missing value as empty
    if(operation.relativityMappingLocation == null) {
      operation.relativityMappingLocation = "";
    }
    // The normalisation above guarantees the Relativity field receives a string, matching what
    // textFieldRelativityMappingFileChanged will compare against.
    textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
    
    try {
      // Linear scan comparing toString values, because the model holds plain profile names.
      // Example: stored "Legal" against the list Default, Legal matches at index 1 and stops the
      // loop, so nothing is appended.
      Boolean currentItemInList = false;
      for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
        if (operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
          currentItemInList = true;
          break;
        }
      }
      if (!currentItemInList) {
        LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
        // For a non-editable JComboBox, setSelectedItem ignores an item that is not in the model.
        // The stored name is appended first so the combo shows and selects it, rather than showing
        // a different profile.
        comboBoxMetadataProfile.addItem(operation.metadataProfile);
      }
      comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
    } catch (Exception e) {
      // Any exception from the scan, the append or the selection is logged here. The later steps
      // of updateUi still run, so the rest of the form is populated either way.
      LOGGER.warn("Cannot set profile selection", e);
    }
    
    // Selecting an item in these combos can fire their action listeners. The handlers find the
    // operation already holds that value and write nothing, but the export-type and export-mode
    // handlers still run their follow-up steps. For a mode other than PRODUCTION_SET or
    // ANY_PRODUCTION_SET, exportSplit is cleared before it is read a few lines below.
    comboBoxExportType.setSelectedItem(operation.legalExportType);
    comboBoxMailType.setSelectedItem(operation.mailType);
    comboBoxExportScheme.setSelectedItem(operation.exportScheme);
    comboBoxExportMode.setSelectedItem(operation.exportMode);
    
    // Only the checkbox ticks are set here. The matching combos are enabled or disabled at the end
    // by updateEnabledExport, which reads the same two flags.
    checkBoxExportScheme.setSelected(operation.exportSchemeEnabled);
    checkBoxConvertMail.setSelected(operation.mailTypeEnabled);
    
    checkBoxSplit.setSelected(operation.exportSplit);
    checkBoxConsolidateParts.setSelected(operation.exportConsolidateSplits);
    // A value equal to the stored one produces no write in spinnerSplitStateChanged. A stored
    // value below 1 falls outside the model's minimum, which JSpinner rejects.
    spinnerSplit.setValue(operation.exportSplitAt);
    // The split-related controls follow the stored flag, the same rule
    // checkBoxSplitActionPerformed applies when the user toggles it.
    spinnerSplit.setEnabled(operation.exportSplit);
    labelSplitItems.setEnabled(operation.exportSplit);
    checkBoxConsolidateParts.setEnabled(operation.exportSplit);
    textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    
    // The tag-failed-items group follows the same enable rule as
    // checkBoxTagFailedItemsActionPerformed: the name field, the failed-items query label and
    // field, and the untag checkbox are usable only while tagging is on.
    checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
    checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
    
    labelQueryFailedItems.setEnabled(operation.tagFailedItems);
    textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
    checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    
    // Runs last so the visible settings sub-panel and the two optional combos match the values
    // just loaded.
    updateExportType();
    updateEnabledExport();
  }
  
  /**
   * Reads the operation's flags rather than the checkboxes, so it is correct only after a handler
   * has stored the new value or after updateUi has loaded it. Both checkbox handlers call it after
   * their write.
   */
  private void updateEnabledExport() {
    comboBoxExportScheme.setEnabled(operation.exportSchemeEnabled);
    comboBoxMailType.setEnabled(operation.mailTypeEnabled);
  }
  
  /**
   * Seeds the dialog with the current field text as both start directory and preselection. That
   * text may still contain parameter tokens such as {case_folder}, and it is passed to File
   * unchanged.
   */
  private void buttonBrowseActionPerformed(ActionEvent e) {
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
    jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    jFileChooser.setDialogTitle(iu.getString("LegalExportPanel.SelectExportFolder"));
    jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
    
    int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File selectedPath = jFileChooser.getSelectedFile();
      // The absolute path goes into the text field, and the field's change listener carries it
      // into operation.exportFolder. Cancelling or closing the dialog leaves both untouched.
      textFieldExportFolder.setText(selectedPath.getAbsolutePath());
    }
  }
  
  /**
   * Rebuilds the type-specific area each time: any existing child is removed, then at most one
   * sub-panel is inserted at cell 1,1 of the area's single-column layout.
   */
  private void updateExportType() {
    panelExportTypeSettings.removeAll();
    // Only Ringtail and Relativity have extra settings. Any other type leaves the area empty; for
    // example, switching from Relativity to Concordance removes the Relativity panel and adds
    // nothing.
    if (operation.legalExportType.equals(LegalExportType.RINGTAIL)) {
      panelExportTypeSettings.add(panelRingtailSettings, CC.xy(1, 1));
    } else if (operation.legalExportType.equals(LegalExportType.RELATIVITY)) {
      panelExportTypeSettings.add(panelRelativitySettings, CC.xy(1, 1));
    }
    // The child swap changes the preferred size of this panel, so the layout has to be recomputed
    // for the new content to appear and the old one to disappear.
    revalidate();
  }
  
  private void comboBoxExportTypeActionPerformed(ActionEvent e) {
    // Reference comparison is enough because the combo model holds the enum constants themselves.
    if (!suspended && workflowDesignerForm != null && operation.legalExportType != comboBoxExportType.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.legalExportType = (LegalExportType) comboBoxExportType.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
    
    // Runs outside the guard, so the shown sub-panel follows the combo even while suspended or
    // with no designer form attached.
    updateExportType();
  }
  
  private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
    // The combo holds plain strings, both the loaded profile names and any appended stored name.
    // toString therefore yields the name that is stored in the operation.
    if (!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypeNativeActionPerformed(ActionEvent e) {
    // File-type checkboxes are independent: each handler flips only its own flag, and no rule here
    // requires at least one type to stay selected. The text, PDF, image, XHTML report and
    // thumbnail handlers below follow the same pattern.
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypeNative != checkBoxFileTypeNative.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypeNative = checkBoxFileTypeNative.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypeTextActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypeText != checkBoxFileTypeText.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypeText = checkBoxFileTypeText.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypePdfActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypePdf != checkBoxFileTypePdf.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypePdf = checkBoxFileTypePdf.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypeImageActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypeImage != checkBoxFileTypeImage.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypeImage = checkBoxFileTypeImage.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypeXhtmlReportActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypeXhtmlReport != checkBoxFileTypeXhtmlReport.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypeXhtmlReport = checkBoxFileTypeXhtmlReport.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxFileTypeThumbnailActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportFileTypeThumbnail != checkBoxFileTypeThumbnail.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportFileTypeThumbnail = checkBoxFileTypeThumbnail.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Limits selection to files and sets a CSV filter described by the Formats.Csv text. The chosen
   * absolute path reaches operation.metadataMappingFile through the text field's change listener.
   */
  private void buttonMetadataMappingFileBrowseActionPerformed(ActionEvent e) {
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setCurrentDirectory(new File(textFieldMetadataMappingFile.getText()));
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jFileChooser.setDialogTitle(iu.getString("LegalExportPanel.SelectMetadataMappingFile"));
    jFileChooser.setSelectedFile(new File(textFieldMetadataMappingFile.getText()));
    
    FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
    jFileChooser.setFileFilter(filter);
    
    int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File selectedPath = jFileChooser.getSelectedFile();
      textFieldMetadataMappingFile.setText(selectedPath.getAbsolutePath());
    }
  }
  
  /**
   * Stores the split flag and then, even when the write is skipped, re-enables or disables the
   * split count, its label and the consolidate option from the stored flag.
   */
  private void checkBoxSplitActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportSplit != checkBoxSplit.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportSplit = checkBoxSplit.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
    
    spinnerSplit.setEnabled(operation.exportSplit);
    labelSplitItems.setEnabled(operation.exportSplit);
    checkBoxConsolidateParts.setEnabled(operation.exportSplit);
    
    //if export split is enabled, force export mode to production set
    if (operation.exportSplit && operation.exportMode != ExportMode.PRODUCTION_SET && operation.exportMode != ExportMode.ANY_PRODUCTION_SET) {
      // Selecting PRODUCTION_SET in the combo fires its action listener, so the new mode is stored
      // by comboBoxExportModeActionPerformed rather than written here. Turning split on while
      // ANY_PRODUCTION_SET is selected changes nothing, since that mode already qualifies.
      comboBoxExportMode.setSelectedItem(ExportMode.PRODUCTION_SET);
    }
  }
  
  /**
   * The model was built as SpinnerNumberModel(100000, 1, null, 1), so the value starts at 100000,
   * has no upper bound and cannot go below 1 through the model. Each committed edit arrives here,
   * including the ones typed digit by digit thanks to commit-on-valid-edit.
   */
  private void spinnerSplitStateChanged(ChangeEvent e) {
    try {
      // The model was created with Integer values and steps, so getValue returns an Integer and
      // the unboxing assignment yields the int compared with exportSplitAt.
      int spinnerValue = (Integer) spinnerSplit.getValue();
      if (!suspended && workflowDesignerForm != null && operation.exportSplitAt != spinnerValue) {
        operation.modifiedSinceWorkflowSaved = true;
        operation.exportSplitAt = spinnerValue;
        workflowDesignerForm.updateOperationListView(operation);
      }
    } catch (NumberFormatException ex) {
      LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
    }
  }
  
  /**
   * After storing the flag, enables or disables the whole failed-items group from the stored
   * value. A suspended or detached panel still updates the enabled states.
   */
  private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
    textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    
    labelQueryFailedItems.setEnabled(operation.tagFailedItems);
    textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
    checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
  }
  
  /**
   * Only the flag is stored. The checkbox can be toggled only while tagging is on, because the tag
   * handler and updateUi disable it otherwise.
   */
  private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  /**
   * Same flow as the other browse buttons but through CustomJFileChooser, limited to files with a
   * JSON filter. The chosen path is stored via the Relativity text field's listener.
   */
  private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
    CustomJFileChooser jFileChooser = new CustomJFileChooser();
    jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
    jFileChooser.setDialogTitle(iu.getString("LegalExportPanel.SelectRelativityMappingFile"));
    jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));
    
    int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File selectedPath = jFileChooser.getSelectedFile();
      textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
    }
  }
  
  private void comboBoxExportModeActionPerformed(ActionEvent e) {
    // Stores the chosen mode, then applies the two rules below, which run whether or not the write
    // happened.
    if (!suspended && workflowDesignerForm != null && operation.exportMode != comboBoxExportMode.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportMode = (ExportMode) comboBoxExportMode.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
    
    // Split needs a production-set mode. For example, moving from PRODUCTION_SET to another mode
    // with split on sets exportSplit to false and unticks the box. setSelected fires no
    // ActionEvent, so checkBoxSplitActionPerformed does not run from here.
    if (operation.exportMode != ExportMode.PRODUCTION_SET && operation.exportMode != ExportMode.ANY_PRODUCTION_SET) {
      operation.exportSplit = false;
      checkBoxSplit.setSelected(false);
    }
    
    // The production set name field stays editable for every mode except ANY_PRODUCTION_SET.
    // Selecting PRODUCTION_SET enables it, while ANY_PRODUCTION_SET disables it and keeps split
    // allowed.
    textFieldProductionSetName.setEnabled(operation.exportMode != ExportMode.ANY_PRODUCTION_SET);
  }
  
  private void checkBoxConsolidatePartsActionPerformed(ActionEvent e) {
    // Only the flag is stored. The checkbox is enabled only while split is on, following
    // checkBoxSplitActionPerformed and updateUi.
    if (!suspended && workflowDesignerForm != null && operation.exportConsolidateSplits != checkBoxConsolidateParts.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportConsolidateSplits = checkBoxConsolidateParts.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void comboBoxMailTypeActionPerformed(ActionEvent e) {
    // The selection is stored even while the combo is disabled by the convert-mail checkbox,
    // because that checkbox only controls whether the combo is enabled.
    if (!suspended && workflowDesignerForm != null && operation.mailType != comboBoxMailType.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.mailType = (MailType) comboBoxMailType.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void comboBoxExportSchemeActionPerformed(ActionEvent e) {
    // The stored scheme is kept independently of exportSchemeEnabled. Unticking the checkbox
    // disables the combo but does not clear its value.
    if (!suspended && workflowDesignerForm != null && operation.exportScheme != comboBoxExportScheme.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportScheme = (ExportScheme) comboBoxExportScheme.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }
  
  private void checkBoxConvertMailActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.mailTypeEnabled != checkBoxConvertMail.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.mailTypeEnabled = checkBoxConvertMail.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
    // Called after the flag is stored, because updateEnabledExport reads the operation and not the
    // checkbox.
    updateEnabledExport();
  }
  
  private void checkBoxExportSchemeActionPerformed(ActionEvent e) {
    if (!suspended && workflowDesignerForm != null && operation.exportSchemeEnabled != checkBoxExportScheme.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportSchemeEnabled = checkBoxExportScheme.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
    // Same ordering as the convert-mail handler: store first, then recompute which combos are
    // enabled.
    updateEnabledExport();
  }
  
  /**
   * Creates every widget, sets literal default texts, lays out the form and attaches the action
   * and change listeners. The Relativity and Ringtail panels are built but not added;
   * updateExportType inserts them on demand.
   */
  private void initComponents() {
    // Static labels come from this bundle; the lookup throws MissingResourceException if the
    // bundle or a key is absent.
    ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
    labelProductionSetName = new JLabel();
    textFieldProductionSetName = new JTextPaneWithParameterHighlight();
    labelExportMode = new JLabel();
    panelExportModel = new JPanel();
    comboBoxExportMode = new JComboBox<>();
    labelScope = new JLabel();
    textFieldScope = new JTextPaneWithParameterHighlight();
    labelExportType = new JLabel();
    panelExportType = new JPanel();
    comboBoxExportType = new JComboBox<>();
    labelMetadataProfile = new JLabel();
    panelMetadataProfile = new JPanel();
    comboBoxMetadataProfile = new JComboBox<>();
    checkBoxConvertMail = new JCheckBox();
    panelConvertMail = new JPanel();
    comboBoxMailType = new JComboBox<>();
    checkBoxExportScheme = new JCheckBox();
    panelExportScheme = new JPanel();
    comboBoxExportScheme = new JComboBox<>();
    panelExportTypeSettings = new JPanel();
    panelFileTypes = new CustomJPanel();
    checkBoxFileTypeNative = new JCheckBox();
    checkBoxFileTypeText = new JCheckBox();
    checkBoxFileTypePdf = new JCheckBox();
    checkBoxFileTypeImage = new JCheckBox();
    checkBoxFileTypeXhtmlReport = new JCheckBox();
    checkBoxFileTypeThumbnail = new JCheckBox();
    labelImagingProfile = new JLabel();
    textFieldImagingProfile = new JTextPaneWithParameterHighlight();
    labelProductionProfile = new JLabel();
    textFieldProductionProfile = new JTextPaneWithParameterHighlight();
    labelExportFolder = new JLabel();
    textFieldExportFolder = new JTextPaneWithParameterHighlight();
    buttonBrowse = new JButton();
    checkBoxSplit = new JCheckBox();
    panelQuery2 = new JPanel();
    spinnerSplit = new JSpinner();
    labelSplitItems = new JLabel();
    checkBoxConsolidateParts = new JCheckBox();
    checkBoxTagFailedItems = new JCheckBox();
    textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
    checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
    panelQuery = new JPanel();
    labelQuery = new JLabel();
    textFieldQuery = new JTextFieldAutoSelectAndCopy();
    panelQuery3 = new JPanel();
    labelQueryFailedItems = new JLabel();
    textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();
    panelRelativitySettings = new CustomJPanel();
    labelMappingFile = new JLabel();
    textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
    buttonRelativityMappingFileBrowse = new JButton();
    panelRingtailSettings = new CustomJPanel();
    labelMetadataMappingFile = new JLabel();
    textFieldMetadataMappingFile = new JTextPaneWithParameterHighlight();
    buttonMetadataMappingFileBrowse = new JButton();
    
    //======== this ========
    setLayout(new FormLayout(
      "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
      "14*(default, $lgap), 18dlu, 3*($lgap, default)"));
    
    //---- labelProductionSetName ----
    labelProductionSetName.setText(bundle.getString("LegalExportPanel.labelProductionSetName.text"));
    // Main grid: odd rows hold content and even rows are gaps. Column 1 holds labels and
    // checkboxes, column 3 grows, and columns 5 and 7 are right-aligned. Spanning 5 columns from
    // column 3 reaches column 7.
    add(labelProductionSetName, CC.xy(1, 1));
    
    //---- textFieldProductionSetName ----
    textFieldProductionSetName.setText("{last_production_set_name}");
    // Literal default holding a parameter token. The constructor's updateUi replaces it with the
    // stored production set name.
    add(textFieldProductionSetName, CC.xywh(3, 1, 5, 1));
    
    //---- labelExportMode ----
    labelExportMode.setText(bundle.getString("LegalExportPanel.labelExportMode.text"));
    add(labelExportMode, CC.xy(1, 3));
    
    //======== panelExportModel ========
    {
      // Each combo sits in its own small panel whose first column is left-aligned with a 50dlu
      // minimum, so the combo can be narrower than the growing main column. The other combo panels
      // reuse this layout.
      panelExportModel.setLayout(new FormLayout(
        "left:50dlu:grow, $lcgap, default",
        "default"));
      
      //---- comboBoxExportMode ----
      comboBoxExportMode.addActionListener(e -> comboBoxExportModeActionPerformed(e));
      panelExportModel.add(comboBoxExportMode, CC.xy(1, 1));
    }
    add(panelExportModel, CC.xy(3, 3));
    
    //---- labelScope ----
    labelScope.setText(bundle.getString("LegalExportPanel.labelScope.text"));
    add(labelScope, CC.xy(1, 5));
    
    //---- textFieldScope ----
    textFieldScope.setText("flag:audited has-production-set:0");
    // A literal default query that updateUi overwrites with operation.scope before the panel is
    // shown.
    add(textFieldScope, CC.xywh(3, 5, 5, 1));
    
    //---- labelExportType ----
    labelExportType.setText(bundle.getString("LegalExportPanel.labelExportType.text"));
    add(labelExportType, CC.xy(1, 7));
    
    //======== panelExportType ========
    {
      panelExportType.setLayout(new FormLayout(
        "left:50dlu:grow, $lcgap, default",
        "default"));
      
      //---- comboBoxExportType ----
      comboBoxExportType.setModel(new DefaultComboBoxModel<>(new String[]{
        "Concordance",
        "Summation",
        "Discovery Radar",
        "DocuMatric",
        "EDRM XML",
        "EDRM v1.2 XML ZIP",
        "IPRO",
        "Relativity",
        "Ringtail",
        "XHTML summary report",
        "CSV summary report"
      }));
      // The constructor replaces this string list with LegalExportType values right after
      // initComponents returns, so the handler always receives an enum after construction.
      comboBoxExportType.addActionListener(e -> comboBoxExportTypeActionPerformed(e));
      panelExportType.add(comboBoxExportType, CC.xy(1, 1));
    }
    add(panelExportType, CC.xy(3, 7));
    
    //---- labelMetadataProfile ----
    labelMetadataProfile.setText(bundle.getString("LegalExportPanel.labelMetadataProfile.text"));
    add(labelMetadataProfile, CC.xy(1, 9));
    
    //======== panelMetadataProfile ========
    {
      panelMetadataProfile.setLayout(new FormLayout(
        "left:50dlu:grow, $lcgap, default",
        "default"));
      
      //---- comboBoxMetadataProfile ----
      comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
      panelMetadataProfile.add(comboBoxMetadataProfile, CC.xy(1, 1));
    }
    add(panelMetadataProfile, CC.xy(3, 9));
    
    //---- checkBoxConvertMail ----
    checkBoxConvertMail.setText("Convert mail, contacts, calendars to:");
    // The label is a literal string rather than a bundle lookup, unlike most labels here; the
    // export-scheme checkbox below is the same.
    checkBoxConvertMail.addActionListener(e -> checkBoxConvertMailActionPerformed(e));
    add(checkBoxConvertMail, CC.xy(1, 11));
    
    //======== panelConvertMail ========
    {
      panelConvertMail.setLayout(new FormLayout(
        "left:50dlu:grow, $lcgap, default",
        "default"));
      
      //---- comboBoxMailType ----
      comboBoxMailType.addActionListener(e -> comboBoxMailTypeActionPerformed(e));
      panelConvertMail.add(comboBoxMailType, CC.xy(1, 1));
    }
    add(panelConvertMail, CC.xy(3, 11));
    
    //---- checkBoxExportScheme ----
    checkBoxExportScheme.setText("Export Scheme");
    checkBoxExportScheme.addActionListener(e -> checkBoxExportSchemeActionPerformed(e));
    add(checkBoxExportScheme, CC.xy(1, 13));
    
    //======== panelExportScheme ========
    {
      panelExportScheme.setLayout(new FormLayout(
        "left:50dlu:grow, $lcgap, default",
        "default"));
      
      //---- comboBoxExportScheme ----
      comboBoxExportScheme.addActionListener(e -> comboBoxExportSchemeActionPerformed(e));
      panelExportScheme.add(comboBoxExportScheme, CC.xy(1, 1));
    }
    add(panelExportScheme, CC.xy(3, 13));
    
    //======== panelExportTypeSettings ========
    {
      // A single growing column and one row. updateExportType puts whichever settings panel
      // applies into cell 1,1.
      panelExportTypeSettings.setLayout(new FormLayout(
        "default:grow",
        "default"));
    }
    // Spans all seven main columns at row 15, so a settings sub-panel can use the full width.
    add(panelExportTypeSettings, CC.xywh(1, 15, 7, 1));
    
    //======== panelFileTypes ========
    {
      panelFileTypes.setBorder(new TitledBorder(bundle.getString("LegalExportPanel.panelFileTypes.border")));
      // Rows: a 1dlu top pad, then the six checkboxes on odd rows 3 to 13, then a 4dlu spacer and
      // a trailing default row that holds nothing.
      panelFileTypes.setLayout(new FormLayout(
        "1dlu, $lcgap, default, $lcgap, 1dlu",
        "1dlu, 6*($lgap, default), 4dlu, $lgap, default"));
      
      //---- checkBoxFileTypeNative ----
      checkBoxFileTypeNative.setText(bundle.getString("LegalExportPanel.checkBoxFileTypeNative.text"));
      checkBoxFileTypeNative.addActionListener(e -> checkBoxFileTypeNativeActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypeNative, CC.xy(3, 3));
      
      //---- checkBoxFileTypeText ----
      checkBoxFileTypeText.setText(bundle.getString("LegalExportPanel.checkBoxFileTypeText.text"));
      checkBoxFileTypeText.addActionListener(e -> checkBoxFileTypeTextActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypeText, CC.xy(3, 5));
      
      //---- checkBoxFileTypePdf ----
      checkBoxFileTypePdf.setText(bundle.getString("LegalExportPanel.checkBoxFileTypePdf.text"));
      checkBoxFileTypePdf.addActionListener(e -> checkBoxFileTypePdfActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypePdf, CC.xy(3, 7));
      
      //---- checkBoxFileTypeImage ----
      checkBoxFileTypeImage.setText(bundle.getString("LegalExportPanel.checkBoxFileTypeImage.text"));
      checkBoxFileTypeImage.addActionListener(e -> checkBoxFileTypeImageActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypeImage, CC.xy(3, 9));
      
      //---- checkBoxFileTypeXhtmlReport ----
      checkBoxFileTypeXhtmlReport.setText(bundle.getString("LegalExportPanel.checkBoxFileTypeXhtmlReport.text"));
      checkBoxFileTypeXhtmlReport.addActionListener(e -> checkBoxFileTypeXhtmlReportActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypeXhtmlReport, CC.xy(3, 11));
      
      //---- checkBoxFileTypeThumbnail ----
      checkBoxFileTypeThumbnail.setText(bundle.getString("LegalExportPanel.checkBoxFileTypeThumbnail.text"));
      checkBoxFileTypeThumbnail.addActionListener(e -> checkBoxFileTypeThumbnailActionPerformed(e));
      panelFileTypes.add(checkBoxFileTypeThumbnail, CC.xy(3, 13));
    }
    // The file-type box spans all seven columns at row 17.
    add(panelFileTypes, CC.xywh(1, 17, 7, 1));
    
    //---- labelImagingProfile ----
    labelImagingProfile.setText(bundle.getString("LegalExportPanel.labelImagingProfile.text"));
    add(labelImagingProfile, CC.xy(1, 19));
    // The profile text fields span columns 3 to 7 because nothing else shares their rows.
    add(textFieldImagingProfile, CC.xywh(3, 19, 5, 1));
    
    //---- labelProductionProfile ----
    labelProductionProfile.setText(bundle.getString("LegalExportPanel.labelProductionProfile.text"));
    add(labelProductionProfile, CC.xy(1, 21));
    add(textFieldProductionProfile, CC.xywh(3, 21, 5, 1));
    
    //---- labelExportFolder ----
    labelExportFolder.setText(bundle.getString("LegalExportPanel.labelExportFolder.text"));
    add(labelExportFolder, CC.xy(1, 23));
    
    //---- textFieldExportFolder ----
    textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
    // The export folder field spans only columns 3 to 5, leaving column 7 for the browse button on
    // the same row.
    add(textFieldExportFolder, CC.xywh(3, 23, 3, 1));
    
    //---- buttonBrowse ----
    buttonBrowse.setText(bundle.getString("LegalExportPanel.buttonBrowse.text"));
    buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
    add(buttonBrowse, CC.xy(7, 23));
    
    //---- checkBoxSplit ----
    checkBoxSplit.setText(bundle.getString("LegalExportPanel.checkBoxSplit.text"));
    checkBoxSplit.addActionListener(e -> checkBoxSplitActionPerformed(e));
    add(checkBoxSplit, CC.xy(1, 25));
    
    //======== panelQuery2 ========
    {
      panelQuery2.setLayout(new FormLayout(
        "50dlu, $lcgap, default, $ugap, default",
        "default"));
      
      //---- spinnerSplit ----
      spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
      spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
      // The spinner sits in a 50dlu column, followed by the items label and, after a wider gap,
      // the consolidate checkbox.
      panelQuery2.add(spinnerSplit, CC.xy(1, 1));
      
      //---- labelSplitItems ----
      labelSplitItems.setText(bundle.getString("LegalExportPanel.labelSplitItems.text"));
      panelQuery2.add(labelSplitItems, CC.xy(3, 1));
      
      //---- checkBoxConsolidateParts ----
      checkBoxConsolidateParts.setText(bundle.getString("LegalExportPanel.checkBoxConsolidateParts.text"));
      checkBoxConsolidateParts.addActionListener(e -> checkBoxConsolidatePartsActionPerformed(e));
      panelQuery2.add(checkBoxConsolidateParts, CC.xy(5, 1));
    }
    add(panelQuery2, CC.xy(3, 25));
    
    //---- checkBoxTagFailedItems ----
    checkBoxTagFailedItems.setText(bundle.getString("LegalExportPanel.checkBoxTagFailedItems.text"));
    checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
    add(checkBoxTagFailedItems, CC.xy(1, 27));
    
    //---- textFieldTagFailedItemsName ----
    add(textFieldTagFailedItemsName, CC.xy(3, 27));
    
    //---- checkBoxUntagItemsExportedSuccessfully ----
    checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("LegalExportPanel.checkBoxUntagItemsExportedSuccessfully.text"));
    checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
    // Sits on the same row as the tag-failed-items controls, spanning columns 5 to 7.
    add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 27, 3, 1));
    
    //======== panelQuery ========
    {
      panelQuery.setLayout(new FormLayout(
        "default, $lcgap, default:grow, $lcgap, default",
        "default"));
      
      //---- labelQuery ----
      labelQuery.setText(bundle.getString("LegalExportPanel.labelQuery.text"));
      panelQuery.add(labelQuery, CC.xy(1, 1));
      
      //---- textFieldQuery ----
      textFieldQuery.setText("{last_export_folder}");
      // Read-only, borderless and bold so it reads as a displayed value. OR-ing Font.BOLD into the
      // current style keeps any italic already set.
      textFieldQuery.setEditable(false);
      textFieldQuery.setBorder(null);
      textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
      panelQuery.add(textFieldQuery, CC.xy(3, 1));
    }
    // Row 31 follows the 18dlu spacer at row 29, which separates these read-only query lines from
    // the editable options.
    add(panelQuery, CC.xywh(1, 31, 7, 1));
    
    //======== panelQuery3 ========
    {
      panelQuery3.setLayout(new FormLayout(
        "default, $lcgap, default:grow, $lcgap, default",
        "default"));
      
      //---- labelQueryFailedItems ----
      labelQueryFailedItems.setText(bundle.getString("LegalExportPanel.labelQueryFailedItems.text"));
      panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));
      
      //---- textFieldQueryFailedItems ----
      textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
      // Same read-only styling as the export query. The text holds a parameter token inside a tag
      // query and is never written from the operation here.
      textFieldQueryFailedItems.setEditable(false);
      textFieldQueryFailedItems.setBorder(null);
      textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
      panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
    }
    // Row 33 is the last row used; the grid's final row 35 stays empty.
    add(panelQuery3, CC.xywh(1, 33, 7, 1));
    
    //======== panelRelativitySettings ========
    {
      panelRelativitySettings.setBorder(new TitledBorder(bundle.getString("LegalExportPanel.panelRelativitySettings.border")));
      // Columns: label, then a 20dlu column, a [30dlu,default] column and a growing-button column
      // that the mapping field spans, with the browse button at column 9. Row 5 is declared but
      // nothing is placed in it.
      panelRelativitySettings.setLayout(new FormLayout(
        "default, $lcgap, 20dlu, $lcgap, [30dlu,default], $lcgap, ${growing-button}, $lcgap, default",
        "1dlu, 2*($lgap, default)"));
      
      //---- labelMappingFile ----
      labelMappingFile.setText(bundle.getString("LegalExportPanel.labelMappingFile.text"));
      panelRelativitySettings.add(labelMappingFile, CC.xy(1, 3));
      panelRelativitySettings.add(textFieldRelativityMappingFile, CC.xywh(3, 3, 5, 1));
      
      //---- buttonRelativityMappingFileBrowse ----
      buttonRelativityMappingFileBrowse.setText(bundle.getString("LegalExportPanel.buttonRelativityMappingFileBrowse.text"));
      buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
      panelRelativitySettings.add(buttonRelativityMappingFileBrowse, CC.xy(9, 3));
    }
    
    //======== panelRingtailSettings ========
    {
      panelRingtailSettings.setBorder(new TitledBorder(bundle.getString("LegalExportPanel.panelRingtailSettings.border")));
      // Columns start with a 1dlu pad. The label takes column 3, the mapping field spans columns 5
      // to 7 with the growing-button column, and the browse button takes column 9.
      panelRingtailSettings.setLayout(new FormLayout(
        "1dlu, 2*($lcgap, default), $lcgap, ${growing-button}, $lcgap, default",
        "1dlu, $lgap, default"));
      
      //---- labelMetadataMappingFile ----
      labelMetadataMappingFile.setText(bundle.getString("LegalExportPanel.labelMetadataMappingFile.text"));
      panelRingtailSettings.add(labelMetadataMappingFile, CC.xy(3, 3));
      
      //---- textFieldMetadataMappingFile ----
      textFieldMetadataMappingFile.setText("{case_folder}\\Export\\{last_production_set_name}");
      // Literal default text that updateUi replaces with operation.metadataMappingFile.
      panelRingtailSettings.add(textFieldMetadataMappingFile, CC.xywh(5, 3, 3, 1));
      
      //---- buttonMetadataMappingFileBrowse ----
      buttonMetadataMappingFileBrowse.setText(bundle.getString("LegalExportPanel.buttonMetadataMappingFileBrowse.text"));
      buttonMetadataMappingFileBrowse.addActionListener(e -> buttonMetadataMappingFileBrowseActionPerformed(e));
      panelRingtailSettings.add(buttonMetadataMappingFileBrowse, CC.xy(9, 3));
    }
  }
  
  private JLabel labelProductionSetName;
  private JTextPaneWithParameterHighlight textFieldProductionSetName;
  private JLabel labelExportMode;
  private JPanel panelExportModel;
  /**
   * The combos use raw types, so getSelectedItem returns Object and each handler casts or calls
   * toString itself.
   */
  private JComboBox comboBoxExportMode;
  private JLabel labelScope;
  private JTextPaneWithParameterHighlight textFieldScope;
  private JLabel labelExportType;
  private JPanel panelExportType;
  private JComboBox comboBoxExportType;
  private JLabel labelMetadataProfile;
  private JPanel panelMetadataProfile;
  private JComboBox comboBoxMetadataProfile;
  private JCheckBox checkBoxConvertMail;
  private JPanel panelConvertMail;
  private JComboBox comboBoxMailType;
  private JCheckBox checkBoxExportScheme;
  private JPanel panelExportScheme;
  private JComboBox comboBoxExportScheme;
  /**
   * Container whose single child is swapped by updateExportType; it is empty for export types
   * without extra settings.
   */
  private JPanel panelExportTypeSettings;
  private CustomJPanel panelFileTypes;
  private JCheckBox checkBoxFileTypeNative;
  private JCheckBox checkBoxFileTypeText;
  private JCheckBox checkBoxFileTypePdf;
  private JCheckBox checkBoxFileTypeImage;
  private JCheckBox checkBoxFileTypeXhtmlReport;
  private JCheckBox checkBoxFileTypeThumbnail;
  private JLabel labelImagingProfile;
  private JTextPaneWithParameterHighlight textFieldImagingProfile;
  private JLabel labelProductionProfile;
  private JTextPaneWithParameterHighlight textFieldProductionProfile;
  private JLabel labelExportFolder;
  private JTextPaneWithParameterHighlight textFieldExportFolder;
  private JButton buttonBrowse;
  private JCheckBox checkBoxSplit;
  private JPanel panelQuery2;
  /**
   * Its editor is configured in the constructor to commit valid edits immediately; replacing the
   * model would discard that editor.
   */
  private JSpinner spinnerSplit;
  private JLabel labelSplitItems;
  private JCheckBox checkBoxConsolidateParts;
  private JCheckBox checkBoxTagFailedItems;
  private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
  private JCheckBox checkBoxUntagItemsExportedSuccessfully;
  private JPanel panelQuery;
  private JLabel labelQuery;
  private JTextFieldAutoSelectAndCopy textFieldQuery;
  private JPanel panelQuery3;
  private JLabel labelQueryFailedItems;
  private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
  /**
   * Built in initComponents but attached only while the export type is RELATIVITY.
   */
  private CustomJPanel panelRelativitySettings;
  private JLabel labelMappingFile;
  private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
  private JButton buttonRelativityMappingFileBrowse;
  /**
   * Built in initComponents but attached only while the export type is RINGTAIL.
   */
  private CustomJPanel panelRingtailSettings;
  private JLabel labelMetadataMappingFile;
  private JTextPaneWithParameterHighlight textFieldMetadataMappingFile;
  private JButton buttonMetadataMappingFileBrowse;
}
