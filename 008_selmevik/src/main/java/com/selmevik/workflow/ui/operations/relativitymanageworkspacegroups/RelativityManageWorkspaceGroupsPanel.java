/*
 * Swing editor panel for an operation that adds or removes workspace groups. The user picks the
 * identifier type, the add or remove action, and whether the group list comes from an in-panel
 * table or from a file path. The combo box, radio button and path handlers write their value into
 * the operation passed to the constructor, set its modified flag and refresh the designer's
 * operation list, but only when the panel is not suspended and is attached to a form. updateUi
 * goes the other way: it pushes the operation's state into the widgets and then works out which
 * controls are enabled. The table uses a CustomTableModel built over the operation's group
 * settings, and its change callback copies the first column back into that list.
 */
package com.selmevik.workflow.ui.operations.relativitymanageworkspacegroups;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityManageWorkspaceGroupsOperation;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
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
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RelativityManageWorkspaceGroupsPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageWorkspaceGroupsPanel.class);

    /**
     * Supplies the dialog and file format strings; the widget labels come from a separate resource
     * bundle in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Read once in the constructor; while false, updateUi shows the license notice panel.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * The object this panel edits in place; every handler reads and writes its public fields
     * directly.
     */
    private RelativityManageWorkspaceGroupsOperation operation;

    public RelativityManageWorkspaceGroupsPanel(RelativityManageWorkspaceGroupsOperation operation) {
        this.operation = operation;
        initComponents();

        // Replaces the three-column placeholder model from initComponents with the real one-column
        // model over operation.groupSettings.
        setTableParametersToPropertiesModel();
        // A JTable adds its own header only when it is the viewport view of a JScrollPane; here it
        // sits inside panelTable, so the header is added by hand above it.
        panelTable.add(tableGroupSettings.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableGroupSettings, BorderLayout.CENTER);
        tableGroupSettings.getSelectionModel().addListSelectionListener(e -> tableSelectionUpdated());
        // Ends an open cell edit when the table loses focus, so a value typed just before another
        // control is clicked still reaches the model and its change callback.
        tableGroupSettings.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

        // The combo boxes are filled only after initComponents has attached their listeners, so
        // these calls can already fire groupIdentifier and groupAction.
        comboBoxGroupIdentifier.addItem(RelativityIdentifierType.NAME);
        comboBoxGroupIdentifier.addItem(RelativityIdentifierType.ARTIFACT_ID);

        comboBoxGroupAction.addItem(RelativityGroupAction.ADD);
        comboBoxGroupAction.addItem(RelativityGroupAction.REMOVE);

        // Comes before updateUi because updateUi uses the flag to show or hide the license notice.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
        updateUi();
    }

    /**
     * Package-private handler for every text change in the path field, including changes made by
     * updateUi and the Browse button.
     */
    void textFieldPathChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // The equality check keeps updateUi's setText, which writes the same value back, from
            // marking the workflow modified.
            if (operation.workspaceGroupsFileName == null || !operation.workspaceGroupsFileName.equals(textFieldPath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.workspaceGroupsFileName = textFieldPath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        // Opens the editions page in the browser; the button lives in the notice panel that is
        // visible only without the advanced review license.
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * Appends one row holding an empty string in the single identifier column; the model's
     * callback then syncs operation.groupSettings.
     */
    private void buttonAddActionPerformed() {
        ((CustomTableModel) tableGroupSettings.getModel()).appendRow(new Object[]{
            ""
        });
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed() {
        // Takes every selected row, not only the lead one, so a multi-row selection is deleted in
        // one step.
        int[] selectedRows = tableGroupSettings.getSelectedRows();
        ((CustomTableModel) tableGroupSettings.getModel()).removeRows(selectedRows);
        // Refreshes the Remove button because the removed rows leave the table with no selection.
        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed() {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each setFileFilter call replaces the current filter, so the .txt filter set last is the
        // active one when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // Starts in the directory remembered from the last workflow or file dialog; on approval it
        // is updated to the chosen file's parent folder.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                // On IOException the error is only logged; operation.groupSettings is assigned
                // after the read succeeds, so a failed load leaves the table and settings
                // unchanged.
                loadParametersToPropertiesFromFile(f);
                // Run after the load so the loaded rows go through the same path as manual edits:
                // they are cut to their first column, the operation is marked modified and the
                // list view is refreshed.
                tableChangedCallback();
                tableSelectionUpdated();
            } catch (IOException e) {
                LOGGER.error("Cannot load group settings from file", e);
            }
        }
        repaint();
        revalidate();
    }

    private void loadParametersToPropertiesFromFile(File f) throws IOException {
        // Rows may have different column counts; only column 0 is kept later by
        // tableChangedCallback.
        List<Object[]> lines = FileUtils.loadVariableColumnTsv(f);
        // The guard keeps an empty file from failing on remove(0) and yields an empty group list.
        // A file with a header and two rows gives two groups.
        if (!lines.isEmpty()) {
            lines.remove(0); //remove header
        }
        operation.groupSettings = lines;
        setTableParametersToPropertiesModel();
        // Setting a new model rebuilds the table's columns and drops the previous renderer, so the
        // parameter highlighter has to be installed again.
        tableGroupSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    /**
     * Builds a single-column model titled with the identifier heading over
     * operation.groupSettings, with tableChangedCallback registered as its change callback.
     */
    private void setTableParametersToPropertiesModel() {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(iu.getString("RelativityManageWorkspaceGroupsOperation.Column.Identifier"));

        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.groupSettings, this::tableChangedCallback);
        tableGroupSettings.setModel(parametersToPropertiesTableModel);
    }

    private void groupIdentifier(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // Reference comparison is enough because both sides are enum constants.
            if (operation.groupIdentifierType != comboBoxGroupIdentifier.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;

                operation.groupIdentifierType = (RelativityIdentifierType) comboBoxGroupIdentifier.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            // Runs whether or not the value changed, so the widgets are always resynced from the
            // operation.
            updateUi();
        }
    }

    private void groupAction(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.groupAction != comboBoxGroupAction.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;

                operation.groupAction = (RelativityGroupAction) comboBoxGroupAction.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Shared by both radio buttons, which a ButtonGroup keeps mutually exclusive, so reading only
     * the file button's state tells which source is chosen. updateUi also calls it with a null
     * event.
     */
    private void radioButtonWorkspaceGroups(ActionEvent e) {
        boolean selectedUseWorkspaceGroupsFile = radioButtonWorkspaceGroupsFile.isSelected();

        // Only the write-back to the operation is guarded; the enable and disable steps below
        // always run, so updateUi can use this method to set control states even while suspended.
        if (!suspended && workflowDesignerForm != null) {
            if (operation.useWorkspaceGroupsFile != selectedUseWorkspaceGroupsFile) {
                operation.modifiedSinceWorkflowSaved = true;

                operation.useWorkspaceGroupsFile = selectedUseWorkspaceGroupsFile;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // File mode enables the path field and Browse; list mode enables the table and its
        // buttons. Each group is disabled while the other is active.
        buttonBrowse.setEnabled(selectedUseWorkspaceGroupsFile);
        textFieldPath.setEnabled(selectedUseWorkspaceGroupsFile);

        panelList.setEnabled(!selectedUseWorkspaceGroupsFile);
        buttonAdd.setEnabled(!selectedUseWorkspaceGroupsFile);
        buttonRemove.setEnabled(!selectedUseWorkspaceGroupsFile);
        buttonLoadTsv.setEnabled(!selectedUseWorkspaceGroupsFile);
        tableGroupSettings.setEnabled(!selectedUseWorkspaceGroupsFile);

        // In file mode the table takes the panel background so it looks inactive; in list mode a
        // new JTable's default background restores the normal look, since no stored colour is
        // kept.
        if (selectedUseWorkspaceGroupsFile) {
            tableGroupSettings.setBackground(getBackground());
        } else {
            JTable dummyTable = new JTable();
            tableGroupSettings.setBackground(dummyTable.getBackground());
        }
    }

    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            //fill textfield
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            // Only fills the text field; the change listener on that field then stores the path in
            // the operation through textFieldPathChanged.
            textFieldPath.setText(f.getAbsolutePath());
        }
    }

    private void initComponents() {
        // Labels and borders come from this bundle; dialog strings come from iu.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelGroupIdentifierType = new JLabel();
        comboBoxGroupIdentifier = new JComboBox<>();
        labelGroupAction = new JLabel();
        comboBoxGroupAction = new JComboBox<>();
        radioButtonWorkspaceGroups = new JRadioButton();
        panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableGroupSettings = new JTable();
        radioButtonWorkspaceGroupsFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "3*(default, $lcgap), default:grow, $lcgap, default",
            "5*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 9, 1));

        //---- labelGroupIdentifierType ----
        labelGroupIdentifierType.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.labelGroupIdentifierType.text"));
        add(labelGroupIdentifierType, CC.xywh(1, 3, 3, 1));

        //---- comboBoxGroupIdentifier ----
        comboBoxGroupIdentifier.addActionListener(e -> groupIdentifier(e));
        add(comboBoxGroupIdentifier, CC.xy(5, 3));

        //---- labelGroupAction ----
        labelGroupAction.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.labelGroupAction.text"));
        add(labelGroupAction, CC.xywh(1, 5, 3, 1));

        //---- comboBoxGroupAction ----
        comboBoxGroupAction.addActionListener(e -> groupAction(e));
        add(comboBoxGroupAction, CC.xy(5, 5));

        //---- radioButtonWorkspaceGroups ----
        radioButtonWorkspaceGroups.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.radioButtonWorkspaceGroups.text"));
        // Initial default only; updateUi later sets both radio buttons from
        // operation.useWorkspaceGroupsFile.
        radioButtonWorkspaceGroups.setSelected(true);
        radioButtonWorkspaceGroups.addActionListener(e -> radioButtonWorkspaceGroups(e));
        add(radioButtonWorkspaceGroups, CC.xy(1, 7, CC.DEFAULT, CC.TOP));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("RelativityManageWorkspaceGroupsPanel.panelList.border")));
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
                buttonLoadTsv.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(bundle.getString("RelativityManageWorkspaceGroupsPanel.panelTable.border")));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableGroupSettings ----
                    tableGroupSettings.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null, null},
                            {null, null, null},
                        },
                        new String[]{
                            null, null, null
                        }
                    ));
                    panelTable.add(tableGroupSettings, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        add(panelList, CC.xywh(3, 7, 7, 1));

        //---- radioButtonWorkspaceGroupsFile ----
        radioButtonWorkspaceGroupsFile.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.radioButtonWorkspaceGroupsFile.text"));
        // Registers the same handler as the list radio button, so a click on either one updates
        // the mode.
        radioButtonWorkspaceGroupsFile.addActionListener(e -> radioButtonWorkspaceGroups(e));
        add(radioButtonWorkspaceGroupsFile, CC.xy(1, 9));
        add(textFieldPath, CC.xywh(3, 9, 5, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityManageWorkspaceGroupsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(9, 9));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(radioButtonWorkspaceGroups);
        buttonGroup1.add(radioButtonWorkspaceGroupsFile);
    }

    @Override
    public void updateUi() {
        // If these selections fire the combo listeners, the stored values already match, so those
        // handlers do not set the modified flag again.
        comboBoxGroupIdentifier.setSelectedItem(operation.groupIdentifierType);
        comboBoxGroupAction.setSelectedItem(operation.groupAction);

        radioButtonWorkspaceGroupsFile.setSelected(operation.useWorkspaceGroupsFile);
        radioButtonWorkspaceGroups.setSelected(!operation.useWorkspaceGroupsFile);

        // A null file name is stored back as an empty string so the text field and
        // textFieldPathChanged's equality check work on a non-null value.
        if (operation.workspaceGroupsFileName == null) operation.workspaceGroupsFileName = "";
        textFieldPath.setText(operation.workspaceGroupsFileName);
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

        // Reinstalled on every refresh because the table model, and with it the column, may have
        // been replaced since the last call.
        tableGroupSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
        // Called last so enabled states and the table background match the mode set on the radio
        // buttons just above.
        radioButtonWorkspaceGroups(null);
    }

    /**
     * Remove is enabled only while the table reports a selected row.
     */
    void tableSelectionUpdated() {
        buttonRemove.setEnabled(tableGroupSettings.getSelectedRow() >= 0);
        // Repaint and revalidate let the new button state and any changed row count show at once.
        repaint();
        revalidate();
    }

    /**
     * Copies the model back into the operation rather than mutating the old list: each row becomes
     * a one-element array holding its column 0 value. A loaded row with three values therefore
     * keeps only its first.
     */
    private void tableChangedCallback() {
        CustomTableModel tableModel = (CustomTableModel) tableGroupSettings.getModel();
        List<Object[]> groupSettings = new ArrayList<>();

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            groupSettings.add(new Object[]{tableModel.getValueAt(i, 0)});
        }

        operation.groupSettings = groupSettings;
        // Set on every table change, whether the user added, removed, edited or loaded rows.
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);
        tableGroupSettings.repaint();
    }

    /**
     * Widgets built in initComponents; the combo boxes are raw-typed, so their selected items are
     * cast to the enum types when read.
     */
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelGroupIdentifierType;
    private JComboBox comboBoxGroupIdentifier;
    private JLabel labelGroupAction;
    private JComboBox comboBoxGroupAction;
    private JRadioButton radioButtonWorkspaceGroups;
    private JPanel panelList;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JPanel panelTable;
    private JTable tableGroupSettings;
    private JRadioButton radioButtonWorkspaceGroupsFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
}
