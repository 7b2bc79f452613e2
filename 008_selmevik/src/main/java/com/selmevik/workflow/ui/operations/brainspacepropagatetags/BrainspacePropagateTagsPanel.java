/*
 * Swing editor panel that binds two string settings of a BrainspacePropagateTagsOperation, the
 * scope query and nuixRootTag, to parameter-highlighting text panes. The constructor builds the
 * widgets, attaches change listeners, reads the licence flag and then calls updateUi to load both
 * strings. Later edits are written back by the change handlers, which set
 * modifiedSinceWorkflowSaved and refresh the operation's list entry. Nothing is written while the
 * inherited suspended flag is true or before workflowDesignerForm is set.
 */
package com.selmevik.workflow.ui.operations.brainspacepropagatetags;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.BrainspacePropagateTagsOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class BrainspacePropagateTagsPanel extends OperationEditorPanel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspacePropagateTagsPanel.class);

	private BrainspacePropagateTagsOperation operation;
	private boolean advancedReviewLicensed = false;
	
	public BrainspacePropagateTagsPanel(BrainspacePropagateTagsOperation operationPropagateTags) {
		this.operation = operationPropagateTags;
		initComponents();
		// Listeners are attached after initComponents so the panes exist; when updateUi sets their
		// text, the handlers' equality check leaves the operation unchanged because the text
		// matches.
		JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, (e) -> textFieldTagPrefixChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScopeQuery, (e) -> textFieldScopeQueryChanged());
		advancedReviewLicensed = operationPropagateTags.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
		updateUi();
	}
	
	@Override
	public void updateUi() {
		textFieldTagPrefix.setText(operation.nuixRootTag);
		textFieldScopeQuery.setText(operation.scope);
		// The edition notice shows only when the advanced review module is not licensed.
		panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
	}
	
	/**
	 * Stores the pane's text as nuixRootTag when it differs. operation.nuixRootTag must be
	 * non-null here, since equals is called on it; an empty pane is stored as an empty string.
	 */
	private void textFieldTagPrefixChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.nuixRootTag.equals(textFieldTagPrefix.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.nuixRootTag = textFieldTagPrefix.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	/**
	 * Same guard and write as the tag handler, applied to the scope query; operation.scope must
	 * likewise be non-null.
	 */
	private void textFieldScopeQueryChanged() {
		if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScopeQuery.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScopeQuery.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
		UrlUtils.showUrl("https://product-vendor.example/editions");
	}
	
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelLicenseEditionInfo = new JPanel();
		labelPremiumLicenseInfo = new JLabel();
		buttonLicenseEditions = new JButton();
		labelScopeQuery = new JLabel();
		textFieldScopeQuery = new JTextPaneWithParameterHighlight();
		labelTagPrefix = new JLabel();
		textFieldTagPrefix = new JTextPaneWithParameterHighlight();
		// Grid columns are label, gap, default, gap, growing; content goes on rows 1, 3, 5 and 7,
		// with gaps between them.
		setLayout(new FormLayout("2*(default, $lcgap), default:grow", "3*(default, $lgap), default"));

		panelLicenseEditionInfo.setLayout(new FormLayout("default, $lcgap, 20dlu", "default"));

		labelPremiumLicenseInfo.setText(bundle.getString("UntagItemsPanel.labelPremiumLicenseInfo.text"));
		panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

		buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
		buttonLicenseEditions.addActionListener((e) -> buttonLicenseEditionsActionPerformed(e));
		panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));

		// The notice spans all five columns of row 1.
		add(panelLicenseEditionInfo, CC.xywh(1, 1, 5, 1));

		labelScopeQuery.setText("Scope query:");
		add(labelScopeQuery, CC.xy(1, 3));
		// The pane spans columns 3 to 5, so it stretches with the growing column while the label
		// keeps its width.
		add(textFieldScopeQuery, CC.xywh(3, 3, 3, 1));

		labelTagPrefix.setText("Nuix root tag:");
		add(labelTagPrefix, CC.xy(1, 5));
		add(textFieldTagPrefix, CC.xywh(3, 5, 3, 1));
	}

	private JPanel panelLicenseEditionInfo;
	private JLabel labelPremiumLicenseInfo;
	private JButton buttonLicenseEditions;
	private JLabel labelScopeQuery;
	private JTextPaneWithParameterHighlight textFieldScopeQuery;
	private JLabel labelTagPrefix;
	private JTextPaneWithParameterHighlight textFieldTagPrefix;
}
