/*
 * Edits an AddItemsToDigestListOperation through a Swing form: search scope and digest list name
 * text panes, a create-if-missing checkbox, and a location combo box listing every DigestLocation
 * value. The constructor builds the widgets, fills the combo box and attaches change listeners to
 * both text panes, then calls updateUi to copy the operation's fields into the widgets. Each
 * handler writes back only when the panel is not suspended, a workflowDesignerForm is attached and
 * the value differs, then flags the operation as modified and refreshes the form's operation list.
 * The location combo box is enabled only while the operation's createIfDoesntExist flag is set.
 */
package com.selmevik.workflow.ui.operations.additemstodigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Operation panel for adding items to a digest list.
 */
@SuppressWarnings("ALL")
public class AddItemsToDigestListPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToDigestListPanel.class);

    private AddItemsToDigestListOperation operation;

    public AddItemsToDigestListPanel(AddItemsToDigestListOperation operation) {
        this.operation = operation;
        initComponents();

        // digest list location combobox values
        comboBoxDigestListLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));

        // Text pane edits arrive through change listeners; the checkbox and combo box were wired
        // to action listeners in initComponents.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());

        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        textFieldDigestListName.setText(operation.digestListName);
        checkBoxCreateIfDoesntExist.setSelected(operation.createIfDoesntExist);
        // JComboBox.setSelectedItem fires an action event when the selection changes, which
        // reaches comboBoxDigestListScopeActionPerformed; its equality check keeps this refill
        // from marking the operation modified.
        comboBoxDigestListLocation.setSelectedItem(operation.digestLocation);

        // Called explicitly because JCheckBox.setSelected does not fire the checkbox's action
        // listener, which would otherwise refresh the enabled state.
        updateEnabled();
    }

    private void textFieldSearchScopeChanged() {
        if(!suspended && workflowDesignerForm != null) {
            String scope = textFieldSearchScope.getText();
            // The text is read once and compared before assigning, so refilling the same value
            // leaves modifiedSinceWorkflowSaved untouched.
            if(!operation.scope.equals(scope)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = scope;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldDigestListNameChanged() {
        if(!suspended && workflowDesignerForm != null) {
            String digestListName = textFieldDigestListName.getText();
            if(!operation.digestListName.equals(digestListName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = digestListName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

    }

    /**
     * The comparison calls equals on the stored location, so it relies on operation.digestLocation
     * not being null.
     */
    private void comboBoxDigestListScopeActionPerformed(ActionEvent e) {
        DigestLocation digestLocation = (DigestLocation) comboBoxDigestListLocation.getSelectedItem();
        if(!suspended && workflowDesignerForm != null && !operation.digestLocation.equals(digestLocation)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.digestLocation = digestLocation;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxCreateIfDoesntExistActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            boolean createIfDoesntExist = checkBoxCreateIfDoesntExist.isSelected();
            if(operation.createIfDoesntExist != createIfDoesntExist) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.createIfDoesntExist = createIfDoesntExist;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // Runs outside the guard, but updateEnabled reads the operation's stored flag rather than
        // the checkbox, so while edits are not being stored the combo box keeps the state of the
        // saved value.
        updateEnabled();
    }


    /**
     * Enables the location combo box only while createIfDoesntExist is set, e.g. clearing the
     * checkbox on an attached panel stores false and disables the combo box.
     */
    private void updateEnabled() {
        boolean createIfDoesntExist = operation.createIfDoesntExist;

        comboBoxDigestListLocation.setEnabled(createIfDoesntExist);
    }

    /**
     * Builds the widgets in a seven-column FormLayout: labels in column 1, the text panes and
     * checkbox spanning columns 3 to 7, and the location label and combo box in columns 3 and 5 on
     * row 7.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        checkBoxCreateIfDoesntExist = new JCheckBox();
        labelDigestListLocation = new JLabel();
        comboBoxDigestListLocation = new JComboBox<>();

        //======== this ========
        setLayout(new FormLayout(
            "3*(default, $lcgap), default:grow",
            "3*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("AddItemsToDigestListPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));
        add(textFieldSearchScope, CC.xywh(3, 1, 5, 1));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("AddItemsToDigestListPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 3));
        add(textFieldDigestListName, CC.xywh(3, 3, 5, 1));

        //---- checkBoxCreateIfDoesntExist ----
        checkBoxCreateIfDoesntExist.setText(bundle.getString("AddItemsToDigestListPanel.checkBoxCreateIfDoesntExist.text"));
        checkBoxCreateIfDoesntExist.addActionListener(e -> checkBoxCreateIfDoesntExistActionPerformed(e));
        add(checkBoxCreateIfDoesntExist, CC.xywh(3, 5, 5, 1));

        //---- labelDigestListLocation ----
        labelDigestListLocation.setText(bundle.getString("AddItemsToDigestListPanel.labelDigestListLocation.text"));
        add(labelDigestListLocation, CC.xy(3, 7));

        //---- comboBoxDigestListLocation ----
        comboBoxDigestListLocation.addActionListener(e -> comboBoxDigestListScopeActionPerformed(e));
        add(comboBoxDigestListLocation, CC.xy(5, 7));
    }

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JCheckBox checkBoxCreateIfDoesntExist;
    private JLabel labelDigestListLocation;
    /**
     * Declared with a raw type; it holds DigestLocation values, which the action handler casts
     * back from getSelectedItem.
     */
    private JComboBox comboBoxDigestListLocation;
}
