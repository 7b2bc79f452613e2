/*
 * Provides the editor panel for a RelativitySetMatterOperation, binding its matter and status
 * settings to Swing controls laid out with JGoodies FormLayout. The constructor builds the
 * controls, wires their listeners, fills the two identifier-type combo boxes and then calls
 * updateUi. updateUi copies the operation's fields into the controls and sets which controls are
 * enabled. Each handler goes the other way: when not suspended and a designer form is attached, it
 * writes a changed control value into the operation, marks the workflow modified and asks the
 * designer to refresh that operation's list entry. Handlers for the check box, radio buttons and
 * combo boxes also rerun updateUi, so enabled states follow the new values.
 */
package com.selmevik.workflow.ui.operations.relativitysetmatter;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativitySetMatterOperation;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Holds one operation object and reads and writes its public fields directly; the panel keeps no
 * separate copy of the values.
 */
public class RelativitySetMatterPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetMatterPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Read from the operation once in the constructor and not reread, so later updateUi calls use
	 * the value from construction time.
	 */
	private boolean advancedReviewLicensed = false;
	
	// internal fields
	private RelativitySetMatterOperation operation;

	/**
	 * Order matters: initComponents must run first because every later step uses the controls it
	 * creates, and updateUi runs last so the controls start from the operation's values.
	 */
	public RelativitySetMatterPanel(RelativitySetMatterOperation operation) {
		this.operation = operation;
		this.initComponents();
		this.advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
		
		// setup events
		JTextComponentChangeListener.addChangeListener(this.textFieldMatterName, e -> this.textFieldMatterNameChanged());
		// Each text control reports edits to its own handler, which writes back only its one
		// field.
		JTextComponentChangeListener.addChangeListener(this.textFieldMatterNumber, e -> this.textFieldMatterNumberChanged());
		JTextComponentChangeListener.addChangeListener(this.textFieldKeywords, e -> this.textFieldKeywordsChanged());
		JTextComponentChangeListener.addChangeListener(this.textFieldNotes, e -> this.textFieldNotesChanged());
		JTextComponentChangeListener.addChangeListener(this.textFieldStatusIdentifier, e -> this.textFieldStatusIdentifierChanged());
		
		// setup drop downs
		this.comboBoxMatterIdentifierType.addItem(RelativityIdentifierType.NAME);
		// The matter selector's third choice is NAME_LIKE, while the status selector below offers
		// NAME_REGEX instead. Adding the first item to an empty JComboBox selects it and fires an
		// action event, so the combo handlers can run here; they change nothing unless the panel
		// is not suspended and a designer form is set.
		this.comboBoxMatterIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
		this.comboBoxMatterIdentifierType.addItem(RelativityIdentifierType.NAME_LIKE);
		
		this.comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.NAME);
		this.comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
		this.comboBoxStatusIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);
		
		// Shown only when the advanced review module is not licensed.
		this.panelLicenseEditionInfo.setVisible(!this.advancedReviewLicensed);

		this.updateUi();
	}

	@Override
	public void updateUi() {
		// Setting each text pane fires its change listener, but the handler finds the text equal
		// to the stored field and writes nothing, so refreshing the view does not mark the
		// workflow modified.
		this.textFieldMatterName.setText(this.operation.matterIdentifier);
		this.comboBoxMatterIdentifierType.setSelectedItem(this.operation.matterIdentifierType);
		
		// Both buttons are set from the one flag so the pair always matches it, one selected and
		// the other not.
		this.radioButtonCreateIfDoesNotExist.setSelected(this.operation.createMatterIfNotExists);
		this.radioButtonOnlyUseExisting.setSelected(!this.operation.createMatterIfNotExists);
		
		// Matter number, status, keywords and notes follow this flag; the matter identifier and
		// its type stay editable in both modes.
		boolean canEditFields = this.operation.createMatterIfNotExists;
		
		this.textFieldMatterNumber.setText(this.operation.matterNumber);
		this.textFieldMatterNumber.setEnabled(canEditFields);
		
		this.textFieldStatusIdentifier.setText(this.operation.statusIdentifier);
		// Status controls need both flags. Example: createMatterIfNotExists true and enableStatus
		// false leaves the check box enabled but the status type and identifier disabled;
		// createMatterIfNotExists false disables all three whatever enableStatus holds.
		this.textFieldStatusIdentifier.setEnabled(canEditFields && this.operation.enableStatus);
		
		this.textFieldKeywords.setText(this.operation.keywords);
		this.textFieldKeywords.setEnabled(canEditFields);
		
		this.textFieldNotes.setText(this.operation.matterNotes);
		this.textFieldNotes.setEnabled(canEditFields);
		
		this.comboBoxStatusIdentifierType.setSelectedItem(this.operation.statusIdentifierType);
		this.comboBoxStatusIdentifierType.setEnabled(canEditFields && this.operation.enableStatus);
		
		this.checkBoxEnableStatus.setSelected(this.operation.enableStatus);
		this.checkBoxEnableStatus.setEnabled(canEditFields);
		
		this.labelMatterNumber.setEnabled(canEditFields);
		this.labelKeywords.setEnabled(canEditFields);
		this.labelNotes.setEnabled(canEditFields);
		
		
		// Repeated from the constructor so the notice keeps the same rule whenever the view is
		// refreshed.
		this.panelLicenseEditionInfo.setVisible(!this.advancedReviewLicensed);
	}

	/**
	 * Does nothing while suspended or before a designer form is attached. Only a real difference
	 * from the stored identifier marks the workflow modified and refreshes the list entry.
	 */
	void textFieldMatterNameChanged() {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (!this.operation.matterIdentifier.equals(this.textFieldMatterName.getText())) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.matterIdentifier = this.textFieldMatterName.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}

	/**
	 * Same pattern as the matter name handler, applied to the matter number.
	 */
	void textFieldMatterNumberChanged() {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (!this.operation.matterNumber.equals(this.textFieldMatterNumber.getText())) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.matterNumber = this.textFieldMatterNumber.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}

	void textFieldKeywordsChanged() {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (!this.operation.keywords.equals(this.textFieldKeywords.getText())) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.keywords = this.textFieldKeywords.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}

	void textFieldNotesChanged() {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (!this.operation.matterNotes.equals(this.textFieldNotes.getText())) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.matterNotes = this.textFieldNotes.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}

	/**
	 * Unlike the check box, radio and combo handlers, the text handlers do not call updateUi,
	 * since a text edit changes no enabled state.
	 */
	void textFieldStatusIdentifierChanged() {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (!this.operation.statusIdentifier.equals(this.textFieldStatusIdentifier.getText())) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.statusIdentifier = this.textFieldStatusIdentifier.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}

	/**
	 * Calls updateUi even when the flag did not change, so after any click handled here the status
	 * controls' enabled state matches the check box.
	 */
	private void checkBoxEnableStatusActionPerformed(ActionEvent e) {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (this.operation.enableStatus != this.checkBoxEnableStatus.isSelected()) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.enableStatus = this.checkBoxEnableStatus.isSelected();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
			this.updateUi();
		}
	}

	private void comboBoxStatusIdentifierTypeActionPerformed(ActionEvent e) {
		if (!this.suspended && this.workflowDesignerForm != null) {
			// Compared by reference with the selected item; the cast below relies on the combo
			// holding only the RelativityIdentifierType values added in the constructor.
			if (this.operation.statusIdentifierType != this.comboBoxStatusIdentifierType.getSelectedItem()) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.statusIdentifierType = (RelativityIdentifierType) this.comboBoxStatusIdentifierType.getSelectedItem();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
			this.updateUi();
		}
	}

	/**
	 * Opens the editions web page through UrlUtils; it is reached only from the button on the
	 * license notice panel.
	 */
	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		UrlUtils.showUrl("https://vendor.example/editions");
	}

	/**
	 * Shared by both radio buttons, and it reads only the create button's state. Clicking the
	 * existing-only button deselects the create button through the button group, so
	 * createMatterIfNotExists becomes false; clicking the create button sets it true.
	 */
	private void radioButtonCreateIfDoesNotExistActionPerformed(ActionEvent e) {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (this.operation.createMatterIfNotExists != this.radioButtonCreateIfDoesNotExist.isSelected()) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.createMatterIfNotExists = this.radioButtonCreateIfDoesNotExist.isSelected();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
			this.updateUi();
		}
	}

	/**
	 * Same pattern as the status type handler, applied to the matter identifier type; updateUi
	 * then refreshes the view.
	 */
	private void comboBoxMatterIdentifierTypeActionPerformed(ActionEvent e) {
		if (!this.suspended && this.workflowDesignerForm != null) {
			if (this.operation.matterIdentifierType != this.comboBoxMatterIdentifierType.getSelectedItem()) {
				this.operation.modifiedSinceWorkflowSaved = true;
				this.operation.matterIdentifierType = (RelativityIdentifierType) this.comboBoxMatterIdentifierType.getSelectedItem();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
			this.updateUi();
		}
	}

	
	/**
	 * Builds and places every control. Label texts come from the WorkflowUiText resource bundle,
	 * so a missing key throws MissingResourceException when the panel is constructed.
	 */
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		this.panelLicenseEditionInfo = new JPanel();
		this.labelPremiumLicenseInfo = new JLabel();
		this.buttonLicenseEditions = new JButton();
		this.label1 = new JLabel();
		this.comboBoxMatterIdentifierType = new JComboBox<>();
		this.textFieldMatterName = new JTextPaneWithParameterHighlight();
		this.label12 = new JLabel();
		this.radioButtonCreateIfDoesNotExist = new JRadioButton();
		this.radioButtonOnlyUseExisting = new JRadioButton();
		this.labelMatterNumber = new JLabel();
		this.textFieldMatterNumber = new JTextPaneWithParameterHighlight();
		this.checkBoxEnableStatus = new JCheckBox();
		this.comboBoxStatusIdentifierType = new JComboBox<>();
		this.textFieldStatusIdentifier = new JTextPaneWithParameterHighlight();
		this.labelKeywords = new JLabel();
		this.textFieldKeywords = new JTextPaneWithParameterHighlight();
		this.labelNotes = new JLabel();
		this.textFieldNotes = new JTextPaneWithParameterHighlight();
		this.panel1 = new JPanel();
		this.label6 = new JLabel();
		this.label7 = new JTextFieldAutoSelectAndCopy();
		this.panel2 = new JPanel();
		this.label8 = new JLabel();
		this.label9 = new JTextFieldAutoSelectAndCopy();
		this.panel3 = new JPanel();
		this.label10 = new JLabel();
		this.label11 = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"2*(default, $lcgap), default:grow, $lcgap, default",
			"7*(default, $lgap), default, 18dlu, 3*(default, $lgap), default"));

		//======== panelLicenseEditionInfo ========
		{
			// Notice label in column 1 and the warning button in a fixed 20dlu column 3.
			this.panelLicenseEditionInfo.setLayout(new FormLayout(
				"default, $lcgap, 20dlu",
				"default"));

			//---- labelPremiumLicenseInfo ----
			this.labelPremiumLicenseInfo.setText(bundle.getString("RelativityCreateMatterPanel.labelPremiumLicenseInfo.text"));
			this.panelLicenseEditionInfo.add(this.labelPremiumLicenseInfo, CC.xy(1, 1));

			//---- buttonLicenseEditions ----
			this.buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
			this.buttonLicenseEditions.addActionListener(e -> this.buttonLicenseEditionsActionPerformed(e));
			this.panelLicenseEditionInfo.add(this.buttonLicenseEditions, CC.xy(3, 1));
		}
		// The main layout has seven columns: labels in 1, type combos in 3 and a growing column 5
		// that text panes share with column 7. Full-width rows like this one span all seven.
		// Controls sit on odd rows with gaps between, and row 16 is a fixed 18dlu spacer between
		// the notes on row 15 and the read-only rows starting at 17.
		add(this.panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

		//---- label1 ----
		this.label1.setText(bundle.getString("RelativityCreateMatterPanel.label1.text"));
		add(this.label1, CC.xy(1, 3));

		//---- comboBoxMatterIdentifierType ----
		this.comboBoxMatterIdentifierType.addActionListener(e -> this.comboBoxMatterIdentifierTypeActionPerformed(e));
		add(this.comboBoxMatterIdentifierType, CC.xy(3, 3));
		// The matter name spans columns 5 to 7, beside the type combo in column 3.
		add(this.textFieldMatterName, CC.xywh(5, 3, 3, 1));

		//---- label12 ----
		this.label12.setText(bundle.getString("RelativityCreateMatterPanel.label12.text"));
		add(this.label12, CC.xy(1, 5));

		//---- radioButtonCreateIfDoesNotExist ----
		this.radioButtonCreateIfDoesNotExist.setText(bundle.getString("RelativityCreateMatterPanel.radioButtonCreateIfDoesNotExist.text"));
		this.radioButtonCreateIfDoesNotExist.addActionListener(e -> this.radioButtonCreateIfDoesNotExistActionPerformed(e));
		add(this.radioButtonCreateIfDoesNotExist, CC.xywh(3, 5, 5, 1));

		//---- radioButtonOnlyUseExisting ----
		this.radioButtonOnlyUseExisting.setText(bundle.getString("RelativityCreateMatterPanel.radioButtonOnlyUseExisting.text"));
		// Routed to the create button's handler; see that handler for how the shared call resolves
		// to the right flag value.
		this.radioButtonOnlyUseExisting.addActionListener(e -> this.radioButtonCreateIfDoesNotExistActionPerformed(e));
		add(this.radioButtonOnlyUseExisting, CC.xywh(3, 7, 5, 1));

		//---- labelMatterNumber ----
		this.labelMatterNumber.setText(bundle.getString("RelativityCreateMatterPanel.labelMatterNumber.text"));
		add(this.labelMatterNumber, CC.xy(1, 9));
		// Spans columns 3 to 7 because this row has no type combo.
		add(this.textFieldMatterNumber, CC.xywh(3, 9, 5, 1));

		//---- checkBoxEnableStatus ----
		this.checkBoxEnableStatus.setText(bundle.getString("RelativityCreateMatterPanel.checkBoxEnableStatus.text"));
		this.checkBoxEnableStatus.addActionListener(e -> this.checkBoxEnableStatusActionPerformed(e));
		add(this.checkBoxEnableStatus, CC.xy(1, 11));

		//---- comboBoxStatusIdentifierType ----
		this.comboBoxStatusIdentifierType.addActionListener(e -> this.comboBoxStatusIdentifierTypeActionPerformed(e));
		add(this.comboBoxStatusIdentifierType, CC.xy(3, 11));
		// The status identifier sits beside its type combo like the matter name row, and both are
		// enabled only under the two flags checked in updateUi.
		add(this.textFieldStatusIdentifier, CC.xywh(5, 11, 3, 1));

		//---- labelKeywords ----
		this.labelKeywords.setText(bundle.getString("RelativityCreateMatterPanel.labelKeywords.text"));
		add(this.labelKeywords, CC.xy(1, 13));
		add(this.textFieldKeywords, CC.xywh(3, 13, 5, 1));

		//---- labelNotes ----
		this.labelNotes.setText(bundle.getString("RelativityCreateMatterPanel.labelNotes.text"));
		add(this.labelNotes, CC.xy(1, 15));
		add(this.textFieldNotes, CC.xywh(3, 15, 5, 1));

		//======== panel1 ========
		{
			this.panel1.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- label6 ----
			this.label6.setText(bundle.getString("RelativityCreateMatterPanel.label6.text"));
			this.panel1.add(this.label6, CC.xy(1, 1));

			//---- label7 ----
			this.label7.setText("{relativity_matter_name}");
			// OR-ing BOLD into the current style keeps any existing italic while adding bold; the
			// field is then made read-only and borderless so it reads like a label showing the
			// token text.
			this.label7.setFont(this.label7.getFont().deriveFont(this.label7.getFont().getStyle() | Font.BOLD));
			this.label7.setEditable(false);
			this.label7.setBorder(null);
			this.panel1.add(this.label7, CC.xy(3, 1));
		}
		// Rows 17, 19 and 21 each hold one label and token pair in its own two-column sub-panel
		// spanning the full width.
		add(this.panel1, CC.xywh(1, 17, 7, 1));

		//======== panel2 ========
		{
			this.panel2.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- label8 ----
			this.label8.setText(bundle.getString("RelativityCreateMatterPanel.label8.text"));
			this.panel2.add(this.label8, CC.xy(1, 1));

			//---- label9 ----
			this.label9.setText("{relativity_matter_id}");
			// Same bold, read-only, borderless styling as the first token field.
			this.label9.setFont(this.label9.getFont().deriveFont(this.label9.getFont().getStyle() | Font.BOLD));
			this.label9.setEditable(false);
			this.label9.setBorder(null);
			this.panel2.add(this.label9, CC.xy(3, 1));
		}
		add(this.panel2, CC.xywh(1, 19, 7, 1));

		//======== panel3 ========
		{
			this.panel3.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- label10 ----
			this.label10.setText(bundle.getString("RelativityCreateMatterPanel.label10.text"));
			this.panel3.add(this.label10, CC.xy(1, 1));

			//---- label11 ----
			this.label11.setText("{relativity_matter_created}");
			// Same styling again for the third token field.
			this.label11.setFont(this.label11.getFont().deriveFont(this.label11.getFont().getStyle() | Font.BOLD));
			this.label11.setEditable(false);
			this.label11.setBorder(null);
			this.panel3.add(this.label11, CC.xy(3, 1));
		}
		add(this.panel3, CC.xywh(1, 21, 7, 1));

		//---- buttonGroupExistingMatter ----
		ButtonGroup buttonGroupExistingMatter = new ButtonGroup();
		// Grouping makes the two radio buttons mutually exclusive; the group stays reachable
		// through the buttons' models, so no field holds it.
		buttonGroupExistingMatter.add(this.radioButtonCreateIfDoesNotExist);
		buttonGroupExistingMatter.add(this.radioButtonOnlyUseExisting);
	}

	/**
	 * Assigned only in initComponents; any use before that call would see null.
	 */
	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel label1;
	/**
	 * Declared as a raw JComboBox, so the handlers cast getSelectedItem to
	 * RelativityIdentifierType.
	 */
	private JComboBox comboBoxMatterIdentifierType;
	private JTextPaneWithParameterHighlight textFieldMatterName;
	private JLabel label12;
	private JRadioButton radioButtonCreateIfDoesNotExist;
	private JRadioButton radioButtonOnlyUseExisting;
	private JLabel labelMatterNumber;
	private JTextPaneWithParameterHighlight textFieldMatterNumber;
	private JCheckBox checkBoxEnableStatus;
	private JComboBox comboBoxStatusIdentifierType;
	private JTextPaneWithParameterHighlight textFieldStatusIdentifier;
	private JLabel labelKeywords;
	private JTextPaneWithParameterHighlight textFieldKeywords;
	private JLabel labelNotes;
	private JTextPaneWithParameterHighlight textFieldNotes;
	private JPanel panel1;
	private JLabel label6;
	private JTextFieldAutoSelectAndCopy label7;
	private JPanel panel2;
	private JLabel label8;
	private JTextFieldAutoSelectAndCopy label9;
	private JPanel panel3;
	private JLabel label10;
	private JTextFieldAutoSelectAndCopy label11;
}
