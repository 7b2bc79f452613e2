/*
 * Edits a WordListExportOperation through a Swing form holding the scope, a split regex, minimum
 * and maximum word lengths, an export file path with a save-as browser, and an option to tag
 * failed items under a given name. updateUi, which the constructor calls once the listeners are
 * wired, loads the widgets from the operation. Each listener that writes the operation does so
 * only when the widget value differs, marks it modified since the last save, and does nothing
 * while suspended is set. Text and checkbox handlers also need workflowDesignerForm and ask it to
 * refresh the operation list, while the two length spinner handlers skip both.
 */
package com.selmevik.workflow.ui.operations.wordlistexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.WordListExportOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

public class WordListExportPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationEditorPanel.class);

	/**
	 * Supplies the browse dialog's title and its text-file filter description; the labels instead
	 * come from the WorkflowUiText bundle in initComponents.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private WordListExportOperation operation;

	/**
	 * initComponents fills several panes with bundle text, and the closing updateUi replaces it
	 * with the operation's values. Each spinner handler is registered here through
	 * addValueChangeListener and again in initComponents through addChangeListener. If both fire
	 * for one edit, the handler's inequality check makes the later call change nothing.
	 */
	public WordListExportPanel(WordListExportOperation operation) {
		this.operation = operation;

		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSplitRegex, e -> textFieldSplitRegexChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());

		spinnerMinLength.addValueChangeListener(e -> spinnerMinLengthStateChanged(e));
		spinnerMaxLength.addValueChangeListener(e -> spinnerMaxLengthStateChanged(e));

		updateUi();
	}

	/**
	 * This is also reached when the browse dialog writes a chosen path into the pane, which is how
	 * a browsed file reaches the operation.
	 */
	void textFieldExportLocationChanged() {
		if (suspended || workflowDesignerForm == null) return;

		if (!operation.exportLocation.equals(textFieldExportLocation.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exportLocation = textFieldExportLocation.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldScopeChanged() {
		if (suspended || workflowDesignerForm == null) return;

		if (!operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * The regex text is stored as typed; nothing here compiles or checks it.
	 */
	private void textFieldSplitRegexChanged() {
		if (suspended || workflowDesignerForm == null) return;

		if (!operation.splitRegex.equals(textFieldSplitRegex.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.splitRegex = textFieldSplitRegex.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}

	}

	void textFieldTagFailedItemsNameChanged() {
		if (suspended || workflowDesignerForm == null) return;

		if (!operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.failedItemTagName = textFieldTagFailedItemsName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Setting the spinner values may run their change listeners. The tag name pane's enabled state
	 * is taken from the stored flag so it agrees with the checkbox.
	 */
	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		textFieldExportLocation.setText(operation.exportLocation);
		textFieldSplitRegex.setText(operation.splitRegex);
		spinnerMinLength.setValue(operation.minLength);
		spinnerMaxLength.setValue(operation.maxLength);
		textFieldTagFailedItemsName.setText(operation.failedItemTagName);
		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
	}

	/**
	 * Opens a save dialog titled through iu and filtered to .txt files, preselecting whatever text
	 * the export pane holds. The filter only limits what is listed, so the chosen name is used as
	 * returned, with no extension added. On approval the absolute path goes into the text pane
	 * only, and the pane's change listener then copies it into operation.exportLocation under the
	 * usual suspended and form checks. Cancelling changes nothing.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();

		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));

		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"); //$NON-NLS-1$ //$NON-NLS-2$
		jFileChooser.setFileFilter(filter);

		jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));

		if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();

			textFieldExportLocation.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * Unlike the text handlers, this checks only suspended and does not refresh the operation
	 * list, so it also writes while no designer form is attached. Nothing here keeps minLength at
	 * or below maxLength; each spinner only has its own minimum of 1.
	 */
	private void spinnerMinLengthStateChanged(ChangeEvent e) {
		if (!suspended) {
			if (operation.minLength != spinnerMinLength.getIntegerValue()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.minLength = spinnerMinLength.getIntegerValue();
			}
		}
	}

	/**
	 * Mirrors the minimum handler for maxLength, with the same suspended-only guard.
	 */
	private void spinnerMaxLengthStateChanged(ChangeEvent e) {
		if (!suspended) {
			if (operation.maxLength != spinnerMaxLength.getIntegerValue()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.maxLength = spinnerMaxLength.getIntegerValue();
			}
		}
	}

	/**
	 * Writes the checkbox state to tagFailedItems and refreshes the operation list, but only when
	 * it differs from the stored flag.
	 */
	private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}

		// This runs outside the guard and follows the stored flag, so a suppressed click leaves
		// the name field matching operation.tagFailedItems. updateUi also sets its enabled
		// state.
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText"); //$NON-NLS-1$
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
		labelExportLocation = new JLabel();
		textFieldExportLocation = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		checkBoxTagFailedItems = new JCheckBox();
		textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, 50dlu, $lcgap, default:grow, $lcgap, default", //$NON-NLS-1$
			"8*(default, $lgap), default")); //$NON-NLS-1$

		//---- labelScope ----
		labelScope.setText(bundle.getString("WordListExportPanel.labelScope.text")); //$NON-NLS-1$
		// The layout has seven columns: labels at 1, a fixed 50dlu column 3 for the spinners, a
		// growing column 5 for the unit labels and export path, and column 7 for the browse
		// button. It has seventeen rows, with content on odd rows 1 through 11 and row 15, so row
		// 13 is an empty spacer above the query panel and row 17 is unused.
		add(labelScope, CC.xy(1, 1));

		//---- textFieldScope ----
		textFieldScope.setText(bundle.getString("WordListExportPanel.textFieldScope.text")); //$NON-NLS-1$
		// Spans columns 3 to 7, the full width right of the labels. The bundle text set just
		// before is replaced by the constructor's updateUi.
		add(textFieldScope, CC.xywh(3, 1, 5, 1));

		//---- labelSplitRegex ----
		labelSplitRegex.setText(bundle.getString("WordListExportPanel.labelSplitRegex.text")); //$NON-NLS-1$
		add(labelSplitRegex, CC.xy(1, 3));

		//---- textFieldSplitRegex ----
		textFieldSplitRegex.setText(bundle.getString("WordListExportPanel.textFieldSplitRegex.text")); //$NON-NLS-1$
		add(textFieldSplitRegex, CC.xywh(3, 3, 5, 1));

		//---- labelMinLength ----
		labelMinLength.setText(bundle.getString("WordListExportPanel.labelMinLength.text")); //$NON-NLS-1$
		add(labelMinLength, CC.xy(1, 5));

		//---- spinnerMinLength ----
		spinnerMinLength.setModel(new SpinnerNumberModel(768, 1, null, 1));
		spinnerMinLength.addChangeListener(e -> spinnerMinLengthStateChanged(e));
		add(spinnerMinLength, CC.xy(3, 5));

		//---- labelCharacters ----
		labelCharacters.setText(bundle.getString("WordListExportPanel.labelCharacters.text")); //$NON-NLS-1$
		add(labelCharacters, CC.xy(5, 5));

		//---- labelMaxWordLength ----
		labelMaxWordLength.setText(bundle.getString("WordListExportPanel.labelMaxWordLength.text")); //$NON-NLS-1$
		add(labelMaxWordLength, CC.xy(1, 7));

		//---- spinnerMaxLength ----
		spinnerMaxLength.setModel(new SpinnerNumberModel(768, 1, null, 1));
		spinnerMaxLength.addChangeListener(e -> spinnerMaxLengthStateChanged(e));
		add(spinnerMaxLength, CC.xy(3, 7));

		//---- labelCharacters2 ----
		labelCharacters2.setText(bundle.getString("WordListExportPanel.labelCharacters2.text")); //$NON-NLS-1$
		add(labelCharacters2, CC.xy(5, 7));

		//---- labelExportLocation ----
		labelExportLocation.setText(bundle.getString("WordListExportPanel.labelExportLocation.text")); //$NON-NLS-1$
		add(labelExportLocation, CC.xy(1, 9));

		//---- textFieldExportLocation ----
		textFieldExportLocation.setText(bundle.getString("WordListExportPanel.textFieldExportLocation.text")); //$NON-NLS-1$
		// Spans columns 3 to 5 so the path grows while column 7 stays free for the browse button.
		add(textFieldExportLocation, CC.xywh(3, 9, 3, 1));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("WordListExportPanel.buttonBrowse.text")); //$NON-NLS-1$
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 9));

		//---- checkBoxTagFailedItems ----
		checkBoxTagFailedItems.setText(bundle.getString("WordListExportPanel.checkBoxTagFailedItems.text")); //$NON-NLS-1$
		checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
		add(checkBoxTagFailedItems, CC.xy(1, 11));
		// Shares row 11 with the checkbox; its enabled state follows tagFailedItems through
		// updateUi and the checkbox handler.
		add(textFieldTagFailedItemsName, CC.xywh(3, 11, 5, 1));

		//======== panelQuery ========
		{
			// The inner columns are a label, a gap, a growing column 3 and two more
			// gap-plus-default pairs, and the text spans columns 3 through 7.
			panelQuery.setLayout(new FormLayout(
				"default, $lcgap, default:grow, 2*($lcgap, default)", //$NON-NLS-1$
				"default")); //$NON-NLS-1$

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("WordListExportPanel.labelQuery.text")); //$NON-NLS-1$
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText("{last_word_list_export_file}"); //$NON-NLS-1$
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xywh(3, 1, 5, 1));
		}
		// Placed on row 15 across all seven columns, below the empty spacer row 13.
		add(panelQuery, CC.xywh(1, 15, 7, 1));
	}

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
	private JLabel labelExportLocation;
	private JTextPaneWithParameterHighlight textFieldExportLocation;
	private JButton buttonBrowse;
	private JCheckBox checkBoxTagFailedItems;
	private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;

}
