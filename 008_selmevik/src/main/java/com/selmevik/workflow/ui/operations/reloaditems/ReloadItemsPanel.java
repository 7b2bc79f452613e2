/*
 * Edits a ReloadItemsOperation through Swing widgets: a scope text pane, two checkboxes and an
 * exclusion-name field. Each widget handler copies its value into the operation only when the
 * panel is not suspended, a designer form is attached and the value actually differs. It then
 * marks the operation modified and asks the form to refresh that operation's list entry. updateUi
 * runs the other way, from the operation into the widgets. The exclusion label and field are
 * enabled only while the operation's excludeOriginalEncryptedDocuments flag is set.
 */
package com.selmevik.workflow.ui.operations.reloaditems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ReloadItemsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReloadItemsPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReloadItemsPanel.class);

    /**
     * Edited in place: every handler writes straight into this object, and updateUi reads back
     * from it.
     */
    private ReloadItemsOperation operation;

    public ReloadItemsPanel(ReloadItemsOperation operation) {
        this.operation = operation;
        initComponents();

        // The listeners are attached after initComponents because the text components must already
        // exist; they fire on each document change, not only on focus loss.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> {
            textFieldSearchScopeChanged();
        });

        JTextComponentChangeListener.addChangeListener(textFieldExclusionName, e -> {
            textFieldExclusionNameChanged();
        });
    }

    /**
     * The equality check means that re-entering the stored value leaves modifiedSinceWorkflowSaved
     * untouched. operation.exclusionName must be non-null, since equals is called on it.
     */
    void textFieldExclusionNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.exclusionName.equals(textFieldExclusionName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exclusionName = textFieldExclusionName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard pattern as the exclusion field; operation.scope must be non-null for the equals
     * call.
     */
    void textFieldSearchScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldSearchScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldSearchScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        checkBoxDeleteEncrypted.setSelected(operation.deleteEncryptedInaccessible);
        textFieldExclusionName.setText(operation.exclusionName);
        checkBoxExcludeEncrypted.setSelected(operation.excludeOriginalEncryptedDocuments);
        // Enablement is taken from the operation field just written to the checkbox, so the
        // widgets agree after a refresh.
        updateExclusionEnabled();
    }

    private void checkBoxDeleteEncryptedActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.deleteEncryptedInaccessible != checkBoxDeleteEncrypted.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deleteEncryptedInaccessible = checkBoxDeleteEncrypted.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * updateExclusionEnabled runs even when the guard blocks the write. It reads the operation
     * field rather than the checkbox, so while suspended the exclusion field keeps following the
     * stored flag.
     */
    private void checkBoxExcludeEncryptedActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.excludeOriginalEncryptedDocuments != checkBoxExcludeEncrypted.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.excludeOriginalEncryptedDocuments = checkBoxExcludeEncrypted.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateExclusionEnabled();
    }

    /**
     * Both the label and the text field follow operation.excludeOriginalEncryptedDocuments: true
     * enables them, false greys them out.
     */
    private void updateExclusionEnabled() {
        labelExclusion.setEnabled(operation.excludeOriginalEncryptedDocuments);
        textFieldExclusionName.setEnabled(operation.excludeOriginalEncryptedDocuments);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        checkBoxDeleteEncrypted = new JCheckBox();
        checkBoxExcludeEncrypted = new JCheckBox();
        labelExclusion = new JLabel();
        textFieldExclusionName = new JTextField();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        // The column spec yields seven columns: 1 label, 3 growing, 5 and 7 default, with gaps at
        // 2, 4 and 6. Rows are 1 to 11, with content at the odd rows and gaps at the even rows.
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, 2*($lcgap, default)",
                "5*(default, $lgap), default"));

        labelSearchScope.setText(bundle.getString("ReloadItemsPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        // This text stands until updateUi copies operation.scope into the pane.
        textFieldSearchScope.setText("flag:audited");
        // Spans columns 3 to 5, so the pane takes the growing column plus the next gap and column.
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        checkBoxDeleteEncrypted.setText(bundle.getString("ReloadItemsPanel.checkBoxDeleteEncrypted.text"));
        checkBoxDeleteEncrypted.addActionListener(e -> checkBoxDeleteEncryptedActionPerformed(e));
        add(checkBoxDeleteEncrypted, CC.xywh(1, 3, 5, 1));

        checkBoxExcludeEncrypted.setText("Exclude encrypted documents decrypted successfully");
        checkBoxExcludeEncrypted.addActionListener(e -> checkBoxExcludeEncryptedActionPerformed(e));
        add(checkBoxExcludeEncrypted, CC.xywh(1, 5, 3, 1));

        labelExclusion.setText("Exclusion:");
        add(labelExclusion, CC.xy(1, 7));
        add(textFieldExclusionName, CC.xywh(3, 7, 3, 1));

        panelQuery.setLayout(new FormLayout("default, $lcgap, default:grow", "default"));

        labelQuery.setText(bundle.getString("ReloadItemsPanel.labelQuery.text"));
        panelQuery.add(labelQuery, CC.xy(1, 1));

        // The query is shown read-only and borderless so it reads like a label, but it can still
        // be selected.
        textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
        textFieldQuery.setEditable(false);
        textFieldQuery.setBorder(null);
        // OR-ing Font.BOLD into the current style keeps any existing italic while adding bold.
        textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
        panelQuery.add(textFieldQuery, CC.xy(3, 1));

        // Row 11 is the last content row; the span covers columns 1 to 5.
        add(panelQuery, CC.xywh(1, 11, 5, 1));
    }

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JCheckBox checkBoxDeleteEncrypted;
    private JCheckBox checkBoxExcludeEncrypted;
    private JLabel labelExclusion;
    private JTextField textFieldExclusionName;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
}
