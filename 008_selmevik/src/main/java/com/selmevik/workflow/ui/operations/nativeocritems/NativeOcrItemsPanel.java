/*
 * Editor panel that binds the settings of a native OCR items operation to Swing controls. The
 * constructor builds the controls, attaches listeners, reads whether the native OCR module is
 * licensed and then calls updateUi to copy the operation's fields into the controls. Each handler
 * writes a control's value back into the operation only when the inherited suspended flag is
 * clear, a designer form is set and the value actually differs. It then marks the operation
 * modified and passes it to the designer form's operation list view. The tag-failed-items checkbox
 * also enables or disables the controls that depend on it.
 */
package com.selmevik.workflow.ui.operations.nativeocritems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.NativeOcrItemsOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class NativeOcrItemsPanel extends OperationEditorPanel {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrItemsPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private NativeOcrItemsOperation operation;
	/**
	 * Set once in the constructor from the operation's module licence check; when false, updateUi
	 * shows the licence info panel.
	 */
	private boolean premiumLicensed = false;

	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelTextModifications;
	private JRadioButton radioButtonAppend;
	private JRadioButton radioButtonOverwrite;
	private JCheckBox checkBoxCreateSearchablePdf;
	private JCheckBox checkBoxTagFailedItems;
	private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
	private JCheckBox checkBoxUntagItemsExportedSuccessfully;
	private JPanel panelQuery3;
	private JLabel labelQueryFailedItems;
	private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;

	public NativeOcrItemsPanel(NativeOcrItemsOperation operation) {

		this.operation = operation;

		// Must run before the listener registrations below, since those use the text components it
		// creates.
		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

		// Read before updateUi, which uses this flag to decide whether the licence panel is
		// visible.
		premiumLicensed = operation.getModuleLicensed(ModuleType.NATIVE_OCR);
		
		updateUi();
	}

	/**
	 * Copies every operation setting into its control, replacing whatever the controls show,
	 * including the default scope text set in initComponents. The failed-tag name field, the query
	 * label, the query field and the untag checkbox are enabled only while tagFailedItems is true.
	 */
	@Override
	public void updateUi() {
		textFieldTagFailedItemsName.setText(operation.failedItemTagName);
		textFieldScope.setText(operation.scope);

		// The two radio buttons encode one boolean: replaceText true selects Overwrite, false
		// selects Append.
		radioButtonAppend.setSelected(!(operation.replaceText));
		radioButtonOverwrite.setSelected(operation.replaceText);

		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
		checkBoxCreateSearchablePdf.setSelected(operation.createSearchablePdf);

		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
		labelQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);

		panelLicenseEditionInfo.setVisible(!premiumLicensed);
	}

	/**
	 * Unlike the other handlers, the guard here wraps only the model update; the enabling of
	 * dependent controls below runs on every call.
	 */
	private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null
				&& operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();

			// Passes the updated operation to the designer form so its operation list view can
			// reflect the change.
			workflowDesignerForm.updateOperationListView(operation);
		}

		// Enabling follows the operation field, not the checkbox. If the model was not updated
		// (suspended, or no designer form), the dependent controls keep the model's state even
		// though the box was toggled.
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
		labelQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
	}

	private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
		if(suspended || workflowDesignerForm == null)
			return;

		// Comparing first means an event that leaves the value unchanged does not mark the
		// workflow modified.
		if(operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();

			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	void textFieldTagFailedItemsNameChanged() {
		if(suspended || workflowDesignerForm == null)
			return;

		// failedItemTagName must be non-null here, since equals is called on it. A setText that
		// writes the model's own value, as updateUi does, compares equal and marks nothing.
		if(!operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.failedItemTagName = textFieldTagFailedItemsName.getText();

			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldScopeChanged() {
		if(suspended || workflowDesignerForm == null)
			return;

		// Same pattern as the tag name: scope must be non-null, and only a differing text is
		// written back and flagged as modified.
		if(!operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();

			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void radioButtonTextModificationsActionPerformed(ActionEvent e) {
		// Both radio buttons share this handler. Because the ButtonGroup keeps them exclusive, the
		// Overwrite selection alone determines replaceText; for example, clicking Append gives
		// false.
		boolean replaceText = radioButtonOverwrite.isSelected();

		if(suspended || workflowDesignerForm == null)
			return;

		if(operation.replaceText != replaceText) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.replaceText = replaceText;

			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxCreateSearchablePdfActionPerformed(ActionEvent e) {
		if(suspended || workflowDesignerForm == null)
			return;

		if(operation.createSearchablePdf != checkBoxCreateSearchablePdf.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.createSearchablePdf = checkBoxCreateSearchablePdf.isSelected();

			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Opens the editions page through UrlUtils. The button lives inside the licence panel, so it
	 * is visible only when the module is not licensed.
	 */
	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		UrlUtils.showUrl("https://vendor.example/editions");
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelTextModifications = new JLabel();
		radioButtonAppend = new JRadioButton();
		radioButtonOverwrite = new JRadioButton();
		checkBoxCreateSearchablePdf = new JCheckBox();
		checkBoxTagFailedItems = new JCheckBox();
		textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
		checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
		panelQuery3 = new JPanel();
		labelQueryFailedItems = new JLabel();
		textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

		// Seven columns: label, gap, growing field, gap, default, gap, default. The repeats expand
		// to sixteen rows. Content rows are 1, 3, 5, 6, 8, 10, 14 and 16; row 12 is a fixed 18dlu
		// spacer and the rest are gaps. Rows 5 and 6 stack the two radio buttons with no gap
		// between them.
		setLayout(new FormLayout(
			"default, $lcgap, left:default:grow, 2*($lcgap, default)", //$NON-NLS-1$
			"2*(default, $lgap), 2*(default), 2*($lgap, default), $lgap, 18dlu, 2*($lgap, default)")); //$NON-NLS-1$

		{
			panelLicenseEditionInfo.setLayout(new FormLayout(
				"default, $lcgap, 20dlu", //$NON-NLS-1$
				"default")); //$NON-NLS-1$

			labelPremiumLicenseInfo.setText(bundle.getString("OcrPanel.labelPremiumLicenseInfo.text")); //$NON-NLS-1$
			panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

			buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png"))); //$NON-NLS-1$
			buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
			panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
		}
		// Spans all seven columns of the top row.
		add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

		labelScope.setText(bundle.getString("NativeOcrItemsPanel.labelScope.text")); //$NON-NLS-1$
		add(labelScope, CC.xy(1, 3));

		textFieldScope.setText("mime-type:application/pdf AND NOT content:*");
		// Spans the growing column through the last column, so the scope field widens with the
		// panel.
		add(textFieldScope, CC.xywh(3, 3, 5, 1));

		labelTextModifications.setText(bundle.getString("NativeOcrItemsPanel.labelTextModifications.text")); //$NON-NLS-1$
		add(labelTextModifications, CC.xy(1, 5));

		radioButtonAppend.setText(bundle.getString("NativeOcrItemsPanel.radioButtonAppend.text")); //$NON-NLS-1$
		radioButtonAppend.addActionListener(e -> radioButtonTextModificationsActionPerformed(e));

		add(radioButtonAppend, CC.xy(3, 5));

		radioButtonOverwrite.setText(bundle.getString("NativeOcrItemsPanel.radioButtonOverwrite.text")); //$NON-NLS-1$
		radioButtonOverwrite.addActionListener(e -> radioButtonTextModificationsActionPerformed(e));
		add(radioButtonOverwrite, CC.xy(3, 6));

		checkBoxCreateSearchablePdf.setText("Create searchable PDFs");
		checkBoxCreateSearchablePdf.addActionListener(e -> checkBoxCreateSearchablePdfActionPerformed(e));
		add(checkBoxCreateSearchablePdf, CC.xywh(1, 8, 3, 1));

		checkBoxTagFailedItems.setText(bundle.getString("NativeOcrItemsPanel.checkBoxTagFailedItems.text")); //$NON-NLS-1$
		checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
		add(checkBoxTagFailedItems, CC.xy(1, 10));
		// The name field spans columns 3 to 5, and the untag checkbox sits in column 7 of the same
		// row.
		add(textFieldTagFailedItemsName, CC.xywh(3, 10, 3, 1));

		checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("NativeOcrItemsPanel.checkBoxUntagItemsExportedSuccessfully.text")); //$NON-NLS-1$
		checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
		add(checkBoxUntagItemsExportedSuccessfully, CC.xy(7, 10));

		{
			panelQuery3.setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, default", //$NON-NLS-1$
				"default")); //$NON-NLS-1$

			labelQueryFailedItems.setText(bundle.getString("NativeOcrItemsPanel.labelQueryFailedItems.text")); //$NON-NLS-1$
			panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

			textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\""); //$NON-NLS-1$
			// Read-only and borderless, so the query reads like bold label text but remains a text
			// field.
			textFieldQueryFailedItems.setEditable(false);
			textFieldQueryFailedItems.setBorder(null);
			// OR-ing Font.BOLD into the current style keeps any existing style bits; for example,
			// ITALIC (2) | BOLD (1) gives 3.
			textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
		}
		// Placed in row 14, below the 18dlu spacer, across the full width.
		add(panelQuery3, CC.xywh(1, 14, 7, 1));

		// Without this group both radio buttons could be selected at once, and the handler's
		// reliance on radioButtonOverwrite alone would no longer match what the user sees.
		ButtonGroup buttonGroupTextModifications = new ButtonGroup();
		buttonGroupTextModifications.add(radioButtonAppend);
		buttonGroupTextModifications.add(radioButtonOverwrite);
	}


}
