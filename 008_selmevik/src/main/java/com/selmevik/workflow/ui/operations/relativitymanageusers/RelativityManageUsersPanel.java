/*
 * Editor panel that connects a users operation's settings to Swing controls: an identifier type,
 * an action, and either an inline list of identifiers or a path to a settings file. The
 * constructor builds the widgets, installs a table model over the operation's user list, fills
 * both combo boxes and ends with updateUi, which copies the operation's current values into the
 * controls. The combo, radio and path handlers write each change back into the shared operation
 * object, set its modifiedSinceWorkflowSaved flag and ask the workflow designer form to refresh
 * its operation list. Those writes are skipped while the inherited suspended flag is set or no
 * form is attached.
 */
package com.selmevik.workflow.ui.operations.relativitymanageusers;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityManageUsersOperation;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUserAction;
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

/**
 * Edits one RelativityManageUsersOperation in place; no copy is kept, so every handler change is
 * visible to the owner of that operation at once.
 */
public class RelativityManageUsersPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageUsersPanel.class);
    /**
     * Supplies the dialog titles, file-type labels and the table column header; the widget texts
     * instead come from a resource bundle loaded in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Read once in the constructor; when true, updateUi hides the license notice panel.
     */
    private boolean advancedReviewLicensed = false;
    private RelativityManageUsersOperation operation;

    public RelativityManageUsersPanel(RelativityManageUsersOperation operation) {
        // Must be assigned before initComponents and setTableParametersToPropertiesModel, because
        // the table model is built from operation.userSettings.
        this.operation = operation;

        initComponents();
        // Replaces the placeholder model set in initComponents with one backed by the operation's
        // user list, whose change callback is tableChangedCallback.
        setTableParametersToPropertiesModel();
        // The table sits inside a plain panel rather than directly as the scroll pane's viewport
        // view, so its header is not placed automatically and has to be added to the panel's north
        // edge here.
        panelTable.add(tableUserSettings.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableUserSettings, BorderLayout.CENTER);
        tableUserSettings.getSelectionModel().addListSelectionListener((event) -> tableSelectionUpdated());
        // Makes the table stop cell editing when focus leaves it, so a half-typed identifier still
        // reaches the model and the change callback.
        tableUserSettings.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.NAME);
        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
        comboBoxUserIdentifierType.addItem(RelativityIdentifierType.EMAIL);

        comboBoxUserAction.addItem(RelativityUserAction.DELETE);

        // Fixed for the lifetime of the panel; a license change later is not picked up here.
        advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

        // Runs last so the controls show the operation's stored values rather than whatever the
        // combo boxes selected as items were added.
        updateUi();
    }

    /**
     * Reacts to every text change in the path field, including the one caused by setText in
     * updateUi or by the Browse dialog. The comparison is null-safe: a stored null always counts
     * as a change, and an unchanged path leaves the modified flag alone.
     */
    void textFieldPathChanged() {
        if (suspended) {
            return;
        }

        if (workflowDesignerForm != null) {
            if (operation.userSettingsFileName == null || !operation.userSettingsFileName.equals(textFieldPath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.userSettingsFileName = textFieldPath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        // The notice is shown only when the advanced review module is not licensed.
        panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
        comboBoxUserIdentifierType.setSelectedItem(operation.userIdentifierType);
        comboBoxUserAction.setSelectedItem(operation.userAction);

        radioButtonUsersFile.setSelected(operation.useUserSettingsFile);
        radioButtonUsers.setSelected(!operation.useUserSettingsFile);

        // Setting a new model makes JTable rebuild its columns, which drops any renderer, so the
        // parameter highlighter is reinstalled on column 0 each time the UI is refreshed.
        tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();

        // Normalises a missing path to an empty string so the text field and the later comparison
        // in textFieldPathChanged never see null.
        if (operation.userSettingsFileName == null) {
            operation.userSettingsFileName = "";
        }
        textFieldPath.setText(operation.userSettingsFileName);

        // Applies the enable/disable state for the current radio choice. The write branch inside
        // does nothing here because useUserSettingsFile already matches the button just selected
        // from it.
        radioButtonUsersActionPerformed(null);
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
        UrlUtils.showUrl("https://vendor.example/editions");
    }

    /**
     * After a file is approved, setting the text field fires textFieldPathChanged, which stores
     * the path in the operation; this method itself only updates the remembered folder and logs.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each setFileFilter call makes that filter the current one, so the txt filter set last is
        // the one active when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            textFieldPath.setText(f.getAbsolutePath());
        }
    }

    private void buttonAddActionPerformed() {
        ((CustomTableModel) tableUserSettings.getModel()).appendRow(new String[]{""});
        tableSelectionUpdated();
    }

    /**
     * Removes every selected row at once, using the table's row indices as given.
     */
    private void buttonRemoveActionPerformed() {
        int[] selectedRows = tableUserSettings.getSelectedRows();
        ((CustomTableModel) tableUserSettings.getModel()).removeRows(selectedRows);
        tableSelectionUpdated();
    }

    /**
     * Loads identifiers from a chosen file into the table. An IOException is only logged, so the
     * operation keeps its previous list and the user sees no dialog. The repaint and revalidate
     * run whether or not a file was chosen.
     */
    private void buttonLoadTsvActionPerformed() {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                loadParametersToPropertiesFromFile(f);
                // Called explicitly because replacing the model does not go through an edit, so
                // the operation would otherwise not be marked modified nor narrowed to
                // single-column rows.
                tableChangedCallback();
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load group settings from file", e1);
            }
        }
        this.repaint();
        this.revalidate();
    }

    void tableSelectionUpdated() {
        // Remove is enabled only while at least one row is selected; getSelectedRow returns -1
        // when none is.
        buttonRemove.setEnabled(tableUserSettings.getSelectedRow() >= 0);
        this.repaint();
        this.revalidate();
    }

    /**
     * Rebuilds operation.userSettings from scratch as a new list of one-element rows taken from
     * column 0. For example, a loaded row with three columns becomes a row holding just its first
     * value, and an empty table yields an empty list.
     */
    private void tableChangedCallback() {
        CustomTableModel tableModel = (CustomTableModel) tableUserSettings.getModel();
        List<Object[]> userSettings = new ArrayList<>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            userSettings.add(new Object[]{tableModel.getValueAt(i, 0)});
        }
        // A fresh list is assigned, so the list object handed to the table model by
        // setTableParametersToPropertiesModel is no longer the operation's list after this point.
        operation.userSettings = userSettings;
        operation.modifiedSinceWorkflowSaved = true;
        workflowDesignerForm.updateOperationListView(operation);
        tableUserSettings.repaint();
    }

    private void loadParametersToPropertiesFromFile(File f) throws IOException {
        // The format is detected from the file, and rows may hold any number of columns; only the
        // first is kept later by tableChangedCallback.
        List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(f);
        if (!lines.isEmpty()) {
            // The first row is treated as a header and dropped. For example, a file with a header
            // and two user rows leaves two rows; an empty file leaves an empty list and nothing is
            // removed.
            lines.remove(0); // remove header
        }
        // Stored before the model is rebuilt, because setTableParametersToPropertiesModel reads
        // operation.userSettings.
        operation.userSettings = lines;

        setTableParametersToPropertiesModel();
        tableUserSettings.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void setTableParametersToPropertiesModel() {
        List<String> columnNames = new ArrayList<>();
        columnNames.add(iu.getString("RelativityManageUsersOperation.Column.UserIdentifier"));
        // Only one column name is given, so the table shows just the identifier column whatever
        // the row width.
        CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.userSettings, this::tableChangedCallback);
        tableUserSettings.setModel(parametersToPropertiesTableModel);
    }

    private void comboBoxUserIdentifierTypeActionPerformed(ActionEvent e) {
        if (suspended) {
            return;
        }

        if (workflowDesignerForm != null) {
            // Compared by reference, which is enough for the enum values put into the combo box.
            // When the selection matches the stored value, nothing is marked modified, but the UI
            // is still refreshed below.
            if (operation.userIdentifierType != comboBoxUserIdentifierType.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.userIdentifierType = (RelativityIdentifierType) comboBoxUserIdentifierType.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            // Re-applies all control states from the operation after the write.
            updateUi();
        }
    }

    private void comboBoxUserActionActionPerformed(ActionEvent e) {
        if (suspended) {
            return;
        }

        if (workflowDesignerForm != null) {
            if (operation.userAction != comboBoxUserAction.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.userAction = (RelativityUserAction) comboBoxUserAction.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
            updateUi();
        }
    }

    /**
     * Shared by both radio buttons; the button group guarantees exactly one is selected, so
     * reading the file button alone gives the chosen mode.
     */
    private void radioButtonUsersActionPerformed(ActionEvent e) {
        boolean selectedUseUsersFile = radioButtonUsersFile.isSelected();
        if (!suspended && workflowDesignerForm != null && operation.useUserSettingsFile != selectedUseUsersFile) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useUserSettingsFile = selectedUseUsersFile;
            workflowDesignerForm.updateOperationListView(operation);
        }

        // File mode enables the path field and Browse button; list mode enables the list panel,
        // its buttons and the table instead.
        buttonBrowse.setEnabled(selectedUseUsersFile);
        textFieldPath.setEnabled(selectedUseUsersFile);

        panelList.setEnabled(!selectedUseUsersFile);
        buttonAdd.setEnabled(!selectedUseUsersFile);
        // In list mode Remove is turned on here regardless of selection; tableSelectionUpdated
        // sets it again from the actual selection.
        buttonRemove.setEnabled(!selectedUseUsersFile);
        buttonLoadTsv.setEnabled(!selectedUseUsersFile);

        tableUserSettings.setEnabled(!selectedUseUsersFile);

        if (selectedUseUsersFile) {
            // In file mode the table takes the panel's background so it looks inactive.
            tableUserSettings.setBackground(getBackground());
        } else {
            // A throwaway table supplies the look-and-feel's default table background, restoring
            // the normal look when list mode is selected again.
            JTable dummyTable = new JTable();
            tableUserSettings.setBackground(dummyTable.getBackground());
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        // Widgets are created first and laid out below on a form grid whose odd rows and columns
        // hold components and even ones are gaps.
        panelLicenseEditionInfo = new JPanel();
        labelPremiumLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        label1 = new JLabel();
        comboBoxUserIdentifierType = new JComboBox();
        label2 = new JLabel();
        comboBoxUserAction = new JComboBox();
        radioButtonUsers = new JRadioButton();
        panelList = new JPanel();
        JPanel panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        JScrollPane scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableUserSettings = new JTable();
        radioButtonUsersFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "5*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelPremiumLicenseInfo ----
            labelPremiumLicenseInfo.setText(bundle.getString("RelativityManageUsersPanel.labelPremiumLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // Spans all seven columns so the notice runs the full width of the panel.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- label1 ----
        label1.setText(bundle.getString("RelativityManageUsersPanel.label1.text"));
        add(label1, CC.xy(1, 3));

        //---- comboBoxUserIdentifierType ----
        comboBoxUserIdentifierType.addActionListener(e -> comboBoxUserIdentifierTypeActionPerformed(e));
        add(comboBoxUserIdentifierType, CC.xy(3, 3));

        //---- label2 ----
        label2.setText(bundle.getString("RelativityManageUsersPanel.label2.text"));
        add(label2, CC.xy(1, 5));

        //---- comboBoxUserAction ----
        comboBoxUserAction.addActionListener(e -> comboBoxUserActionActionPerformed(e));
        add(comboBoxUserAction, CC.xy(3, 5));

        //---- radioButtonUsers ----
        radioButtonUsers.setText(bundle.getString("RelativityManageUsersPanel.radioButtonUsers.text"));
        // Default selection; updateUi later sets the real choice from the operation.
        radioButtonUsers.setSelected(true);
        radioButtonUsers.addActionListener(e -> radioButtonUsersActionPerformed(e));
        // Aligned to the top of its row because the list panel next to it is tall.
        add(radioButtonUsers, CC.xy(1, 7, CC.DEFAULT, CC.TOP));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("RelativityManageUsersPanel.panelList.border")));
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
                buttonLoadTsv.setText(bundle.getString("RelativityManageUsersPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(bundle.getString("RelativityManageUsersPanel.panelTable.border")));
                    // Light foreground on the panel that holds the table; the table's own
                    // background is set in radioButtonUsersActionPerformed.
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableUserSettings ----
                    tableUserSettings.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null, null},
                            {null, null, null},
                        },
                        new String[]{
                            null, null, null
                        }
                    ));
                    panelTable.add(tableUserSettings, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        // Starts at column 3 and spans to column 7, so the list lines up with the combo boxes and
        // reaches the right edge.
        add(panelList, CC.xywh(3, 7, 5, 1));

        //---- radioButtonUsersFile ----
        radioButtonUsersFile.setText(bundle.getString("RelativityManageUsersPanel.radioButtonUsersFile.text"));
        radioButtonUsersFile.addActionListener(e -> radioButtonUsersActionPerformed(e));
        add(radioButtonUsersFile, CC.xy(1, 9));
        // Spans columns 3 to 5, leaving column 7 for the Browse button.
        add(textFieldPath, CC.xywh(3, 9, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityManageUsersPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 9));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        // Makes the two radio buttons mutually exclusive, which the shared handler relies on.
        buttonGroup1.add(radioButtonUsers);
        buttonGroup1.add(radioButtonUsersFile);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelLicenseEditionInfo;
    private JLabel labelPremiumLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel label1;
    /**
     * Declared without a type argument; the handlers cast the selected item back to
     * RelativityIdentifierType or RelativityUserAction.
     */
    private JComboBox comboBoxUserIdentifierType;
    private JLabel label2;
    private JComboBox comboBoxUserAction;
    private JRadioButton radioButtonUsers;
    private JPanel panelList;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JPanel panelTable;
    /**
     * Its model is replaced on construction and on each file load, so code holding the old model
     * must not assume it is still the table's model.
     */
    private JTable tableUserSettings;
    private JRadioButton radioButtonUsersFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
