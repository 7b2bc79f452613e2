/*
 * Edits an AddItemsToClusterRunOperation through a Swing form: scope and cluster run name text
 * panes, a choice between creating a new cluster run or only adding to an existing one, and
 * grouping options with a resemblance threshold. The constructor builds the widgets and attaches
 * listeners, then calls updateUi to copy the operation's fields into them. Each handler writes its
 * widget's value back to the operation only when the panel is not suspended, a
 * workflowDesignerForm is attached and the value really differs. It then sets
 * modifiedSinceWorkflowSaved and asks the form to refresh its operation list. The grouping options
 * are enabled only while the create-new radio button is selected.
 */
package com.selmevik.workflow.ui.operations.additemstoclusterrun;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitDoubleJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * Operation panel for adding items to a cluster run
 */
@SuppressWarnings("ALL")
public class AddItemsToClusterRunPanel extends OperationEditorPanel {

    /**
     * Supplies the error dialog's strings from the WorkflowText bundle, while initComponents reads
     * widget captions from the WorkflowUiText bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation is edited in place: every handler below assigns straight into its public
     * fields.
     */
    private AddItemsToClusterRunOperation operation;

    public AddItemsToClusterRunPanel(AddItemsToClusterRunOperation operation) {
        this.operation = operation;
        initComponents();

        // Gives the button group a selection from the start; updateUi below replaces it according
        // to createIfNotExists.
        radioButtonCreateNewClusterRun.setSelected(true);

        // The text panes report edits through a change listener, not action events, so each edit
        // to their text reaches the handler, not only a confirmed entry.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClusterRunName, e -> textFieldClusterRunNameChanged());

        // Set auto commit for resemblance threshold spinner
        ((DefaultFormatter)((JFormattedTextField)spinnerResemblanceThreshold.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

        // Runs after all listeners are attached, so the widgets fire events while being filled;
        // the equality checks in each handler keep these echoes from marking the operation
        // modified.
        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldClusterRunName.setText(operation.clusterRunName);

        checkBoxChainedNearDuplicates.setSelected(operation.useChainedNearDuplicates);
        checkBoxEmailThreads.setSelected(operation.useEmailThreads);
        spinnerResemblanceThreshold.setValue(operation.resemblanceThreshold);

        // JRadioButton.setSelected does not fire ActionListeners, so selecting a button here alone
        // would leave the enabled state of the grouping options unchanged.
        if(operation.createIfNotExists) {
            radioButtonCreateNewClusterRun.setSelected(true);
        }
        else {
            radioButtonOnlyAddToExistingClusterRun.setSelected(true);
        }

        // Applies the enabled state directly with a null event; since the radio buttons now match
        // createIfNotExists, the handler's guard stores nothing.
        radioButtonExistingClusterRunActionPerformed(null);
    }

    private void textFieldScopeChanged() {
        // The equality check stops a refill from updateUi, or an edit that restores the same text,
        // from flagging the workflow as unsaved.
        if(!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldClusterRunNameChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.clusterRunName.equals(textFieldClusterRunName.getText())) {
            // A semicolon is rejected: the user sees a dialog with a single OK option, and the
            // stripped text is written back into the field rather than into the operation, e.g.
            // "run;1" becomes "run1" in the field. The operation's name is only assigned from text
            // that contains no semicolon.
            if (textFieldClusterRunName.getText().contains(";")) {
                String[] options = {iu.getString("General.Dialogs.Ok")};
                JOptionPane.showOptionDialog(this, iu.getString("AddItemsToClusterRunPanel.CannotContainSemicolon"), workflowDesignerForm.getWindowName(), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                textFieldClusterRunName.setText(textFieldClusterRunName.getText().replace(";",""));
            }
            else {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clusterRunName = textFieldClusterRunName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Both radio buttons share this handler, so it reads the create-new button's state instead of
     * the event source; the event itself is unused, which lets updateUi pass null.
     */
    private void radioButtonExistingClusterRunActionPerformed(ActionEvent e) {
        // Runs before the guard, so the enabled state follows the radio buttons even while the
        // panel is suspended or detached from a form.
        updateEnabled(radioButtonCreateNewClusterRun.isSelected());

        if(!suspended && workflowDesignerForm != null && operation.createIfNotExists != radioButtonCreateNewClusterRun.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createIfNotExists = radioButtonCreateNewClusterRun.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxChainedNearDuplicatesActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.useChainedNearDuplicates != checkBoxChainedNearDuplicates.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useChainedNearDuplicates = checkBoxChainedNearDuplicates.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxEmailThreadsActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.useEmailThreads != checkBoxEmailThreads.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useEmailThreads = checkBoxEmailThreads.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * JPanel.setEnabled does not cascade to children in Swing, so each control inside
     * panelNewClusterRun is toggled on its own alongside the panel.
     */
    private void updateEnabled(boolean update) {
        panelNewClusterRun.setEnabled(update);
        labelGroupSimilarItemsBy.setEnabled(update);
        checkBoxChainedNearDuplicates.setEnabled(update);
        checkBoxEmailThreads.setEnabled(update);
        labelResemblanceThreshold.setEnabled(update);
        spinnerResemblanceThreshold.setEnabled(update);
    }

    /**
     * Compares doubles exactly, so any value the spinner commits that differs even slightly from
     * the stored threshold counts as a change.
     */
    private void spinnerResemblanceThresholdStateChanged(ChangeEvent e) {
        double spinnerValue = spinnerResemblanceThreshold.getDoubleValue();

        if(!suspended && workflowDesignerForm != null && operation.resemblanceThreshold != spinnerValue) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resemblanceThreshold = spinnerValue;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds the widgets and lays them out in a JGoodies FormLayout: the labels go in column 1 and
     * the editors in column 3, which grows with the panel.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScopeQuery = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelClusterRunName = new JLabel();
        textFieldClusterRunName = new JTextPaneWithParameterHighlight();
        label3 = new JLabel();
        radioButtonCreateNewClusterRun = new JRadioButton();
        radioButtonOnlyAddToExistingClusterRun = new JRadioButton();
        panelNewClusterRun = new JPanel();
        labelGroupSimilarItemsBy = new JLabel();
        checkBoxChainedNearDuplicates = new JCheckBox();
        checkBoxEmailThreads = new JCheckBox();
        labelResemblanceThreshold = new JLabel();
        spinnerResemblanceThreshold = new AutoCommitDoubleJSpinner();

        //======== this ========
        setLayout(new FormLayout(
            "65dlu, $lcgap, 391dlu:grow",
            "6*(default, $lgap), default"));

        //---- labelScopeQuery ----
        labelScopeQuery.setText(bundle.getString("AddItemsToClusterRunPanel.labelScopeQuery.text"));
        // The row spec yields 13 rows with gap rows in between, so components sit only on odd rows
        // 1, 3, 5, 7 and 9.
        add(labelScopeQuery, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelClusterRunName ----
        labelClusterRunName.setText(bundle.getString("AddItemsToClusterRunPanel.labelClusterRunName.text"));
        add(labelClusterRunName, CC.xy(1, 3));
        add(textFieldClusterRunName, CC.xy(3, 3));

        //---- label3 ----
        label3.setText(bundle.getString("AddItemsToClusterRunPanel.label3.text"));
        add(label3, CC.xy(1, 5));

        //---- radioButtonCreateNewClusterRun ----
        radioButtonCreateNewClusterRun.setText(bundle.getString("AddItemsToClusterRunPanel.radioButtonCreateNewClusterRun.text"));
        // Both radio buttons route to the same handler so that switching in either direction
        // updates the enabled state and createIfNotExists.
        radioButtonCreateNewClusterRun.addActionListener(e -> radioButtonExistingClusterRunActionPerformed(e));
        add(radioButtonCreateNewClusterRun, CC.xy(3, 5));

        //---- radioButtonOnlyAddToExistingClusterRun ----
        radioButtonOnlyAddToExistingClusterRun.setText(bundle.getString("AddItemsToClusterRunPanel.radioButtonOnlyAddToExistingClusterRun.text"));
        radioButtonOnlyAddToExistingClusterRun.addActionListener(e -> radioButtonExistingClusterRunActionPerformed(e));
        add(radioButtonOnlyAddToExistingClusterRun, CC.xy(3, 7));

        //======== panelNewClusterRun ========
        {
            panelNewClusterRun.setBorder(new TitledBorder(bundle.getString("AddItemsToClusterRunPanel.panelNewClusterRun.border")));
            // Column 1 is a 2dlu indent, labels sit in column 3 and controls start in column 5,
            // spanning to the wide last column.
            panelNewClusterRun.setLayout(new FormLayout(
                "2dlu, $lcgap, 79dlu, $lcgap, 40dlu, $lcgap, 277dlu",
                "2*(default, $lgap), default"));

            //---- labelGroupSimilarItemsBy ----
            labelGroupSimilarItemsBy.setText(bundle.getString("AddItemsToClusterRunPanel.labelGroupSimilarItemsBy.text"));
            panelNewClusterRun.add(labelGroupSimilarItemsBy, CC.xy(3, 1));

            //---- checkBoxChainedNearDuplicates ----
            checkBoxChainedNearDuplicates.setText(bundle.getString("AddItemsToClusterRunPanel.checkBoxChainedNearDuplicates.text"));
            checkBoxChainedNearDuplicates.addActionListener(e -> checkBoxChainedNearDuplicatesActionPerformed(e));
            // Spans columns 5 to 7 so the checkbox text can use the wide last column; the email
            // threads checkbox below does the same on row 3.
            panelNewClusterRun.add(checkBoxChainedNearDuplicates, CC.xywh(5, 1, 3, 1));

            //---- checkBoxEmailThreads ----
            checkBoxEmailThreads.setText(bundle.getString("AddItemsToClusterRunPanel.checkBoxEmailThreads.text"));
            checkBoxEmailThreads.addActionListener(e -> checkBoxEmailThreadsActionPerformed(e));
            panelNewClusterRun.add(checkBoxEmailThreads, CC.xywh(5, 3, 3, 1));

            //---- labelResemblanceThreshold ----
            labelResemblanceThreshold.setText(bundle.getString("AddItemsToClusterRunPanel.labelResemblanceThreshold.text"));
            panelNewClusterRun.add(labelResemblanceThreshold, CC.xy(3, 5));

            //---- spinnerResemblanceThreshold ----
            spinnerResemblanceThreshold.setModel(new SpinnerNumberModel(0.85, 0.0, 1.0, 0.05));
            // The model set just above bounds the threshold to 0.0 through 1.0 in steps of 0.05,
            // so one arrow click from the initial 0.85 moves to about 0.90 or 0.80; updateUi
            // overwrites the initial value with the operation's threshold.
            spinnerResemblanceThreshold.addChangeListener(e -> spinnerResemblanceThresholdStateChanged(e));
            panelNewClusterRun.add(spinnerResemblanceThreshold, CC.xy(5, 5));
        }
        // Spans all three outer columns on row 9, so the grouping box lines up under both the
        // labels and the editors.
        add(panelNewClusterRun, CC.xywh(1, 9, 3, 1));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        // Adding both buttons to one ButtonGroup makes them exclusive, so createIfNotExists is
        // fully described by the create-new button alone.
        buttonGroup1.add(radioButtonCreateNewClusterRun);
        buttonGroup1.add(radioButtonOnlyAddToExistingClusterRun);
    }

    private JLabel labelScopeQuery;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelClusterRunName;
    private JTextPaneWithParameterHighlight textFieldClusterRunName;
    /**
     * Captions the create-or-existing choice from row 5, beside the create-new radio button.
     */
    private JLabel label3;
    private JRadioButton radioButtonCreateNewClusterRun;
    private JRadioButton radioButtonOnlyAddToExistingClusterRun;
    /**
     * Holds the grouping controls that updateEnabled toggles together with their titled box.
     */
    private JPanel panelNewClusterRun;
    private JLabel labelGroupSimilarItemsBy;
    private JCheckBox checkBoxChainedNearDuplicates;
    private JCheckBox checkBoxEmailThreads;
    private JLabel labelResemblanceThreshold;
    private AutoCommitDoubleJSpinner spinnerResemblanceThreshold;
}
