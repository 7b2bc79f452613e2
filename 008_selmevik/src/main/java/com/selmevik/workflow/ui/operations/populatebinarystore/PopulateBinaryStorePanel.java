/*
 * Edits a populate-binary-store operation's scope, worker temp directory, and whether the work is
 * split and at what item count. updateUi copies the operation's fields into the controls. Each
 * control's listener writes a changed value back to the operation, marks it modified since the
 * workflow was saved, and asks the designer form to refresh its operation list. The write-back
 * happens only while the inherited suspended flag is false and a designer form is attached. The
 * split spinner and its label are enabled only while splitting is on.
 */
package com.selmevik.workflow.ui.operations.populatebinarystore;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * UI form for the populate binary store operation.
 */
public class PopulateBinaryStorePanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PopulateBinaryStorePanel.class);

    private PopulateBinaryStoreOperation operation;

    /**
     * initComponents must run first, because the change listeners below attach to text panes that
     * it creates. The constructor does not call updateUi, so the controls are not filled from the
     * operation here.
     */
    public PopulateBinaryStorePanel(PopulateBinaryStoreOperation operation) {
        this.operation = operation;
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWorkerTempDirectory, (e) -> textFieldWorkerTempDirectoryChanged());
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldWorkerTempDirectory.setText(operation.tempFolder);
        checkBoxSplit.setSelected(operation.splitWork);
        spinnerSplit.setValue(operation.splitWorkAt);
        // setSelected on a check box fires no ActionEvent, so the spinner and label enablement is
        // applied here directly instead of through checkBoxSplitActionPerformed.
        spinnerSplit.setEnabled(operation.splitWork);
        labelSplitItems.setEnabled(operation.splitWork);
    }

    /**
     * The scope is copied into the operation only when it differs from the stored value, so an
     * event carrying the same text neither sets the modified flag nor refreshes the list.
     * operation.scope is dereferenced, so it must be non-null here.
     */
    private void textFieldScopeChanged() {
        if ((! suspended) && (workflowDesignerForm != null)) {
            // make a copy of the setting
            if (! (operation.scope.equals(textFieldScope.getText()))) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Follows the same compare-then-copy rule as the scope handler, for the temp folder.
     * operation.tempFolder must be non-null.
     */
    private void textFieldWorkerTempDirectoryChanged() {
        if ((! suspended) && (workflowDesignerForm != null)) {
            // make a copy of the setting
            if (! (operation.tempFolder.equals(textFieldWorkerTempDirectory.getText()))) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.tempFolder = textFieldWorkerTempDirectory.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The write-back is guarded, but the enablement at the end is not. If the write-back is
     * skipped, spinner and label follow the stored operation.splitWork rather than the check box's
     * new state.
     */
    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if ((! suspended) && (workflowDesignerForm != null)) {
            // make a copy of the setting
            if (! (operation.splitWork.booleanValue() == checkBoxSplit.isSelected())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.splitWork = checkBoxSplit.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // Runs after the possible update, so a real change enables or disables the spinner in the
        // same click.
        spinnerSplit.setEnabled(operation.splitWork);
        labelSplitItems.setEnabled(operation.splitWork);
    }

    /**
     * The spinner's number model holds Integer values, so the cast gives the count directly. For
     * example, moving the spinner to 250000 while splitWorkAt is 100000 stores 250000, flags the
     * operation and refreshes the list. Moving it back to the stored value changes nothing.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (Integer) spinnerSplit.getValue();

            if ((! suspended) && (workflowDesignerForm != null)) {
                // make a copy of the setting
                if (! (operation.splitWorkAt == spinnerValue)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.splitWorkAt = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelTempFolder = new JLabel();
        textFieldWorkerTempDirectory = new JTextPaneWithParameterHighlight();
        checkBoxSplit = new JCheckBox();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();

        // Labels go in column 1 and the growing editors in column 3. Rows 1, 3 and 5 hold the
        // scope, the temp directory, and the split check box with its spinner sub-panel.
        setLayout(new FormLayout(
            "default, $lcgap, default:grow",
            "3*(default, $lgap), default"));

        labelScope.setText(bundle.getString("PopulateBinaryStorePanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        labelTempFolder.setText("Temp directory:");
        add(labelTempFolder, CC.xy(1, 3));
        add(textFieldWorkerTempDirectory, CC.xy(3, 3));

        checkBoxSplit.setText(bundle.getString("PopulateBinaryStorePanel.checkBoxSplit.text"));
        // An action listener fires for user clicks, not for setSelected calls made by updateUi.
        checkBoxSplit.addActionListener(e -> checkBoxSplitActionPerformed(e));
        add(checkBoxSplit, CC.xy(1, 5));

        //======== panelQuery2 ========
        {
            // The nested grid gives the spinner a fixed 50 dialog-unit column, followed by the
            // items label after a label gap.
            panelQuery2.setLayout(new FormLayout(
                "50dlu, $lcgap, default, $ugap, default",
                "default"));

            // The spinner starts at 100000, has a minimum of 1 and no maximum, and steps by 1. The
            // model therefore keeps every splitWorkAt written from here at 1 or more.
            spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
            spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
            panelQuery2.add(spinnerSplit, CC.xy(1, 1));

            labelSplitItems.setText(bundle.getString("PopulateBinaryStorePanel.labelSplitItems.text"));
            panelQuery2.add(labelSplitItems, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xy(3, 5));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelTempFolder;
    private JTextPaneWithParameterHighlight textFieldWorkerTempDirectory;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
}
