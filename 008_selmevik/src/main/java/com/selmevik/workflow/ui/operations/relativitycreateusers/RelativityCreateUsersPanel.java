/*
 * Swing editor panel for an operation that creates users: it edits the user identifier type and
 * value, and a set of user settings given either as a five-column table in the panel or as a file
 * path. The constructor builds the widgets, swaps in the real table model and wires listeners,
 * then updateUi copies the operation's state into them. Each listener writes its change straight
 * into the shared operation object, sets modifiedSinceWorkflowSaved and refreshes the designer's
 * operation list, but only when not suspended and workflowDesignerForm is set. Table edits flow
 * back through tableChangedCallback, which replaces operation.userSettings with a fresh copy of
 * every row.
 */
package com.selmevik.workflow.ui.operations.relativitycreateusers;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityCreateUsersOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RelativityCreateUsersPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateUsersPanel.class);

	/**
	 * Supplies the dialog titles, file-format names and column headers; the widget labels in
	 * initComponents come from a separate resource bundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Read once in the constructor, just before updateUi, which uses it to hide the license
	 * banner.
	 */
	private boolean advancedReviewLicensed = false;

	/**
	 * Edited in place by every listener, so changes are visible to whoever else holds this
	 * operation.
	 */
	private RelativityCreateUsersOperation operation;

	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel labelUserTemplateIdentifier;
	private JComboBox comboBoxUserIdentifierType;
	private JTextPaneWithParameterHighlight textFieldUserIdentifier;
	private JRadioButton radioButtonUserSettings;
	private JPanel panelList;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JPanel panelTable;
	private JTable tableUserSettings;
	private JRadioButton radioButtonUserSettingsFile;
	private JTextPaneWithParameterHighlight textFieldPath;
	private JButton buttonBrowse;

	public RelativityCreateUsersPanel(RelativityCreateUsersOperation operation) {
		this.operation = operation;
		// Must run first, since every later step uses the fields it creates.
		initComponents();

		// Replaces the placeholder model from initComponents with one built from
		// operation.userSettings.
		setTableParametersToPropertiesModel();
		// The table sits in panelTable rather than directly in the scroll pane's viewport, so its
		// header is not shown automatically and is placed above it here.
		panelTable.add(tableUserSettings.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableUserSettings, BorderLayout.CENTER);

		tableUserSettings.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
		// Commits a cell edit in progress when the table loses focus, so a half-typed value still
		// reaches the model.
		tableUserSettings.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JTextComponentChangeListener.addChangeListener(textFieldUserIdentifier, e -> textFieldUserIdentifierChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

		comboBoxUserIdentifierType.addItem(RelativityIdentifierType.NAME);
		comboBoxUserIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
		comboBoxUserIdentifierType.addItem(RelativityIdentifierType.EMAIL);

		// Must be set before updateUi below, which reads it for the banner's visibility.
		advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

		updateUi();
	}

	void textFieldUserIdentifierChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// Comparing first means that writing the same text back (as updateUi does) does not
			// mark the workflow modified.
			if (!operation.userIdentifier.equals(textFieldUserIdentifier.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.userIdentifier = textFieldUserIdentifier.getText();

				workflowDesignerForm.updateOperationListView(operation);
			}
		}	
	}

	void textFieldPathChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// The null check covers an operation whose file name was never set; updateUi also
			// turns null into an empty string.
			if (operation.userSettingsFileName == null || !operation.userSettingsFileName.equals(textFieldPath.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.userSettingsFileName = textFieldPath.getText();

				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Passes a fixed address to UrlUtils.showUrl; the event is not used.
	 */
	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		UrlUtils.showUrl("https://vendor.example/editions");
	}

	private void buttonAddActionPerformed() {
		((CustomTableModel)tableUserSettings.getModel()).appendRow(new String[] { "", "", "", "", "" });
		// Refreshes the Remove button, which depends on the selection.
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed() {
		// With no rows selected this is an empty array.
		int[] selectedRows = tableUserSettings.getSelectedRows();

		((CustomTableModel)tableUserSettings.getModel()).removeRows(selectedRows);
		tableSelectionUpdated();
	}

	private void buttonLoadTsvActionPerformed() {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();

		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
		// Starts in the last remembered directory, which the lines below update on approval.
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		int returnValue = jFileChooser.showOpenDialog(workflowDesignerForm);

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			// Remembers the chosen file's folder for the next dialog.
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

			LOGGER.info("Selected " + f.getAbsoluteFile());

			try {
				// If loading throws, operation.userSettings is never reassigned, so the existing
				// rows stay and the error is only logged.
				loadParametersToPropertiesFromFile(f);
				// Loading replaces the model, so this copies the loaded rows back to the operation
				// and marks the workflow modified.
				tableChangedCallback();
				tableSelectionUpdated();
			} catch (IOException e1) {
				LOGGER.error("Cannot load group settings from file", e1);
			}
		}

		// Runs whether the dialog was approved or cancelled.
		repaint();
		revalidate();
	}

	void tableSelectionUpdated() {
		// Remove is enabled only while at least one row is selected.
		buttonRemove.setEnabled(tableUserSettings.getSelectedRowCount() > 0);

		repaint();
		revalidate();
	}

	private void tableChangedCallback() {
		// Rebuilds the operation's list from the model; for example, two rows give a list of two
		// five-element arrays taken from columns 0 to 4.
		CustomTableModel tableModel = (CustomTableModel) tableUserSettings.getModel();
		List<Object[]> userSettings = new ArrayList<>();

		for (int i = 0; i < tableModel.getRowCount(); i++) {
			userSettings.add(new Object[] {
					tableModel.getValueAt(i, 0),
					tableModel.getValueAt(i, 1),
					tableModel.getValueAt(i, 2),
					tableModel.getValueAt(i, 3),
					tableModel.getValueAt(i, 4)
			});
		}

		// The new list replaces the old one, so the operation holds its own arrays, not the
		// model's rows.
		operation.userSettings = userSettings;

		operation.modifiedSinceWorkflowSaved = true;
		workflowDesignerForm.updateOperationListView(operation);

		tableUserSettings.repaint();
	}

	private void loadParametersToPropertiesFromFile(File f) throws IOException {
		// The file's format is detected from its content by FileUtils; each element is one line of
		// values.
		List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(f);
		// first line is the header row; an empty file gives an empty list
		if (!lines.isEmpty()) {
			lines.remove(0);
		}

		// The loaded list becomes the operation's settings directly, and the model built next is
		// created from it.
		operation.userSettings = lines;

		setTableParametersToPropertiesModel();
		tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(2).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(3).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(4).setCellRenderer(new TableCellParameterHighlighter());
	}

	/**
	 * Column order here (email, first name, last name, keywords, notes) matches indexes 0 to 4
	 * read in tableChangedCallback and written by the Add button.
	 */
	private void setTableParametersToPropertiesModel() {
		List<String> columnNames = new ArrayList<>();
		columnNames.add(iu.getString("RelativityCreateUsersOperation.Column.Email"));
		columnNames.add(iu.getString("RelativityCreateUsersOperation.Column.FirstName"));
		columnNames.add(iu.getString("RelativityCreateUsersOperation.Column.LastName"));
		columnNames.add(iu.getString("RelativityCreateUsersOperation.Column.Keywords"));
		columnNames.add(iu.getString("RelativityCreateUsersOperation.Column.Notes"));

		// Passing tableChangedCallback lets the model report edits so they are copied back to the
		// operation.
		CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.userSettings, this::tableChangedCallback);
		// JTable rebuilds its columns from a new model, so renderers on the old columns are lost;
		// updateUi and the file load install them on the current columns.
		tableUserSettings.setModel(parametersToPropertiesTableModel);
	}

	private void userIdentifierType(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			// The combo box holds enum constants, so comparing by reference is enough.
			if (operation.userIdentifierType != comboBoxUserIdentifierType.getSelectedItem()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.userIdentifierType = (RelativityIdentifierType) comboBoxUserIdentifierType.getSelectedItem();

				workflowDesignerForm.updateOperationListView(operation);
			}

			// Runs even when the type did not change, re-syncing every widget from the operation.
			updateUi();
		}
	}

	@Override
	public void updateUi() {
		// The license banner and its button show only when the advanced review module is not
		// licensed.
		panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

		textFieldUserIdentifier.setText(operation.userIdentifier);
		comboBoxUserIdentifierType.setSelectedItem(operation.userIdentifierType);

		// Both radio buttons are set explicitly from the single boolean, keeping them consistent
		// with the operation.
		radioButtonUserSettingsFile.setSelected(operation.useUserSettingsFile);
		radioButtonUserSettings.setSelected(!operation.useUserSettingsFile);

		// Renderers are set again here because replacing the table model rebuilds the columns.
		tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(2).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(3).setCellRenderer(new TableCellParameterHighlighter());
		tableUserSettings.getColumnModel().getColumn(4).setCellRenderer(new TableCellParameterHighlighter());

		tableSelectionUpdated();

		// Normalising null to an empty string here lets the text-field listener compare without a
		// null check on later edits.
		if (operation.userSettingsFileName == null) {
			operation.userSettingsFileName = "";
		}
		textFieldPath.setText(operation.userSettingsFileName);

		// A null event is accepted; since the radio buttons were just set from the operation, this
		// only reapplies the enabled states and background.
		radioButtonUserSettingsActionPerformed(null);
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();

		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		// Only tsv and txt filters are offered here; the last one set is the one selected when the
		// dialog opens.
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		int returnValue = jFileChooser.showOpenDialog(workflowDesignerForm);

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();

			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

			LOGGER.info("Selected " + f.getAbsoluteFile());

			// Setting the text fires textFieldPathChanged, which stores the path in the operation.
			textFieldPath.setText(f.getAbsolutePath());
		}
	}

	private void radioButtonUserSettingsActionPerformed(ActionEvent e) {
		// Both radio buttons call this method, so the file radio's state alone decides the mode.
		boolean selectedUseUserSettingsFile = radioButtonUserSettingsFile.isSelected();
		if (!suspended && workflowDesignerForm != null) {
			if (operation.useUserSettingsFile != selectedUseUserSettingsFile) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.useUserSettingsFile = selectedUseUserSettingsFile;

				workflowDesignerForm.updateOperationListView(operation);
			}
		}

		// In file mode only the path field and Browse are usable; in table mode only the list, its
		// buttons and the table are.
		buttonBrowse.setEnabled(selectedUseUserSettingsFile);
		textFieldPath.setEnabled(selectedUseUserSettingsFile);

		panelList.setEnabled(!selectedUseUserSettingsFile);
		buttonAdd.setEnabled(!selectedUseUserSettingsFile);
		buttonRemove.setEnabled(!selectedUseUserSettingsFile);
		buttonLoadTsv.setEnabled(!selectedUseUserSettingsFile);
		tableUserSettings.setEnabled(!selectedUseUserSettingsFile);

		if (selectedUseUserSettingsFile) {
			// Matching the panel's background makes the disabled table look inactive.
			tableUserSettings.setBackground(getBackground());
		} else {
			// a fresh table supplies the default enabled background colour
			JTable dummyTable = new JTable();
			// Restores the background a freshly constructed table uses.
			tableUserSettings.setBackground(dummyTable.getBackground());
		}
	}

	/**
	 * Designer-generated builder of all widgets and layout; the column spec yields 11 columns
	 * (content at odd indexes 1 to 11) and the row spec yields 7 rows (content at 1, 3, 5, 7),
	 * which the CC.xy and CC.xywh positions below refer to.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		labelUserTemplateIdentifier = new JLabel();
		comboBoxUserIdentifierType = new JComboBox();
		textFieldUserIdentifier = new JTextPaneWithParameterHighlight();
		radioButtonUserSettings = new JRadioButton();
		panelList = new JPanel();
		JPanel panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		buttonLoadTsv = new JButton();
		JScrollPane scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableUserSettings = new JTable();
		radioButtonUserSettingsFile = new JRadioButton();
		textFieldPath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();

		//======== this ========
		setLayout(new FormLayout(
				"2*(default, $lcgap), 62dlu, $lcgap, default, $lcgap, default:grow, $lcgap, default",
				"3*(default, $lgap), default"));

		//======== panelLicenseEditionInfo ========
		{
			panelLicenseEditionInfo.setLayout(new FormLayout(
					"default, $lcgap, 20dlu",
					"default"));

			//---- labelPremiumLicenseInfo ----
			labelPremiumLicenseInfo.setText(bundle.getString("RelativityCreateUsersPanel.labelPremiumLicenseInfo.text"));
			panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

			//---- buttonLicenseEditions ----
			buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
			buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
			panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
		}
		// Spans all 11 columns of row 1.
		add(panelLicenseEditionInfo, CC.xywh(1, 1, 11, 1));

		//---- labelUserTemplateIdentifier ----
		labelUserTemplateIdentifier.setText(bundle.getString("RelativityCreateUsersPanel.labelUserTemplateIdentifier.text"));
		add(labelUserTemplateIdentifier, CC.xy(1, 3));

		//---- comboBoxUserIdentifierType ----
		comboBoxUserIdentifierType.addActionListener(e -> userIdentifierType(e));
		add(comboBoxUserIdentifierType, CC.xy(3, 3));
		// Occupies columns 5 to 11 of row 3, beside the label and type combo box.
		add(textFieldUserIdentifier, CC.xywh(5, 3, 7, 1));

		//---- radioButtonUserSettings ----
		radioButtonUserSettings.setText(bundle.getString("RelativityCreateUsersPanel.radioButtonUserSettings.text"));
		// This initial selection is overwritten by updateUi from the operation's
		// useUserSettingsFile.
		radioButtonUserSettings.setSelected(true);
		radioButtonUserSettings.addActionListener(e -> radioButtonUserSettingsActionPerformed(e));
		add(radioButtonUserSettings, CC.xy(1, 5, CC.DEFAULT, CC.TOP));

		//======== panelList ========
		{
			panelList.setBorder(new TitledBorder(bundle.getString("RelativityCreateUsersPanel.panelList.border")));
			panelList.setLayout(new FormLayout(
					"${growing-button}",
					"default, $lgap, default"));

			//======== panelButtons ========
			{
				panelButtons.setLayout(new FormLayout(
						"2*(20dlu, $lcgap), default",
						"default"));

				//---- buttonAdd ----
				buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
				buttonAdd.addActionListener(e -> buttonAddActionPerformed());
				panelButtons.add(buttonAdd, CC.xy(1, 1));

				//---- buttonRemove ----
				buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
				buttonRemove.addActionListener(e -> buttonRemoveActionPerformed());
				panelButtons.add(buttonRemove, CC.xy(3, 1));

				//---- buttonLoadTsv ----
				buttonLoadTsv.setText(bundle.getString("RelativityCreateUsersPanel.buttonLoadTsv.text"));
				buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
				panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
			}
			panelList.add(panelButtons, CC.xy(1, 1));

			//======== scrollPane ========
			{

				//======== panelTable ========
				{
					panelTable.setBorder(new TitledBorder(bundle.getString("RelativityCreateUsersPanel.panelTable.border")));
					panelTable.setForeground(new Color(240, 240, 240));
					panelTable.setLayout(new BorderLayout());

					//---- tableUserSettings ----
					tableUserSettings.setModel(new DefaultTableModel(
							new Object[][] {
								{null, null, null},
								{null, null, null},
							},
							new String[] {
								null, null, null
							}
							));
					// Placed in panelTable, which becomes the scroll pane's view, instead of being
					// the view itself.
					panelTable.add(tableUserSettings, BorderLayout.CENTER);
				}
				scrollPane.setViewportView(panelTable);
			}
			panelList.add(scrollPane, CC.xy(1, 3));
		}
		// Spans columns 3 to 11 of row 5, to the right of the table-mode radio button.
		add(panelList, CC.xywh(3, 5, 9, 1));

		//---- radioButtonUserSettingsFile ----
		radioButtonUserSettingsFile.setText(bundle.getString("RelativityCreateUsersPanel.radioButtonUserSettingsFile.text"));
		radioButtonUserSettingsFile.addActionListener(e -> radioButtonUserSettingsActionPerformed(e));
		add(radioButtonUserSettingsFile, CC.xy(1, 7));
		// Path field covers columns 3 to 9, leaving column 11 for Browse.
		add(textFieldPath, CC.xywh(3, 7, 7, 1));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("RelativityCreateUsersPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(11, 7));

		//---- buttonGroup ----
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(radioButtonUserSettings);
		buttonGroup.add(radioButtonUserSettingsFile);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}
}
