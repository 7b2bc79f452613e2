/*
 * Edits a ProcessingReportOperation in a Swing panel. Three text fields hold the scope, the custom
 * template path and the report path, and three tables list processing stages, report views and
 * extra case folders. The constructor builds the widgets and wraps each of the operation's lists
 * in a CustomTableModel. Each model's callback marks the operation modified and refreshes the
 * workflow designer's list entry. Text listeners copy edits back only when the inherited suspended
 * flag is off, a designer form is attached and the text differs. Right-click handlers select the
 * clicked row and open a popup whose move handlers reselect the row at its new index.
 */
package com.selmevik.workflow.ui.operations.processingreport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ProcessingReportOperation;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.CaseInsensitiveComparator;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.BooleanCellRenderer;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ProcessingReportPanel extends OperationEditorPanel
{
    /**
     * Shared logger for the execution-context trace and the warnings raised when metadata profiles
     * or a case folder's parent cannot be read.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportPanel.class);

    /**
     * Supplies column headers and dialog titles from the "WorkflowText" bundle, while
     * initComponents reads its labels from a separate ResourceBundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited, set once in the constructor; every listener writes into its
     * public fields and lists directly.
     */
    private ProcessingReportOperation operation;

    /**
     * Each of these three models is built in the constructor over one of the operation's lists and
     * replaces the placeholder DefaultTableModel that initComponents installs.
     */
    private CustomTableModel processingStagesTableModel;
    private CustomTableModel reportViewsTableModel;
    private CustomTableModel additionalCasesTableModel;
    /**
     * Header names for whichever table is being set up; it is reassigned to a new list before each
     * model is built, so a model keeping the list it received is unaffected by the next table's
     * headers.
     */
    private List<String> columnsNames;

    /**
     * Change callbacks handed to the matching models; each marks the workflow unsaved and
     * refreshes the designer's view of this operation.
     */
    private CustomTableModel.TableChangedCallback tableProcessingStagesChangedCallback;
    private CustomTableModel.TableChangedCallback tableReportViewsChangedCallback;
    private CustomTableModel.TableChangedCallback tableAdditionalCasesChangedCallback;

    /**
     * initComponents must run first because everything after it configures the widgets it creates,
     * and updateUi runs last so the listeners registered here are already attached when the
     * operation's values are loaded.
     */
    public ProcessingReportPanel(ProcessingReportOperation operation)
    {
        this.operation = operation;

        initComponents();

        // Init custom components

        tableProcessingStages.setRowSelectionAllowed(true);

        // Init processing stages table

        columnsNames = new ArrayList<>();
        // Headers in model column order: stage name, query, size method and the
        // exclude-from-overview flag; the width, editor and class settings below rely on these
        // indexes 0 to 3.
        columnsNames.add(iu.getString("General.StageNameColumn"));
        columnsNames.add(iu.getString("General.QueryColumn"));
        columnsNames.add(iu.getString("General.ComputeSizeByMethodColumn"));
        columnsNames.add(iu.getString("General.ExcludeFromOverviewColumn"));

        // For stage edits the callback marks the workflow unsaved, runs validateNamesUnique over
        // the stage list with "Custom stage" as its label, then refreshes the designer's operation
        // entry.
        tableProcessingStagesChangedCallback = () ->
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.validateNamesUnique(operation.processingStages, "Custom stage");

            // Update operation list view in workflow designer form
            workflowDesignerForm.updateOperationListView(operation);
        };

        // normalize runs before any model is created, so the tables wrap the operation's lists in
        // whatever state normalize leaves them.
        operation.normalize();

        Map<Integer, Class> columnClasses;

        // Only column 3 is given a class; declaring it Boolean lets JTable pick its check-box
        // editor for the exclude-from-overview cells.
        columnClasses = new HashMap<>();
        columnClasses.put(3, Boolean.class);

        // The model receives the operation's stage list itself, together with the headers, the
        // callback and the column-class map.
        processingStagesTableModel = new CustomTableModel(columnsNames, operation.processingStages, tableProcessingStagesChangedCallback, columnClasses);

        tableProcessingStages.setModel(processingStagesTableModel);

        // A JTable outside a scroll pane does not show its header on its own, so the header is put
        // in the NORTH slot of the BorderLayout panel above the table.
        panelProcessingStagesTable.add(tableProcessingStages.getTableHeader(), BorderLayout.NORTH);
        panelProcessingStagesTable.add(tableProcessingStages, BorderLayout.CENTER);

        tableProcessingStages.getColumnModel().getColumn(0).setMinWidth(150);
        tableProcessingStages.getColumnModel().getColumn(1).setPreferredWidth(500);
        tableProcessingStages.getColumnModel().getColumn(2).setMinWidth(200);
        // Size-method cells are edited through a combo box listing every SizeMethod constant in
        // declaration order.
        JComboBox jComboBoxSizeMethod = new JComboBox(SizeMethod.values());
        tableProcessingStages.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(jComboBoxSizeMethod));
        tableProcessingStages.getColumnModel().getColumn(3).setMinWidth(150);
        // The Boolean column gets BooleanCellRenderer here; the parameter-highlight renderers for
        // columns 0 and 1 are installed later by updateUi.
        tableProcessingStages.getColumnModel().getColumn(3).setCellRenderer(new BooleanCellRenderer());

        // Every selection change re-evaluates whether the stage Remove button is usable.
        tableProcessingStages.getSelectionModel().addListSelectionListener(event -> tableProcessingStagesSelectionUpdated());

        // Init additional cases table

        tableAdditionalCases.setRowSelectionAllowed(true);

        // A single column holding the case folder paths that
        // buttonAdditionalCasesAddActionPerformed appends as absolute paths.
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.LocationsColumn"));

        // Case-folder edits only mark the workflow unsaved and refresh the designer; unlike stages
        // and views there is no name-uniqueness check.
        tableAdditionalCasesChangedCallback = () ->
        {
            operation.modifiedSinceWorkflowSaved = true;

            // Update operation list view in workflow designer form
            workflowDesignerForm.updateOperationListView(operation);
        };

        // Built without a column-class map, over the operation's additionalCasesLocations list.
        additionalCasesTableModel = new CustomTableModel(columnsNames, operation.additionalCasesLocations, tableAdditionalCasesChangedCallback);

        tableAdditionalCases.setModel(additionalCasesTableModel);

        panelTableAdditionalCasesTable.add(tableAdditionalCases.getTableHeader(), BorderLayout.NORTH);
        panelTableAdditionalCasesTable.add(tableAdditionalCases, BorderLayout.CENTER);

        // Keeps the case-folder Remove button in step with the selection.
        tableAdditionalCases.getSelectionModel().addListSelectionListener(event -> tableAdditionalCasesSelectionUpdated());

        // Init report views table

        tableReportViewsChangedCallback = () ->
        {
            // For view edits the callback marks the workflow unsaved, runs validateNamesUnique
            // with "Custom view", then invalidates and repaints this panel before refreshing the
            // designer entry.
            operation.modifiedSinceWorkflowSaved = true;
            operation.validateNamesUnique(operation.reportViews, "Custom view");
            this.invalidate();
            this.repaint();

            workflowDesignerForm.updateOperationListView(operation);
        };

        columnsNames = new ArrayList<>();
        // Two headers: the view name and an options column whose cells hold the ReportView object
        // for each row.
        columnsNames.add(iu.getString("General.ViewNameColumn"));
        columnsNames.add(iu.getString("General.OptionsColumn"));

        List<Boolean> columnsEditable;

        columnsEditable = new ArrayList<>();
        columnsEditable.add(true);
        columnsEditable.add(false);

        // Built with the headers, the operation's view list and the callback, without a
        // column-class map.
        reportViewsTableModel = new CustomTableModel(columnsNames, operation.reportViews, tableReportViewsChangedCallback);

        tableReportViews.setModel(reportViewsTableModel);

        panelTableReportViewsTable.add(tableReportViews.getTableHeader(), BorderLayout.NORTH);
        panelTableReportViewsTable.add(tableReportViews, BorderLayout.CENTER);

        tableReportViews.getColumnModel().getColumn(0).setMinWidth(150);
        tableReportViews.getColumnModel().getColumn(1).setPreferredWidth(500);
        // The options column is edited by ProcessingReportViewCellEditor, which receives this
        // panel and the metadata profile names looked up now, during construction.
        tableReportViews.getColumnModel().getColumn(1).setCellEditor(new ProcessingReportViewCellEditor(this, getMetadataProfilesNames()));

        // Keeps the view Remove button in step with the selection.
        tableReportViews.getSelectionModel().addListSelectionListener(event -> tableReportViewsSelectionUpdated());

        // Assign listener to text fields

        JTextComponentChangeListener.addChangeListener(textFieldReportPath, (e) -> textFieldReportPathChanged());
        // The three text listeners fire on document changes, including the setText calls in
        // updateUi; each handler compares the text with the operation's value first, so loading
        // identical values does not flag the workflow as modified.
        JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, (e) -> textFieldCustomTemplateChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());

        // The "terminateEditOnFocusLost" client property makes JTable end an active cell edit when
        // focus leaves the table, so a typed value is committed rather than left open in the
        // editor; the same applies to the next two tables.
        tableAdditionalCases.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableProcessingStages.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableReportViews.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Loads the operation into the text fields and sets renderers and button states; it must
        // follow the model setup because it reads the new column models.
        updateUi();
    }

    /**
     * Returns the same operation instance passed to the constructor.
     */
    public ProcessingReportOperation getOperation()
    {
        return operation;
    }

    /**
     * Gathers the metadata profile names for the operation's execution context and orders them
     * with CaseInsensitiveComparator. Any exception on the way, such as a missing execution
     * context, is logged as a warning and answered with a one-entry list holding "Default", so
     * callers never receive null.
     */
    public List<String> getMetadataProfilesNames()
    {
        try
        {
            List<String> metadataProfilesNames = new ArrayList<>();

            ExecutionContext executionContext = operation.getExecutionContext();
            // Logged at info level on every call, including when the context is null just before
            // the failure that sends control to the catch block.
            LOGGER.info("Execution context: " + executionContext);
            metadataProfilesNames.addAll(NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities));
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

            return metadataProfilesNames;
        }
        catch(Exception e)
        {
            LOGGER.warn("Cannot update metadata profiles", e);

            List<String> metadataProfilesNames = new ArrayList<>();
            // The fallback list is freshly built on each failure, so callers may modify it.
            metadataProfilesNames.add("Default");

            return metadataProfilesNames;
        }
    }

    /**
     * Remove is enabled only while at least one row is selected; the add, remove and updateUi
     * paths call this directly so the button matches without waiting for a selection event.
     */
    private void tableProcessingStagesSelectionUpdated()
    {
        // Update properties according to the current selection
        buttonProcessingStagesRemove.setEnabled(tableProcessingStages.getSelectedRows().length > 0);
    }

    /**
     * Same rule as for stages, applied to the report views table and its Remove button.
     */
    private void tableReportViewsSelectionUpdated()
    {
        // Update properties according to the current selection
        buttonReportViewsRemove.setEnabled(tableReportViews.getSelectedRows().length > 0);
    }

    /**
     * Same rule again for the additional cases table.
     */
    private void tableAdditionalCasesSelectionUpdated()
    {
        // Update properties according to the current selection
        buttonAdditionalCasesRemove.setEnabled(tableAdditionalCases.getSelectedRows().length > 0);
    }

    /**
     * Copies the scope text into the operation, skipping the update while suspended, before a
     * designer form is attached, or when the text already equals operation.scope; that last test
     * keeps the load in updateUi from marking the workflow modified.
     */
    private void textFieldScopeChanged()
    {
        if(!suspended && (workflowDesignerForm != null) && (!operation.scope.equals(textFieldScope.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes the operation's current values into the widgets and can be called again after the
     * operation changes; it also resets renderers, button states and scroll-pane borders.
     */
    @Override
    public void updateUi()
    {
        // A null template path is turned into an empty string first, because
        // textFieldCustomTemplateChanged calls equals on this field.
        if(operation.customReportTemplatePath == null) operation.customReportTemplatePath = "";

        // Setting these texts triggers the change listeners, which then find the text equal to the
        // stored value and leave the operation alone.
        textFieldScope.setText(operation.scope);
        textFieldReportPath.setText(operation.reportLocation);
        textFieldCustomTemplate.setText(operation.customReportTemplatePath);

        // New TableCellParameterHighlighter instances are installed on each call, for the stage
        // name, stage query and view name columns.
        tableProcessingStages.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableProcessingStages.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        tableReportViews.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());

        // Brings the three Remove buttons in line with the current selections, which may be empty
        // right after construction.
        tableProcessingStagesSelectionUpdated();
        tableReportViewsSelectionUpdated();
        tableAdditionalCasesSelectionUpdated();

        // Both borders are cleared here as well as in initComponents.
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
    }

    private void buttonProcessingStagesAddActionPerformed(ActionEvent e)
    {
        // A new stage row starts as "Custom Stage" with an empty query, AUDITED_SIZE and not
        // excluded, in that column order.
        processingStagesTableModel.appendRow(new Object[]{"Custom Stage", "", SizeMethod.AUDITED_SIZE, false});
        // The appended row is the last one, so with 3 existing rows the count becomes 4 and rows 3
        // to 3 are selected.
        tableProcessingStages.setRowSelectionInterval(tableProcessingStages.getRowCount()-1, tableProcessingStages.getRowCount()-1);
        tableProcessingStagesSelectionUpdated();
    }

    private void buttonProcessingStagesRemoveActionPerformed(ActionEvent e)
    {
        // All selected rows are removed in one call, after which the Remove button state is
        // recomputed from what remains selected.
        processingStagesTableModel.removeRows(tableProcessingStages.getSelectedRows());
        tableProcessingStagesSelectionUpdated();
    }

    private void buttonReportViewsAddActionPerformed(ActionEvent e)
    {
        // A new view row pairs the name "Custom view" with a fresh ReportView built from
        // PROCESSING_STAGE, two NONE field types, three empty HashMaps, COUNT, false and the
        // TEMPLATE_SINGLE_COUNT_CHART name as a string; its options are changed later through the
        // cell editor.
        reportViewsTableModel.appendRow(new Object[]{ "Custom view", new ReportView(null, ReportViewFieldType.PROCESSING_STAGE, new HashMap(), ReportViewFieldType.NONE, new HashMap(), ReportViewFieldType.NONE, new HashMap(), ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_CHART.toString()) });
        // Selects the appended view row, for example index 2 when the table now has 3 rows.
        tableReportViews.setRowSelectionInterval(tableReportViews.getRowCount()-1, tableReportViews.getRowCount()-1);
        tableReportViewsSelectionUpdated();
    }

    private void buttonReportViewsRemoveActionPerformed(ActionEvent e)
    {
        // Removes every selected view row, then recomputes the Remove button state.
        reportViewsTableModel.removeRows(tableReportViews.getSelectedRows());
        tableReportViewsSelectionUpdated();
    }

    /**
     * Lets the user pick the report output file; the chosen path is written into the text field,
     * whose change listener then stores it in operation.reportLocation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        // Starts in the folder of the current text; when the text has no parent part,
        // getParentFile returns null and JFileChooser falls back to its default directory.
        jFileChooser.setCurrentDirectory(new File(textFieldReportPath.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ProcessingReportPanel.SelectReportOutputFile"));

        // Offers an xlsx filter described by the "Formats.Xlsx" text.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        // Preselects the current path so the dialog opens with that file name filled in.
        jFileChooser.setSelectedFile(new File(textFieldReportPath.getText()));

        // The approve button is labelled with the "Save" text; a cancel or closed dialog leaves
        // the field untouched.
        int returnVal = jFileChooser.showDialog(ProcessingReportPanel.this, iu.getString("General.Dialogs.Save"));
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldReportPath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Stores the report path when not suspended, a designer form is attached and the text differs
     * from operation.reportLocation.
     */
    void textFieldReportPathChanged()
    {
        // Example: loading "out.xlsx" into the field when reportLocation already holds "out.xlsx"
        // fails the inequality test, so the modified flag is not set.
        if(!suspended && (workflowDesignerForm != null) && (!operation.reportLocation.equals(textFieldReportPath.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.reportLocation = textFieldReportPath.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the custom template path under the same three conditions; it depends on updateUi
     * having replaced a null path with an empty string.
     */
    void textFieldCustomTemplateChanged()
    {
        if(!suspended && (workflowDesignerForm != null) && (!operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.customReportTemplatePath = textFieldCustomTemplate.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Picks an existing template file in the same way as the output browse, with the approve
     * button labelled "Open" and the result written to textFieldCustomTemplate.
     */
    private void buttonBrowseCustomTemplateActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        // As with the report path, a text without a parent folder gives null here and the chooser
        // uses its default directory.
        jFileChooser.setCurrentDirectory(new File(textFieldCustomTemplate.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ProcessingReportPanel.SelectReportTemplateFile"));

        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");

        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCustomTemplate.getText()));

        int returnVal = jFileChooser.showDialog(ProcessingReportPanel.this, iu.getString("General.Dialogs.Open"));
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the absolute path triggers textFieldCustomTemplateChanged, which stores it
            // in the operation.
            textFieldCustomTemplate.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * On a right click the row under the pointer becomes the only selection, and the popup opens
     * only if a row is then selected.
     */
    private void tableProcessingStagesMouseClicked(MouseEvent e)
    {
        if(e.getButton() == MouseEvent.BUTTON3)
        {
            // rowAtPoint returns -1 when the click lands below the last row, which clears the
            // selection and so suppresses the popup.
            int rowindex = tableProcessingStages.rowAtPoint(e.getPoint());
            if( rowindex >= 0 && rowindex < tableProcessingStages.getRowCount() )
            {
                tableProcessingStages.setRowSelectionInterval(rowindex, rowindex);
            }
            else
            {
                tableProcessingStages.clearSelection();
            }
        }

        // Only a right click with a non-empty selection reaches the menu update; left clicks fall
        // through and leave normal JTable selection handling in place.
        if( (tableProcessingStages.getSelectedRows().length > 0) && (e.getButton() == MouseEvent.BUTTON3) )
        {
            // Update menu status
            boolean singleSelection = tableProcessingStages.getSelectedRows().length == 1;
            if(singleSelection)
            {
                int selectedRowId = tableProcessingStages.getSelectedRow();

                // Position rules: the first row cannot move up or to the top, and the last cannot
                // move down or to the bottom. Example: with 4 rows and row 3 selected, Up and Top
                // are enabled and Down and Bottom are disabled because 3 < 3 is false.
                menuItemMoveStageUp.setEnabled(selectedRowId > 0);
                menuItemMoveStageDown.setEnabled(selectedRowId < tableProcessingStages.getRowCount()-1);
                menuItemMoveStageToTop.setEnabled(selectedRowId > 0);
                menuItemMoveStageToBottom.setEnabled(selectedRowId < tableProcessingStages.getRowCount()-1);
            }
            else
            {
                // With several rows selected all four move items are disabled, because each move
                // handler acts on one selected row.
                menuItemMoveStageUp.setEnabled(false);
                menuItemMoveStageDown.setEnabled(false);
                menuItemMoveStageToTop.setEnabled(false);
                menuItemMoveStageToBottom.setEnabled(false);
            }

            // Show popup menu
            popupMenuStages.show(tableProcessingStages, e.getX(), e.getY());
        }
    }

    /**
     * Popup removal behaves like the Remove button, including the button state refresh.
     */
    private void menuItemRemoveStageActionPerformed(ActionEvent e)
    {
        processingStagesTableModel.removeRows(tableProcessingStages.getSelectedRows());
        tableProcessingStagesSelectionUpdated();
    }

    /**
     * After moving the selected row to the top the selection follows it to index 0.
     */
    private void menuItemMoveStageToTopActionPerformed(ActionEvent e)
    {
        processingStagesTableModel.moveRowToTop(tableProcessingStages.getSelectedRow());
        tableProcessingStages.setRowSelectionInterval(0, 0);
    }

    /**
     * The index is read before the move and decremented afterwards so the selection follows the
     * row; Up is only enabled for index > 0, so the new index is at least 0. Example: row 2 moves
     * to 1 and row 1 is selected.
     */
    private void menuItemMoveStageUpActionPerformed(ActionEvent e)
    {
        int selectedRowId = tableProcessingStages.getSelectedRow();
        // The second argument is passed as true here and in every other move-up and move-down
        // handler in this panel.
        processingStagesTableModel.moveRowUp(tableProcessingStages.getSelectedRow(), true);
        selectedRowId--;
        tableProcessingStages.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Mirror of move-up: with 4 rows, row 1 moves to 2 and row 2 is selected; Down is only enabled
     * below the last index, so the new index stays in range.
     */
    private void menuItemMoveStageDownActionPerformed(ActionEvent e)
    {
        int selectedRowId = tableProcessingStages.getSelectedRow();
        processingStagesTableModel.moveRowDown(tableProcessingStages.getSelectedRow(), true);
        selectedRowId++;
        tableProcessingStages.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * After the move the row sits at the last index, for example 4 in a 5-row table, and that row
     * is selected.
     */
    private void menuItemMoveStageToBottomActionPerformed(ActionEvent e)
    {
        processingStagesTableModel.moveRowToBottom(tableProcessingStages.getSelectedRow());
        int selectedRowId = tableProcessingStages.getRowCount()-1;
        tableProcessingStages.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Removes the selected views and refreshes the Remove button, exactly like the view Remove
     * button.
     */
    private void menuItemRemoveViewActionPerformed(ActionEvent e)
    {
        reportViewsTableModel.removeRows(tableReportViews.getSelectedRows());
        tableReportViewsSelectionUpdated();
    }

    /**
     * The view moves to index 0 and the selection follows it.
     */
    private void menuItemMoveViewToTopActionPerformed(ActionEvent e)
    {
        reportViewsTableModel.moveRowToTop(tableReportViews.getSelectedRow());
        tableReportViews.setRowSelectionInterval(0, 0);
    }

    /**
     * Same index bookkeeping as moving a stage up: the selection drops by one with the moved view.
     */
    private void menuItemMoveViewUpActionPerformed(ActionEvent e)
    {
        int selectedRowId = tableReportViews.getSelectedRow();
        reportViewsTableModel.moveRowUp(tableReportViews.getSelectedRow(), true);
        selectedRowId--;
        tableReportViews.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Same bookkeeping as moving a stage down: the selection rises by one with the moved view.
     */
    private void menuItemMoveViewDownActionPerformed(ActionEvent e)
    {
        int selectedRowId = tableReportViews.getSelectedRow();
        reportViewsTableModel.moveRowDown(tableReportViews.getSelectedRow(), true);
        selectedRowId++;
        tableReportViews.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Selects the last index after the move, where the moved view now sits.
     */
    private void menuItemMoveViewToBottomActionPerformed(ActionEvent e)
    {
        reportViewsTableModel.moveRowToBottom(tableReportViews.getSelectedRow());
        int selectedRowId = tableReportViews.getRowCount()-1;
        tableReportViews.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Right-click handling for report views, following the same rules as for the stages table but
     * acting on popupMenuViews and its items.
     */
    private void tableReportViewsMouseClicked(MouseEvent e)
    {
        if(e.getButton() == MouseEvent.BUTTON3)
        {
            // A click below the last view row returns -1 and clears the selection, so no popup is
            // shown.
            int rowindex = tableReportViews.rowAtPoint(e.getPoint());
            if( rowindex >= 0 && rowindex < tableReportViews.getRowCount() )
            {
                tableReportViews.setRowSelectionInterval(rowindex, rowindex);
            }
            else
            {
                tableReportViews.clearSelection();
            }
        }

        if( (tableReportViews.getSelectedRows().length > 0) && (e.getButton() == MouseEvent.BUTTON3) )
        {
            // Update menu status
            boolean singleSelection = tableReportViews.getSelectedRows().length == 1;
            if(singleSelection)
            {
                int selectedRowId = tableReportViews.getSelectedRow();

                // With 3 views and row 0 selected, Up and Top are disabled while Down and Bottom
                // are enabled.
                menuItemMoveViewUp.setEnabled(selectedRowId > 0);
                menuItemMoveViewDown.setEnabled(selectedRowId < tableReportViews.getRowCount()-1);
                menuItemMoveViewToTop.setEnabled(selectedRowId > 0);
                menuItemMoveViewToBottom.setEnabled(selectedRowId < tableReportViews.getRowCount()-1);
            }
            else
            {
                menuItemMoveViewUp.setEnabled(false);
                menuItemMoveViewDown.setEnabled(false);
                menuItemMoveViewToTop.setEnabled(false);
                menuItemMoveViewToBottom.setEnabled(false);
            }

            // Show popup menu
            popupMenuViews.show(tableReportViews, e.getX(), e.getY());
        }
    }

    /**
     * Opens the help content at the "#_processing-report-multiple-cases" anchor through
     * FileUtils.showHelp.
     */
    private void buttonAdditionalCasesHelpActionPerformed(ActionEvent e)
    {
        FileUtils.showHelp("#_processing-report-multiple-cases");
    }

    /**
     * Lets the user choose a case folder and appends it as a new row, remembering the folder above
     * it for the next time the chooser opens.
     */
    private void buttonAdditionalCasesAddActionPerformed(ActionEvent e)
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle(iu.getString("ProcessingReportPanel.SelectCaseFolder"));

        // The "CasesFolder" option holds the last parent folder; while it is unset the chooser
        // opens in its default directory.
        String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
        if(defaultEvidenceFolder != null) fileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));

        if(fileChooser.showDialog(ProcessingReportPanel.this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION)
        {
            String caseLocation = fileChooser.getSelectedFile().getAbsolutePath();

            // Example: choosing /data/cases/caseA stores /data/cases. A folder without a parent,
            // such as a root, makes getParentFile return null, and the resulting exception is
            // logged while the row is still added.
            try
            {
                Options.getInstance().setTextOption(null, "CasesFolder", new File(caseLocation).getParentFile().getAbsolutePath());
            }
            catch(Exception ex)
            {
                LOGGER.warn("Cannot get parent case location", ex);
            }

            // The same folder is not checked for duplicates, so choosing it twice adds two rows;
            // the new last row is then selected.
            additionalCasesTableModel.appendRow(new Object[]{ caseLocation });
            tableAdditionalCases.setRowSelectionInterval(tableAdditionalCases.getRowCount()-1, tableAdditionalCases.getRowCount()-1);
            tableAdditionalCasesSelectionUpdated();
        }
    }

    private void buttonAdditionalCasesRemoveActionPerformed(ActionEvent e)
    {
        // Removes the selected case folders in one call, then refreshes the Remove button state.
        additionalCasesTableModel.removeRows(tableAdditionalCases.getSelectedRows());
        tableAdditionalCasesSelectionUpdated();
    }

    /**
     * Right-click handling for case folders, using the same selection and enablement rules as the
     * other two tables with popupMenuAdditionalCases.
     */
    private void tableAdditionalCasesMouseClicked(MouseEvent e)
    {
        if(e.getButton() == MouseEvent.BUTTON3)
        {
            int rowindex = tableAdditionalCases.rowAtPoint(e.getPoint());
            if( rowindex >= 0 && rowindex < tableAdditionalCases.getRowCount() )
            {
                tableAdditionalCases.setRowSelectionInterval(rowindex, rowindex);
            }
            else
            {
                tableAdditionalCases.clearSelection();
            }
        }

        if( (tableAdditionalCases.getSelectedRows().length > 0) && (e.getButton() == MouseEvent.BUTTON3) )
        {
            // Update menu status
            boolean singleSelection = tableAdditionalCases.getSelectedRows().length == 1;
            if(singleSelection)
            {
                int selectedRowId = tableAdditionalCases.getSelectedRow();

                // Example: with 2 rows and row 1 selected, Up and Top are enabled while Down and
                // Bottom are disabled.
                menuItemMoveCaseLocationUp.setEnabled(selectedRowId > 0);
                menuItemMoveCaseLocationDown.setEnabled(selectedRowId < tableAdditionalCases.getRowCount()-1);
                menuItemMoveCaseLocationToTop.setEnabled(selectedRowId > 0);
                menuItemMoveCaseLocationToBottom.setEnabled(selectedRowId < tableAdditionalCases.getRowCount()-1);
            }
            else
            {
                menuItemMoveCaseLocationUp.setEnabled(false);
                menuItemMoveCaseLocationDown.setEnabled(false);
                menuItemMoveCaseLocationToTop.setEnabled(false);
                menuItemMoveCaseLocationToBottom.setEnabled(false);
            }

            // Show popup menu
            popupMenuAdditionalCases.show(tableAdditionalCases, e.getX(), e.getY());
        }
    }

    /**
     * Popup removal, matching the case-folder Remove button.
     */
    private void menuItemRemoveCaseLocationActionPerformed(ActionEvent e)
    {
        additionalCasesTableModel.removeRows(tableAdditionalCases.getSelectedRows());
        tableAdditionalCasesSelectionUpdated();
    }

    private void menuItemMoveCaseLocationToTopActionPerformed(ActionEvent e)
    {
        // The folder moves to index 0 and is reselected there.
        additionalCasesTableModel.moveRowToTop(tableAdditionalCases.getSelectedRow());
        tableAdditionalCases.setRowSelectionInterval(0, 0);
    }

    private void menuItemMoveCaseLocationUpActionPerformed(ActionEvent e)
    {
        // The selection follows the folder one row up; Up is only enabled above index 0.
        int selectedRowId = tableAdditionalCases.getSelectedRow();
        additionalCasesTableModel.moveRowUp(tableAdditionalCases.getSelectedRow(), true);
        selectedRowId--;
        tableAdditionalCases.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    private void menuItemMoveCaseLocationDownActionPerformed(ActionEvent e)
    {
        // The selection follows the folder one row down; Down is only enabled before the last row.
        int selectedRowId = tableAdditionalCases.getSelectedRow();
        additionalCasesTableModel.moveRowDown(tableAdditionalCases.getSelectedRow(), true);
        selectedRowId++;
        tableAdditionalCases.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    private void menuItemMoveCaseLocationToBottomActionPerformed(ActionEvent e)
    {
        // The folder ends at the last index, which is then selected.
        additionalCasesTableModel.moveRowToBottom(tableAdditionalCases.getSelectedRow());
        int selectedRowId = tableAdditionalCases.getRowCount()-1;
        tableAdditionalCases.setRowSelectionInterval(selectedRowId, selectedRowId);
    }

    /**
     * Builds every widget, layout, icon and listener used by the panel; the initial texts and
     * two-row table models set here are placeholders that the constructor and updateUi replace.
     */
    private void initComponents()
    {
        // Layout labels come from "internationalization.WorkflowUiText", separate from the
        // "WorkflowText" source behind iu.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        scrollPane = new JScrollPane();
        // The label, text pane, button, panel, table, popup and menu item fields are all created
        // here before any layout code refers to them.
        panelMain = new JPanel();
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelCustomTemplate = new JLabel();
        textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
        buttonBrowseCustomTemplate = new JButton();
        labelScopeReportLocation = new JLabel();
        textFieldReportPath = new JTextPaneWithParameterHighlight();
        buttonBrowseReportDestination = new JButton();
        panelProcessingStages = new JPanel();
        panelProcessingStagesButtons = new JPanel();
        buttonProcessingStagesAdd = new JButton();
        buttonProcessingStagesRemove = new JButton();
        panelProcessingStagesTable = new JPanel();
        tableProcessingStages = new JTable();
        panelReportViews = new JPanel();
        panelReportViewsButtons = new JPanel();
        buttonReportViewsAdd = new JButton();
        buttonReportViewsRemove = new JButton();
        panelTableReportViewsTable = new JPanel();
        tableReportViews = new JTable();
        panelAdditionalCases = new JPanel();
        panelReportViewsButtons2 = new JPanel();
        buttonAdditionalCasesAdd = new JButton();
        buttonAdditionalCasesRemove = new JButton();
        buttonAdditionalCasesHelp = new JButton();
        panelTableAdditionalCasesTable = new JPanel();
        tableAdditionalCases = new JTable();
        popupMenuStages = new JPopupMenu();
        menuItemRemoveStage = new JMenuItem();
        menuItemMoveStageToTop = new JMenuItem();
        menuItemMoveStageUp = new JMenuItem();
        menuItemMoveStageDown = new JMenuItem();
        menuItemMoveStageToBottom = new JMenuItem();
        popupMenuViews = new JPopupMenu();
        menuItemRemoveView = new JMenuItem();
        menuItemMoveViewToTop = new JMenuItem();
        menuItemMoveViewUp = new JMenuItem();
        menuItemMoveViewDown = new JMenuItem();
        menuItemMoveViewToBottom = new JMenuItem();
        popupMenuAdditionalCases = new JPopupMenu();
        menuItemRemoveCaseLocation = new JMenuItem();
        menuItemMoveCaseLocationToTop = new JMenuItem();
        menuItemMoveCaseLocationUp = new JMenuItem();
        menuItemMoveCaseLocationDown = new JMenuItem();
        menuItemMoveCaseLocationToBottom = new JMenuItem();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow, $lcgap, default",
            "fill:default:grow"));

        //======== scrollPane ========
        {
            // The outer layout has five columns, with column 3 growing between 50dlu and 200dlu,
            // and one growing fill row; the scroll pane placed later spans all five columns.
            scrollPane.setViewportBorder(null);

            //======== panelMain ========
            {
                panelMain.setBorder(null);
                // The row spec expands to 11 rows: 1, 3 and 5 hold the three field lines, 6 is a
                // larger unrelated gap, and 7, 9 and 11 hold the stages, views and cases sections,
                // with the even rows as gaps.
                panelMain.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "2*(default, $lgap), default, $ugap, 2*(default, $lgap), default"));

                //---- labelScope ----
                labelScope.setText(bundle.getString("ProcessingReportPanel.labelScope.text"));
                // Labels take column 1, fields column 3 and browse buttons column 5.
                panelMain.add(labelScope, CC.xy(1, 1));

                //---- textFieldScope ----
                textFieldScope.setText("flag:audited has-production-set:0");
                // The scope field spans columns 3 to 5 because it has no browse button, and its
                // placeholder text is replaced by operation.scope in updateUi.
                panelMain.add(textFieldScope, CC.xywh(3, 1, 3, 1));

                //---- labelCustomTemplate ----
                labelCustomTemplate.setText(bundle.getString("ProcessingReportPanel.labelCustomTemplate.text"));
                panelMain.add(labelCustomTemplate, CC.xy(1, 3));

                //---- textFieldCustomTemplate ----
                textFieldCustomTemplate.setText("{CASE_FOLDER}\\Reports");
                // Placeholder only; updateUi loads operation.customReportTemplatePath here.
                panelMain.add(textFieldCustomTemplate, CC.xy(3, 3));

                //---- buttonBrowseCustomTemplate ----
                buttonBrowseCustomTemplate.setText(bundle.getString("ProcessingReportPanel.buttonBrowseCustomTemplate.text"));
                // Opens the template chooser, which writes its result back into
                // textFieldCustomTemplate.
                buttonBrowseCustomTemplate.addActionListener(e -> buttonBrowseCustomTemplateActionPerformed(e));
                panelMain.add(buttonBrowseCustomTemplate, CC.xy(5, 3));

                //---- labelScopeReportLocation ----
                labelScopeReportLocation.setText(bundle.getString("ProcessingReportPanel.labelScopeReportLocation.text"));
                panelMain.add(labelScopeReportLocation, CC.xy(1, 5));

                //---- textFieldReportPath ----
                textFieldReportPath.setText("{CASE_FOLDER}\\Reports");
                // Placeholder only; updateUi loads operation.reportLocation here.
                panelMain.add(textFieldReportPath, CC.xy(3, 5));

                //---- buttonBrowseReportDestination ----
                buttonBrowseReportDestination.setText(bundle.getString("ProcessingReportPanel.buttonBrowseReportDestination.text"));
                // Opens the output file chooser handled by buttonBrowseActionPerformed.
                buttonBrowseReportDestination.addActionListener(e -> buttonBrowseActionPerformed(e));
                panelMain.add(buttonBrowseReportDestination, CC.xy(5, 5));

                //======== panelProcessingStages ========
                {
                    panelProcessingStages.setBorder(new TitledBorder(bundle.getString("ProcessingReportPanel.panelProcessingStages.border")));
                    // Each section uses the same grid: the button strip fills row 1 across all
                    // columns and the table panel fills row 3.
                    panelProcessingStages.setLayout(new FormLayout(
                        "${growing-button}, $lcgap, default",
                        "default, $lgap, default"));

                    //======== panelProcessingStagesButtons ========
                    {
                        // Two 20dlu button columns with gaps, then a default-width column.
                        panelProcessingStagesButtons.setLayout(new FormLayout(
                            "2*(20dlu, $lcgap), default",
                            "default"));

                        //---- buttonProcessingStagesAdd ----
                        buttonProcessingStagesAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                        // Adds a stage row with default values and selects it.
                        buttonProcessingStagesAdd.addActionListener(e -> buttonProcessingStagesAddActionPerformed(e));
                        panelProcessingStagesButtons.add(buttonProcessingStagesAdd, CC.xy(1, 1));

                        //---- buttonProcessingStagesRemove ----
                        buttonProcessingStagesRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                        // Removes the selected stage rows.
                        buttonProcessingStagesRemove.addActionListener(e -> buttonProcessingStagesRemoveActionPerformed(e));
                        panelProcessingStagesButtons.add(buttonProcessingStagesRemove, CC.xy(3, 1));
                    }
                    panelProcessingStages.add(panelProcessingStagesButtons, CC.xywh(1, 1, 3, 1));

                    //======== panelProcessingStagesTable ========
                    {
                        // An empty-titled border frames the table, and BorderLayout lets the
                        // constructor put the header NORTH and the table CENTER.
                        panelProcessingStagesTable.setBorder(new TitledBorder(""));
                        panelProcessingStagesTable.setForeground(new Color(240, 240, 240));
                        panelProcessingStagesTable.setLayout(new BorderLayout());

                        //---- tableProcessingStages ----
                        tableProcessingStages.setModel(new DefaultTableModel(
                            new Object[][] {
                                {null, null},
                                {null, null},
                            },
                            new String[] {
                                "Test1", null
                            }
                        ));
                        // Popups are driven from mouseClicked, and the handler itself checks for
                        // BUTTON3.
                        tableProcessingStages.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                tableProcessingStagesMouseClicked(e);
                            }
                        });
                        // The constructor adds this table to the same CENTER slot again, after the
                        // header has been put in NORTH.
                        panelProcessingStagesTable.add(tableProcessingStages, BorderLayout.CENTER);
                    }
                    panelProcessingStages.add(panelProcessingStagesTable, CC.xywh(1, 3, 3, 1));
                }
                // Row 7, spanning all five columns.
                panelMain.add(panelProcessingStages, CC.xywh(1, 7, 5, 1));

                //======== panelReportViews ========
                {
                    // Same layout as the stages section, for report views.
                    panelReportViews.setBorder(new TitledBorder(bundle.getString("ProcessingReportPanel.panelReportViews.border")));
                    panelReportViews.setLayout(new FormLayout(
                        "${growing-button}, $lcgap, default",
                        "default, $lgap, default"));

                    //======== panelReportViewsButtons ========
                    {
                        panelReportViewsButtons.setLayout(new FormLayout(
                            "2*(20dlu, $lcgap), default",
                            "default"));

                        //---- buttonReportViewsAdd ----
                        buttonReportViewsAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                        // Adds a view row with a default ReportView and selects it.
                        buttonReportViewsAdd.addActionListener(e -> buttonReportViewsAddActionPerformed(e));
                        panelReportViewsButtons.add(buttonReportViewsAdd, CC.xy(1, 1));

                        //---- buttonReportViewsRemove ----
                        buttonReportViewsRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                        // Removes the selected view rows.
                        buttonReportViewsRemove.addActionListener(e -> buttonReportViewsRemoveActionPerformed(e));
                        panelReportViewsButtons.add(buttonReportViewsRemove, CC.xy(3, 1));
                    }
                    panelReportViews.add(panelReportViewsButtons, CC.xywh(1, 1, 3, 1));

                    //======== panelTableReportViewsTable ========
                    {
                        panelTableReportViewsTable.setBorder(new TitledBorder(""));
                        panelTableReportViewsTable.setForeground(new Color(240, 240, 240));
                        panelTableReportViewsTable.setLayout(new BorderLayout());

                        //---- tableReportViews ----
                        tableReportViews.setModel(new DefaultTableModel(
                            new Object[][] {
                                {null, null},
                                {null, null},
                            },
                            new String[] {
                                "Test1", null
                            }
                        ));
                        // Forwards clicks to tableReportViewsMouseClicked, which opens
                        // popupMenuViews on a right click.
                        tableReportViews.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                tableReportViewsMouseClicked(e);
                            }
                        });
                        panelTableReportViewsTable.add(tableReportViews, BorderLayout.CENTER);
                    }
                    panelReportViews.add(panelTableReportViewsTable, CC.xywh(1, 3, 3, 1));
                }
                // Row 9, spanning all five columns.
                panelMain.add(panelReportViews, CC.xywh(1, 9, 5, 1));

                //======== panelAdditionalCases ========
                {
                    panelAdditionalCases.setBorder(new TitledBorder(bundle.getString("ProcessingReportPanel.panelAdditionalCases.border")));
                    panelAdditionalCases.setLayout(new FormLayout(
                        "${growing-button}, $lcgap, default",
                        "default, $lgap, default"));

                    //======== panelReportViewsButtons2 ========
                    {
                        // Three fixed 20dlu columns with gaps, giving room for the add, remove and
                        // help buttons of the cases section.
                        panelReportViewsButtons2.setLayout(new FormLayout(
                            "2*(20dlu, $lcgap), 20dlu",
                            "default"));

                        //---- buttonAdditionalCasesAdd ----
                        buttonAdditionalCasesAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                        buttonAdditionalCasesAdd.addActionListener(e -> buttonAdditionalCasesAddActionPerformed(e));
                        panelReportViewsButtons2.add(buttonAdditionalCasesAdd, CC.xy(1, 1));

                        //---- buttonAdditionalCasesRemove ----
                        buttonAdditionalCasesRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                        buttonAdditionalCasesRemove.addActionListener(e -> buttonAdditionalCasesRemoveActionPerformed(e));
                        panelReportViewsButtons2.add(buttonAdditionalCasesRemove, CC.xy(3, 1));

                        //---- buttonAdditionalCasesHelp ----
                        buttonAdditionalCasesHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
                        // Opens the multiple-cases help page.
                        buttonAdditionalCasesHelp.addActionListener(e -> buttonAdditionalCasesHelpActionPerformed(e));
                        panelReportViewsButtons2.add(buttonAdditionalCasesHelp, CC.xy(5, 1));
                    }
                    panelAdditionalCases.add(panelReportViewsButtons2, CC.xywh(1, 1, 3, 1));

                    //======== panelTableAdditionalCasesTable ========
                    {
                        panelTableAdditionalCasesTable.setBorder(new TitledBorder(""));
                        panelTableAdditionalCasesTable.setForeground(new Color(240, 240, 240));
                        panelTableAdditionalCasesTable.setLayout(new BorderLayout());

                        //---- tableAdditionalCases ----
                        tableAdditionalCases.setModel(new DefaultTableModel(
                            new Object[][] {
                                {null, null},
                                {null, null},
                            },
                            new String[] {
                                "Test1", null
                            }
                        ));
                        // Forwards clicks to tableAdditionalCasesMouseClicked, which opens
                        // popupMenuAdditionalCases on a right click.
                        tableAdditionalCases.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                tableAdditionalCasesMouseClicked(e);
                            }
                        });
                        panelTableAdditionalCasesTable.add(tableAdditionalCases, BorderLayout.CENTER);
                    }
                    panelAdditionalCases.add(panelTableAdditionalCasesTable, CC.xywh(1, 3, 3, 1));
                }
                // Row 11, the last row of the main panel.
                panelMain.add(panelAdditionalCases, CC.xywh(1, 11, 5, 1));
            }
            // The whole main panel scrolls as one unit rather than each table scrolling on its
            // own.
            scrollPane.setViewportView(panelMain);
        }
        // The scroll pane is the only child of this panel and fills its single row.
        add(scrollPane, CC.xywh(1, 1, 5, 1));

        //======== popupMenuStages ========
        {

            //---- menuItemRemoveStage ----
            menuItemRemoveStage.setText(bundle.getString("ProcessingReportPanel.menuItemRemoveStage.text"));
            // The stage popup holds Remove, a separator, then Top, Up, Down and Bottom with
            // mnemonics R, T, U, D and B; the mouse handler re-enables the move items each time,
            // while Remove is never disabled.
            menuItemRemoveStage.setMnemonic('R');
            menuItemRemoveStage.addActionListener(e -> menuItemRemoveStageActionPerformed(e));
            popupMenuStages.add(menuItemRemoveStage);
            popupMenuStages.addSeparator();

            //---- menuItemMoveStageToTop ----
            menuItemMoveStageToTop.setText(bundle.getString("ProcessingReportPanel.menuItemMoveStageToTop.text"));
            menuItemMoveStageToTop.setMnemonic('T');
            menuItemMoveStageToTop.addActionListener(e -> menuItemMoveStageToTopActionPerformed(e));
            popupMenuStages.add(menuItemMoveStageToTop);

            //---- menuItemMoveStageUp ----
            menuItemMoveStageUp.setText(bundle.getString("ProcessingReportPanel.menuItemMoveStageUp.text"));
            menuItemMoveStageUp.setMnemonic('U');
            // Both vertical move items are given no icon explicitly.
            menuItemMoveStageUp.setIcon(null);
            menuItemMoveStageUp.addActionListener(e -> menuItemMoveStageUpActionPerformed(e));
            popupMenuStages.add(menuItemMoveStageUp);

            //---- menuItemMoveStageDown ----
            menuItemMoveStageDown.setText(bundle.getString("ProcessingReportPanel.menuItemMoveStageDown.text"));
            menuItemMoveStageDown.setMnemonic('D');
            menuItemMoveStageDown.setIcon(null);
            menuItemMoveStageDown.addActionListener(e -> menuItemMoveStageDownActionPerformed(e));
            popupMenuStages.add(menuItemMoveStageDown);

            //---- menuItemMoveStageToBottom ----
            menuItemMoveStageToBottom.setText(bundle.getString("ProcessingReportPanel.menuItemMoveStageToBottom.text"));
            menuItemMoveStageToBottom.setMnemonic('B');
            menuItemMoveStageToBottom.addActionListener(e -> menuItemMoveStageToBottomActionPerformed(e));
            popupMenuStages.add(menuItemMoveStageToBottom);
        }

        //======== popupMenuViews ========
        {

            //---- menuItemRemoveView ----
            menuItemRemoveView.setText(bundle.getString("ProcessingReportPanel.menuItemRemoveView.text"));
            // The view popup mirrors the stage popup in order, mnemonics and separator placement.
            menuItemRemoveView.setMnemonic('R');
            menuItemRemoveView.addActionListener(e -> menuItemRemoveViewActionPerformed(e));
            popupMenuViews.add(menuItemRemoveView);
            popupMenuViews.addSeparator();

            //---- menuItemMoveViewToTop ----
            menuItemMoveViewToTop.setText(bundle.getString("ProcessingReportPanel.menuItemMoveViewToTop.text"));
            menuItemMoveViewToTop.setMnemonic('T');
            menuItemMoveViewToTop.addActionListener(e -> menuItemMoveViewToTopActionPerformed(e));
            popupMenuViews.add(menuItemMoveViewToTop);

            //---- menuItemMoveViewUp ----
            menuItemMoveViewUp.setText(bundle.getString("ProcessingReportPanel.menuItemMoveViewUp.text"));
            menuItemMoveViewUp.setMnemonic('U');
            menuItemMoveViewUp.setIcon(null);
            menuItemMoveViewUp.addActionListener(e -> menuItemMoveViewUpActionPerformed(e));
            popupMenuViews.add(menuItemMoveViewUp);

            //---- menuItemMoveViewDown ----
            menuItemMoveViewDown.setText(bundle.getString("ProcessingReportPanel.menuItemMoveViewDown.text"));
            menuItemMoveViewDown.setMnemonic('D');
            menuItemMoveViewDown.setIcon(null);
            menuItemMoveViewDown.addActionListener(e -> menuItemMoveViewDownActionPerformed(e));
            popupMenuViews.add(menuItemMoveViewDown);

            //---- menuItemMoveViewToBottom ----
            menuItemMoveViewToBottom.setText(bundle.getString("ProcessingReportPanel.menuItemMoveViewToBottom.text"));
            menuItemMoveViewToBottom.setMnemonic('B');
            menuItemMoveViewToBottom.addActionListener(e -> menuItemMoveViewToBottomActionPerformed(e));
            popupMenuViews.add(menuItemMoveViewToBottom);
        }

        //======== popupMenuAdditionalCases ========
        {

            //---- menuItemRemoveCaseLocation ----
            menuItemRemoveCaseLocation.setText(bundle.getString("ProcessingReportPanel.menuItemRemoveCaseLocation.text"));
            // The case-folder popup follows the same order and mnemonics as the other two popups.
            menuItemRemoveCaseLocation.setMnemonic('R');
            menuItemRemoveCaseLocation.addActionListener(e -> menuItemRemoveCaseLocationActionPerformed(e));
            popupMenuAdditionalCases.add(menuItemRemoveCaseLocation);
            popupMenuAdditionalCases.addSeparator();

            //---- menuItemMoveCaseLocationToTop ----
            menuItemMoveCaseLocationToTop.setText(bundle.getString("ProcessingReportPanel.menuItemMoveCaseLocationToTop.text"));
            menuItemMoveCaseLocationToTop.setMnemonic('T');
            menuItemMoveCaseLocationToTop.addActionListener(e -> menuItemMoveCaseLocationToTopActionPerformed(e));
            popupMenuAdditionalCases.add(menuItemMoveCaseLocationToTop);

            //---- menuItemMoveCaseLocationUp ----
            menuItemMoveCaseLocationUp.setText(bundle.getString("ProcessingReportPanel.menuItemMoveCaseLocationUp.text"));
            menuItemMoveCaseLocationUp.setMnemonic('U');
            menuItemMoveCaseLocationUp.setIcon(null);
            menuItemMoveCaseLocationUp.addActionListener(e -> menuItemMoveCaseLocationUpActionPerformed(e));
            popupMenuAdditionalCases.add(menuItemMoveCaseLocationUp);

            //---- menuItemMoveCaseLocationDown ----
            menuItemMoveCaseLocationDown.setText(bundle.getString("ProcessingReportPanel.menuItemMoveCaseLocationDown.text"));
            menuItemMoveCaseLocationDown.setMnemonic('D');
            menuItemMoveCaseLocationDown.setIcon(null);
            menuItemMoveCaseLocationDown.addActionListener(e -> menuItemMoveCaseLocationDownActionPerformed(e));
            popupMenuAdditionalCases.add(menuItemMoveCaseLocationDown);

            //---- menuItemMoveCaseLocationToBottom ----
            menuItemMoveCaseLocationToBottom.setText(bundle.getString("ProcessingReportPanel.menuItemMoveCaseLocationToBottom.text"));
            menuItemMoveCaseLocationToBottom.setMnemonic('B');
            menuItemMoveCaseLocationToBottom.addActionListener(e -> menuItemMoveCaseLocationToBottomActionPerformed(e));
            popupMenuAdditionalCases.add(menuItemMoveCaseLocationToBottom);
        }
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JScrollPane scrollPane;
    /**
     * Holds the label, field and section rows inside the scroll pane.
     */
    private JPanel panelMain;
    private JLabel labelScope;
    /**
     * The three text inputs are JTextPaneWithParameterHighlight panes, each watched through
     * JTextComponentChangeListener from the constructor.
     */
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelCustomTemplate;
    private JTextPaneWithParameterHighlight textFieldCustomTemplate;
    private JButton buttonBrowseCustomTemplate;
    private JLabel labelScopeReportLocation;
    private JTextPaneWithParameterHighlight textFieldReportPath;
    private JButton buttonBrowseReportDestination;
    private JPanel panelProcessingStages;
    private JPanel panelProcessingStagesButtons;
    private JButton buttonProcessingStagesAdd;
    private JButton buttonProcessingStagesRemove;
    private JPanel panelProcessingStagesTable;
    /**
     * The tables receive CustomTableModel instances in the constructor, replacing the placeholder
     * models set during initComponents.
     */
    private JTable tableProcessingStages;
    private JPanel panelReportViews;
    private JPanel panelReportViewsButtons;
    private JButton buttonReportViewsAdd;
    private JButton buttonReportViewsRemove;
    private JPanel panelTableReportViewsTable;
    private JTable tableReportViews;
    private JPanel panelAdditionalCases;
    /**
     * Despite its name, this panel holds the add, remove and help buttons of the additional cases
     * section.
     */
    private JPanel panelReportViewsButtons2;
    private JButton buttonAdditionalCasesAdd;
    private JButton buttonAdditionalCasesRemove;
    private JButton buttonAdditionalCasesHelp;
    private JPanel panelTableAdditionalCasesTable;
    private JTable tableAdditionalCases;
    /**
     * The popups are shown only from the right-click handlers, and their move items are enabled
     * there before each showing.
     */
    private JPopupMenu popupMenuStages;
    private JMenuItem menuItemRemoveStage;
    private JMenuItem menuItemMoveStageToTop;
    private JMenuItem menuItemMoveStageUp;
    private JMenuItem menuItemMoveStageDown;
    private JMenuItem menuItemMoveStageToBottom;
    private JPopupMenu popupMenuViews;
    private JMenuItem menuItemRemoveView;
    private JMenuItem menuItemMoveViewToTop;
    private JMenuItem menuItemMoveViewUp;
    private JMenuItem menuItemMoveViewDown;
    private JMenuItem menuItemMoveViewToBottom;
    private JPopupMenu popupMenuAdditionalCases;
    private JMenuItem menuItemRemoveCaseLocation;
    private JMenuItem menuItemMoveCaseLocationToTop;
    private JMenuItem menuItemMoveCaseLocationUp;
    private JMenuItem menuItemMoveCaseLocationDown;
    private JMenuItem menuItemMoveCaseLocationToBottom;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
