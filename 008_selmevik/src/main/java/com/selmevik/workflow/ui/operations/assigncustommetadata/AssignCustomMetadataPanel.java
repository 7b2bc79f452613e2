/*
 * Edits an AssignCustomMetadataOperation through a Swing form with a search scope, a metadata file
 * path with a browse dialog, an append checkbox, a separator and a maximum field length. updateUi
 * copies the operation's fields into the controls. Each control's listener copies edits back,
 * marks the operation as modified since the workflow was saved and asks the designer form to
 * refresh its operation list. A write-back is skipped while the inherited suspended flag is set,
 * while no designer form is attached, or when the value already matches the operation. The
 * separator and length controls are enabled only while appending is selected.
 */
package com.selmevik.workflow.ui.operations.assigncustommetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

public class AssignCustomMetadataPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignCustomMetadataPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The model is edited in place: each accepted edit writes straight into this object rather
     * than into a copy held by the panel.
     */
    private AssignCustomMetadataOperation operation;

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelSearchScope2;
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;
    private JCheckBox checkBoxAppendToPreviousMetadata;
    private JLabel labelSeparator;
    private JPanel panelSeparator;
    private JTextPaneWithParameterHighlight textFieldSeparator;
    private JLabel labelMaxLength;
    private JPanel panelMaxFieldsLength;
    private JSpinner spinnerMaxFieldsLength;


    public AssignCustomMetadataPanel(AssignCustomMetadataOperation operation) {
        this.operation = operation;

        // Must run before the listener setup below, which dereferences the components this
        // creates.
        initComponents();

        // Listeners are attached only after initComponents has set the default texts, so those
        // defaults do not reach the operation during construction.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSeparator, e -> textFieldSeparatorChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCsvFilePath, e -> textFieldCsvFilePathChanged());

        // Commit the spinner value on every valid edit, not only on focus loss
        JComponent comp = spinnerMaxFieldsLength.getEditor();
        // The cast relies on the spinner's default number editor, whose first child is a formatted
        // text field with a DefaultFormatter subclass; setting a different editor would make these
        // casts fail.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);
    }


    void textFieldSearchScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // Comparing first means that updateUi writing the operation's own value back into
                // the field does not mark the workflow as modified; operation.scope must be
                // non-null for equals.
                if (!operation.scope.equals(textFieldSearchScope.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.scope = textFieldSearchScope.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    void textFieldSeparatorChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // Same three guards as the scope handler; operation.separator must be non-null.
                if (!operation.separator.equals(textFieldSeparator.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.separator = textFieldSeparator.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    void textFieldCsvFilePathChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // This also runs when the browse button writes a chosen path into the field, which
                // is how that path reaches the operation.
                if (!operation.metadataFile.equals(textFieldCsvFilePath.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.metadataFile = textFieldCsvFilePath.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    @Override
    public void updateUi() {
        // setSelected on the checkbox fires no action event, so the enabled state of the dependent
        // controls is set here directly rather than through the checkbox handler.
        textFieldSearchScope.setText(operation.scope);
        textFieldSeparator.setText(operation.separator);
        spinnerMaxFieldsLength.setValue(operation.maxFieldsLength);
        textFieldCsvFilePath.setText(operation.metadataFile);
        checkBoxAppendToPreviousMetadata.setSelected(operation.appendToPreviousMetadata);
        spinnerMaxFieldsLength.setEnabled(operation.appendToPreviousMetadata);
        textFieldSeparator.setEnabled(operation.appendToPreviousMetadata);
    }

    private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e) {
        try {
            // A JSpinner created without a model holds Integer values, so this unboxing cast
            // matches the default model.
            int spinnerValue = (int) spinnerMaxFieldsLength.getValue();
            if (!suspended) {
                if (workflowDesignerForm != null) {
                    // Example: after updateUi stores 250 in both the spinner and the operation,
                    // nothing changes; stepping the spinner to 251 stores 251 and flags the
                    // workflow as modified.
                    if (operation.maxFieldsLength != spinnerValue) {
                        operation.modifiedSinceWorkflowSaved = true;
                        operation.maxFieldsLength = spinnerValue;
                        workflowDesignerForm.updateOperationListView(operation);
                    }
                }
            }
        } catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
        }
    }

    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        // Requires workflowDesignerForm to be set. The dialog opens in the folder returned by
        // getLastWorkflowPath.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        int returnVal = jFileChooser.showOpenDialog(workflowDesignerForm);

        // Cancel or an error leaves the path field as it was.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            // No direct assignment to the operation is needed, because writing the field triggers
            // the change listener that copies the path into it.
            textFieldCsvFilePath.setText(f.getAbsolutePath());
        }
    }

    private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (checkBoxAppendToPreviousMetadata.isSelected() != operation.appendToPreviousMetadata) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.appendToPreviousMetadata = checkBoxAppendToPreviousMetadata.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        // Runs outside the guards and reads the model, not the checkbox. While suspended the model
        // is left unchanged, so the dependent controls keep following the stored value.
        spinnerMaxFieldsLength.setEnabled(operation.appendToPreviousMetadata);
        textFieldSeparator.setEnabled(operation.appendToPreviousMetadata);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelSearchScope2 = new JLabel();
        textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxAppendToPreviousMetadata = new JCheckBox();
        labelSeparator = new JLabel();
        panelSeparator = new JPanel();
        textFieldSeparator = new JTextPaneWithParameterHighlight();
        labelMaxLength = new JLabel();
        panelMaxFieldsLength = new JPanel();
        spinnerMaxFieldsLength = new JSpinner();

        // Columns 1, 3 and 5 hold controls, with column 3 growing. The rows alternate between
        // content and gap, so controls sit on rows 1, 3, 5, 7 and 9.
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, 2*($lcgap, default)",
                "5*(default, $lgap), default"));

        labelSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        // Placeholder text only; updateUi replaces it with the operation's scope.
        textFieldSearchScope.setText("flag:audited");
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        labelSearchScope2.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope2.text"));
        add(labelSearchScope2, CC.xy(1, 3));

        // Placeholder path only; updateUi replaces it with operation.metadataFile.
        textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
        add(textFieldCsvFilePath, CC.xy(3, 3));

        buttonBrowse.setText(bundle.getString("AssignCustomMetadataPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 3));

        checkBoxAppendToPreviousMetadata.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAppendToPreviousMetadata.text"));
        checkBoxAppendToPreviousMetadata.addActionListener(e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
        // Spans columns 1 to 5, covering the label, field and button columns.
        add(checkBoxAppendToPreviousMetadata, CC.xywh(1, 5, 5, 1));

        labelSeparator.setText(bundle.getString("AssignCustomMetadataPanel.labelSeparator.text"));
        add(labelSeparator, CC.xy(1, 7));

        // The text field spans all three inner columns, so the first column's 15dlu minimum sets
        // the field's smallest width.
        panelSeparator.setLayout(new FormLayout(
                "[15dlu,min], $lcgap, default",
                "default"));

        textFieldSeparator.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        panelSeparator.add(textFieldSeparator, CC.xywh(1, 1, 3, 1));

        add(panelSeparator, CC.xy(3, 7));

        labelMaxLength.setText(bundle.getString("AssignCustomMetadataPanel.labelMaxLength.text"));
        add(labelMaxLength, CC.xy(1, 9));

        // A fixed 45dlu first column holds the spinner narrow while it spans the inner panel.
        panelMaxFieldsLength.setLayout(new FormLayout(
                "45dlu, $lcgap, default",
                "default"));

        // Together with the commit-on-valid-edit setting applied in the constructor, this handler
        // sees each valid typed number, not only values committed on focus loss.
        spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
        panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xywh(1, 1, 3, 1));

        add(panelMaxFieldsLength, CC.xy(3, 9));
    }
}
