/*
 * Edits a FindItemsWithWordsOperation through a form of text panes, integer spinners and a check
 * box, keeping the panel and the operation in step in both directions. updateUi copies the
 * operation's fields into the controls, and each control's listener copies its value back into the
 * matching operation field. A listener sets modifiedSinceWorkflowSaved only when the value
 * actually differs. Text and check-box edits also ask workflowDesignerForm to redraw the
 * operation's list entry, while spinner edits only change the operation. While the inherited
 * suspended flag is set, the handlers leave the operation alone.
 */
package com.selmevik.workflow.ui.operations.finditemswithwords;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * User interface of FindItemsWithWordsOperation instances
 *
 */
public class FindItemsWithWordsPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationEditorPanel.class);

    /**
     * The object being edited, held by reference rather than copied, so every handler writes
     * straight into the operation the caller passed in.
     */
    private FindItemsWithWordsOperation operation;

    public FindItemsWithWordsPanel(FindItemsWithWordsOperation operation) {
        this.operation = operation;
        // Components must exist before listeners can be attached to them, so initComponents runs
        // first. updateUi runs last, so the controls show the operation's values instead of the
        // text and numbers set inside initComponents.
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSplitRegex,e -> textFieldSplitRegexChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagResponsiveItemsName,e -> textFieldTagResponsiveItemsNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName,e -> textFieldTagFailedItemsNameChanged());
        // Each spinner handler compares against the operation's current value first, so a call
        // that carries an unchanged value does nothing.
        spinnerMinLength.addValueChangeListener(e -> spinnerMinLengthStateChanged(e));
        spinnerMaxLength.addValueChangeListener(e -> spinnerMaxLengthStateChanged(e));
        spinnerMinCount.addValueChangeListener(e -> spinnerMinCountStateChanged(e));
        spinnerMaxCount.addValueChangeListener(e -> spinnerMaxCountStateChanged(e));
        updateUi();
    }

    /**
     * Returns early while suspended or before a designer form is attached (workflowDesignerForm
     * null); text typed in either state is not stored in the operation.
     */
    private void textFieldScopeChanged() {
        if (suspended || workflowDesignerForm == null) return;
        // Only a real change marks the workflow unsaved and refreshes the list entry; for example,
        // if operation.scope is "a" and the pane also holds "a", nothing happens.
        if (!operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and compare-then-store pattern as the scope handler, applied to splitRegex.
     */
    private void textFieldSplitRegexChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (!operation.splitRegex.equals(textFieldSplitRegex.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.splitRegex = textFieldSplitRegex.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern for failedItemTagName; this pane is enabled only while tagFailedItems is true.
     */
    void textFieldTagFailedItemsNameChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (!operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern for responsiveTagName.
     */
    void textFieldTagResponsiveItemsNameChanged() {
        if (suspended || workflowDesignerForm == null) return;
        if (!operation.responsiveTagName.equals(textFieldTagResponsiveItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.responsiveTagName = textFieldTagResponsiveItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi() {
        // Pushes operation fields into the controls, the reverse direction of the handlers below.
        textFieldScope.setText(operation.scope);
        textFieldSplitRegex.setText(operation.splitRegex);
        spinnerMinLength.setValue(operation.minWordLength);
        spinnerMaxLength.setValue(operation.maxWordLength);
        spinnerMinCount.setValue(operation.minWordCount);
        spinnerMaxCount.setValue(operation.maxWordCount);
        textFieldTagResponsiveItemsName.setText(operation.responsiveTagName);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        // Set here explicitly because setSelected on a check box fires no ActionEvent, so
        // checkBoxTagFailedItemsActionPerformed does not run to update the pane's enabled state.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    }

    /**
     * Stores the spinner's integer in minWordLength. Unlike the text handlers it does not check
     * workflowDesignerForm and does not refresh the list view, so the operation changes even
     * before a form is attached.
     */
    private void spinnerMinLengthStateChanged(ChangeEvent e) {
        if (suspended) return;
        if (operation.minWordLength != spinnerMinLength.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.minWordLength = spinnerMinLength.getIntegerValue();
        }
    }

    /**
     * Same as the minimum-length handler, for maxWordLength.
     */
    private void spinnerMaxLengthStateChanged(ChangeEvent e) {
        if (suspended) return;
        if (operation.maxWordLength != spinnerMaxLength.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.maxWordLength = spinnerMaxLength.getIntegerValue();
        }
    }

    /**
     * Updates tagFailedItems only when not suspended, a form is attached and the state really
     * differs.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null
                && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs in every case, so the name pane follows operation.tagFailedItems rather than the
        // box itself. For example, while suspended, ticking the box leaves tagFailedItems false
        // and the pane disabled.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    }

    /**
     * Stores the spinner value in minWordCount under the same rules as the length spinners.
     */
    private void spinnerMinCountStateChanged(ChangeEvent e) {
        if (suspended) return;
        if (operation.minWordCount != spinnerMinCount.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.minWordCount = spinnerMinCount.getIntegerValue();
        }
    }

    /**
     * Stores the spinner value in maxWordCount under the same rules as the length spinners.
     */
    private void spinnerMaxCountStateChanged(ChangeEvent e) {
        if (suspended) return;
        if (operation.maxWordCount != spinnerMaxCount.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.maxWordCount = spinnerMaxCount.getIntegerValue();
        }
    }

    /**
     * Builds the controls and places them on a FormLayout grid. The labels take their text from
     * the internationalization.WorkflowUiText resource bundle; getBundle throws
     * MissingResourceException if the bundle cannot be found. The column spec gives seven columns:
     * label, gap, a 65dlu column for the spinners, gap, a growing column for unit labels, gap, and
     * a final default column. The row spec repeats a content row and a gap row eight times and
     * adds one more row, 17 rows in all, with content on odd rows 1 to 15.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelSplitRegex = new JLabel();
        textFieldSplitRegex = new JTextPaneWithParameterHighlight();
        labelMinLength = new JLabel();
        spinnerMinLength = new AutoCommitIntegerJSpinner();
        labelCharacters = new JLabel();
        labelMaxWordLength = new JLabel();
        spinnerMaxLength = new AutoCommitIntegerJSpinner();
        labelCharacters2 = new JLabel();
        labelMinCount = new JLabel();
        spinnerMinCount = new AutoCommitIntegerJSpinner();
        labelWords = new JLabel();
        labelMaxWordCount = new JLabel();
        spinnerMaxCount = new AutoCommitIntegerJSpinner();
        labelWords2 = new JLabel();
        labelTagResponsiveItems = new JLabel();
        textFieldTagResponsiveItemsName = new JTextPaneWithParameterHighlight();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, 65dlu, $lcgap, default:grow, $lcgap, default",
                "8*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("FindItemsWithWordsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // xywh(3, 1, 5, 1) spans columns 3 through 7, so the pane covers the spinner column, the
        // unit-label column, their gaps and the last column.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelSplitRegex ----
        labelSplitRegex.setText(bundle.getString("FindItemsWithWordsPanel.labelSplitRegex.text"));
        add(labelSplitRegex, CC.xy(1, 3));

        //---- textFieldSplitRegex ----
        textFieldSplitRegex.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSplitRegex, CC.xywh(3, 3, 5, 1));

        //---- labelMinLength ----
        labelMinLength.setText(bundle.getString("FindItemsWithWordsPanel.labelMinLength.text"));
        add(labelMinLength, CC.xy(1, 5));

        //---- spinnerMinLength ----
        spinnerMinLength.setModel(new SpinnerNumberModel(1215752191, 1, null, 1));
        // The model set above has a null maximum, so the spinner has no upper bound; the step is 1
        // and the lowest allowed word length is 1.
        spinnerMinLength.addChangeListener(e -> spinnerMinLengthStateChanged(e));
        add(spinnerMinLength, CC.xy(3, 5));

        //---- labelCharacters ----
        labelCharacters.setText(bundle.getString("FindItemsWithWordsPanel.labelCharacters.text"));
        add(labelCharacters, CC.xy(5, 5));

        //---- labelMaxWordLength ----
        labelMaxWordLength.setText(bundle.getString("FindItemsWithWordsPanel.labelMaxWordLength.text"));
        add(labelMaxWordLength, CC.xy(1, 7));

        //---- spinnerMaxLength ----
        spinnerMaxLength.setModel(new SpinnerNumberModel(768, 1, null, 1));
        // Like the minimum-length spinner: no upper bound, step 1, lowest value 1.
        spinnerMaxLength.addChangeListener(e -> spinnerMaxLengthStateChanged(e));
        add(spinnerMaxLength, CC.xy(3, 7));

        //---- labelCharacters2 ----
        labelCharacters2.setText(bundle.getString("FindItemsWithWordsPanel.labelCharacters2.text"));
        add(labelCharacters2, CC.xy(5, 7));

        //---- labelMinCount ----
        labelMinCount.setText(bundle.getString("FindItemsWithWordsPanel.labelMinCount.text"));
        add(labelMinCount, CC.xy(1, 9));

        //---- spinnerMinCount ----
        spinnerMinCount.setModel(new SpinnerNumberModel(768, 0, null, 1));
        // The model set above allows 0 as its minimum, unlike the length spinners, and has no
        // upper bound.
        spinnerMinCount.addChangeListener(e -> spinnerMinCountStateChanged(e));
        add(spinnerMinCount, CC.xy(3, 9));

        //---- labelWords ----
        labelWords.setText(bundle.getString("FindItemsWithWordsPanel.labelWords.text"));
        add(labelWords, CC.xy(5, 9));

        //---- labelMaxWordCount ----
        labelMaxWordCount.setText(bundle.getString("FindItemsWithWordsPanel.labelMaxWordCount.text"));
        add(labelMaxWordCount, CC.xy(1, 11));

        //---- spinnerMaxCount ----
        spinnerMaxCount.setModel(new SpinnerNumberModel(768, 0, null, 1));
        // Same bounds as the minimum-count spinner: 0 upward with no maximum.
        spinnerMaxCount.addChangeListener(e -> spinnerMaxCountStateChanged(e));
        add(spinnerMaxCount, CC.xy(3, 11));

        //---- labelWords2 ----
        labelWords2.setText(bundle.getString("FindItemsWithWordsPanel.labelWords2.text"));
        add(labelWords2, CC.xy(5, 11));

        //---- labelTagResponsiveItems ----
        labelTagResponsiveItems.setText(bundle.getString("FindItemsWithWordsPanel.labelTagResponsiveItems.text"));
        add(labelTagResponsiveItems, CC.xy(1, 13));
        // No check box controls this pane, and updateUi never disables it, so the responsive-tag
        // name can always be edited.
        add(textFieldTagResponsiveItemsName, CC.xywh(3, 13, 5, 1));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("FindItemsWithWordsPanel.checkBoxTagFailedItems.text"));
        // An ActionListener fires on user clicks, not on the setSelected call made in updateUi.
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 15));
        // Placed on the check box's row and spanning the same columns as the other text panes.
        add(textFieldTagFailedItemsName, CC.xywh(3, 15, 5, 1));
    }

    /**
     * All of these fields are assigned only in initComponents and are null until it runs, which is
     * why the constructor calls it before attaching listeners.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelSplitRegex;
    private JTextPaneWithParameterHighlight textFieldSplitRegex;
    private JLabel labelMinLength;
    private AutoCommitIntegerJSpinner spinnerMinLength;
    private JLabel labelCharacters;
    private JLabel labelMaxWordLength;
    private AutoCommitIntegerJSpinner spinnerMaxLength;
    private JLabel labelCharacters2;
    private JLabel labelMinCount;
    private AutoCommitIntegerJSpinner spinnerMinCount;
    private JLabel labelWords;
    private JLabel labelMaxWordCount;
    private AutoCommitIntegerJSpinner spinnerMaxCount;
    private JLabel labelWords2;
    private JLabel labelTagResponsiveItems;
    private JTextPaneWithParameterHighlight textFieldTagResponsiveItemsName;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
}
