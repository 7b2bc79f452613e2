/*
 * Edits a BrainspaceLoadItemsOperation through a Swing form. The constructor builds the widgets,
 * attaches listeners, then calls updateUi to copy the operation's fields into them. Every listener
 * handler follows one pattern: it acts only when the panel is not suspended, a designer form is
 * attached and the widget value differs from the stored field. It then copies the value into the
 * operation, sets modifiedSinceWorkflowSaved and asks the form to refresh its operation list.
 * Several checkbox handlers also enable or disable dependent widgets from the stored field, and
 * the profile combo box is filled from names NuixUtils returns for the operation's execution
 * context.
 */
package com.selmevik.workflow.ui.operations.brainspaceloaditems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

public class BrainspaceLoadItemsPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER =
			LogManagerUtils.getLogger(BrainspaceLoadItemsPanel.class);

	/**
	 * The operation being edited; handlers write straight into its public fields and updateUi
	 * reads them back, so the widgets and these fields are the only two copies of each setting.
	 */
	private BrainspaceLoadItemsOperation operation;

	/**
	 * Text and spinner listeners are attached only after initComponents, so the resource-bundle
	 * texts set there never reach the operation; updateUi then overwrites those texts with the
	 * stored values.
	 */
	public BrainspaceLoadItemsPanel(BrainspaceLoadItemsOperation operation) {
		this.operation = operation;
		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldProductionSetName, e -> textFieldProductionSetNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldMappingFile, e -> textFieldMappingFileChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e-> textFieldTagFailedItemsNameChanged());
		// The spinner also gets a change listener in initComponents, so one edit can reach
		// spinnerMaxFieldsLengthStateChanged twice; the handler's inequality check makes the
		// second call do nothing.
		spinnerMaxFieldsLength.addValueChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
		// Runs last, once every listener exists; the values it sets equal the stored fields, so
		// the handlers' inequality checks keep it from marking the operation modified.
		updateUi();
	}

	@Override
	public void updateUi() {

		// Reloads the profile list first, because the selection logic below searches the fresh
		// model.
		updateMetadataProfiles();
		textFieldTagFailedItemsName.setText(operation.failedItemTagName);
		textFieldScope.setText(operation.scope);
		textFieldProductionSetName.setText(operation.productionSetName);
		textFieldMappingFile.setText(operation.customMetadataMappingFile);
		checkBoxExportStandardMetadata.setSelected(operation.exportStandardMetadata);
		checkBoxOverwriteMetadataProfile.setSelected(operation.customMetadataProfileEnabled);

		// Check if current value exists in the list
		try {
			// Linear scan comparing string forms; if the stored profile is not among the names
			// returned for the current case, it is appended so the combo can still show and keep
			// it instead of switching to another profile.
			Boolean currentItemInList = false;

			for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
				if (operation.customMetadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
					currentItemInList = true;
					break;
				}
			}

			if (!currentItemInList) {
				LOGGER.warn("Profile " + operation.customMetadataProfile + " does not exist on " +
						"current system");
				comboBoxMetadataProfile.addItem(operation.customMetadataProfile);
			}
			comboBoxMetadataProfile.setSelectedItem(operation.customMetadataProfile);
		} catch (Exception e) {
			// Any failure here, such as a null stored profile name making equals throw, is only
			// logged and the rest of updateUi still runs.
			LOGGER.warn("Cannot set profile selection", e);
		}
		// Set again by checkBoxOverwriteMetadataProfileActionPerformed below; both read the same
		// stored flag.
		comboBoxMetadataProfile.setEnabled(operation.customMetadataProfileEnabled);
		checkBoxExportDocIdsFromProductionSet.setSelected(operation.exportDocIdsEnabled);
		checkBoxMaxTextSize.setSelected(operation.trimBodyTextEnabled);
		spinnerMaxFieldsLength.setValue(operation.trimBodyTextAt);
		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		// Called with a null event only to refresh enabled states: the checkboxes were just set to
		// the stored values, so each guard skips the write and only the setEnabled calls take
		// effect. These calls must follow the setSelected calls above.
		checkBoxMaxTextSizeActionPerformed(null);
		checkBoxOverwriteMetadataProfileActionPerformed(null);
		checkBoxExportDocIdsFromProductionSetActionPerformed(null);
		checkBoxTagFailedItemsActionPerformed(null);
		checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
	}

	/**
	 * Method to update list of metadata profiles
	 */
	public void updateMetadataProfiles() {
		try {
			// A new model is built instead of editing the current one, so a failure partway, for
			// example a null execution context throwing when its case field is read, leaves the
			// old list in place and is only logged.
			DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
			List<String> metadataProfilesNames = new ArrayList<>();
			ExecutionContext executionContext = operation.getExecutionContext();
			LOGGER.info("Execution context: " + executionContext);
			metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
			// Sorted before being copied into the model, which keeps insertion order.
			Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

			for (String metadataProfilesName : metadataProfilesNames) {
				comboBoxModel.addElement(metadataProfilesName);
			}
			comboBoxMetadataProfile.setModel(comboBoxModel);

		} catch (Exception e) {
			LOGGER.warn("Cannot update metadata profiles", e);
		}
	}

	/**
	 * No dependent widgets; only the stored flag and the list view change.
	 */
	private void checkBoxExportStandardMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.exportStandardMetadata != checkBoxExportStandardMetadata.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exportStandardMetadata = checkBoxExportStandardMetadata.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void spinnerMaxFieldsLengthStateChanged(ChangeEvent e) {
		try {
			// The spinner model holds Integer values; the guard compares this against
			// trimBodyTextAt, so an unchanged value does nothing.
			int spinnerValue = (Integer) spinnerMaxFieldsLength.getValue();
			if (!suspended && workflowDesignerForm != null && operation.trimBodyTextAt != spinnerValue) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.trimBodyTextAt = spinnerValue;
				workflowDesignerForm.updateOperationListView(operation);
			}
		} catch (NumberFormatException ex) {
			LOGGER.warn("Cannot convert user input " + spinnerMaxFieldsLength.getValue() + " to int", ex);
		}
	}

	/**
	 * Enablement follows operation.customMetadataProfileEnabled, not the checkbox, so while the
	 * panel is suspended or has no form the combo, mapping file field and its label keep matching
	 * the stored flag.
	 */
	private void checkBoxOverwriteMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.customMetadataProfileEnabled != checkBoxOverwriteMetadataProfile.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.customMetadataProfileEnabled = checkBoxOverwriteMetadataProfile.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		comboBoxMetadataProfile.setEnabled(operation.customMetadataProfileEnabled);
		textFieldMappingFile.setEnabled(operation.customMetadataProfileEnabled);
		labelCustomMetadataFieldsMappingFile.setEnabled(operation.customMetadataProfileEnabled);
	}

	/**
	 * Compares the selection's string form with the stored name; the entry updateUi appends for an
	 * unknown profile is itself that String, so selecting it stores the same name back.
	 */
	private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && !operation.customMetadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.customMetadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Only the production set name field depends on this flag.
	 */
	private void checkBoxExportDocIdsFromProductionSetActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.exportDocIdsEnabled != checkBoxExportDocIdsFromProductionSet.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.exportDocIdsEnabled = checkBoxExportDocIdsFromProductionSet.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		textFieldProductionSetName.setEnabled(operation.exportDocIdsEnabled);
	}

	/**
	 * The spinner and its units label are usable only while trimming is on; switching trimming off
	 * leaves trimBodyTextAt as it was.
	 */
	private void checkBoxMaxTextSizeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.trimBodyTextEnabled != checkBoxMaxTextSize.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.trimBodyTextEnabled = checkBoxMaxTextSize.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		spinnerMaxFieldsLength.setEnabled(operation.trimBodyTextEnabled);
		labelCharacters.setEnabled(operation.trimBodyTextEnabled);
	}

	/**
	 * Tagging gates the tag name field, the query label, the read-only query field and the untag
	 * option; untagSuccessfulItems itself is not cleared when tagging is switched off.
	 */
	private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
		labelQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
	}

	private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Called by the text listener attached in the constructor; each distinct text replaces
	 * failedItemTagName.
	 */
	void textFieldTagFailedItemsNameChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.failedItemTagName = textFieldTagFailedItemsName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * The suppression covers the raw JComboBox field that receives a generic JComboBox instance
	 * below.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		// Every visible text in this panel comes from this bundle under keys prefixed with
		// BrainspaceLoadItemsPanel.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

		labelScopeQuery = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxExportStandardMetadata = new JCheckBox();
		checkBoxOverwriteMetadataProfile = new JCheckBox();
		panelMetadataProfile = new JPanel();
		comboBoxMetadataProfile = new JComboBox<>();
		labelCustomMetadataFieldsMappingFile = new JLabel();
		textFieldMappingFile = new JTextPaneWithParameterHighlight();
		checkBoxExportDocIdsFromProductionSet = new JCheckBox();
		textFieldProductionSetName = new JTextPaneWithParameterHighlight();
		checkBoxMaxTextSize = new JCheckBox();
		panelMaxFieldsLength = new JPanel();
		spinnerMaxFieldsLength = new AutoCommitIntegerJSpinner();
		labelCharacters = new JLabel();
		checkBoxTagFailedItems = new JCheckBox();
		textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
		checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
		panelQuery3 = new JPanel();
		labelQueryFailedItems = new JLabel();
		textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, ${growing-button}, 3*($lcgap, default)",
			"7*(default, $lgap), 18dlu, $lgap, default, $lgap, default:grow, $lgap, default"));

		//---- labelScopeQuery ----
		labelScopeQuery.setText(bundle.getString("BrainspaceLoadItemsPanel.labelScopeQuery.text"));
		// The column spec expands to nine columns: 1 label, 2 gap, 3 growing field, then
		// gap/default pairs at 4-5, 6-7 and 8-9, so xywh(3, 1, 5, 1) spans columns 3 to 7. Content
		// rows are the odd rows 1 to 13, row 15 is a fixed 18dlu spacer, row 17 holds the query
		// panel, and row 19 grows to take spare height.
		add(labelScopeQuery, CC.xy(1, 1));
		add(textFieldScope, CC.xywh(3, 1, 5, 1));

		//---- checkBoxExportStandardMetadata ----
		checkBoxExportStandardMetadata.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxExportStandardMetadata.text"));
		checkBoxExportStandardMetadata.addActionListener(e -> checkBoxExportStandardMetadataActionPerformed(e));
		add(checkBoxExportStandardMetadata, CC.xy(1, 3));

		//---- checkBoxOverwriteMetadataProfile ----
		checkBoxOverwriteMetadataProfile.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxOverwriteMetadataProfile.text"));
		checkBoxOverwriteMetadataProfile.addActionListener(e -> checkBoxOverwriteMetadataProfileActionPerformed(e));
		add(checkBoxOverwriteMetadataProfile, CC.xy(1, 5));

		//======== panelMetadataProfile ========
		{
			// The combo sits left-aligned in a column at least 50dlu wide that takes spare width;
			// nothing is placed in the third column.
			panelMetadataProfile.setLayout(new FormLayout(
				"left:50dlu:grow, $lcgap, default",
				"default"));

			//---- comboBoxMetadataProfile ----
			comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
			panelMetadataProfile.add(comboBoxMetadataProfile, CC.xy(1, 1));
		}
		// Shares row 5 with the overwrite checkbox so the combo appears beside it.
		add(panelMetadataProfile, CC.xywh(3, 5, 5, 1));

		//---- labelCustomMetadataFieldsMappingFile ----
		labelCustomMetadataFieldsMappingFile.setText(bundle.getString("BrainspaceLoadItemsPanel.labelCustomMetadataFieldsMappingFile.text"));
		add(labelCustomMetadataFieldsMappingFile, CC.xy(1, 7));
		add(textFieldMappingFile, CC.xywh(3, 7, 5, 1));

		//---- checkBoxExportDocIdsFromProductionSet ----
		checkBoxExportDocIdsFromProductionSet.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxExportDocIdsFromProductionSet.text"));
		checkBoxExportDocIdsFromProductionSet.addActionListener(e -> checkBoxExportDocIdsFromProductionSetActionPerformed(e));
		add(checkBoxExportDocIdsFromProductionSet, CC.xy(1, 9));

		//---- textFieldProductionSetName ----
		textFieldProductionSetName.setText(bundle.getString("BrainspaceLoadItemsPanel.textFieldProductionSetName.text"));
		add(textFieldProductionSetName, CC.xywh(3, 9, 5, 1));

		//---- checkBoxMaxTextSize ----
		checkBoxMaxTextSize.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxMaxTextSize.text"));
		checkBoxMaxTextSize.addActionListener(e -> checkBoxMaxTextSizeActionPerformed(e));
		add(checkBoxMaxTextSize, CC.xy(1, 11));

		//======== panelMaxFieldsLength ========
		{
			panelMaxFieldsLength.setLayout(new FormLayout(
				"85dlu, $lcgap, default",
				"default"));

			//---- spinnerMaxFieldsLength ----
			spinnerMaxFieldsLength.setModel(new SpinnerNumberModel(1000000, 100, null, 1));
			// The model starts at 1000000 with minimum 100, no maximum and step 1; updateUi later
			// replaces the start value with trimBodyTextAt.
			spinnerMaxFieldsLength.addChangeListener(e -> spinnerMaxFieldsLengthStateChanged(e));
			panelMaxFieldsLength.add(spinnerMaxFieldsLength, CC.xy(1, 1));

			//---- labelCharacters ----
			labelCharacters.setText(bundle.getString("BrainspaceLoadItemsPanel.labelCharacters.text"));
			panelMaxFieldsLength.add(labelCharacters, CC.xy(3, 1));
		}
		add(panelMaxFieldsLength, CC.xywh(3, 11, 5, 1));

		//---- checkBoxTagFailedItems ----
		checkBoxTagFailedItems.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxTagFailedItems.text"));
		checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
		add(checkBoxTagFailedItems, CC.xy(1, 13));
		// The tag name takes only column 3, leaving column 7 of the same row for the untag
		// checkbox.
		add(textFieldTagFailedItemsName, CC.xy(3, 13));

		//---- checkBoxUntagItemsExportedSuccessfully ----
		checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("BrainspaceLoadItemsPanel.checkBoxUntagItemsExportedSuccessfully.text"));
		checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
		add(checkBoxUntagItemsExportedSuccessfully, CC.xy(7, 13));

		//======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, default",
				"default"));

			//---- labelQueryFailedItems ----
			labelQueryFailedItems.setText(bundle.getString("BrainspaceLoadItemsPanel.labelQueryFailedItems.text"));
			panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

			//---- textFieldQueryFailedItems ----
			textFieldQueryFailedItems.setText(bundle.getString("BrainspaceLoadItemsPanel.textFieldQueryFailedItems.text"));
			// Not editable and borderless, so it reads like a label while its text can still be
			// selected.
			textFieldQueryFailedItems.setEditable(false);
			textFieldQueryFailedItems.setBorder(null);
			// OR-ing Font.BOLD keeps any existing style bit: PLAIN (0) becomes BOLD (1), ITALIC
			// (2) becomes bold italic (3).
			textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
		}
		// Spans columns 1 to 7 on row 17, below the 18dlu spacer row.
		add(panelQuery3, CC.xywh(1, 17, 7, 1));
	}

	void textFieldMappingFileChanged() {
		// The path is stored as typed; nothing here checks that the file exists.
		if (!suspended && workflowDesignerForm != null && !operation.customMetadataMappingFile.equals(textFieldMappingFile.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.customMetadataMappingFile = textFieldMappingFile.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldScopeChanged() {
		// Scope query text is stored as typed, with the same guard as the other text fields.
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScope.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldProductionSetNameChanged() {
		// Reached only through typing; updateUi's setText matches the stored value, so it passes
		// the guard without effect.
		if (!suspended && workflowDesignerForm != null && !operation.productionSetName.equals(textFieldProductionSetName.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.productionSetName = textFieldProductionSetName.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private JLabel labelScopeQuery;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxExportStandardMetadata;
	private JCheckBox checkBoxOverwriteMetadataProfile;
	private JPanel panelMetadataProfile;
	/**
	 * Raw type, so updateUi can add the stored profile name with addItem and getSelectedItem
	 * returns a plain Object.
	 */
	private JComboBox comboBoxMetadataProfile;
	private JLabel labelCustomMetadataFieldsMappingFile;
	private JTextPaneWithParameterHighlight textFieldMappingFile;
	private JCheckBox checkBoxExportDocIdsFromProductionSet;
	private JTextPaneWithParameterHighlight textFieldProductionSetName;
	private JCheckBox checkBoxMaxTextSize;
	private JPanel panelMaxFieldsLength;
	/**
	 * AutoCommitIntegerJSpinner is also the type that provides addValueChangeListener, used in the
	 * constructor.
	 */
	private AutoCommitIntegerJSpinner spinnerMaxFieldsLength;
	private JLabel labelCharacters;
	private JCheckBox checkBoxTagFailedItems;
	private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
	private JCheckBox checkBoxUntagItemsExportedSuccessfully;
	private JPanel panelQuery3;
	private JLabel labelQueryFailedItems;
	/**
	 * Shows the bundle text bold and read-only; only its enabled state changes, through
	 * checkBoxTagFailedItemsActionPerformed.
	 */
	private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
