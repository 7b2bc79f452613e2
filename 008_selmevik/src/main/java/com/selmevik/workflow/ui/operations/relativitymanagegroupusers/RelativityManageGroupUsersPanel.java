/*
 * Edits a RelativityManageGroupUsersOperation in a Swing form: the target group and how it is
 * identified, how users are identified, whether users are added or removed, and where the users
 * come from, an inline one-column table or a file path. Each handler writes its widget's value
 * into the operation's fields, marks the operation modified only when the value really differs,
 * and asks the designer form to refresh its operation list. updateUi works the other way, copying
 * the operation back into the widgets. The table is bound to operation.userSettings through
 * CustomTableModel, whose callback rebuilds that list from the first column.
 */
package com.selmevik.workflow.ui.operations.relativitymanagegroupusers;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityManageGroupUsersOperation;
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

public class RelativityManageGroupUsersPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageGroupUsersPanel.class);
    /**
     * Looks up runtime strings for dialogs, formats and the table header, while initComponents
     * reads its labels from a separate resource bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Read once in the constructor before the first updateUi, which uses it to show the upgrade
     * banner only when the advanced review module is not licensed.
     */
    private boolean advancedReviewLicensed = false;

    /**
     * The edited operation; the panel reads and writes its fields directly, so the panel and the
     * operation share this state.
     */
    private RelativityManageGroupUsersOperation operation;

    /**
     * The order matters: widgets must exist before the table model is bound, and the combo boxes
     * must hold their items before updateUi selects the operation's values in them.
     */
    public RelativityManageGroupUsersPanel(RelativityManageGroupUsersOperation operation) {
        this.operation = operation;
        initComponents();
        // Replaces the placeholder DefaultTableModel from initComponents with a CustomTableModel
        // over operation.userSettings.
        setTableParametersToPropertiesModel();
        // The table sits in panelTable rather than directly in the scroll pane's viewport, so
        // Swing does not place its header automatically; the header is added here by hand above
        // the table.
        this.panelTable.add(tableUserSettings.getTableHeader(), BorderLayout.NORTH);
        this.panelTable.add(tableUserSettings, BorderLayout.CENTER);
        tableUserSettings.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        // Makes Swing stop any cell edit when the table loses focus, so a half-typed user
        // identifier is committed to the model instead of being lost.
        tableUserSettings.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldGroupIdentifier, e -> textFieldGroupIdentifierChanged());

        // Adding the first item to an empty JComboBox selects it and fires its action listener; if
        // workflowDesignerForm is still null here, the handler returns without touching the
        // operation.
        comboBoxGroupIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxGroupIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxGroupIdentifierType.addItem(RelativityIdentifierType.NAME_LIKE);

        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.EMAIL);

        comboBoxGroupUserAction.addItem(RelativityGroupAction.ADD);
        comboBoxGroupUserAction.addItem(RelativityGroupAction.REMOVE);

        // Must run before updateUi, which reads this flag to decide whether the licence banner is
        // visible.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);
        updateUi();
    }

    /**
     * Runs on every text change in the path field. Comparing with the stored name keeps updateUi,
     * which writes the same text back, from marking the workflow as modified. A null stored name
     * counts as a change.
     */
    void textFieldPathChanged() {
        if (!suspended && workflowDesignerForm!=null) {
            if (operation.userGroupsFileName == null || !operation.userGroupsFileName.equals(this.textFieldPath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.userGroupsFileName = this.textFieldPath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern as textFieldPathChanged, for the group identifier text.
     */
    void textFieldGroupIdentifierChanged() {
        if (!suspended && workflowDesignerForm!=null) {
            if (!operation.groupIdentifier.equals(this.textFieldGroupIdentifier.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.groupIdentifier = this.textFieldGroupIdentifier.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a fixed editions page through UrlUtils; the button sits in the banner that updateUi
     * shows only when the advanced review module is unlicensed.
     */
    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * Appends one row whose only cell is an empty string; the model's change callback then
     * rewrites operation.userSettings, and Remove's state is refreshed.
     */
    private void buttonAddActionPerformed() {
        ((CustomTableModel) tableUserSettings.getModel()).appendRow(new Object[]{""});
        this.tableSelectionUpdated();
    }

    /**
     * Passes the selected row indices straight to the model; with nothing selected the array is
     * empty.
     */
    private void buttonRemoveActionPerformed() {
        int[] selectedRows = tableUserSettings.getSelectedRows();
        ((CustomTableModel) tableUserSettings.getModel()).removeRows(selectedRows);
        this.tableSelectionUpdated();
    }

    /**
     * Lets the user pick a tab-separated file, replaces the table rows with its contents, then
     * pushes them into the operation. Both calls to setFileFilter register their filter in the
     * chooser's list, and the second one, for .txt, ends up preselected. The chosen file's folder
     * is stored as the last workflow path, so the next dialog opens there.
     */
    private void buttonLoadTsvActionPerformed() {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(this.workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            // If reading fails, loadParametersToPropertiesFromFile throws before it assigns
            // anything, so the operation and the table keep their earlier rows and the error is
            // only logged.
            try {
                this.loadParametersToPropertiesFromFile(f);
                // Called explicitly because the new model is built from the loaded list and no
                // cell edit has fired its callback yet; this marks the operation modified and
                // trims each row to its first column.
                this.tableChangedCallback();
                this.tableSelectionUpdated();
            } catch (IOException e) {
                LOGGER.error("Cannot load group settings from file", e);
            }
        }
        this.repaint();
        this.revalidate();
    }

    /**
     * Same chooser setup as the TSV load, but it only writes the chosen absolute path into
     * textFieldPath, whose change listener then stores it in operation.userGroupsFileName.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(this.workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            this.textFieldPath.setText(f.getAbsolutePath());
        }
    }

    void tableSelectionUpdated() {
        // A selected row index of -1 means no row is selected, which leaves Remove disabled.
        this.buttonRemove.setEnabled(this.tableUserSettings.getSelectedRow()>=0);
        this.repaint();
        this.revalidate();
    }

    /**
     * Change callback of the CustomTableModel, also called after a file load. It copies only
     * column 0 of each row into a fresh list of one-element arrays; for example, rows "a" and "b"
     * become [{"a"}, {"b"}]. It marks the operation modified whether or not the values changed.
     */
    private void tableChangedCallback() {
        CustomTableModel tableModel = (CustomTableModel) tableUserSettings.getModel();
        List<Object[]> userSettings = new ArrayList<Object[]>();
        for (int i = 0; i<tableModel.getRowCount(); i++)
            userSettings.add(new Object[]{tableModel.getValueAt(i, 0)});
        operation.userSettings = userSettings;
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);
        tableUserSettings.repaint();
    }

    /**
     * Reads every row with FileUtils.loadVariableColumnTsv and stores the rows as read, with all
     * their columns. A file holding only a header line leaves an empty list.
     */
    private void loadParametersToPropertiesFromFile(File f) throws IOException {
        List<Object[]> lines = FileUtils.loadVariableColumnTsv(f);
        // The first line is treated as a header and dropped. An empty file gives an empty list.
        if (!lines.isEmpty())
            lines.remove(0);
        operation.userSettings = lines;
        // Rebinds the table to the new list. Setting a new model rebuilds the JTable's columns,
        // which drops the earlier renderer, so the parameter highlighter is installed again on the
        // next line.
        setTableParametersToPropertiesModel();
        tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    /**
     * The model gets a single header, the user identifier, and wraps operation.userSettings
     * together with tableChangedCallback as the hook it calls when cells change.
     */
    private void setTableParametersToPropertiesModel() {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(iu.getString("RelativityManageGroupUsersOperation.Column.UserIdentifier"));

        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(
                columnNames, operation.userSettings,
                this::tableChangedCallback);
        tableUserSettings.setModel(parametersToPropertiesTableModel);
    }

    /**
     * Stores the chosen group identifier type if it differs from the operation's. It compares by
     * reference, which is enough because the combo box holds the enum constants themselves. It
     * then re-syncs all widgets through updateUi.
     */
    private void comboBoxGroupIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null) {
            if (operation.groupIdentifierType != comboBoxGroupIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.groupIdentifierType = (RelativityIdentifierType) comboBoxGroupIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Same pattern for the user identifier type, whose choices are name, artifact ID or email.
     */
    private void comboBoxUserIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null) {
            if (operation.userIdentifierType!= comboBoxUserIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.userIdentifierType = (RelativityIdentifierType) comboBoxUserIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Same pattern for the action, which is add or remove.
     */
    private void comboBoxGroupUserActionActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm!=null) {
            if (operation.groupUserAction != comboBoxGroupUserAction.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.groupUserAction = (RelativityGroupAction) comboBoxGroupUserAction.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Shared by both radio buttons and called with null from updateUi. The enable logic below runs
     * even when the save block is skipped, so the controls always match the selected radio button.
     */
    private void radioButtonGroupUsersActionPerformed(ActionEvent e) {
        boolean selectedUseGroupUsersFile = radioButtonGroupUsersFile.isSelected();
        if (!suspended && workflowDesignerForm!=null) {
            if (operation.useUserGroupsFile != selectedUseGroupUsersFile) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.useUserGroupsFile = selectedUseGroupUsersFile;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        buttonBrowse.setEnabled(selectedUseGroupUsersFile);
        textFieldPath.setEnabled(selectedUseGroupUsersFile);

        panelList.setEnabled(!selectedUseGroupUsersFile);
        buttonAdd.setEnabled(!selectedUseGroupUsersFile);
        // Enabled by mode, not by row selection; when updateUi runs, this step comes after
        // tableSelectionUpdated, so its result is the one that stays.
        buttonRemove.setEnabled(!selectedUseGroupUsersFile);
        buttonLoadTsv.setEnabled(!selectedUseGroupUsersFile);
        tableUserSettings.setEnabled(!selectedUseGroupUsersFile);
        // A disabled table gets the panel background so it looks inactive. Re-enabling borrows the
        // default background from a new JTable, because no earlier color is kept.
        if (selectedUseGroupUsersFile)
            tableUserSettings.setBackground(this.getBackground());
        else {
            JTable dummyTable = new JTable();
            tableUserSettings.setBackground(dummyTable.getBackground());
        }
    }

    /**
     * Copies all of the operation's state into the widgets. The change handlers compare each value
     * with the operation's and find no difference, so this step alone does not mark the workflow
     * modified.
     */
    @Override
    public void updateUi() {
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);

        textFieldGroupIdentifier.setText(operation.groupIdentifier);
        comboBoxGroupIdentifierType.setSelectedItem(operation.groupIdentifierType);
        comboBoxUserIdentifierType.setSelectedItem(operation.userIdentifierType);
        comboBoxGroupUserAction.setSelectedItem(operation.groupUserAction);

        radioButtonGroupUsersFile.setSelected(operation.useUserGroupsFile);
        radioButtonGroupUsers.setSelected(!operation.useUserGroupsFile);
        // A null file name becomes "" so the text field gets a real string and later comparisons
        // in textFieldPathChanged do not see a null.
        if (operation.userGroupsFileName==null)
            operation.userGroupsFileName = "";
        textFieldPath.setText(operation.userGroupsFileName);

        // Reinstalled on every refresh because the table's columns are rebuilt whenever a new
        // model is set.
        tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());

        tableSelectionUpdated();
        // Runs last, so the enabled state of the two user-source sections follows
        // operation.useUserGroupsFile.
        radioButtonGroupUsersActionPerformed(null);
    }

    /**
     * Builds the widget tree with JGoodies FormLayout. The main layout expands to seven columns
     * (1, 3, 5 and 7 hold widgets, 5 grows, 2, 4 and 6 are gaps) and thirteen rows whose odd rows
     * hold content. Banner, group, user type, action, table and file path take rows 1, 3, 5, 7, 9
     * and 11.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        label1 = new JLabel();
        comboBoxGroupIdentifierType = new JComboBox<>();
        textFieldGroupIdentifier = new JTextPaneWithParameterHighlight();
        label2 = new JLabel();
        comboBoxUserIdentifierType = new JComboBox<>();
        label3 = new JLabel();
        comboBoxGroupUserAction = new JComboBox<>();
        radioButtonGroupUsers = new JRadioButton();
        panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableUserSettings = new JTable();
        radioButtonGroupUsersFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "6*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityManageGroupUsersPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // Spans all seven columns, so the banner stretches across the form.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- label1 ----
        label1.setText(bundle.getString("RelativityManageGroupUsersPanel.label1.text"));
        add(label1, CC.xy(1, 3));

        //---- comboBoxGroupIdentifierType ----
        comboBoxGroupIdentifierType.addActionListener(e -> comboBoxGroupIdentifierTypeActionPerformed(e));
        add(comboBoxGroupIdentifierType, CC.xy(3, 3));
        // Spans columns 5 to 7, the growing column through the last one, after the type combo box
        // in column 3.
        add(textFieldGroupIdentifier, CC.xywh(5, 3, 3, 1));

        //---- label2 ----
        label2.setText(bundle.getString("RelativityManageGroupUsersPanel.label2.text"));
        add(label2, CC.xy(1, 5));

        //---- comboBoxUserIdentifierType ----
        comboBoxUserIdentifierType.addActionListener(e -> comboBoxUserIdentifierTypeActionPerformed(e));
        add(comboBoxUserIdentifierType, CC.xy(3, 5));

        //---- label3 ----
        label3.setText(bundle.getString("RelativityManageGroupUsersPanel.label3.text"));
        add(label3, CC.xy(1, 7));

        //---- comboBoxGroupUserAction ----
        comboBoxGroupUserAction.addActionListener(e -> comboBoxGroupUserActionActionPerformed(e));
        add(comboBoxGroupUserAction, CC.xy(3, 7));

        //---- radioButtonGroupUsers ----
        radioButtonGroupUsers.setText(bundle.getString("RelativityManageGroupUsersPanel.radioButtonGroupUsers.text"));
        radioButtonGroupUsers.setSelected(true);
        radioButtonGroupUsers.addActionListener(e -> radioButtonGroupUsersActionPerformed(e));
        add(radioButtonGroupUsers, CC.xy(1, 9, CC.DEFAULT, CC.TOP));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("RelativityManageGroupUsersPanel.panelList.border")));
            // Contains the buttons row and, below it, the scroll pane with the table, separated by
            // a line gap.
            panelList.setLayout(new FormLayout(
                "${growing-button}",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Two 20dlu columns for the icon buttons and a default-width column for the load
                // button, with gaps between them.
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> {
			buttonAddActionPerformed();
		});
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> {
			buttonRemoveActionPerformed();
		});
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("RelativityManageGroupUsersPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> {
			buttonLoadTsvActionPerformed();
		});
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {
                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(bundle.getString("RelativityManageGroupUsersPanel.panelTable.border")));
                    // The table's real model is set in the constructor; the 2-by-3 null model
                    // below only fills the component until then.
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableUserSettings ----
                    tableUserSettings.setModel(new DefaultTableModel(
                        new Object[][] {
                            {null, null, null},
                            {null, null, null},
                        },
                        new String[] {
                            null, null, null
                        }
                    ));
                    panelTable.add(tableUserSettings, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        // Spans columns 3 to 7 so the list lines up with the widgets above and takes the growing
        // width.
        add(panelList, CC.xywh(3, 9, 5, 1));

        //---- radioButtonGroupUsersFile ----
        radioButtonGroupUsersFile.setText(bundle.getString("RelativityManageGroupUsersPanel.radioButtonGroupUsersFile.text"));
        radioButtonGroupUsersFile.addActionListener(e -> radioButtonGroupUsersActionPerformed(e));
        add(radioButtonGroupUsersFile, CC.xy(1, 11));
        // Spans columns 3 to 5, leaving column 7 for the Browse button.
        add(textFieldPath, CC.xywh(3, 11, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityManageGroupUsersPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 11));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(radioButtonGroupUsers);
        buttonGroup1.add(radioButtonGroupUsersFile);
    }
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel label1;
    /**
     * Raw JComboBox types; the handlers cast the selected item back to RelativityIdentifierType or
     * RelativityGroupAction.
     */
    private JComboBox comboBoxGroupIdentifierType;
    private JTextPaneWithParameterHighlight textFieldGroupIdentifier;
    private JLabel label2;
    private JComboBox comboBoxUserIdentifierType;
    private JLabel label3;
    private JComboBox comboBoxGroupUserAction;
    private JRadioButton radioButtonGroupUsers;
    private JPanel panelList;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JPanel panelTable;
    /**
     * Its model is replaced on every load, so code that holds column settings must reapply them
     * after setModel.
     */
    private JTable tableUserSettings;
    private JRadioButton radioButtonGroupUsersFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
}
