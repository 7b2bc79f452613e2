/*
 * Edits the settings of an exclusion operation: a scope query, a flag to skip items already
 * excluded, and exclusions that come either from an editable two-column table or from a file path.
 * Each listener writes the changed value back into the shared operation object, sets its
 * modifiedSinceWorkflowSaved flag and asks the inherited workflowDesignerForm to refresh the
 * operation list. updateUi pushes the operation's values into the widgets. Its final call to the
 * radio-button handler switches between table-mode and file-mode controls. A file-load action can
 * replace the operation's exclusion rows with a new table model.
 */
package com.selmevik.workflow.ui.operations.excludeitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ExcludeItemsOperation;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ExcludeItemsPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExcludeItemsPanel.class);

	/**
	 * Looks up column titles and dialog strings from the "WorkflowText" bundle; the widget labels
	 * in initComponents come from a separate bundle.
	 */
	private InternationalizationUtils iu;

	private ExcludeItemsOperation operation;
	/**
	 * Recreated by loadExclusionsFromFile, so always read this field rather than caching the model
	 * elsewhere.
	 */
	private CustomTableModel exclusionsTableModel;
	/**
	 * Built once in the constructor and reused whenever the model is rebuilt, so both models show
	 * the same two headers.
	 */
	private List<String> columnsNames;
	/**
	 * Shared by the initial model and any model built after a file load, so edits made in the
	 * table always mark the operation as modified.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;

	public ExcludeItemsPanel(ExcludeItemsOperation operation) {
		iu = InternationalizationUtils.getInstance("WorkflowText");
		this.operation = operation;
		// Must run first: every widget referenced below is created inside initComponents.
		initComponents();
		tableExclusions.setRowSelectionAllowed(true);

		columnsNames = new ArrayList<>();
		columnsNames.add(iu.getString("General.NameColumn"));
		columnsNames.add(iu.getString("General.QueryColumn"));

		tableChangedCallback = () -> {
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};

		JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

		exclusionsTableModel = new CustomTableModel(columnsNames, operation.exclusions, tableChangedCallback);
		tableExclusions.setModel(exclusionsTableModel);

		// The table sits inside panelTable rather than directly in the scroll pane's viewport, so
		// Swing does not install its header automatically; it is added here above the rows by
		// hand.
		panelTable.add(tableExclusions.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableExclusions, BorderLayout.CENTER);

		// Column 0 (name) keeps at least 50 pixels, while column 1 (query) asks for 500 pixels and
		// takes most of the width.
		tableExclusions.getColumnModel().getColumn(0).setMinWidth(50);
		tableExclusions.getColumnModel().getColumn(0).setMinWidth(50);
		tableExclusions.getColumnModel().getColumn(1).setPreferredWidth(500);

		// Any change in row selection re-evaluates whether the remove button can be enabled.
		tableExclusions.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());

		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

		// Makes the table commit or stop an in-progress cell edit when focus leaves it, so a typed
		// value is not lost when the user clicks another control.
		tableExclusions.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Runs after all listeners are attached; the change guards compare against the operation's
		// own values, so loading them does not mark the operation as modified.
		updateUi();
	}

	private void tableSelectionUpdated() {
		// getSelectedRow returns -1 when nothing is selected, which disables the button.
		buttonRemove.setEnabled(tableExclusions.getSelectedRow() >= 0);
		this.repaint();
		this.revalidate();
	}

	private void buttonAddActionPerformed(ActionEvent e) {
		// Adds a row with empty name and query; the model is built with the table-changed
		// callback, which lets the model report the change.
		exclusionsTableModel.appendRow(new String[]{"", ""});
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// Passes every selected row index at once, for example {1, 3} when the second and fourth
		// rows are selected.
		exclusionsTableModel.removeRows(tableExclusions.getSelectedRows());
		tableSelectionUpdated();
	}

	private void textFieldScopeChanged() {
		// The equality check stops the same text from flagging the operation as modified; the null
		// check skips updates before the panel is attached to a designer form.
		if (!suspended && (workflowDesignerForm != null) && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldPathChanged() {
		// exclusionFileName is checked for null before equals so a fresh operation does not throw;
		// any non-null difference is copied into the operation.
		if (!suspended && (workflowDesignerForm != null) && ((operation.exclusionFileName == null) || !operation.exclusionFileName.equals(textFieldPath.getText()))) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exclusionFileName = textFieldPath.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@Override
	public void updateUi() {
		// Each setText here fires the change listeners, but because the text equals the
		// operation's value their guards skip writing back.
		textFieldScope.setText(operation.scope);

		checkBoxSkipItemsPreviouslyExcluded.setSelected(operation.skipPreviouslyExcluded);

		radioButtonExclusionsFile.setSelected(operation.useExclusionsFile);
		radioButtonExclusions.setSelected(!operation.useExclusionsFile);

		// Renderers are set on every refresh so both columns display through the parameter
		// highlighter.
		tableExclusions.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableExclusions.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
		tableSelectionUpdated();

		// Normalises a missing file name to an empty string so the path field and later
		// comparisons work with a non-null value.
		if (operation.exclusionFileName == null) {
			operation.exclusionFileName = "";
		}
		textFieldPath.setText(operation.exclusionFileName);
		radioButtonExclusions.setSelected(!operation.useExclusionsFile);
		radioButtonExclusionsFile.setSelected(operation.useExclusionsFile);
		// Called with a null event only to sync which controls are enabled; the radio state
		// already matches useExclusionsFile, so the operation is not marked modified.
		radioButtonExclusionsActionPerformed(null);
	}

	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		if (jFileChooser.showOpenDialog(workflowDesignerForm) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

			LOGGER.info("Selected " + f.getAbsoluteFile());
			try {
				// If loading throws, the catch below only logs the error and the modified flag and
				// list view are left as they were.
				loadExclusionsFromFile(f);

				operation.modifiedSinceWorkflowSaved = true;
				workflowDesignerForm.updateOperationListView(operation);
				// The model was just replaced, so the remove button's state is recomputed against
				// the new table.
				tableSelectionUpdated();
			} catch (IOException e1) {
				LOGGER.error("Cannot load searches from file", e1);
			}
		}

		this.repaint();
		this.revalidate();
	}

	private void loadExclusionsFromFile(File f) throws IOException {
		List<Object[]> exclusions;

		// The operation's exclusions are only reassigned after this read succeeds, so a failed
		// read leaves the existing rows in place.
		exclusions = FileUtils.loadTwoColumnDetectFormat(f, "exclusions", "name", "query");

		// One flag per column; both the name and query columns stay editable in the new model.
		List<Boolean> editable = new ArrayList<>();
		editable.add(true);
		editable.add(true);

		operation.exclusions = exclusions;
		// A new model wraps the loaded list so the table and operation.exclusions point at the
		// same rows.
		exclusionsTableModel = new CustomTableModel(columnsNames, operation.exclusions, tableChangedCallback, editable);
		tableExclusions.setModel(exclusionsTableModel);

		// With the default auto-create setting, JTable rebuilds its columns on setModel, so the
		// widths and renderers set earlier are lost and must be applied again.
		tableExclusions.getColumnModel().getColumn(0).setMinWidth(50);
		tableExclusions.getColumnModel().getColumn(1).setPreferredWidth(500);
		tableExclusions.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableExclusions.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
	}

	private void checkBoxSkipItemsPreviouslyExcludedActionPerformed(ActionEvent e) {
		// Compares the checkbox with the stored flag so only a real toggle marks the operation as
		// modified.
		if (!suspended && (workflowDesignerForm != null) && (operation.skipPreviouslyExcluded != checkBoxSkipItemsPreviouslyExcluded.isSelected())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.skipPreviouslyExcluded = checkBoxSkipItemsPreviouslyExcluded.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(CustomJFileChooser.FILES_ONLY);

		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		if (jFileChooser.showOpenDialog(workflowDesignerForm) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

			LOGGER.info("Selected " + f.getAbsoluteFile());

			// Only fills the path field; the change listener on textFieldPath then copies the path
			// into the operation.
			textFieldPath.setText(f.getAbsolutePath());
		}
	}

	private void radioButtonExclusionsActionPerformed(ActionEvent e) {
		// Both radio buttons call this handler, so it reads the file button's state instead of
		// relying on which button fired the event.
		boolean selectedUseExclusionsFile = radioButtonExclusionsFile.isSelected();

		if (!suspended && (workflowDesignerForm != null) && (operation.useExclusionsFile != selectedUseExclusionsFile)) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.useExclusionsFile = selectedUseExclusionsFile;
			workflowDesignerForm.updateOperationListView(operation);
		}

		// File mode enables only the path field and browse button; table mode enables only the
		// list panel, its buttons and the table.
		buttonBrowse.setEnabled(selectedUseExclusionsFile);
		textFieldPath.setEnabled(selectedUseExclusionsFile);

		panelList.setEnabled(!selectedUseExclusionsFile);
		buttonAdd.setEnabled(!selectedUseExclusionsFile);
		buttonRemove.setEnabled(!selectedUseExclusionsFile);
		buttonLoadTsv.setEnabled(!selectedUseExclusionsFile);
		tableExclusions.setEnabled(!selectedUseExclusionsFile);

		// In file mode the disabled table takes the panel's background so it looks inactive.
		if (selectedUseExclusionsFile) {
			tableExclusions.setBackground(this.getBackground());
		} else {
			// A fresh JTable supplies the current look and feel's default table background,
			// restoring the normal look in table mode.
			JTable dummyTable = new JTable();
			tableExclusions.setBackground(dummyTable.getBackground());
		}
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxSkipItemsPreviouslyExcluded = new JCheckBox();
		radioButtonExclusions = new JRadioButton();
		panelList = new JPanel();
		panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		buttonLoadTsv = new JButton();
		scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableExclusions = new JTable();
		radioButtonExclusionsFile = new JRadioButton();
		textFieldPath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, [50dlu,pref]:grow, $lcgap, default",
				"default, $lgap, default, $pgap, 1dlu, 2*($lgap, default)"));

		//---- labelScope ----
		labelScope.setText(bundle.getString("ExcludeItemsPanel.labelScope.text"));
		add(labelScope, CC.xy(1, 1));

		//---- textFieldScope ----
		textFieldScope.setText("flag:audited has-production-set:0");
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		//---- checkBoxSkipItemsPreviouslyExcluded ----
		checkBoxSkipItemsPreviouslyExcluded.setText(bundle.getString("ExcludeItemsPanel.checkBoxSkipItemsPreviouslyExcluded.text"));
		checkBoxSkipItemsPreviouslyExcluded.addActionListener(e -> checkBoxSkipItemsPreviouslyExcludedActionPerformed(e));
		add(checkBoxSkipItemsPreviouslyExcluded, CC.xywh(1, 3, 5, 1));

		//---- radioButtonExclusions ----
		radioButtonExclusions.setText(bundle.getString("ExcludeItemsPanel.radioButtonExclusions.text"));
		// Only an initial state; updateUi later sets both radio buttons from useExclusionsFile.
		radioButtonExclusions.setSelected(true);
		radioButtonExclusions.addActionListener(e -> radioButtonExclusionsActionPerformed(e));
		add(radioButtonExclusions, CC.xy(1, 7, CC.DEFAULT, CC.TOP));

		//======== panelList ========
		{
			panelList.setBorder(new TitledBorder(bundle.getString("ExcludeItemsPanel.panelList.border")));
			panelList.setLayout(new FormLayout(
					"${growing-button}, $lcgap, default",
					"default, $lgap, default"));

			//======== panelButtons ========
			{
				panelButtons.setLayout(new FormLayout(
						"2*(20dlu, $lcgap), default",
						"default"));

				//---- buttonAdd ----
				buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
				buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
				panelButtons.add(buttonAdd, CC.xy(1, 1));

				//---- buttonRemove ----
				buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
				buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
				panelButtons.add(buttonRemove, CC.xy(3, 1));

				//---- buttonLoadTsv ----
				buttonLoadTsv.setText(bundle.getString("ExcludeItemsPanel.buttonLoadTsv.text"));
				// The load button's handler is named for CSV, but its chooser offers tsv and txt
				// filters.
				buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
				panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
			}
			panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

			//======== panelTable ========
			{
				panelTable.setBorder(new TitledBorder(""));
				panelTable.setForeground(new Color(240, 240, 240));
				panelTable.setLayout(new BorderLayout());

				//---- tableExclusions ----
				tableExclusions.setModel(new DefaultTableModel(
						new Object[][]{
								{null, null},
								{null, null},
						},
						new String[]{
								"Test1", null
						}
				));
				panelTable.add(tableExclusions, BorderLayout.CENTER);
			}
			// The scroll pane views panelTable rather than the table, which is why the constructor
			// adds the header by hand.
			scrollPane.setViewportView(panelTable);
			panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
		}
		add(panelList, CC.xywh(3, 7, 3, 1));

		//---- radioButtonExclusionsFile ----
		radioButtonExclusionsFile.setText(bundle.getString("ExcludeItemsPanel.radioButtonExclusionsFile.text"));
		radioButtonExclusionsFile.addActionListener(e -> radioButtonExclusionsActionPerformed(e));
		add(radioButtonExclusionsFile, CC.xy(1, 9));
		add(textFieldPath, CC.xy(3, 9));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("ExcludeItemsPanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 9));

		//---- buttonGroup1 ----
		ButtonGroup buttonGroup1 = new ButtonGroup();
		buttonGroup1.add(radioButtonExclusions);
		buttonGroup1.add(radioButtonExclusionsFile);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxSkipItemsPreviouslyExcluded;
	private JRadioButton radioButtonExclusions;
	private JPanel panelList;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableExclusions;
	private JRadioButton radioButtonExclusionsFile;
	private JTextPaneWithParameterHighlight textFieldPath;
	private JButton buttonBrowse;
	// JFormDesigner - End of variables declaration  //GEN-END:variables

}
