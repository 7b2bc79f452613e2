/*
 * Lets the user edit a RelativityDtSearchOperation that is supplied to the constructor and kept as
 * the panel's model. The constructor builds the controls, fills the two combo boxes, reads the
 * advanced-review licence state once, then calls updateUi to copy the operation's fields into the
 * controls. After that, each control's listener writes edits back into the operation, marks it
 * modified since the workflow was saved, and asks the designer form to refresh its operation list.
 * The writes happen only when the panel is not suspended, a designer form is attached, and the
 * value really differs from the stored one.
 */
package com.selmevik.workflow.ui.operations.relativitydtsearch;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityDtSearchOperation;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RelativityDtSearchPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER =
        LogManagerUtils.getLogger(RelativityDtSearchPanel.class);

    private InternationalizationUtils iu =
        InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Set once in the constructor and never refreshed, so a licence change shows up only in a
     * newly built panel; updateUi uses it to decide whether the licence notice is visible.
     */
    private boolean advancedReviewLicensed = false;
    private RelativityDtSearchOperation operation;

    /**
     * Order matters: initComponents must create the controls before listeners and combo items can
     * be attached. updateUi runs last, so the controls show the operation's stored values rather
     * than the first combo entry that was added.
     */
    public RelativityDtSearchPanel(RelativityDtSearchOperation operation) {
        this.operation = operation;
        initComponents();

        // Text Field Search Provider Identifier change action
        JTextComponentChangeListener.addChangeListener(textFieldSearchProviderIdentifier, e -> {
            textFieldSearchProviderIdentifierChanged();
        });
        // The order of these addItem calls is the order shown in the dropdown, and only these enum
        // values can ever be selected, which keeps the casts in the handlers valid.
        comboBoxSearchProviderIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxSearchProviderIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxSearchProviderIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);
        comboBoxActionType.addItem(RelativityDtSearchIndexAction.FULL);
        comboBoxActionType.addItem(RelativityDtSearchIndexAction.INCREMENTAL);
        comboBoxActionType.addItem(RelativityDtSearchIndexAction.ACTIVATE);
        comboBoxActionType.addItem(RelativityDtSearchIndexAction.COMPRESS);
        comboBoxActionType.addItem(RelativityDtSearchIndexAction.DEACTIVATE);
        // Read before updateUi because updateUi uses this flag to decide whether
        // panelLicenseEditionInfo is shown.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
        updateUi();
    }

    /**
     * Each setter here fires the matching listener, but the listener finds the control equal to
     * the stored value and writes nothing, so a refresh alone never marks the operation as
     * modified.
     */
    @Override
    public void updateUi() {
        textFieldSearchProviderIdentifier.setText(operation.searchProviderIdentifier);
        comboBoxSearchProviderIdentifierType.setSelectedItem(operation.searchProviderIdentifierType);
        comboBoxActionType.setSelectedItem(operation.relativityDtSearchAction);
        // The notice is shown only when the advanced review module is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
        checkBoxWaitForCompletion.setSelected(operation.waitForCompletion);
    }

    /**
     * Runs on every text change. Example: if the stored identifier is "idx" and the user types
     * "idx2", the three guards pass, the new text is stored, the modified flag is set and the list
     * view is refreshed; retyping "idx" afterwards triggers another write back.
     */
    void textFieldSearchProviderIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null &&
            !operation.searchProviderIdentifier.equals(
                textFieldSearchProviderIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchProviderIdentifier =
                textFieldSearchProviderIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Enum values are compared by identity. The cast is valid because the constructor adds only
     * RelativityIdentifierType values to this combo box.
     */
    private void comboBoxSearchProviderIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.searchProviderIdentifierType !=
                comboBoxSearchProviderIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchProviderIdentifierType =
                (RelativityIdentifierType)comboBoxSearchProviderIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard-and-write pattern as the identifier-type handler, applied to the index action
     * chosen in comboBoxActionType.
     */
    private void comboBoxActionTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.relativityDtSearchAction !=
                comboBoxActionType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.relativityDtSearchAction =
                (RelativityDtSearchIndexAction)comboBoxActionType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Writes the checkbox state into operation.waitForCompletion only when it differs, so a click
     * that leaves the state unchanged has no effect.
     */
    private void checkBoxWaitForCompletionActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
            operation.waitForCompletion != checkBoxWaitForCompletion.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.waitForCompletion = checkBoxWaitForCompletion.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Passes a fixed address to UrlUtils.showUrl when the warning button in the licence notice is
     * pressed.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://workflow-vendor.example/editions");
    }

    /**
     * Creates the controls, places them on a 7-column FormLayout grid, sets their texts from the
     * WorkflowUiText bundle and attaches the action listeners. It adds no combo items; the
     * constructor does that afterwards.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        var bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        label1 = new JLabel();
        comboBoxSearchProviderIdentifierType = new JComboBox<>();
        textFieldSearchProviderIdentifier = new JTextPaneWithParameterHighlight();
        label2 = new JLabel();
        comboBoxActionType = new JComboBox<>();
        checkBoxWaitForCompletion = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "3*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            // Three columns: the label, a gap, and a fixed 20dlu column for the icon button.
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityDtSearchPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // The column spec expands to 7 columns (default, gap, default, gap, grow, gap, default),
        // so a width of 7 makes the notice span the whole row 1.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- label1 ----
        label1.setText(bundle.getString("RelativityDtSearchPanel.label1.text"));
        add(label1, CC.xy(1, 3));

        //---- comboBoxSearchProviderIdentifierType ----
        comboBoxSearchProviderIdentifierType.addActionListener(e -> comboBoxSearchProviderIdentifierTypeActionPerformed(e));
        add(comboBoxSearchProviderIdentifierType, CC.xy(3, 3));
        // Covers columns 5 to 7, which include the only growing column, so the identifier field
        // takes up the extra width.
        add(textFieldSearchProviderIdentifier, CC.xywh(5, 3, 3, 1));

        //---- label2 ----
        label2.setText(bundle.getString("RelativityDtSearchPanel.label2.text"));
        add(label2, CC.xy(1, 5));

        //---- comboBoxActionType ----
        comboBoxActionType.addActionListener(e -> comboBoxActionTypeActionPerformed(e));
        add(comboBoxActionType, CC.xy(3, 5));

        //---- checkBoxWaitForCompletion ----
        checkBoxWaitForCompletion.setText(bundle.getString("RelativityDtSearchPanel.checkBoxWaitForCompletion.text"));
        checkBoxWaitForCompletion.addActionListener(e -> checkBoxWaitForCompletionActionPerformed(e));
        // Spans all 7 columns of row 7, which is the last content row of the 7-row spec.
        add(checkBoxWaitForCompletion, CC.xywh(1, 7, 7, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel label1;
    /**
     * Declared as a raw type, so nothing at compile time limits its items; the handlers rely on
     * the constructor adding only RelativityIdentifierType values.
     */
    private JComboBox comboBoxSearchProviderIdentifierType;
    private JTextPaneWithParameterHighlight textFieldSearchProviderIdentifier;
    private JLabel label2;
    private JComboBox comboBoxActionType;
    private JCheckBox checkBoxWaitForCompletion;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
