/*
 * Swing editor for one UseCaseOperation that shows its fields as controls and writes each user
 * change straight back into the operation. The constructor builds the widgets in initComponents,
 * fills the combo boxes from the enums, binds a two-column property table to
 * operation.elasticProperties, and then calls updateUi to copy the operation's values into the
 * controls. Each change handler skips its work while suspended is set or no workflowDesignerForm
 * is attached; otherwise it stores the value, sets modifiedSinceWorkflowSaved and refreshes the
 * designer's operation list. updateEnabled derives which controls are active or visible from
 * predefined, method and caseBackend, and runs again after a method change, a backend change or a
 * file load.
 */
package com.selmevik.workflow.ui.operations.usecase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.usecase.CaseBackend;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.joda.time.DateTimeZone;

public class UseCasePanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseCasePanel.class);

	/**
	 * Localized strings for dialog titles and table column headers come from this bundle, while
	 * initComponents reads widget captions from a separate ResourceBundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Edited in place: every handler assigns directly to the operation's public fields, so there
	 * is no separate apply step.
	 */
	private UseCaseOperation operation;
	/**
	 * Replaced by a new instance when properties are loaded from a file, so code must read this
	 * field each time rather than keep an earlier reference.
	 */
	private CustomTableModel tableModel;
	/**
	 * Kept in a field so that the model rebuilt after a file load gets the same localized headers
	 * as the first one.
	 */
	private List<String> columnsNames;
	/**
	 * One callback is shared by the initial model and any rebuilt model, so cell edits mark the
	 * workflow as modified and refresh the list view either way.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;

	/**
	 * Create the panel.
	 */
	public UseCasePanel(UseCaseOperation operation) {
		// Assigned before initComponents because the listeners registered there call handlers that
		// read operation; comboBoxMethodActionPerformed, for example, calls updateEnabled outside
		// its guard.
		this.operation = operation;

		// Creates and lays out every widget field; no code above this line can touch them.
		initComponents();
		DarkModeUtils.setComboboxColor(comboBoxTimeZone);

		// The combo items are the enum constants themselves, so the handlers compare the selection
		// to the operation's field by identity and cast it back to the enum type.
		comboBoxCaseType.setModel(new DefaultComboBoxModel<CaseType>(CaseType.values()));
		comboBoxCaseBackend.setModel(new DefaultComboBoxModel<CaseBackend>(CaseBackend.values()));
		comboBoxMethod.setModel(new DefaultComboBoxModel<Method>(Method.values()));

		// Routes text edits of the case location to textFieldCaseLocationChanged.
		JTextComponentChangeListener.addChangeListener(textFieldCaseLocation, e -> textFieldCaseLocationChanged());
		spinnerAttemptTimeout.addValueChangeListener(e -> spinnerAttemptTimeoutStateChanged(e));

		tableProperties.setRowSelectionAllowed(true);

		// Name and value headers for the two table columns, in display order.
		columnsNames = new ArrayList<>();
		columnsNames.add(iu.getString("General.NameColumn"));
		columnsNames.add(iu.getString("General.ValueColumn"));

		tableChangedCallback = () -> {
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};

		// The table model is built from the operation's own elasticProperties list, and
		// tableChangedCallback is passed in so that cell edits report back.
		tableModel = new CustomTableModel(columnsNames, operation.elasticProperties, tableChangedCallback);
		tableProperties.setModel(tableModel);

		// The header is added by hand because panelTable, not the JTable, is the scroll pane's
		// viewport view, so JScrollPane does not place the table header itself.
		panelTable.add(tableProperties.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableProperties, BorderLayout.CENTER);

		tableProperties.getColumnModel().getColumn(0).setMinWidth(50);
		tableProperties.getColumnModel().getColumn(0).setMinWidth(50);
		// The value column is given a much wider preferred width than the name column, so long
		// values have room.
		tableProperties.getColumnModel().getColumn(1).setPreferredWidth(500);

		// Keeps the Remove button's enabled state in step with whether any row is selected.
		tableProperties.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());

		// A standard JTable client property: a cell that is being edited is ended when the table
		// loses focus, so typing in a cell and then clicking elsewhere does not leave the edit
		// open.
		tableProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Copies the operation's current values into the freshly wired controls.
		updateUi();
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, so Remove is disabled exactly when no
	 * row is chosen.
	 */
	private void tableSelectionUpdated() {
		buttonRemove.setEnabled(tableProperties.getSelectedRow() >= 0);

		this.repaint();
		this.revalidate();
	}

	@Override
	public void updateUi() {
		textFieldCaseLocation.setText(operation.caseLocation);
		comboBoxCaseType.setSelectedItem(operation.caseType);
		comboBoxMethod.setSelectedItem(operation.method);
		comboBoxCaseBackend.setSelectedItem(operation.caseBackend);
		checkBoxMigrateIfRequired.setSelected(operation.migrateCaseIfRequired);
		checkBoxAttemptReopenIfLocked.setSelected(operation.attemptReopenIfLocked);
		Integer timeout = operation.attemptTimeout;
		spinnerAttemptTimeout.setValue(timeout);

		// DateTimeZone.forID throws for an id it does not recognize; the failure is only logged,
		// and the combo keeps whatever zone it already showed.
		try
		{
			comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
		}
		catch(Exception e)
		{
			LOGGER.warn("Cannot display timezone", e);
		}

		// Runs last so that enablement reflects the values just loaded, in particular method and
		// attemptReopenIfLocked.
		updateEnabled();
	}

	/**
	 * The equality check means programmatic setText calls, from updateUi or after browsing, find
	 * the operation already holding that text and change nothing.
	 */
	private void textFieldCaseLocationChanged() {
		if (!suspended && workflowDesignerForm != null
				&& !operation.caseLocation.equals(textFieldCaseLocation.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseLocation = textFieldCaseLocation.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * A negative value is not stored; instead the spinner is set to 0, and that setValue is itself
	 * a new change that comes back through this handler.
	 */
	private void spinnerAttemptTimeoutStateChanged(ChangeEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			int value = spinnerAttemptTimeout.getIntegerValue();
			if (operation.attemptTimeout != value) {
				if (value >= 0) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.attemptTimeout = value;
				} else {
					spinnerAttemptTimeout.setValue(0);
				}
			}
		}
	}

	/**
	 * Directory-only chooser for the case folder, opened in the CasesFolder option when that
	 * option is set. After approval it stores the path, shows it in the field and remembers the
	 * parent folder, so the next browse starts beside the last case.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(iu.getString("UseCasePanel.SelectCaseFolder"));

		String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);

		if (defaultEvidenceFolder != null) {
			fileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
		}

		if (fileChooser.showDialog(this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION) {
			operation.caseLocation = fileChooser.getSelectedFile().getAbsolutePath();
			textFieldCaseLocation.setText(operation.caseLocation);
			operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
			try {
				// Example: choosing C:\Cases\Alpha stores C:\Cases as CasesFolder. For a
				// filesystem root getParentFile returns null, and the resulting exception is
				// caught and logged.
				Options.getInstance().setTextOption(null, "CasesFolder",
						new File(operation.caseLocation).getParentFile().getAbsolutePath());
			} catch (Exception ex) {
				LOGGER.warn("Cannot get parent case location", ex);
			}
		}
	}

	/**
	 * Identity comparison works because both sides are constants of the same enum.
	 */
	private void comboBoxCaseTypeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.caseType != comboBoxCaseType.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseType = (CaseType) comboBoxCaseType.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void checkBoxMigrateIfRequiredActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.migrateCaseIfRequired != checkBoxMigrateIfRequired.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.migrateCaseIfRequired = checkBoxMigrateIfRequired.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Toggles the timeout spinner and its label directly rather than through updateEnabled,
	 * because the timeout only applies while reopen-if-locked is on.
	 */
	private void checkBoxReopenIfLockedActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			boolean isSelected = checkBoxAttemptReopenIfLocked.isSelected();
			if (operation.attemptReopenIfLocked != isSelected) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.attemptReopenIfLocked = isSelected;
				spinnerAttemptTimeout.setEnabled(isSelected);
				labelAttemptInterval.setEnabled(isSelected);
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * OPEN_CREATE counts as both create and open, so it enables the create-only and the open-only
	 * controls together. For example, OPEN with predefined true and reopen off enables the
	 * location, browse, time zone, method, migrate and reopen controls; it disables the timeout,
	 * case type and backend, and hides the Elastic panel.
	 */
	private void updateEnabled() {
		boolean isMethodCreate = (operation.method == Method.CREATE || operation.method == Method.OPEN_CREATE);
		boolean isMethodOpen = (operation.method == Method.OPEN || operation.method == Method.OPEN_CREATE);

		buttonBrowse.setEnabled(operation.predefined);
		comboBoxMethod.setEnabled(operation.predefined);
		labeMethod.setEnabled(operation.predefined);
		textFieldCaseLocation.setEnabled(operation.predefined);
		comboBoxTimeZone.setEnabled(operation.predefined);

		spinnerAttemptTimeout.setEnabled(operation.predefined && isMethodOpen && operation.attemptReopenIfLocked);
		labelAttemptInterval.setEnabled(operation.predefined && isMethodOpen && operation.attemptReopenIfLocked);
		comboBoxCaseType.setEnabled(operation.predefined && isMethodCreate);
		comboBoxCaseBackend.setEnabled(operation.predefined && isMethodCreate);
		checkBoxMigrateIfRequired.setEnabled(operation.predefined && isMethodOpen);
		checkBoxAttemptReopenIfLocked.setEnabled(operation.predefined && isMethodOpen);
		labelCaseLocation.setEnabled(operation.predefined);
		labelCaseType.setEnabled(operation.predefined && isMethodCreate);
		labelCaseBackend.setEnabled(operation.predefined && isMethodCreate);
		labelTimeZone.setEnabled(operation.predefined);
		// Visibility of the Elastic panel depends only on the backend and the method; predefined
		// affects whether it is enabled, not whether it is shown.
		panelElasticProperties.setVisible(operation.caseBackend == CaseBackend.ELASTIC && isMethodCreate);
		panelElasticProperties.setEnabled(operation.predefined);

		tableProperties.setEnabled(operation.predefined);
		panelButtons.setEnabled(operation.predefined);
		buttonAdd.setEnabled(operation.predefined);
		buttonRemove.setEnabled(operation.predefined);
		buttonLoadTsv.setEnabled(operation.predefined);

		// Renderers are installed again on every call because setModel rebuilds the column model,
		// which drops the renderers set on the old columns; loadElasticPropertiesFromFile relies
		// on this.
		tableProperties.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableProperties.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
	}

	/**
	 * updateEnabled runs even when the handler is suspended or the value is unchanged, so
	 * enablement always follows the current operation.method.
	 */
	private void comboBoxMethodActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.method != comboBoxMethod.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.method = (Method) comboBoxMethod.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		updateEnabled();
	}

	/**
	 * Only the zone's id string is stored in the operation; updateUi turns it back into a
	 * DateTimeZone with forID.
	 */
	private void comboBoxTimeZoneActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
			if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.timeZoneId = selectedTimeZone.getID();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Appends an empty name/value row and then refreshes the Remove button's state.
	 */
	private void buttonAddActionPerformed(ActionEvent e) {
		tableModel.appendRow(new String[] {"", ""});
		tableSelectionUpdated();
	}

	/**
	 * Passes the selected view row indices to the model; no row sorter is installed, so they are
	 * the same as the model indices.
	 */
	private void buttonRemoveActionPerformed(ActionEvent e) {
		tableModel.removeRows(tableProperties.getSelectedRows());
		tableSelectionUpdated();
	}

	/**
	 * Lets the user pick a properties file in one of several formats, starting in the last
	 * workflow folder and remembering the chosen file's folder for next time.
	 */
	private void buttonLoadCsvActionPerformed(ActionEvent e) {
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = null;

		filter = new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv");
		jFileChooser.setFileFilter(filter);

		filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
		jFileChooser.setFileFilter(filter);

		filter = new FileNameExtensionFilter(iu.getString("Formats.Json"), "json");
		jFileChooser.setFileFilter(filter);

		filter = new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv");
		jFileChooser.setFileFilter(filter);

		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
		int returnValue = jFileChooser.showOpenDialog(workflowDesignerForm);

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();

			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

			LOGGER.info("Selected " + f.getAbsoluteFile());
			// If loading throws IOException, the exception comes from FileUtils before anything is
			// assigned, so the operation, its modified flag and the table all stay as they were.
			try {
				loadElasticPropertiesFromFile(f);
				operation.modifiedSinceWorkflowSaved = true;
				workflowDesignerForm.updateOperationListView(operation);
				tableSelectionUpdated();
			} catch (IOException e1) {
				LOGGER.error("Cannot load searches from file", e1);
			}
		}

		// Refreshes the panel whether or not a file was chosen or loaded.
		this.repaint();
		this.revalidate();
	}

	/**
	 * Replaces the whole property list with the rows read from the file, without merging them with
	 * the existing rows. A new model is built with both columns editable, and the column widths
	 * and renderers are applied again because setModel recreates the columns.
	 */
	private void loadElasticPropertiesFromFile(File f) throws IOException {
		List<Object[]> elasticProperties = FileUtils.loadTwoColumnDetectFormat(f, "properties", "name", "value");
		List<Boolean> editable = new ArrayList<Boolean>();
		editable.add(true);
		editable.add(true);
		operation.elasticProperties = elasticProperties;
		tableModel = new CustomTableModel(columnsNames, operation.elasticProperties, tableChangedCallback, editable);
		tableProperties.setModel(tableModel);
		tableProperties.getColumnModel().getColumn(0).setMinWidth(50);
		tableProperties.getColumnModel().getColumn(1).setPreferredWidth(500);
		updateEnabled();
	}

	/**
	 * Re-evaluates enablement afterwards, so switching the backend to or from ELASTIC shows or
	 * hides the property panel at once.
	 */
	private void comboBoxCaseBackendActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& operation.caseBackend != comboBoxCaseBackend.getSelectedItem()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.caseBackend = (CaseBackend) comboBoxCaseBackend.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		updateEnabled();
	}

	/**
	 * Builds every widget and attaches its action listener. Labels go in column 1, inputs start in
	 * column 3 (at least 58dlu wide), column 5 grows, and the Browse button sits in column 7.
	 * Controls occupy the odd rows from 3 to 25.
	 */
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelCaseLocation = new JLabel();
		textFieldCaseLocation = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelTimeZone = new JLabel();
		comboBoxTimeZone = new TimeZoneComboBox();
		labeMethod = new JLabel();
		comboBoxMethod = new JComboBox();
		labelCaseType = new JLabel();
		comboBoxCaseType = new JComboBox();
		labelCaseBackend = new JLabel();
		comboBoxCaseBackend = new JComboBox();
		panelElasticProperties = new JPanel();
		panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		buttonLoadTsv = new JButton();
		scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableProperties = new JTable();
		checkBoxMigrateIfRequired = new JCheckBox();
		checkBoxAttemptReopenIfLocked = new JCheckBox();
		labelAttemptInterval = new JLabel();
		spinnerAttemptTimeout = new AutoCommitIntegerJSpinner();
		panelQuery2 = new JPanel();
		labelQuery2 = new JLabel();
		textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
		panelQuery3 = new JPanel();
		labelQuery3 = new JLabel();
		textFieldQuery3 = new JTextFieldAutoSelectAndCopy();
		panelQuery4 = new JPanel();
		labelQuery4 = new JLabel();
		textFieldQuery4 = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, [58dlu,default], $lcgap, default:grow, $lcgap, default",
			"default, $nlgap, 7*(default, $lgap), 18dlu, $lgap, default, $pgap, 5*(default, $lgap), default"));

		//---- labelCaseLocation ----
		labelCaseLocation.setText(bundle.getString("UseCasePanel.labelCaseLocation.text"));
		add(labelCaseLocation, CC.xy(1, 3));
		add(textFieldCaseLocation, CC.xywh(3, 3, 3, 1));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("UseCasePanel.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 3));

		//---- labelTimeZone ----
		labelTimeZone.setText(bundle.getString("UseCasePanel.labelTimeZone.text"));
		add(labelTimeZone, CC.xy(1, 5));

		//---- comboBoxTimeZone ----
		comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
		// The time zone combo spans columns 3 to 7, so it is as wide as the location field plus
		// the Browse button.
		add(comboBoxTimeZone, CC.xywh(3, 5, 5, 1));

		//---- labeMethod ----
		labeMethod.setText(bundle.getString("UseCasePanel.labeMethod.text"));
		add(labeMethod, CC.xy(1, 7));

		//---- comboBoxMethod ----
		comboBoxMethod.addActionListener(e -> comboBoxMethodActionPerformed(e));
		add(comboBoxMethod, CC.xy(3, 7));

		//---- labelCaseType ----
		labelCaseType.setText(bundle.getString("UseCasePanel.labelCaseType.text"));
		add(labelCaseType, CC.xy(1, 9));

		//---- comboBoxCaseType ----
		comboBoxCaseType.addActionListener(e -> comboBoxCaseTypeActionPerformed(e));
		add(comboBoxCaseType, CC.xy(3, 9));

		//---- labelCaseBackend ----
		labelCaseBackend.setText(bundle.getString("UseCasePanel.labelCaseBackend.text"));
		add(labelCaseBackend, CC.xy(1, 11));

		//---- comboBoxCaseBackend ----
		comboBoxCaseBackend.addActionListener(e -> comboBoxCaseBackendActionPerformed(e));
		add(comboBoxCaseBackend, CC.xy(3, 11));

		//======== panelElasticProperties ========
		{
			panelElasticProperties.setBorder(new TitledBorder(bundle.getString("UseCasePanel.panelElasticProperties.border")));
			panelElasticProperties.setLayout(new FormLayout(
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
				buttonLoadTsv.setText(bundle.getString("UseCasePanel.buttonLoadTsv.text"));
				buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
				panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
			}
			panelElasticProperties.add(panelButtons, CC.xywh(1, 1, 3, 1));

			//======== panelTable ========
			{
				// panelTable holds the table and its header; the constructor adds both again to
				// this BorderLayout.
				panelTable.setBorder(new TitledBorder(""));
				panelTable.setForeground(new Color(240, 240, 240));
				panelTable.setLayout(new BorderLayout());

				//---- tableProperties ----
				tableProperties.setModel(new DefaultTableModel(
					new Object[][] {
						{null, null},
						{null, null},
					},
					new String[] {
						"Test1", null
					}
				));
				panelTable.add(tableProperties, BorderLayout.CENTER);
			}
			// Because the panel rather than the table is the viewport view, the header has to be
			// added by hand in the constructor.
			scrollPane.setViewportView(panelTable);
			panelElasticProperties.add(scrollPane, CC.xywh(1, 3, 3, 1));
		}
		add(panelElasticProperties, CC.xywh(1, 13, 7, 1));

		//---- checkBoxMigrateIfRequired ----
		checkBoxMigrateIfRequired.setText(bundle.getString("UseCasePanel.checkBoxMigrateIfRequired.text"));
		checkBoxMigrateIfRequired.addActionListener(e -> checkBoxMigrateIfRequiredActionPerformed(e));
		add(checkBoxMigrateIfRequired, CC.xywh(1, 15, 3, 1));

		//---- checkBoxAttemptReopenIfLocked ----
		checkBoxAttemptReopenIfLocked.setText(bundle.getString("UseCasePanel.checkBoxAttemptReopenIfLocked.text"));
		checkBoxAttemptReopenIfLocked.addActionListener(e -> checkBoxReopenIfLockedActionPerformed(e));
		// Row 17 is the fixed 18dlu row of the layout, placed after seven default rows with their
		// gaps.
		add(checkBoxAttemptReopenIfLocked, CC.xywh(1, 17, 3, 1));

		//---- labelAttemptInterval ----
		labelAttemptInterval.setText(bundle.getString("UseCasePanel.labelAttemptInterval.text"));
		add(labelAttemptInterval, CC.xy(1, 19));

		//---- spinnerAttemptTimeout ----
		spinnerAttemptTimeout.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
		spinnerAttemptTimeout.addChangeListener(e -> spinnerAttemptTimeoutStateChanged(e));
		add(spinnerAttemptTimeout, CC.xy(3, 19));

		//======== panelQuery2 ========
		{
			panelQuery2.setLayout(new FormLayout(
				"default, $lcgap, default:grow",
				"default"));

			//---- labelQuery2 ----
			labelQuery2.setText(bundle.getString("UseCasePanel.labelQuery2.text"));
			panelQuery2.add(labelQuery2, CC.xy(1, 1));

			//---- textFieldQuery2 ----
			textFieldQuery2.setText("{case_folder}");
			textFieldQuery2.setEditable(false);
			textFieldQuery2.setBorder(null);
			textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
			panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
		}
		// Row 21 follows the paragraph gap in row 20, which sets the three placeholder rows apart
		// from the form above.
		add(panelQuery2, CC.xywh(1, 21, 7, 1));

		//======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
				"default, $lcgap, default:grow",
				"default"));

			//---- labelQuery3 ----
			labelQuery3.setText(bundle.getString("UseCasePanel.labelQuery3.text"));
			panelQuery3.add(labelQuery3, CC.xy(1, 1));

			//---- textFieldQuery3 ----
			textFieldQuery3.setText("{previous_case_folder}");
			textFieldQuery3.setEditable(false);
			textFieldQuery3.setBorder(null);
			textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
		}
		add(panelQuery3, CC.xywh(1, 23, 7, 1));

		//======== panelQuery4 ========
		{
			panelQuery4.setLayout(new FormLayout(
				"default, $lcgap, default:grow",
				"default"));

			//---- labelQuery4 ----
			labelQuery4.setText(bundle.getString("UseCasePanel.labelQuery4.text"));
			panelQuery4.add(labelQuery4, CC.xy(1, 1));

			//---- textFieldQuery4 ----
			textFieldQuery4.setText("{first_case_folder}");
			textFieldQuery4.setEditable(false);
			textFieldQuery4.setBorder(null);
			textFieldQuery4.setFont(textFieldQuery4.getFont().deriveFont(textFieldQuery4.getFont().getStyle() | Font.BOLD));
			panelQuery4.add(textFieldQuery4, CC.xy(3, 1));
		}
		add(panelQuery4, CC.xywh(1, 25, 7, 1));
	}

	/**
	 * Every widget field below is assigned only in initComponents and stays null until that method
	 * has run.
	 */
	private JLabel labelCaseLocation;
	private JTextPaneWithParameterHighlight textFieldCaseLocation;
	private JButton buttonBrowse;
	private JLabel labelTimeZone;
	private TimeZoneComboBox comboBoxTimeZone;
	private JLabel labeMethod;
	private JComboBox comboBoxMethod;
	private JLabel labelCaseType;
	private JComboBox comboBoxCaseType;
	private JLabel labelCaseBackend;
	private JComboBox comboBoxCaseBackend;
	private JPanel panelElasticProperties;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableProperties;
	private JCheckBox checkBoxMigrateIfRequired;
	private JCheckBox checkBoxAttemptReopenIfLocked;
	private JLabel labelAttemptInterval;
	private AutoCommitIntegerJSpinner spinnerAttemptTimeout;
	private JPanel panelQuery2;
	private JLabel labelQuery2;
	private JTextFieldAutoSelectAndCopy textFieldQuery2;
	private JPanel panelQuery3;
	private JLabel labelQuery3;
	private JTextFieldAutoSelectAndCopy textFieldQuery3;
	private JPanel panelQuery4;
	private JLabel labelQuery4;
	private JTextFieldAutoSelectAndCopy textFieldQuery4;
}
