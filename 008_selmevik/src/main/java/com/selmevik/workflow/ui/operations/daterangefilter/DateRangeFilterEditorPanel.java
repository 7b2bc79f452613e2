/*
 * Swing editor that binds the fields of a DateRangeFilterOperation to form controls and writes
 * user edits straight back into that operation. The constructor builds the controls through
 * initComponents, then attaches change listeners and fills the combo boxes. updateUi copies the
 * operation's values into the controls and rebuilds the property-name table model. Each control
 * handler runs only while suspended is false and workflowDesignerForm is set; it stores a changed
 * value, sets modifiedSinceWorkflowSaved and asks the form to refresh the operation list. The
 * interval type decides which date pickers are enabled, and the date criteria decides whether the
 * property-name panel is shown.
 */
package com.selmevik.workflow.ui.operations.daterangefilter;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.DateExComboBox;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflow.core.execution.options.daterangefilter.DateCriteria;
import com.selmevik.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.selmevik.workflow.core.execution.options.daterangefilter.FilterActionType;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;
import com.selmevik.workflow.ui.general.LocalizableEnumListCellRenderer;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class DateRangeFilterEditorPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DateRangeFilterEditorPanel.class);
    /**
     * Localized text that changes at runtime comes from this helper, while initComponents reads
     * its fixed labels from the WorkflowUiText bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private DateRangeFilterOperation operation;
    /**
     * A new model replaces this one on every updateUi call, and its edit callback rebuilds
     * operation.datePropertyNames.
     */
    private CustomTableModel dateFieldsTableModel;

    /**
     * initComponents must run first because every listener, model and format below is attached to
     * the controls it creates.
     */
    public DateRangeFilterEditorPanel(DateRangeFilterOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldActionName, e -> textFieldActionNameChanged());

        comboBoxAction.setModel(new DefaultComboBoxModel(FilterActionType.values()));
        comboBoxActionScope.setModel(new DefaultComboBoxModel(MatchScope.values()));
        comboBoxDateCriteria.setModel(new DefaultComboBoxModel(DateCriteria.values()));

        // EnumSet.range takes the constants from BETWEEN through BEFORE in declaration order, so
        // only those interval types are offered.
        EnumSet<DateFilterIntervalType> dateFilterIntervalTypeEnumSet = EnumSet.range(DateFilterIntervalType.BETWEEN, DateFilterIntervalType.BEFORE);
        comboBoxDateRangeMode.setModel(new DefaultComboBoxModel(dateFilterIntervalTypeEnumSet.toArray()));
        comboBoxDateRangeMode.setRenderer(new LocalizableEnumListCellRenderer());
        // The short date-and-time format uses the default locale and fits the pickers, which
        // initComponents sets to show the time.
        datePickerAfter.setFormat(SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
        datePickerBefore.setFormat(SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
        // Any change of row selection re-checks whether the Remove button may be enabled.
        tablePropertyNames.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldActionName.setText(operation.actionName);
        comboBoxAction.setSelectedItem(operation.filterActionType);
        comboBoxActionScope.setSelectedItem(operation.filterActionScope);
        comboBoxDateCriteria.setSelectedItem(operation.dateCriteria);
        comboBoxDateRangeMode.setSelectedItem(operation.dateFilterIntervalType);

        datePickerAfter.setDate(operation.dateAfter);
        datePickerBefore.setDate(operation.dateBefore);
        updateDatePickersEnabled();

        tableSelectionUpdated();

        // A TAG action gets the tag wording for the name label; every other action type gets the
        // plain text wording.
        String actionNameText = (operation.filterActionType == FilterActionType.TAG)
                ? iu.getString("DateRangeFilterEditorPanel.labelActionName.tag")
                : iu.getString("DateRangeFilterEditorPanel.labelActionName.text");
        labelActionName.setText(actionNameText);

        // The property-name table only matters for DATE_PROPERTIES, so it is hidden for other
        // criteria.
        boolean propertyNamesVisible = operation.dateCriteria.equals(DateCriteria.DATE_PROPERTIES);
        panelPropertyNames.setVisible(propertyNamesVisible);

        // Each stored name becomes a one-column row, in the set's iteration order.
        List<Object[]> dateFieldNamesArray = operation.datePropertyNames.stream().map(dateFieldName -> {
            return new Object[]{dateFieldName};
        }).collect(Collectors.toList());
        // Rebuilds the property name set from the table on every edit, rejecting duplicates
        dateFieldsTableModel = new CustomTableModel(Collections.singletonList("Property name"), dateFieldNamesArray, () -> {
            // The set is rebuilt from the table rows in order, and LinkedHashSet keeps that row
            // order. For rows "a", "b", "a", the third row shows the dialog and has its cell
            // blanked, leaving {a, b}. Blank cells are skipped, so newly added rows do not count
            // until they are filled in.
            operation.datePropertyNames = new LinkedHashSet<>();
            for (int i = 0; i < dateFieldsTableModel.getRowCount(); i++) {
                String dateFieldName = (String) dateFieldsTableModel.getValueAt(i, 0);
                if (!dateFieldName.equals("")) {
                    if (operation.datePropertyNames.contains(dateFieldName)) {
                        JOptionPane.showOptionDialog(this,
                                iu.getFormattedString("DateRangeFilterEditorPanel.DuplicateFieldName", dateFieldName),
                                workflowDesignerForm.getWindowName(),
                                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                null, new String[]{iu.getString("General.Dialogs.Ok")}, null);
                        dateFieldsTableModel.setValueAt("", i, 0);
                        repaint();
                    } else {
                        operation.datePropertyNames.add(dateFieldName);
                    }
                }
            }
            // The operation is flagged as modified after every table edit, even if the resulting
            // set is unchanged.
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        });
        // The table sits inside panelTable rather than directly in the scroll pane viewport, so
        // its header does not appear on its own and is added here by hand. Adding the table again
        // moves it from NORTH, where initComponents placed it, to CENTER.
        panelTable.add(tablePropertyNames.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tablePropertyNames, BorderLayout.CENTER);
        tablePropertyNames.setModel(dateFieldsTableModel);
        tablePropertyNames.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        // Committing the edit when focus leaves makes the model callback run, so a typed name is
        // not lost when the user clicks elsewhere.
        tablePropertyNames.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE);
        // Single selection means the Remove button deletes exactly the one selected row.
        tablePropertyNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Copies the edited scope text into the operation, but only when it differs from the stored
     * value.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldActionNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.actionName.equals(textFieldActionName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.actionName = textFieldActionName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void datePickerAfterActionPerformed(ActionEvent e) {
        // The equality check relies on operation.dateAfter being non-null.
        if (!suspended && workflowDesignerForm != null && !operation.dateAfter.equals(datePickerAfter.getDate())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateAfter = datePickerAfter.getDate();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void datePickerBeforeActionPerformed(ActionEvent e) {
        // Same pattern as the after-date picker, applied to operation.dateBefore.
        if (!suspended && workflowDesignerForm != null && !operation.dateBefore.equals(datePickerBefore.getDate())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateBefore = datePickerBefore.getDate();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxDateRangeModeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.dateFilterIntervalType.equals(comboBoxDateRangeMode.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateFilterIntervalType = (DateFilterIntervalType) comboBoxDateRangeMode.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            // The enabled state of the pickers follows the newly chosen interval type.
            updateDatePickersEnabled();
        }
    }

    private void comboBoxActionActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.filterActionType.equals(comboBoxAction.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.filterActionType = (FilterActionType) comboBoxAction.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            // The label is refreshed even when the type did not change, so it always matches the
            // combo box.
            String actionNameText = (operation.filterActionType == FilterActionType.TAG)
                    ? iu.getString("DateRangeFilterEditorPanel.labelActionName.tag")
                    : iu.getString("DateRangeFilterEditorPanel.labelActionName.text");
            labelActionName.setText(actionNameText);
        }
    }

    private void comboBoxActionScopeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.filterActionScope.equals(comboBoxActionScope.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.filterActionScope = (MatchScope) comboBoxActionScope.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxDateCriteriaActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.dateCriteria.equals(comboBoxDateCriteria.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.dateCriteria = (DateCriteria) comboBoxDateCriteria.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            // Visibility is re-applied even when the value did not change, so the panel always
            // matches the selected criteria.
            boolean propertyNamesVisible = operation.dateCriteria.equals(DateCriteria.DATE_PROPERTIES);
            panelPropertyNames.setVisible(propertyNamesVisible);
        }
    }

    private void tableSelectionUpdated() {
        // getSelectedRow returns -1 when no row is selected, which disables Remove.
        buttonRemove.setEnabled(tablePropertyNames.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // The new row starts blank, and the model callback ignores it until a name is typed into
        // it.
        dateFieldsTableModel.appendRow(new String[]{""});
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // Remove is enabled only while a row is selected, so the index passed here is at least 0.
        dateFieldsTableModel.removeRow(tablePropertyNames.getSelectedRow());
        tableSelectionUpdated();
    }

    /**
     * BETWEEN enables both pickers, BEFORE disables the after-date picker, and AFTER disables the
     * before-date picker.
     */
    private void updateDatePickersEnabled() {
        boolean datePickerAfterEnabled = !operation.dateFilterIntervalType.equals(DateFilterIntervalType.BEFORE);
        boolean datePickerBeforeEnabled = !operation.dateFilterIntervalType.equals(DateFilterIntervalType.AFTER);
        datePickerBefore.setEnabled(datePickerBeforeEnabled);
        datePickerAfter.setEnabled(datePickerAfterEnabled);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelDateRange = new JLabel();
        comboBoxDateRangeMode = new JComboBox<>();
        datePickerAfter = new DateExComboBox();
        datePickerBefore = new DateExComboBox();
        labelDateCriteria = new JLabel();
        comboBoxDateCriteria = new JComboBox<>();
        panelPropertyNames = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tablePropertyNames = new JTable();
        labelAction = new JLabel();
        comboBoxAction = new JComboBox<>();
        labelActionName = new JLabel();
        textFieldActionName = new JTextPaneWithParameterHighlight();
        labelActionScope = new JLabel();
        comboBoxActionScope = new JComboBox<>();
        // Columns 1, 3, 5, 7 and 9 hold components, with gap columns between them, and only column
        // 9 grows. The 13 rows work the same way, with components on odd rows; a span of 7
        // starting at column 3 reaches the growing column.
        setLayout(new FormLayout(
                "55dlu, 3*($lcgap, default), $lcgap, default:grow",
                "6*(default, $lgap), default"));

        labelScope.setText(bundle.getString("DateRangeFilterEditorPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xywh(3, 1, 7, 1));

        labelDateRange.setText(bundle.getString("DateRangeFilterEditorPanel.labelDateRange.text"));
        add(labelDateRange, CC.xy(1, 3));

        comboBoxDateRangeMode.addActionListener(e -> comboBoxDateRangeModeActionPerformed(e));
        add(comboBoxDateRangeMode, CC.xy(3, 3));

        // Hiding the None button means the picker offers no button for clearing the date.
        datePickerAfter.setEditable(true);
        datePickerAfter.setShowNoneButton(false);
        datePickerAfter.setTimeDisplayed(true);
        datePickerAfter.setStretchToFit(true);
        datePickerAfter.addActionListener(e -> datePickerAfterActionPerformed(e));
        add(datePickerAfter, CC.xy(5, 3));

        datePickerBefore.setEditable(true);
        datePickerBefore.setTimeDisplayed(true);
        datePickerBefore.setStretchToFit(true);
        datePickerBefore.setShowNoneButton(false);
        datePickerBefore.addActionListener(e -> datePickerBeforeActionPerformed(e));
        add(datePickerBefore, CC.xy(7, 3));

        labelDateCriteria.setText(bundle.getString("DateRangeFilterEditorPanel.labelDateCriteria.text"));
        add(labelDateCriteria, CC.xy(1, 5));

        comboBoxDateCriteria.addActionListener(e -> comboBoxDateCriteriaActionPerformed(e));
        add(comboBoxDateCriteria, CC.xy(3, 5));

        // The property-name section stacks the add/remove buttons above the scrolling table in a
        // single growing column.
        panelPropertyNames.setBorder(new TitledBorder(bundle.getString("DateRangeFilterEditorPanel.panelPropertyNames.border")));
        panelPropertyNames.setLayout(new FormLayout(
                "${growing-button}",
                "default, $lgap, default"));

        panelButtons.setLayout(new FormLayout(
                "20dlu, $lcgap, 20dlu",
                "default"));

        buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
        buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
        panelButtons.add(buttonAdd, CC.xy(1, 1));

        buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
        buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
        panelButtons.add(buttonRemove, CC.xy(3, 1));

        panelPropertyNames.add(panelButtons, CC.xy(1, 1));

        // panelTable uses BorderLayout so updateUi can place the header at NORTH and the table at
        // CENTER.
        panelTable.setBorder(new TitledBorder(""));
        panelTable.setForeground(new Color(240, 240, 240));
        panelTable.setLayout(new BorderLayout());

        // This two-row placeholder model is replaced by the CustomTableModel built in updateUi.
        tablePropertyNames.setModel(new DefaultTableModel(
                new Object[][]{
                        {null},
                        {null},
                },
                new String[]{
                        "Test1"
                }
        ));
        panelTable.add(tablePropertyNames, BorderLayout.NORTH);
        scrollPane.setViewportView(panelTable);

        panelPropertyNames.add(scrollPane, CC.xy(1, 3));

        add(panelPropertyNames, CC.xywh(1, 7, 9, 1));

        labelAction.setText(bundle.getString("DateRangeFilterEditorPanel.labelAction.text"));
        add(labelAction, CC.xy(1, 9));

        comboBoxAction.addActionListener(e -> comboBoxActionActionPerformed(e));
        add(comboBoxAction, CC.xy(3, 9));

        // updateUi overwrites this initial text with the tag or text wording, depending on the
        // action type.
        labelActionName.setText(bundle.getString("DateRangeFilterEditorPanel.labelActionName.text"));
        add(labelActionName, CC.xy(1, 11));
        add(textFieldActionName, CC.xywh(3, 11, 7, 1));

        labelActionScope.setText(bundle.getString("DateRangeFilterEditorPanel.labelActionScope.text"));
        add(labelActionScope, CC.xy(1, 13));

        comboBoxActionScope.addActionListener(e -> comboBoxActionScopeActionPerformed(e));
        add(comboBoxActionScope, CC.xy(3, 13));
    }

    /**
     * These controls are created in initComponents and stay null until the constructor has called
     * it.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelDateRange;
    private JComboBox comboBoxDateRangeMode;
    private DateExComboBox datePickerAfter;
    private DateExComboBox datePickerBefore;
    private JLabel labelDateCriteria;
    private JComboBox comboBoxDateCriteria;
    private JPanel panelPropertyNames;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tablePropertyNames;
    private JLabel labelAction;
    private JComboBox comboBoxAction;
    private JLabel labelActionName;
    private JTextPaneWithParameterHighlight textFieldActionName;
    private JLabel labelActionScope;
    private JComboBox comboBoxActionScope;
}
