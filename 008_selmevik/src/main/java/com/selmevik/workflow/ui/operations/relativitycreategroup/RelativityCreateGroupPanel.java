/*
 * Edits the group settings of one operation, either as an inline three-column table (group name,
 * keywords, notes) or as a path to a settings file, with two radio buttons choosing which mode is
 * active. The constructor builds the widgets and replaces the placeholder table model with a
 * CustomTableModel wrapping operation.groupSettings, whose callback rebuilds that list after
 * edits. It then attaches listeners, reads the licence flag and calls updateUi to copy the
 * operation's state into the widgets. Handlers write to the operation only when the superclass is
 * not suspended and a designer form exists. Table edits, file loads, path edits and mode changes
 * each mark the operation modified and refresh the designer's operation list.
 */
package com.selmevik.workflow.ui.operations.relativitycreategroup;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityCreateGroupOperation;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RelativityCreateGroupPanel extends OperationEditorPanel
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateGroupPanel.class);

    /**
     * Localized strings for dialog titles, filter descriptions and column headers come from the
     * "WorkflowText" set, not from the bundle used for labels in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /*
        Licensing
     */
    private boolean advancedReviewLicensed = false;

    /*
        Attributes
     */
    private RelativityCreateGroupOperation operation;

    /*
        Constructor
     */
    public RelativityCreateGroupPanel(RelativityCreateGroupOperation operation)
    {
        this.operation = operation;

        initComponents();
        // Replaces the two-row null placeholder model from initComponents with a model over
        // operation.groupSettings, so the table shows the stored rows from the start.
        setTableParametersToPropertiesModel();
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // its header is not placed automatically and is put above it here.
        panelTable.add(tableGroupSettings.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableGroupSettings, BorderLayout.CENTER);

        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());
        tableGroupSettings.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        // A standard Swing client property that makes the table stop cell editing when focus
        // leaves, so a half-typed value is committed to the model and reaches
        // tableChangedCallback.
        tableGroupSettings.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        /*
            Licensing
         */
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        updateUi();
    }

    /*
        UI interaction
     */
    void textFieldPathChanged()
    {
        // A null groupSettingsFileName counts as different from any text, so the first edit always
        // stores the field's text.
        if (!suspended && workflowDesignerForm != null && (operation.groupSettingsFileName == null || !operation.groupSettingsFileName.equals(textFieldPath.getText())))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.groupSettingsFileName = textFieldPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    @Override
    public void updateUi()
    {
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
        // Both radio buttons are set so their ButtonGroup matches operation.useGroupSettingsFile
        // whatever initComponents selected by default.
        radioButtonGroupSettingsFile.setSelected(operation.useGroupSettingsFile);
        radioButtonGroupSettings.setSelected(!operation.useGroupSettingsFile);
        tableGroupSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableGroupSettings.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        tableGroupSettings.getColumnModel().getColumn(2).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
        if(operation.groupSettingsFileName == null)
        {
            // Normalizes null to an empty string before it is shown, so the field and later
            // comparisons in textFieldPathChanged work on a real string.
            operation.groupSettingsFileName = "";
        }
        textFieldPath.setText(operation.groupSettingsFileName);
        // Applies the enable and background states for the current mode. The radios were just set
        // from the operation, so its comparison finds no change and nothing is marked modified; it
        // also sets Remove's enabled state from the mode alone, after tableSelectionUpdated ran.
        radioButtonGroupSettingsActionPerformed(null);
    }

    /*
        Table
     */
    void tableSelectionUpdated()
    {
        // Remove is enabled only when at least one row is selected; getSelectedRow returns -1 when
        // none is.
        buttonRemove.setEnabled(tableGroupSettings.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Called by the CustomTableModel through the method reference given in
     * setTableParametersToPropertiesModel, and directly after a file load.
     */
    private void tableChangedCallback()
    {
        CustomTableModel tableModel = (CustomTableModel)tableGroupSettings.getModel();
        List<Object[]> groupSettings = new ArrayList<>();
        // Rebuilds the whole settings list from the model, taking columns 0 to 2 of each row. For
        // example, two rows ("A","k1","n1") and ("B","k2","") become a list of two three-element
        // arrays that replaces operation.groupSettings.
        for (int i = 0; i < tableModel.getRowCount(); i++)
        {
            groupSettings.add(new Object[]{tableModel.getValueAt(i, 0), tableModel.getValueAt(i, 1), tableModel.getValueAt(i, 2)});
        }
        operation.groupSettings = groupSettings;
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);
        tableGroupSettings.repaint();
    }

    /*
        Button pushed
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e)
    {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    private void buttonAddActionPerformed()
    {
        ((CustomTableModel)tableGroupSettings.getModel()).appendRow(new String[]{"", "", ""});
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed()
    {
        // Every selected row is removed in one call, not just the lead selection.
        int[] selectedRows = tableGroupSettings.getSelectedRows();
        ((CustomTableModel)tableGroupSettings.getModel()).removeRows(selectedRows);
        // Refreshes the Remove button, since the selected rows no longer exist.
        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed()
    {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // Each setFileFilter call also adds its filter to the choosable list, so all three remain
        // offered and the last one set (CSV) is the one active when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        // The dialog starts in the main UI's last workflow path, and after approval that path is
        // updated to the chosen file's parent directory.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION)
        {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try
            {
                // If loading throws, operation.groupSettings and the table stay as they were,
                // because the assignment comes after the file read, and the error is only logged.
                loadParametersToPropertiesFromFile(f);
                // Called explicitly so the loaded rows are copied back into the operation and the
                // operation is marked modified, even if installing the new model triggers no
                // callback.
                tableChangedCallback();
                tableSelectionUpdated();
            }
            catch (IOException e1)
            {
                LOGGER.error("Cannot load group settings from file", e1);
            }
        }

        repaint();
        revalidate();
    }

    private void loadParametersToPropertiesFromFile(File f) throws IOException
    {
        // The separator format is detected from the file, and each returned array is one line of
        // values.
        List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(f);

        // Remove header
        if (!lines.isEmpty())
        {
            // The first line is treated as a header and dropped, so a file with a header and three
            // data lines yields three settings. An empty file yields an empty list.
            lines.remove(0);
        }

        operation.groupSettings = lines;

        setTableParametersToPropertiesModel();
        // setModel recreates the table's columns from the new model, which drops custom renderers,
        // so the parameter-highlighting renderers are installed again on all three columns.
        tableGroupSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableGroupSettings.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        tableGroupSettings.getColumnModel().getColumn(2).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void setTableParametersToPropertiesModel()
    {
        List<String> columnNames = new ArrayList<>();
        // The header order must match the index order used in tableChangedCallback: name,
        // keywords, notes.
        columnNames.add(iu.getString("RelativityCreateGroupOperation.Column.GroupName"));
        columnNames.add(iu.getString("RelativityCreateGroupOperation.Column.Keywords"));
        columnNames.add(iu.getString("RelativityCreateGroupOperation.Column.Notes"));

        // The new model is built over operation.groupSettings and notifies tableChangedCallback
        // when it changes, which is how cell edits reach the operation.
        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.groupSettings, this::tableChangedCallback);

        tableGroupSettings.setModel(parametersToPropertiesTableModel);
    }

    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // TSV and TXT are offered with TXT active. The chosen path is not checked against these
        // extensions.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION)
        {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            // Writing the path into the field fires textFieldPathChanged, which stores it as
            // groupSettingsFileName.
            textFieldPath.setText(f.getAbsolutePath());
        }
    }

    /**
     * Shared by both radio buttons and by updateUi, which passes a null event, so the event is
     * never read.
     */
    private void radioButtonGroupSettingsActionPerformed(ActionEvent e)
    {
        // The file radio's state alone decides the mode, because the ButtonGroup keeps the two
        // radios mutually exclusive.
        boolean selectedUseGroupSettingsFile = radioButtonGroupSettingsFile.isSelected();
        if (!suspended && workflowDesignerForm != null && operation.useGroupSettingsFile != selectedUseGroupSettingsFile)
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useGroupSettingsFile = selectedUseGroupSettingsFile;
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Only the controls of the active mode stay enabled: the path field and browse button in
        // file mode, and the list panel, its buttons and the table otherwise.
        buttonBrowse.setEnabled(selectedUseGroupSettingsFile);
        textFieldPath.setEnabled(selectedUseGroupSettingsFile);
        panelList.setEnabled(!selectedUseGroupSettingsFile);
        buttonAdd.setEnabled(!selectedUseGroupSettingsFile);
        buttonRemove.setEnabled(!selectedUseGroupSettingsFile);
        buttonLoadTsv.setEnabled(!selectedUseGroupSettingsFile);
        tableGroupSettings.setEnabled(!selectedUseGroupSettingsFile);
        if(selectedUseGroupSettingsFile)
        {
            // In file mode the table takes the panel's background so it looks inactive. In list
            // mode a fresh JTable supplies the look-and-feel's default table background.
            tableGroupSettings.setBackground(getBackground());
        }
        else
        {
            JTable dummyTable = new JTable();
            tableGroupSettings.setBackground(dummyTable.getBackground());
        }
    }

    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        radioButtonGroupSettings = new JRadioButton();
        panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableGroupSettings = new JTable();
        radioButtonGroupSettingsFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "3*(default, $lcgap), default:grow, $lcgap, default",
            "3*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityCreateGroupPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // The licence panel spans all nine layout columns of the first row.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 9, 1));

        //---- radioButtonGroupSettings ----
        radioButtonGroupSettings.setText(bundle.getString("RelativityCreateGroupPanel.radioButtonGroupSettings.text"));
        // This default selection is overridden by updateUi from operation.useGroupSettingsFile.
        radioButtonGroupSettings.setSelected(true);
        radioButtonGroupSettings.addActionListener(e -> radioButtonGroupSettingsActionPerformed(e));
        // Top-aligned so the label sits level with the top of the taller list panel beside it.
        add(radioButtonGroupSettings, CC.xy(1, 3, CC.DEFAULT, CC.TOP));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("RelativityCreateGroupPanel.panelList.border")));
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
                buttonLoadTsv.setText(bundle.getString("RelativityCreateGroupPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    // panelTable is the scroll pane's view, so the table and the header added in
                    // the constructor scroll together.
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableGroupSettings ----
                    tableGroupSettings.setModel(new DefaultTableModel(
                        new Object[][] {
                            {null, null, null},
                            {null, null, null},
                        },
                        new String[] {
                            null, null, null
                        }
                    ));
                    panelTable.add(tableGroupSettings, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        // The list panel fills columns 3 to 9 of row 3 beside the inline-settings radio.
        add(panelList, CC.xywh(3, 3, 7, 1));

        //---- radioButtonGroupSettingsFile ----
        radioButtonGroupSettingsFile.setText(bundle.getString("RelativityCreateGroupPanel.radioButtonGroupSettingsFile.text"));
        radioButtonGroupSettingsFile.addActionListener(e -> radioButtonGroupSettingsActionPerformed(e));
        add(radioButtonGroupSettingsFile, CC.xy(1, 5));
        // The path field spans columns 3 to 7, including the growing column, leaving column 9 for
        // the browse button.
        add(textFieldPath, CC.xywh(3, 5, 5, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityCreateGroupPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(9, 5));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        // Grouping the two radios makes selecting one deselect the other, which the mode handler
        // relies on.
        buttonGroup1.add(radioButtonGroupSettings);
        buttonGroup1.add(radioButtonGroupSettingsFile);
    }

    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JRadioButton radioButtonGroupSettings;
    private JPanel panelList;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JPanel panelTable;
    private JTable tableGroupSettings;
    private JRadioButton radioButtonGroupSettingsFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
}
