/*
 * Edits a ManageDigestListsOperation: two digest list names, a digest operation, a result name, a
 * result location and an overwrite flag. The constructor builds the components and fills both
 * combo boxes from the enum constants. It attaches change handlers to the three text fields and
 * then copies the operation into the form with updateUi. The text, combo and check box handlers
 * follow one pattern: they do nothing while suspended or without a designer form, and otherwise
 * store a value only when it differs. On a change they set modifiedSinceWorkflowSaved and refresh
 * the designer's operation list.
 */
package com.selmevik.workflow.ui.operations.managedigestlists;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.core.utils.digestlist.DigestOperation;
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
 * User interface form to edit a {@link ManageDigestListsOperation}.
 */
public class ManageDigestListsPanel extends OperationEditorPanel {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ManageDigestListsPanel.class);
    /**
     * The instance of the operation to display/edit.
     */
    private ManageDigestListsOperation operation;

	/**
	 * Constructs a form for managing digest lists and performing comparisons between two lists.
	 * @param operation
	 * 		Reference to the operation to edit.
	 */
    public ManageDigestListsPanel(ManageDigestListsOperation operation) {
        // Kept by reference, so every handler writes straight into this instance.
        this.operation = operation;

        // Must come before the model and listener setup below, which use the components it
        // creates.
        initComponents();

        // CONFIGURE COMPONENTS
        comboBoxDigestOperation.setModel(new DefaultComboBoxModel<>(DigestOperation.values()));
        // Each model lists every enum constant in declaration order; they are installed before
        // updateUi so setSelectedItem can match the operation's values.
        comboBoxResultLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));

        // Only the three text fields need these listeners; the combo boxes and the check box got
        // action listeners in initComponents.
        JTextComponentChangeListener.addChangeListener(textFieldDigestListA, e -> textFieldDigestListAChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListB, e -> textFieldDigestListBChanged());
        JTextComponentChangeListener.addChangeListener(textFieldResultName, e -> textFieldResultNameChanged());

        // Called last so the form starts out showing the operation's current settings.
        updateUi();
    }

    // ACTION COMMANDS
    @Override
    public void updateUi() {
        // UPDATE UI
        textFieldDigestListA.setText( operation.digestListA );
        textFieldDigestListB.setText( operation.digestListB );
        // If this raises the combo's action event, the handler reads back the value just selected,
        // finds it equal and marks nothing modified.
        comboBoxDigestOperation.setSelectedItem( operation.digestOperation );
        textFieldResultName.setText( operation.resultName );
        comboBoxResultLocation.setSelectedItem( operation.resultLocation );
        // setSelected fires no ActionEvent, so checkBoxOverwriteIfExistsActionPerformed is not run
        // by this refresh.
        checkBoxOverwriteIfExists.setSelected( operation.overwriteIfExists );
    }

    private void textFieldDigestListAChanged() {
        if ( !suspended && workflowDesignerForm != null ) {
            // Get text field value
            String digestListA = textFieldDigestListA.getText();
            // Skips equal text, so a refresh does not dirty the workflow; operation.digestListA
            // must not be null because equals is called on it.
            if ( !operation.digestListA.equals( digestListA ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.digestListA = digestListA;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldDigestListBChanged() {
        if ( !suspended && workflowDesignerForm != null ) {
            // Get text field value
            String digestListB = textFieldDigestListB.getText();
            // Same comparison rule as list A, applied to operation.digestListB.
            if ( !operation.digestListB.equals( digestListB ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.digestListB = digestListB;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldResultNameChanged() {
        if ( !suspended && workflowDesignerForm != null ) {
            // Get text field value
            String resultName = textFieldResultName.getText();

            // Same comparison rule as the digest list fields, applied to operation.resultName.
            if ( !operation.resultName.equals( resultName ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.resultName = resultName;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxResultLocationActionPerformed(ActionEvent e) {
        // The combo box is declared raw, so the selected item comes back as Object and is cast to
        // the enum here, before the suspended and designer-form checks.
        DigestLocation resultLocation = (DigestLocation) comboBoxResultLocation.getSelectedItem();

        if ( !suspended && workflowDesignerForm != null ) {
            // Enum equals is identity, so this is true only when a different constant was chosen.
            if ( !operation.resultLocation.equals( resultLocation ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.resultLocation = resultLocation;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxDigestOperationActionPerformed(ActionEvent e) {
        // Same cast as for the result location; the model holds only DigestOperation constants.
        DigestOperation digestOperation = (DigestOperation) comboBoxDigestOperation.getSelectedItem();

        if ( !suspended && workflowDesignerForm != null ) {
            if ( !operation.digestOperation.equals( digestOperation ) ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.digestOperation = digestOperation;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        if ( !suspended && workflowDesignerForm != null ) {
            // Get check box value
            boolean overwriteIfExists = checkBoxOverwriteIfExists.isSelected();
            // Booleans compare directly; a click that leaves the box matching the stored flag
            // records no change.
            if ( operation.overwriteIfExists != overwriteIfExists ) {
                // Set modified indicator
                operation.modifiedSinceWorkflowSaved = true;

                operation.overwriteIfExists = overwriteIfExists;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    // JFORMDESIGNER - init + vars

	private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText"); // NOI18N
        this.labelDigestListA = new JLabel();
        this.textFieldDigestListA = new JTextPaneWithParameterHighlight();
        this.labelDigestListB = new JLabel();
        this.textFieldDigestListB = new JTextPaneWithParameterHighlight();
        this.labelDigestOperation = new JLabel();
        this.comboBoxDigestOperation = new JComboBox<>();
        this.labelResultName = new JLabel();
        this.textFieldResultName = new JTextPaneWithParameterHighlight();
        this.labelResultLocation = new JLabel();
        this.comboBoxResultLocation = new JComboBox<>();
        this.checkBoxOverwriteIfExists = new JCheckBox();

        // ======== this ========
        setLayout(new FormLayout(
            "2*(default), default:grow",		// No I18N
            "5*(default, $lgap), default"));				// No I18N

        // ---- labelDigestListA ----
        labelDigestListA.setText(bundle.getString("ManageDigestListsPanel.labelDigestListA.text")); // NOI18N
        // The layout has three columns with no gaps (default, default, grow) and eleven rows, with
        // content in rows 1, 3, 5, 7, 9 and 11. Labels go in column 1.
        add(labelDigestListA, CC.xy(1, 1));
        // Text fields span columns 2 and 3, so they stretch with the growing column.
        add(textFieldDigestListA, CC.xywh(2, 1, 2, 1));

        // ---- labelDigestListB ----
        labelDigestListB.setText(bundle.getString("ManageDigestListsPanel.labelDigestListB.text")); // NOI18N
        add(labelDigestListB, CC.xy(1, 3));
        add(textFieldDigestListB, CC.xywh(2, 3, 2, 1));

        // ---- labelDigestOperation ----
        labelDigestOperation.setText(bundle.getString("ManageDigestListsPanel.labelDigestOperation.text")); // NOI18N
        add(labelDigestOperation, CC.xy(1, 5));

        // ---- comboBoxDigestOperation ----
        comboBoxDigestOperation.addActionListener(e -> comboBoxDigestOperationActionPerformed(e));
        // Unlike the text fields, the combo boxes occupy only column 2 and keep their preferred
        // width.
        add(comboBoxDigestOperation, CC.xy(2, 5));

        // ---- labelResultName ----
        labelResultName.setText(bundle.getString("ManageDigestListsPanel.labelResultName.text")); // NOI18N
        add(labelResultName, CC.xy(1, 7));
        add(textFieldResultName, CC.xywh(2, 7, 2, 1));

        // ---- labelResultLocation ----
        labelResultLocation.setText(bundle.getString("ManageDigestListsPanel.labelResultLocation.text")); // NOI18N
        add(labelResultLocation, CC.xy(1, 9));

        // ---- comboBoxResultLocation ----
        comboBoxResultLocation.addActionListener(e -> comboBoxResultLocationActionPerformed(e));
        add(comboBoxResultLocation, CC.xy(2, 9));

        // ---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("ManageDigestListsPanel.checkBoxOverwriteIfExists.text")); // NOI18N
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        // Sits in column 2 with no label, aligned with the inputs above it and spanning into the
        // growing column.
        add(checkBoxOverwriteIfExists, CC.xywh(2, 11, 2, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
	private JLabel labelDigestListA;
	private JTextPaneWithParameterHighlight textFieldDigestListA;
	private JLabel labelDigestListB;
	private JTextPaneWithParameterHighlight textFieldDigestListB;
	private JLabel labelDigestOperation;
	/**
	 * Declared without a type argument, so reads of its selection need the casts seen in the
	 * handlers.
	 */
	private JComboBox comboBoxDigestOperation;
	private JLabel labelResultName;
	private JTextPaneWithParameterHighlight textFieldResultName;
	private JLabel labelResultLocation;
	private JComboBox comboBoxResultLocation;
	private JCheckBox checkBoxOverwriteIfExists;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
