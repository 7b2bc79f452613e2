/*
 * Binds the Swing controls of an editor panel to the fields of one TreeCountSizeReportOperation,
 * which is edited in place. The constructor builds the components, fills the size-unit combo box,
 * attaches listeners and then calls updateUi to copy the operation's current values into the
 * controls. Each control handler writes its value back to the operation only when the panel is not
 * suspended, a workflowDesignerForm is attached and the value actually differs. It then flags the
 * operation as modified since the last workflow save and asks the form to refresh its operation
 * list. The two browse buttons open xlsx file choosers whose result is written into a text field,
 * so it reaches the operation through that field's change listener.
 */
package com.selmevik.workflow.ui.operations.treecountsizereport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Editor panel for one report operation; the inherited suspended flag and workflowDesignerForm
 * gate every write back to the operation.
 */
public class TreeCountSizeReportPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TreeCountSizeReportPanel.class);

    /**
     * Supplies the dialog titles, button captions and file-format names for the file choosers; the
     * labels built in initComponents come from a separate resource bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Shared with the caller and mutated directly by every change handler, so edits are visible to
     * anyone holding the same instance.
     */
    private TreeCountSizeReportOperation operation;

    public TreeCountSizeReportPanel(TreeCountSizeReportOperation operation) {
        this.operation = operation;
        // Must run first, because every statement after it dereferences the components it creates.
        initComponents();

        // The combo box lists every SizeUnit constant; setSelectedItem can fire
        // comboBoxSizeUnitActionPerformed, which does nothing unless the handler's guards pass.
        comboBoxSizeUnit.setModel(new DefaultComboBoxModel<>(SizeUnit.values()));
        comboBoxSizeUnit.setSelectedItem(operation.sizeUnit);

        // The text listeners are attached only after initComponents, so the placeholder texts set
        // there never reach the operation.
        JTextComponentChangeListener.addChangeListener(textFieldReportPath, e -> textFieldReportPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, e -> textFieldCustomTemplateChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        // Make spinner change on valid edit without having to call commitEdit
        ((DefaultFormatter) ((JFormattedTextField) spinnerMaxPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        ((DefaultFormatter) ((JFormattedTextField) spinnerOmitPathPrefixes.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

        // Replaces the placeholder texts with the operation's values; each handler's equality
        // check means writing back an unchanged value does not mark the workflow modified.
        updateUi();
    }

    /**
     * Returns the same instance passed to the constructor, including any edits made through this
     * panel.
     */
    public TreeCountSizeReportOperation getOperation() {
        return operation;
    }

    /**
     * operation.scope must be non-null here, since equals is called on it.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            // The dirty flag is set before the copy and the list refresh, so the refreshed view
            // already sees the operation as modified.
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes operation values into the controls; the handlers' equality checks keep this from
     * marking the operation modified.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldReportPath.setText(operation.reportLocation);
        textFieldCustomTemplate.setText(operation.customReportTemplatePath);

        // Clears both scroll pane borders on every refresh, not only once at construction.
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);

        spinnerMaxPathDepth.setValue(operation.maxPathDepth);
        spinnerOmitPathPrefixes.setValue(operation.omitPathPrefixes);
        checkBoxMerge.setSelected(operation.mergeIdenticalPaths);
        comboBoxSizeUnit.setSelectedItem(operation.sizeUnit);
    }

    /**
     * Lets the user pick the output workbook; the dialog is filtered to the xlsx extension and its
     * approve button reads as Save.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // For a bare file name such as "report.xlsx" getParentFile is null, and a null directory
        // leaves the chooser at its default location.
        jFileChooser.setCurrentDirectory(new File(textFieldReportPath.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("TreeCountSizeReportPanel.ReportDialogOutputFileTitle"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldReportPath.getText()));

        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Setting the text triggers textFieldReportPathChanged, which stores the absolute path
            // in the operation; a cancelled dialog changes nothing.
            textFieldReportPath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Same guarded write-back pattern as the scope field; operation.reportLocation must be
     * non-null for the comparison.
     */
    void textFieldReportPathChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.reportLocation.equals(textFieldReportPath.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.reportLocation = textFieldReportPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Requires a non-null operation.customReportTemplatePath, since equals is called on it.
     */
    void textFieldCustomTemplateChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.customReportTemplatePath = textFieldCustomTemplate.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Mirrors buttonBrowseActionPerformed but for the template workbook, with an Open caption and
     * the chosen path written into the template field.
     */
    private void buttonBrowseCustomTemplateActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCustomTemplate.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("TreeCountSizeReportPanel.ReportDialogTemplateFileTitle"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCustomTemplate.getText()));

        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Open"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldCustomTemplate.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Fires on each committed spinner change, including every valid keystroke, because the
     * constructor turns on commit-on-valid-edit.
     */
    private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
        try {
            // The spinner model holds Integers, so the cast matches the values it produces.
            Integer spinnerValue = (Integer) spinnerMaxPathDepth.getValue();
            if (!suspended && workflowDesignerForm != null &&  operation.maxPathDepth != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.maxPathDepth = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner max path depth", ex);
        }
    }

    /**
     * Same pattern as spinnerMaxPathDepthStateChanged; the model starts at 0 and has no upper
     * bound, so values are 0, 1, 2 and so on.
     */
    private void spinnerOmitPathPrefixesStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer) spinnerOmitPathPrefixes.getValue();
            if (!suspended && workflowDesignerForm != null && operation.omitPathPrefixes != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.omitPathPrefixes = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner omit path", ex);
        }
    }

    /**
     * Fires on user clicks; the stored boolean is replaced only when it differs from the box's
     * selected state.
     */
    private void checkBoxMergeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.mergeIdenticalPaths != checkBoxMerge.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.mergeIdenticalPaths = checkBoxMerge.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Enum constants are singletons, so the identity comparison detects a real change of unit.
     */
    private void comboBoxSizeUnitActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.sizeUnit != comboBoxSizeUnit.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            // The raw JComboBox returns Object, so the cast relies on the model holding only
            // SizeUnit constants.
            operation.sizeUnit = (SizeUnit) comboBoxSizeUnit.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void initComponents() {
        // Component labels come from this bundle, while the dialogs use the separate instance held
        // in iu.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        scrollPane = new JScrollPane();
        panelMain = new JPanel();
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelCustomTemplate = new JLabel();
        textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
        buttonBrowseCustomTemplate = new JButton();
        labelScopeReportLocation = new JLabel();
        textFieldReportPath = new JTextPaneWithParameterHighlight();
        buttonBrowseReportDestination = new JButton();
        labelSizeUnit = new JLabel();
        comboBoxSizeUnit = new JComboBox<>();
        labelOmitPathPrefixes = new JLabel();
        spinnerOmitPathPrefixes = new JSpinner();
        labelMaxPathDepth = new JLabel();
        spinnerMaxPathDepth = new JSpinner();
        checkBoxMerge = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow, $lcgap, default",
            "fill:default:grow"));

        //======== scrollPane ========
        {
            // The outer layout has a single growing row, so the scroll pane fills the panel's
            // height; its border settings are cleared again by updateUi.
            scrollPane.setViewportBorder(null);

            //======== panelMain ========
            {
                panelMain.setBorder(null);
                // Content sits in columns 1, 3, 5 and 7 and in odd rows 1 to 13; the even rows and
                // columns are the gaps between them.
                panelMain.setLayout(new FormLayout(
                    "default, $lcgap, [25dlu,default], $lcgap, default:grow, $lcgap, default",
                    "6*(default, $lgap), default"));

                //---- labelScope ----
                labelScope.setText(bundle.getString("TreeCountSizeReportPanel.labelScope.text"));
                panelMain.add(labelScope, CC.xy(1, 1));

                //---- textFieldScope ----
                textFieldScope.setText("flag:audited");
                // Spans columns 3 to 7, the full width, because the scope row has no browse
                // button.
                panelMain.add(textFieldScope, CC.xywh(3, 1, 5, 1));

                //---- labelCustomTemplate ----
                labelCustomTemplate.setText(bundle.getString("TreeCountSizeReportPanel.labelCustomTemplate.text"));
                panelMain.add(labelCustomTemplate, CC.xy(1, 3));

                //---- textFieldCustomTemplate ----
                textFieldCustomTemplate.setText("{CASE_FOLDER}\\Reports");
                // Spans columns 3 to 5, leaving column 7 for the browse button on the same row.
                panelMain.add(textFieldCustomTemplate, CC.xywh(3, 3, 3, 1));

                //---- buttonBrowseCustomTemplate ----
                buttonBrowseCustomTemplate.setText(bundle.getString("TreeCountSizeReportPanel.buttonBrowseCustomTemplate.text"));
                buttonBrowseCustomTemplate.addActionListener(e -> buttonBrowseCustomTemplateActionPerformed(e));
                // Opens the template chooser, whose result flows into the operation through the
                // template field's change listener.
                panelMain.add(buttonBrowseCustomTemplate, CC.xy(7, 3));

                //---- labelScopeReportLocation ----
                labelScopeReportLocation.setText(bundle.getString("TreeCountSizeReportPanel.labelScopeReportLocation.text"));
                panelMain.add(labelScopeReportLocation, CC.xy(1, 5));

                //---- textFieldReportPath ----
                textFieldReportPath.setText("{CASE_FOLDER}\\Reports");
                panelMain.add(textFieldReportPath, CC.xywh(3, 5, 3, 1));

                //---- buttonBrowseReportDestination ----
                buttonBrowseReportDestination.setText(bundle.getString("TreeCountSizeReportPanel.buttonBrowseReportDestination.text"));
                buttonBrowseReportDestination.addActionListener(e -> buttonBrowseActionPerformed(e));
                // Opens the output chooser, whose result flows into the operation through the
                // report path field's change listener.
                panelMain.add(buttonBrowseReportDestination, CC.xy(7, 5));

                //---- labelSizeUnit ----
                labelSizeUnit.setText(bundle.getString("TreeCountSizeReportPanel.labelSizeUnit.text"));
                panelMain.add(labelSizeUnit, CC.xy(1, 7));

                //---- comboBoxSizeUnit ----
                comboBoxSizeUnit.addActionListener(e -> comboBoxSizeUnitActionPerformed(e));
                // Only the listener is wired here; the items are set by the constructor once
                // initComponents returns.
                panelMain.add(comboBoxSizeUnit, CC.xy(3, 7));

                //---- labelOmitPathPrefixes ----
                labelOmitPathPrefixes.setText(bundle.getString("TreeCountSizeReportPanel.labelOmitPathPrefixes.text"));
                panelMain.add(labelOmitPathPrefixes, CC.xy(1, 9));

                //---- spinnerOmitPathPrefixes ----
                spinnerOmitPathPrefixes.setModel(new SpinnerNumberModel(0, 0, null, 1));
                // The model is 0 at minimum, unbounded above and steps by 1.
                spinnerOmitPathPrefixes.addChangeListener(e -> spinnerOmitPathPrefixesStateChanged(e));
                panelMain.add(spinnerOmitPathPrefixes, CC.xy(3, 9));

                //---- labelMaxPathDepth ----
                labelMaxPathDepth.setText(bundle.getString("TreeCountSizeReportPanel.labelMaxPathDepth.text"));
                panelMain.add(labelMaxPathDepth, CC.xy(1, 11));

                //---- spinnerMaxPathDepth ----
                spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
                // The model starts at 1 and rejects values below 1, so a depth of 0 cannot be
                // entered.
                spinnerMaxPathDepth.addChangeListener(e -> spinnerMaxPathDepthStateChanged(e));
                panelMain.add(spinnerMaxPathDepth, CC.xy(3, 11));

                //---- checkBoxMerge ----
                checkBoxMerge.setText(bundle.getString("TreeCountSizeReportPanel.checkBoxMerge.text"));
                checkBoxMerge.addActionListener(e -> checkBoxMergeActionPerformed(e));
                // Spans columns 1 to 3 because the checkbox carries its own label.
                panelMain.add(checkBoxMerge, CC.xywh(1, 13, 3, 1));
            }
            scrollPane.setViewportView(panelMain);
        }
        // Spans all five outer columns, so the scroll pane takes the panel's full width.
        add(scrollPane, CC.xywh(1, 1, 5, 1));
    }

    private JScrollPane scrollPane;
    private JPanel panelMain;
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelCustomTemplate;
    private JTextPaneWithParameterHighlight textFieldCustomTemplate;
    private JButton buttonBrowseCustomTemplate;
    private JLabel labelScopeReportLocation;
    private JTextPaneWithParameterHighlight textFieldReportPath;
    private JButton buttonBrowseReportDestination;
    private JLabel labelSizeUnit;
    /**
     * Raw type; it holds only SizeUnit constants, which is why its reads are cast.
     */
    private JComboBox comboBoxSizeUnit;
    private JLabel labelOmitPathPrefixes;
    private JSpinner spinnerOmitPathPrefixes;
    private JLabel labelMaxPathDepth;
    private JSpinner spinnerMaxPathDepth;
    private JCheckBox checkBoxMerge;
}
