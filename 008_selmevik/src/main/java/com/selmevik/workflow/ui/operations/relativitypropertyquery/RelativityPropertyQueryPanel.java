/*
 * Provides the editor panel for a property-query operation, in which the user maps parameter names
 * (column 0) to property names (column 1) in a two-column table. The table model wraps the
 * operation's parametersToProperties list. Every model change runs tableChangedCallback, which
 * normalizes the names, writes the rebuilt list back to the operation and refreshes the other
 * operations' editor panels. Rows can be added, removed or replaced wholesale from a file. A
 * notice about the required edition shows only when the operation reports the advanced review
 * module as unlicensed.
 */
package com.selmevik.workflow.ui.operations.relativitypropertyquery;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RelativityPropertyQueryPanel extends OperationEditorPanel {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityPropertyQueryPanel.class);
    /**
     * Looks up the labels, column titles and dialog texts by key from the "WorkflowText" resource
     * set.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Stays false until the constructor asks the operation; updateUi hides the edition notice when
     * it is true.
     */
    private boolean advancedReviewLicensed = false;
    /**
     * Its parametersToProperties list is both the data the table shows and where edits are written
     * back.
     */
    private RelativityPropertyQueryOperation operation;

    public RelativityPropertyQueryPanel(RelativityPropertyQueryOperation operation) {
        this.operation = operation;

        initComponents();

        // Must come after initComponents, because it replaces that method's empty two-row model
        // with one built from the operation's list.
        setTableParametersToPropertiesModel();

        // Add table header and body to the panel inside the scroll pane
        panelTable.add(tableParametersToProperties.getTableHeader(), BorderLayout.NORTH);
        // The table sits inside a plain panel rather than directly in the scroll pane's viewport,
        // so JTable does not install its own header; adding it at NORTH keeps the column titles
        // visible. Re-adding the table at CENTER moves it rather than duplicating it.
        panelTable.add(tableParametersToProperties, BorderLayout.CENTER);

        // The listener is on the selection model, which setModel keeps, so it still works after a
        // file reload swaps the table model.
        tableParametersToProperties.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        // Makes an unfinished cell edit commit when focus leaves the table, so the change reaches
        // the model and its callback.
        tableParametersToProperties.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Read before updateUi so the first refresh already shows or hides the notice correctly.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // Refresh UI state
        updateUi();
    }

    @Override
    public void updateUi() {
        // Column renderers are lost whenever a new model rebuilds the column model, so the
        // renderer for column 1 is set again on each refresh.
        tableParametersToProperties.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());

        tableSelectionUpdated();

        // Change license edition Ui
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    }

    /**
     * Runs on every change of the table model. It rebuilds the whole mapping from the current rows
     * rather than patching it.
     */
    private void tableChangedCallback() {
        CustomTableModel tableModel = (CustomTableModel) tableParametersToProperties.getModel();

        java.util.List<Object[]> parametersToProperties = new ArrayList<>();

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String parameterName = (String) tableModel.getValueAt(i, 0);

            String normalizedName = FormattingUtils
                    .normalizeParameterName(parameterName);

            // Check if built-in parameter
            if (operation.getExecutionContext().checkIfBuiltInParameter(normalizedName)) {
                JOptionPane.showOptionDialog(this,
                        iu.getFormattedString("ConfigurationPanel.Dialogs.CantBeUsedAsParameter", parameterName),
                        workflowDesignerForm.getWindowName(),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                        null,
                        new String[]{iu.getString("General.Dialogs.Ok")},
                        null);

                normalizedName = FormattingUtils
                        .normalizeParameterName(parameterName + "_user");
            }

            // Writes the corrected name back only when the typed name was non-empty and
            // normalization changed it, so blank new rows stay blank while being edited.
            if (parameterName.length() > 0 && !normalizedName.equals(parameterName)) {
                tableModel.setValueAt(normalizedName, i, 0);
            }

            // The stored name is always the normalized one, even if the row was blank and nothing
            // was written back.
            parametersToProperties.add(new Object[]{normalizedName, tableModel.getValueAt(i, 1)});
        }

        operation.parametersToProperties = parametersToProperties;

        // Flags unsaved changes and refreshes this operation's entry in the workflow's operation
        // list.
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);

        tableParametersToProperties.repaint();

        // Update parameter lists in other Operations' editor panels
        for (Operation o : MainUi.getInstance().getWorkflowDesigner().getWorkflow().operations) {
            // Configuration operations are skipped. Each other panel is refreshed inside its own
            // try block, so one failing panel is logged and the remaining panels still get the new
            // parameter names.
            if (!(o instanceof ConfigurationOperation)) {
                try {
                    ((OperationEditorPanel)o.editorPanel).updateUi();
                    ((OperationEditorPanel)o.editorPanel).resumeUpdate();		// Resume Ui with catch
                } catch(Exception e) {
                    LOGGER.error("Cannot update UI", e);
                }
            }
        }
    }

    private void tableSelectionUpdated() {
        // getSelectedRow returns -1 when nothing is selected, so Remove is enabled only while at
        // least one row is selected.
        buttonRemove.setEnabled(tableParametersToProperties.getSelectedRow() >= 0);

        repaint();
        revalidate();
    }

    /**
     * Appends a row with an empty parameter and an empty property, ready to be filled in.
     */
    private void buttonAddActionPerformed() {
        ((CustomTableModel) tableParametersToProperties.getModel()).appendRow(new String[]{"",""});

        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed() {
        // Removes every selected row, not just the lead one, so several rows can be deleted at
        // once.
        int[] selectedRows = tableParametersToProperties.getSelectedRows();
        ((CustomTableModel) tableParametersToProperties.getModel()).removeRows(selectedRows);

        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed() {
        CustomJFileChooser s = new CustomJFileChooser();
        s.setDialogTitle(iu.getString("General.Dialogs.Open"));

        s.setFileSelectionMode(JFileChooser.FILES_ONLY);
        s.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        s.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        s.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        s.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));

        // Opens in the directory last used for workflows and stores the chosen file's folder for
        // the next dialog.
        s.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        int retVal = s.showOpenDialog(workflowDesignerForm);

        if (retVal == JFileChooser.APPROVE_OPTION) {
            File f = s.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                // The load replaces the model. The callback then normalizes the loaded names,
                // checks them against built-ins and updates the other panels, just as a manual
                // edit would. On an IOException only a log entry is written.
                loadParametersToPropertiesFromFile(f);

                tableChangedCallback();
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load searches from file", e1);
            }
        }

        repaint();
        revalidate();
    }

    private void loadParametersToPropertiesFromFile(File f) throws IOException {
        // Replaces the mapping wholesale with the two columns read from the file; the format is
        // detected from the file, and the labels give the expected names of the data and its
        // columns.
        operation.parametersToProperties = FileUtils.loadTwoColumnDetectFormat(f, "parameters", "parameter", "property");
        setTableParametersToPropertiesModel();
        // Needed because installing a new model rebuilds the columns and drops the renderer set
        // earlier.
        tableParametersToProperties.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void setTableParametersToPropertiesModel() {
        List<String> columnNames = new ArrayList<>();

        columnNames.add(iu.getString("RelativityPropertyQuery.Column.Parameter"));
        columnNames.add(iu.getString("RelativityPropertyQuery.Column.RelativityProperty"));

        // The model works directly on the operation's list and calls tableChangedCallback after
        // edits, which ties every table change to a write-back.
        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames,
                operation.parametersToProperties, this::tableChangedCallback);
        tableParametersToProperties.setModel(parametersToPropertiesTableModel);
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        // Opens the page listing license editions; it is reached only from the warning button in
        // the notice panel.
        UrlUtils.showUrl("https://workflow-vendor.example/editions");
    }

    private void initComponents() {
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        JPanel panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        JButton buttonAdd = new JButton();
        buttonRemove = new JButton();
        JButton buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableParametersToProperties = new JTable();

        //======== this ========
        setLayout(new FormLayout(
                "pref:grow",
                "default, pref"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                    "default, $lcgap, 20dlu",
                    "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText("This operation requires a Premium-edition license");
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        add(panelLicenseEditionInfo, CC.xy(1, 1));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder("Assign Parameters"));
            panelList.setLayout(new FormLayout(
                    "${growing-button}",
                    "default, $lgap, default"));

            //======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                        "2*(20dlu, $lcgap), default",
                        "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed());
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed());
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText("Load from TSV");
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableParametersToProperties ----
                    tableParametersToProperties.setModel(new DefaultTableModel(
                            new Object[][]{
                                    {null, null},
                                    {null, null},
                            },
                            new String[]{
                                    "Test1", null
                            }
                    ));
                    panelTable.add(tableParametersToProperties, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        add(panelList, CC.xy(1, 2));
    }

    /**
     * The widgets kept as fields are the ones used outside initComponents; the Add and Load
     * buttons and the layout panels stay local.
     */
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JButton buttonRemove;
    private JPanel panelTable;
    private JTable tableParametersToProperties;

}
