/*
 * Edits an add-to-item-set operation through a Swing form. initComponents builds and lays out the
 * widgets, the constructor wires text-change listeners and fills the combo box models, and
 * updateUi copies the operation's current values into the widgets. Each edit handler writes the
 * new value straight into the operation's fields, marks the operation as modified since the
 * workflow was saved and asks the designer form to refresh its operation list. It does this only
 * when the inherited suspended flag is off, a designer form is attached and the value really
 * differs. The deduplication handlers also rewrite a read-only query field that depends on the
 * chosen deduplication method.
 */
package com.selmevik.workflow.ui.operations.addtoitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.operations.AddToItemSetOperation;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.core.execution.options.itemset.InclusionStrategy;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;

public class AddToItemSetEditorPanel extends OperationEditorPanel {

    /**
     * Supplies the localized dialog texts; the widget labels come from a separate resource bundle
     * read in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Edited in place: every handler assigns directly to this object's fields, so the panel holds
     * no copy of the settings.
     */
    private AddToItemSetOperation operation;

    /**
     * initComponents must run first, because every widget field is null until it has created them
     * and the listener and model calls below would fail.
     */
    public AddToItemSetEditorPanel(AddToItemSetOperation operation) {
        this.operation = operation;

        initComponents();

        // Default choice for a new panel; updateUi later replaces it with the operation's
        // createIfNotExists value.
        radioButtonCreateNewItemSet.setSelected(true);

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldItemSetName, e -> textFieldItemSetNameChanged());
        JTextComponentChangeListener.addChangeListener(textPaneItemSetDescription, e -> textPaneItemSetDescriptionChanged());
        JTextComponentChangeListener.addChangeListener(textFieldBatchName, e -> textFieldBatchNameChanged());

        // The inclusion combo offers only SELECTED_ITEMS, so that is the only value a user can
        // pick here.
        DefaultComboBoxModel inclusionStrategyComboBoxModel = new DefaultComboBoxModel();
        inclusionStrategyComboBoxModel.addElement(InclusionStrategy.SELECTED_ITEMS);
        comboBoxItemsToInclude.setModel(inclusionStrategyComboBoxModel);

        // Both deduplication combos list every constant of their enum, in declaration order.
        comboBoxDeduplicateItemsBy.setModel(new DefaultComboBoxModel(DeduplicateBy.values()));
        comboBoxDeduplicationMethod.setModel(new DefaultComboBoxModel(DeduplicationMethod.values()));
    }

    private void textFieldScopeChanged() {
        // The equality check keeps updateUi, which writes the operation's own value back into the
        // field, from marking the workflow as modified when nothing changed.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldItemSetNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.itemSetName.equals(textFieldItemSetName.getText())) {
            // A semicolon is refused: the user sees an error dialog, the field is rewritten
            // without it (for example "a;b" becomes "ab"), and the operation is not updated in
            // this pass. Only text free of semicolons reaches the else branch.
            if (textFieldItemSetName.getText().contains(";")) {
                String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
                JOptionPane.showOptionDialog(
                        this,
                        iu.getString("AddToItemSetEditorPanel.CannotContainSemicolon"),
                        workflowDesignerForm.getWindowName(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[0]);

                textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";", ""));
            } else {
                operation.modifiedSinceWorkflowSaved = true;
                operation.itemSetName = textFieldItemSetName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern as the scope handler, but the description is read from the multi-line pane
     * inside the new-item-set panel.
     */
    private void textPaneItemSetDescriptionChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.itemSetDescription.equals(textPaneItemSetDescription.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.itemSetDescription = textPaneItemSetDescription.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldBatchNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.batchName.equals(textFieldBatchName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.batchName = textFieldBatchName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes the operation's values into every widget. The equality guards in the handlers stop
     * these writes from marking the operation as modified.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldItemSetName.setText(operation.itemSetName);
        textPaneItemSetDescription.setText(operation.itemSetDescription);
        textFieldBatchName.setText(operation.batchName);
        comboBoxDeduplicateItemsBy.setSelectedItem(operation.deduplicateBy);
        comboBoxItemsToInclude.setSelectedItem(operation.inclusionStrategy);
        comboBoxDeduplicationMethod.setSelectedItem(operation.deduplicationMethod);

        // setSelected on a grouped radio button fires no action event, so the handler is invoked
        // by hand at the end to bring the panel's enabled state into line.
        if (operation.createIfNotExists) {
            radioButtonCreateNewItemSet.setSelected(true);
        } else {
            radioButtonOnlyAddToExistingItemSet.setSelected(true);
        }

        radioButtonExistingItemSetActionPerformed(null);
    }

    /**
     * Called with a null event from updateUi and with a real event by either radio button. The
     * new-item-set panel is enabled only while "create new" is selected, and that choice is stored
     * as createIfNotExists.
     */
    private void radioButtonExistingItemSetActionPerformed(ActionEvent e) {
        panelNewItemset.setEnabled(radioButtonCreateNewItemSet.isSelected());

        if (!suspended && workflowDesignerForm != null && operation.createIfNotExists != radioButtonCreateNewItemSet.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createIfNotExists = radioButtonCreateNewItemSet.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the chosen inclusion strategy and refreshes the combo's look. Any strategy other than
     * SELECTED_ITEMS brings up a warning dialog with a processor icon, whose message is filled
     * with the chosen strategy and with SELECTED_ITEMS.
     */
    private void comboBoxItemsToIncludeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.inclusionStrategy.equals(comboBoxItemsToInclude.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.inclusionStrategy = (InclusionStrategy) comboBoxItemsToInclude.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            comboBoxItemsToInclude.updateUI();

            if (operation.inclusionStrategy != InclusionStrategy.SELECTED_ITEMS) {
                // The icon is loaded from the classpath root; getResource returns null if the file
                // is absent.
                Icon cpuIcon = new ImageIcon(getClass().getResource("/icons/Processor48warning.png"));

                String[] options = new String[]{iu.getString("General.Dialogs.Ok")};

                JOptionPane.showOptionDialog(
                        this,
                        iu.getFormattedString(
                                "AddToItemSetEditorPanel.RequireMoreResources",
                                new Object[]{operation.inclusionStrategy.toString(),
                                        InclusionStrategy.SELECTED_ITEMS}),
                        workflowDesignerForm.getWindowName(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        cpuIcon,
                        options,
                        options[0]);
            }
        }
    }

    /**
     * updateTextFieldQuery runs even when the guard blocks the write, so the query text always
     * follows the deduplication method stored in the operation.
     */
    private void comboBoxDeduplicateItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.deduplicateBy.equals(comboBoxDeduplicateItemsBy.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicateBy = (DeduplicateBy) comboBoxDeduplicateItemsBy.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }

        updateTextFieldQuery();
    }

    /**
     * Reads the operation, not the combo box. For example, with method NONE the field shows the
     * last item-set batch; with any other method it shows the last originals batch.
     */
    private void updateTextFieldQuery() {
        if (operation.deduplicationMethod == DeduplicationMethod.NONE) {
            textFieldQuery.setText("item-set-batch:\"{last_item_set_batch}\"");
        } else {
            textFieldQuery.setText("item-set-batch:\"{last_item_set_originals_batch}\"");
        }
    }

    /**
     * The query refresh sits after the guarded block, so with a new method selected it sees the
     * value that was just stored.
     */
    private void comboBoxDeduplicationMethodActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.deduplicationMethod.equals(comboBoxDeduplicationMethod.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationMethod = (DeduplicationMethod) comboBoxDeduplicationMethod.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            comboBoxDeduplicationMethod.updateUI();
        }

        updateTextFieldQuery();
    }

    /**
     * Creates every widget before any is placed, so each field is non-null when the layout code
     * refers to it.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelItemSetName = new JLabel();
        textFieldItemSetName = new JTextPaneWithParameterHighlight();
        labelItemsToInclude = new JLabel();
        comboBoxItemsToInclude = new JComboBox<>();
        labelBatchName = new JLabel();
        textFieldBatchName = new JTextPaneWithParameterHighlight();
        label1 = new JLabel();
        radioButtonCreateNewItemSet = new JRadioButton();
        radioButtonOnlyAddToExistingItemSet = new JRadioButton();
        panelNewItemset = new CustomJPanel();
        labelDeduplicateItems = new JLabel();
        comboBoxDeduplicateItemsBy = new JComboBox<>();
        labelDeduplicatioMethod = new JLabel();
        comboBoxDeduplicationMethod = new JComboBox<>();
        labelItemSetDescription = new JLabel();
        scrollPaneItemSetDescription = new JScrollPane();
        textPaneItemSetDescription = new JTextPaneWithPopupMenu();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, [50dlu,pref,200dlu]:grow",
                "4*(default, $lgap), default, $nlgap, default, $ugap, 2*(default), $lgap, default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("AddToItemSetEditorPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelItemSetName ----
        labelItemSetName.setText(bundle.getString("AddToItemSetEditorPanel.labelItemSetName.text"));
        add(labelItemSetName, CC.xy(1, 3));
        add(textFieldItemSetName, CC.xy(3, 3));

        //---- labelItemsToInclude ----
        labelItemsToInclude.setText(bundle.getString("AddToItemSetEditorPanel.labelItemsToInclude.text"));
        add(labelItemsToInclude, CC.xy(1, 5));

        //---- comboBoxItemsToInclude ----
        comboBoxItemsToInclude.addActionListener(e -> comboBoxItemsToIncludeActionPerformed(e));
        add(comboBoxItemsToInclude, CC.xy(3, 5));

        //---- labelBatchName ----
        labelBatchName.setText(bundle.getString("AddToItemSetEditorPanel.labelBatchName.text"));
        add(labelBatchName, CC.xy(1, 7));

        //---- textFieldBatchName ----
        textFieldBatchName.setText("{DATE}");
        add(textFieldBatchName, CC.xy(3, 7));

        //---- label1 ----
        label1.setText(bundle.getString("AddToItemSetEditorPanel.label1.text"));
        add(label1, CC.xy(1, 9));

        //---- radioButtonCreateNewItemSet ----
        radioButtonCreateNewItemSet.setText(bundle.getString("AddToItemSetEditorPanel.radioButtonCreateNewItemSet.text"));
        // Both radio buttons share one handler, which reads the selection state rather than the
        // event source.
        radioButtonCreateNewItemSet.addActionListener(e -> radioButtonExistingItemSetActionPerformed(e));
        add(radioButtonCreateNewItemSet, CC.xy(3, 9));

        //---- radioButtonOnlyAddToExistingItemSet ----
        radioButtonOnlyAddToExistingItemSet.setText(bundle.getString("AddToItemSetEditorPanel.radioButtonOnlyAddToExistingItemSet.text"));
        radioButtonOnlyAddToExistingItemSet.addActionListener(e -> radioButtonExistingItemSetActionPerformed(e));
        add(radioButtonOnlyAddToExistingItemSet, CC.xy(3, 11));

        //======== panelNewItemset ========
        {
            panelNewItemset.setBorder(new EtchedBorder());
            // The inner grid has 7 columns and 13 rows. Labels go in column 3 and editors in
            // column 5, and 1dlu edge rows and columns keep the widgets off the etched border. Row
            // 9 is filled with at least 36dlu for the description.
            panelNewItemset.setLayout(new FormLayout(
                    "1dlu, $lcgap, default, $lcgap, default:grow, $lcgap, 1dlu",
                    "1dlu, 2*($lgap, default), $ugap, default, $lgap, fill:[36dlu,default], $ugap, default, $lgap, 1dlu"));

            //---- labelDeduplicateItems ----
            labelDeduplicateItems.setText(bundle.getString("AddToItemSetEditorPanel.labelDeduplicateItems.text"));
            panelNewItemset.add(labelDeduplicateItems, CC.xy(3, 3));

            //---- comboBoxDeduplicateItemsBy ----
            comboBoxDeduplicateItemsBy.addActionListener(e -> comboBoxDeduplicateItemsActionPerformed(e));
            panelNewItemset.add(comboBoxDeduplicateItemsBy, CC.xy(5, 3));

            //---- labelDeduplicatioMethod ----
            labelDeduplicatioMethod.setText(bundle.getString("AddToItemSetEditorPanel.labelDeduplicatioMethod.text"));
            panelNewItemset.add(labelDeduplicatioMethod, CC.xy(3, 5));

            //---- comboBoxDeduplicationMethod ----
            comboBoxDeduplicationMethod.addActionListener(e -> comboBoxDeduplicationMethodActionPerformed(e));
            panelNewItemset.add(comboBoxDeduplicationMethod, CC.xy(5, 5));

            //---- labelItemSetDescription ----
            labelItemSetDescription.setText(bundle.getString("AddToItemSetEditorPanel.labelItemSetDescription.text"));
            panelNewItemset.add(labelItemSetDescription, CC.xy(3, 7));

            //======== scrollPaneItemSetDescription ========
            {
                // Always showing the vertical scroll bar keeps the description box the same width
                // however much text it holds.
                scrollPaneItemSetDescription.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                scrollPaneItemSetDescription.setViewportView(textPaneItemSetDescription);
            }
            // Spans columns 5 to 7 and rows 7 to 9, so the description reaches down into the 36dlu
            // row.
            panelNewItemset.add(scrollPaneItemSetDescription, CC.xywh(5, 7, 3, 3));
        }
        // Spans all three outer columns so the bordered panel takes the full width.
        add(panelNewItemset, CC.xywh(1, 13, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow",
                    "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("AddToItemSetEditorPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("item-set-batch:\"{last_item_set_originals_batch}\"");
            // Read-only and borderless, so the query appears as bold text rather than as an input
            // box.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing Font.BOLD into the current style keeps any existing style bits, such as
            // italic, while adding bold.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 14, 3, 1));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                    "default, $lcgap, default:grow",
                    "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("AddToItemSetEditorPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("item-set-originals:\"{last_item_set_name}\"");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 16, 3, 1));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(radioButtonCreateNewItemSet);
        buttonGroup1.add(radioButtonOnlyAddToExistingItemSet);
    }

    /**
     * Widget fields are all assigned in initComponents; the constructor and handlers assume they
     * are non-null after it runs.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelItemSetName;
    private JTextPaneWithParameterHighlight textFieldItemSetName;
    private JLabel labelItemsToInclude;
    /**
     * Left as a raw type, so selected items come back as Object and the handlers cast them to the
     * enum type.
     */
    private JComboBox comboBoxItemsToInclude;
    private JLabel labelBatchName;
    private JTextPaneWithParameterHighlight textFieldBatchName;
    private JLabel label1;
    private JRadioButton radioButtonCreateNewItemSet;
    private JRadioButton radioButtonOnlyAddToExistingItemSet;
    /**
     * Its enabled state is toggled by the radio-button handler; it holds the deduplication and
     * description editors.
     */
    private CustomJPanel panelNewItemset;
    private JLabel labelDeduplicateItems;
    private JComboBox comboBoxDeduplicateItemsBy;
    private JLabel labelDeduplicatioMethod;
    private JComboBox comboBoxDeduplicationMethod;
    private JLabel labelItemSetDescription;
    private JScrollPane scrollPaneItemSetDescription;
    private JTextPaneWithPopupMenu textPaneItemSetDescription;
    private JPanel panelQuery;
    private JLabel labelQuery;
    /**
     * Its text is kept in step with the operation's deduplication method by updateTextFieldQuery.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
}
