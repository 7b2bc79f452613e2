/*
 * Edits an AddToCompoundCaseOperation in a Swing panel: a one-column table of child case folder
 * paths, plus a checkbox for its skipReloadingCompoundCase flag. Rows come from the operation in
 * updateUi, from a folder chooser, or from a TSV/TXT file. Every table model is built with
 * tableChangedCallback. That callback rewrites operation.childCaseLocations from the table rows,
 * marks the operation modified and refreshes the designer's operation list. initComponents must
 * run first, and the callback must be assigned before updateUi builds a model, because the model
 * receives the callback reference when it is constructed.
 */
package com.selmevik.workflow.ui.operations.addtocompoundcase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class AddToCompoundCasePanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToCompoundCasePanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation is edited in place: the panel writes its public fields directly rather than
     * producing a copy.
     */
    private AddToCompoundCaseOperation operation;
    /**
     * Replaced by a new instance in each updateUi and loadFromFile call, so it always points at
     * the model currently installed on the table.
     */
    private CustomTableModel childCaseLocationsTableModel;
    /**
     * Holds a single localized header, shared by every model this panel builds, so each table has
     * exactly one column.
     */
    private List<String> columnsNames;

    private CustomTableModel.TableChangedCallback tableChangedCallback;

    public AddToCompoundCasePanel(AddToCompoundCaseOperation operation) {
        this.operation = operation;

        initComponents();

        tableChildCaseLocations.setRowSelectionAllowed(true);
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.LocationsColumn"));

        // Rebuilds the list from scratch on each call, reading column 0 of every row, so edits,
        // removals and additions all end up in the operation in current row order.
        tableChangedCallback = () -> {
            operation.childCaseLocations = new ArrayList<>();

            for (int i = 0; i < tableChildCaseLocations.getRowCount(); i++) {
                String caseLocation = tableChildCaseLocations.getValueAt(i, 0).toString();

                operation.childCaseLocations.add(caseLocation);
            }

            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        // The table sits inside a plain panel that is the scroll pane's view, so JTable does not
        // place its header in the scroll pane; the header is added by hand above it.
        panelTable.add(tableChildCaseLocations.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableChildCaseLocations, BorderLayout.CENTER);
        tableChildCaseLocations.getSelectionModel().addListSelectionListener((e) -> {
            tableSelectionUpdated();
        });

        // Commits a cell edit in progress when the table loses focus, so a typed path is not left
        // uncommitted when the user clicks elsewhere.
        tableChildCaseLocations.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );

        // setSelected does not fire the checkbox's action listener, so loading the saved flag here
        // does not mark the operation modified.
        checkBoxSkipReloadingCompoundCase.setSelected(operation.skipReloadingCompoundCase);

        // Replaces the two-column placeholder model from initComponents with the real model built
        // from the operation.
        updateUi();
    }

    /**
     * Remove is enabled only while the table reports a selected row index; -1 means none.
     */
    private void tableSelectionUpdated() {
        buttonRemove.setEnabled(tableChildCaseLocations.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle(iu.getString("AddToCompoundCasePanel.SelectCaseFolder"));
        // Starts the chooser in the last remembered cases folder; when the option is unset the
        // call returns null and the chooser keeps its default directory.
        String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
        if (defaultEvidenceFolder != null) {
            fileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
        }

        if (fileChooser.showDialog(this, iu.getString("General.Dialogs.Select")) == JFileChooser.APPROVE_OPTION) {
            String caseLocation = fileChooser.getSelectedFile().getAbsolutePath();

            try {
                // Remembers the parent of the chosen folder, e.g. choosing /cases/caseA stores
                // /cases. For a root folder getParentFile returns null, and the resulting
                // exception is caught and only logged.
                Options.getInstance().setTextOption(null, "CasesFolder", new File(caseLocation).getParentFile().getAbsolutePath());
            } catch (Exception ex) {
                LOGGER.warn("Cannot get parent case location", ex);
            }

            // The absolute path becomes a new single-cell row in the current model.
            childCaseLocationsTableModel.appendRow(new String[]{caseLocation});
            tableSelectionUpdated();
        }
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // getSelectedRows returns the indices of every selected row, so one click removes a whole
        // multi-row selection.
        childCaseLocationsTableModel.removeRows(tableChildCaseLocations.getSelectedRows());
        tableSelectionUpdated();
    }

    @Override
    public void updateUi() {
        List<Object[]> locationsArray = new ArrayList<>();

        for (String caseLocation : operation.childCaseLocations) {
            locationsArray.add(new Object[]{caseLocation});
        }

        // Builds the model from the operation's current list; unlike loadFromFile, it passes no
        // per-column editable flags.
        childCaseLocationsTableModel = new CustomTableModel(columnsNames, locationsArray, tableChangedCallback);
        tableChildCaseLocations.setModel(childCaseLocationsTableModel);

        tableSelectionUpdated();
    }

    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // Each setFileFilter call also registers its filter as a choice, so both TSV and TXT are
        // offered and TXT, set last, is the active one.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));

        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                loadFromFile(f);
                // Copies the loaded rows into the operation, which is how rows loaded by
                // loadFromFile reach childCaseLocations.
                tableChangedCallback.valueModified();
                tableSelectionUpdated();
            } catch (IOException e1) {
                // If loading throws, the table model is not replaced and the callback is not run,
                // so both the table and the operation stay as they were.
                LOGGER.error("Cannot load searches from file", e1);
            }
        }

        repaint();
        revalidate();
    }

    private void loadFromFile(File f) throws IOException {
        // Each Object[] returned becomes one table row.
        List<Object[]> locationsArray = FileUtils.loadNoColumnTsv(f);

        List<Boolean> editable = new ArrayList<>();
        // One flag per column, so the single location column is editable.
        editable.add(true);

        // Replaces the whole model, so rows shown before the load are discarded rather than
        // merged.
        childCaseLocationsTableModel = new CustomTableModel(columnsNames, locationsArray, tableChangedCallback, editable);
        tableChildCaseLocations.setModel(childCaseLocationsTableModel);
    }

    private void checkBoxSkipReloadingCompoundCaseActionPerformed(ActionEvent e) {
        // Changes are ignored while the inherited suspended flag is set or before a designer form
        // is attached.
        if (!suspended && workflowDesignerForm != null) {
            // Only a real change of value marks the operation modified and refreshes the list
            // view.
            if (operation.skipReloadingCompoundCase != checkBoxSkipReloadingCompoundCase.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;

                operation.skipReloadingCompoundCase = checkBoxSkipReloadingCompoundCase.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds the component tree. Constructor code that uses the table, the panels or the checkbox
     * depends on these fields, so this must run first.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelList = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableChildCaseLocations = new JTable();
        checkBoxSkipReloadingCompoundCase = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "[50dlu,pref]:grow, $lcgap, default",
                "1dlu, 3*($lgap, default)"));

        //======== panelList ========
        {
            // The panel's border title and the Load TSV button text come from the WorkflowUiText
            // bundle; the checkbox label further down is a fixed string.
            panelList.setBorder(new TitledBorder(bundle.getString("AddToCompoundCasePanel.panelList.border")));
            panelList.setLayout(new FormLayout(
                    "${growing-button}, $lcgap, default",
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

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("AddToCompoundCasePanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableChildCaseLocations ----
                    tableChildCaseLocations.setModel(new DefaultTableModel(
                            new Object[][]{
                                    {null, null},
                                    {null, null},
                            },
                            new String[]{
                                    "Test1", null
                            }
                    ));
                    panelTable.add(tableChildCaseLocations, BorderLayout.CENTER);
                }
                // panelTable, not the table itself, is the viewport view, which is why the
                // constructor adds the table header to it.
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
        }
        // The row spec expands to 1dlu, gap, default, gap, default, gap, default, so row 3 holds
        // the list panel and row 5 the checkbox.
        add(panelList, CC.xywh(1, 3, 3, 1));

        //---- checkBoxSkipReloadingCompoundCase ----
        checkBoxSkipReloadingCompoundCase.setText("Skip reloading compound case");
        checkBoxSkipReloadingCompoundCase.addActionListener(e -> checkBoxSkipReloadingCompoundCaseActionPerformed(e));
        add(checkBoxSkipReloadingCompoundCase, CC.xy(1, 5));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panelList;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableChildCaseLocations;
    private JCheckBox checkBoxSkipReloadingCompoundCase;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
