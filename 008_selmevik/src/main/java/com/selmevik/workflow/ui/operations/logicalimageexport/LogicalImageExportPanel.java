/*
 * Edits a LogicalImageExportOperation through a form with three parameter-highlighting text
 * fields, a folder browse button and a family-members check box. The constructor builds the
 * components and wires each text field to its own change handler. It then copies the operation's
 * values into the form through updateUi. Each handler acts only when the inherited suspended flag
 * is clear and a workflowDesignerForm is attached; it stores a value only if it differs, marks the
 * operation as modified since the workflow was saved and asks the designer form to refresh its
 * operation list. The browse dialog only sets the folder text field, so the folder's change
 * handler does the actual write-back.
 */
package com.selmevik.workflow.ui.operations.logicalimageexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * User interface form to edit a {@link LogicalImageExportOperation}.
 */
public class LogicalImageExportPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogicalImageExportPanel.class);

    /**
     * Supplies the strings for the browse dialog from the "WorkflowText" set, which is separate
     * from the ResourceBundle that initComponents reads for the labels.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Edited in place: the handlers assign its public fields directly rather than building a copy.
     */
    private LogicalImageExportOperation operation;

	/**
	 * Constructs the panel based on an instance of {@link LogicalImageExportOperation}.
	 * @param operation
	 * 		Instance of a logical image export operation.
	 */
    public LogicalImageExportPanel(LogicalImageExportOperation operation) {
        this.operation = operation;

        // Must run before the listeners are registered, because it is what creates the text fields
        // they attach to.
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldName, e -> textFieldNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());

        // Runs after the listeners exist, so any change event it raises reads text equal to the
        // operation's value and records nothing as modified.
        updateUi();
    }

    // ACTION COMMANDS
    private void textFieldScopeChanged() {
        // While suspended is set, or before a designer form is attached, edits only change what is
        // shown and never reach the operation.
        if ( !suspended && workflowDesignerForm != null ) {
            // Comparing first means that rewriting the same text, as updateUi does, does not flag
            // the workflow as unsaved; operation.scope must not be null because equals is called
            // on it.
            if ( !operation.scope.equals( textFieldScope.getText() ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.scope = textFieldScope.getText();

                // Refreshes the designer's list so the edited operation's entry reflects the new
                // value straight away.
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldNameChanged() {
        if ( !suspended && workflowDesignerForm != null ) {
            // Same rule as the scope handler: operation.name must be non-null, and identical text
            // is ignored.
            if ( !operation.name.equals( textFieldName.getText() ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.name = textFieldName.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Also reached indirectly from the browse dialog, which changes only the text field and leaves
     * the store to this handler.
     */
    void textFieldExportFolderChanged() {
        if ( !suspended && workflowDesignerForm != null ) {
            if ( !operation.exportFolder.equals( textFieldExportFolder.getText() ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.exportFolder = textFieldExportFolder.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        // UPDATE UI
        textFieldScope.setText( operation.scope );
        // Each setText can notify the matching change handler, but the handler then finds the text
        // equal to the field it was copied from and leaves the operation untouched.
        textFieldExportFolder.setText( operation.exportFolder );
        textFieldName.setText( operation.name);
        // JCheckBox.setSelected does not fire an ActionEvent, so this line does not run
        // checkBoxIncludeFamilyMembersActionPerformed.
        checkBoxIncludeFamilyMembers.setSelected( operation.includeFamilies );
    }

    /**
     * Browse exports folder
     *
     * @param e action event
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The starting directory comes from the raw field text, which may still contain
        // brace-wrapped parameters; JFileChooser then opens wherever it can resolve that path.
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("LogicalImageExportPanel.SelectExportFolder"));
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
        // The approve button shows the localised "Select" text instead of the chooser's default
        // label.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        // Cancelling or closing the dialog returns a value other than APPROVE_OPTION, so the
        // folder stays as it was.
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Stores the absolute path in the field, which triggers textFieldExportFolderChanged
            // to update the operation.
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Include family members changed
     *
     * @param e action event
     */
    private void checkBoxIncludeFamilyMembersActionPerformed(ActionEvent e) {
        if ( !suspended && workflowDesignerForm != null ) {
            // Compares the box state with the stored flag, so a click that leaves them equal does
            // not mark the workflow as modified.
            if ( checkBoxIncludeFamilyMembers.isSelected() != operation.includeFamilies ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.includeFamilies = checkBoxIncludeFamilyMembers.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    // JFORMDESIGNER - init + vars

	private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText"); // NOI18N
        this.labelScope = new JLabel();
        this.textFieldScope = new JTextPaneWithParameterHighlight();
        this.labelName = new JLabel();
        this.textFieldName = new JTextPaneWithParameterHighlight();
        this.labelDirectory = new JLabel();
        this.textFieldExportFolder = new JTextPaneWithParameterHighlight();
        this.buttonBrowse = new JButton();
        this.checkBoxIncludeFamilyMembers = new JCheckBox();
        this.panelQuery = new JPanel();
        this.labelQuery = new JLabel();
        this.textFieldQuery = new JTextFieldAutoSelectAndCopy();

        // ======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, 2*($lcgap, default)",		// No I18N
            "7*(default, $lgap), default"));				// No I18N

        // ---- labelScope ----
        this.labelScope.setText(bundle.getString("LogicalImageExportPanel.labelScope.text")); // NOI18N
        // The column spec expands to nine columns: 1 default, 2 gap, 3 default, 4 gap, 5 grow, 6
        // gap, 7 default, 8 gap, 9 default. Rows alternate content and gap, so content sits in
        // rows 1, 3, 5 and so on up to 15.
        this.add(this.labelScope, CC.xy(1, 1));
        // Spans columns 3 to 7, so the field lines up with the browse button's right edge in the
        // row below.
        this.add(this.textFieldScope, CC.xywh(3, 1, 5, 1));

        // ---- labelName ----
        this.labelName.setText(bundle.getString("LogicalImageExportPanel.labelName.text")); // NOI18N
        this.add(this.labelName, CC.xy(1, 3));
        this.add(this.textFieldName, CC.xywh(3, 3, 5, 1));

        // ---- labelDirectory ----
        this.labelDirectory.setText(bundle.getString("LogicalImageExportPanel.labelDirectory.text")); // NOI18N
        this.add(this.labelDirectory, CC.xy(1, 5));
        // Shown only until updateUi in the constructor replaces it with the operation's own export
        // folder.
        this.textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}"); // NOI18N
        // Spans columns 3 to 5, leaving column 7 for the browse button; column 5 is the one that
        // grows.
        this.add(this.textFieldExportFolder, CC.xywh(3, 5, 3, 1));

        // ---- buttonBrowse ----
        this.buttonBrowse.setText(bundle.getString("LogicalImageExportPanel.buttonBrowse.text")); // NOI18N
        this.buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        this.add(this.buttonBrowse, CC.xy(7, 5));

        // ---- checkBoxIncludeFamilyMembers ----
        this.checkBoxIncludeFamilyMembers.setText(bundle.getString("LogicalImageExportPanel.checkBoxIncludeFamilyMembers.text")); // NOI18N
        this.checkBoxIncludeFamilyMembers.addActionListener(e -> checkBoxIncludeFamilyMembersActionPerformed(e));
        // Spans columns 1 to 5, from the label column to the end of the growing column.
        this.add(this.checkBoxIncludeFamilyMembers, CC.xywh(1, 7, 5, 1));

        // ======== this.panelQuery ========
        this.panelQuery.setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",	// No I18N
            "default"));		// No I18N

        // ---- labelQuery ----
        this.labelQuery.setText(bundle.getString("LogicalImageExportPanel.labelQuery.text")); // NOI18N
        this.panelQuery.add(this.labelQuery, CC.xy(1, 1));

        // ---- textFieldQuery ----
        this.textFieldQuery.setText("{last_export_folder}"); // NOI18N
        // Read-only and borderless, so it looks like a label but its text can still be selected.
        this.textFieldQuery.setEditable(false);
        this.textFieldQuery.setBorder(null);
        // OR-ing BOLD into the current style keeps any italic the font already has.
        this.textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
        this.panelQuery.add(this.textFieldQuery, CC.xy(3, 1));
        // Placed in row 13; content rows 9 and 11 hold nothing, so the query line sits apart from
        // the check box.
        this.add(this.panelQuery, CC.xywh(1, 13, 7, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelName;
	private JTextPaneWithParameterHighlight textFieldName;
	private JLabel labelDirectory;
	private JTextPaneWithParameterHighlight textFieldExportFolder;
	private JButton buttonBrowse;
	private JCheckBox checkBoxIncludeFamilyMembers;
	private JPanel panelQuery;
	private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
