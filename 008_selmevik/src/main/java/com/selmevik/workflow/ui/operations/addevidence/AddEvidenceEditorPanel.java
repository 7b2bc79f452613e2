/*
 * Swing editor that binds the fields of one AddEvidenceOperation to form controls: source scope,
 * path, evidence name, time zone, two charsets, an omit-folder-name flag and a two-column custom
 * metadata table. updateUi copies the operation's values into the controls, and each control's
 * listener writes a changed value back, sets modifiedSinceWorkflowSaved and, for most controls,
 * asks workflowDesignerForm to refresh the operation list. Those listeners skip the write while
 * the inherited suspended flag is set, and most also skip it while no designer form is attached.
 * The selected scope decides which inputs are visible, and the operation's predefined flag decides
 * whether they are enabled.
 */
package com.selmevik.workflow.ui.operations.addevidence;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CharsetComboBox;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.joda.time.DateTimeZone;

public class AddEvidenceEditorPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceEditorPanel.class);

	/**
	 * Runtime strings used by the handlers and updateUi come from this WorkflowText lookup, while
	 * initComponents reads its labels from a separate ResourceBundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Edited in place: every handler assigns the operation's public fields directly rather than
	 * keeping a separate copy in the panel.
	 */
	private AddEvidenceOperation operation;

	public AddEvidenceEditorPanel(AddEvidenceOperation operation) {
		this.operation = operation;
		// An empty metadata list is seeded with two blank name/value pairs so the table first
		// shows two empty rows ready for typing; a non-empty list is left as it is.
		if (operation.customMetadata.size() == 0) {
			operation.customMetadata.add(new String[] {"",""});
			operation.customMetadata.add(new String[] {"",""});
		}
		// The components must exist before the dark-mode colouring, the listeners and the scope
		// model below touch them.
		initComponents();

		DarkModeUtils.setComboboxColor(this.comboBoxTimeZone);
		DarkModeUtils.setComboboxColor(this.comboBoxSourceEncoding);
		DarkModeUtils.setComboboxColor(this.comboBoxZipEncoding);

		// Path and name are text panes, so their edits reach the operation through these change
		// listeners rather than through an action event.
		JTextComponentChangeListener.addChangeListener(
				textFieldPath,
				e -> textFieldPathChanged());
		JTextComponentChangeListener.addChangeListener(
				textFieldName,
				e -> textFieldNameChanged());

		// The scope list offers every SourceScope constant, in declaration order.
		comboBoxSourceScope.setModel(new DefaultComboBoxModel<>(SourceScope.values()));
		// This Swing client property makes the table stop cell editing when focus leaves it, so a
		// value typed into a cell reaches the model even if the user clicks elsewhere without
		// pressing Enter.
		tableCustomMetadata.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Re-evaluated on each selection change so the Remove button tracks whether any row is
		// selected.
		tableCustomMetadata.getSelectionModel().addListSelectionListener(event -> customMetadataTableSelectionUpdated());
	}

	private void tableSelectionUpdated() {
		repaint();
		revalidate();
	}

	@Override
	public void updateUi() {
		try {
			// DateTimeZone.forID throws for an ID it does not recognise; the failure is only
			// logged, so the combo keeps its previous selection and the rest of the refresh still
			// runs.
			comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
		} catch (Exception e) {
			LOGGER.warn("Cannot display timezone", e);
		}

		// Setting the text fires the change listeners, but textFieldPathChanged and
		// textFieldNameChanged write back only when the text differs from the operation field, so
		// a refresh with unchanged values does not mark the workflow modified.
		textFieldPath.setText(operation.source);
		textFieldName.setText(operation.evidenceName);
		// Reapplies the enabled state derived from operation.predefined.
		radioButtonSelectionChanged();

		// setSelectedItem on a combo can fire its action listener; each handler compares with the
		// operation before writing, so restoring the stored values leaves
		// modifiedSinceWorkflowSaved untouched.
		comboBoxSourceScope.setSelectedItem(operation.sourceScope);
		comboBoxSourceEncoding.setSelectedItem(operation.sourceEncoding);
		comboBoxZipEncoding.setSelectedItem(operation.zipEncoding);

		// Set-up custom metadata table
		tableCustomMetadata.setRowSelectionAllowed(true);

		// Column headers and the change callback are rebuilt here, before setCustomMetadata,
		// because setCustomMetadata passes both into the new CustomTableModel; until updateUi
		// first runs both are null.
		customMetadataColumnNames = new ArrayList<>();
		customMetadataColumnNames.add(iu.getString("General.NameColumn"));
		customMetadataColumnNames.add(iu.getString("General.ValueColumn"));
		// Any change the table model reports flags the workflow as unsaved; unlike the other
		// controls, this path does not refresh the operation list view.
		customMetadataTableChangedCallback = () -> operation.modifiedSinceWorkflowSaved = true;
		// A null list is replaced with an empty one so the table model below is always given a
		// list.
		if (operation.customMetadata == null) {
			operation.customMetadata = new ArrayList<>();
		}
		setCustomMetadata(operation.customMetadata);

		// The table sits inside panelTable2 rather than directly in the scroll pane's viewport, so
		// Swing does not install its header as the scroll pane's column header; the header is
		// placed above the rows by hand.
		panelTable2.add(tableCustomMetadata.getTableHeader(), BorderLayout.NORTH);
		panelTable2.add(tableCustomMetadata, BorderLayout.CENTER);
		// Widths and renderers are reapplied after every setCustomMetadata because
		// JTable.setModel, with the default autoCreateColumnsFromModel, builds fresh TableColumn
		// objects and drops earlier settings. Each of the two columns gets a preferred width of
		// 200 and a floor of 100.
		tableCustomMetadata.getColumnModel().getColumn(0).setMinWidth(100);
		tableCustomMetadata.getColumnModel().getColumn(1).setMinWidth(100);
		tableCustomMetadata.getColumnModel().getColumn(0).setPreferredWidth(200);
		tableCustomMetadata.getColumnModel().getColumn(1).setPreferredWidth(200);

		tableCustomMetadata.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableCustomMetadata.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());

		// Runs after the new model is installed so the Remove button matches the selection of the
		// fresh model.
		customMetadataTableSelectionUpdated();

		// Passing null works because the handler never reads its event; the call lays out which
		// controls are visible for the stored scope.
		comboBoxSourceScopeActionPerformed(null);
		// setSelected on a check box fires no ActionEvent, so
		// checkBoxOmitFolderNameActionPerformed is not run by this refresh.
		checkBoxOmitFolderName.setSelected(operation.omitEvidenceFolderName);

		// Visibility comes from the scope and the enabled state from predefined; the two are set
		// independently, so a visible control can still be disabled.
		updateEnabled();
	}

	/**
	 * Shared by the selection listener and the Add, Remove and load handlers so the Remove button
	 * always reflects the current selection after the rows change.
	 */
	private void customMetadataTableSelectionUpdated() {
		// getSelectedRow returns -1 when no row is selected, so Remove stays disabled until a
		// row is selected.
		buttonRemove2.setEnabled(tableCustomMetadata.getSelectedRow() >= 0);

		repaint();
		revalidate();
	}

	private void radioButtonSelectionChanged() { //GEN-FIRST:event_radioButtonSelectionChanged
		updateEnabled();
	} //GEN-LAST:event_radioButtonSelectionChanged

	/**
	 * When operation.predefined is false every source input stays read-only; the omit-folder-name
	 * check box and the metadata table are not covered here and stay editable.
	 */
	private void updateEnabled() {
		buttonBrowse.setEnabled(operation.predefined);
		textFieldPath.setEnabled(operation.predefined);
		textFieldName.setEnabled(operation.predefined);
		comboBoxTimeZone.setEnabled(operation.predefined);
		comboBoxSourceScope.setEnabled(operation.predefined);
		comboBoxSourceEncoding.setEnabled(operation.predefined);
		comboBoxZipEncoding.setEnabled(operation.predefined);
	}

	private void textFieldPathChanged() {
		// No write-back while suspended or before a designer form is attached. For example, if
		// source is "C:\in" and the field now reads "C:\in2", source is replaced, the workflow is
		// flagged modified and the list entry is refreshed; a field that still reads "C:\in"
		// changes nothing.
		if (suspended || workflowDesignerForm == null) {
			return;
		}
		if (!operation.source.equals(textFieldPath.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.source = textFieldPath.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldNameChanged() {
		// Same guard and compare-then-write pattern as textFieldPathChanged, applied to
		// evidenceName.
		if (suspended || workflowDesignerForm == null) {
			return;
		}
		if (!operation.evidenceName.equals(textFieldName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.evidenceName = textFieldName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@SuppressWarnings("unused")
	private void comboBoxTimeZoneActionPerformed(ActionEvent evt) { //GEN-FIRST:event_comboBoxTimeZoneActionPerformed
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// The combo holds DateTimeZone items, but only the zone ID string is stored on the
		// operation, so zones are compared by ID.
		DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
		if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.timeZoneId = selectedTimeZone.getID();
			workflowDesignerForm.updateOperationListView(operation);
		}
	} //GEN-LAST:event_comboBoxTimeZoneActionPerformed

	@SuppressWarnings("unused")
	private void buttonBrowseActionPerformed(ActionEvent evt) { //GEN-FIRST:event_buttonBrowseActionPerformed
		// Both files and folders may be picked as the source.
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jFileChooser.setDialogTitle(iu.getString("AddEvidenceEditorPanel.SelectIngestionFolder"));

		try {
			// A non-empty path opens the chooser in that path's parent folder; an empty path falls
			// back to the EvidenceFolder option remembered from the last pick. For a bare name
			// such as "data" the parent is null, and a null directory makes the chooser open at
			// the user's default directory.
			if (textFieldPath.getText().length() > 0) {
				jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()).getParentFile());
			} else {
				String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "EvidenceFolder", null);
				if (defaultEvidenceFolder != null) {
					jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
				}
			}
		} catch (Exception e) {
			// A failure while choosing the start folder only loses the preset directory; the
			// dialog still opens.
			LOGGER.warn("Cannot set default evidence folder", e);
		}

		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

		// process the returnVal
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Writing the field fires textFieldPathChanged, and that listener is what copies the
			// choice into operation.source.
			textFieldPath.setText(selectedPath.getAbsolutePath());
			// A filesystem root has no parent, so nothing is remembered for it; otherwise the
			// parent becomes the next default start folder. For example, picking /data/case1
			// stores /data.
			if (selectedPath.getParentFile() != null) {
				Options.getInstance().setTextOption(null, "EvidenceFolder", selectedPath.getParentFile().getAbsolutePath());
			}
		}
	} //GEN-LAST:event_buttonBrowseActionPerformed

	@SuppressWarnings("unused")
	private void buttonAdd2ActionPerformed(ActionEvent evt) { //GEN-FIRST:event_buttonAdd2ActionPerformed
		// New rows start with an empty name and an empty value.
		customMetadataTableModel.appendRow(new String[] { "", "" });
		customMetadataTableSelectionUpdated();
	} //GEN-LAST:event_buttonAdd2ActionPerformed

	@SuppressWarnings("unused")
	private void buttonRemove2ActionPerformed(ActionEvent evt) { //GEN-FIRST:event_buttonRemove2ActionPerformed
		// getSelectedRows returns every selected row, so a multi-row selection is removed in one
		// action.
		customMetadataTableModel.removeRows(tableCustomMetadata.getSelectedRows());
		customMetadataTableSelectionUpdated();
	} //GEN-LAST:event_buttonRemove2ActionPerformed

	@SuppressWarnings("unused")
	private void buttonLoadTsv2ActionPerformed(ActionEvent evt) { //GEN-FIRST:event_buttonLoadTsv2ActionPerformed
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Each setFileFilter call replaces the active filter, so the CSV filter, set last, is the
		// one active when the dialog opens.
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

		if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			LOGGER.info("Selected " + f.getAbsoluteFile());
			try {
				// The loaded rows replace the whole metadata list rather than being appended to
				// it; updateUi then rebuilds the table model around the new list.
				operation.customMetadata = FileUtils.loadTwoColumnDetectFormat(f, "metadata", "name", "value");
				// The modified flag is set only when a file was chosen and loaded.
				operation.modifiedSinceWorkflowSaved = true;
				updateUi();
			} catch (IOException e) {
				// On IOException the operation keeps its previous list and modified flag, and only
				// a log entry records the failure.
				LOGGER.error("Cannot load custom metadata", e);
			}
		}

		repaint();
		revalidate();
	} //GEN-LAST:event_buttonLoadTsv2ActionPerformed

	/**
	 * Points the operation at the given list and wraps it in a new CustomTableModel with the
	 * column names and callback that updateUi prepared; updateUi reapplies widths and renderers
	 * right after this call.
	 */
	void setCustomMetadata(List<Object[]> placeholders) {
		operation.customMetadata = placeholders;
		customMetadataTableModel = new CustomTableModel(customMetadataColumnNames, placeholders, customMetadataTableChangedCallback);
		tableCustomMetadata.setModel(customMetadataTableModel);
	}

	@SuppressWarnings("unused")
	private void comboBoxSourceScopeActionPerformed(ActionEvent evt) { //GEN-FIRST:event_comboBoxSourceScopeActionPerformed
		// The write-back needs all three conditions: not suspended, a designer form attached, and
		// a scope that differs from the stored one.
		if (!suspended && workflowDesignerForm != null
				&& !operation.sourceScope.equals(comboBoxSourceScope.getSelectedItem())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sourceScope = (SourceScope) comboBoxSourceScope.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		// Every scope-dependent control is hidden and the path label reset first, so each case
		// only has to show what it needs; without the reset, controls or the data-set label from
		// the previous scope would stay on screen.
		labelName.setVisible(false);
		textFieldName.setVisible(false);
		buttonEvidenceHelp.setVisible(false);
		labelPath.setText(iu.getString("AddEvidenceEditorPanel.labelPath.text"));
		labelPath.setVisible(false);
		textFieldPath.setVisible(false);
		buttonBrowse.setVisible(false);
		checkBoxOmitFolderName.setVisible(false);
		
		// Switches on the stored scope rather than the combo, so a call from updateUi lays out the
		// saved scope even while write-back is suspended.
		switch (operation.sourceScope) {
			// The cases from SHAREPOINT through MICROSOFT_GRAPH differ only in their help anchor:
			// each shows the help button and the evidence name and keeps path and Browse hidden.
			case SHAREPOINT:
				evidenceHelpLocation = "#_add_evidence_from_sharepoint";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case EXCHANGE:
				evidenceHelpLocation = "#_add_evidence_from_exchange";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case ENTERPRISE_VAULT:
				evidenceHelpLocation = "#_add_evidence_from_ev";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case S3:
				evidenceHelpLocation = "#_add_evidence_from_s3";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case SQL_SERVER:
				evidenceHelpLocation = "#_add_evidence_from_sql_server";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case ORACLE:
				evidenceHelpLocation = "#_add_evidence_from_oracle";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case DOCUMENTUM:
				evidenceHelpLocation = "#_add_evidence_from_documentum";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case DROPBOX:
				evidenceHelpLocation = "#_add_evidence_from_dropbox";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case SSH:
				evidenceHelpLocation = "#_add_evidence_from_ssh";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case HISTORICAL_TWITTER:
				evidenceHelpLocation = "#_add_evidence_from_historical_twitter";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			case MICROSOFT_GRAPH:
				evidenceHelpLocation = "#_add_evidence_from_microsoft_graph";
				buttonEvidenceHelp.setVisible(true);
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				break;
			// DATASET reuses the path field under a different label, with no Browse button,
			// evidence name or help button.
			case DATASET:
				labelPath.setText(iu.getString("AddEvidenceEditorPanel.labelPath.dataSet"));
				labelPath.setVisible(true);
				textFieldPath.setVisible(true);
				break;
			// Both path scopes share one layout: evidence name, path and Browse, with no help
			// button.
			case PATH_ITEM:
			case PATH_CONTENTS:
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				labelPath.setVisible(true);
				textFieldPath.setVisible(true);
				buttonBrowse.setVisible(true);
				break;
			// Evidence listing shows no name field, and it is the only scope that shows the
			// omit-folder-name check box.
			case EVIDENCE_LISTING:
				evidenceHelpLocation = "#_add_evidence_from_evidence_listing";
				buttonEvidenceHelp.setVisible(true);
				labelPath.setVisible(true);
				textFieldPath.setVisible(true);
				buttonBrowse.setVisible(true);
				checkBoxOmitFolderName.setVisible(true);
				break;
			// Same controls as the path scopes, but the name field is labelled as a prefix.
			case PATH_CONTENTS_AS_SEPARATE_EVIDENCE:
				labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidencePrefix"));
				labelName.setVisible(true);
				textFieldName.setVisible(true);
				labelPath.setVisible(true);
				textFieldPath.setVisible(true);
				buttonBrowse.setVisible(true);
				break;
			// Any other scope leaves every scope-dependent control hidden.
			default:
				break;
		}
	} //GEN-LAST:event_comboBoxSourceScopeActionPerformed

	@SuppressWarnings("unused")
	private void comboBoxSourceEncodingActionPerformed(ActionEvent evt) { //GEN-FIRST:event_comboBoxSourceEncodingActionPerformed
		// Unlike the scope, path and name handlers, this one does not check workflowDesignerForm
		// and does not refresh the operation list; it only stores the charset and flags the
		// change.
		if (!suspended && !operation.sourceEncoding.equals(comboBoxSourceEncoding.getSelectedCharset())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.sourceEncoding = comboBoxSourceEncoding.getSelectedCharset();
		}
	} //GEN-LAST:event_comboBoxSourceEncodingActionPerformed

	/**
	 * Help anchor set by the last scope layout; scopes without a help button do not overwrite it,
	 * but the button is hidden then, so the old anchor cannot be opened.
	 */
	private String evidenceHelpLocation;
	
	@SuppressWarnings("unused")
	private void buttonEvidenceHelpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonEvidenceHelpActionPerformed
		FileUtils.showHelp(evidenceHelpLocation);
	}//GEN-LAST:event_buttonEvidenceHelpActionPerformed

	@SuppressWarnings("unused")
	private void comboBoxZipEncodingActionPerformed(ActionEvent evt) { //GEN-FIRST:event_comboBoxZipEncodingActionPerformed
		// Same pattern as the source encoding handler, applied to the charset stored in
		// zipEncoding.
		if (!suspended && !operation.zipEncoding.equals(comboBoxZipEncoding.getSelectedCharset())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.zipEncoding = comboBoxZipEncoding.getSelectedCharset();
		}
	} //GEN-LAST:event_comboBoxZipEncodingActionPerformed

	@SuppressWarnings("unused")
	private void checkBoxOmitFolderNameActionPerformed(ActionEvent e) {//GEN-FIRST:event_checkBoxOmitFolderNameActionPerformed
		// Booleans are compared so only an actual toggle marks the workflow modified and refreshes
		// the list entry.
		if (!suspended && workflowDesignerForm != null && operation.omitEvidenceFolderName != checkBoxOmitFolderName.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.omitEvidenceFolderName = checkBoxOmitFolderName.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}//GEN-LAST:event_checkBoxOmitFolderNameActionPerformed

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		// Labels here come from the WorkflowUiText bundle; a key missing from it makes
		// ResourceBundle.getString throw MissingResourceException while the panel is being built.
		labelScope = new JLabel();
		comboBoxSourceScope = new JComboBox<>();
		panelHelp = new JPanel();
		buttonEvidenceHelp = new JButton();
		labelPath = new JLabel();
		textFieldPath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelName = new JLabel();
		textFieldName = new JTextPaneWithParameterHighlight();
		checkBoxOmitFolderName = new JCheckBox();
		labelTimeZone = new JLabel();
		comboBoxTimeZone = new TimeZoneComboBox();
		labelSourceEncoding = new JLabel();
		comboBoxSourceEncoding = new CharsetComboBox();
		labelZipEncoding = new JLabel();
		comboBoxZipEncoding = new CharsetComboBox();
		panelCustomPlaceholders = new JPanel();
		scrollPane2 = new JScrollPane();
		panelTable2 = new JPanel();
		tableCustomMetadata = new JTable();
		panelButtons3 = new JPanel();
		buttonAdd2 = new JButton();
		buttonRemove2 = new JButton();
		buttonLoadTsv2 = new JButton();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();
		panelQuery3 = new JPanel();
		labelQuery3 = new JLabel();
		textFieldQuery3 = new JTextFieldAutoSelectAndCopy();
		panelQuery2 = new JPanel();
		labelQuery2 = new JLabel();
		textFieldQuery2 = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, left:default, $lcgap, default:grow, 2*($lcgap, default)",
				"2*(default, $lgap), 2*(default), 3*($lgap, default), $pgap, default, 18dlu, 3*(default, $lgap), default"));

		//---- labelScope ----
		labelScope.setText(bundle.getString("AddEvidenceEditorPanel.labelScope.text"));
		// The column spec yields nine columns, with components in the odd ones and gaps in the
		// even ones, and twenty rows: 1 scope, 3 path, 5 name, 6 check box with no gap above it, 8
		// time zone, 10 and 12 encodings, 14 metadata panel after a paragraph gap, an 18dlu spacer
		// row 15, then rows 16, 18 and 20 for the three query lines.
		add(labelScope, CC.xy(1, 1));

		//---- comboBoxSourceScope ----
		comboBoxSourceScope.addActionListener(e -> comboBoxSourceScopeActionPerformed(e));
		add(comboBoxSourceScope, CC.xy(3, 1));

		//======== panelHelp ========
		{
			panelHelp.setLayout(new FormLayout(
					"20dlu",
					"default"));

			//---- buttonEvidenceHelp ----
			buttonEvidenceHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
			buttonEvidenceHelp.addActionListener(e -> buttonEvidenceHelpActionPerformed(e));
			panelHelp.add(buttonEvidenceHelp, CC.xy(1, 1));
		}
		add(panelHelp, CC.xy(5, 1));

		//---- labelPath ----
		labelPath.setText(bundle.getString("AddEvidenceEditorPanel.labelPath.text"));
		add(labelPath, CC.xy(1, 3));

		//---- textFieldPath ----
		textFieldPath.setEnabled(false);
		// Path spans columns 3 to 5 so column 7 stays free for Browse in the same row; the name
		// field below has no button and spans columns 3 to 7.
		add(textFieldPath, CC.xywh(3, 3, 3, 1));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("AddEvidenceEditorPanel.buttonBrowse.text"));
		// Path, name and Browse start disabled; updateEnabled later sets them from
		// operation.predefined.
		buttonBrowse.setEnabled(false);
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 3));

		//---- labelName ----
		labelName.setText(bundle.getString("AddEvidenceEditorPanel.labelName.text"));
		add(labelName, CC.xy(1, 5));

		//---- textFieldName ----
		textFieldName.setEnabled(false);
		add(textFieldName, CC.xywh(3, 5, 5, 1));

		//---- checkBoxOmitFolderName ----
		checkBoxOmitFolderName.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxOmitFolderName.text"));
		checkBoxOmitFolderName.addActionListener(e -> checkBoxOmitFolderNameActionPerformed(e));
		add(checkBoxOmitFolderName, CC.xywh(1, 6, 3, 1));

		//---- labelTimeZone ----
		labelTimeZone.setText(bundle.getString("AddEvidenceEditorPanel.labelTimeZone.text"));
		add(labelTimeZone, CC.xy(1, 8));

		//---- comboBoxTimeZone ----
		comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
		add(comboBoxTimeZone, CC.xywh(3, 8, 3, 1));

		//---- labelSourceEncoding ----
		labelSourceEncoding.setText(bundle.getString("AddEvidenceEditorPanel.labelSourceEncoding.text"));
		add(labelSourceEncoding, CC.xy(1, 10));

		//---- comboBoxSourceEncoding ----
		comboBoxSourceEncoding.addActionListener(e -> comboBoxSourceEncodingActionPerformed(e));
		add(comboBoxSourceEncoding, CC.xy(3, 10));

		//---- labelZipEncoding ----
		labelZipEncoding.setText(bundle.getString("AddEvidenceEditorPanel.labelZipEncoding.text"));
		add(labelZipEncoding, CC.xy(1, 12));

		//---- comboBoxZipEncoding ----
		comboBoxZipEncoding.addActionListener(e -> comboBoxZipEncodingActionPerformed(e));
		add(comboBoxZipEncoding, CC.xy(3, 12));

		//======== panelCustomPlaceholders ========
		{
			panelCustomPlaceholders.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelCustomPlaceholders.border")));
			panelCustomPlaceholders.setLayout(new FormLayout(
					"${growing-button}",
					"default, $lgap, default"));

			//======== panelTable2 ========
			{
				panelTable2.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelTable2.border")));
				panelTable2.setForeground(new Color(240, 240, 240));
				panelTable2.setLayout(new BorderLayout());

				//---- tableCustomMetadata ----
				tableCustomMetadata.setModel(new DefaultTableModel(
						new Object[][] {
								{null, null},
								{null, null},
						},
						new String[] {
								"Test1", null
						}
				));
				// The two-row model set just above is only a placeholder; setCustomMetadata
				// replaces it on the first updateUi.
				panelTable2.add(tableCustomMetadata, BorderLayout.CENTER);
			}
			// The scroll pane shows panelTable2 rather than the table itself, which is why
			// updateUi adds the header by hand.
			scrollPane2.setViewportView(panelTable2);
			panelCustomPlaceholders.add(scrollPane2, CC.xy(1, 3));

			//======== panelButtons3 ========
			{
				panelButtons3.setLayout(new FormLayout(
						"2*(20dlu, $lcgap), default",
						"default"));

				//---- buttonAdd2 ----
				buttonAdd2.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
				buttonAdd2.addActionListener(e -> buttonAdd2ActionPerformed(e));
				panelButtons3.add(buttonAdd2, CC.xy(1, 1));

				//---- buttonRemove2 ----
				buttonRemove2.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
				buttonRemove2.addActionListener(e -> buttonRemove2ActionPerformed(e));
				panelButtons3.add(buttonRemove2, CC.xy(3, 1));

				//---- buttonLoadTsv2 ----
				buttonLoadTsv2.setText(bundle.getString("AddEvidenceEditorPanel.buttonLoadTsv2.text"));
				buttonLoadTsv2.addActionListener(e -> buttonLoadTsv2ActionPerformed(e));
				panelButtons3.add(buttonLoadTsv2, CC.xy(5, 1));
			}
			// The button bar goes in row 1 of this panel, above the table in row 3.
			panelCustomPlaceholders.add(panelButtons3, CC.xy(1, 1));
		}
		add(panelCustomPlaceholders, CC.xywh(1, 14, 7, 1));

		//======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
			// The three query lines are read-only, borderless and bold so they read as fixed
			// expressions rather than inputs; OR-ing BOLD into the current style keeps any italic
			// the font already has.
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		add(panelQuery, CC.xywh(1, 16, 7, 1));

		//======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			//---- labelQuery3 ----
			labelQuery3.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery3.text"));
			panelQuery3.add(labelQuery3, CC.xy(1, 1));

			//---- textFieldQuery3 ----
			textFieldQuery3.setText(bundle.getString("AddEvidenceEditorPanel.textFieldQuery3.text"));
			textFieldQuery3.setEditable(false);
			textFieldQuery3.setBorder(null);
			textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
		}
		add(panelQuery3, CC.xywh(1, 18, 7, 1));

		//======== panelQuery2 ========
		{
			panelQuery2.setLayout(new FormLayout(
					"default, $lcgap, default:grow",
					"default"));

			//---- labelQuery2 ----
			labelQuery2.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery2.text"));
			panelQuery2.add(labelQuery2, CC.xy(1, 1));

			//---- textFieldQuery2 ----
			textFieldQuery2.setText("{last_evidence_name}");
			textFieldQuery2.setEditable(false);
			textFieldQuery2.setBorder(null);
			textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
			panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
		}
		add(panelQuery2, CC.xywh(1, 20, 7, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	} 

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelScope;
	/**
	 * Declared as a raw JComboBox, so the scope handler casts getSelectedItem to SourceScope.
	 */
	private JComboBox comboBoxSourceScope;
	private JPanel panelHelp;
	private JButton buttonEvidenceHelp;
	private JLabel labelPath;
	private JTextPaneWithParameterHighlight textFieldPath;
	private JButton buttonBrowse;
	private JLabel labelName;
	private JTextPaneWithParameterHighlight textFieldName;
	private JCheckBox checkBoxOmitFolderName;
	private JLabel labelTimeZone;
	private TimeZoneComboBox comboBoxTimeZone;
	private JLabel labelSourceEncoding;
	private CharsetComboBox comboBoxSourceEncoding;
	private JLabel labelZipEncoding;
	private CharsetComboBox comboBoxZipEncoding;
	private JPanel panelCustomPlaceholders;
	private JScrollPane scrollPane2;
	private JPanel panelTable2;
	private JTable tableCustomMetadata;
	private JPanel panelButtons3;
	private JButton buttonAdd2;
	private JButton buttonRemove2;
	private JButton buttonLoadTsv2;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
	private JPanel panelQuery3;
	private JLabel labelQuery3;
	private JTextFieldAutoSelectAndCopy textFieldQuery3;
	private JPanel panelQuery2;
	private JLabel labelQuery2;
	private JTextFieldAutoSelectAndCopy textFieldQuery2;
	// JFormDesigner - End of variables declaration  //GEN-END:variables

	private CustomTableModel               customMetadataTableModel;
	/**
	 * Header strings built in updateUi; null until updateUi first runs.
	 */
	private List<String>                   customMetadataColumnNames;
	/**
	 * Handed to each new table model; updateUi sets it to flag the workflow as modified.
	 */
	private CustomTableModel.TableChangedCallback customMetadataTableChangedCallback;
}
