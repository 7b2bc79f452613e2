/*
 * Edits a RedactTextOperation in place through four parameter-highlighting text panes: the scope,
 * the definition file path, and the tags for redacted and failed items. updateUi copies the
 * operation's four strings into the panes. A change listener on each pane writes the text back,
 * marks the operation modified since the last save and asks the designer form to refresh its
 * operation list. The browse button fills the definition file pane from a file chooser, and that
 * change then goes through the same listener. The inherited suspended flag and
 * workflowDesignerForm gate every write-back.
 */
package com.selmevik.workflow.ui.operations.redacttext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RedactTextOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RedactTextPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RedactTextPanel.class);

    /**
     * Supplies the chooser's dialog title and file-type descriptions from the WorkflowText bundle,
     * while the labels come from a separate bundle in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited, whose public fields the handlers assign directly, so edits reach
     * the same object the caller passed in.
     */
    private RedactTextOperation operation;

    /**
     * Builds the widgets before wiring listeners, because the panes are null until initComponents
     * runs. Nothing here calls updateUi, so the panes show the initComponents defaults until a
     * caller does.
     */
    public RedactTextPanel(RedactTextOperation operation) {
        this.operation = operation;

        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDefinitionFile, e -> textFieldDefinitionFileChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagRedactedItemsName,
                e -> textFieldTagRedactedItemsNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName,
                e -> textFieldTagFailedItemsNameChanged());
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldDefinitionFile.setText(operation.redactionDefinitionFile);
        textFieldTagRedactedItemsName.setText(operation.redactedItemsTag);
        textFieldTagFailedItemsName.setText(operation.failedItemsTag);
    }

    /**
     * Opens a files-only chooser in the last workflow folder. On approval it stores the chosen
     * file's folder as the new last workflow path and puts the absolute path in the definition
     * file pane, whose listener then updates the operation. On cancel nothing changes.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each setFileFilter call makes its filter the current one, so CSV, set last, is the
        // filter selected when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            textFieldDefinitionFile.setText(f.getAbsolutePath());
        }
    }

    private void textFieldScopeChanged() {
        // Writes back only when edits are not suspended, a designer form is attached and the text
        // differs from the stored value, so the same text does not mark the workflow modified
        // again. operation.scope must be non-null, since equals is called on it.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldDefinitionFileChanged() {
        // Uses the same guard as the scope handler, and also runs when the browse button fills the
        // pane.
        if (!suspended && workflowDesignerForm != null && !operation.redactionDefinitionFile.equals(textFieldDefinitionFile.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.redactionDefinitionFile = textFieldDefinitionFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldTagRedactedItemsNameChanged() {
        // Same guard and write-back for the redacted-items tag, which must be non-null for the
        // equals call.
        if (!suspended && workflowDesignerForm != null && !operation.redactedItemsTag.equals(textFieldTagRedactedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.redactedItemsTag = textFieldTagRedactedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldTagFailedItemsNameChanged() {
        // Same pattern for the failed-items tag, with the same non-null requirement.
        if (!suspended && workflowDesignerForm != null && !operation.failedItemsTag.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemsTag = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelSourceFolder = new JLabel();
        textFieldDefinitionFile = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelRedactedTag = new JLabel();
        textFieldTagRedactedItemsName = new JTextPaneWithParameterHighlight();
        labelFailedTag = new JLabel();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "default, $lgap, default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RedactTextPanel.labelScope.text"));
        // Columns are label, growing field and button, with gaps in columns 2 and 4. Content sits
        // in odd rows 1, 3, 5 and 7, and the even rows are gaps.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spanning columns 3 to 5 lets the scope pane use the button column, which only the
        // definition file row fills.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("RedactTextPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 3));

        //---- textFieldDefinitionFile ----
        textFieldDefinitionFile.setText("{case_folder}\\Export\\{last_production_set_name}");
        // This pane takes only column 3, so the browse button fits at column 5 on the same row.
        add(textFieldDefinitionFile, CC.xy(3, 3));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RedactTextPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 3));

        //---- labelRedactedTag ----
        labelRedactedTag.setText(bundle.getString("RedactTextPanel.labelRedactedTag.text"));
        add(labelRedactedTag, CC.xy(1, 5));
        add(textFieldTagRedactedItemsName, CC.xywh(3, 5, 3, 1));

        //---- labelFailedTag ----
        labelFailedTag.setText(bundle.getString("RedactTextPanel.labelFailedTag.text"));
        add(labelFailedTag, CC.xy(1, 7));
        add(textFieldTagFailedItemsName, CC.xywh(3, 7, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldDefinitionFile;
    private JButton buttonBrowse;
    private JLabel labelRedactedTag;
    private JTextPaneWithParameterHighlight textFieldTagRedactedItemsName;
    private JLabel labelFailedTag;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
