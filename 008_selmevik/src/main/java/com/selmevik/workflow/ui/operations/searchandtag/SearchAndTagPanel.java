/*
 * Swing editor panel that binds the settings of one SearchAndTagOperation to checkboxes,
 * parameter-highlighting text panes, a combo box, a two-column searches table and several file
 * choosers. The constructor builds the widgets, attaches text listeners, connects a table model to
 * the operation's searches list and then calls updateUi, which copies each operation field into
 * its widget. Edits flow the other way through one handler per widget. Unless the inherited
 * suspended flag is set or no workflowDesignerForm is attached, a handler writes the new value
 * into the operation only when it differs, sets modifiedSinceWorkflowSaved and asks the designer
 * form to refresh the operation's list entry. Some handlers also enable or disable dependent
 * widgets, so updateUi calls them with a null event to bring those states in line.
 */
package com.selmevik.workflow.ui.operations.searchandtag;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.SearchAndTagOperation;
import com.selmevik.workflow.core.execution.options.searchandtag.RemoveTagsMethod;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomJPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Takes the suspended flag and the workflowDesignerForm field from OperationEditorPanel; every
 * handler below checks both before touching the operation. The class also overrides updateUi to
 * push the operation into the widgets.
 */
public class SearchAndTagPanel extends OperationEditorPanel {

    // Constants -------------------------------------------------------------------------------------------------------------------------------

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndTagPanel.class);

    // Attributes ------------------------------------------------------------------------------------------------------------------------------

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited. Handlers write straight into its public fields, so the panel
     * keeps no separate copy of the settings and nothing needs saving back.
     */
    private SearchAndTagOperation operation;

    /**
     * Current model of tableSearches. A file load replaces it with a new instance, so code must
     * read this field each time rather than keep an older reference.
     */
    private CustomTableModel searchesTableModel;
    /**
     * Localized header texts for the tag and query columns. They are kept so the model rebuilt
     * after a file load gets the same headers as the first one.
     */
    private List<String> columnsNames;
    /**
     * One change callback shared by every CustomTableModel built here. It marks the operation
     * modified and refreshes its entry in the designer's list view, so table edits dirty the
     * workflow just as field edits do.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    // Methods ---------------------------------------------------------------------------------------------------------------------------------

    public SearchAndTagPanel(SearchAndTagOperation operation) {

        // The widget fields stay null until initComponents has run, so every listener
        // registration, model assignment and the final updateUi call below depend on this order.
        this.operation = operation;
        initComponents();

        // Text panes report edits through these lambdas. They also fire when updateUi sets text,
        // and there the equality test in each handler stops a spurious modified flag.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, e -> textFieldTagPrefixChanged());

        // The combo offers every RemoveTagsMethod constant. A null stored method is replaced by
        // RENAME before the selection is made, so comboBoxRemoveTagsMethodActionPerformed has a
        // non-null value to call equals on.
        comboBoxRemoveTagsMethod.setModel(new DefaultComboBoxModel<>(RemoveTagsMethod.values()));
        if (operation.removePreviousMethod == null) operation.removePreviousMethod = RemoveTagsMethod.RENAME;
        comboBoxRemoveTagsMethod.setSelectedItem(operation.removePreviousMethod);

        JTextComponentChangeListener.addChangeListener(textFieldReportPath, e -> textFieldReportPathChanged());

        JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, e -> textFieldCustomTemplateChanged());

        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

        // Single selection keeps getSelectedRow meaningful for buttonRemoveActionPerformed, which
        // removes exactly one row.
        tableSearches.setRowSelectionAllowed(true);
        tableSearches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.TagColumn"));
        columnsNames.add(iu.getString("General.QueryColumn"));

        // Runs whenever the table model reports a change. It does the same bookkeeping as the
        // field handlers but has no suspended check.
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // The model is built over operation.searches with the two localized headers. It replaces
        // the placeholder model that initComponents installed.
        searchesTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);
        tableSearches.setModel(searchesTableModel);
        // Keeps the remove button in step with the selection as the user clicks rows.
        tableSearches.getSelectionModel().addListSelectionListener((event) -> tableSelectionUpdated());
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not place its own header. The header is added here by hand above the rows in
        // panelTable's BorderLayout.
        panelTable.add(tableSearches.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableSearches, BorderLayout.CENTER);

        // Column 0 (tag) is kept at least 50 pixels wide and column 1 (query) prefers 500, so most
        // of the width goes to queries. These settings are lost whenever setModel recreates the
        // columns, which is why the load handler repeats them.
        tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
        tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
        tableSearches.getColumnModel().getColumn(1).setPreferredWidth(500);

        // With this JTable client property, a cell editor is stopped when focus leaves the table,
        // so a half-typed tag or query is committed to the model instead of left pending.
        tableSearches.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Runs last because it reads every widget and the table model created above.
        updateUi();

    }

    /**
     * getSelectedRow returns -1 when no row is selected, so remove is enabled only while a row is.
     * This is also called after add, remove and load because those change the rows.
     */
    private void tableSelectionUpdated() {
        buttonRemove.setEnabled(tableSearches.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // The new row has one empty string per column, matching the two headers, and is not
        // selected afterwards.
        searchesTableModel.appendRow(new String[] { "", "" });
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // The remove button is only enabled while getSelectedRow is 0 or more, so the index passed
        // here comes from a real selection.
        searchesTableModel.removeRow(tableSearches.getSelectedRow());
        tableSelectionUpdated();
    }

    private void textFieldScopeChanged() {

        // The scope is copied only on a real change. For example, when updateUi sets the pane to
        // operation.scope, equals is true and nothing is marked modified.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void textFieldTagPrefixChanged() {

        // Same guarded write-back as the scope, for the tag prefix pane. Its enabled state follows
        // assignTags.
        if (!suspended && workflowDesignerForm != null && !operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.tagPrefix = textFieldTagPrefix.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void textFieldPathChanged() {

        // A null keywordsFileName counts as different, so the first text event stores the pane
        // text even when it is empty. updateUi normally replaces null with "" first.
        if (!suspended && workflowDesignerForm != null && (operation.keywordsFileName == null || !operation.keywordsFileName.equals(textFieldPath.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.keywordsFileName = textFieldPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    void textFieldReportPathChanged() {

        // Package-private and null-tolerant like the keywords path. It is reached through the text
        // listener, including after buttonBrowseReportDestinationActionPerformed sets the text.
        if (!suspended && workflowDesignerForm != null && (operation.reportLocation == null || !operation.reportLocation.equals(textFieldReportPath.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.reportLocation = textFieldReportPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    void textFieldCustomTemplateChanged() {

        // Stores the custom report template path on change. The browse handler for templates feeds
        // it by setting the pane text.
        if (!suspended && workflowDesignerForm != null && (operation.customReportTemplatePath == null || !operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.customReportTemplatePath = textFieldCustomTemplate.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    /**
     * Copies each operation field into its widget. It then calls the dependent handlers with a
     * null event so enabled states follow the model. Those handlers compare widget and model after
     * both were just set equal, so this refresh does not mark the workflow modified.
     */
    @Override
    public void updateUi() {

        textFieldScope.setText(operation.scope);

        checkBoxIdentifyFamilies.setSelected(operation.identifyFamilies);
        checkBoxIdentifyDescendants.setSelected(operation.identifyDescendants);
        checkBoxIdentifyExclusiveHits.setSelected(operation.identifyExclusiveHits);
        checkBoxComputeSize.setSelected(operation.computeSize);
        checkBoxComputeTotals.setSelected(operation.computeTotals);

        checkBoxAssignTags.setSelected(operation.assignTags);
        // The handler never reads its event, so null is passed only to apply enabled states for
        // the tag prefix, combo, remove-previous and always-create widgets.
        checkBoxAssignTagsActionPerformed(null);

        checkBoxAlwaysCreateTags.setSelected(operation.alwaysCreateTags);

        // The field is a boxed value compared with null here, and setSelected needs a primitive.
        // normalize is run on the operation first when it is null.
        if (operation.defaultNuixSearchLocations == null) operation.normalize();
        checkBoxDefaultNuixSearchLocations.setSelected(operation.defaultNuixSearchLocations);

        checkBoxSearchCustomMetadata.setSelected(operation.searchCustomMetadata);

        textFieldTagPrefix.setText(operation.tagPrefix);

        // The combo's enabled state is first set by the assign-tags call above and then
        // overwritten here from removePreviousTags. For example, assignTags true and
        // removePreviousTags false leave the combo disabled.
        checkBoxRemovePreviousTags.setSelected(operation.removePreviousTags);
        checkBoxRemovePreviousTagsActionPerformed(null);

        comboBoxRemoveTagsMethod.setSelectedItem(operation.removePreviousMethod);

        checkBoxWriteReport.setSelected(operation.writeReport);
        checkBoxWriteReportActionPerformed(null);

        // Setting these texts fires the text listeners, but the values equal the operation's
        // fields, so the handlers do nothing.
        textFieldReportPath.setText(operation.reportLocation);
        textFieldCustomTemplate.setText(operation.customReportTemplatePath);

        // Null is turned into an empty string before the text is set. textFieldPathChanged then
        // compares against a real value and the pane never receives null.
        if (operation.keywordsFileName == null) operation.keywordsFileName = "";
        textFieldPath.setText(operation.keywordsFileName);

        // The two radios are set as a pair because both belong to one ButtonGroup. The handler
        // call then enables the file widgets or the list to match.
        radioButtonKeywords.setSelected(!operation.useKeywordsFile);
        radioButtonKeywordsFile.setSelected(operation.useKeywordsFile);
        radioButtonKeywordsActionPerformed(null);

        // Renderers are set again on each refresh so both columns show parameter highlighting in
        // the current columns.
        tableSearches.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSearches.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());

        tableSelectionUpdated();

        checkBoxSearchEvidenceMetadata.setSelected(operation.searchEvidenceMetadata);
        checkBoxSearchContent.setSelected(operation.searchContent);
        // The checkbox shows the inverse of searchExcludedItems. A value of false shows "omit"
        // ticked, and checkBoxSearchExcludedItemsActionPerformed inverts it back.
        checkBoxOmitExcludedItems.setSelected(!operation.searchExcludedItems);
        checkBoxSearchNames.setSelected(operation.searchNames);
        checkBoxSearchPathNames.setSelected(operation.searchPathNames);
        checkBoxSearchProperties.setSelected(operation.searchProperties);
        checkBoxSearchCommunications.setSelected(operation.searchCommunications);
        // Runs after the location checkboxes are set, so it can disable them whenever the
        // default-locations option is on.
        checkBoxDefaultNuixSearchLocationsActionPerformed(null);

        checkBoxAlwaysCreateTags.setSelected(operation.alwaysCreateTags);
        checkBoxBreakdownByCustodian.setSelected(operation.breakdownByCustodian);

        checkBoxLogResults.setSelected(operation.logResults);

    }

    /**
     * Opens a chooser and loads searches into the operation from the chosen file. It then rebuilds
     * the table model and column settings and marks the workflow modified. A read failure is
     * logged and shown in an error dialog, leaving the table as it was.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {

        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each setFileFilter call replaces the active filter, so CSV, the last one set, is active
        // when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        // Starts in, and below records, the directory kept by the main UI as the last workflow
        // path, so later choosers in this panel open where the user last looked.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {

            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {

                // After the load the model is rebuilt from operation.searches as it then stands,
                // with the same headers and shared callback.
                operation.loadListFromFile(f);
                searchesTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);
                // setModel makes JTable recreate its columns from the new model, dropping widths
                // and renderers. That is why the width and renderer settings follow immediately.
                tableSearches.setModel(searchesTableModel);
                tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
                tableSearches.getColumnModel().getColumn(1).setPreferredWidth(500);
                tableSearches.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
                tableSearches.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
                // The load is marked as a change directly, because swapping the model does not go
                // through the table callback.
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
                tableSelectionUpdated();

            } catch (IOException e1) {
                // The message is a localized template filled with the exception's printable text.
                // The dialog is titled with the operation's name.
                LOGGER.error("Cannot load searches from file", e1);
                String errorMessage = iu.getFormattedString("SearchAndTagOperation.Error.CannotLoadFile", ExceptionUtils.getExceptionPrintableMessage(e1, false));
                final String[] options = new String []{iu.getString("General.Dialogs.Ok")};
                // The custom options array replaces the YES_NO_OPTION buttons, so the dialog shows
                // a single localized OK button.
                JOptionPane.showOptionDialog(this, errorMessage, operation.getName(), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            }

        }

        // Runs whether the dialog was approved, cancelled or failed, so the panel is laid out
        // again after any table swap.
        repaint();
        revalidate();

    }

    private void checkBoxRemovePreviousTagsActionPerformed(ActionEvent e) {

            // Stores removePreviousTags when the checkbox differs from the model.
            if (!suspended && workflowDesignerForm != null && operation.removePreviousTags != checkBoxRemovePreviousTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.removePreviousTags = checkBoxRemovePreviousTags.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // The combo follows the model value, not the checkbox. When the guard is skipped, as while
        // suspended, the combo still reflects what the operation holds.
        comboBoxRemoveTagsMethod.setEnabled(operation.removePreviousTags);

    }

    private void checkBoxWriteReportActionPerformed(ActionEvent e) {

            // Stores writeReport when the checkbox differs from the model.
            if (!suspended && workflowDesignerForm != null && operation.writeReport != checkBoxWriteReport.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            this.operation.writeReport = checkBoxWriteReport.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Both report path panes and both browse buttons follow writeReport, so report settings
        // can only be edited while a report is to be written.
        textFieldReportPath.setEnabled(operation.writeReport);
        textFieldCustomTemplate.setEnabled(operation.writeReport);
        buttonBrowseCustomTemplate.setEnabled(operation.writeReport);
        buttonBrowseReportDestination.setEnabled(operation.writeReport);

    }

    /**
     * Picks a keywords file with the same filters and start directory as the list loader. It only
     * sets the path pane text, and the text listener then stores keywordsFileName through
     * textFieldPathChanged.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {

        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            textFieldPath.setText(f.getAbsolutePath());
        }

    }

    /**
     * Shared by both radio buttons. The ButtonGroup keeps exactly one selected, so reading the
     * file radio alone tells which mode is chosen.
     */
    private void radioButtonKeywordsActionPerformed(ActionEvent e) {

        boolean selectedUseKeywordsFile = radioButtonKeywordsFile.isSelected();

        if (!suspended && workflowDesignerForm != null && operation.useKeywordsFile != selectedUseKeywordsFile) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useKeywordsFile = selectedUseKeywordsFile;
            workflowDesignerForm.updateOperationListView(operation);
        }

        // File mode enables the path pane and browse button and calls setEnabled(false) on the
        // list panel. Keyword mode does the reverse.
        buttonBrowse.setEnabled(selectedUseKeywordsFile);
        textFieldPath.setEnabled(selectedUseKeywordsFile);
        panelList.setEnabled(!selectedUseKeywordsFile);

        // In file mode the table takes this panel's background so it looks inactive. Otherwise a
        // fresh JTable supplies the default table background for the current look and feel.
        if (selectedUseKeywordsFile) {
            tableSearches.setBackground(getBackground());
        } else {
            JTable dummyTable = new JTable();
            tableSearches.setBackground(dummyTable.getBackground());
        }

    }

    private void comboBoxRemoveTagsMethodActionPerformed(ActionEvent e) {

        // equals is called on the stored method, which the constructor guarantees is set. The cast
        // below holds because the combo model contains only RemoveTagsMethod constants.
        if (!suspended && workflowDesignerForm != null && !operation.removePreviousMethod.equals(comboBoxRemoveTagsMethod.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.removePreviousMethod = (RemoveTagsMethod) comboBoxRemoveTagsMethod.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    /**
     * Picks an xlsx template, starting in the folder of the current text and preselecting it. The
     * chosen path goes into the pane, whose listener stores it in the operation.
     */
    private void buttonBrowseCustomTemplateActionPerformed(ActionEvent e) {

        JFileChooser jFileChooser = new JFileChooser();
        // If the text has no parent part, such as an empty string, getParentFile returns null and
        // JFileChooser opens in the user's default directory.
        jFileChooser.setCurrentDirectory(new File(textFieldCustomTemplate.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("SearchAndTagPanel.SelectReportTemplateFileDialog"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCustomTemplate.getText()));

        // showDialog uses the given text for the approve button, here the localized Open label.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Open"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldCustomTemplate.setText(selectedPath.getAbsolutePath());
        }

    }

    private void buttonBrowseReportDestinationActionPerformed(ActionEvent e) {

        // Same chooser set-up as the template picker, but for the report output file. The approve
        // button is labelled Save, and files that do not exist yet can be typed in.
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldReportPath.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("SearchAndTagPanel.SelectReportOutputFileDialog"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldReportPath.getText()));

        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Setting the text fires the listener that stores reportLocation, so no direct write
            // is needed here.
            textFieldReportPath.setText(selectedPath.getAbsolutePath());
        }

    }

    private void checkBoxIdentifyFamiliesActionPerformed(ActionEvent e) {

        // The guarded write-back used by all the option checkboxes: it compares the model with the
        // checkbox, writes on change, marks the workflow modified and refreshes the list entry.
        // This handler has no dependent widgets.
        if (!suspended && workflowDesignerForm != null && operation.identifyFamilies != checkBoxIdentifyFamilies.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyFamilies = checkBoxIdentifyFamilies.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxIdentifyExclusiveHitsActionPerformed(ActionEvent e) {

        // Stores identifyExclusiveHits on change.
        if (!suspended && workflowDesignerForm != null && operation.identifyExclusiveHits != checkBoxIdentifyExclusiveHits.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyExclusiveHits = checkBoxIdentifyExclusiveHits.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxComputeSizeActionPerformed(ActionEvent e) {

        // Stores computeSize on change.
        if (!suspended && workflowDesignerForm != null && operation.computeSize != checkBoxComputeSize.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.computeSize = checkBoxComputeSize.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxComputeTotalsActionPerformed(ActionEvent e) {

        // Stores computeTotals on change.
        if (!suspended && workflowDesignerForm != null && operation.computeTotals != checkBoxComputeTotals.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.computeTotals = checkBoxComputeTotals.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxAssignTagsActionPerformed(ActionEvent e) {

        // Stores assignTags on change. Below, four tagging widgets follow the stored value rather
        // than the checkbox.
        if (!suspended && workflowDesignerForm != null && operation.assignTags != checkBoxAssignTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assignTags = checkBoxAssignTags.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // With assignTags false, the prefix, combo, remove-previous and always-create widgets are
        // all disabled. The remove-previous handler can later enable the combo again only through
        // updateUi.
        textFieldTagPrefix.setEnabled(operation.assignTags);
        comboBoxRemoveTagsMethod.setEnabled(operation.assignTags);
        checkBoxRemovePreviousTags.setEnabled(operation.assignTags);
        checkBoxAlwaysCreateTags.setEnabled(operation.assignTags);
    }

    private void checkBoxSearchExcludedItemsActionPerformed(ActionEvent e) {

        // The checkbox means omit, so the stored flag is its inverse. For example, a ticked box
        // gives searchExcludedItems false, and the guard compares against that inverted value.
        if (!suspended && workflowDesignerForm != null && operation.searchExcludedItems != !checkBoxOmitExcludedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchExcludedItems = !checkBoxOmitExcludedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchContentActionPerformed(ActionEvent e) {

        // Stores searchContent. The checkbox is disabled while the default-locations option is on.
        if (!suspended && workflowDesignerForm != null && operation.searchContent != checkBoxSearchContent.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchContent = checkBoxSearchContent.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchPropertiesActionPerformed(ActionEvent e) {

        // Stores searchProperties on change.
        if (!suspended && workflowDesignerForm != null && operation.searchProperties != checkBoxSearchProperties.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchProperties = checkBoxSearchProperties.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchNamesActionPerformed(ActionEvent e) {

        // Stores searchNames on change.
        if (!suspended && workflowDesignerForm != null && operation.searchNames != checkBoxSearchNames.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchNames = checkBoxSearchNames.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchPathNamesActionPerformed(ActionEvent e) {

        // Stores searchPathNames on change.
        if (!suspended && workflowDesignerForm != null && operation.searchPathNames != checkBoxSearchPathNames.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchPathNames = checkBoxSearchPathNames.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchEvidenceMetadataActionPerformed(ActionEvent e) {

        // Stores searchEvidenceMetadata on change.
        if (!suspended && workflowDesignerForm != null && operation.searchEvidenceMetadata != checkBoxSearchEvidenceMetadata.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchEvidenceMetadata = checkBoxSearchEvidenceMetadata.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    /**
     * Takes no event, unlike its neighbours. Its listener in initComponents calls it without
     * passing one on.
     */
    private void checkBoxAlwaysCreateTagsActionPerformed() {

        if (!suspended && workflowDesignerForm != null && operation.alwaysCreateTags != checkBoxAlwaysCreateTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.alwaysCreateTags = checkBoxAlwaysCreateTags.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxDefaultNuixSearchLocationsActionPerformed(ActionEvent e) {

        // The comparison unboxes defaultNuixSearchLocations, which updateUi has made non-null
        // through normalize before this is first called.
        if (!suspended && workflowDesignerForm != null && operation.defaultNuixSearchLocations != checkBoxDefaultNuixSearchLocations.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.defaultNuixSearchLocations = checkBoxDefaultNuixSearchLocations.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // All seven search-location checkboxes are disabled while default locations are used.
        // Their stored values are kept, so they come back unchanged when the option is turned off.
        checkBoxSearchContent.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchNames.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchPathNames.setEnabled(!operation.defaultNuixSearchLocations );
        checkBoxSearchProperties.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchCommunications.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchCustomMetadata.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchEvidenceMetadata.setEnabled(!operation.defaultNuixSearchLocations);

    }

    private void checkBoxSearchCustomMetadataActionPerformed(ActionEvent e) {

        // Stores searchCustomMetadata on change.
        if (!suspended && workflowDesignerForm != null && operation.searchCustomMetadata != checkBoxSearchCustomMetadata.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchCustomMetadata = checkBoxSearchCustomMetadata.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxIdentifyDescendantsActionPerformed(ActionEvent e) {

        // Stores identifyDescendants on change.
        if (!suspended && workflowDesignerForm != null && operation.identifyDescendants != checkBoxIdentifyDescendants.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyDescendants = checkBoxIdentifyDescendants.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxBreakdownByCustodianActionPerformed(ActionEvent e) {

        // Stores breakdownByCustodian on change.
        if (!suspended && workflowDesignerForm != null && operation.breakdownByCustodian != checkBoxBreakdownByCustodian.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.breakdownByCustodian = checkBoxBreakdownByCustodian.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxLogResultsActionPerformed(ActionEvent e) {

        // Stores logResults on change.
        if (!suspended && workflowDesignerForm != null && operation.logResults != checkBoxLogResults.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.logResults = checkBoxLogResults.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    private void checkBoxSearchCommunicationsActionPerformed(ActionEvent e) {

        // Stores searchCommunications on change.
        if (!suspended && workflowDesignerForm != null && operation.searchCommunications != checkBoxSearchCommunications.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchCommunications = checkBoxSearchCommunications.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }

    }

    /**
     * Creates every widget, sets labels from the resource bundle, wires action listeners to the
     * handlers and places everything with JGoodies FormLayout. Texts and the table model set here
     * are placeholders that the constructor and updateUi replace.
     */
    private void initComponents() {

        // Widget labels come from this bundle, while dialogs, formats and table headers come from
        // the iu helper's own bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        panelSearchOptions = new JPanel();
        checkBoxIdentifyFamilies = new JCheckBox();
        checkBoxOmitExcludedItems = new JCheckBox();
        checkBoxDefaultNuixSearchLocations = new JCheckBox();
        checkBoxIdentifyDescendants = new JCheckBox();
        checkBoxSearchContent = new JCheckBox();
        checkBoxIdentifyExclusiveHits = new JCheckBox();
        checkBoxSearchProperties = new JCheckBox();
        checkBoxComputeSize = new JCheckBox();
        checkBoxSearchCommunications = new JCheckBox();
        checkBoxComputeTotals = new JCheckBox();
        checkBoxSearchNames = new JCheckBox();
        checkBoxBreakdownByCustodian = new JCheckBox();
        checkBoxSearchPathNames = new JCheckBox();
        checkBoxLogResults = new JCheckBox();
        checkBoxSearchEvidenceMetadata = new JCheckBox();
        checkBoxSearchCustomMetadata = new JCheckBox();
        panelTagging = new JPanel();
        checkBoxAssignTags = new JCheckBox();
        checkBoxAlwaysCreateTags = new JCheckBox();
        labelTagPrefix = new JLabel();
        textFieldTagPrefix = new JTextPaneWithParameterHighlight();
        checkBoxRemovePreviousTags = new JCheckBox();
        labelTagPrefixRemoveTagsMethod = new JLabel();
        comboBoxRemoveTagsMethod = new JComboBox<>();
        panelReporting = new JPanel();
        checkBoxWriteReport = new JCheckBox();
        labelScopeReportLocation = new JLabel();
        textFieldReportPath = new JTextPaneWithParameterHighlight();
        buttonBrowseReportDestination = new JButton();
        labelCustomTemplate = new JLabel();
        textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
        buttonBrowseCustomTemplate = new JButton();
        radioButtonKeywords = new JRadioButton();
        panelList = new CustomJPanel();
        panelButtons = new CustomJPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new CustomJPanel();
        tableSearches = new JTable();
        radioButtonKeywordsFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        // ======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref]:grow, $lcgap, default",
            "3*(default, $lgap), default, $pgap, 1dlu, $lgap, top:default, $lgap, default"));

        // ---- labelScope ----
        labelScope.setText(bundle.getString("SearchAndTagPanel.labelScope.text"));
        // The main grid has columns 1, 3 and 5 for components, with 2 and 4 as gaps. Rows 1, 3, 5
        // and 7 hold scope, search options, tagging and reporting, row 9 is a 1dlu spacer, row 11
        // is top-aligned for the keyword list, and row 13 holds the file path.
        add(labelScope, CC.xy(1, 1));

        // ---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 5 so the scope pane reaches the right edge.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //======== panelSearchOptions ========
        {
            panelSearchOptions.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelSearchOptions.border")));
            // Nine columns and fifteen rows. Components sit in the odd columns and odd rows, and
            // this panel uses only columns 1, 5 and 9.
            panelSearchOptions.setLayout(new FormLayout(
                "4*(default, $lcgap), default",
                "7*(default, $lgap), default"));

            // ---- checkBoxIdentifyFamilies ----
            checkBoxIdentifyFamilies.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyFamilies.text"));
            checkBoxIdentifyFamilies.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxIdentifyFamiliesActionPerformed(e);
                }
            });
            // Column 1 holds the identify, compute, breakdown and log options in rows 1 to 13.
            panelSearchOptions.add(checkBoxIdentifyFamilies, CC.xy(1, 1));

            // ---- checkBoxOmitExcludedItems ----
            checkBoxOmitExcludedItems.setText(bundle.getString("SearchAndTagPanel.checkBoxOmitExcludedItems.text"));
            checkBoxOmitExcludedItems.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchExcludedItemsActionPerformed(e);
                }
            });
            // The omit-excluded option is the only component in the middle column, at row 1.
            panelSearchOptions.add(checkBoxOmitExcludedItems, CC.xy(5, 1));

            // ---- checkBoxDefaultNuixSearchLocations ----
            checkBoxDefaultNuixSearchLocations.setText(bundle.getString("SearchAndTagPanel.checkBoxDefaultNuixSearchLocations.text"));
            checkBoxDefaultNuixSearchLocations.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxDefaultNuixSearchLocationsActionPerformed(e);
                }
            });
            // Column 9 holds the default-locations switch at row 1, with the seven search-location
            // options it controls below it in rows 3 to 15.
            panelSearchOptions.add(checkBoxDefaultNuixSearchLocations, CC.xy(9, 1));

            // ---- checkBoxIdentifyDescendants ----
            checkBoxIdentifyDescendants.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyDescendants.text"));
            checkBoxIdentifyDescendants.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxIdentifyDescendantsActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxIdentifyDescendants, CC.xy(1, 3));

            // ---- checkBoxSearchContent ----
            checkBoxSearchContent.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchContent.text"));
            checkBoxSearchContent.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchContentActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchContent, CC.xy(9, 3));

            // ---- checkBoxIdentifyExclusiveHits ----
            checkBoxIdentifyExclusiveHits.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyExclusiveHits.text"));
            checkBoxIdentifyExclusiveHits.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxIdentifyExclusiveHitsActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxIdentifyExclusiveHits, CC.xy(1, 5));

            // ---- checkBoxSearchProperties ----
            checkBoxSearchProperties.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchProperties.text"));
            checkBoxSearchProperties.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchPropertiesActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchProperties, CC.xy(9, 5));

            // ---- checkBoxComputeSize ----
            checkBoxComputeSize.setText(bundle.getString("SearchAndTagPanel.checkBoxComputeSize.text"));
            checkBoxComputeSize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxComputeSizeActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxComputeSize, CC.xy(1, 7));

            // ---- checkBoxSearchCommunications ----
            checkBoxSearchCommunications.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchCommunications.text"));
            checkBoxSearchCommunications.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchCommunicationsActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchCommunications, CC.xy(9, 7));

            // ---- checkBoxComputeTotals ----
            checkBoxComputeTotals.setText(bundle.getString("SearchAndTagPanel.checkBoxComputeTotals.text"));
            checkBoxComputeTotals.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxComputeTotalsActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxComputeTotals, CC.xy(1, 9));

            // ---- checkBoxSearchNames ----
            checkBoxSearchNames.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchNames.text"));
            checkBoxSearchNames.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchNamesActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchNames, CC.xy(9, 9));

            // ---- checkBoxBreakdownByCustodian ----
            checkBoxBreakdownByCustodian.setText(bundle.getString("SearchAndTagPanel.checkBoxBreakdownByCustodian.text"));
            checkBoxBreakdownByCustodian.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxBreakdownByCustodianActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxBreakdownByCustodian, CC.xy(1, 11));

            // ---- checkBoxSearchPathNames ----
            checkBoxSearchPathNames.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchPathNames.text"));
            checkBoxSearchPathNames.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchPathNamesActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchPathNames, CC.xy(9, 11));

            // ---- checkBoxLogResults ----
            checkBoxLogResults.setText(bundle.getString("SearchAndTagPanel.checkBoxLogResults.text"));
            checkBoxLogResults.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxLogResultsActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxLogResults, CC.xy(1, 13));

            // ---- checkBoxSearchEvidenceMetadata ----
            checkBoxSearchEvidenceMetadata.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchEvidenceMetadata.text"));
            checkBoxSearchEvidenceMetadata.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchEvidenceMetadataActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchEvidenceMetadata, CC.xy(9, 13));

            // ---- checkBoxSearchCustomMetadata ----
            checkBoxSearchCustomMetadata.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchCustomMetadata.text"));
            checkBoxSearchCustomMetadata.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxSearchCustomMetadataActionPerformed(e);
                }
            });
            panelSearchOptions.add(checkBoxSearchCustomMetadata, CC.xy(9, 15));
        }
        // Spans all five main columns in row 3.
        add(panelSearchOptions, CC.xywh(1, 3, 5, 1));

        //======== panelTagging ========
        {
            panelTagging.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelTagging.border")));
            // Three columns with the fields in the growing third one. The narrow gaps at rows 4
            // and 8 keep each checkbox close to the label-and-field row beneath it.
            panelTagging.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default, $lgap, default, $nlgap, default, $lgap, default, $nlgap, default"));

            // ---- checkBoxAssignTags ----
            checkBoxAssignTags.setText(bundle.getString("SearchAndTagPanel.checkBoxAssignTags.text"));
            checkBoxAssignTags.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxAssignTagsActionPerformed(e);
                }
            });
            panelTagging.add(checkBoxAssignTags, CC.xy(1, 1));

            // ---- checkBoxAlwaysCreateTags ----
            checkBoxAlwaysCreateTags.setText(bundle.getString("SearchAndTagPanel.checkBoxAlwaysCreateTags.text"));
            checkBoxAlwaysCreateTags.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxAlwaysCreateTagsActionPerformed();
                }
            });
            // Spans both columns because it has no field beside it.
            panelTagging.add(checkBoxAlwaysCreateTags, CC.xywh(1, 3, 3, 1));

            // ---- labelTagPrefix ----
            labelTagPrefix.setText(bundle.getString("SearchAndTagPanel.labelTagPrefix.text"));
            panelTagging.add(labelTagPrefix, CC.xy(1, 5));
            // No listener is added here; the constructor attaches the prefix pane's text listener.
            panelTagging.add(textFieldTagPrefix, CC.xy(3, 5));

            // ---- checkBoxRemovePreviousTags ----
            checkBoxRemovePreviousTags.setText(bundle.getString("SearchAndTagPanel.checkBoxRemovePreviousTags.text"));
            checkBoxRemovePreviousTags.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxRemovePreviousTagsActionPerformed(e);
                }
            });
            panelTagging.add(checkBoxRemovePreviousTags, CC.xywh(1, 7, 3, 1));

            // ---- labelTagPrefixRemoveTagsMethod ----
            labelTagPrefixRemoveTagsMethod.setText(bundle.getString("SearchAndTagPanel.labelTagPrefixRemoveTagsMethod.text"));
            panelTagging.add(labelTagPrefixRemoveTagsMethod, CC.xy(1, 9));

            // ---- comboBoxRemoveTagsMethod ----
            comboBoxRemoveTagsMethod.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    comboBoxRemoveTagsMethodActionPerformed(e);
                }
            });
            // Column 3 of row 9, next to its label. The selection is set from the operation in the
            // constructor.
            panelTagging.add(comboBoxRemoveTagsMethod, CC.xy(3, 9));
        }
        add(panelTagging, CC.xywh(1, 5, 5, 1));

        //======== panelReporting ========
        {
            panelReporting.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelReporting.border")));
            // The middle column, using the growing-button variable, stretches the path panes, with
            // browse buttons in column 5.
            panelReporting.setLayout(new FormLayout(
                "default, $lcgap, ${growing-button}, $lcgap, default",
                "2*(default, $lgap), default"));

            // ---- checkBoxWriteReport ----
            checkBoxWriteReport.setText(bundle.getString("SearchAndTagPanel.checkBoxWriteReport.text"));
            checkBoxWriteReport.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    checkBoxWriteReportActionPerformed(e);
                }
            });
            panelReporting.add(checkBoxWriteReport, CC.xywh(1, 1, 5, 1));

            // ---- labelScopeReportLocation ----
            labelScopeReportLocation.setText(bundle.getString("SearchAndTagPanel.labelScopeReportLocation.text"));
            panelReporting.add(labelScopeReportLocation, CC.xy(1, 3));

            // ---- textFieldReportPath ----
            textFieldReportPath.setText("{CASE_FOLDER}\\Reports");
            // Placeholder text; updateUi replaces it with reportLocation.
            panelReporting.add(textFieldReportPath, CC.xy(3, 3));

            // ---- buttonBrowseReportDestination ----
            buttonBrowseReportDestination.setText(bundle.getString("SearchAndTagPanel.buttonBrowseReportDestination.text"));
            buttonBrowseReportDestination.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    buttonBrowseReportDestinationActionPerformed(e);
                }
            });
            panelReporting.add(buttonBrowseReportDestination, CC.xy(5, 3));

            // ---- labelCustomTemplate ----
            labelCustomTemplate.setText(bundle.getString("SearchAndTagPanel.labelCustomTemplate.text"));
            panelReporting.add(labelCustomTemplate, CC.xy(1, 5));

            // ---- textFieldCustomTemplate ----
            textFieldCustomTemplate.setText("{CASE_FOLDER}\\Reports");
            // Placeholder text; updateUi replaces it with customReportTemplatePath.
            panelReporting.add(textFieldCustomTemplate, CC.xy(3, 5));

            // ---- buttonBrowseCustomTemplate ----
            buttonBrowseCustomTemplate.setText(bundle.getString("SearchAndTagPanel.buttonBrowseCustomTemplate.text"));
            buttonBrowseCustomTemplate.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    buttonBrowseCustomTemplateActionPerformed(e);
                }
            });
            panelReporting.add(buttonBrowseCustomTemplate, CC.xy(5, 5));
        }
        add(panelReporting, CC.xywh(1, 7, 5, 1));

        // ---- radioButtonKeywords ----
        radioButtonKeywords.setText(bundle.getString("SearchAndTagPanel.radioButtonKeywords.text"));
        // Keyword mode is preselected, matching the disabled path pane and browse button below,
        // until updateUi applies useKeywordsFile.
        radioButtonKeywords.setSelected(true);
        radioButtonKeywords.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioButtonKeywordsActionPerformed(e);
            }
        });
        // Column 1 of row 11, beside the list panel that spans columns 3 to 5.
        add(radioButtonKeywords, CC.xy(1, 11));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelList.border")));
            // Buttons span the top row, and the scroll pane takes the growing first column of row
            // 3.
            panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Two 20dlu columns for the icon-only add and remove buttons, then a default-width
                // column for the load button.
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                // Add and remove carry only icons loaded from the classpath, with no text.
                buttonAdd.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        buttonAddActionPerformed(e);
                    }
                });
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                // ---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        buttonRemoveActionPerformed(e);
                    }
                });
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                // ---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("SearchAndTagPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The button field is named for TSV but calls the CSV-named loader, whose
                        // chooser accepts tsv, txt, json and csv.
                        buttonLoadCsvActionPerformed(e);
                    }
                });
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== panelTable ========
            {
                // panelTable holds the table and, once the constructor has run, its header in a
                // BorderLayout.
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                // ---- tableSearches ----
                tableSearches.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                // The placeholder model is replaced in the constructor by the CustomTableModel
                // over operation.searches.
                panelTable.add(tableSearches, BorderLayout.CENTER);
            }
            // The scroll pane's viewport shows panelTable, so header and rows scroll together as
            // one panel.
            scrollPane.setViewportView(panelTable);
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        // Spans columns 3 to 5 of the top-aligned row 11.
        add(panelList, CC.xywh(3, 11, 3, 1));

        // ---- radioButtonKeywordsFile ----
        radioButtonKeywordsFile.setText(bundle.getString("SearchAndTagPanel.radioButtonKeywordsFile.text"));
        // Routes to the same handler as the keywords radio, which reads the file radio to decide
        // the mode.
        radioButtonKeywordsFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                radioButtonKeywordsActionPerformed(e);
            }
        });
        add(radioButtonKeywordsFile, CC.xy(1, 13));

        // ---- textFieldPath ----
        textFieldPath.setEnabled(false);
        // Disabled here to match the initial keyword mode; radioButtonKeywordsActionPerformed
        // enables it in file mode.
        add(textFieldPath, CC.xy(3, 13));

        // ---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("SearchAndTagPanel.buttonBrowse.text"));
        buttonBrowse.setEnabled(false);
        buttonBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonBrowseActionPerformed(e);
            }
        });
        add(buttonBrowse, CC.xy(5, 13));

        // ---- buttonGroupKeywords ----
        ButtonGroup buttonGroupKeywords = new ButtonGroup();
        // The group is a local variable, but each radio's button model holds a reference to it, so
        // the two stay mutually exclusive after this method returns.
        buttonGroupKeywords.add(radioButtonKeywords);
        buttonGroupKeywords.add(radioButtonKeywordsFile);
    }

    private JLabel labelScope;
    /**
     * Parameter-highlighting text pane for the scope; all five such panes here report edits
     * through text listeners rather than action listeners.
     */
    private JTextPaneWithParameterHighlight textFieldScope;
    private JPanel panelSearchOptions;
    private JCheckBox checkBoxIdentifyFamilies;
    /**
     * Shows the inverse of searchExcludedItems.
     */
    private JCheckBox checkBoxOmitExcludedItems;
    private JCheckBox checkBoxDefaultNuixSearchLocations;
    private JCheckBox checkBoxIdentifyDescendants;
    private JCheckBox checkBoxSearchContent;
    private JCheckBox checkBoxIdentifyExclusiveHits;
    private JCheckBox checkBoxSearchProperties;
    private JCheckBox checkBoxComputeSize;
    private JCheckBox checkBoxSearchCommunications;
    private JCheckBox checkBoxComputeTotals;
    private JCheckBox checkBoxSearchNames;
    private JCheckBox checkBoxBreakdownByCustodian;
    private JCheckBox checkBoxSearchPathNames;
    private JCheckBox checkBoxLogResults;
    private JCheckBox checkBoxSearchEvidenceMetadata;
    private JCheckBox checkBoxSearchCustomMetadata;
    private JPanel panelTagging;
    private JCheckBox checkBoxAssignTags;
    private JCheckBox checkBoxAlwaysCreateTags;
    private JLabel labelTagPrefix;
    private JTextPaneWithParameterHighlight textFieldTagPrefix;
    private JCheckBox checkBoxRemovePreviousTags;
    private JLabel labelTagPrefixRemoveTagsMethod;
    /**
     * Typed to RemoveTagsMethod, so getSelectedItem returns one of the enum constants set in the
     * constructor.
     */
    private JComboBox<RemoveTagsMethod> comboBoxRemoveTagsMethod;
    private JPanel panelReporting;
    private JCheckBox checkBoxWriteReport;
    private JLabel labelScopeReportLocation;
    private JTextPaneWithParameterHighlight textFieldReportPath;
    private JButton buttonBrowseReportDestination;
    private JLabel labelCustomTemplate;
    private JTextPaneWithParameterHighlight textFieldCustomTemplate;
    private JButton buttonBrowseCustomTemplate;
    private JRadioButton radioButtonKeywords;
    private CustomJPanel panelList;
    private CustomJPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private CustomJPanel panelTable;
    /**
     * Its model is replaced in the constructor and again after each file load. Column settings
     * must be reapplied whenever that happens.
     */
    private JTable tableSearches;
    private JRadioButton radioButtonKeywordsFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
}
