/*
 * Edits an AssociateGoogleVaultMetadataOperation in place through two parameter-highlighting text
 * panes and two check boxes. initComponents builds the form, and the check boxes get their action
 * listeners there. The constructor then attaches change listeners to the text panes. Each handler
 * copies its control's value into the matching operation field, but only when the inherited
 * suspended flag is clear, a workflowDesignerForm is attached and the value differs. It then sets
 * modifiedSinceWorkflowSaved and asks the form to refresh the operation's list entry. updateUi
 * works the other way, pushing the operation's four fields into the controls.
 */
package com.selmevik.workflow.ui.operations.associategooglevaultmetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

/**
 * This class represents Ui panel for Associate Google Vault Metadata operation.
 */
public class  AssociateGoogleVaultMetadataPanel extends OperationEditorPanel
{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssociateGoogleVaultMetadataPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation passed to the constructor, and every handler assigns straight into its fields.
     */
    private AssociateGoogleVaultMetadataOperation operation;

    /**
     * Creates panel to create or edit the given operation.
     * @param operation given operation
     */
    public AssociateGoogleVaultMetadataPanel(AssociateGoogleVaultMetadataOperation operation)
    {
        this.operation = operation;

        // Listeners are attached only after initComponents has set the default texts, so those
        // defaults never reach the operation through the handlers.
        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, (ChangeEvent e) -> {
            textFieldSearchScopeChanged();
        });

        JTextComponentChangeListener.addChangeListener(textFieldMetadataScope, (ChangeEvent e) -> {
            textFieldMetadataScopeChanged();
        });

    }

    /**
     * Copies the search scope text into operation.scope, and the equals call expects
     * operation.scope to be non-null. Because it compares before assigning, writing the same text
     * back changes nothing: with scope "flag:audited" and pane text "flag:audited", nothing is
     * flagged or refreshed.
     */
    void textFieldSearchScopeChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.scope.equals(textFieldSearchScope.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldSearchScope.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-assign flow as the search scope handler, applied to
     * operation.metadataScope.
     */
    void textFieldMetadataScopeChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.metadataScope.equals(textFieldMetadataScope.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.metadataScope = textFieldMetadataScope.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * setText fires the pane change listeners, but the handlers find the values equal and leave
     * the operation unflagged. setSelected does not fire action events, so the check box handlers
     * do not run from here.
     */
    @Override
    public void updateUi()
    {
        textFieldSearchScope.setText(operation.scope);
        textFieldMetadataScope.setText(operation.metadataScope);

        checkBoxGoogleMail.setSelected(operation.handleGoogleMail);
        checkBoxGoogleDrive.setSelected(operation.handleGoogleDrive);
    }

    /**
     * Flags the operation only when the box state and handleGoogleMail disagree.
     */
    private void checkBoxGoogleMailActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxGoogleMail.isSelected() != operation.handleGoogleMail)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.handleGoogleMail = checkBoxGoogleMail.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxGoogleDriveActionPerformed(ActionEvent e)
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (checkBoxGoogleDrive.isSelected() != operation.handleGoogleDrive)
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.handleGoogleDrive = checkBoxGoogleDrive.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelMetadataScope = new JLabel();
        textFieldMetadataScope = new JTextPaneWithParameterHighlight();
        panelMetadataTypes = new CustomJPanel();
        checkBoxGoogleMail = new JCheckBox();
        checkBoxGoogleDrive = new JCheckBox();

        // Seven columns: the label in 1, gaps in 2, 4 and 6, a growing column 3, and default-sized
        // columns 5 and 7. Rows 1, 3, 5 and 7 hold content, with gaps between them.
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, 2*($lcgap, default)",
            "3*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        //---- textFieldSearchScope ----
        textFieldSearchScope.setText("flag:audited");
        // Spans columns 3 to 5, so the pane widens with the growing column 3.
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        //---- labelMetadataScope ----
        labelMetadataScope.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.labelMetadataScope.text"));
        add(labelMetadataScope, CC.xy(1, 3));

        //---- textFieldMetadataScope ----
        textFieldMetadataScope.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
        add(textFieldMetadataScope, CC.xywh(3, 3, 3, 1));

        //======== panelMetadataTypes ========
        {
            panelMetadataTypes.setBorder(new TitledBorder(bundle.getString("AssociateGoogleVaultMetadataPanel.panelMetadataTypes.border")));
            // Pads the check boxes with 1dlu columns on both sides, and the boxes sit in content
            // rows 3 and 5.
            panelMetadataTypes.setLayout(new FormLayout(
                "1dlu, $lcgap, default, $lcgap, 1dlu",
                "1dlu, 2*($lgap, default), 4dlu, $lgap, default"));

            //---- checkBoxGoogleMail ----
            checkBoxGoogleMail.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.checkBoxGoogleMail.text"));
            checkBoxGoogleMail.addActionListener(this::checkBoxGoogleMailActionPerformed);
            panelMetadataTypes.add(checkBoxGoogleMail, CC.xy(3, 3));

            //---- checkBoxGoogleDrive ----
            checkBoxGoogleDrive.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.checkBoxGoogleDrive.text"));
            checkBoxGoogleDrive.addActionListener(this::checkBoxGoogleDriveActionPerformed);
            panelMetadataTypes.add(checkBoxGoogleDrive, CC.xy(3, 5));
        }
        // The titled box spans columns 1 to 3 on row 5, below both text panes.
        add(panelMetadataTypes, CC.xywh(1, 5, 3, 1));
    }

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelMetadataScope;
    private JTextPaneWithParameterHighlight textFieldMetadataScope;
    private CustomJPanel panelMetadataTypes;
    private JCheckBox checkBoxGoogleMail;
    private JCheckBox checkBoxGoogleDrive;
}
