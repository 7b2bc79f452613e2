/*
 * Swing editor that binds one AddToProductionSetOperation to a form. The form covers scope and
 * name text, an inclusion-strategy combo, a sort-order combo with an editable sort-field table, a
 * create-new/existing choice, and numbering-scheme controls with a live sample of generated ids.
 * updateUi copies the operation's fields into the widgets, and each widget handler copies its
 * value back, marks the operation modified and refreshes the designer's list. Handlers write only
 * while the inherited suspended flag is off and workflowDesignerForm is set, and only when the
 * value really differs. After most edits, updateEnabled and updateNumbering recompute from the
 * operation, and the scheme radio handler swaps which scheme sub-panel sits in panelNumbering.
 */
package com.selmevik.workflow.ui.operations.addtoproductionset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflow.core.execution.options.productionset.InclusionStrategy;
import com.selmevik.workflow.core.execution.options.sorting.SortDirection;
import com.selmevik.workflow.core.execution.options.sorting.SortField;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

public class AddToProductionSetPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetPanel.class);
    /**
     * Runtime text source named "WorkflowText", used for the table column titles, the warning
     * dialog and the sample labels; the static captions built in initComponents come from a
     * separate ResourceBundle instead.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited; every handler reads and writes its public fields directly, and
     * updateUi and updateNumbering read only from it, so it alone decides what the widgets and the
     * sample show.
     */
    private AddToProductionSetOperation operation;
    /**
     * Table model built in the constructor over operation.sortFields; buttonAddActionPerformed
     * appends rows through it and buttonRemoveActionPerformed removes rows through it.
     */
    private CustomTableModel sortFieldsTableModel;

    /**
     * Order matters here: components first, then listeners, then combo models, then the sort
     * table, and updateUi last, so the widgets are filled from the operation only once every
     * listener and model is in place. The operation reference is kept for the panel's lifetime.
     */
    public AddToProductionSetPanel(AddToProductionSetOperation operation) {
        this.operation = operation;

        // Creates every component and attaches the listeners declared there; all field references
        // used below stay null until this returns.
        initComponents();

        // text field listeners ---------------------------------------------------------------------------
        JTextComponentChangeListener.addChangeListener(
                textFieldScope,
                e -> textFieldScopeChanged()
        );
        JTextComponentChangeListener.addChangeListener(
                textFieldProductionSetName,
                e -> textFieldProductionSetNameChanged()
        );
        JTextComponentChangeListener.addChangeListener(
                textFieldDocumentIdPrefix,
                e -> textFieldDocumentIdPrefixChanged()
        );
        JTextComponentChangeListener.addChangeListener(
                textFieldDocumentIdPrefix2,
                e -> textFieldDocumentIdPrefix2Changed()
        );
        // The description pane uses the same change helper as the single-line fields; its handler
        // compares against the operation before writing, so a callback carrying identical text
        // writes nothing.
        JTextComponentChangeListener.addChangeListener(
                textAreaProductionSetDescription,
                e -> textAreaProductionSetDescriptionChanged()
        );
        
        // combo boxes -------------------------------------------------------------------------------------
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        // Only SELECTED_ITEMS is offered, replacing the empty model initComponents left on this
        // combo; the strategy handler compares with equals on operation.inclusionStrategy, so that
        // field must be non-null.
        comboBoxModel.addElement(InclusionStrategy.SELECTED_ITEMS);
        comboBoxItemsToInclude.setModel(comboBoxModel);
        
        // Family separator choices; the selected string goes verbatim into
        // operation.familySeparator and appears between the document number and the family counter
        // in the sample.
        comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("_");
        comboBoxModel.addElement("-");
        comboBoxModel.addElement(" ");
        comboBoxSeparator.setModel(comboBoxModel);
        
        // All SortOrder constants are offered; choosing CUSTOM is what reveals panelSortFields,
        // both in comboBoxSortOrderActionPerformed and in updateUi.
        comboBoxSortOrder.setModel(new DefaultComboBoxModel(SortOrder.values()));
        
        // Replaces the three-item delimiter model set in initComponents; the first entry is an
        // empty string, which joins the parts with nothing between them, so prefix ABC with parts
        // 001, 2 and 0003 gives the sample ABC00120003.
        comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement("");
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("-");
        comboBoxDelimiter.setModel(comboBoxModel);

        // numbering spinners ------------------------------------------------------------------------------------
        spinnerStartNumberingAt.addValueChangeListener((ChangeEvent e) -> spinnerStartNumberingAtStateChanged(e));
        // These spinners also get addChangeListener registrations in initComponents that name the
        // same handlers; if both paths fire for one edit, the second call finds the operation
        // already equal to the spinner and only refreshes the sample.
        spinnerFamilyDigits.addValueChangeListener((ChangeEvent e) -> spinnerFamilyDigitsStateChanged(e));
        spinnerNumberingDigits.addValueChangeListener((ChangeEvent e) -> spinnerNumberingDigitsStateChanged(e));
        spinnerBoxStartNumberingAt.addValueChangeListener((ChangeEvent e) -> spinnerBoxStartNumberingAtStateChanged(e));
        spinnerBoxFrom.addValueChangeListener((ChangeEvent e) -> spinnerBoxFromStateChanged(e));
        spinnerBoxTo.addValueChangeListener((ChangeEvent e) -> spinnerBoxToStateChanged(e));
        spinnerFolderStartNumberingAt.addValueChangeListener((ChangeEvent e) -> spinnerFolderStartNumberingAtStateChanged(e));
        spinnerFolderFrom.addValueChangeListener((ChangeEvent e) -> spinnerFolderFromStateChanged(e));
        spinnerFolderTo.addValueChangeListener((ChangeEvent e) -> spinnerFolderToStateChanged(e));
        spinnerPageStartNumberingAt.addValueChangeListener((ChangeEvent e) -> spinnerPageStartNumberingAtStateChanged(e));
        spinnerPageFrom.addValueChangeListener((ChangeEvent e) -> spinnerPageFromStateChanged(e));
        spinnerPageTo.addValueChangeListener((ChangeEvent e) -> spinnerPageToStateChanged(e));

        // add panel regarding output field order
        tableSortFields.setRowSelectionAllowed(true);

        // Column titles come from iu; the model has two columns, field then direction, matching
        // the two-element Object[] rows held in operation.sortFields.
        List<String> columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.FieldColumn"));
        columnsNames.add(iu.getString("General.OrderColumn"));

        // Runs after an edit to the sort table model; it marks the operation modified and
        // refreshes the list view without the suspended/form guard the widget handlers use, so
        // workflowDesignerForm must be assigned before the user edits the table.
        CustomTableModel.TableChangedCallback tableProcessingStagesChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        operation.normalize();

        // A null list is replaced by three default rows written into the operation itself, so they
        // persist with it: top-level path name ascending, then top-level item date descending,
        // then position ascending. Each row is an Object[] of {SortField, SortDirection}, the
        // shape getUnusedField relies on when it casts column 0.
        if (operation.sortFields == null) {
            operation.sortFields = new ArrayList<>();

            // default sort fields
            operation.sortFields.add(new Object[]{SortField.TOP_LEVEL_EFFECTIVE_PATH_NAME, SortDirection.ASCENDING});
            operation.sortFields.add(new Object[]{SortField.TOP_LEVEL_ITEM_DATE, SortDirection.DESCENDING});
            operation.sortFields.add(new Object[]{SortField.POSITION, SortDirection.ASCENDING});
        }

        // The very list held in operation.sortFields is passed to the model, and getUnusedField
        // later scans operation.sortFields to decide which field a new row gets.
        sortFieldsTableModel = new CustomTableModel(columnsNames, operation.sortFields, tableProcessingStagesChangedCallback);
        tableSortFields.setModel(sortFieldsTableModel);
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // Swing does not install its header there; adding the header to the north of panelTable
        // keeps the column titles above the rows.
        panelTable.add(tableSortFields.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableSortFields, BorderLayout.CENTER);
        JComboBox sortFieldComboBox = new JComboBox(SortField.values());

        // Each column edits through a combo box over its enum's values, so a user edit can put
        // only a SortField into column 0 and a SortDirection into column 1, which keeps the cast
        // in getUnusedField valid.
        tableSortFields.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(sortFieldComboBox));
        tableSortFields.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(SortDirection.values())));

        // Standard JTable client property: when focus leaves the table an open cell edit is
        // stopped and committed instead of staying pending, so a combo choice is not lost when the
        // user clicks elsewhere.
        tableSortFields.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Selection changes drive the Remove button's enabled state.
        tableSortFields.getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> tableSortFieldsSelectionUpdated());
        
        // Final construction step: loads every widget from the operation, then recomputes the
        // scheme sub-panel, enablement, the sample and sort-table visibility.
        updateUi();
    }
    
    /**
     * Remove is enabled only when at least one row is selected; with an empty table or no
     * selection it stays disabled. Runs after add, remove, each selection change and once from
     * updateUi; repaint and revalidate redraw the button state.
     */
    private void tableSortFieldsSelectionUpdated() {
        buttonRemove.setEnabled(tableSortFields.getSelectedRows().length > 0);
        repaint();
        revalidate();
    }

    /**
     * Handler shape shared by the editors below: nothing is written while the inherited suspended
     * flag is set or while workflowDesignerForm is null. Otherwise only a real difference sets
     * modifiedSinceWorkflowSaved and refreshes the designer's list entry, so putting the same text
     * back from updateUi leaves the saved state alone. equals is called on operation.scope, so
     * that field must be non-null.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        
    }
    
    /**
     * Same guard and compare-before-write as the scope handler, applied to productionSetName; a
     * null productionSetName would throw at equals.
     */
    private void textFieldProductionSetNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.productionSetName.equals(textFieldProductionSetName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.productionSetName = textFieldProductionSetName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    
    /**
     * Keeps productionSetDescription in step with the pane inside
     * scrollPaneProductionSetDescription, with the same guard and the same non-null requirement on
     * the stored value.
     */
    private void textAreaProductionSetDescriptionChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.productionSetDescription.equals(textAreaProductionSetDescription.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.productionSetDescription = textAreaProductionSetDescription.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The sample refresh runs whether or not the guard let the write through; because
     * updateNumbering reads operation.documentIdPrefix, the sample shows typed text only once it
     * has been stored.
     */
    private void textFieldDocumentIdPrefixChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.documentIdPrefix.equals(textFieldDocumentIdPrefix.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdPrefix = textFieldDocumentIdPrefix.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Second editor for the same documentIdPrefix field, living on the box/folder/page scheme
     * panel; radioButtonNumberingSchemeActionPerformed copies the stored prefix back into both
     * fields, so whichever panel is shown starts from the same value.
     */
    private void textFieldDocumentIdPrefix2Changed() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.documentIdPrefix.equals(textFieldDocumentIdPrefix2.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdPrefix = textFieldDocumentIdPrefix2.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }

    /**
     * Pushes every operation field into its widget. setSelected on radio buttons and check boxes
     * raises no ActionEvent, so their action handlers do not run from these calls, and the scheme
     * handler is therefore called explicitly below. Text, spinner and combo setters do notify
     * their listeners, but those handlers find equal values and write nothing.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldProductionSetName.setText(operation.productionSetName);
        comboBoxItemsToInclude.setSelectedItem(operation.inclusionStrategy);
        comboBoxSortOrder.setSelectedItem(operation.sortOrder);
        // The two buttons share a ButtonGroup, where setSelected(false) leaves the current choice
        // as it is, so whichever of the pair receives true decides the selection.
        radioButtonCreateNewProductionSet.setSelected(operation.createIfNotExistsOrFrozen);
        radioButtonOnlyAddToExistingProductionSet.setSelected(!operation.createIfNotExistsOrFrozen);
        textAreaProductionSetDescription.setText(operation.productionSetDescription);
        
        // Document-id is selected first as a baseline. Because a grouped setSelected(false) does
        // not clear the choice, the five calls below change the selection only where a flag is
        // true; with all flags false the document-id button stays selected, and if several were
        // true the last one set here would win.
        radioButtonNumberingSchemeDocumentId.setSelected(true);
        radioButtonNumberingSchemeFamilyDocumentId.setSelected(operation.familyNumbering);
        radioButtonNumberingSchemeFilenameDocumentId.setSelected(operation.filenameNumbering);
        radioButtonNumberingSchemePrefixFolderPage.setSelected(operation.prefixFolderPageNumbering);
        radioButtonNumberingSchemePrefixBoxFolderPage.setSelected(operation.prefixBoxFolderPageNumbering);
        radioButtonNumberingSchemePrefixPage.setSelected(operation.prefixPageNumbering);
        
        textFieldDocumentIdPrefix.setText(operation.documentIdPrefix);
        spinnerNumberingDigits.setValue(operation.documentIdDigits);
        comboBoxSeparator.setSelectedItem(operation.familySeparator);
        spinnerFamilyDigits.setValue(operation.familyDigits);
        checkBoxContinuedNumbering.setSelected(operation.continuedNumbering);
        spinnerStartNumberingAt.setValue(operation.startNumberingAt);
        checkBoxFreezeProductionSet.setSelected(operation.freezeProductionSet);
        
        // The second prefix field is loaded from the same documentIdPrefix as the first.
        textFieldDocumentIdPrefix2.setText(operation.documentIdPrefix);
        // Start, From and To values for the box/folder/page schemes; the To values also fix the
        // zero-padding widths used in the sample.
        spinnerBoxStartNumberingAt.setValue(operation.documentIdBoxStart);
        spinnerFolderStartNumberingAt.setValue(operation.documentIdFolderStart);
        spinnerPageStartNumberingAt.setValue(operation.documentIdPageStart);
        spinnerBoxFrom.setValue(operation.documentIdBoxCycleFrom);
        spinnerFolderFrom.setValue(operation.documentIdFolderCycleFrom);
        spinnerPageFrom.setValue(operation.documentIdPageCycleFrom);
        spinnerBoxTo.setValue(operation.documentIdBoxCycleTo);
        spinnerFolderTo.setValue(operation.documentIdFolderCycleTo);
        spinnerPageTo.setValue(operation.documentIdPageCycleTo);
        // For a non-editable combo, setSelectedItem leaves the selection unchanged when the stored
        // delimiter is not one of the model's entries.
        comboBoxDelimiter.setSelectedItem(operation.pageDelimiter);
        
        // A null event is accepted because none of the handlers reads its event argument. This
        // call rebuilds the scheme sub-panel and re-runs the checkbox handlers, which for family,
        // filename and prefix-page schemes force checkbox values.
        radioButtonNumberingSchemeActionPerformed(null);
        updateEnabled();
        updateNumbering();
        tableSortFieldsSelectionUpdated();
        // Same CUSTOM rule as comboBoxSortOrderActionPerformed, applied here without the guard so
        // the sort table has the right visibility on first display.
        if (operation.sortOrder == SortOrder.CUSTOM) {
            panelSortFields.setVisible(true);
        } else {
            panelSortFields.setVisible(false);
        }
    }
    
    /**
     * Strategy changes pass the usual guard; updateUI then re-applies the look and feel to the
     * combo. A strategy other than SELECTED_ITEMS opens a warning whose message is formatted from
     * the chosen strategy and SELECTED_ITEMS; because explicit options are passed, JOptionPane
     * shows just the single OK button rather than yes/no buttons.
     */
    private void comboBoxItemsToIncludeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.inclusionStrategy.equals(comboBoxItemsToInclude.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.inclusionStrategy = (InclusionStrategy) comboBoxItemsToInclude.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
                comboBoxItemsToInclude.updateUI();
                if (operation.inclusionStrategy != InclusionStrategy.SELECTED_ITEMS) {
                    Icon cpuIcon = new ImageIcon(getClass().getResource("/icons/Processor48warning.png"));
                    String[] options = {iu.getString("General.Dialogs.Ok")};
                    JOptionPane.showOptionDialog(
                            this,
                            iu.getFormattedString("AddToProductionSetPanel.RequireMoreResources",
                                    new Object[]{operation.inclusionStrategy.toString(), InclusionStrategy.SELECTED_ITEMS}),
                            workflowDesignerForm.getWindowName(),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            cpuIcon,
                            options,
                            options[0]
                    );
                }
            }
        }
    }
    
    /**
     * Visibility of the sort table follows the combo even when the value did not change, but only
     * while the guard passes. repaint and revalidate are needed because showing or hiding
     * panelSortFields changes the height of its FormLayout row.
     */
    private void comboBoxSortOrderActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.sortOrder.equals(comboBoxSortOrder.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sortOrder = (SortOrder) comboBoxSortOrder.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            if (operation.sortOrder == SortOrder.CUSTOM) {
                panelSortFields.setVisible(true);
            } else {
                panelSortFields.setVisible(false);
            }
            repaint();
            revalidate();
        }
    }
    
    /**
     * Shared by both buttons of the create/existing group; it reads only the create-new button,
     * whose state equals createIfNotExistsOrFrozen. updateEnabled runs unconditionally, and it
     * reads the button rather than the operation, so enablement follows the click even when the
     * guard blocked the write.
     */
    private void radioButtonExistingProductionSetActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.createIfNotExistsOrFrozen != radioButtonCreateNewProductionSet.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createIfNotExistsOrFrozen = radioButtonCreateNewProductionSet.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateEnabled();
    }
    
    /**
     * Also called directly by the scheme handler after it sets this checkbox in code, since
     * setSelected alone raises no action event. After storing, it refreshes enablement and the
     * sample; with continued numbering on, the sample's document counter starts at 500.
     */
    private void checkBoxContinuedNumberingActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.continuedNumbering != checkBoxContinuedNumbering.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.continuedNumbering = checkBoxContinuedNumbering.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateEnabled();
        updateNumbering();
    }
    
    /**
     * Reads the spinner before the guard and stores it as startNumberingAt; the sample's first
     * top-level number comes from this field unless continued numbering is on.
     */
    private void spinnerStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerStartNumberingAt.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.startNumberingAt != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.startNumberingAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Runs for each of the six scheme buttons and from updateUi with a null event. It first
     * mirrors each of the five scheme flags from its button, so after a click at most one flag is
     * true; the plain document-id scheme has no flag and is the state where all five are false.
     * Turning filename numbering on also clears promptForNumberingAtExecution.
     */
    private void radioButtonNumberingSchemeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.familyNumbering != radioButtonNumberingSchemeFamilyDocumentId.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.familyNumbering = radioButtonNumberingSchemeFamilyDocumentId.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }

            if (operation.filenameNumbering != radioButtonNumberingSchemeFilenameDocumentId.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.filenameNumbering = radioButtonNumberingSchemeFilenameDocumentId.isSelected();
                if (operation.filenameNumbering) {
                    operation.promptForNumberingAtExecution = false;
                }
                workflowDesignerForm.updateOperationListView(operation);
            }

            if (operation.prefixFolderPageNumbering != radioButtonNumberingSchemePrefixFolderPage.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.prefixFolderPageNumbering = radioButtonNumberingSchemePrefixFolderPage.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }

            if (operation.prefixBoxFolderPageNumbering != radioButtonNumberingSchemePrefixBoxFolderPage.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.prefixBoxFolderPageNumbering = radioButtonNumberingSchemePrefixBoxFolderPage.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }

            if (operation.prefixPageNumbering != radioButtonNumberingSchemePrefixPage.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.prefixPageNumbering = radioButtonNumberingSchemePrefixPage.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        
        // Both scheme panels are removed before one is re-added, so panelNumbering's first cell
        // never holds two of them; Swing ignores a remove of a child that is not present.
        panelNumbering.remove(panelDocIdNumberingScheme);
        panelNumbering.remove(panelPrefixBoxFolderPageNumberingScheme);
        
        // Both prefix fields are reset from the stored prefix, so switching between the two scheme
        // panels shows the same value.
        textFieldDocumentIdPrefix.setText(operation.documentIdPrefix);
        textFieldDocumentIdPrefix2.setText(operation.documentIdPrefix);

        // Family numbering forces freeze on and continued numbering off, then calls both checkbox
        // handlers to store those values, since setSelected raises no action event. updateEnabled
        // then disables both checkboxes for this scheme, so the forced values stay as long as it
        // is selected.
        if (operation.familyNumbering) {
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxContinuedNumbering.setSelected(false);
            checkBoxContinuedNumberingActionPerformed(e);
            checkBoxFreezeProductionSetActionPerformed(e);
        } else if (operation.filenameNumbering) {
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxContinuedNumbering.setSelected(false);
            checkBoxFreezeProductionSetActionPerformed(e);
            checkBoxContinuedNumberingActionPerformed(e);
        } else if (operation.prefixBoxFolderPageNumbering || operation.prefixFolderPageNumbering) {
            panelNumbering.add(panelPrefixBoxFolderPageNumberingScheme, CC.xywh(1, 1, 2, 1));
        } else if (operation.prefixPageNumbering) {
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
            checkBoxContinuedNumberingActionPerformed(e);
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxFreezeProductionSetActionPerformed(e);
        } else {
            // The plain document-id scheme shows the id panel and leaves both checkboxes
            // unchanged.
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
        }
        // The container's children changed, so revalidate is needed for FormLayout to lay out the
        // newly added panel.
        repaint();
        revalidate();
        updateEnabled();
        updateNumbering();
    }
    
    private void spinnerNumberingDigitsStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerNumberingDigits.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdDigits != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdDigits = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    private void comboBoxSeparatorActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.familySeparator.equals(comboBoxSeparator.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.familySeparator = (String) comboBoxSeparator.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    private void spinnerFamilyDigitsStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFamilyDigits.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.familyDigits != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.familyDigits = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Enablement rules, recomputed after each relevant change. Family-only controls need both
     * create-new and the family scheme, and start-at is off under filename numbering. Continued
     * numbering is disabled for family and filename, and freeze for family, filename and
     * prefix-page, which are the schemes whose checkbox values the scheme handler forces. Prefix
     * and digit count are off only for filename. Box controls follow the three-level scheme; the
     * folder and page controls are not toggled here.
     */
    private void updateEnabled() {
        panelNewProductionSet.setEnabled(radioButtonCreateNewProductionSet.isSelected());
        panelNumbering.setEnabled(radioButtonCreateNewProductionSet.isSelected());
        labelNumberingSchemeFamilySeparator.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        labelNumberingSchemeFamilyDigits.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        comboBoxSeparator.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        spinnerFamilyDigits.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        spinnerStartNumberingAt.setEnabled(radioButtonCreateNewProductionSet.isSelected() && !operation.filenameNumbering);
        checkBoxContinuedNumbering.setEnabled(!operation.familyNumbering && !operation.filenameNumbering);
        checkBoxFreezeProductionSet.setEnabled(!operation.familyNumbering && !operation.filenameNumbering && !operation.prefixPageNumbering);
        textFieldDocumentIdPrefix.setEnabled(!operation.filenameNumbering);
        spinnerNumberingDigits.setEnabled(!operation.filenameNumbering);
        labelBox.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxFrom.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxStartAt.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxTo.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxFrom.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxTo.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxStartNumberingAt.setEnabled(operation.prefixBoxFolderPageNumbering);
    }
    
    /**
     * Builds the read-only sample ids from operation fields only, never from widget values, so it
     * must run after a handler has stored its value. String.replace swaps every exact occurrence
     * of the token {case_prefix} for SAMPL and is case-sensitive. With continued numbering on, the
     * document counter starts at 500 instead of startNumberingAt.
     */
    private void updateNumbering() {
        int startingDocId = operation.startNumberingAt;
        if (operation.continuedNumbering) {
            startingDocId = 500;
        }

        String docIdPrefix = operation.documentIdPrefix
                .replace("{case_prefix}", "SAMPL");
        
        // Filename numbering produces no generated number here, so both sample labels and both
        // sample fields are hidden.
        if (operation.filenameNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(false);
            textFieldSampleNumberingDescendants.setVisible(false);
            labelNumberingSampleTopLevel.setVisible(false);
            labelNumberingSampleDescendants.setVisible(false);
        } else if (operation.prefixBoxFolderPageNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(false);
            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.Sample"));
            labelNumberingSampleDescendants.setVisible(false);
            
            int effectiveDocumentIdBoxStart = operation.documentIdBoxStart;
            int effectiveDocumentIdFolderStart = operation.documentIdFolderStart;
            int effectiveDocumentIdPageStart = operation.documentIdPageStart;
            
            // Continued numbering replaces the three start values with 5, 6 and 7, so the example
            // above would read ABC.005.6.0007.
            if (operation.continuedNumbering) {
                effectiveDocumentIdBoxStart = 5;
                effectiveDocumentIdFolderStart = 6;
                effectiveDocumentIdPageStart = 7;
            }
            
            String sampleOutcomeTopLevel = docIdPrefix;
            sampleOutcomeTopLevel += operation.pageDelimiter;
            // The width needs a To value of at least 1, the minimum of the To spinners' models.
            // The format string is built at run time: To 250 gives floor(2.39) + 1 = 3, hence
            // %03d.
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdBoxCycleTo))) + "d", effectiveDocumentIdBoxStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", effectiveDocumentIdFolderStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", effectiveDocumentIdPageStart);
            
            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
        } else if (operation.prefixFolderPageNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(false);
            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.Sample"));
            labelNumberingSampleDescendants.setVisible(false);
            
            int effectiveDocumentIdFolderStart = operation.documentIdFolderStart;
            int effectiveDocumentIdPageStart = operation.documentIdPageStart;
            
            // Continued numbering shows folder 6 and page 7, as in the three-level case.
            if (operation.continuedNumbering) {
                effectiveDocumentIdFolderStart = 6;
                effectiveDocumentIdPageStart = 7;
            }
            
            String sampleOutcomeTopLevel = docIdPrefix;
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", effectiveDocumentIdFolderStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", effectiveDocumentIdPageStart);
            
            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
        } else {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(true);
            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.TopLevelDocumentSample"));
            labelNumberingSampleDescendants.setVisible(true);
            String sampleOutcomeTopLevel;
            String sampleOutcomeDescendants;
            // Family numbering repeats the top-level number in each descendant and appends the
            // separator and a counter padded to familyDigits. Prefix ABC, 7 digits, start 1,
            // separator '.' and family digits 2 give top level ABC0000001 and descendants
            // ABC0000001.01, ABC0000001.02, ABC0000001.03, ...
            if (operation.familyNumbering) {
                // %0Nd needs documentIdDigits of at least 1, and the digits spinner offers 1 to
                // 20; a number wider than N is printed in full, not cut.
                sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 1);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 2);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 3);
                sampleOutcomeDescendants += ", ...";
            } else {
                sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                startingDocId++;
                sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants += ", ";
                startingDocId++;
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants += ", ";
                startingDocId++;
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants += ", ...";
            }
            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
            textFieldSampleNumberingDescendants.setText(sampleOutcomeDescendants);
        }
    }
    
    /**
     * Freeze state follows the checkbox; the scheme handler calls this directly after forcing the
     * box on. Unlike the continued-numbering handler it refreshes neither enablement nor the
     * sample, and neither of those reads freezeProductionSet.
     */
    private void checkBoxFreezeProductionSetActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.freezeProductionSet != checkBoxFreezeProductionSet.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.freezeProductionSet = checkBoxFreezeProductionSet.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }
    
    /**
     * Box start for the three-level scheme; it appears as the box part of the sample unless
     * continued numbering shows 5 instead.
     */
    private void spinnerBoxStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxStartNumberingAt.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdBoxStart != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdBoxStart = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Folder start for both prefix/folder/page schemes; the sample shows it unless continued
     * numbering shows 6 instead.
     */
    private void spinnerFolderStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderStartNumberingAt.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdFolderStart != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdFolderStart = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Page start for both prefix/folder/page schemes; the sample shows it unless continued
     * numbering shows 7 instead.
     */
    private void spinnerPageStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageStartNumberingAt.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdPageStart != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdPageStart = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Stores the box From value; updateNumbering does not read the From fields, so the refresh
     * leaves the sample as it was.
     */
    private void spinnerBoxFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxFrom.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdBoxCycleFrom != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdBoxCycleFrom = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Stores the folder From value under the usual guard; like the other From values it does not
     * enter the sample.
     */
    private void spinnerFolderFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderFrom.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdFolderCycleFrom != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdFolderCycleFrom = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Stores the page From value under the usual guard; like the other From values it does not
     * enter the sample.
     */
    private void spinnerPageFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageFrom.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdPageCycleFrom != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdPageCycleFrom = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Box To sets the box width in the sample: raising it from 99 to 100 widens the box number
     * from 2 to 3 digits, so 05 becomes 005.
     */
    private void spinnerBoxToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxTo.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdBoxCycleTo != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdBoxCycleTo = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Folder To sets the folder width in the sample: 9 gives one digit, 10 gives two.
     */
    private void spinnerFolderToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderTo.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdFolderCycleTo != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdFolderCycleTo = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Page To sets the page width in the sample: 999 gives three digits, 1000 gives four.
     */
    private void spinnerPageToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageTo.getIntegerValue();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.documentIdPageCycleTo != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentIdPageCycleTo = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * The delimiter string is stored verbatim, including the empty entry; every model entry is a
     * String, so the cast holds.
     */
    private void comboBoxDelimiterActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.pageDelimiter.equals(comboBoxDelimiter.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.pageDelimiter = (String) comboBoxDelimiter.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateNumbering();
    }
    
    /**
     * Ignores its event and re-runs the box-start handler with null, which rereads
     * spinnerBoxStartNumberingAt, stores it under the usual guard and refreshes the sample.
     */
    private void spinnerStartNumberingAtFocusLost(FocusEvent e) {
        spinnerBoxStartNumberingAtStateChanged(null);
    }

    /**
     * Scans SortField constants in declaration order and returns the first one not already in
     * column 0 of any row of operation.sortFields, or null when every constant is listed. Column 0
     * must hold a SortField or null for the cast; the defaults and the column-0 combo editor keep
     * it that way.
     */
    private SortField getUnusedField() {
        SortField candidateSortField = null;

        for (SortField tentativeSortField : SortField.values()) {
            boolean unique = true;
            for (Object[] operationSortField : operation.sortFields) {
                if (tentativeSortField.equals((SortField) operationSortField[0])) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                candidateSortField = tentativeSortField;
                break;
            }
        }

        return candidateSortField;
    }
    
    /**
     * Appends one row with the first unused field and ascending direction, then selects the last
     * row so the new entry is highlighted; when every field is already listed nothing is appended
     * and the existing last row is selected instead.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        if (getUnusedField() != null) {
            // add candidate field
            sortFieldsTableModel.appendRow(new Object[]{getUnusedField(), SortDirection.ASCENDING});
        }
        tableSortFields.setRowSelectionInterval(tableSortFields.getRowCount()-1, tableSortFields.getRowCount()-1);
        tableSortFieldsSelectionUpdated();
    }
    
    /**
     * Removes every selected row by index in one call, then recomputes the Remove button from
     * whatever selection remains.
     */
    private void buttonRemoveActionPerformed(ActionEvent e) {
        sortFieldsTableModel.removeRows(tableSortFields.getSelectedRows());
        tableSortFieldsSelectionUpdated();
    }

    /**
     * Builds all components and nested layouts. The initial texts set here, such as the scope
     * query, the production set name and the sample fields, are replaced when the constructor runs
     * updateUi, and the delimiter model set here is replaced by the constructor. Static captions
     * come from the WorkflowUiText bundle; getString throws MissingResourceException for an absent
     * key.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelProductionSetName = new JLabel();
        textFieldProductionSetName = new JTextPaneWithParameterHighlight();
        labelItemsToInclude = new JLabel();
        comboBoxItemsToInclude = new JComboBox<>();
        labelSortMethod = new JLabel();
        comboBoxSortOrder = new JComboBox<>();
        panelSortFields = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableSortFields = new JTable();
        labelExistingProductionSet = new JLabel();
        radioButtonCreateNewProductionSet = new JRadioButton();
        radioButtonOnlyAddToExistingProductionSet = new JRadioButton();
        panelNewProductionSet = new CustomJPanel();
        labelProductionSetDescription = new JLabel();
        scrollPaneProductionSetDescription = new JScrollPane();
        textAreaProductionSetDescription = new JTextPaneWithPopupMenu();
        labelNumberingScheme = new JLabel();
        radioButtonNumberingSchemeDocumentId = new JRadioButton();
        radioButtonNumberingSchemeFamilyDocumentId = new JRadioButton();
        radioButtonNumberingSchemeFilenameDocumentId = new JRadioButton();
        radioButtonNumberingSchemePrefixPage = new JRadioButton();
        radioButtonNumberingSchemePrefixFolderPage = new JRadioButton();
        radioButtonNumberingSchemePrefixBoxFolderPage = new JRadioButton();
        checkBoxFreezeProductionSet = new JCheckBox();
        panelNumbering = new JPanel();
        panelDocIdNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix = new JLabel();
        labelNumberingSchemeNumberingDigits = new JLabel();
        labelNumberingSchemeFamilySeparator = new JLabel();
        labelNumberingSchemeFamilyDigits = new JLabel();
        textFieldDocumentIdPrefix = new JTextPaneWithParameterHighlight();
        spinnerNumberingDigits = new AutoCommitIntegerJSpinner();
        comboBoxSeparator = new JComboBox<>();
        spinnerFamilyDigits = new AutoCommitIntegerJSpinner();
        labelStartNumberingAt = new JLabel();
        spinnerStartNumberingAt = new AutoCommitIntegerJSpinner();
        panelNumberingSample = new JPanel();
        labelNumberingSampleTopLevel = new JLabel();
        textFieldSampleNumberingTopLevel = new JTextFieldAutoSelectAndCopy();
        labelNumberingSampleDescendants = new JLabel();
        textFieldSampleNumberingDescendants = new JTextFieldAutoSelectAndCopy();
        checkBoxContinuedNumbering = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
        panelPrefixBoxFolderPageNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix2 = new JLabel();
        textFieldDocumentIdPrefix2 = new JTextPaneWithParameterHighlight();
        labelBox = new JLabel();
        labelBoxStartAt = new JLabel();
        spinnerBoxStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelBoxFrom = new JLabel();
        spinnerBoxFrom = new AutoCommitIntegerJSpinner();
        labelBoxTo = new JLabel();
        spinnerBoxTo = new AutoCommitIntegerJSpinner();
        labelFolder = new JLabel();
        labelFolderStartAt = new JLabel();
        spinnerFolderStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelFolderFrom = new JLabel();
        spinnerFolderFrom = new AutoCommitIntegerJSpinner();
        labelFolderTo = new JLabel();
        spinnerFolderTo = new AutoCommitIntegerJSpinner();
        labelPage = new JLabel();
        labelPageStartAt = new JLabel();
        spinnerPageStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelPageFrom = new JLabel();
        spinnerPageFrom = new AutoCommitIntegerJSpinner();
        labelPageTo = new JLabel();
        spinnerPageTo = new AutoCommitIntegerJSpinner();
        labelDelimiter = new JLabel();
        comboBoxDelimiter = new JComboBox<>();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "5*(default, $lgap), default, $nlgap, default, $ugap, default, 18dlu, 4*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("AddToProductionSetPanel.labelScope.text"));
        // The main layout puts labels in column 1 and fields in column 3, with column 2 as a gap;
        // column 3 grows, bounded to 50dlu minimum and 200dlu maximum around its preferred size.
        // Rows alternate content and gap: content sits on odd rows 1 to 13, the new-production-set
        // panel on 15, then after the 18dlu spacer on row 16 the query panels sit on 17 and 19.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // This scope text is overwritten from operation.scope when updateUi runs.
        add(textFieldScope, CC.xy(3, 1));

        //---- labelProductionSetName ----
        labelProductionSetName.setText(bundle.getString("AddToProductionSetPanel.labelProductionSetName.text"));
        add(labelProductionSetName, CC.xy(1, 3));

        //---- textFieldProductionSetName ----
        textFieldProductionSetName.setText("Production 1");
        add(textFieldProductionSetName, CC.xy(3, 3));

        //---- labelItemsToInclude ----
        labelItemsToInclude.setText(bundle.getString("AddToProductionSetPanel.labelItemsToInclude.text"));
        add(labelItemsToInclude, CC.xy(1, 5));

        //---- comboBoxItemsToInclude ----
        comboBoxItemsToInclude.addActionListener(e -> comboBoxItemsToIncludeActionPerformed(e));
        // The listener is attached now, but the model holding the combo's only choice is installed
        // later by the constructor.
        add(comboBoxItemsToInclude, CC.xy(3, 5));

        //---- labelSortMethod ----
        labelSortMethod.setText(bundle.getString("AddToProductionSetPanel.labelSortOrder.text"));
        add(labelSortMethod, CC.xy(1, 7));

        //---- comboBoxSortOrder ----
        comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
        add(comboBoxSortOrder, CC.xy(3, 7));

        //======== panelSortFields ========
        {
            // Holds the add/remove buttons above the scrolled table; its visibility is switched by
            // the CUSTOM sort-order rule.
            panelSortFields.setBorder(new TitledBorder(bundle.getString("AddToProductionSetPanel.panelSortFields.border")));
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
                // The two-row model given to the table below is replaced in the constructor by
                // sortFieldsTableModel, which also re-adds the table to panelTable's centre along
                // with its header.
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                //---- tableSortFields ----
                tableSortFields.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                panelTable.add(tableSortFields, BorderLayout.CENTER);
            }
            scrollPane.setViewportView(panelTable);
            panelSortFields.add(scrollPane, CC.xy(1, 3));
        }
        // Spans all three columns on row 9, so hiding it leaves that row empty.
        add(panelSortFields, CC.xywh(1, 9, 3, 1));

        //---- labelExistingProductionSet ----
        labelExistingProductionSet.setText(bundle.getString("AddToProductionSetPanel.labelExistingProductionSet.text"));
        add(labelExistingProductionSet, CC.xy(1, 11));

        //---- radioButtonCreateNewProductionSet ----
        radioButtonCreateNewProductionSet.setText(bundle.getString("AddToProductionSetPanel.radioButtonCreateNewProductionSet.text"));
        radioButtonCreateNewProductionSet.addActionListener(e -> radioButtonExistingProductionSetActionPerformed(e));
        add(radioButtonCreateNewProductionSet, CC.xy(3, 11));

        //---- radioButtonOnlyAddToExistingProductionSet ----
        radioButtonOnlyAddToExistingProductionSet.setText(bundle.getString("AddToProductionSetPanel.radioButtonOnlyAddToExistingProductionSet.text"));
        radioButtonOnlyAddToExistingProductionSet.addActionListener(e -> radioButtonExistingProductionSetActionPerformed(e));
        add(radioButtonOnlyAddToExistingProductionSet, CC.xy(3, 13));

        //======== panelNewProductionSet ========
        {
            // Inner rows: description on row 3, its scroll pane spanning rows 3 to 5 with a 36dlu
            // minimum; scheme radios on odd rows 7 to 17; freeze on 19; panelNumbering on 21;
            // continued numbering on 23.
            panelNewProductionSet.setBorder(new TitledBorder(bundle.getString("AddToProductionSetPanel.panelNewProductionSet.border")));
            panelNewProductionSet.setLayout(new FormLayout(
                "1dlu, 3dlu, 2*(default, $lcgap), default:grow, $lcgap, 1dlu",
                "1dlu, $lgap, default, $lgap, [36dlu,default], $lgap, 3*(default, $nlgap), 3*(default, $lgap), default, $ugap, default, $lgap, default, $ugap, 1dlu, $lgap, default"));

            //---- labelProductionSetDescription ----
            labelProductionSetDescription.setText(bundle.getString("AddToProductionSetPanel.labelProductionSetDescription.text"));
            panelNewProductionSet.add(labelProductionSetDescription, CC.xy(3, 3));

            //======== scrollPaneProductionSetDescription ========
            {
                textAreaProductionSetDescription.setFont(new Font("Tahoma", Font.PLAIN, 11));
                scrollPaneProductionSetDescription.setViewportView(textAreaProductionSetDescription);
            }
            panelNewProductionSet.add(scrollPaneProductionSetDescription, CC.xywh(5, 3, 3, 3));

            //---- labelNumberingScheme ----
            labelNumberingScheme.setText(bundle.getString("AddToProductionSetPanel.labelNumberingScheme.text"));
            panelNewProductionSet.add(labelNumberingScheme, CC.xy(3, 7));

            //---- radioButtonNumberingSchemeDocumentId ----
            radioButtonNumberingSchemeDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeDocumentId.text"));
            // Every scheme button shares one handler, which reads all six buttons rather than the
            // event source.
            radioButtonNumberingSchemeDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeDocumentId, CC.xy(5, 7));

            //---- radioButtonNumberingSchemeFamilyDocumentId ----
            radioButtonNumberingSchemeFamilyDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeFamilyDocumentId.text"));
            radioButtonNumberingSchemeFamilyDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeFamilyDocumentId, CC.xy(5, 9));

            //---- radioButtonNumberingSchemeFilenameDocumentId ----
            radioButtonNumberingSchemeFilenameDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeFilenameDocumentId.text"));
            radioButtonNumberingSchemeFilenameDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeFilenameDocumentId, CC.xy(5, 11));

            //---- radioButtonNumberingSchemePrefixPage ----
            radioButtonNumberingSchemePrefixPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixPage.text"));
            radioButtonNumberingSchemePrefixPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixPage, CC.xy(5, 13));

            //---- radioButtonNumberingSchemePrefixFolderPage ----
            radioButtonNumberingSchemePrefixFolderPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixFolderPage.text"));
            radioButtonNumberingSchemePrefixFolderPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixFolderPage, CC.xy(5, 15));

            //---- radioButtonNumberingSchemePrefixBoxFolderPage ----
            radioButtonNumberingSchemePrefixBoxFolderPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixBoxFolderPage.text"));
            radioButtonNumberingSchemePrefixBoxFolderPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixBoxFolderPage, CC.xy(5, 17));

            //---- checkBoxFreezeProductionSet ----
            checkBoxFreezeProductionSet.setText(bundle.getString("AddToProductionSetPanel.checkBoxFreezeProductionSet.text"));
            checkBoxFreezeProductionSet.addActionListener(e -> checkBoxFreezeProductionSetActionPerformed(e));
            panelNewProductionSet.add(checkBoxFreezeProductionSet, CC.xywh(3, 19, 5, 1));

            //======== panelNumbering ========
            {
                panelNumbering.setLayout(new FormLayout(
                    "300dlu, $lcgap, default:grow",
                    "default"));

                //======== panelDocIdNumberingScheme ========
                {
                    panelDocIdNumberingScheme.setLayout(new FormLayout(
                        "1dlu, [60dlu,default], 3*($lcgap, default)",
                        "3*(default, $lgap), default"));

                    //---- labelNumberingSchemePrefix ----
                    labelNumberingSchemePrefix.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemePrefix.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemePrefix, CC.xy(2, 1));

                    //---- labelNumberingSchemeNumberingDigits ----
                    labelNumberingSchemeNumberingDigits.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeNumberingDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeNumberingDigits, CC.xy(4, 1));

                    //---- labelNumberingSchemeFamilySeparator ----
                    labelNumberingSchemeFamilySeparator.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeFamilySeparator.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilySeparator, CC.xy(6, 1));

                    //---- labelNumberingSchemeFamilyDigits ----
                    labelNumberingSchemeFamilyDigits.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeFamilyDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilyDigits, CC.xy(8, 1));

                    //---- textFieldDocumentIdPrefix ----
                    textFieldDocumentIdPrefix.setText("{CASE_PREFIX}");
                    // Overwritten from operation.documentIdPrefix by updateUi and by the scheme
                    // handler.
                    panelDocIdNumberingScheme.add(textFieldDocumentIdPrefix, CC.xy(2, 3));

                    //---- spinnerNumberingDigits ----
                    spinnerNumberingDigits.setModel(new SpinnerNumberModel(7, 1, 20, 1));
                    // The model allows 1 to 20 digits to be picked; the initial 7 is replaced by
                    // updateUi.
                    spinnerNumberingDigits.addChangeListener(e -> spinnerNumberingDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerNumberingDigits, CC.xy(4, 3));

                    //---- comboBoxSeparator ----
                    comboBoxSeparator.addActionListener(e -> comboBoxSeparatorActionPerformed(e));
                    panelDocIdNumberingScheme.add(comboBoxSeparator, CC.xy(6, 3));

                    //---- spinnerFamilyDigits ----
                    spinnerFamilyDigits.setModel(new SpinnerNumberModel(2, 1, 20, 1));
                    // Family counter width may be picked from 1 to 20; the initial 2 is replaced
                    // by updateUi.
                    spinnerFamilyDigits.addChangeListener(e -> spinnerFamilyDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerFamilyDigits, CC.xy(8, 3));

                    //---- labelStartNumberingAt ----
                    labelStartNumberingAt.setText("Start numbering at:");
                    panelDocIdNumberingScheme.add(labelStartNumberingAt, CC.xy(2, 5));

                    //---- spinnerStartNumberingAt ----
                    spinnerStartNumberingAt.setModel(new SpinnerNumberModel(1, 0, null, 1));
                    // Start value has a minimum of 0 and no maximum, since the model's upper bound
                    // is null.
                    spinnerStartNumberingAt.addChangeListener(e -> spinnerStartNumberingAtStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerStartNumberingAt, CC.xywh(4, 5, 3, 1));
                }
                // The id scheme panel takes columns 1 and 2 of panelNumbering (300dlu plus gap);
                // the scheme handler removes it and re-adds it, or the box/folder/page panel, at
                // this same cell.
                panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));

                //======== panelNumberingSample ========
                {
                    panelNumberingSample.setLayout(new FormLayout(
                        "default:grow",
                        "2*(default), $ugap, 2*(default)"));

                    //---- labelNumberingSampleTopLevel ----
                    labelNumberingSampleTopLevel.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSampleTopLevel.text"));
                    panelNumberingSample.add(labelNumberingSampleTopLevel, CC.xy(1, 1));

                    //---- textFieldSampleNumberingTopLevel ----
                    textFieldSampleNumberingTopLevel.setText("Test1, Test2");
                    // Sample fields are read-only and borderless, shown in a bold font derived
                    // from their current style; updateNumbering supplies their text.
                    textFieldSampleNumberingTopLevel.setEditable(false);
                    textFieldSampleNumberingTopLevel.setBorder(null);
                    textFieldSampleNumberingTopLevel.setFont(textFieldSampleNumberingTopLevel.getFont().deriveFont(textFieldSampleNumberingTopLevel.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldSampleNumberingTopLevel, CC.xy(1, 2));

                    //---- labelNumberingSampleDescendants ----
                    labelNumberingSampleDescendants.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSampleDescendants.text"));
                    panelNumberingSample.add(labelNumberingSampleDescendants, CC.xy(1, 4));

                    //---- textFieldSampleNumberingDescendants ----
                    textFieldSampleNumberingDescendants.setText("Test1, Test2");
                    textFieldSampleNumberingDescendants.setEditable(false);
                    textFieldSampleNumberingDescendants.setBorder(null);
                    textFieldSampleNumberingDescendants.setFont(textFieldSampleNumberingDescendants.getFont().deriveFont(textFieldSampleNumberingDescendants.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldSampleNumberingDescendants, CC.xy(1, 5));
                }
                panelNumbering.add(panelNumberingSample, CC.xy(3, 1));
            }
            // panelNumbering spans columns 3 to 9 of the new-production-set panel on row 21.
            panelNewProductionSet.add(panelNumbering, CC.xywh(3, 21, 7, 1));

            //---- checkBoxContinuedNumbering ----
            checkBoxContinuedNumbering.setText("Continued numbering");
            checkBoxContinuedNumbering.addActionListener(e -> checkBoxContinuedNumberingActionPerformed(e));
            panelNewProductionSet.add(checkBoxContinuedNumbering, CC.xywh(3, 23, 3, 1));
        }
        add(panelNewProductionSet, CC.xywh(1, 15, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("AddToProductionSetPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("production-set:\"{last_production_set_name}\"");
            // This query preview keeps its fixed text; no handler here changes it.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 17, 3, 1));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("AddToProductionSetPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("{last_production_set_name}");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 19, 3, 1));

        //======== panelPrefixBoxFolderPageNumberingScheme ========
        {
            // Built here but not added to any parent; the scheme handler places it in
            // panelNumbering's first cell for the two prefix/folder/page schemes. Its columns hold
            // row labels at 2, start-at labels at 4, start spinners at 6, From at 8 and 10, and To
            // at 12 and 14; box, folder, page and delimiter use rows 3, 5, 7 and 9.
            panelPrefixBoxFolderPageNumberingScheme.setLayout(new FormLayout(
                "1dlu, 2*(default, $lcgap), [40dlu,default], $lcgap, default, $lcgap, [40dlu,default], $lcgap, default, $lcgap, [40dlu,default]",
                "5*(default, $lgap), default"));

            //---- labelNumberingSchemePrefix2 ----
            labelNumberingSchemePrefix2.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemePrefix2.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelNumberingSchemePrefix2, CC.xy(2, 1));

            //---- textFieldDocumentIdPrefix2 ----
            textFieldDocumentIdPrefix2.setText("{CASE_PREFIX}");
            panelPrefixBoxFolderPageNumberingScheme.add(textFieldDocumentIdPrefix2, CC.xywh(4, 1, 5, 1));

            //---- labelBox ----
            labelBox.setText(bundle.getString("AddToProductionSetPanel.labelBox.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBox, CC.xy(2, 3));

            //---- labelBoxStartAt ----
            labelBoxStartAt.setText(bundle.getString("AddToProductionSetPanel.labelBoxStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxStartAt, CC.xy(4, 3));

            //---- spinnerBoxStartNumberingAt ----
            spinnerBoxStartNumberingAt.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerBoxStartNumberingAt.addChangeListener(e -> spinnerBoxStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxStartNumberingAt, CC.xy(6, 3));

            //---- labelBoxFrom ----
            labelBoxFrom.setText(bundle.getString("AddToProductionSetPanel.labelBoxFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxFrom, CC.xy(8, 3));

            //---- spinnerBoxFrom ----
            spinnerBoxFrom.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerBoxFrom.addChangeListener(e -> spinnerBoxFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxFrom, CC.xy(10, 3));

            //---- labelBoxTo ----
            labelBoxTo.setText(bundle.getString("AddToProductionSetPanel.labelBoxTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxTo, CC.xy(12, 3));

            //---- spinnerBoxTo ----
            spinnerBoxTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            // To spinners have a minimum of 1 where the other spinners allow 0, which keeps log10
            // in updateNumbering defined for values picked here.
            spinnerBoxTo.addChangeListener(e -> spinnerBoxToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxTo, CC.xy(14, 3));

            //---- labelFolder ----
            labelFolder.setText(bundle.getString("AddToProductionSetPanel.labelFolder.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolder, CC.xy(2, 5));

            //---- labelFolderStartAt ----
            labelFolderStartAt.setText(bundle.getString("AddToProductionSetPanel.labelFolderStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderStartAt, CC.xy(4, 5));

            //---- spinnerFolderStartNumberingAt ----
            spinnerFolderStartNumberingAt.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerFolderStartNumberingAt.addChangeListener(e -> spinnerFolderStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderStartNumberingAt, CC.xy(6, 5));

            //---- labelFolderFrom ----
            labelFolderFrom.setText(bundle.getString("AddToProductionSetPanel.labelFolderFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderFrom, CC.xy(8, 5));

            //---- spinnerFolderFrom ----
            spinnerFolderFrom.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerFolderFrom.addChangeListener(e -> spinnerFolderFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderFrom, CC.xy(10, 5));

            //---- labelFolderTo ----
            labelFolderTo.setText(bundle.getString("AddToProductionSetPanel.labelFolderTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderTo, CC.xy(12, 5));

            //---- spinnerFolderTo ----
            spinnerFolderTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerFolderTo.addChangeListener(e -> spinnerFolderToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderTo, CC.xy(14, 5));

            //---- labelPage ----
            labelPage.setText(bundle.getString("AddToProductionSetPanel.labelPage.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPage, CC.xy(2, 7));

            //---- labelPageStartAt ----
            labelPageStartAt.setText(bundle.getString("AddToProductionSetPanel.labelPageStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageStartAt, CC.xy(4, 7));

            //---- spinnerPageStartNumberingAt ----
            spinnerPageStartNumberingAt.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerPageStartNumberingAt.addChangeListener(e -> spinnerPageStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageStartNumberingAt, CC.xy(6, 7));

            //---- labelPageFrom ----
            labelPageFrom.setText(bundle.getString("AddToProductionSetPanel.labelPageFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageFrom, CC.xy(8, 7));

            //---- spinnerPageFrom ----
            spinnerPageFrom.setModel(new SpinnerNumberModel(1, 0, null, 1));
            spinnerPageFrom.addChangeListener(e -> spinnerPageFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageFrom, CC.xy(10, 7));

            //---- labelPageTo ----
            labelPageTo.setText(bundle.getString("AddToProductionSetPanel.labelPageTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageTo, CC.xy(12, 7));

            //---- spinnerPageTo ----
            spinnerPageTo.setModel(new SpinnerNumberModel(1, 1, null, 1));
            spinnerPageTo.addChangeListener(e -> spinnerPageToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageTo, CC.xy(14, 7));

            //---- labelDelimiter ----
            labelDelimiter.setText(bundle.getString("AddToProductionSetPanel.labelDelimiter.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelDelimiter, CC.xy(2, 9));

            //---- comboBoxDelimiter ----
            comboBoxDelimiter.setModel(new DefaultComboBoxModel<>(new String[] {
                ".",
                ",",
                "_"
            }));
            // The constructor later swaps this three-entry model for one that starts with an empty
            // string.
            comboBoxDelimiter.addActionListener(e -> comboBoxDelimiterActionPerformed(e));
            panelPrefixBoxFolderPageNumberingScheme.add(comboBoxDelimiter, CC.xy(4, 9));
        }

        // Grouping makes the two production-set buttons mutually exclusive; the group is local, so
        // nothing else holds it.
        ButtonGroup buttonGroupExistingProductionSet = new ButtonGroup();
        buttonGroupExistingProductionSet.add(radioButtonCreateNewProductionSet);
        buttonGroupExistingProductionSet.add(radioButtonOnlyAddToExistingProductionSet);

        // All six scheme buttons share one group, which is why a click can leave at most one
        // scheme flag set.
        ButtonGroup buttonGroupNumberingScheme = new ButtonGroup();
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeFamilyDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeFilenameDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixPage);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixFolderPage);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixBoxFolderPage);
    }

    /**
     * Every component field is assigned in initComponents; the constructor and handlers assume
     * none is null.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelProductionSetName;
    private JTextPaneWithParameterHighlight textFieldProductionSetName;
    private JLabel labelItemsToInclude;
    private JComboBox comboBoxItemsToInclude;
    private JLabel labelSortMethod;
    private JComboBox comboBoxSortOrder;
    private JPanel panelSortFields;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableSortFields;
    private JLabel labelExistingProductionSet;
    private JRadioButton radioButtonCreateNewProductionSet;
    private JRadioButton radioButtonOnlyAddToExistingProductionSet;
    private CustomJPanel panelNewProductionSet;
    private JLabel labelProductionSetDescription;
    private JScrollPane scrollPaneProductionSetDescription;
    private JTextPaneWithPopupMenu textAreaProductionSetDescription;
    private JLabel labelNumberingScheme;
    private JRadioButton radioButtonNumberingSchemeDocumentId;
    private JRadioButton radioButtonNumberingSchemeFamilyDocumentId;
    private JRadioButton radioButtonNumberingSchemeFilenameDocumentId;
    private JRadioButton radioButtonNumberingSchemePrefixPage;
    private JRadioButton radioButtonNumberingSchemePrefixFolderPage;
    private JRadioButton radioButtonNumberingSchemePrefixBoxFolderPage;
    private JCheckBox checkBoxFreezeProductionSet;
    /**
     * Its first cell swaps between the two scheme panels, while column 3 keeps the sample panel.
     */
    private JPanel panelNumbering;
    private CustomJPanel panelDocIdNumberingScheme;
    private JLabel labelNumberingSchemePrefix;
    private JLabel labelNumberingSchemeNumberingDigits;
    private JLabel labelNumberingSchemeFamilySeparator;
    private JLabel labelNumberingSchemeFamilyDigits;
    private JTextPaneWithParameterHighlight textFieldDocumentIdPrefix;
    private AutoCommitIntegerJSpinner spinnerNumberingDigits;
    private JComboBox comboBoxSeparator;
    private AutoCommitIntegerJSpinner spinnerFamilyDigits;
    private JLabel labelStartNumberingAt;
    private AutoCommitIntegerJSpinner spinnerStartNumberingAt;
    private JPanel panelNumberingSample;
    private JLabel labelNumberingSampleTopLevel;
    /**
     * Read-only sample outputs whose text and visibility are set only by updateNumbering.
     */
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingTopLevel;
    private JLabel labelNumberingSampleDescendants;
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingDescendants;
    private JCheckBox checkBoxContinuedNumbering;
    private JPanel panelQuery;
    private JLabel labelQuery;
    /**
     * Read-only query preview with fixed text.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    private CustomJPanel panelPrefixBoxFolderPageNumberingScheme;
    private JLabel labelNumberingSchemePrefix2;
    private JTextPaneWithParameterHighlight textFieldDocumentIdPrefix2;
    private JLabel labelBox;
    private JLabel labelBoxStartAt;
    private AutoCommitIntegerJSpinner spinnerBoxStartNumberingAt;
    private JLabel labelBoxFrom;
    private AutoCommitIntegerJSpinner spinnerBoxFrom;
    private JLabel labelBoxTo;
    private AutoCommitIntegerJSpinner spinnerBoxTo;
    private JLabel labelFolder;
    private JLabel labelFolderStartAt;
    private AutoCommitIntegerJSpinner spinnerFolderStartNumberingAt;
    private JLabel labelFolderFrom;
    private AutoCommitIntegerJSpinner spinnerFolderFrom;
    private JLabel labelFolderTo;
    private AutoCommitIntegerJSpinner spinnerFolderTo;
    private JLabel labelPage;
    private JLabel labelPageStartAt;
    private AutoCommitIntegerJSpinner spinnerPageStartNumberingAt;
    private JLabel labelPageFrom;
    private AutoCommitIntegerJSpinner spinnerPageFrom;
    private JLabel labelPageTo;
    private AutoCommitIntegerJSpinner spinnerPageTo;
    private JLabel labelDelimiter;
    /**
     * Typed to String like its entries; the delimiter handler still casts getSelectedItem.
     */
    private JComboBox<String> comboBoxDelimiter;
}
