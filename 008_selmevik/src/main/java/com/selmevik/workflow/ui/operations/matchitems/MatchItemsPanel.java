/*
 * Edits one match-items operation in place through a Swing form: updateUi copies the operation's
 * scope, source file, tag, three match-by flags and tag scope into the controls, and each
 * control's listener copies a changed value back. A listener writes only when editing is not
 * suspended, a designer form is attached and the control differs from the stored value. It then
 * flags the operation as modified and asks the designer form to refresh that operation's list
 * entry. The browse button only fills the source file field, so the chosen path reaches the
 * operation through that field's change listener.
 */
package com.selmevik.workflow.ui.operations.matchitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.MatchItemsOperation;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;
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
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MatchItemsPanel extends OperationEditorPanel {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatchItemsPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited; handlers assign its public fields directly instead of keeping a
     * copy, so the caller's object changes as the user edits.
     */
    private MatchItemsOperation operation;

    /**
     * The controls must exist before the listener registrations and the combo model below can use
     * them. The listeners are attached after initComponents sets the placeholder texts, so those
     * defaults never reach the operation. The constructor does not call updateUi, so the controls
     * show the defaults until a caller does.
     */
    public MatchItemsPanel(MatchItemsOperation operation) {
        this.operation = operation;

        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScope, e->textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSourceFile, e->textFieldSourceFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTag, e->textFieldTagChanged());

        // The tag-scope combo lists every MatchScope constant in declaration order, which is why
        // comboBoxItemsToTagActionPerformed can cast the selection straight back to MatchScope.
        comboBoxItemsToTag.setModel(new DefaultComboBoxModel<>(MatchScope.values()));
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldSourceFile.setText(operation.sourceTextFile);
        textFieldTag.setText(operation.tag);
        checkBoxMatchItemsByMD5.setSelected(operation.matchItemsByMD5);
        checkBoxMatchItemsByGUID.setSelected(operation.matchItemsByGUID);
        checkBoxMatchItemsByDocID.setSelected(operation.matchItemsByDocID);
        comboBoxItemsToTag.setSelectedItem(operation.tagScope);
    }

    /**
     * The chooser is seeded with the current field text, which may still hold unexpanded
     * placeholders such as the default {case_folder} path. On approval the absolute path goes into
     * the field and textFieldSourceFolderScopeChanged stores it; cancelling leaves both field and
     * operation unchanged.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("MatchItemsPanel.SelectListFile"));
        jFileChooser.setSelectedFile(new File(textFieldSourceFile.getText()));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
        jFileChooser.setFileFilter(filter);
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldSourceFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * The suspended flag and the null designer form are checked before the comparison, and the
     * comparison stops repeated events with unchanged text from setting
     * modifiedSinceWorkflowSaved. operation.scope must be non-null because equals is called on it.
     * The value is stored before updateOperationListView so the refreshed entry shows the new
     * scope.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm!=null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded write for the source file; this is also the path by which a file picked in the
     * browse dialog reaches operation.sourceTextFile.
     */
    private void textFieldSourceFolderScopeChanged() {
        if (!suspended && workflowDesignerForm!=null && !operation.sourceTextFile.equals(textFieldSourceFile.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceTextFile = textFieldSourceFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldTagChanged() {
        if (!suspended && workflowDesignerForm!=null && !operation.tag.equals(textFieldTag.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tag = textFieldTag.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Checkbox handlers compare primitive booleans with !=, so an event whose box state already
     * matches the stored flag changes nothing.
     */
    private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && operation.matchItemsByMD5 != checkBoxMatchItemsByMD5.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByMD5 = checkBoxMatchItemsByMD5.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxMatchItemsByGUIDActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && operation.matchItemsByGUID != checkBoxMatchItemsByGUID.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByGUID = checkBoxMatchItemsByGUID.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxMatchItemsByDocIDActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && operation.matchItemsByDocID != checkBoxMatchItemsByDocID.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByDocID = checkBoxMatchItemsByDocID.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * equals is called on the stored tagScope, so it must be non-null. The cast holds because the
     * model installed in the constructor contains only MatchScope values.
     */
    private void comboBoxItemsToTagActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null && !operation.tagScope.equals(comboBoxItemsToTag.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagScope = (MatchScope)comboBoxItemsToTag.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The column spec expands to seven columns: 1 label, 3 control, 5 growing, 7 button, with gaps
     * in the even columns. CC.xywh(3, 1, 5, 1) therefore spans columns 3 to 7, while the source
     * file field spans 3 to 5 and leaves column 7 for the browse button. Controls sit on odd rows
     * 1 to 13, and row 12 is a narrow gap before the tag row.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMatchItemsBy = new JLabel();
        checkBoxMatchItemsByMD5 = new JCheckBox();
        checkBoxMatchItemsByGUID = new JCheckBox();
        checkBoxMatchItemsByDocID = new JCheckBox();
        labelSourceFolder = new JLabel();
        textFieldSourceFile = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelItemsToTag = new JLabel();
        comboBoxItemsToTag = new JComboBox<>();
        labelTag = new JLabel();
        textFieldTag = new JTextPaneWithParameterHighlight();

        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "5*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        labelScope.setText(bundle.getString("MatchItemsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        // Placeholder text set before any listener exists; updateUi replaces it with the
        // operation's scope.
        textFieldScope.setText("flag:audited has-production-set:0");
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        labelMatchItemsBy.setText(bundle.getString("MatchItemsPanel.labelMatchItemsBy.text"));
        add(labelMatchItemsBy, CC.xy(1, 3));

        checkBoxMatchItemsByMD5.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByMD5.text"));
        checkBoxMatchItemsByMD5.addActionListener(e -> checkBoxMatchItemsByMD5ActionPerformed(e));
        add(checkBoxMatchItemsByMD5, CC.xy(3, 3));

        checkBoxMatchItemsByGUID.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByGUID.text"));
        checkBoxMatchItemsByGUID.addActionListener(e -> checkBoxMatchItemsByGUIDActionPerformed(e));
        add(checkBoxMatchItemsByGUID, CC.xy(3, 5));

        checkBoxMatchItemsByDocID.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByDocID.text"));
        checkBoxMatchItemsByDocID.addActionListener(e -> checkBoxMatchItemsByDocIDActionPerformed(e));
        add(checkBoxMatchItemsByDocID, CC.xy(3, 7));

        labelSourceFolder.setText(bundle.getString("MatchItemsPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 9));

        textFieldSourceFile.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSourceFile, CC.xywh(3, 9, 3, 1));

        buttonBrowse.setText(bundle.getString("MatchItemsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 9));

        labelItemsToTag.setText(bundle.getString("MatchItemsPanel.labelItemsToTag.text"));
        add(labelItemsToTag, CC.xy(1, 11));

        // The combo has no model yet; the constructor installs the MatchScope model after this
        // method returns.
        comboBoxItemsToTag.addActionListener(e -> comboBoxItemsToTagActionPerformed(e));
        add(comboBoxItemsToTag, CC.xy(3, 11));

        labelTag.setText(bundle.getString("MatchItemsPanel.labelTag.text"));
        add(labelTag, CC.xy(1, 13));
        add(textFieldTag, CC.xywh(3, 13, 5, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMatchItemsBy;
    private JCheckBox checkBoxMatchItemsByMD5;
    private JCheckBox checkBoxMatchItemsByGUID;
    private JCheckBox checkBoxMatchItemsByDocID;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldSourceFile;
    private JButton buttonBrowse;
    private JLabel labelItemsToTag;
    private JComboBox comboBoxItemsToTag;
    private JLabel labelTag;
    private JTextPaneWithParameterHighlight textFieldTag;
}
