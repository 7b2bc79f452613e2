/*
 * Edits a ListRelativityDocumentsOperation: a scope query, an optional tag for matches and an
 * optional export file. Text fields and checkboxes write back into the operation's public fields,
 * each guarded so nothing is written while suspended, before a designer form is attached, or when
 * the value is unchanged; each write sets modifiedSinceWorkflowSaved and refreshes the designer's
 * operation list. The constructor builds the widgets, attaches the text listeners, reads the
 * REVIEW_ADVANCED licence once and calls updateUi, which loads the operation's values and reruns
 * the checkbox handlers to set which fields are enabled. A licence notice with a link button shows
 * only when that module is unlicensed.
 */
package com.selmevik.workflow.ui.operations.listrelativitydocuments;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ListRelativityDocumentsPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ListRelativityDocumentsPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Set once in the constructor; updateUi uses it to show or hide the licence notice.
	 */
	private boolean advancedReviewLicensed = false;
	private ListRelativityDocumentsOperation operation;
	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxTagMatches;
	private JTextPaneWithParameterHighlight textFieldTag;
	private JCheckBox checkBoxExportMatches;
	private JTextPaneWithParameterHighlight textFieldExportLocation;
	private JButton buttonBrowse;

	public ListRelativityDocumentsPanel(ListRelativityDocumentsOperation operation) {
		this.operation = operation;
		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldSourceFolderScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTag, e -> textFieldTagChanged());

		advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

		updateUi();
	}

	@Override
	public void updateUi() {
		// Each setText fires its change listener, but the equality guards find the value
		// unchanged, so loading does not mark the operation modified.
		textFieldScope.setText(operation.scope);
		textFieldExportLocation.setText(operation.exportLocation);
		textFieldTag.setText(operation.tag);
		checkBoxTagMatches.setSelected(operation.tagMatches);
		checkBoxExportMatches.setSelected(operation.exportMatches);

		// Called with a null event only for their enabling logic; the checkboxes already match the
		// operation, so the guarded write is skipped.
		checkBoxTagMatchesActionPerformed(null);
		checkBoxExportMatchesActionPerformed(null);

		panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
		jFileChooser.setFileFilter(filter);
		// Preselects the current export text, so the dialog starts from the stored path.
		jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));

		if (jFileChooser.showSaveDialog(this) == CustomJFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Setting the text fires textFieldSourceFolderScopeChanged, which stores the path into
			// the operation.
			textFieldExportLocation.setText(selectedPath.getAbsolutePath());
		}
	}

	private void textFieldScopeChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldSourceFolderScopeChanged() {
		// Despite its name this handler stores the export location, with the same guard as the
		// other fields.
		if (!suspended && workflowDesignerForm != null && !operation.exportLocation.equals(textFieldExportLocation.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exportLocation = textFieldExportLocation.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldTagChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.tag.equals(textFieldTag.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tag = textFieldTag.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxTagMatchesActionPerformed(ActionEvent e) {
		// Writes only when the checkbox state differs from the stored flag.
		if (!suspended && workflowDesignerForm != null && operation.tagMatches != checkBoxTagMatches.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagMatches = checkBoxTagMatches.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		// The scope field is always enabled. The tag field is enabled only while tagging is on,
		// following the stored flag rather than the checkbox.
		textFieldScope.setEnabled(true);
		textFieldTag.setEnabled(operation.tagMatches);
	}

	private void checkBoxExportMatchesActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.exportMatches != checkBoxExportMatches.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exportMatches = checkBoxExportMatches.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		// The export field and browse button follow the stored flag, like the tag field above.
		textFieldExportLocation.setEnabled(operation.exportMatches);
		buttonBrowse.setEnabled(operation.exportMatches);
	}

	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		// Passes the editions page address to UrlUtils.showUrl.
		UrlUtils.showUrl("https://vendor.example/editions");
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxTagMatches = new JCheckBox();
		textFieldTag = new JTextPaneWithParameterHighlight();
		checkBoxExportMatches = new JCheckBox();
		textFieldExportLocation = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();

		// Columns 1, 3 and 5 are default, 7 grows and 9 is default, nine in all; rows 1, 3, 5 and
		// 7 are used.
		setLayout(new FormLayout(
			"3*(default, $lcgap), default:grow, $lcgap, default",
			"6*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

		panelLicenseEditionInfo.setLayout(new FormLayout(
			"default, $lcgap, 20dlu",
			"default"));

		labelPremiumLicenseInfo.setText(bundle.getString("ListRelativityDocumentsPanel.labelPremiumLicenseInfo.text"));
		panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

		buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
		buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
		panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));

		// The licence notice spans all nine columns across the top row.
		add(panelLicenseEditionInfo, CC.xywh(1, 1, 9, 1));

		labelScope.setText(bundle.getString("ListRelativityDocumentsPanel.labelScope.text"));
		add(labelScope, CC.xy(1, 3));

		textFieldScope.setText("flag:audited has-production-set:0");
		// The scope field spans columns 3 to 9.
		add(textFieldScope, CC.xywh(3, 3, 7, 1));

		checkBoxTagMatches.setText(bundle.getString("ListRelativityDocumentsPanel.checkBoxTagMatches.text"));
		checkBoxTagMatches.addActionListener(e -> { checkBoxTagMatchesActionPerformed(e);
checkBoxTagMatchesActionPerformed(e);});
		add(checkBoxTagMatches, CC.xy(1, 5));
		add(textFieldTag, CC.xywh(3, 5, 7, 1));

		checkBoxExportMatches.setText(bundle.getString("ListRelativityDocumentsPanel.checkBoxExportMatches.text"));
		checkBoxExportMatches.addActionListener(e -> checkBoxExportMatchesActionPerformed(e));
		add(checkBoxExportMatches, CC.xy(1, 7));

		// Placeholder default; updateUi replaces it with operation.exportLocation.
		textFieldExportLocation.setText("{case_folder}\\Export\\{last_production_set_name}");
		// Spans columns 3 to 7 only, leaving column 9 for the browse button added below.
		add(textFieldExportLocation, CC.xywh(3, 7, 5, 1));

		buttonBrowse.setText(bundle.getString("ListRelativityDocumentsPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(9, 7));
	}
}
