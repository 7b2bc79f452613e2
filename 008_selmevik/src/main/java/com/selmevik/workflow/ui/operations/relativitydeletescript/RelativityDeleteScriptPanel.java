/*
 * Edits how a Relativity delete script operation identifies its script: a combo box chooses the
 * identifier type and a text pane holds the identifier value. The constructor builds the
 * components, attaches the text listener, fills the combo with three identifier types, and reads
 * once whether the advanced review module is licensed. updateUi then copies the operation's values
 * into the controls and shows a license notice only when that module is unlicensed. Changes to
 * either control flow back into the operation only while the panel is not suspended and a designer
 * form is attached. Each such change marks the operation modified and refreshes the designer's
 * list.
 */
package com.selmevik.workflow.ui.operations.relativitydeletescript;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityDeleteScriptOperation;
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

@SuppressWarnings("unused")
public class RelativityDeleteScriptPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteScriptPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Set once in the constructor; updateUi uses it to hide or show the license notice panel.
     */
    private boolean advancedReviewLicensed = false;

    private RelativityDeleteScriptOperation operation;

    public RelativityDeleteScriptPanel(RelativityDeleteScriptOperation operation) {
        this.operation = operation;
        initComponents();

        // Add change listeners to fields that should record changes
        JTextComponentChangeListener.addChangeListener(textFieldScriptIdentifier, e -> textFieldScriptIdentifierChanged());

        // The combo's action listener is already registered by initComponents. Adding the first
        // item can select it and fire that listener, and the handler's suspended and designer
        // checks decide whether it counts as an edit.
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);

        // Queried only at construction, so the notice reflects the license state at the time the
        // panel was built.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        updateUi();
    }

    @Override
    public void updateUi() {
        // Writing the stored identifier here is matched as equal by
        // textFieldScriptIdentifierChanged, so no modification is flagged.
        textFieldScriptIdentifier.setText(operation.scriptIdentifier);

        // This can fire the combo's action listener, but the handler sees the same enum constant
        // and records nothing.
        comboBoxScriptIdentifierType.setSelectedItem(operation.scriptIdentifierType);

        // The notice and its editions button appear only when advanced review is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /**
     * Copies the identifier text into the operation when it differs, marks it modified and
     * refreshes the designer list.
     */
    void textFieldScriptIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.scriptIdentifier.equals(textFieldScriptIdentifier.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scriptIdentifier = textFieldScriptIdentifier.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxScriptIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Identity comparison works because the combo holds the enum constants themselves.
            if (operation.scriptIdentifierType != comboBoxScriptIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scriptIdentifierType = (RelativityIdentifierType) comboBoxScriptIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens the license editions page via UrlUtils.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * Row 1 holds the license notice spanning all seven columns; row 3 holds the label, the type
     * combo and the identifier pane spanning columns 5–7.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        label1 = new JLabel();
        comboBoxScriptIdentifierType = new JComboBox<>();
        textFieldScriptIdentifier = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "2*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityDeleteScriptPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            // The warning-icon button opens the editions page.
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- label1 ----
        label1.setText(bundle.getString("RelativityDeleteScriptPanel.label1.text"));
        add(label1, CC.xy(1, 3));

        //---- comboBoxScriptIdentifierType ----
        comboBoxScriptIdentifierType.addActionListener(e -> comboBoxScriptIdentifierTypeActionPerformed(e));
        // Starts empty; the constructor adds the identifier types after this method returns.
        add(comboBoxScriptIdentifierType, CC.xy(3, 3));
        add(textFieldScriptIdentifier, CC.xywh(5, 3, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel label1;
    private JComboBox comboBoxScriptIdentifierType;
    private JTextPaneWithParameterHighlight textFieldScriptIdentifier;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
