/*
 * A Swing form that edits one ConfigureNativeOcrOperation, covering worker assignment, engine
 * folders and files, two DPI values, log level, languages, page segmentation, engine mode,
 * timeout, temp folder, deskew and rotation. updateUi copies every operation field into its
 * control, then replays the enabling handlers with a null event so that dependent controls match
 * the stored flags. User edits flow back through handlers. Unless the inherited suspended flag is
 * set, each handler compares the control with its field, marks the operation modified, writes the
 * field and, except for the spinners, refreshes the designer's operation list. Two helpers keep
 * deskew and auto-detect rotation consistent.
 */
package com.selmevik.workflow.ui.operations.configurenativeocr;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import com.selmevik.workflow.core.execution.options.nativeocr.LogLevel;
import com.selmevik.workflow.core.execution.options.nativeocr.OcrEngineModes;
import com.selmevik.workflow.core.execution.options.nativeocr.PageSegmentationMode;
import com.selmevik.workflow.core.execution.options.nativeocr.Rotation;
import com.selmevik.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitDoubleJSpinner;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

/**
 * The suspended flag and the workflowDesignerForm reference used by every handler are not declared
 * here, so they come from OperationEditorPanel. The panel keeps no settings of its own beyond its
 * controls. Values live in the operation's public fields, which the handlers read and write in
 * place.
 */
public class ConfigureNativeOcrPanel extends OperationEditorPanel
{
    private static final LoggerWrapper LOGGER =
            LogManagerUtils.getLogger(ConfigureNativeOcrPanel.class);
    /**
     * Supplies the localized file chooser titles and the Select button text. Control captions set
     * in initComponents come from a separate ResourceBundle, internationalization.WorkflowUiText,
     * so a new text key must go into the bundle that its reader uses.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited, set once by the constructor. Every handler works directly on its
     * fields and sets modifiedSinceWorkflowSaved only when a value actually differs from the
     * control.
     */
    private ConfigureNativeOcrOperation operation;

    /**
     * Creates new form for editing the native OCR engine configuration settings of a workflow.
     *
     * @param operation        the operation edited by this panel
     */
    public ConfigureNativeOcrPanel(ConfigureNativeOcrOperation operation)
    {
        this.operation = operation;
        // Builds every control and wires its listener. The combo boxes and text panes are null
        // until this returns, so the model and text-listener setup below has to come after it.
        initComponents();
        // Each combo box lists every constant of its enum in declaration order. The combo box
        // handlers cast the selected item back to that enum, and updateUi selects the stored
        // constant by equality, so the models must use the same enum types as the operation
        // fields.
        comboBoxOcrEngineLogLevel.setModel(new DefaultComboBoxModel<>(LogLevel.values()));
        comboBoxPsm.setModel(new DefaultComboBoxModel<>(PageSegmentationMode.values()));
        comboBoxOem.setModel(new DefaultComboBoxModel<>(OcrEngineModes.values()));
        comboBoxRotate.setModel(new DefaultComboBoxModel<>(Rotation.values()));

        // Initialize change listeners for the text fields
        JTextComponentChangeListener.addChangeListener(textFieldOcrEngineBinariesFolder,
                (e) -> textFieldOcrEngineBinariesFolderChanged());
        // These callbacks are attached only after initComponents has put its starting texts into
        // the fields, so those texts never reach the operation. The Browse handlers write only to
        // the fields, which means a chosen path reaches the operation solely through these
        // callbacks.
        JTextComponentChangeListener.addChangeListener(textFieldUserWordsFile,
                (e) -> textFieldUserWordsFileChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUserPatternsFile,
                (e) -> textFieldUserPatternsFileChanged());
        JTextComponentChangeListener.addChangeListener(textFieldLanguages,
                (e) -> textFieldLanguagesChanged());
        JTextComponentChangeListener.addChangeListener(textFieldConfigFile,
                (e) -> textFieldConfigFileChanged());
        JTextComponentChangeListener.addChangeListener(textFieldOcrTempFolder,
                (e) -> textFieldOcrTempFolderChanged());
    }

    /**
     * Updates the UI components with the runtime operation's data.
     */
    @Override
    public void updateUi()
    {
        // Each radio button is selected only when the stored mode equals its constant, and the
        // ButtonGroup clears the other. setSelected fires no action event, so the mode-dependent
        // enabling is applied by the handler call at the end of this method.
        radioButtonPredetermined.setSelected(WorkersAssignmentMode.PREDETERMINED
                .equals(operation.workersAssignmentMode));
        // Setting the spinner fires its change listener, but the handler compares against the
        // field this value was just copied from and finds nothing to write.
        spinnerPredeterminedWorkers.setValue(operation.predeterminedWorkerCount);
        radioButtonPerProcessorCore.setSelected(WorkersAssignmentMode.PER_CPU_CORE
                .equals(operation.workersAssignmentMode));
        spinnerWorkersPerCpuCore.setValue(operation.workersPerCpuCore);
        // All checkbox, text and combo values are copied before any enabling handler runs, so each
        // handler below sees the final stored state rather than a half-updated form.
        checkBoxOcrEngineBinariesFolder.setSelected(operation.ocrEngineBinariesFolderEnabled);
        textFieldOcrEngineBinariesFolder.setText(operation.ocrEngineBinariesFolder);
        checkBoxUserWords.setSelected(operation.userWordsFileEnabled);
        textFieldUserWordsFile.setText(operation.userWordsFile);
        checkBoxUserPatterns.setSelected(operation.userPatternsFileEnabled);
        textFieldUserPatternsFile.setText(operation.userPatternsFile);
        checkBoxDpi.setSelected(operation.dpiEnabled);
        spinnerResolutionDpi.setValue(operation.dpi);
        checkBoxRasterizePdfDpi.setSelected(operation.rasterizePdfDpiEnabled);
        spinnerRasterizeDpi.setValue(operation.rasterizePdfDpi);
        checkBoxOcrEngineLogLevel.setSelected(operation.logLevelEnabled);
        // Any action event this fires reaches a handler that compares the selection with the field
        // just copied and writes nothing when they match. A stored value missing from the model
        // leaves the current selection unchanged.
        comboBoxOcrEngineLogLevel.setSelectedItem(operation.logLevel);
        checkBoxLanguages.setSelected(operation.languagesEnabled);
        textFieldLanguages.setText(operation.languages);
        checkBoxPsm.setSelected(operation.psmEnabled);
        comboBoxPsm.setSelectedItem(operation.psm);
        checkBoxOem.setSelected(operation.oemEnabled);
        comboBoxOem.setSelectedItem(operation.oem);
        checkBoxConfigFile.setSelected(operation.ocrEngineConfigFileEnabled);
        textFieldConfigFile.setText(operation.ocrEngineConfigFile);
        checkBoxFileTimeout.setSelected(operation.timeoutPerFileEnabled);
        spinnerFileTimeout.setValue(operation.timeoutPerFile);
        checkBoxOcrTempFolder.setSelected(operation.ocrTempFolderEnabled);
        textFieldOcrTempFolder.setText(operation.ocrTempFolder);
        // dontClearOcrTemp and deskew have no dependent controls, so no enabling handler is
        // replayed for them below.
        checkBoxDontClearOcrTemp.setSelected(operation.dontClearOcrTemp);
        checkBoxDeskew.setSelected(operation.deskew);
        checkBoxRotate.setSelected(operation.rotate);
        // The rotation is selected even when rotate is off. The rotate handler replayed below then
        // disables this combo box.
        comboBoxRotate.setSelectedItem(operation.rotation);

        // Replaying the handlers with a null event applies the enabling rules for the stored
        // values. Because the controls were just set from the operation, each comparison finds no
        // difference, so nothing is marked modified and only the setEnabled calls take effect. For
        // example, a stored logLevelEnabled of false leaves the checkbox clear and disables the
        // log level combo box.
        radioButtonWorkersAssignmentMethodActionPerformed(null);
        checkBoxOcrEngineBinariesFolderActionPerformed(null);
        checkBoxUserWordsActionPerformed(null);
        checkBoxUserPatternsActionPerformed(null);
        checkBoxDpiActionPerformed(null);
        checkBoxRasterizePdfDpiActionPerformed(null);
        checkBoxOcrEngineLogLevelActionPerformed(null);
        checkBoxLanguagesActionPerformed(null);
        checkBoxPsmActionPerformed(null);
        checkBoxOemActionPerformed(null);
        checkBoxConfigFileActionPerformed(null);
        checkBoxFileTimeoutActionPerformed(null);
        checkBoxOcrTempFolderActionPerformed(null);
        // rotate already matches its checkbox here, so this call only enables or disables the
        // rotation combo box, and setAutoRotateRequirements is not reached from updateUi.
        checkBoxRotateActionPerformed(null);
    }

    /**
     * Updates the runtime operation's data from the OCR engine binaries folder text field.
     */
    private void textFieldOcrEngineBinariesFolderChanged()
    {
        // The write is skipped while suspended is set, while no designer form is attached, and
        // when the text equals the stored path, so putting back the same text marks nothing
        // modified. The modified flag and the field are updated before updateOperationListView, so
        // the list is refreshed only after the field holds the new text.
        if (!suspended && workflowDesignerForm != null && !operation.ocrEngineBinariesFolder.equals
                (textFieldOcrEngineBinariesFolder.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrEngineBinariesFolder = textFieldOcrEngineBinariesFolder.getText();
            // A path field has no dependent controls, so unlike the checkbox handlers there is no
            // enabling step after the refresh.
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the user words file text field.
     */
    private void textFieldUserWordsFileChanged()
    {
        // Same guard and order as the binaries folder handler, applied to the user words path. A
        // file picked with the Browse button arrives here through the text field, not by a direct
        // write.
        if (!suspended && workflowDesignerForm != null && !operation.userWordsFile.equals
                (textFieldUserWordsFile.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.userWordsFile = textFieldUserWordsFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the user patterns file text field.
     */
    private void textFieldUserPatternsFileChanged()
    {
        // Mirrors the user words handler for the patterns path. An emptied field is a real value:
        // clearing the text stores an empty string and still marks the operation modified if the
        // old path was not empty.
        if (!suspended && workflowDesignerForm != null && !operation.userPatternsFile.equals
                (textFieldUserPatternsFile.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.userPatternsFile = textFieldUserPatternsFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the languages text field.
     */
    private void textFieldLanguagesChanged()
    {
        // Stores the languages text exactly as typed, with no trimming or splitting. A trailing
        // space therefore counts as a change, so going from "eng" to "eng " marks the operation
        // modified.
        if (!suspended && workflowDesignerForm != null && !operation.languages.equals
                (textFieldLanguages.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.languages = textFieldLanguages.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the engine configuration file text field.
     */
    private void textFieldConfigFileChanged()
    {
        // Same pattern for the engine configuration file path. The checkbox handler never clears
        // this text, so unticking and re-ticking checkBoxConfigFile brings back the earlier path
        // instead of an empty one.
        if (!suspended && workflowDesignerForm != null && !operation.ocrEngineConfigFile.equals
                (textFieldConfigFile.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrEngineConfigFile = textFieldConfigFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the OCR temp folder text field.
     */
    private void textFieldOcrTempFolderChanged()
    {
        // Same pattern for the OCR temp folder. The text is stored as a plain string, and no check
        // is made here that it names an existing folder.
        if (!suspended && workflowDesignerForm != null && !operation.ocrTempFolder.equals
                (textFieldOcrTempFolder.getText()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrTempFolder = textFieldOcrTempFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Event handling for the user words file Browse button.
     *
     * @param e the event fired on button click
     */
    private void buttonBrowseUserWordsFileActionPerformed(ActionEvent e)
    {
        // A new chooser is built on every click, so nothing is remembered between uses. It starts
        // at the path currently in the field, and if that path names a file, the chooser opens in
        // the file's parent folder.
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldUserWordsFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigureNativeOcrPanel.SelectUserWordsFileTitle"));
        // showDialog blocks until the dialog closes and labels the approve button with the
        // localized Select text. Cancelling or closing the dialog returns a different code and
        // leaves the field unchanged.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // Only the text field is written here. The change callback registered in the
            // constructor carries the new absolute path into operation.userWordsFile, so this
            // handler needs no guard of its own.
            textFieldUserWordsFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Event handling for the user patterns file Browse button.
     *
     * @param e the event fired on button click
     */
    private void buttonBrowseUserPatternsFileActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        // Same flow as the user words chooser, limited to files and with its own dialog title. Its
        // result also reaches the operation only through the text field's callback.
        jFileChooser.setCurrentDirectory(new File(textFieldUserPatternsFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigureNativeOcrPanel.SelectUserPatternsFileTitle"));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldUserPatternsFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Event handling for the engine configuration file Browse button.
     *
     * @param e the event fired on button click
     */
    private void buttonBrowseEngineConfigFileActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldConfigFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigureNativeOcrPanel.SelectOcrEngineConfigFileTitle"));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // The approved absolute path goes into the field, and from there
            // textFieldConfigFileChanged decides whether the operation changes.
            textFieldConfigFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Updates the runtime operation's data from the predetermined workers number spinner.
     *
     * @param e the change event fired
     */
    private void spinnerPredeterminedWorkersStateChanged(ChangeEvent e)
    {
        // The spinner handlers check only suspended, not workflowDesignerForm, and do not call
        // updateOperationListView, so a new worker count marks the operation modified without
        // refreshing the list. The model allows 1 to 99 in steps of 1.
        if (!suspended && operation.predeterminedWorkerCount != spinnerPredeterminedWorkers.getIntegerValue())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.predeterminedWorkerCount = spinnerPredeterminedWorkers.getIntegerValue();
        }
    }

    /**
     * Updates the runtime operation's data from the workers per CPU core spinner.
     *
     * @param e the change event fired
     */
    private void spinnerWorkersPerCpuCoreStateChanged(ChangeEvent e)
    {
        // Doubles are compared with !=, so any step counts as a change. With the model's step of
        // 0.1, one click up from 1.0 stores 1.1 and marks the operation modified. The allowed
        // range is 0.01 to 4.0.
        if (!suspended && operation.workersPerCpuCore != spinnerWorkersPerCpuCore.getDoubleValue())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.workersPerCpuCore = spinnerWorkersPerCpuCore.getDoubleValue();
        }
    }

    /**
     * Updates the runtime operation's data from the DPI spinner.
     *
     * @param e the change event fired
     */
    private void spinnerResolutionDpiStateChanged(ChangeEvent e)
    {
        // The DPI number and the dpiEnabled flag are separate fields. Clearing checkBoxDpi only
        // disables this spinner, so the number survives turning the option off and on again. The
        // model allows 0 to 2400 and starts at 300.
        if (!suspended && operation.dpi != spinnerResolutionDpi.getIntegerValue())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.dpi = spinnerResolutionDpi.getIntegerValue();
        }
    }

    /**
     * Updates the runtime operation's data from the worker assignment radio buttons (all grouped
     * together, hence the same event handler).
     *
     * @param e the action event fired
     */
    private void radioButtonWorkersAssignmentMethodActionPerformed(ActionEvent e)
    {
        // The mode is derived from the radio buttons. Anything other than the predetermined button
        // being selected maps to PER_CPU_CORE, so if both buttons are clear, the mode read here is
        // PER_CPU_CORE.
        WorkersAssignmentMode workersAssignmentMode;
        if (radioButtonPredetermined.isSelected())
        {

            workersAssignmentMode = WorkersAssignmentMode.PREDETERMINED;
        }
        else
        {
            workersAssignmentMode = WorkersAssignmentMode.PER_CPU_CORE;
        }

        // The mode is written only on a real change, and only when not suspended and a designer
        // form is present. When updateUi calls this with a null event, the buttons normally
        // already match the stored mode, so this block is skipped.
        if (!suspended && workflowDesignerForm != null &&
                !operation.workersAssignmentMode.equals(workersAssignmentMode))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.workersAssignmentMode = workersAssignmentMode;
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Enable/disable the dependent components
        spinnerPredeterminedWorkers.setEnabled
                (WorkersAssignmentMode.PREDETERMINED.equals(operation.workersAssignmentMode));
        // The enabled state follows the operation's stored mode, not the buttons, so when the
        // write above was skipped, the controls still agree with the stored mode. For example,
        // PER_CPU_CORE disables the worker count spinner and its label and enables the per-core
        // spinner and its label.
        labelWorkers.setEnabled
                (WorkersAssignmentMode.PREDETERMINED.equals(operation.workersAssignmentMode));
        spinnerWorkersPerCpuCore.setEnabled
                (WorkersAssignmentMode.PER_CPU_CORE.equals(operation.workersAssignmentMode));
        labelWorkersPerCore.setEnabled
                (WorkersAssignmentMode.PER_CPU_CORE.equals(operation.workersAssignmentMode));
    }

    /**
     * Event handling for the Browse button for the OCR engine binaries folder.
     *
     * @param e the event fired on button click
     */
    private void buttonBrowseOcrEngineBinariesActionPerformed(ActionEvent e)
    {
        // This chooser allows only directories. The current text serves both as the starting
        // location and, through setSelectedFile below, as the preselected entry.
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldOcrEngineBinariesFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigureNativeOcrPanel.SelectOcrEngineBinariesFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldOcrEngineBinariesFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // The chosen folder reaches operation.ocrEngineBinariesFolder through the text field's
            // change callback, not through a direct write.
            textFieldOcrEngineBinariesFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Updates the runtime operation's data from the OCR engine binaries folder parameter checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxOcrEngineBinariesFolderActionPerformed(ActionEvent e)
    {
        // The checkbox handlers share one shape: write the flag on a real change, then set the
        // dependent controls' enabled state from the stored flag. Here the binaries folder field
        // and its Browse button both follow ocrEngineBinariesFolderEnabled, and the folder text is
        // kept when the box is cleared.
        if (!suspended && workflowDesignerForm != null &&
                operation.ocrEngineBinariesFolderEnabled != checkBoxOcrEngineBinariesFolder.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrEngineBinariesFolderEnabled = checkBoxOcrEngineBinariesFolder.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldOcrEngineBinariesFolder.setEnabled(operation.ocrEngineBinariesFolderEnabled);
        buttonBrowseOcrEngineBinaries.setEnabled(operation.ocrEngineBinariesFolderEnabled);
    }

    /**
     * Updates the runtime operation's data from the user words file parameter checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxUserWordsActionPerformed(ActionEvent e)
    {
        // Clearing the user words box disables the path field and its Browse button but keeps the
        // path, so ticking the box again restores the earlier file.
        if (!suspended && workflowDesignerForm != null &&
                operation.userWordsFileEnabled != checkBoxUserWords.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.userWordsFileEnabled = checkBoxUserWords.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldUserWordsFile.setEnabled(operation.userWordsFileEnabled);
        buttonBrowseUserWordsFile.setEnabled(operation.userWordsFileEnabled);
    }

    /**
     * Updates the runtime operation's data from the user patterns file parameter checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxUserPatternsActionPerformed(ActionEvent e)
    {
        // Same as the user words checkbox, applied to the patterns path and its Browse button.
        if (!suspended && workflowDesignerForm != null &&
                operation.userPatternsFileEnabled != checkBoxUserPatterns.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.userPatternsFileEnabled = checkBoxUserPatterns.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldUserPatternsFile.setEnabled(operation.userPatternsFileEnabled);
        buttonBrowseUserPatternsFile.setEnabled(operation.userPatternsFileEnabled);
    }

    /**
     * Updates the runtime operation's data from the DPI parameter checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxDpiActionPerformed(ActionEvent e)
    {
        // Only the DPI spinner depends on this box. labelDpi is never enabled or disabled, so it
        // stays active either way.
        if (!suspended && workflowDesignerForm != null &&
                operation.dpiEnabled != checkBoxDpi.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.dpiEnabled = checkBoxDpi.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        spinnerResolutionDpi.setEnabled(operation.dpiEnabled);
    }

    /**
     * Updates the runtime operation's data from the OCR engine log level checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxOcrEngineLogLevelActionPerformed(ActionEvent e)
    {
        // This box only enables or disables the log level combo box. The chosen level in
        // operation.logLevel is left as it was, so clearing and re-ticking the box keeps the
        // earlier selection.
        if (!suspended && workflowDesignerForm != null &&
                operation.logLevelEnabled != checkBoxOcrEngineLogLevel.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.logLevelEnabled = checkBoxOcrEngineLogLevel.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        comboBoxOcrEngineLogLevel.setEnabled(operation.logLevelEnabled);
    }

    /**
     * Updates the runtime operation's data from the languages checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxLanguagesActionPerformed(ActionEvent e)
    {
        // The languages field has no Browse button, so only the field itself is enabled or
        // disabled, and its text is kept either way.
        if (!suspended && workflowDesignerForm != null &&
                operation.languagesEnabled != checkBoxLanguages.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.languagesEnabled = checkBoxLanguages.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldLanguages.setEnabled(operation.languagesEnabled);
    }

    /**
     * Updates the runtime operation's data from the page segmentation mode checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxPsmActionPerformed(ActionEvent e)
    {
        // The page segmentation combo box is enabled only while psmEnabled is stored as true. The
        // stored mode survives clearing and re-ticking the box.
        if (!suspended && workflowDesignerForm != null &&
                operation.psmEnabled != checkBoxPsm.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.psmEnabled = checkBoxPsm.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        comboBoxPsm.setEnabled(operation.psmEnabled);
    }

    /**
     * Updates the runtime operation's data from the OCR engine modes checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxOemActionPerformed(ActionEvent e)
    {
        // Mirrors the page segmentation checkbox for the engine mode combo box and
        // operation.oemEnabled.
        if (!suspended && workflowDesignerForm != null &&
                operation.oemEnabled != checkBoxOem.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.oemEnabled = checkBoxOem.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        comboBoxOem.setEnabled(operation.oemEnabled);
    }

    /**
     * Updates the runtime operation's data from the engine configuration file parameter checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxConfigFileActionPerformed(ActionEvent e)
    {
        // The config file field and its Browse button are enabled or disabled together, as with
        // the other path options.
        if (!suspended && workflowDesignerForm != null &&
                operation.ocrEngineConfigFileEnabled != checkBoxConfigFile.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrEngineConfigFileEnabled = checkBoxConfigFile.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldConfigFile.setEnabled(operation.ocrEngineConfigFileEnabled);
        buttonBrowseEngineConfigFile.setEnabled(operation.ocrEngineConfigFileEnabled);
    }

    /**
     * Updates the runtime operation's data from the engine log level combo box.
     *
     * @param e the change event fired
     */
    private void comboBoxOcrEngineLogLevelActionPerformed(ActionEvent e)
    {
        // equals is used against the selected item, so choosing the same level again writes
        // nothing. The cast depends on the constructor having filled this combo box with LogLevel
        // constants; a model holding another type would make it throw ClassCastException.
        if (!suspended && workflowDesignerForm != null &&
                !operation.logLevel.equals(comboBoxOcrEngineLogLevel.getSelectedItem()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.logLevel = (LogLevel) comboBoxOcrEngineLogLevel.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the page segmentation mode (PSM) setting.
     *
     * @param e the change event fired
     */
    private void comboBoxPsmActionPerformed(ActionEvent e)
    {
        // Page segmentation mode has no dependent controls, so this handler only stores the
        // selection and refreshes the list.
        if (!suspended && workflowDesignerForm != null &&
                !operation.psm.equals(comboBoxPsm.getSelectedItem()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.psm = (PageSegmentationMode) comboBoxPsm.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the OCR engine modes setting.
     *
     * @param e the change event fired
     */
    private void comboBoxOemActionPerformed(ActionEvent e)
    {
        // The cast to OcrEngineModes matches the model that the constructor builds from
        // OcrEngineModes.values().
        if (!suspended && workflowDesignerForm != null &&
                !operation.oem.equals(comboBoxOem.getSelectedItem()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.oem = (OcrEngineModes) comboBoxOem.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the per-file timeout checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxFileTimeoutActionPerformed(ActionEvent e)
    {
        // Only the timeout spinner is enabled or disabled here; labelSeconds2 keeps its state.
        if (!suspended && workflowDesignerForm != null &&
                operation.timeoutPerFileEnabled != checkBoxFileTimeout.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.timeoutPerFileEnabled = checkBoxFileTimeout.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        spinnerFileTimeout.setEnabled(operation.timeoutPerFileEnabled);
    }

    /**
     * Updates the runtime operation's data from the per-file timeout spinner.
     *
     * @param e the change event fired
     */
    private void spinnerFileTimeoutStateChanged(ChangeEvent e)
    {
        // The timeout model starts at 600 and allows 0 to 100000 in steps of 1. Like the other
        // spinners, this handler checks only suspended and leaves the operation list alone.
        if (!suspended && operation.timeoutPerFile != spinnerFileTimeout.getIntegerValue())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.timeoutPerFile = spinnerFileTimeout.getIntegerValue();
        }
    }

    /**
     * Updates the runtime operation's data from the rasterize PDF DPI checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxRasterizePdfDpiActionPerformed(ActionEvent e)
    {
        // Enables or disables only spinnerRasterizeDpi. This flag and rasterizePdfDpi are
        // independent of the dpiEnabled and dpi pair, so each can be on while the other is off.
        if (!suspended && workflowDesignerForm != null &&
                operation.rasterizePdfDpiEnabled != checkBoxRasterizePdfDpi.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.rasterizePdfDpiEnabled = checkBoxRasterizePdfDpi.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        spinnerRasterizeDpi.setEnabled(operation.rasterizePdfDpiEnabled);
    }

    /**
     * Updates the runtime operation's data from the OCR temp folder checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxOcrTempFolderActionPerformed(ActionEvent e)
    {
        // Enables or disables the temp folder field and its Browse button.
        // checkBoxDontClearOcrTemp is not tied to this box and stays enabled whether or not a temp
        // folder is set.
        if (!suspended && workflowDesignerForm != null &&
                operation.ocrTempFolderEnabled != checkBoxOcrTempFolder.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.ocrTempFolderEnabled = checkBoxOcrTempFolder.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldOcrTempFolder.setEnabled(operation.ocrTempFolderEnabled);
        buttonBrowseTempFolder.setEnabled(operation.ocrTempFolderEnabled);
    }

    /**
     * Updates the runtime operation's data from the rasterize PDF DPI spinner.
     *
     * @param e the change event fired
     */
    private void spinnerRasterizeDpiStateChanged(ChangeEvent e)
    {
        // Same bounds as the DPI spinner, 0 to 2400 starting at 300, but the value is written to
        // rasterizePdfDpi.
        if (!suspended && operation.rasterizePdfDpi != spinnerRasterizeDpi.getIntegerValue())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.rasterizePdfDpi = spinnerRasterizeDpi.getIntegerValue();
        }
    }

    /**
     * Event handling for the Browse button for the OCR temporary folder.
     *
     * @param e the event fired on button click
     */
    private void buttonBrowseTempFolderActionPerformed(ActionEvent e)
    {
        // A directories-only chooser that starts at and preselects the current temp folder text.
        // Cancelling leaves the field as it is, and an approved folder reaches
        // operation.ocrTempFolder through the field's change callback.
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldOcrTempFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ConfigureNativeOcrPanel.SelectOcrTempFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldOcrTempFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldOcrTempFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Updates the runtime operation's data from the engine don't clear temp checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxDontClearOcrTempActionPerformed(ActionEvent e)
    {
        // This option has no dependent control to enable, which is why updateUi does not replay
        // this handler.
        if (!suspended && workflowDesignerForm != null &&
                operation.dontClearOcrTemp != checkBoxDontClearOcrTemp.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.dontClearOcrTemp = checkBoxDontClearOcrTemp.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates the runtime operation's data from the engine deskew checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxDeskewActionPerformed(ActionEvent e)
    {
        // Unticking deskew can force rotation off, because setAutoRotateDisabled checks the new
        // state after the write. For example, with rotate on and rotation set to AUTO_DETECT,
        // clearing deskew leaves rotate false and the rotation combo box disabled. The helper runs
        // only inside the change block, so a call with no real change, such as the one made from
        // setAutoRotateRequirements, never reaches it.
        if (!suspended && workflowDesignerForm != null &&
                operation.deskew != checkBoxDeskew.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.deskew = checkBoxDeskew.isSelected();
            workflowDesignerForm.updateOperationListView(operation);

            // Auto-detect rotation cannot stay on without deskew
            setAutoRotateDisabled();
        }
    }

    /**
     * Updates the runtime operation's data from the engine rotate checkbox.
     *
     * @param e the change event fired
     */
    private void checkBoxRotateActionPerformed(ActionEvent e)
    {
        // Ticking rotate while rotation is AUTO_DETECT also ticks deskew. For example, with deskew
        // off, ticking rotate sets rotate to true, then setAutoRotateRequirements sets deskew to
        // true in both the box and the operation; the deskew handler it calls sees no difference
        // and does nothing further.
        if (!suspended && workflowDesignerForm != null &&
                operation.rotate != checkBoxRotate.isSelected())
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.rotate = checkBoxRotate.isSelected();
            workflowDesignerForm.updateOperationListView(operation);

            // If auto rotation is enabled, then deskew should be enabled
            setAutoRotateRequirements();
        }
        // The rotation combo box follows the stored rotate flag, including after
        // setAutoRotateDisabled has turned rotate off.
        comboBoxRotate.setEnabled(operation.rotate);
    }

    /**
     * Updates the runtime operation's data from the engine rotate setting.
     *
     * @param e the change event fired
     */
    private void comboBoxRotateActionPerformed(ActionEvent e)
    {
        // Choosing AUTO_DETECT while rotate is on turns deskew on through
        // setAutoRotateRequirements. Choosing any other rotation leaves deskew unchanged, and with
        // a non-auto rotation, a later unticking of deskew does not touch rotate.
        if (!suspended && workflowDesignerForm != null &&
                !operation.rotation.equals(comboBoxRotate.getSelectedItem()))
        {
            operation.modifiedSinceWorkflowSaved = true;
            // Update runtime parameter
            operation.rotation = (Rotation) comboBoxRotate.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            // If auto rotation is enabled, then deskew should be enabled
            setAutoRotateRequirements();
        }
    }

    /**
     * If auto-detect rotation is enabled while deskew is off, then rotation is turned off.
     * Otherwise rotation is left untouched.
     */
    private void setAutoRotateDisabled()
    {
        // The checkbox and operation.rotate are both cleared before the handler is called, so the
        // handler finds them equal. It therefore skips the modified flag and the list refresh and
        // only disables the rotation combo box. The deskew change that led here has already marked
        // the operation modified.
        if (operation.rotate && Rotation.AUTO_DETECT.equals(operation.rotation) && !operation
                .deskew)
        {
            checkBoxRotate.setSelected(false);
            operation.rotate = false;
            checkBoxRotateActionPerformed(null);
        }
    }

    /**
     * If auto-detect rotation is enabled, then deskew is enabled as well. If auto-detect
     * rotation is off, then deskew is left untouched.
     */
    private void setAutoRotateRequirements()
    {
        // Mirror image of setAutoRotateDisabled. Deskew is set in both the box and the operation
        // first, so checkBoxDeskewActionPerformed sees no change, writes nothing and never calls
        // setAutoRotateDisabled, which keeps the two helpers from calling each other. The rotate
        // or rotation change that led here has already set the modified flag.
        if (operation.rotate && operation.rotation.equals(Rotation.AUTO_DETECT))
        {
            checkBoxDeskew.setSelected(true);
            operation.deskew = true;
            checkBoxDeskewActionPerformed(null);
        }
    }

    //GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="generated code">
    private void initComponents()
    {
        // Captions come from this bundle, while the chooser titles come from iu. getString throws
        // MissingResourceException for an absent key, so a misspelled key stops the panel from
        // being built.
        ResourceBundle bundle = ResourceBundle
                .getBundle("internationalization.WorkflowUiText");
        panel1 = new JPanel();
        radioButtonPredetermined = new JRadioButton();
        spinnerPredeterminedWorkers = new AutoCommitIntegerJSpinner();
        labelWorkers = new JLabel();
        radioButtonPerProcessorCore = new JRadioButton();
        spinnerWorkersPerCpuCore = new AutoCommitDoubleJSpinner();
        labelWorkersPerCore = new JLabel();
        checkBoxOcrEngineBinariesFolder = new JCheckBox();
        textFieldOcrEngineBinariesFolder = new JTextPaneWithParameterHighlight();
        buttonBrowseOcrEngineBinaries = new JButton();
        checkBoxUserWords = new JCheckBox();
        textFieldUserWordsFile = new JTextPaneWithParameterHighlight();
        buttonBrowseUserWordsFile = new JButton();
        checkBoxUserPatterns = new JCheckBox();
        textFieldUserPatternsFile = new JTextPaneWithParameterHighlight();
        buttonBrowseUserPatternsFile = new JButton();
        checkBoxDpi = new JCheckBox();
        panel2 = new JPanel();
        spinnerResolutionDpi = new AutoCommitIntegerJSpinner();
        labelDpi = new JLabel();
        checkBoxRasterizePdfDpi = new JCheckBox();
        panel8 = new JPanel();
        spinnerRasterizeDpi = new AutoCommitIntegerJSpinner();
        labelDpi2 = new JLabel();
        checkBoxOcrEngineLogLevel = new JCheckBox();
        panel3 = new JPanel();
        comboBoxOcrEngineLogLevel = new JComboBox<>();
        checkBoxLanguages = new JCheckBox();
        textFieldLanguages = new JTextPaneWithParameterHighlight();
        checkBoxPsm = new JCheckBox();
        panel5 = new JPanel();
        comboBoxPsm = new JComboBox<>();
        checkBoxDeskew = new JCheckBox();
        checkBoxRotate = new JCheckBox();
        panel9 = new JPanel();
        comboBoxRotate = new JComboBox<>();
        checkBoxOem = new JCheckBox();
        panel6 = new JPanel();
        comboBoxOem = new JComboBox<>();
        checkBoxConfigFile = new JCheckBox();
        textFieldConfigFile = new JTextPaneWithParameterHighlight();
        buttonBrowseEngineConfigFile = new JButton();
        checkBoxFileTimeout = new JCheckBox();
        panel7 = new JPanel();
        spinnerFileTimeout = new AutoCommitIntegerJSpinner();
        labelSeconds2 = new JLabel();
        checkBoxOcrTempFolder = new JCheckBox();
        textFieldOcrTempFolder = new JTextPaneWithParameterHighlight();
        buttonBrowseTempFolder = new JButton();
        checkBoxDontClearOcrTemp = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "16*(default, $lgap), default"));

        //======== panel1 ========
        {
            // The worker group is a nested grid of three columns separated by gaps. Each radio
            // button, its spinner and its label share one row, and the two rows are 1 and 3.
            panel1.setBorder(new TitledBorder(bundle
                    .getString("ReplaceTextPanel.panel1.border")));
            panel1.setLayout(new FormLayout(
                    "2*(default, $lcgap), default",
                    "default, $lgap, default"));

            //---- radioButtonPredetermined ----
            radioButtonPredetermined.setText(bundle
                    .getString("ConfigureNativeOcrPanel.radioButtonPredetermined.text"));
            // Both radio buttons use one handler, which reads both buttons to decide the mode, so
            // the event object itself is not needed.
            radioButtonPredetermined
                    .addActionListener(e -> radioButtonWorkersAssignmentMethodActionPerformed(e));
            panel1.add(radioButtonPredetermined, CC.xy(1, 1));

            //---- spinnerPredeterminedWorkers ----
            spinnerPredeterminedWorkers.setModel(new SpinnerNumberModel(1, 1, 99, 1));
            // The model is installed before the listener is added, so setting it fires no handler.
            // The range is 1 to 99, starting at 1.
            spinnerPredeterminedWorkers
                    .addChangeListener(e -> spinnerPredeterminedWorkersStateChanged(e));
            panel1.add(spinnerPredeterminedWorkers, CC.xy(3, 1));

            //---- labelWorkers ----
            labelWorkers.setText(bundle
                    .getString("ConfigureNativeOcrPanel.labelWorkers.text"));
            panel1.add(labelWorkers, CC.xy(5, 1));

            //---- radioButtonPerProcessorCore ----
            radioButtonPerProcessorCore.setText(bundle
                    .getString("ConfigureNativeOcrPanel.radioButtonPerProcessorCore.text"));
            radioButtonPerProcessorCore
                    .addActionListener(e -> radioButtonWorkersAssignmentMethodActionPerformed(e));
            panel1.add(radioButtonPerProcessorCore, CC.xy(1, 3));

            //---- spinnerWorkersPerCpuCore ----
            spinnerWorkersPerCpuCore.setModel(new SpinnerNumberModel(1.0, 0.01, 4.0, 0.1));
            // Double model: starts at 1.0, minimum 0.01, maximum 4.0, step 0.1. Its handler reads
            // it back with getDoubleValue.
            spinnerWorkersPerCpuCore
                    .addChangeListener(e -> spinnerWorkersPerCpuCoreStateChanged(e));
            panel1.add(spinnerWorkersPerCpuCore, CC.xy(3, 3));

            //---- labelWorkersPerCore ----
            labelWorkersPerCore.setText(bundle
                    .getString("ConfigureNativeOcrPanel.labelWorkersPerCore.text"));
            panel1.add(labelWorkersPerCore, CC.xy(5, 3));
        }
        // panel1 spans all five columns of the outer grid in its first row. The outer columns are
        // checkbox, gap, growing editor, gap and Browse button; the outer rows alternate between
        // content and gap, so controls sit on odd rows from 1 to 31.
        add(panel1, CC.xywh(1, 1, 5, 1));

        //---- checkBoxOcrEngineBinariesFolder ----
        checkBoxOcrEngineBinariesFolder.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxOcrEngineBinariesFolder.text"));
        // Checkbox listeners are action listeners, so they fire on user clicks but not on
        // setSelected. That is why updateUi calls each handler itself.
        checkBoxOcrEngineBinariesFolder
                .addActionListener(e -> checkBoxOcrEngineBinariesFolderActionPerformed(e));
        add(checkBoxOcrEngineBinariesFolder, CC.xy(1, 3));

        //---- textFieldOcrEngineBinariesFolder ----
        textFieldOcrEngineBinariesFolder.setText("C:\\Data\\Images");
        // The text set just before this is only a starting value. updateUi overwrites it with the
        // stored path, and because the change callback is attached after initComponents, it is
        // never written to the operation.
        add(textFieldOcrEngineBinariesFolder, CC.xy(3, 3));

        //---- buttonBrowseOcrEngineBinaries ----
        buttonBrowseOcrEngineBinaries.setText(bundle
                .getString("ConfigureNativeOcrPanel.buttonBrowseOcrEngineBinaries.text"));
        buttonBrowseOcrEngineBinaries
                .addActionListener(e -> buttonBrowseOcrEngineBinariesActionPerformed(e));
        add(buttonBrowseOcrEngineBinaries, CC.xy(5, 3));

        //---- checkBoxUserWords ----
        checkBoxUserWords.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxUserWords.text"));
        checkBoxUserWords.addActionListener(e -> checkBoxUserWordsActionPerformed(e));
        add(checkBoxUserWords, CC.xy(1, 5));

        //---- textFieldUserWordsFile ----
        textFieldUserWordsFile.setText("C:\\Data\\Images");
        add(textFieldUserWordsFile, CC.xy(3, 5));

        //---- buttonBrowseUserWordsFile ----
        buttonBrowseUserWordsFile.setText(bundle
                .getString("ConfigureNativeOcrPanel.buttonBrowseUserWordsFile.text"));
        buttonBrowseUserWordsFile
                .addActionListener(e -> buttonBrowseUserWordsFileActionPerformed(e));
        add(buttonBrowseUserWordsFile, CC.xy(5, 5));

        //---- checkBoxUserPatterns ----
        checkBoxUserPatterns.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxUserPatterns.text"));
        checkBoxUserPatterns.addActionListener(e -> checkBoxUserPatternsActionPerformed(e));
        add(checkBoxUserPatterns, CC.xy(1, 7));

        //---- textFieldUserPatternsFile ----
        textFieldUserPatternsFile.setText("C:\\Data\\Images");
        add(textFieldUserPatternsFile, CC.xy(3, 7));

        //---- buttonBrowseUserPatternsFile ----
        buttonBrowseUserPatternsFile.setText(bundle
                .getString("ConfigureNativeOcrPanel.buttonBrowseUserPatternsFile.text"));
        buttonBrowseUserPatternsFile
                .addActionListener(e -> buttonBrowseUserPatternsFileActionPerformed(e));
        add(buttonBrowseUserPatternsFile, CC.xy(5, 7));

        //---- checkBoxDpi ----
        checkBoxDpi.setText(bundle.getString("ConfigureNativeOcrPanel.checkBoxDpi.text"));
        checkBoxDpi.addActionListener(e -> checkBoxDpiActionPerformed(e));
        add(checkBoxDpi, CC.xy(1, 9));

        //======== panel2 ========
        {
            // panel2 places the DPI spinner and its label side by side so that both share the
            // editor column of one row.
            panel2.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- spinnerResolutionDpi ----
            spinnerResolutionDpi.setModel(new SpinnerNumberModel(300, 0, 2400, 1));
            // DPI model: starts at 300, allows 0 to 2400, step 1. The listener is added after the
            // model, as with the other spinners.
            spinnerResolutionDpi
                    .addChangeListener(e -> spinnerResolutionDpiStateChanged(e));
            panel2.add(spinnerResolutionDpi, CC.xy(1, 1));

            //---- labelDpi ----
            labelDpi.setText(bundle.getString("ConfigureNativeOcrPanel.labelDpi.text"));
            panel2.add(labelDpi, CC.xy(3, 1));
        }
        add(panel2, CC.xy(3, 9));

        //---- checkBoxRasterizePdfDpi ----
        checkBoxRasterizePdfDpi.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxRasterizePdfDpi.text"));
        checkBoxRasterizePdfDpi
                .addActionListener(e -> checkBoxRasterizePdfDpiActionPerformed(e));
        add(checkBoxRasterizePdfDpi, CC.xy(1, 11));

        //======== panel8 ========
        {
            panel8.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- spinnerRasterizeDpi ----
            spinnerRasterizeDpi.setModel(new SpinnerNumberModel(300, 0, 2400, 1));
            spinnerRasterizeDpi
                    .addChangeListener(e -> spinnerRasterizeDpiStateChanged(e));
            panel8.add(spinnerRasterizeDpi, CC.xy(1, 1));

            //---- labelDpi2 ----
            labelDpi2.setText(bundle.getString("ConfigureNativeOcrPanel.labelDpi2.text"));
            panel8.add(labelDpi2, CC.xy(3, 1));
        }
        // The rasterize row mirrors the DPI row, with its own panel, spinner and label in the
        // editor column.
        add(panel8, CC.xy(3, 11));

        //---- checkBoxOcrEngineLogLevel ----
        checkBoxOcrEngineLogLevel.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxOcrEngineLogLevel.text"));
        checkBoxOcrEngineLogLevel
                .addActionListener(e -> checkBoxOcrEngineLogLevelActionPerformed(e));
        add(checkBoxOcrEngineLogLevel, CC.xy(1, 13));

        //======== panel3 ========
        {
            // Each combo box sits in a one-cell panel, so it keeps its preferred width instead of
            // stretching across the growing editor column.
            panel3.setLayout(new FormLayout(
                    "default",
                    "default"));

            //---- comboBoxOcrEngineLogLevel ----
            comboBoxOcrEngineLogLevel
                    .addActionListener(e -> comboBoxOcrEngineLogLevelActionPerformed(e));
            panel3.add(comboBoxOcrEngineLogLevel, CC.xy(1, 1));
        }
        add(panel3, CC.xy(3, 13));

        //---- checkBoxLanguages ----
        checkBoxLanguages.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxLanguages.text"));
        checkBoxLanguages.addActionListener(e -> checkBoxLanguagesActionPerformed(e));
        add(checkBoxLanguages, CC.xy(1, 15));

        //---- textFieldLanguages ----
        textFieldLanguages.setText("eng");
        add(textFieldLanguages, CC.xy(3, 15));

        //---- checkBoxPsm ----
        checkBoxPsm.setText(bundle.getString("ConfigureNativeOcrPanel.checkBoxPsm.text"));
        checkBoxPsm.addActionListener(e -> checkBoxPsmActionPerformed(e));
        add(checkBoxPsm, CC.xy(1, 17));

        //======== panel5 ========
        {
            panel5.setLayout(new FormLayout(
                    "default",
                    "default"));

            //---- comboBoxPsm ----
            comboBoxPsm.addActionListener(e -> comboBoxPsmActionPerformed(e));
            panel5.add(comboBoxPsm, CC.xy(1, 1));
        }
        add(panel5, CC.xy(3, 17));

        //---- checkBoxDeskew ----
        checkBoxDeskew.setText(bundle.getString("ConfigureNativeOcrPanel.checkBoxDeskew.text"));
        // The deskew box has a row of its own with no editor beside it. Its handler may turn
        // rotation off.
        checkBoxDeskew.addActionListener(e -> checkBoxDeskewActionPerformed(e));
        add(checkBoxDeskew, CC.xy(1, 19));

        //---- checkBoxRotate ----
        checkBoxRotate.setText("Rotate");
        // Rotate sits on the row below deskew, with the rotation combo box beside it. Their
        // handlers and the two helpers keep rotate and deskew consistent when rotation is
        // AUTO_DETECT.
        checkBoxRotate.addActionListener(e -> checkBoxRotateActionPerformed(e));
        add(checkBoxRotate, CC.xy(1, 21));

        //======== panel9 ========
        {
            panel9.setLayout(new FormLayout(
                    "default",
                    "default"));

            //---- comboBoxRotate ----
            comboBoxRotate.addActionListener(e -> comboBoxRotateActionPerformed(e));
            panel9.add(comboBoxRotate, CC.xy(1, 1));
        }
        add(panel9, CC.xy(3, 21));

        //---- checkBoxOem ----
        checkBoxOem.setText(bundle.getString("ConfigureNativeOcrPanel.checkBoxOem.text"));
        checkBoxOem.addActionListener(e -> checkBoxOemActionPerformed(e));
        add(checkBoxOem, CC.xy(1, 23));

        //======== panel6 ========
        {
            panel6.setLayout(new FormLayout(
                    "default",
                    "default"));

            //---- comboBoxOem ----
            comboBoxOem.addActionListener(e -> comboBoxOemActionPerformed(e));
            panel6.add(comboBoxOem, CC.xy(1, 1));
        }
        add(panel6, CC.xy(3, 23));

        //---- checkBoxConfigFile ----
        checkBoxConfigFile.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxConfigFile.text"));
        checkBoxConfigFile.addActionListener(e -> checkBoxConfigFileActionPerformed(e));
        add(checkBoxConfigFile, CC.xy(1, 25));

        //---- textFieldConfigFile ----
        textFieldConfigFile.setText("C:\\Data\\Images");
        add(textFieldConfigFile, CC.xy(3, 25));

        //---- buttonBrowseEngineConfigFile ----
        buttonBrowseEngineConfigFile.setText(bundle
                .getString("ReplaceTextPanel.buttonBrowseEngineConfigFile.text"));
        buttonBrowseEngineConfigFile
                .addActionListener(e -> buttonBrowseEngineConfigFileActionPerformed(e));
        add(buttonBrowseEngineConfigFile, CC.xy(5, 25));

        //---- checkBoxFileTimeout ----
        checkBoxFileTimeout.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxFileTimeout.text"));
        checkBoxFileTimeout.addActionListener(e -> checkBoxFileTimeoutActionPerformed(e));
        add(checkBoxFileTimeout, CC.xy(1, 27));

        //======== panel7 ========
        {
            panel7.setLayout(new FormLayout(
                    "default, $lcgap, default",
                    "default"));

            //---- spinnerFileTimeout ----
            spinnerFileTimeout.setModel(new SpinnerNumberModel(600, 0, 100000, 1));
            spinnerFileTimeout
                    .addChangeListener(e -> spinnerFileTimeoutStateChanged(e));
            panel7.add(spinnerFileTimeout, CC.xy(1, 1));

            //---- labelSeconds2 ----
            labelSeconds2.setText(bundle
                    .getString("ConfigureNativeOcrPanel.labelSeconds2.text"));
            panel7.add(labelSeconds2, CC.xy(3, 1));
        }
        add(panel7, CC.xy(3, 27));

        //---- checkBoxOcrTempFolder ----
        checkBoxOcrTempFolder.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxOcrTempFolder.text"));
        checkBoxOcrTempFolder.addActionListener(e -> checkBoxOcrTempFolderActionPerformed(e));
        add(checkBoxOcrTempFolder, CC.xy(1, 29));

        //---- textFieldOcrTempFolder ----
        textFieldOcrTempFolder.setText("C:\\Data\\Images");
        add(textFieldOcrTempFolder, CC.xy(3, 29));

        //---- buttonBrowseTempFolder ----
        buttonBrowseTempFolder.setText(bundle
                .getString("ReplaceTextPanel.buttonBrowseTempFolder.text"));
        buttonBrowseTempFolder
                .addActionListener(e -> buttonBrowseTempFolderActionPerformed(e));
        add(buttonBrowseTempFolder, CC.xy(5, 29));

        //---- checkBoxDontClearOcrTemp ----
        checkBoxDontClearOcrTemp.setText(bundle
                .getString("ConfigureNativeOcrPanel.checkBoxDontClearOcrTemp.text"));
        checkBoxDontClearOcrTemp
                .addActionListener(e -> checkBoxDontClearOcrTempActionPerformed(e));
        // This checkbox spans the checkbox and editor columns, 1 through 3, of the last filled
        // row, leaving the Browse column empty.
        add(checkBoxDontClearOcrTemp, CC.xywh(1, 31, 3, 1));

        //---- buttonGroupWorkers ----
        ButtonGroup buttonGroupWorkers = new ButtonGroup();
        // Grouping makes the two radio buttons mutually exclusive. The group is a local variable,
        // but the buttons' models keep a reference to it, so it needs no field.
        buttonGroupWorkers.add(radioButtonPredetermined);
        buttonGroupWorkers.add(radioButtonPerProcessorCore);
    }// </editor-fold>
    //GEN-END:initComponents

    //GEN-BEGIN:variables
    // JFormDesigner - Variables declaration - DO NOT MODIFY
    private JPanel panel1;
    private JRadioButton radioButtonPredetermined;
    private AutoCommitIntegerJSpinner spinnerPredeterminedWorkers;
    private JLabel labelWorkers;
    private JRadioButton radioButtonPerProcessorCore;
    /**
     * The only double-valued spinner; its handler is the one place where values are compared as
     * doubles.
     */
    private AutoCommitDoubleJSpinner spinnerWorkersPerCpuCore;
    private JLabel labelWorkersPerCore;
    private JCheckBox checkBoxOcrEngineBinariesFolder;
    /**
     * Path text panes whose text reaches the operation only through the change callbacks
     * registered in the constructor.
     */
    private JTextPaneWithParameterHighlight textFieldOcrEngineBinariesFolder;
    private JButton buttonBrowseOcrEngineBinaries;
    private JCheckBox checkBoxUserWords;
    private JTextPaneWithParameterHighlight textFieldUserWordsFile;
    private JButton buttonBrowseUserWordsFile;
    private JCheckBox checkBoxUserPatterns;
    private JTextPaneWithParameterHighlight textFieldUserPatternsFile;
    private JButton buttonBrowseUserPatternsFile;
    private JCheckBox checkBoxDpi;
    private JPanel panel2;
    private AutoCommitIntegerJSpinner spinnerResolutionDpi;
    private JLabel labelDpi;
    private JCheckBox checkBoxRasterizePdfDpi;
    private JPanel panel8;
    private AutoCommitIntegerJSpinner spinnerRasterizeDpi;
    private JLabel labelDpi2;
    private JCheckBox checkBoxOcrEngineLogLevel;
    private JPanel panel3;
    /**
     * A raw JComboBox holding LogLevel constants from the constructor; its handler casts the
     * selection back to LogLevel.
     */
    private JComboBox comboBoxOcrEngineLogLevel;
    private JCheckBox checkBoxLanguages;
    private JTextPaneWithParameterHighlight textFieldLanguages;
    private JCheckBox checkBoxPsm;
    private JPanel panel5;
    private JComboBox comboBoxPsm;
    /**
     * Deskew checkbox; setAutoRotateRequirements may tick it in code when rotate is on with
     * AUTO_DETECT.
     */
    private JCheckBox checkBoxDeskew;
    private JCheckBox checkBoxRotate;
    private JPanel panel9;
    /**
     * Holds Rotation constants. Its selection, together with checkBoxRotate and checkBoxDeskew,
     * decides whether the helpers couple rotation and deskew.
     */
    private JComboBox comboBoxRotate;
    private JCheckBox checkBoxOem;
    private JPanel panel6;
    /**
     * Holds OcrEngineModes constants; it is enabled only while oemEnabled is stored as true.
     */
    private JComboBox comboBoxOem;
    private JCheckBox checkBoxConfigFile;
    private JTextPaneWithParameterHighlight textFieldConfigFile;
    private JButton buttonBrowseEngineConfigFile;
    private JCheckBox checkBoxFileTimeout;
    private JPanel panel7;
    private AutoCommitIntegerJSpinner spinnerFileTimeout;
    private JLabel labelSeconds2;
    private JCheckBox checkBoxOcrTempFolder;
    private JTextPaneWithParameterHighlight textFieldOcrTempFolder;
    private JButton buttonBrowseTempFolder;
    /**
     * A stand-alone option with no dependent control, so updateUi sets it but replays no handler
     * for it.
     */
    private JCheckBox checkBoxDontClearOcrTemp;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
