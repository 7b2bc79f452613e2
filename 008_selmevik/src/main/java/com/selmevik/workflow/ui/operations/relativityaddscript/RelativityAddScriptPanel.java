/*
 * Edits a RelativityAddScriptOperation through two identifier pairs, one for the script and one
 * for the application, each a type combo box beside a parameter-highlighting text pane. The
 * constructor builds the widgets, wires the listeners, fills both combos with the same three
 * identifier types, reads once whether the advanced review module is licensed, then calls
 * updateUi. Each handler writes its new value into the operation, flags it modified and refreshes
 * the designer's operation list, but only when edits are not suspended and a designer form is
 * attached. A licence notice row shows only when that module is unlicensed.
 */
package com.selmevik.workflow.ui.operations.relativityaddscript;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityAddScriptOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RelativityAddScriptPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityAddScriptPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Set once at construction and read by updateUi, so a licence change after that is not
     * reflected by this panel.
     */
    private boolean advancedReviewLicensed = false;

    private RelativityAddScriptOperation operation;

    public RelativityAddScriptPanel(RelativityAddScriptOperation operation) {
        this.operation = operation;

        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldScriptIdentifier, e -> textFieldScriptIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldApplicationIdentifier, e -> textFieldApplicationIdentifierChanged());

        // initComponents already registered the action listeners. Adding the first item to an
        // empty combo selects it and fires an action event, which runs the type handler, and that
        // handler's guard decides whether the operation changes.
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);

        comboBoxApplicationIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxApplicationIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxApplicationIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);

        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // Runs after the combos are filled, because setSelectedItem on a non-editable combo
        // ignores a value not in its list.
        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldScriptIdentifier.setText(operation.scriptIdentifier);
        textFieldApplicationIdentifier.setText(operation.applicationIdentifier);
        comboBoxScriptIdentifierType.setSelectedItem(operation.scriptIdentifierType);
        comboBoxApplicationIdentifierType.setSelectedItem(operation.applicationIdentifierType);

        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }


    /**
     * Writes the pane text back only when not suspended, a form is attached and the text differs
     * from the stored value. operation.scriptIdentifier must be non-null for the equals call.
     */
    void textFieldScriptIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scriptIdentifier.equals(textFieldScriptIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scriptIdentifier = textFieldScriptIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back for the application identifier, which must also be non-null.
     */
    void textFieldApplicationIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.applicationIdentifier.equals(textFieldApplicationIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.applicationIdentifier = textFieldApplicationIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxScriptIdentifierTypeActionPerformed(ActionEvent e) {
        // Compares by reference with !=, so it writes only when the selected object is not the
        // instance the operation already holds. The cast works because the constructor adds only
        // RelativityIdentifierType values.
        if (!suspended && workflowDesignerForm != null && operation.scriptIdentifierType != comboBoxScriptIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scriptIdentifierType = (RelativityIdentifierType) comboBoxScriptIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxApplicationIdentifierTypeActionPerformed(ActionEvent e) {
        // Same identity check and cast for the application type combo.
        if (!suspended && workflowDesignerForm != null && operation.applicationIdentifierType != comboBoxApplicationIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.applicationIdentifierType = (RelativityIdentifierType) comboBoxApplicationIdentifierType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        // Passes a fixed web address to UrlUtils.showUrl and leaves the operation unchanged.
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelScriptIdentifier = new JLabel();
        comboBoxScriptIdentifierType = new JComboBox<>();
        textFieldScriptIdentifier = new JTextPaneWithParameterHighlight();
        labelApplicationIdentifier = new JLabel();
        comboBoxApplicationIdentifierType = new JComboBox<>();
        textFieldApplicationIdentifier = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "2*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            // The inner layout puts the licence text in column 1 and the warning button in a fixed
            // 20dlu column after a gap.
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityAddScriptPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // Spanning all seven outer columns gives the notice a full-width top row of its own.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- labelScriptIdentifier ----
        labelScriptIdentifier.setText(bundle.getString("RelativityAddScriptPanel.label1.text"));
        // Outer columns are label, type combo, a growing pane column and a trailing default
        // column, with gaps at 2, 4 and 6. Rows 3 and 5 hold the two identifier pairs.
        add(labelScriptIdentifier, CC.xy(1, 3));

        //---- comboBoxScriptIdentifierType ----
        comboBoxScriptIdentifierType.addActionListener(e -> comboBoxScriptIdentifierTypeActionPerformed(e));
        add(comboBoxScriptIdentifierType, CC.xy(3, 3));
        // The pane spans columns 5 to 7, taking both the growing column and the last one.
        add(textFieldScriptIdentifier, CC.xywh(5, 3, 3, 1));

        //---- labelApplicationIdentifier ----
        labelApplicationIdentifier.setText(bundle.getString("RelativityAddScriptPanel.label2.text"));
        add(labelApplicationIdentifier, CC.xy(1, 5));

        //---- comboBoxApplicationIdentifierType ----
        comboBoxApplicationIdentifierType.addActionListener(e -> comboBoxApplicationIdentifierTypeActionPerformed(e));
        add(comboBoxApplicationIdentifierType, CC.xy(3, 5));
        add(textFieldApplicationIdentifier, CC.xywh(5, 5, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelScriptIdentifier;
    /**
     * Declared raw, so getSelectedItem returns Object and the handlers must cast.
     */
    private JComboBox comboBoxScriptIdentifierType;
    private JTextPaneWithParameterHighlight textFieldScriptIdentifier;
    private JLabel labelApplicationIdentifier;
    private JComboBox comboBoxApplicationIdentifierType;
    private JTextPaneWithParameterHighlight textFieldApplicationIdentifier;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
