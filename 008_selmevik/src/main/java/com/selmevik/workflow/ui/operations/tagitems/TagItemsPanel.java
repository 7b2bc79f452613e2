/*
 * Editor panel that ties the Swing controls to the fields of one TagItemsOperation in both
 * directions. updateUi copies the operation's values into the controls. Each control's listener
 * writes its value back only when it differs from the operation's field. It then sets
 * modifiedSinceWorkflowSaved and asks workflowDesignerForm to refresh the operation list. Handlers
 * do nothing while the inherited suspended flag is set or while no workflowDesignerForm is
 * attached, and updateEnabled keeps the dependent controls enabled only when their match flag is
 * on.
 */
package com.selmevik.workflow.ui.operations.tagitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitDoubleJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

public class TagItemsPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER =
            LogManagerUtils.getLogger(TagItemsPanel.class);

    /**
     * The operation is held by reference, so every handler writes straight into the object the
     * workflow owns; updateUi reads from the same object.
     */
    private TagItemsOperation operation;

    /**
     * initComponents must run first, because the component fields are null until it creates them
     * and adds their listeners.
     */
    public TagItemsPanel(TagItemsOperation operation) {

        this.operation = operation;

        initComponents();

        // The models list every DeduplicateBy and MatchScope constant, so updateUi can select any
        // value stored in the operation through setSelectedItem.
        comboBoxDuplicatesOfItemsInScopeBy.setModel(
                new DefaultComboBoxModel<>(DeduplicateBy.values()));
        comboBoxTagScope.setModel(
                new DefaultComboBoxModel<>(MatchScope.values()));

        // The two text panes get document-change listeners here instead of action listeners, so
        // every keystroke reaches the handler, which decides whether anything really changed.
        JTextComponentChangeListener.addChangeListener(
                textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(
                textFieldTagName, e -> textFieldTagChanged());

        // Commit the spinner's text to its value as soon as the edit is valid
        ((DefaultFormatter)(((JFormattedTextField)
                spinnerResemblanceThreshold.getEditor().getComponent(0))
                .getFormatter())).setCommitsOnValidEdit(true);
    }

    /**
     * Updates the UI according to changed operation.
     */
    @Override
    public void updateUi() {
        // setText fires the change listener, but the handler compares against the operation field
        // being copied here, so loading the UI does not by itself mark the workflow modified.
        textFieldScope.setText(operation.scope);
        textFieldTagName.setText(operation.tagName);
        comboBoxDuplicatesOfItemsInScopeBy.setSelectedItem(operation.duplicatesOfItemsInScopeBy);
        comboBoxTagScope.setSelectedItem(operation.tagScope);
        checkBoxDuplicatesOfItemsInScope.setSelected(operation.matchDuplicatesOfItemsInScope);
        checkBoxItemsInScope.setSelected(operation.matchItemsInScope);
        checkBoxCreateEmptyTags.setSelected(operation.matchCreateEmptyTags);

        checkBoxNearDuplicatesOfItemsInScope.setSelected(operation.matchNearDuplicatesOfItemsInScope);
        // setValue fires the spinner's change listener; the handler sees the same double and does
        // nothing.
        spinnerResemblanceThreshold.setValue(operation.nearDuplicatesResemblanceThreshold);

        // Runs last so the enabled state matches the match flags just loaded, whatever the
        // previous state of the controls was.
        updateEnabled();
    }

    /**
     * Called whenever contents of scope text field changes.
     */
    private void textFieldScopeChanged() {
        // While suspended is set, typed text stays in the field and is not copied to the
        // operation.
        if (!suspended) {
            // operation.scope must not be null here, since equals is called on it; for example,
            // typing "x" onto "x" leaves both equal and nothing happens.
            if (workflowDesignerForm != null &&
                    !operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Called whenever contents of tag name text field changes.
     */
    private void textFieldTagChanged() {
        if (!suspended) {
            // Same comparison as for the scope: operation.tagName must be non-null, and equal text
            // makes no change.
            if (workflowDesignerForm != null &&
                    !operation.tagName.equals(textFieldTagName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.tagName = textFieldTagName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * No other control depends on this flag, so unlike the near-duplicates handler it does not
     * call updateEnabled.
     */
    private void checkBoxItemsInScopeActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.matchItemsInScope != checkBoxItemsInScope.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchItemsInScope = checkBoxItemsInScope.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxDuplicatesOfItemsInScopeByActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {

                boolean isSelected = checkBoxDuplicatesOfItemsInScope.isSelected();
                // The combo box is enabled only inside this branch, so when the handler is
                // suspended or has no form, its enabled state is left until the next updateUi or
                // updateEnabled.
                if (operation.matchDuplicatesOfItemsInScope != isSelected) {

                    operation.modifiedSinceWorkflowSaved = true;
                    operation.matchDuplicatesOfItemsInScope = isSelected;
                    comboBoxDuplicatesOfItemsInScopeBy.setEnabled(isSelected);
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    private void comboBoxDuplicatesOfItemsInScopeByActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.duplicatesOfItemsInScopeBy != comboBoxDuplicatesOfItemsInScopeBy.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.duplicatesOfItemsInScopeBy = (DeduplicateBy) comboBoxDuplicatesOfItemsInScopeBy.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Follows the same compare, flag and refresh steps as the other checkbox handlers.
     */
    private void checkBoxCreateEmptyTagsActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.matchCreateEmptyTags != checkBoxCreateEmptyTags.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchCreateEmptyTags = checkBoxCreateEmptyTags.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Like the deduplication combo, the selection is compared by reference and cast back to
     * MatchScope when stored.
     */
    private void comboBoxTagScopeActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.tagScope != comboBoxTagScope.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.tagScope = (MatchScope) comboBoxTagScope.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Reads the operation's flags, not the checkbox states, so callers must update the operation
     * before calling it. The threshold spinner and its label are switched together.
     */
    private void updateEnabled() {
        comboBoxDuplicatesOfItemsInScopeBy.setEnabled(operation.matchDuplicatesOfItemsInScope);
        spinnerResemblanceThreshold.setEnabled(operation.matchNearDuplicatesOfItemsInScope);
        labelResemblanceThreshold.setEnabled(operation.matchNearDuplicatesOfItemsInScope);
    }

    private void checkBoxNearDuplicatesOfItemsInScopeActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.matchNearDuplicatesOfItemsInScope != checkBoxNearDuplicatesOfItemsInScope.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchNearDuplicatesOfItemsInScope = checkBoxNearDuplicatesOfItemsInScope.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        // Called outside the guards, so the spinner follows the operation's stored flag even when
        // the edit itself was not applied.
        updateEnabled();
    }

    private void spinnerResemblanceThresholdStateChanged(ChangeEvent e) {
        // The value is read before the guard, and comparison is exact: with steps of 0.05, moving
        // from 0.85 to 0.9 counts as a change, while setting 0.85 again does not.
        double spinnerValue = spinnerResemblanceThreshold.getDoubleValue();
        if (!suspended) {
            if (workflowDesignerForm != null &&
                    operation.nearDuplicatesResemblanceThreshold != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.nearDuplicatesResemblanceThreshold = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds the controls, places them in a nine-column FormLayout and wires each listener to its
     * handler. Odd columns hold content and even columns are gaps, with column 9 the only one that
     * grows.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMatch = new JLabel();
        checkBoxItemsInScope = new JCheckBox();
        checkBoxDuplicatesOfItemsInScope = new JCheckBox();
        comboBoxDuplicatesOfItemsInScopeBy = new JComboBox<>();
        checkBoxNearDuplicatesOfItemsInScope = new JCheckBox();
        spinnerResemblanceThreshold = new AutoCommitDoubleJSpinner();
        labelResemblanceThreshold = new JLabel();
        labelTagScope = new JLabel();
        comboBoxTagScope = new JComboBox<>();
        labelTagName = new JLabel();
        textFieldTagName = new JTextPaneWithParameterHighlight();
        checkBoxCreateEmptyTags = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), 40dlu, $lcgap, 30dlu, $lcgap, default:grow",
                "4*(default, $lgap), default, $ugap, 3*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("TagItemsPanel.labelScope.text"));
        // Rows alternate content and gap in the same way, so the match options sit on rows 3 to 7.
        // Row 10 is a wider gap, after which the tag settings start on row 12.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 9, so the scope field stretches with the growing last column.
        add(textFieldScope, CC.xywh(3, 1, 7, 1));

        //---- labelMatch ----
        labelMatch.setText(bundle.getString("TagItemsPanel.labelMatch.text"));
        add(labelMatch, CC.xy(1, 3));

        //---- checkBoxItemsInScope ----
        checkBoxItemsInScope.setText(bundle.getString("TagItemsPanel.checkBoxItemsInScope.text"));
        checkBoxItemsInScope.addActionListener(e -> checkBoxItemsInScopeActionPerformed(e));
        // Placed in column 3 beside the "match" label in column 1; the following match options
        // stay in column 3 on the odd rows below.
        add(checkBoxItemsInScope, CC.xy(3, 3));

        //---- checkBoxDuplicatesOfItemsInScope ----
        checkBoxDuplicatesOfItemsInScope.setText(bundle.getString("TagItemsPanel.checkBoxDuplicatesOfItemsInScope.text"));
        checkBoxDuplicatesOfItemsInScope.addActionListener(e -> checkBoxDuplicatesOfItemsInScopeByActionPerformed(e));
        add(checkBoxDuplicatesOfItemsInScope, CC.xy(3, 5));

        //---- comboBoxDuplicatesOfItemsInScopeBy ----
        comboBoxDuplicatesOfItemsInScopeBy.addActionListener(e -> comboBoxDuplicatesOfItemsInScopeByActionPerformed(e));
        // Spans the fixed 40dlu and 30dlu columns and the gap between them, next to its checkbox
        // on row 5.
        add(comboBoxDuplicatesOfItemsInScopeBy, CC.xywh(5, 5, 3, 1));

        //---- checkBoxNearDuplicatesOfItemsInScope ----
        checkBoxNearDuplicatesOfItemsInScope.setText("Near-duplicates of items in scope:");
        checkBoxNearDuplicatesOfItemsInScope.addActionListener(e -> checkBoxNearDuplicatesOfItemsInScopeActionPerformed(e));
        add(checkBoxNearDuplicatesOfItemsInScope, CC.xy(3, 7));

        //---- spinnerResemblanceThreshold ----
        spinnerResemblanceThreshold.setModel(new SpinnerNumberModel(0.85, 0.0, 1.0, 0.05));
        // Fires on each value change, including the one made by updateUi; the model set above
        // limits steps to 0.05 between 0.0 and 1.0, starting at 0.85.
        spinnerResemblanceThreshold.addChangeListener(e -> spinnerResemblanceThresholdStateChanged(e));
        add(spinnerResemblanceThreshold, CC.xy(5, 7));

        //---- labelResemblanceThreshold ----
        labelResemblanceThreshold.setText("Resemblance threshold");
        // Spans columns 7 to 9, so the label fills the rest of row 7 after the 40dlu spinner
        // column.
        add(labelResemblanceThreshold, CC.xywh(7, 7, 3, 1));

        //---- labelTagScope ----
        labelTagScope.setText(bundle.getString("TagItemsPanel.labelTagScope.text"));
        add(labelTagScope, CC.xy(1, 12));

        //---- comboBoxTagScope ----
        comboBoxTagScope.addActionListener(e -> comboBoxTagScopeActionPerformed(e));
        // Only the single column 3 is used, so this combo does not stretch with the panel.
        add(comboBoxTagScope, CC.xy(3, 12));

        //---- labelTagName ----
        labelTagName.setText(bundle.getString("TagItemsPanel.labelTagName.text"));
        add(labelTagName, CC.xy(1, 14));
        // This text pane gets no text here; its listener is added in the constructor, not in this
        // method.
        add(textFieldTagName, CC.xywh(3, 14, 7, 1));

        //---- checkBoxCreateEmptyTags ----
        checkBoxCreateEmptyTags.setText(bundle.getString("TagItemsPanel.checkBoxCreateEmptyTags.text"));
        checkBoxCreateEmptyTags.addActionListener(e -> checkBoxCreateEmptyTagsActionPerformed(e));
        // Spans columns 1 to 3, so the checkbox starts under the labels instead of under the
        // inputs.
        add(checkBoxCreateEmptyTags, CC.xywh(1, 16, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMatch;
    private JCheckBox checkBoxItemsInScope;
    private JCheckBox checkBoxDuplicatesOfItemsInScope;
    /**
     * Declared as a raw type, so reading the selection needs an explicit cast to DeduplicateBy.
     */
    private JComboBox comboBoxDuplicatesOfItemsInScopeBy;
    private JCheckBox checkBoxNearDuplicatesOfItemsInScope;
    /**
     * Read through getDoubleValue in the change handler; its editor's formatter is set in the
     * constructor to commit each valid edit.
     */
    private AutoCommitDoubleJSpinner spinnerResemblanceThreshold;
    private JLabel labelResemblanceThreshold;
    private JLabel labelTagScope;
    /**
     * Also raw, which is why the selected item is cast to MatchScope before it is stored.
     */
    private JComboBox comboBoxTagScope;
    private JLabel labelTagName;
    private JTextPaneWithParameterHighlight textFieldTagName;
    private JCheckBox checkBoxCreateEmptyTags;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
