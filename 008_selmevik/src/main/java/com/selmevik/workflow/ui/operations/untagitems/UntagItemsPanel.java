/*
 * Edits an UntagItemsOperation in place through a Swing form with a scope query, an untag method,
 * a choice of which tags to remove and a tag prefix. updateUi copies the operation's fields into
 * the widgets. Each widget listener copies its value back only when it differs, marks the
 * operation modified since the last workflow save and asks workflowDesignerForm to refresh the
 * operation list. These writes are skipped while suspended is set or no designer form is attached.
 * The prefix field and its label stay enabled only while the stored choice is
 * TagsToRemove.BY_PREFIX.
 */
package com.selmevik.workflow.ui.operations.untagitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.UntagItemsOperation;
import com.selmevik.workflow.core.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflow.core.execution.options.untagitems.UntagItemsMethod;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class UntagItemsPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UntagItemsPanel.class);

	private UntagItemsOperation operation;

	/**
	 * initComponents must run first because the text listeners and combo models below need the
	 * components it creates. updateEnabled runs last so the prefix row matches the operation's
	 * stored choice from the start.
	 */
	public UntagItemsPanel(UntagItemsOperation operation) {
		this.operation = operation;

		initComponents();

		JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, e -> textFieldTagPrefixChanged());
		JTextComponentChangeListener.addChangeListener(textFieldScopeQuery, e -> textFieldScopeQueryChanged());

		comboBoxRemoveTagsMethod.setModel(new DefaultComboBoxModel<>(UntagItemsMethod.values()));
		comboBoxTagsToRemove.setModel(new DefaultComboBoxModel<>(TagsToRemove.values()));

		updateEnabled();
	}

	/**
	 * Setting a combo's selection here can fire its action listener. The handler then finds the
	 * stored value equal to the widget and skips the write, though the tags-to-remove handler
	 * still reruns updateEnabled.
	 */
	@Override
	public void updateUi() {
		textFieldTagPrefix.setText(operation.tagPrefix);
		textFieldScopeQuery.setText(operation.scope);
		comboBoxRemoveTagsMethod.setSelectedItem(operation.untagItemsMethod);
		comboBoxTagsToRemove.setSelectedItem(operation.tagsToRemove);
	}

	private void textFieldTagPrefixChanged() {
		if (suspended || workflowDesignerForm == null) return;

		// Comparing first means that writing back the same text, as updateUi does, leaves the
		// modified flag untouched.
		if (!operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagPrefix = textFieldTagPrefix.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void textFieldScopeQueryChanged() {
		if (suspended || workflowDesignerForm == null) return;

		if (!operation.scope.equals(textFieldScopeQuery.getText())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.scope = textFieldScopeQuery.getText();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void comboBoxRemoveTagsMethodActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) return;

		// The raw combo's getSelectedItem returns Object, so equality is tested before the cast to
		// UntagItemsMethod.
		if (!operation.untagItemsMethod.equals(comboBoxRemoveTagsMethod.getSelectedItem())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.untagItemsMethod = (UntagItemsMethod) comboBoxRemoveTagsMethod.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}
	}

	private void comboBoxTagsToRemoveActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null
				&& !operation.tagsToRemove.equals(comboBoxTagsToRemove.getSelectedItem())) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.tagsToRemove = (TagsToRemove) comboBoxTagsToRemove.getSelectedItem();
			workflowDesignerForm.updateOperationListView(operation);
		}

		// This runs even when the guard skips the write. It reads the stored operation value
		// rather than the combo, so the prefix row follows what the operation holds.
		updateEnabled();
	}

	private void updateEnabled() {
		boolean enabled = operation.tagsToRemove == TagsToRemove.BY_PREFIX;

		textFieldTagPrefix.setEnabled(enabled);
		labelTagPrefix.setEnabled(enabled);
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText"); //$NON-NLS-1$
		labelScopeQuery = new JLabel();
		textFieldScopeQuery = new JTextPaneWithParameterHighlight();
		labelRemoveTagsMethod = new JLabel();
		comboBoxRemoveTagsMethod = new JComboBox<>();
		labelTagsToRemove = new JLabel();
		comboBoxTagsToRemove = new JComboBox<>();
		labelTagPrefix = new JLabel();
		textFieldTagPrefix = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"2*(default, $lcgap), default:grow", //$NON-NLS-1$
			"3*(default, $lgap), default")); //$NON-NLS-1$

		//---- labelScopeQuery ----
		labelScopeQuery.setText(bundle.getString("UntagItemsPanel.labelScopeQuery.text")); //$NON-NLS-1$
		// The layout has five columns (label at 1, a gap, field at 3, a gap, growing column 5) and
		// seven rows with content on rows 1, 3, 5 and 7. The text panes span columns 3 to 5 so
		// they widen with the panel, while the combos fill only column 3.
		add(labelScopeQuery, CC.xy(1, 1));
		add(textFieldScopeQuery, CC.xywh(3, 1, 3, 1));

		//---- labelRemoveTagsMethod ----
		labelRemoveTagsMethod.setText(bundle.getString("UntagItemsPanel.labelRemoveTagsMethod.text")); //$NON-NLS-1$
		add(labelRemoveTagsMethod, CC.xy(1, 3));

		//---- comboBoxRemoveTagsMethod ----
		comboBoxRemoveTagsMethod.addActionListener(e -> comboBoxRemoveTagsMethodActionPerformed(e));
		add(comboBoxRemoveTagsMethod, CC.xy(3, 3));

		//---- labelTagsToRemove ----
		labelTagsToRemove.setText(bundle.getString("UntagItemsPanel.labelTagsToRemove.text")); //$NON-NLS-1$
		add(labelTagsToRemove, CC.xy(1, 5));

		//---- comboBoxTagsToRemove ----
		comboBoxTagsToRemove.addActionListener(e -> comboBoxTagsToRemoveActionPerformed(e));
		add(comboBoxTagsToRemove, CC.xy(3, 5));

		//---- labelTagPrefix ----
		labelTagPrefix.setText(bundle.getString("UntagItemsPanel.labelTagPrefix.text")); //$NON-NLS-1$
		add(labelTagPrefix, CC.xy(1, 7));
		add(textFieldTagPrefix, CC.xywh(3, 7, 3, 1));
	}

	private JLabel labelScopeQuery;
	private JTextPaneWithParameterHighlight textFieldScopeQuery;
	private JLabel labelRemoveTagsMethod;
	/**
	 * This is a raw type; the constructor installs a model of UntagItemsMethod values, which the
	 * handler casts back on selection.
	 */
	private JComboBox comboBoxRemoveTagsMethod;
	private JLabel labelTagsToRemove;
	private JComboBox comboBoxTagsToRemove;
	private JLabel labelTagPrefix;
	private JTextPaneWithParameterHighlight textFieldTagPrefix;

}
