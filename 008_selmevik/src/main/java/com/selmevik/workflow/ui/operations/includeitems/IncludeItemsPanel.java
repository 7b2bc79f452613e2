/*
 * Edits an IncludeItemsOperation: a scope text, a ToInclude choice and a one-column table of
 * inclusion names. Each control writes straight back into the operation's public fields, sets
 * modifiedSinceWorkflowSaved and asks the designer form to refresh its operation list; the table
 * does the same through a callback handed to CustomTableModel. initComponents must run first to
 * build the widgets, then the constructor swaps in the real table model and updateUi copies the
 * operation's values into the controls. updateEnabled turns the table, its buttons and the file
 * load on when the choice is SPECIFIC and off otherwise.
 */
package com.selmevik.workflow.ui.operations.includeitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.IncludeItemsOperation;
import com.selmevik.workflow.core.execution.options.general.ToInclude;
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
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class IncludeItemsPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IncludeItemsPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private IncludeItemsOperation operation;
	/**
	 * Replaced with a new model when a file is loaded, so code must read this field rather than
	 * keep its own reference.
	 */
	private CustomTableModel inclusionsTableModel;
	private List<String> columnsNames;
	/**
	 * Kept in a field so the model rebuilt by a file load reports changes the same way as the
	 * first one.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelExclusions;
	private JComboBox comboBoxExclusions;
	private JPanel panelList;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableInclusions;

	public IncludeItemsPanel(IncludeItemsOperation operation) {
		this.operation = operation;

		initComponents();

		tableInclusions.setRowSelectionAllowed(true);
		columnsNames = new ArrayList<>();
		columnsNames.add(iu.getString("General.NameColumn"));
		// Runs on table changes: flags the operation as unsaved and refreshes its entry in the
		// designer's list.
		tableChangedCallback = () -> {
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};
		// The model is built over operation.inclusions, so the table shows the operation's own
		// rows.
		inclusionsTableModel = new CustomTableModel(columnsNames, operation.inclusions, tableChangedCallback);
		tableInclusions.setModel(inclusionsTableModel);
		// The header is added by hand because the scroll pane's view is panelTable, not the table,
		// so Swing does not place the header itself.
		panelTable.add(tableInclusions.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableInclusions, BorderLayout.CENTER);
		tableInclusions.getColumnModel().getColumn(0).setMinWidth(50);
		tableInclusions.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());

		// Offers every ToInclude constant; updateUi then selects the operation's current one.
		comboBoxExclusions.setModel(new DefaultComboBoxModel<>(ToInclude.values()));

		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

		// Ends a cell edit when the table loses focus, so a typed value reaches the model without
		// pressing Enter.
		tableInclusions.putClientProperty("terminateEditOnFocusLost", true);

		updateUi();
	}

	/**
	 * Runs after add, remove, load, each updateUi and every selection change, so the remove button
	 * follows the current selection.
	 */
	private void tableSelectionUpdated() {
		// getSelectedRow returns -1 when nothing is selected.
		buttonRemove.setEnabled(tableInclusions.getSelectedRow() >= 0);
		repaint();
		revalidate();
	}

	private void buttonAddActionPerformed(ActionEvent e) {
		// Appends a row of empty strings, then rechecks the selection to refresh the remove
		// button.
		inclusionsTableModel.appendRow(new String[] {"", ""});
		tableSelectionUpdated();
	}

	private void buttonRemoveActionPerformed(ActionEvent e) {
		// Passes all selected rows, so a multi-row selection is removed in one call.
		inclusionsTableModel.removeRows(tableInclusions.getSelectedRows());
		tableSelectionUpdated();
	}

	private void textFieldScopeChanged() {
		// Writes only when not suspended, a designer form is attached and the text really differs,
		// so updateUi's own setText does not mark the operation modified.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	@Override
	public void updateUi() {
		textFieldScope.setText(operation.scope);
		// setSelectedItem fires the combo's action listener, which runs
		// comboBoxIncludeActionPerformed and so updateEnabled.
		comboBoxExclusions.setSelectedItem(operation.exclusionsToInclude);

		// The renderer is reapplied on every refresh.
		tableInclusions.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());

		tableSelectionUpdated();
	}

	private void buttonLoadTsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

		if (jFileChooser.showOpenDialog(workflowDesignerForm) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
			LOGGER.info("Selected " + f.getAbsoluteFile());
			try {
				// Reading the file is the first step of loadExclusionsFromFile, so an IOException
				// leaves the operation and table unchanged and is only logged.
				loadExclusionsFromFile(f);
				operation.modifiedSinceWorkflowSaved = true;
				workflowDesignerForm.updateOperationListView(operation);
				tableSelectionUpdated();
			} catch (IOException ex) {
				LOGGER.error("Cannot load searches from file", ex);
			}
		}
		repaint();
		revalidate();
	}

	private void loadExclusionsFromFile(File f) throws IOException {
		// The lines come back as a Set, so duplicates collapse: a file with lines a, b, a gives
		// two rows.
		Set<String> inclusionSet = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f, true, false);
		List<Object[]> inclusions = new ArrayList<>();
		for (String inclusion : inclusionSet) {
			inclusions.add(new String[] {inclusion});
		}
		List<Boolean> editable = new ArrayList<>();
		// One editable flag per column; the table has a single column.
		editable.add(true);
		// The loaded rows replace the operation's list rather than being added to it.
		operation.inclusions = inclusions;
		inclusionsTableModel = new CustomTableModel(columnsNames, inclusions, tableChangedCallback, editable);
		tableInclusions.setModel(inclusionsTableModel);
		// setModel rebuilds the column model, discarding the earlier width and renderer, so both
		// are set again here.
		tableInclusions.getColumnModel().getColumn(0).setMinWidth(50);
		tableInclusions.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
	}

	private void comboBoxIncludeActionPerformed(ActionEvent e) {
		ToInclude include = (ToInclude)comboBoxExclusions.getSelectedItem();
		if (!suspended && workflowDesignerForm != null && !operation.exclusionsToInclude.equals(include)) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exclusionsToInclude = include;
			workflowDesignerForm.updateOperationListView(operation);
		}
		// Runs even when the guard skips the write, so enabling follows the stored
		// operation.exclusionsToInclude, not the combo.
		updateEnabled();
	}

	private void updateEnabled() {
		// Only SPECIFIC enables the list controls; any other choice disables them all.
		boolean enabled = operation.exclusionsToInclude == ToInclude.SPECIFIC;
		panelTable.setEnabled(enabled);
		panelList.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		buttonRemove.setEnabled(enabled);
		buttonLoadTsv.setEnabled(enabled);
		tableInclusions.setEnabled(enabled);

		if (enabled) {
			// a fresh table supplies the default background colour
			JTable dummyTable = new JTable();
			tableInclusions.setBackground(dummyTable.getBackground());
		} else {
			// A disabled table takes the panel's background so it reads as inactive.
			tableInclusions.setBackground(this.getBackground());
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelExclusions = new JLabel();
		comboBoxExclusions = new JComboBox<>();
		panelList = new JPanel();
		panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		buttonLoadTsv = new JButton();
		scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableInclusions = new JTable();

		// Columns 1, 3 and 5 hold content with gaps at 2 and 4, and 5 grows; rows 1, 3 and 5 hold
		// content.
		setLayout(new FormLayout(
			"2*(default, $lcgap), default:grow",
			"2*(default, $lgap), default"));

		labelScope.setText(bundle.getString("IncludeItemsPanel.labelScope.text"));
		add(labelScope, CC.xy(1, 1));

		// Placeholder only; updateUi overwrites it with operation.scope.
		textFieldScope.setText("flag:audited has-production-set:0");
		add(textFieldScope, CC.xywh(3, 1, 3, 1));

		labelExclusions.setText(bundle.getString("IncludeItemsPanel.labelExclusions.text"));
		add(labelExclusions, CC.xy(1, 3));

		comboBoxExclusions.addActionListener(e -> comboBoxIncludeActionPerformed(e));
		add(comboBoxExclusions, CC.xy(3, 3));

		panelList.setBorder(null);
		panelList.setLayout(new FormLayout(
			"${growing-button}, $lcgap, default",
			"default, $lgap, default"));

		// Two 20dlu columns for the icon buttons, then a default-width column for the load button.
		panelButtons.setLayout(new FormLayout(
			"2*(20dlu, $lcgap), default",
			"default"));

		buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
		buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
		panelButtons.add(buttonAdd, CC.xy(1, 1));

		buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
		buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
		panelButtons.add(buttonRemove, CC.xy(3, 1));

		buttonLoadTsv.setText(bundle.getString("IncludeItemsPanel.buttonLoadTsv.text"));
		buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed(e));
		panelButtons.add(buttonLoadTsv, CC.xy(5, 1));

		panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

		panelTable.setBorder(new TitledBorder(""));
		panelTable.setForeground(new Color(240, 240, 240));
		panelTable.setLayout(new BorderLayout());

		// Placeholder model; the constructor replaces it with a CustomTableModel.
		tableInclusions.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null},
				{null, null},
			},
			new String[] {
				"Test1", null
			}
		));
		panelTable.add(tableInclusions, BorderLayout.CENTER);

		scrollPane.setViewportView(panelTable);

		panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));

		// The list panel spans columns 3 to 5 of row 5, lining up under the scope field.
		add(panelList, CC.xywh(3, 5, 3, 1));
	}
}
