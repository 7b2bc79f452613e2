/*
 * Edits one AddEvidenceRepositoryOperation through a Swing form: initComponents builds and lays
 * out the widgets, updateUi copies the operation's fields into them, and each widget's listener
 * writes its value back into the same operation object. A listener writes back only when the
 * inherited suspended flag is false, and seven of the ten also need a workflow designer form to be
 * set. A write that changes a value sets modifiedSinceWorkflowSaved, and the handlers that check
 * for the form also ask it to refresh its operation list. The enabled state of the custodian level
 * spinner and of the prefix field, and the naming preview label, are derived from the operation
 * after each relevant change rather than from the widgets.
 */
package com.selmevik.workflow.ui.operations.addevidencerepository;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflow.core.execution.options.addevidencerepository.EvidenceNameMode;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CharsetComboBox;
import com.selmevik.workflow.ui.utils.CountryComboBox;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.LanguageComboBox;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.joda.time.DateTimeZone;

public class AddEvidenceRepositoryPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceRepositoryPanel.class);

    /**
     * Supplies the strings built at run time, such as the chooser title and the preview parts,
     * from the WorkflowText bundle; initComponents reads the static label texts from the separate
     * WorkflowUiText bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited; handlers assign its public fields directly, so a change is in
     * the model as soon as a listener accepts it.
     */
    private AddEvidenceRepositoryOperation operation;

    /**
     * initComponents must run first because every later line touches widgets it creates; the text
     * and spinner listeners are attached only after the widgets exist.
     */
    public AddEvidenceRepositoryPanel(AddEvidenceRepositoryOperation operation) {
        this.operation = operation;
        initComponents();

        DarkModeUtils.setComboboxColor(comboBoxTimeZone);
        DarkModeUtils.setComboboxColor(comboBoxSourceEncoding);
        DarkModeUtils.setComboboxColor(comboBoxSourceCountry);
        DarkModeUtils.setComboboxColor(comboBoxSourceLanguage);

        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldEvidenceNamePrefix, e -> textFieldEvidenceNamePrefixChanged());
        spinnerCustodiansLevel.addValueChangeListener(e -> spinnerCustodiansLevelStateChanged(e));
    }

    /**
     * Loads every widget from the operation; the programmatic setters below can fire the same
     * listeners a user edit would, so their equality checks keep unchanged values from marking the
     * workflow modified.
     */
    @Override
    public void updateUi() {
        textFieldPath.setText(operation.source);
        // If custodianMode matches none of the three values, no radio button changes here, and the
        // handler run at the end reads whatever buttons are selected; with none selected it picks
        // CUSTODIAN_AT_LEVEL.
        if (operation.custodianMode == CustodianMode.NO_CUSTODIANS) {
            radioButtonNoCustodians.setSelected(true);
        } else if (operation.custodianMode == CustodianMode.CUSTODIAN_PER_FILE) {
            radioButtonCustodiansLevel1.setSelected(true);
        } else if (operation.custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL) {
            radioButtonCustodiansCustomLevel.setSelected(true);
        }
        spinnerCustodiansLevel.setValue(operation.custodianLevel);
        if (operation.evidenceNameMode == EvidenceNameMode.FROM_CONTENT) {
            radioButtonEvidenceNameContent.setSelected(true);
        } else if (operation.evidenceNameMode == EvidenceNameMode.NUMBERED) {
            radioButtonEvidenceNameNumber.setSelected(true);
        }
        checkBoxEvidenceNamePrefix.setSelected(operation.evidenceNameUsePrefix);
        textFieldEvidenceNamePrefix.setText(operation.evidenceNamePrefix);
        // DateTimeZone.forID throws IllegalArgumentException for an unknown ID; the failure is
        // only logged, so the remaining fields still load.
        try {
            comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
        } catch (Exception e) {
            LOGGER.warn("Cannot display timezone", e);
        }
        try {
            comboBoxSourceEncoding.setSelectedItem(operation.sourceEncoding);
        } catch (Exception e) {
            LOGGER.warn("Cannot display encoding", e);
        }
        comboBoxSourceLanguage.setSelectedLanguage(operation.sourceLanguageLocale);
        comboBoxSourceCountry.setSelectedCountry(operation.sourceLocalCountry);
        // Passing null reruns the two handlers, which never read their event, so the spinner and
        // prefix field enabled states and the preview label follow the values just loaded.
        radioButtonCustodianActionPerformed(null);
        checkBoxEvidenceNamePrefixActionPerformed(null);
    }

    /**
     * Compares with the stored source so that text equal to the model, as set by updateUi, does
     * not mark the workflow modified.
     */
    private void textFieldPathChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.source.equals(textFieldPath.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.source = textFieldPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The preview is refreshed even when nothing was written, since updatePreview reads only from
     * the operation.
     */
    private void textFieldEvidenceNamePrefixChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.evidenceNamePrefix.equals(textFieldEvidenceNamePrefix.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.evidenceNamePrefix = textFieldEvidenceNamePrefix.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updatePreview();
    }

    /**
     * The selected item is cast to a Joda DateTimeZone and compared by ID, so the model keeps the
     * zone ID string, not the zone object.
     */
    private void comboBoxTimeZoneActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
            if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.timeZoneId = selectedTimeZone.getID();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * With a path already present, the chooser opens in that path's parent so the current folder
     * shows as an entry, for example a path of C:\Evidence\Case1 opens in C:\Evidence. With an
     * empty path it opens in the stored EvidenceFolder option. A failure on either route is logged
     * and the dialog still opens.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("AddEvidenceRepositoryPanel.SelectEvidenceContainerFolder"));

        try {
            if (textFieldPath.getText().length() > 0) {
                jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()).getParentFile());
            } else {
                String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "EvidenceFolder", "");
                if (defaultEvidenceFolder != null) {
                    jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot set default evidence folder", ex);
        }

        // The localized Select text becomes the approve button label; cancelling leaves both the
        // path field and the stored option unchanged.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Show the selected folder and remember its parent as the default evidence folder
            File selectedPath = jFileChooser.getSelectedFile();
            // Setting the text fires the path field's change listener, and that listener is what
            // writes the new source into the operation.
            textFieldPath.setText(selectedPath.getAbsolutePath());
            // The parent of the chosen folder, when it has one, is stored as the default evidence
            // folder, so the next browse with an empty path starts beside it.
            if (selectedPath.getParentFile() != null) {
                Options.getInstance().setTextOption(null, "EvidenceFolder", selectedPath.getParentFile().getAbsolutePath());
            }
        }
    }

    /**
     * Only the model and the modified flag are updated here: there is no designer form check and
     * no operation list refresh, unlike the path handler. The stored encoding is compared with
     * equals against getSelectedCharset.
     */
    private void comboBoxSourceEncodingActionPerformed(ActionEvent e) {
        if (!suspended && !operation.sourceEncoding.equals(comboBoxSourceEncoding.getSelectedCharset())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceEncoding = comboBoxSourceEncoding.getSelectedCharset();
        }
    }

    /**
     * Shared by all three custodian radio buttons. The button group keeps at most one selected,
     * and the if chain maps it to a mode; the final else also catches the case where neither of
     * the first two is selected.
     */
    private void radioButtonCustodianActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            CustodianMode uiCustodianMode;
            if (radioButtonNoCustodians.isSelected()) {
                uiCustodianMode = CustodianMode.NO_CUSTODIANS;
            } else if (radioButtonCustodiansLevel1.isSelected()) {
                uiCustodianMode = CustodianMode.CUSTODIAN_PER_FILE;
            } else {
                uiCustodianMode = CustodianMode.CUSTODIAN_AT_LEVEL;
            }

            if (uiCustodianMode != operation.custodianMode) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.custodianMode = uiCustodianMode;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // Runs even while suspended and reads the operation rather than the buttons, so the
        // spinner is enabled only when the stored mode is CUSTODIAN_AT_LEVEL.
        spinnerCustodiansLevel.setEnabled(operation.custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL);
    }

    private void spinnerCustodiansLevelStateChanged(ChangeEvent e) {
        // Read before the guard; the spinner model bounds the value to 1 through 99.
        int spinnerValue = spinnerCustodiansLevel.getIntegerValue();
        if (!suspended && workflowDesignerForm != null && operation.custodianLevel != spinnerValue) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.custodianLevel = spinnerValue;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Shared by both naming radio buttons; any state other than the content button being selected
     * maps to NUMBERED.
     */
    private void radioButtonEvidenceNamingActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            EvidenceNameMode uiEvidenceNameMode;
            if (radioButtonEvidenceNameContent.isSelected()) {
                uiEvidenceNameMode = EvidenceNameMode.FROM_CONTENT;
            } else {
                uiEvidenceNameMode = EvidenceNameMode.NUMBERED;
            }

            if (uiEvidenceNameMode != operation.evidenceNameMode) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.evidenceNameMode = uiEvidenceNameMode;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // Runs outside the guard so the label matches the operation whether or not this event
        // changed it.
        updatePreview();
    }

    /**
     * Also called from updateUi with a null event to resync the prefix field and the preview.
     */
    private void checkBoxEvidenceNamePrefixActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.evidenceNameUsePrefix != checkBoxEvidenceNamePrefix.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.evidenceNameUsePrefix = checkBoxEvidenceNamePrefix.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // The prefix field, disabled at construction, is enabled from the stored flag, so it stays
        // in step with the model even when the write was skipped.
        textFieldEvidenceNamePrefix.setEnabled(operation.evidenceNameUsePrefix);
        updatePreview();
    }

    /**
     * Builds the label from the localized Preview text, then the prefix if enabled, then a
     * localized placeholder for the naming mode. Example: prefix enabled with Case- and mode
     * NUMBERED gives Preview + Case- + the OneTwoThree text; with the prefix disabled the Case-
     * part is left out.
     */
    private void updatePreview() {
        String result = iu.getString("AddEvidenceRepositoryPanel.Preview");
        if (operation.evidenceNameUsePrefix) {
            result += operation.evidenceNamePrefix;
        }
        if (operation.evidenceNameMode == EvidenceNameMode.FROM_CONTENT) {
            result += iu.getString("AddEvidenceRepositoryPanel.FolderName");
        } else {  // Numbered
            result += iu.getString("AddEvidenceRepositoryPanel.OneTwoThree");
        }
        labelPreview.setText(result);
    }

    /**
     * The selected item can be null, so it is checked before toString; the model keeps the item's
     * string form, compared with equals.
     */
    private void comboBoxSourceLanguageActionPerformed(ActionEvent e) {
        if (!suspended && comboBoxSourceLanguage.getSelectedItem() != null && !operation.sourceLanguageLocale.equals(comboBoxSourceLanguage.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceLanguageLocale = comboBoxSourceLanguage.getSelectedItem().toString();
        }
    }

    /**
     * Same pattern as the language handler, for the source country string.
     */
    private void comboBoxSourceCountryActionPerformed(ActionEvent e) {
        if (!suspended && comboBoxSourceCountry.getSelectedItem() != null && !operation.sourceLocalCountry.equals(comboBoxSourceCountry.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceLocalCountry = comboBoxSourceCountry.getSelectedItem().toString();
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelPath = new JLabel();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelCustodians = new JLabel();
        radioButtonNoCustodians = new JRadioButton();
        radioButtonCustodiansLevel1 = new JRadioButton();
        panelCustodianCustomLevel = new JPanel();
        radioButtonCustodiansCustomLevel = new JRadioButton();
        spinnerCustodiansLevel = new AutoCommitIntegerJSpinner();
        labelCustodianCustomLevel = new JLabel();
        labelNaming = new JLabel();
        radioButtonEvidenceNameContent = new JRadioButton();
        radioButtonEvidenceNameNumber = new JRadioButton();
        panelQueryPrefix = new JPanel();
        checkBoxEvidenceNamePrefix = new JCheckBox();
        textFieldEvidenceNamePrefix = new JTextPaneWithParameterHighlight();
        labelPreview = new JLabel();
        labelTimeZone = new JLabel();
        comboBoxTimeZone = new TimeZoneComboBox();
        labelSourceEncoding = new JLabel();
        comboBoxSourceEncoding = new CharsetComboBox();
        labelSourceLanguage = new JLabel();
        comboBoxSourceLanguage = new LanguageComboBox();
        labelSourceCountry = new JLabel();
        comboBoxSourceCountry = new CountryComboBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, left:default, $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default, $ugap, 3*(default, $lgap), default, $ugap, 3*(default, $lgap), default"));

        //---- labelPath ----
        labelPath.setText(bundle.getString("AddEvidenceRepositoryPanel.labelPath.text"));
        // The main layout has columns 1 for labels, 3 for left-aligned fields, 5 for growing space
        // and 7 for the button. Components sit on odd rows, and the unrelated gaps at rows 8 and
        // 16 split path and custodians, naming and preview, and the source settings into three
        // blocks.
        add(labelPath, CC.xy(1, 1));
        // Spans columns 3 to 5 so the browse button keeps column 7 on the same row.
        add(textFieldPath, CC.xywh(3, 1, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("AddEvidenceRepositoryPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 1));

        //---- labelCustodians ----
        labelCustodians.setText(bundle.getString("AddEvidenceRepositoryPanel.labelCustodians.text"));
        add(labelCustodians, CC.xy(1, 3));

        //---- radioButtonNoCustodians ----
        radioButtonNoCustodians.setText(bundle.getString("AddEvidenceRepositoryPanel.radioButtonNoCustodians.text"));
        radioButtonNoCustodians.addActionListener(e -> radioButtonCustodianActionPerformed(e));
        // The custodian options span columns 3 to 7, the full width right of the labels.
        add(radioButtonNoCustodians, CC.xywh(3, 3, 5, 1));

        //---- radioButtonCustodiansLevel1 ----
        radioButtonCustodiansLevel1.setText(bundle.getString("AddEvidenceRepositoryPanel.radioButtonCustodiansLevel1.text"));
        radioButtonCustodiansLevel1.addActionListener(e -> radioButtonCustodianActionPerformed(e));
        add(radioButtonCustodiansLevel1, CC.xywh(3, 5, 5, 1));

        //======== panelCustodianCustomLevel ========
        {
            // The inner layout puts the custom-level radio, a 27 dlu wide spinner and its trailing
            // label on one row, so the level reads inline with its option.
            panelCustodianCustomLevel.setLayout(new FormLayout(
                "default, $lcgap, 27dlu, $lcgap, default",
                "default"));

            //---- radioButtonCustodiansCustomLevel ----
            radioButtonCustodiansCustomLevel.setText(bundle.getString("AddEvidenceRepositoryPanel.radioButtonCustodiansCustomLevel.text"));
            radioButtonCustodiansCustomLevel.addActionListener(e -> radioButtonCustodianActionPerformed(e));
            panelCustodianCustomLevel.add(radioButtonCustodiansCustomLevel, CC.xy(1, 1));

            //---- spinnerCustodiansLevel ----
            spinnerCustodiansLevel.setModel(new SpinnerNumberModel(2, 1, 99, 1));
            // The model set just above starts at 2 and limits the level to 1 through 99 in steps
            // of 1; this listener writes each accepted value into the operation.
            spinnerCustodiansLevel.addChangeListener(e -> spinnerCustodiansLevelStateChanged(e));
            panelCustodianCustomLevel.add(spinnerCustodiansLevel, CC.xy(3, 1));

            //---- labelCustodianCustomLevel ----
            labelCustodianCustomLevel.setText(bundle.getString("AddEvidenceRepositoryPanel.labelCustodianCustomLevel.text"));
            panelCustodianCustomLevel.add(labelCustodianCustomLevel, CC.xy(5, 1));
        }
        // The inline custom-level panel takes row 7, the last row of the custodian block.
        add(panelCustodianCustomLevel, CC.xywh(3, 7, 5, 1));

        //---- labelNaming ----
        labelNaming.setText(bundle.getString("AddEvidenceRepositoryPanel.labelNaming.text"));
        add(labelNaming, CC.xy(1, 9));

        //---- radioButtonEvidenceNameContent ----
        radioButtonEvidenceNameContent.setText(bundle.getString("AddEvidenceRepositoryPanel.radioButtonEvidenceNameContent.text"));
        radioButtonEvidenceNameContent.addActionListener(e -> radioButtonEvidenceNamingActionPerformed(e));
        add(radioButtonEvidenceNameContent, CC.xywh(3, 9, 3, 1));

        //---- radioButtonEvidenceNameNumber ----
        radioButtonEvidenceNameNumber.setText(bundle.getString("AddEvidenceRepositoryPanel.radioButtonEvidenceNameNumber.text"));
        radioButtonEvidenceNameNumber.addActionListener(e -> radioButtonEvidenceNamingActionPerformed(e));
        add(radioButtonEvidenceNameNumber, CC.xywh(3, 11, 3, 1));

        //======== panelQueryPrefix ========
        {
            // The prefix field's column is at least 25 dlu and grows with the panel, while the
            // check box keeps its preferred width.
            panelQueryPrefix.setLayout(new FormLayout(
                "default, $lcgap, 25dlu:grow",
                "default"));

            //---- checkBoxEvidenceNamePrefix ----
            checkBoxEvidenceNamePrefix.setText(bundle.getString("AddEvidenceRepositoryPanel.checkBoxEvidenceNamePrefix.text"));
            checkBoxEvidenceNamePrefix.addActionListener(e -> checkBoxEvidenceNamePrefixActionPerformed(e));
            panelQueryPrefix.add(checkBoxEvidenceNamePrefix, CC.xy(1, 1));

            //---- textFieldEvidenceNamePrefix ----
            textFieldEvidenceNamePrefix.setEnabled(false);
            // The prefix field starts disabled; checkBoxEvidenceNamePrefixActionPerformed enables
            // it from the operation's flag, and updateUi runs that handler once.
            panelQueryPrefix.add(textFieldEvidenceNamePrefix, CC.xy(3, 1));
        }
        add(panelQueryPrefix, CC.xywh(3, 13, 3, 1));

        //---- labelPreview ----
        labelPreview.setText(bundle.getString("AddEvidenceRepositoryPanel.labelPreview.text"));
        // Sits under the naming options; updatePreview replaces this initial text once the
        // operation is loaded.
        add(labelPreview, CC.xy(3, 15));

        //---- labelTimeZone ----
        labelTimeZone.setText(bundle.getString("AddEvidenceRepositoryPanel.labelTimeZone.text"));
        add(labelTimeZone, CC.xy(1, 17));

        //---- comboBoxTimeZone ----
        comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
        // The time zone combo gets no label text here; its items come from the combo class itself.
        add(comboBoxTimeZone, CC.xy(3, 17));

        //---- labelSourceEncoding ----
        labelSourceEncoding.setText(bundle.getString("AddEvidenceRepositoryPanel.labelSourceEncoding.text"));
        add(labelSourceEncoding, CC.xy(1, 19));

        //---- comboBoxSourceEncoding ----
        comboBoxSourceEncoding.addActionListener(e -> comboBoxSourceEncodingActionPerformed(e));
        add(comboBoxSourceEncoding, CC.xy(3, 19));

        //---- labelSourceLanguage ----
        labelSourceLanguage.setText(bundle.getString("AddEvidenceRepositoryPanel.labelSourceLanguage.text"));
        add(labelSourceLanguage, CC.xy(1, 21));

        //---- comboBoxSourceLanguage ----
        comboBoxSourceLanguage.addActionListener(e -> comboBoxSourceLanguageActionPerformed(e));
        add(comboBoxSourceLanguage, CC.xy(3, 21));

        //---- labelSourceCountry ----
        labelSourceCountry.setText(bundle.getString("AddEvidenceRepositoryPanel.labelSourceCountry.text"));
        add(labelSourceCountry, CC.xy(1, 23));

        //---- comboBoxSourceCountry ----
        comboBoxSourceCountry.addActionListener(e -> comboBoxSourceCountryActionPerformed(e));
        add(comboBoxSourceCountry, CC.xy(3, 23));

        //---- buttonGroupCustodians ----
        ButtonGroup buttonGroupCustodians = new ButtonGroup();
        // Grouping makes the custodian radios mutually exclusive, which the if chain in
        // radioButtonCustodianActionPerformed relies on to map one selected button to one mode.
        buttonGroupCustodians.add(radioButtonNoCustodians);
        buttonGroupCustodians.add(radioButtonCustodiansLevel1);
        buttonGroupCustodians.add(radioButtonCustodiansCustomLevel);

        //---- buttonGroupNaming ----
        ButtonGroup buttonGroupNaming = new ButtonGroup();
        // With only two naming buttons grouped, selecting one clears the other, so the handler
        // needs to test just the content button.
        buttonGroupNaming.add(radioButtonEvidenceNameContent);
        buttonGroupNaming.add(radioButtonEvidenceNameNumber);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelPath;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
    private JLabel labelCustodians;
    private JRadioButton radioButtonNoCustodians;
    private JRadioButton radioButtonCustodiansLevel1;
    private JPanel panelCustodianCustomLevel;
    private JRadioButton radioButtonCustodiansCustomLevel;
    /**
     * Read through getIntegerValue and observed through both addValueChangeListener and
     * addChangeListener.
     */
    private AutoCommitIntegerJSpinner spinnerCustodiansLevel;
    private JLabel labelCustodianCustomLevel;
    private JLabel labelNaming;
    private JRadioButton radioButtonEvidenceNameContent;
    private JRadioButton radioButtonEvidenceNameNumber;
    private JPanel panelQueryPrefix;
    private JCheckBox checkBoxEvidenceNamePrefix;
    private JTextPaneWithParameterHighlight textFieldEvidenceNamePrefix;
    private JLabel labelPreview;
    private JLabel labelTimeZone;
    private TimeZoneComboBox comboBoxTimeZone;
    private JLabel labelSourceEncoding;
    private CharsetComboBox comboBoxSourceEncoding;
    private JLabel labelSourceLanguage;
    private LanguageComboBox comboBoxSourceLanguage;
    private JLabel labelSourceCountry;
    private CountryComboBox comboBoxSourceCountry;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
