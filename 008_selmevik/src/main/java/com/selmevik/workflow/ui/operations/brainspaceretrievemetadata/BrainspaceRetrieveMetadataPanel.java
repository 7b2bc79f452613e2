/*
 * Edits the settings of a BrainspaceRetrieveMetadataOperation in a Swing form. updateUi copies
 * each setting from the operation into a widget, and each change handler writes the widget's value
 * back. A handler writes only when the panel is not suspended, has a workflowDesignerForm, and the
 * widget differs from the operation field; it then sets the field, flags
 * modifiedSinceWorkflowSaved and asks the designer form to refresh its list view. Dependent
 * controls (notebook type and identifier, tag name, tag prefix, the field table and its buttons)
 * are enabled from the operation's flags, not from the widgets. The field-name table is a
 * CustomTableModel over operation.brainspaceFields, whose callback does the same flag-and-refresh.
 */
package com.selmevik.workflow.ui.operations.brainspaceretrievemetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.BrainspaceRetrieveMetadataOperation;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class BrainspaceRetrieveMetadataPanel extends OperationEditorPanel
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceRetrieveMetadataPanel.class);

	/**
	 * Source of the table's column header text, from the "WorkflowText" bundle; it is separate
	 * from the "WorkflowUiText" bundle read in initComponents.
	 */
	private InternationalizationUtils iu;

	private BrainspaceRetrieveMetadataOperation operation;
	/**
	 * Holds a single header, so the fields table has one column; it is built once in the
	 * constructor and reused by every model that setFieldsList creates.
	 */
	private List<String> fieldsColumnNames;

	/**
	 * Model currently shown in tableFields; setFieldsList replaces it, and the add and remove
	 * buttons change rows through it.
	 */
	private CustomTableModel fieldsTableModel;
	/**
	 * Shared by every model setFieldsList builds, so edits made inside the table mark the
	 * operation modified and refresh the designer list, like the other controls do.
	 */
	private CustomTableModel.TableChangedCallback fieldsTableChangedCallback;
	/**
	 * Set once in the constructor from the REVIEW_ADVANCED module; when it is false, updateUi
	 * shows the license edition notice.
	 */
	private boolean advancedReviewLicensed = false;

	/**
	 * initComponents must run first, because every listener below is attached to a component it
	 * creates. The combo model, column names, callback and license flag must also exist before the
	 * final updateUi call reads them.
	 */
	public BrainspaceRetrieveMetadataPanel(BrainspaceRetrieveMetadataOperation operation)
	{
		iu = InternationalizationUtils.getInstance("WorkflowText");
		this.operation = operation;
		initComponents();
		JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldBrainspaceNotebook, (e) -> textFieldBrainspaceNotebookChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagMatchingItemsName, (e) -> textFieldTagMatchingItemsNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, (e) -> textFieldTagPrefixChanged());

		tableFields.setRowSelectionAllowed(true);

		fieldsColumnNames = new ArrayList<>();
		fieldsColumnNames.add(iu.getString("General.FieldNameColumn"));

		// The lambda reads workflowDesignerForm when a table edit happens, not when the lambda is
		// created, so it uses whichever form is set by then.
		fieldsTableChangedCallback = () -> {
			this.operation.modifiedSinceWorkflowSaved = true;
			workflowDesignerForm.updateOperationListView(operation);
		};

		// Setting the enum model before updateUi lets setSelectedItem there find
		// operation.notebookIdentifierType among the listed values.
		comboBoxBrainspaceNotebookType.setModel(new DefaultComboBoxModel<>(BrainspaceIdentifierType.values()));

		advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

		// The Remove button's enabled state follows the table selection through this listener.
		tableFields.getSelectionModel().addListSelectionListener(e -> tableFieldsSelectionUpdated());
		updateUi();
	}

	/**
	 * Loads every operation setting into its widget and rebuilds the fields table. It then calls
	 * four action handlers with a null event so they apply the enable states from the operation.
	 * Those handlers, and the text listeners fired by setText, compare against the operation
	 * before writing, so loading values that already match leaves the operation unchanged.
	 */
	@Override
	public void updateUi()
	{
		textFieldScope.setText(operation.scope);
		radioButtonBrainspaceAllItems.setSelected(operation.brainspaceScopeType.equals(BrainspaceScopeType.ALL_ITEMS));
		radioButtonBrainspaceNoteBook.setSelected(operation.brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK));
		comboBoxBrainspaceNotebookType.setSelectedItem(operation.notebookIdentifierType);
		textFieldBrainspaceNotebook.setText(operation.notebookIdentifier);
		checkBoxTagMatchedItems.setSelected(operation.tagMatchingItems);
		textFieldTagMatchingItemsName.setText(operation.matchingItemsTagName);
		checkBoxRetrieveBrainspaceTags.setSelected(operation.retrieveBrainspaceTags);
		textFieldTagPrefix.setText(operation.retrieveBrainspaceTagsAddPrefixName);
		checkBoxRetrieveBrainspaceFields.setSelected(operation.retrieveBrainspaceFields);
		checkBoxRetrieveBrainspaceClassifierFields.setSelected(operation.retrieveBrainspaceClassifierScores);

		setFieldsList(operation.brainspaceFields);
		// The table sits in a plain panel that is the scroll pane's view, so JScrollPane does not
		// place the header itself; it is put in panelTable's north slot instead.
		panelTable.add(tableFields.getTableHeader(), BorderLayout.NORTH);
		panelTable.add(tableFields, BorderLayout.CENTER);
		// Column 0 is the only column, the field name, given a minimum of 100 and a preferred
		// width of 200 pixels.
		tableFields.getColumnModel().getColumn(0).setMinWidth(100);
		tableFields.getColumnModel().getColumn(0).setPreferredWidth(200);
		updateFieldsListSelection();

		// A null event is acceptable here because none of these handlers reads its event argument.
		radioButtonBrainspaceScopeActionPerformed(null);
		checkBoxTagMatchedItemsActionPerformed(null);
		checkBoxRetrieveBrainspaceTagsActionPerformed(null);
		checkBoxRetrieveBrainspaceFieldsActionPerformed(null);

		// The license notice is shown only when the advanced review module is not licensed.
		panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
	}

	/**
	 * Add and the table follow operation.retrieveBrainspaceFields directly. Remove is then
	 * recomputed because it also needs a selected row.
	 */
	void updateFieldsListSelection()
	{
		panelTable.setEnabled(operation.retrieveBrainspaceFields);
		buttonAdd.setEnabled(operation.retrieveBrainspaceFields);
		tableFields.setEnabled(operation.retrieveBrainspaceFields);

		tableFieldsSelectionUpdated();
	}

	/**
	 * The operation and the new model receive the same list reference. A new model is built on
	 * each call, which also drops the earlier model's callback link to the old list.
	 */
	void setFieldsList(List<Object[]> passwordList)
	{
		operation.brainspaceFields = passwordList;
		fieldsTableModel = new CustomTableModel(fieldsColumnNames, passwordList, fieldsTableChangedCallback);
		tableFields.setModel(fieldsTableModel);
	}

	/**
	 * Adds one row holding an empty string, for the user to type a field name into.
	 */
	private void buttonAddActionPerformed(ActionEvent e)
	{
		fieldsTableModel.appendRow(new String[] {""});
		tableFieldsSelectionUpdated();
	}

	/**
	 * Removes every selected row, then updates Remove for whatever selection is left.
	 */
	private void buttonRemoveActionPerformed(ActionEvent e)
	{
		fieldsTableModel.removeRows(tableFields.getSelectedRows());
		tableFieldsSelectionUpdated();
	}

	private void tableFieldsSelectionUpdated()
	{
		// getSelectedRow returns -1 when no row is selected, so Remove stays disabled until a
		// row is selected and field retrieval is on.
		buttonRemove.setEnabled((tableFields.getSelectedRow() >= 0) && operation.retrieveBrainspaceFields);
		// Repaint and revalidate so the button state and any change in row count show at once.
		repaint();
		revalidate();
	}

	/**
	 * Both radio buttons share this handler. The test compares "operation is ALL_ITEMS" with "All
	 * items is selected", which differ only after the user moved the selection. For example, with
	 * the operation at ALL_ITEMS (true), clicking Notebook leaves All items unselected (false), so
	 * the scope becomes NOTEBOOK. updateBrainspaceScope runs in every case, including updateUi's
	 * null-event call.
	 */
	private void radioButtonBrainspaceScopeActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null
				&& operation.brainspaceScopeType.equals(BrainspaceScopeType.ALL_ITEMS) != radioButtonBrainspaceAllItems.isSelected())
		{
			operation.modifiedSinceWorkflowSaved = true;
			if (radioButtonBrainspaceAllItems.isSelected())
				operation.brainspaceScopeType = BrainspaceScopeType.ALL_ITEMS;
			else
				operation.brainspaceScopeType = BrainspaceScopeType.NOTEBOOK;
			workflowDesignerForm.updateOperationListView(operation);
		}
		updateBrainspaceScope();
	}

	/**
	 * The notebook type and identifier are editable only with NOTEBOOK scope; under ALL_ITEMS they
	 * are disabled but keep their values in the operation.
	 */
	private void updateBrainspaceScope()
	{
		comboBoxBrainspaceNotebookType.setEnabled(operation.brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK));
		textFieldBrainspaceNotebook.setEnabled(operation.brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK));
	}

	/**
	 * Runs on each edit through the listener attached in the constructor; the equals check keeps
	 * matching text from flagging the workflow as modified.
	 */
	private void textFieldScopeChanged()
	{
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText()))
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same pattern as the scope field, writing operation.notebookIdentifier; the field is editable
	 * only while the scope is NOTEBOOK.
	 */
	private void textFieldBrainspaceNotebookChanged()
	{
		if (!suspended && workflowDesignerForm != null && !operation.notebookIdentifier.equals(textFieldBrainspaceNotebook.getText()))
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.notebookIdentifier = textFieldBrainspaceNotebook.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same pattern, writing operation.matchingItemsTagName; the field is enabled only while tag
	 * matching is checked.
	 */
	private void textFieldTagMatchingItemsNameChanged()
	{
		if (!suspended && workflowDesignerForm != null && !operation.matchingItemsTagName.equals(textFieldTagMatchingItemsName.getText()))
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.matchingItemsTagName = textFieldTagMatchingItemsName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same pattern, writing operation.retrieveBrainspaceTagsAddPrefixName; the field is enabled
	 * only while tag retrieval is checked.
	 */
	private void textFieldTagPrefixChanged()
	{
		if (!suspended && workflowDesignerForm != null && !operation.retrieveBrainspaceTagsAddPrefixName.equals(textFieldTagPrefix.getText()))
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.retrieveBrainspaceTagsAddPrefixName = textFieldTagPrefix.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Uses reference comparison, which works because each enum constant has a single instance. The
	 * cast is needed because the combo is declared with a raw type.
	 */
	private void comboBoxBrainspaceNotebookTypeActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null && operation.notebookIdentifierType != comboBoxBrainspaceNotebookType.getSelectedItem())
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.notebookIdentifierType = (BrainspaceIdentifierType) comboBoxBrainspaceNotebookType.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * After any write, the tag name label and field follow operation.tagMatchingItems, so they
	 * stay disabled while tagging is off. This enabling step also runs on updateUi's null-event
	 * call.
	 */
	private void checkBoxTagMatchedItemsActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null && operation.tagMatchingItems != checkBoxTagMatchedItems.isSelected())
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagMatchingItems = checkBoxTagMatchedItems.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}

		labelMatchingItemsTagName.setEnabled(operation.tagMatchingItems);
		textFieldTagMatchingItemsName.setEnabled(operation.tagMatchingItems);
	}

	/**
	 * Same as the tag-matching handler, but the prefix label and field follow
	 * operation.retrieveBrainspaceTags.
	 */
	private void checkBoxRetrieveBrainspaceTagsActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null && operation.retrieveBrainspaceTags != checkBoxRetrieveBrainspaceTags.isSelected())
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.retrieveBrainspaceTags = checkBoxRetrieveBrainspaceTags.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}

		labelTagPrefix.setEnabled(operation.retrieveBrainspaceTags);
		textFieldTagPrefix.setEnabled(operation.retrieveBrainspaceTags);
	}

	/**
	 * Ends with updateFieldsListSelection so the table, Add and Remove follow the new flag,
	 * whether the value changed or not.
	 */
	private void checkBoxRetrieveBrainspaceFieldsActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null && operation.retrieveBrainspaceFields != checkBoxRetrieveBrainspaceFields.isSelected())
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.retrieveBrainspaceFields = checkBoxRetrieveBrainspaceFields.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		updateFieldsListSelection();
	}

	/**
	 * Has no dependent controls, so unlike the other check box handlers it only writes the value
	 * back.
	 */
	private void checkBoxRetrieveBrainspaceClassifierFieldsActionPerformed(ActionEvent e)
	{
		if (!suspended && workflowDesignerForm != null
				&& operation.retrieveBrainspaceClassifierScores != checkBoxRetrieveBrainspaceClassifierFields.isSelected())
		{
			operation.modifiedSinceWorkflowSaved = true;
			operation.retrieveBrainspaceClassifierScores = checkBoxRetrieveBrainspaceClassifierFields.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Opens the editions page through UrlUtils; the button sits inside the license notice, which
	 * is shown only without the advanced review license.
	 */
	private void buttonLicenseEditionsActionPerformed(ActionEvent e)
	{
		UrlUtils.showUrl("https://vendor.example/editions");
	}

	/**
	 * Creates and lays out all widgets with JGoodies FormLayout, taking their texts from the
	 * "internationalization.WorkflowUiText" bundle. Action listeners are attached here, but the
	 * text pane change listeners are added later in the constructor.
	 */
	private void initComponents()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		labelMatch = new JLabel();
		radioButtonBrainspaceAllItems = new JRadioButton();
		radioButtonBrainspaceNoteBook = new JRadioButton();
		comboBoxBrainspaceNotebookType = new JComboBox();
		textFieldBrainspaceNotebook = new JTextPaneWithParameterHighlight();
		checkBoxTagMatchedItems = new JCheckBox();
		labelMatchingItemsTagName = new JLabel();
		textFieldTagMatchingItemsName = new JTextPaneWithParameterHighlight();
		checkBoxRetrieveBrainspaceTags = new JCheckBox();
		labelTagPrefix = new JLabel();
		textFieldTagPrefix = new JTextPaneWithParameterHighlight();
		checkBoxRetrieveBrainspaceClassifierFields = new JCheckBox();
		checkBoxRetrieveBrainspaceFields = new JCheckBox();
		panelSortFields = new JPanel();
		panelButtons = new JPanel();
		buttonAdd = new JButton();
		buttonRemove = new JButton();
		scrollPane = new JScrollPane();
		panelTable = new JPanel();
		tableFields = new JTable();

		//======== this ========
		setLayout(new FormLayout(
			"3*(default, $lcgap), default:grow, $lcgap, default",
			"7*(default, $lgap), top:default, $lgap, default"));

		//======== panelLicenseEditionInfo ========
		{
			panelLicenseEditionInfo.setLayout(new FormLayout(
				"default, $lcgap, 20dlu",
				"default"));

			//---- labelPremiumLicenseInfo ----
			labelPremiumLicenseInfo.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.labelPremiumLicenseInfo.text"));
			panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

			//---- buttonLicenseEditions ----
			buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
			buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
			panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
		}
		// The license notice spans all seven layout columns of the first row.
		add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

		//---- labelScope ----
		labelScope.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.labelScope.text_2"));
		add(labelScope, CC.xy(1, 3));

		//---- textFieldScope ----
		textFieldScope.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.textFieldScope.text_2"));
		// The scope pane spans columns 3 through 7, across the notebook type and identifier
		// columns below it.
		add(textFieldScope, CC.xywh(3, 3, 5, 1));

		//---- labelMatch ----
		labelMatch.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.labelMatch.text_2"));
		add(labelMatch, CC.xy(1, 5));

		//---- radioButtonBrainspaceAllItems ----
		radioButtonBrainspaceAllItems.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.radioButtonBrainspaceAllItems.text_2"));
		radioButtonBrainspaceAllItems.addActionListener(e -> radioButtonBrainspaceScopeActionPerformed(e));
		add(radioButtonBrainspaceAllItems, CC.xy(3, 5));

		//---- radioButtonBrainspaceNoteBook ----
		radioButtonBrainspaceNoteBook.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.radioButtonBrainspaceNoteBook.text_2"));
		radioButtonBrainspaceNoteBook.addActionListener(e -> radioButtonBrainspaceScopeActionPerformed(e));
		add(radioButtonBrainspaceNoteBook, CC.xy(3, 7));

		//---- comboBoxBrainspaceNotebookType ----
		comboBoxBrainspaceNotebookType.addActionListener(e -> comboBoxBrainspaceNotebookTypeActionPerformed(e));
		add(comboBoxBrainspaceNotebookType, CC.xy(5, 7));
		// The notebook identifier pane has no label of its own; it sits beside the type combo on
		// the Notebook row.
		add(textFieldBrainspaceNotebook, CC.xy(7, 7));

		//---- checkBoxTagMatchedItems ----
		checkBoxTagMatchedItems.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.checkBoxTagMatchedItems.text_2"));
		checkBoxTagMatchedItems.addActionListener(e -> checkBoxTagMatchedItemsActionPerformed(e));
		add(checkBoxTagMatchedItems, CC.xy(1, 9));

		//---- labelMatchingItemsTagName ----
		labelMatchingItemsTagName.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.labelMatchingItemsTagName.text_2"));
		add(labelMatchingItemsTagName, CC.xy(3, 9));
		add(textFieldTagMatchingItemsName, CC.xywh(5, 9, 3, 1));

		//---- checkBoxRetrieveBrainspaceTags ----
		checkBoxRetrieveBrainspaceTags.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.checkBoxRetrieveBrainspaceTags.text_2"));
		checkBoxRetrieveBrainspaceTags.addActionListener(e -> checkBoxRetrieveBrainspaceTagsActionPerformed(e));
		add(checkBoxRetrieveBrainspaceTags, CC.xy(1, 11));

		//---- labelTagPrefix ----
		labelTagPrefix.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.labelTagPrefix.text_2"));
		add(labelTagPrefix, CC.xy(3, 11));
		add(textFieldTagPrefix, CC.xywh(5, 11, 3, 1));

		//---- checkBoxRetrieveBrainspaceClassifierFields ----
		checkBoxRetrieveBrainspaceClassifierFields.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.checkBoxRetrieveBrainspaceClassifierFields.text"));
		checkBoxRetrieveBrainspaceClassifierFields.addActionListener(e -> checkBoxRetrieveBrainspaceClassifierFieldsActionPerformed(e));
		// The classifier scores check box spans five columns, while the fields check box below it
		// takes only column 1, leaving room for the field list panel.
		add(checkBoxRetrieveBrainspaceClassifierFields, CC.xywh(1, 13, 5, 1));

		//---- checkBoxRetrieveBrainspaceFields ----
		checkBoxRetrieveBrainspaceFields.setText(bundle.getString("BrainspaceRetrieveMetadataPanel.checkBoxRetrieveBrainspaceFields.text_2"));
		checkBoxRetrieveBrainspaceFields.addActionListener(e -> checkBoxRetrieveBrainspaceFieldsActionPerformed(e));
		add(checkBoxRetrieveBrainspaceFields, CC.xy(1, 15));

		//======== panelSortFields ========
		{
			panelSortFields.setBorder(new TitledBorder(bundle.getString("BrainspaceRetrieveMetadataPanel.panelSortFields.border_2")));
			panelSortFields.setLayout(new FormLayout(
				"${growing-button}",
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
			}
			panelSortFields.add(panelButtons, CC.xy(1, 1));

			//======== panelTable ========
			{
				panelTable.setBorder(new TitledBorder(bundle.getString("BrainspaceRetrieveMetadataPanel.panelTable.border")));
				// BorderLayout lets updateUi put the header north and the table in the center.
				panelTable.setForeground(new Color(240, 240, 240));
				panelTable.setLayout(new BorderLayout());

				//---- tableFields ----
				tableFields.setModel(new DefaultTableModel(
					new Object[][] {
						{null, null},
						{null, null},
					},
					new String[] {
						"Test1", null
					}
				));
				// The two-row model set above is replaced when updateUi calls setFieldsList.
				panelTable.add(tableFields, BorderLayout.CENTER);
			}
			// panelTable, not the table, is the scroll pane's view, which is why updateUi adds the
			// header to panelTable explicitly.
			scrollPane.setViewportView(panelTable);
			panelSortFields.add(scrollPane, CC.xy(1, 3));
		}
		add(panelSortFields, CC.xywh(3, 15, 5, 1));

		//---- buttonGroupBrainspaceScope ----
		ButtonGroup buttonGroupBrainspaceScope = new ButtonGroup();
		// Grouping makes the two scope radios mutually exclusive, which the scope handler relies
		// on when it reads the scope from the All items button alone.
		buttonGroupBrainspaceScope.add(radioButtonBrainspaceAllItems);
		buttonGroupBrainspaceScope.add(radioButtonBrainspaceNoteBook);
	}

	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JLabel labelMatch;
	private JRadioButton radioButtonBrainspaceAllItems;
	private JRadioButton radioButtonBrainspaceNoteBook;
	/**
	 * Declared with a raw type; it holds BrainspaceIdentifierType values from the model set in the
	 * constructor.
	 */
	private JComboBox comboBoxBrainspaceNotebookType;
	private JTextPaneWithParameterHighlight textFieldBrainspaceNotebook;
	private JCheckBox checkBoxTagMatchedItems;
	private JLabel labelMatchingItemsTagName;
	private JTextPaneWithParameterHighlight textFieldTagMatchingItemsName;
	private JCheckBox checkBoxRetrieveBrainspaceTags;
	private JLabel labelTagPrefix;
	private JTextPaneWithParameterHighlight textFieldTagPrefix;
	private JCheckBox checkBoxRetrieveBrainspaceClassifierFields;
	private JCheckBox checkBoxRetrieveBrainspaceFields;
	private JPanel panelSortFields;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JScrollPane scrollPane;
	/**
	 * Plain panel that holds the table and its header and serves as the scroll pane's view.
	 */
	private JPanel panelTable;
	private JTable tableFields;
}
