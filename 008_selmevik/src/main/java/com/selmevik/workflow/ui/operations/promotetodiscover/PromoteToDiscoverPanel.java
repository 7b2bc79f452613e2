/*
 * A Swing form that shows and edits the settings of one PromoteToDiscoverOperation in place. The
 * constructor builds the widgets, fills the enum combo boxes, attaches text-change listeners and
 * then calls updateUi, which copies every operation field into its widget. Each widget handler
 * does nothing unless the inherited suspended flag is clear and a workflowDesignerForm is
 * attached. When it runs, it compares the widget with the matching operation field; only on a
 * difference does it write the field, set modifiedSinceWorkflowSaved and ask the designer form to
 * refresh its operation list. Metadata profile names come from the current case through NuixUtils;
 * a saved profile that is not found is appended so it can still be selected.
 */
package com.selmevik.workflow.ui.operations.promotetodiscover;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * Promote to Discover operation editor form
 *
 */
public class PromoteToDiscoverPanel extends OperationEditorPanel{
	/**
	 * Shared class-level logger, used only for warnings and for the execution-context info line.
	 */
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverPanel.class);
	/**
	 * Text lookup from the "WorkflowText" bundle. In this class it supplies only the folder
	 * chooser's title and button label; every other caption is a literal set in initComponents.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * The operation being edited. The handlers write its public fields directly, so the panel and
	 * the operation share one copy of the settings and there is no separate apply step.
	 */
	private PromoteToDiscoverOperation operation;

	/**
	 * The order of steps matters. initComponents must run first because every widget field is null
	 * until then. The enum models are set before updateUi so the combo boxes already hold the
	 * constants that updateUi selects.
	 */
	public PromoteToDiscoverPanel(PromoteToDiscoverOperation operation) {
		this.operation = operation;
		initComponents();
		comboBoxDocIdType.setModel(new DefaultComboBoxModel<>(DocumentIdType.values()));
		comboBoxMailType.setModel(new DefaultComboBoxModel<>(MailType.values()));
		comboBoxExportScheme.setModel(new DefaultComboBoxModel<>(ExportScheme.values()));
		// The text listeners are added only after initComponents has set the placeholder default
		// texts, so those defaults never reach the handlers or the operation.
		JTextComponentChangeListener.addChangeListener(textFieldProductionSetName, e -> textFieldProductionSetNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldLevel, e -> textFieldLevelChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());
		// Enable setting formatted fields (spinner value) as soon as it is changed (without focus change)
		JComponent comp = spinnerSplit.getEditor();
		// The spinner's default editor keeps its JFormattedTextField as child 0. The cast relies
		// on that layout.
		JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
		DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
		// Committing on every valid edit makes the spinner fire its ChangeEvent on each keystroke.
		// spinnerSplitStateChanged then updates the operation at once, without waiting for a focus
		// change or Enter.
		formatter.setCommitsOnValidEdit(true);
		// The same change is made for the documents-per-level spinner, reusing the two local
		// variables.
		comp = spinnerDocsPerLevel.getEditor();
		field = (JFormattedTextField) comp.getComponent(0);
		formatter = (DefaultFormatter) field.getFormatter();
		formatter.setCommitsOnValidEdit(true);

		// Copies the operation's current values into the freshly built widgets and loads the
		// metadata profile list.
		updateUi();
	}
	
	/** Update combo box with metadata profile names */
	public void updateMetadataProfiles() {
		// Any failure here, such as a missing execution context or a failed case lookup, is
		// logged. The combo box then keeps whatever model it had before, because setModel is the
		// last step.
		try {
			DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
			// Fill metadata profile list
			List<String> metadataProfilesNames = new ArrayList<>();
			// The execution context supplies both the case and the utilities object used to list
			// profiles. It is read fresh on each call, so a later call can reflect a different
			// case.
			ExecutionContext executionContext = operation.getExecutionContext();
			LOGGER.info("Execution context: "+executionContext);
			
			metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
			// The names are sorted with CaseInsensitiveComparator before they fill the model, so
			// the display order does not depend on the order NuixUtils returns them in.
			Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
			for (String metadataProfilesName : metadataProfilesNames) {
				comboBoxModel.addElement(metadataProfilesName);
			}			

			// The whole model is replaced rather than edited, so each refresh drops any profile
			// name that updateUi appended earlier.
			comboBoxMetadataProfile.setModel(comboBoxModel);
		} catch (Exception e) {
			LOGGER.warn("Cannot update metadata profiles", e);
		}
	}

	/**
	 * Document-listener target for the production set name. equals is called on the operation's
	 * field, so operation.productionSetName must not be null when this runs.
	 */
	void textFieldProductionSetNameChanged() {
		if (!suspended && workflowDesignerForm != null) {
			// Only a real difference marks the workflow modified. An event that leaves the text
			// equal to the stored value changes nothing.
			if (!operation.productionSetName.equals(textFieldProductionSetName.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.productionSetName = textFieldProductionSetName.getText();
				// The designer form is told after the field is written, so its list view reads the
				// new value.
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same pattern for the level path; operation.level must not be null.
	 */
	void textFieldLevelChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.level.equals(textFieldLevel.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.level = textFieldLevel.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same pattern for the failed-item tag name; operation.failedItemTagName must not be null.
	 */
	void textFieldTagFailedItemsNameChanged() {
		if (!suspended && workflowDesignerForm != null ) {
			if (!operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.failedItemTagName = textFieldTagFailedItemsName.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same pattern for the export folder. The browse button also ends up here, because it sets the
	 * text field's text.
	 */
	void textFieldExportFolderChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.exportFolder.equals(textFieldExportFolder.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportFolder = textFieldExportFolder.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Refreshes every widget from the operation. It is called by the constructor and may be called
	 * again to resync the form after the operation changes.
	 */
	@Override
	public void updateUi() {
		// The profile list is rebuilt first, so the membership check at the end of this method
		// scans the current list.
		updateMetadataProfiles();
		checkBoxOverwriteMetadataProfile.setSelected(operation.metadataProfileEnabled);
		textFieldProductionSetName.setText(operation.productionSetName);
		// Each combo box's enabled state mirrors its enabling flag, matching what the checkbox
		// handlers do when the user toggles them.
		comboBoxMetadataProfile.setEnabled(operation.metadataProfileEnabled);
		checkBoxConvertMail.setSelected(operation.mailTypeEnabled);
		comboBoxMailType.setSelectedItem(operation.mailType);
		comboBoxMailType.setEnabled(operation.mailTypeEnabled);
		checkBoxExportScheme.setSelected(operation.exportSchemeEnabled);
		comboBoxExportScheme.setSelectedItem(operation.exportScheme);
		comboBoxExportScheme.setEnabled(operation.exportSchemeEnabled);
		checkBoxRunIndexing.setSelected(operation.runIndexingInDiscover);
		checkBoxRunDeduplication.setSelected(operation.runDeduplicationInDiscover);
		comboBoxDocIdType.setSelectedItem(operation.documentIdType);
		textFieldLevel.setText(operation.level);
		// Both spinner setters pass values into models with fixed ranges. Documents per level
		// allows 10 to 1000000, and the split count allows 1 or more with no upper limit.
		spinnerDocsPerLevel.setValue(operation.documentsPerLevel);
		checkBoxFileTypeNative.setSelected(operation.exportFileTypeNative);
		checkBoxFileTypeText.setSelected(operation.exportFileTypeText);
		textFieldExportFolder.setText(operation.exportFolder);
		spinnerSplit.setValue(operation.exportSplitAt);
		checkBoxWaitForDiscover.setSelected(operation.waitForDiscoverJobToFinish);
		checkBoxExportStandardMetadata.setSelected(operation.exportStandardMetadata);
		checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
		textFieldTagFailedItemsName.setText(operation.failedItemTagName);
		checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
		// All four failed-item controls follow the one tagFailedItems flag, the same as in
		// checkBoxTagFailedItemsActionPerformed.
		labelQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);

		// Makes sure the saved profile is selectable even when this system does not have it. For
		// example, with the list ["A", "B"] and a saved "Custom", the scan finds no match,
		// "Custom" is appended to give ["A", "B", "Custom"], and it is then selected.
		try {
			Boolean currentItemInList = false;
			for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
				// The comparison uses toString and is case-sensitive. A saved "a" therefore does
				// not match a listed "A", and "a" is appended as a separate entry.
				if (operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
					currentItemInList = true;
					break;
				}
			}
			if (!currentItemInList) {
				LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
				comboBoxMetadataProfile.addItem(operation.metadataProfile);
			}
			comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
		} catch (Exception e) {
			// Covers failures such as a null operation.metadataProfile. The rest of the form is
			// already filled by this point.
			LOGGER.warn("Cannot set profile selection", e);
		}
	}	

	/**
	 * Opens a directory-only chooser that starts from the folder currently typed in. The text may
	 * hold placeholders such as {case_folder}, which do not name a real folder.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("PromoteToDiscoverPanel.SelectExportFolder"));
		// Preselecting the same path highlights it when the chooser opens at its parent.
		jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
		// On cancel or error the text field is left alone. On approval, setting the text fires the
		// document listener, and textFieldExportFolderChanged stores the path in the operation.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldExportFolder.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * getSelectedItem must not be null here, because toString is called on it. The stored value is
	 * the profile name, not the list index.
	 */
	private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Native and text file types are two independent flags. Nothing here stops both from being
	 * cleared.
	 */
	private void checkBoxFileTypeNativeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.exportFileTypeNative != checkBoxFileTypeNative.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportFileTypeNative = checkBoxFileTypeNative.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void checkBoxFileTypeTextActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.exportFileTypeText != checkBoxFileTypeText.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportFileTypeText = checkBoxFileTypeText.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * The spinner model was built with int arguments, so its values are Integers and the cast
	 * unboxes one. The model keeps the value at 1 or more.
	 */
	private void spinnerSplitStateChanged(ChangeEvent e) {
		try {
			int spinnerValue =  (int)spinnerSplit.getValue();
			if (!suspended && workflowDesignerForm != null) {
				if (operation.exportSplitAt != spinnerValue) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.exportSplitAt = spinnerValue;
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
		catch (NumberFormatException ex) {
			LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
		}
	}

	/**
	 * The field is written only when the guard passes. The four dependent controls are then
	 * enabled from the operation's flag, not from the checkbox. So if the handler is suspended
	 * while the checkbox is ticked and the operation's flag is false, the dependent controls stay
	 * disabled.
	 */
	private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
		labelQueryFailedItems.setEnabled(operation.tagFailedItems);
		textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
		checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
	}

	private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void comboBoxMailTypeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			// Enum constants are singletons, so an identity comparison is enough to detect a new
			// selection.
			if (operation.mailType != comboBoxMailType.getSelectedItem()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.mailType = (MailType)comboBoxMailType.getSelectedItem();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void comboBoxExportSchemeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.exportScheme != comboBoxExportScheme.getSelectedItem()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportScheme = (ExportScheme)comboBoxExportScheme.getSelectedItem();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * The mail type combo box is enabled from the stored flag after the guarded write, as in the
	 * tag-failed-items handler.
	 */
	private void checkBoxConvertMailActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.mailTypeEnabled != checkBoxConvertMail.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.mailTypeEnabled = checkBoxConvertMail.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		comboBoxMailType.setEnabled(operation.mailTypeEnabled);

	}

	/**
	 * Same pattern: the export scheme combo box follows operation.exportSchemeEnabled.
	 */
	private void checkBoxExportSchemeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.exportSchemeEnabled != checkBoxExportScheme.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportSchemeEnabled = checkBoxExportScheme.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		comboBoxExportScheme.setEnabled(operation.exportSchemeEnabled);

	}

	/**
	 * Same pattern: the profile combo box follows operation.metadataProfileEnabled, and the stored
	 * profile name is kept while it is disabled.
	 */
	private void checkBoxOverwriteMetadataProfileActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.metadataProfileEnabled != checkBoxOverwriteMetadataProfile.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.metadataProfileEnabled = checkBoxOverwriteMetadataProfile.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		comboBoxMetadataProfile.setEnabled(operation.metadataProfileEnabled);
	}

	private void checkBoxRunIndexingActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.runIndexingInDiscover != checkBoxRunIndexing.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.runIndexingInDiscover = checkBoxRunIndexing.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void checkBoxRunDeduplicationActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.runDeduplicationInDiscover != checkBoxRunDeduplication.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.runDeduplicationInDiscover = checkBoxRunDeduplication.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Enum identity comparison, as for mail type and export scheme.
	 */
	private void comboBoxDocIdTypeActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.documentIdType != comboBoxDocIdType.getSelectedItem()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.documentIdType = (DocumentIdType)comboBoxDocIdType.getSelectedItem();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Values stay within the model's range of 10 to 1000000, so an out-of-range typed value is not
	 * committed to the model.
	 */
	private void spinnerDocsPerLevelStateChanged(ChangeEvent e) {
		try {
			int spinnerValue =  (int)spinnerDocsPerLevel.getValue();
			if (!suspended && workflowDesignerForm != null) {
				if (operation.documentsPerLevel != spinnerValue) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.documentsPerLevel = spinnerValue;
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
		catch (NumberFormatException ex) {
			LOGGER.warn("Cannot convert user input " + spinnerDocsPerLevel.getValue() + " to int", ex);
		}
	}

	/**
	 * A plain boolean toggle with the same compare-then-write guard as the other checkboxes.
	 */
	private void checkBoxWaitForDiscoverActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.waitForDiscoverJobToFinish != checkBoxWaitForDiscover.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.waitForDiscoverJobToFinish = checkBoxWaitForDiscover.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void checkBoxExportStandardMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (operation.exportStandardMetadata != checkBoxExportStandardMetadata.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.exportStandardMetadata = checkBoxExportStandardMetadata.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Creates and lays out every widget and wires each one to its handler. The texts set here are
	 * defaults that updateUi overwrites from the operation.
	 */
	private void initComponents() {
		labelProductionSetName = new JLabel();
		textFieldProductionSetName = new JTextPaneWithParameterHighlight();
		checkBoxExportStandardMetadata = new JCheckBox();
		checkBoxOverwriteMetadataProfile = new JCheckBox();
		panelMetadataProfile = new JPanel();
		comboBoxMetadataProfile = new JComboBox<>();
		checkBoxConvertMail = new JCheckBox();
		panelConvertMail = new JPanel();
		comboBoxMailType = new JComboBox<>();
		checkBoxExportScheme = new JCheckBox();
		panelExportScheme = new JPanel();
		comboBoxExportScheme = new JComboBox<>();
		checkBoxRunIndexing = new JCheckBox();
		checkBoxRunDeduplication = new JCheckBox();
		labelDocIdType = new JLabel();
		panelDocIdType = new JPanel();
		comboBoxDocIdType = new JComboBox<>();
		labelLevel = new JLabel();
		textFieldLevel = new JTextPaneWithParameterHighlight();
		labelDocsPerLevel = new JLabel();
		panelQuery4 = new JPanel();
		spinnerDocsPerLevel = new JSpinner();
		panelFileTypes = new CustomJPanel();
		checkBoxFileTypeNative = new JCheckBox();
		checkBoxFileTypeText = new JCheckBox();
		labelExportFolder = new JLabel();
		textFieldExportFolder = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelSplitExportAt = new JLabel();
		panelQuery2 = new JPanel();
		spinnerSplit = new JSpinner();
		labelSplitItems = new JLabel();
		checkBoxWaitForDiscover = new JCheckBox();
		checkBoxTagFailedItems = new JCheckBox();
		textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
		checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
		panelQuery3 = new JPanel();
		labelQueryFailedItems = new JLabel();
		textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
				"5*(default, $lgap), default, $rgap, default, $lgap, default, $rgap, 6*(default, $lgap), default, $rgap, default, $lgap, 18dlu, 2*($lgap, default)"));

		//---- labelProductionSetName ----
		labelProductionSetName.setText("Production set name:");
		// The main grid has content columns 1, 3, 5 and 7 with gaps between them. Its rows place
		// components on odd indices from 1 to 35; row 21 stays empty and row 33 is a fixed 18dlu
		// spacer.
		add(labelProductionSetName, CC.xy(1, 1));

		//---- textFieldProductionSetName ----
		textFieldProductionSetName.setText("{last_production_set_name}");
		// The span of 5 covers columns 3 to 7, so the name field runs to the right edge.
		add(textFieldProductionSetName, CC.xywh(3, 1, 5, 1));

		//---- checkBoxExportStandardMetadata ----
		checkBoxExportStandardMetadata.setText("Export standard metadata");
		// Action listeners fire only on user clicks or doClick. setSelected calls in updateUi do
		// not trigger them.
		checkBoxExportStandardMetadata.addActionListener(e -> checkBoxExportStandardMetadataActionPerformed(e));
		add(checkBoxExportStandardMetadata, CC.xy(1, 3));

		//---- checkBoxOverwriteMetadataProfile ----
		checkBoxOverwriteMetadataProfile.setText("Export custom metadata from profile:");
		checkBoxOverwriteMetadataProfile.addActionListener(e -> checkBoxOverwriteMetadataProfileActionPerformed(e));
		add(checkBoxOverwriteMetadataProfile, CC.xy(1, 5));

		//======== panelMetadataProfile ========
		{
			// The small nested grid with a growing left column keeps the combo box at 50dlu or
			// wider and left-aligned inside column 3.
			panelMetadataProfile.setLayout(new FormLayout(
					"left:50dlu:grow, $lcgap, default",
					"default"));

			//---- comboBoxMetadataProfile ----
			comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
			// The profile list starts empty here and is filled later by updateMetadataProfiles.
			panelMetadataProfile.add(comboBoxMetadataProfile, CC.xy(1, 1));
		}
		add(panelMetadataProfile, CC.xy(3, 5));

		//---- checkBoxConvertMail ----
		checkBoxConvertMail.setText("Convert mail, contacts, calendars to:");
		checkBoxConvertMail.addActionListener(e -> checkBoxConvertMailActionPerformed(e));
		add(checkBoxConvertMail, CC.xy(1, 7));

		//======== panelConvertMail ========
		{
			panelConvertMail.setLayout(new FormLayout(
					"left:50dlu:grow, $lcgap, default",
					"default"));

			//---- comboBoxMailType ----
			comboBoxMailType.addActionListener(e -> comboBoxMailTypeActionPerformed(e));
			// Stays empty until the constructor installs the MailType model.
			panelConvertMail.add(comboBoxMailType, CC.xy(1, 1));
		}
		add(panelConvertMail, CC.xy(3, 7));

		//---- checkBoxExportScheme ----
		checkBoxExportScheme.setText("Export scheme:");
		checkBoxExportScheme.addActionListener(e -> checkBoxExportSchemeActionPerformed(e));
		add(checkBoxExportScheme, CC.xy(1, 9));

		//======== panelExportScheme ========
		{
			panelExportScheme.setLayout(new FormLayout(
					"left:50dlu:grow, $lcgap, default",
					"default"));

			//---- comboBoxExportScheme ----
			comboBoxExportScheme.addActionListener(e -> comboBoxExportSchemeActionPerformed(e));
			// Stays empty until the constructor installs the ExportScheme model.
			panelExportScheme.add(comboBoxExportScheme, CC.xy(1, 1));
		}
		add(panelExportScheme, CC.xy(3, 9));

		//---- checkBoxRunIndexing ----
		checkBoxRunIndexing.setText("Run indexing in Discover");
		checkBoxRunIndexing.addActionListener(e -> checkBoxRunIndexingActionPerformed(e));
		add(checkBoxRunIndexing, CC.xy(1, 11));

		//---- checkBoxRunDeduplication ----
		checkBoxRunDeduplication.setText("Run deduplication in Discover");
		checkBoxRunDeduplication.addActionListener(e -> checkBoxRunDeduplicationActionPerformed(e));
		add(checkBoxRunDeduplication, CC.xy(1, 13));

		//---- labelDocIdType ----
		labelDocIdType.setText("Document ID strategy:");
		// Rows 11 and 13 hold the two Discover checkboxes; row 15 starts the document ID settings.
		add(labelDocIdType, CC.xy(1, 15));

		//======== panelDocIdType ========
		{
			panelDocIdType.setLayout(new FormLayout(
					"left:50dlu:grow, $lcgap, default",
					"default"));

			//---- comboBoxDocIdType ----
			comboBoxDocIdType.addActionListener(e -> comboBoxDocIdTypeActionPerformed(e));
			panelDocIdType.add(comboBoxDocIdType, CC.xy(1, 1));
		}
		// Stays empty until the constructor installs the DocumentIdType model.
		add(panelDocIdType, CC.xy(3, 15));

		//---- labelLevel ----
		labelLevel.setText("Level:");
		add(labelLevel, CC.xy(1, 17));

		//---- textFieldLevel ----
		textFieldLevel.setText("Imports/{export_production_set_name}");
		// Like the production set name field, this one spans columns 3 to 7.
		add(textFieldLevel, CC.xywh(3, 17, 5, 1));

		//---- labelDocsPerLevel ----
		labelDocsPerLevel.setText("Documents per level:");
		add(labelDocsPerLevel, CC.xy(1, 19));

		//======== panelQuery4 ========
		{
			panelQuery4.setLayout(new FormLayout(
					"50dlu, $lcgap, default, $ugap, default",
					"default"));

			//---- spinnerDocsPerLevel ----
			spinnerDocsPerLevel.setModel(new SpinnerNumberModel(1000, 10, 1000000, 1));
			spinnerDocsPerLevel.addChangeListener(e -> spinnerDocsPerLevelStateChanged(e));
			panelQuery4.add(spinnerDocsPerLevel, CC.xy(1, 1));
		}
		add(panelQuery4, CC.xy(3, 19));

		//======== panelFileTypes ========
		{
			// The titled box spans all seven columns on row 23. Its own grid uses 1dlu edge
			// columns and puts the two checkboxes on rows 3 and 5.
			panelFileTypes.setBorder(new TitledBorder("Filetypes"));
			panelFileTypes.setLayout(new FormLayout(
					"1dlu, $lcgap, default, $lcgap, 1dlu",
					"1dlu, 2*($lgap, default), default"));

			//---- checkBoxFileTypeNative ----
			checkBoxFileTypeNative.setText("Native");
			checkBoxFileTypeNative.addActionListener(e -> checkBoxFileTypeNativeActionPerformed(e));
			panelFileTypes.add(checkBoxFileTypeNative, CC.xy(3, 3));

			//---- checkBoxFileTypeText ----
			checkBoxFileTypeText.setText("Text");
			checkBoxFileTypeText.addActionListener(e -> checkBoxFileTypeTextActionPerformed(e));
			panelFileTypes.add(checkBoxFileTypeText, CC.xy(3, 5));
		}
		add(panelFileTypes, CC.xywh(1, 23, 7, 1));

		//---- labelExportFolder ----
		labelExportFolder.setText("Temporary export folder:");
		add(labelExportFolder, CC.xy(1, 25));

		//---- textFieldExportFolder ----
		textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
		// Spans only columns 3 to 5, leaving column 7 for the browse button.
		add(textFieldExportFolder, CC.xywh(3, 25, 3, 1));

		//---- buttonBrowse ----
		buttonBrowse.setText("Browse");
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(7, 25));

		//---- labelSplitExportAt ----
		labelSplitExportAt.setText("Split export at:");
		add(labelSplitExportAt, CC.xy(1, 27));

		//======== panelQuery2 ========
		{
			panelQuery2.setLayout(new FormLayout(
					"50dlu, $lcgap, default, $ugap, default",
					"default"));

			//---- spinnerSplit ----
			spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
			spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
			panelQuery2.add(spinnerSplit, CC.xy(1, 1));

			//---- labelSplitItems ----
			labelSplitItems.setText("items");
			panelQuery2.add(labelSplitItems, CC.xy(3, 1));
		}
		add(panelQuery2, CC.xy(3, 27));

		//---- checkBoxWaitForDiscover ----
		checkBoxWaitForDiscover.setText("Wait for Discover job to finish");
		checkBoxWaitForDiscover.addActionListener(e -> checkBoxWaitForDiscoverActionPerformed(e));
		add(checkBoxWaitForDiscover, CC.xy(1, 29));

		//---- checkBoxTagFailedItems ----
		checkBoxTagFailedItems.setText("Tag failed items as:");
		checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
		// Row 31 holds the checkbox, the tag name field in column 3 and the untag checkbox across
		// columns 5 to 7.
		add(checkBoxTagFailedItems, CC.xy(1, 31));

		//---- textFieldTagFailedItemsName ----
		add(textFieldTagFailedItemsName, CC.xy(3, 31));

		//---- checkBoxUntagItemsExportedSuccessfully ----
		checkBoxUntagItemsExportedSuccessfully.setText("Untag items exported successfully");
		checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
		add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 31, 3, 1));

		//======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
					"default, $lcgap, default:grow, $lcgap, default",
					"default"));

			//---- labelQueryFailedItems ----
			labelQueryFailedItems.setText("Query to retrieve failed items:");
			panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

			//---- textFieldQueryFailedItems ----
			textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
			// The field is read-only and borderless. Its text is never changed after this, only
			// its enabled state.
			textFieldQueryFailedItems.setEditable(false);
			textFieldQueryFailedItems.setBorder(null);
			// OR-ing Font.BOLD into the current style adds bold and keeps any italic already set.
			textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
		}
		// Spans all seven columns on row 35, below the 18dlu spacer row.
		add(panelQuery3, CC.xywh(1, 35, 7, 1));
	}

	private JLabel labelProductionSetName;
	private JTextPaneWithParameterHighlight textFieldProductionSetName;
	private JCheckBox checkBoxExportStandardMetadata;
	private JCheckBox checkBoxOverwriteMetadataProfile;
	private JPanel panelMetadataProfile;
	/**
	 * A raw combo box holding profile-name Strings, some of which may be appended by updateUi.
	 */
	private JComboBox comboBoxMetadataProfile;
	private JCheckBox checkBoxConvertMail;
	private JPanel panelConvertMail;
	/**
	 * Holds MailType constants once the constructor sets its model.
	 */
	private JComboBox comboBoxMailType;
	private JCheckBox checkBoxExportScheme;
	private JPanel panelExportScheme;
	/**
	 * Holds ExportScheme constants once the constructor sets its model.
	 */
	private JComboBox comboBoxExportScheme;
	private JCheckBox checkBoxRunIndexing;
	private JCheckBox checkBoxRunDeduplication;
	private JLabel labelDocIdType;
	private JPanel panelDocIdType;
	/**
	 * Holds DocumentIdType constants once the constructor sets its model.
	 */
	private JComboBox comboBoxDocIdType;
	private JLabel labelLevel;
	private JTextPaneWithParameterHighlight textFieldLevel;
	private JLabel labelDocsPerLevel;
	private JPanel panelQuery4;
	private JSpinner spinnerDocsPerLevel;
	private CustomJPanel panelFileTypes;
	private JCheckBox checkBoxFileTypeNative;
	private JCheckBox checkBoxFileTypeText;
	private JLabel labelExportFolder;
	private JTextPaneWithParameterHighlight textFieldExportFolder;
	private JButton buttonBrowse;
	private JLabel labelSplitExportAt;
	private JPanel panelQuery2;
	/**
	 * The split count spinner. Its editor is set to commit on each valid edit in the constructor.
	 */
	private JSpinner spinnerSplit;
	private JLabel labelSplitItems;
	private JCheckBox checkBoxWaitForDiscover;
	private JCheckBox checkBoxTagFailedItems;
	private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
	private JCheckBox checkBoxUntagItemsExportedSuccessfully;
	private JPanel panelQuery3;
	private JLabel labelQueryFailedItems;
	/**
	 * A read-only display of the query text. It is only ever enabled or disabled, never written
	 * back to the operation.
	 */
	private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
