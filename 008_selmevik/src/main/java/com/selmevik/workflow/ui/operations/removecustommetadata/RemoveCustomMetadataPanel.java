/*
 * Edits a RemoveCustomMetadataOperation: a search scope text, a ToInclude choice in a combo box,
 * and a one-column table of metadata field names. The table's CustomTableModel is built over
 * operation.customMetadataFieldNames, and its tableChangedCallback marks the operation modified
 * and refreshes the designer list. The constructor swaps the placeholder model from initComponents
 * for that model, wires the listeners and finally calls updateUi so the widgets show the
 * operation's values. Loading a TSV or TXT file builds a fresh list and model, replacing the
 * operation's list and the table's model together. The table, its panels and the buttons are
 * enabled only while the combo choice is ToInclude.SPECIFIC.
 */
package com.selmevik.workflow.ui.operations.removecustommetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflow.core.execution.options.general.ToInclude;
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
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RemoveCustomMetadataPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveCustomMetadataPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private RemoveCustomMetadataOperation operation;
    /**
     * Reassigned by loadMetadataNames, so code must read this field rather than cache the model.
     */
    private CustomTableModel customMetadataFieldNamesTableModel;
    private List<String> columnsNames;
    /**
     * Kept as a field so that a model rebuilt by loadMetadataNames reports changes through the
     * same callback.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    public RemoveCustomMetadataPanel(RemoveCustomMetadataOperation operation) {
        this.operation = operation;
        initComponents();

        // Row selection drives buttonRemove, which removes the selected rows.
        tableCustomMetadataFieldNames.setRowSelectionAllowed(true);

        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.NameColumn"));

        // Runs on any change made through the table model, such as cell edits, appended rows and
        // removed rows.
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        customMetadataFieldNamesTableModel = new CustomTableModel(columnsNames, operation.customMetadataFieldNames, tableChangedCallback);
        tableCustomMetadataFieldNames.setModel(customMetadataFieldNamesTableModel);
        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // Swing does not place its header automatically; it is added by hand above the table.
        panelTable.add(tableCustomMetadataFieldNames.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableCustomMetadataFieldNames, BorderLayout.CENTER);

        tableCustomMetadataFieldNames.getColumnModel().getColumn(0).setMinWidth(50);
        tableCustomMetadataFieldNames.getSelectionModel().addListSelectionListener(event -> {
            tableSelectionUpdated();
        });

        comboBoxCustomMetadataFieldsToRemove.setModel(new DefaultComboBoxModel<>(ToInclude.values()));

        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> {
            textFieldSearchScopeChanged();
        });

        // This standard JTable client property commits a cell edit when focus leaves the table, so
        // a typed name reaches the model.
        tableCustomMetadataFieldNames.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Called last, after every listener exists, so the values loaded from the operation also
        // drive button and panel enablement.
        updateUi();
    }

    private void tableSelectionUpdated() {
        // getSelectedRow is -1 when no row is selected.
        buttonRemove.setEnabled(tableCustomMetadataFieldNames.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // Appends a blank row for the user to type a new name into; the model's callback records
        // the change.
        customMetadataFieldNamesTableModel.appendRow(new String[]{"", ""});
        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // Removes every selected row in one call; buttonRemove is disabled when nothing is
        // selected.
        customMetadataFieldNamesTableModel.removeRows(tableCustomMetadataFieldNames.getSelectedRows());
        tableSelectionUpdated();
    }

    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        comboBoxCustomMetadataFieldsToRemove.setSelectedItem(operation.customMetadataFieldsToRemove);
        // The renderer is set on the column here, and again whenever a new model rebuilds the
        // columns.
        tableCustomMetadataFieldNames.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
    }

    private void buttonLoadTsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // The dialog starts in the last workflow folder, and the chosen file's parent folder is
        // stored back for next time.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            try {
                // The file is read before anything changes, so on an IOException the operation and
                // table stay as they were and the error is only logged.
                loadMetadataNames(f);
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
                tableSelectionUpdated();
            }
            catch (IOException e1) {
                LOGGER.error("Cannot load searches from file", e1);
            }
        }
        repaint();
        revalidate();
    }

    /**
     * Each non-blank line becomes a one-cell row; because the lines pass through a Set, duplicate
     * names collapse to one row.
     */
    private void loadMetadataNames(File f) throws IOException {
        Set<String> customMetadataFieldNamesSet = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f, true, false);
        List<Object[]> customMetadataFieldNames = new ArrayList<>();
        for (String customMetadataFieldName : customMetadataFieldNamesSet) {
            customMetadataFieldNames.add(new String[]{customMetadataFieldName});
        }
        List<Boolean> editable = new ArrayList<>();
        // One entry, for the table's single column, marks that column as editable.
        editable.add(true);
        // The operation's list and the table model are replaced together so the table keeps
        // editing the operation's current list.
        operation.customMetadataFieldNames = customMetadataFieldNames;
        customMetadataFieldNamesTableModel = new CustomTableModel(columnsNames, customMetadataFieldNames, tableChangedCallback, editable);
        tableCustomMetadataFieldNames.setModel(customMetadataFieldNamesTableModel);
        // setModel rebuilds the table columns, so the minimum width and the parameter-highlight
        // renderer must be applied again.
        tableCustomMetadataFieldNames.getColumnModel().getColumn(0).setMinWidth(50);
        tableCustomMetadataFieldNames.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    }

    private void textFieldSearchScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String text = textFieldSearchScope.getText();
            if (!operation.scope.equals(text)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = text;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxCustomMetadataFieldsToRemoveActionPerformed(ActionEvent e) {
        // The combo model holds only ToInclude values, so this cast holds.
        // operation.customMetadataFieldsToRemove must be non-null for the equals call.
        ToInclude customMetadataFieldsToRemove = (ToInclude) comboBoxCustomMetadataFieldsToRemove.getSelectedItem();
        if (!suspended && workflowDesignerForm != null && !operation.customMetadataFieldsToRemove.equals(customMetadataFieldsToRemove)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.customMetadataFieldsToRemove = customMetadataFieldsToRemove;
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs even when the guard blocks the write; it reads the operation's stored choice, not
        // the combo.
        updateEnabled();
    }
    
    private void updateEnabled() {
        // Only ToInclude.SPECIFIC enables the name list. For example, picking any other value
        // greys out the table and all three buttons.
        boolean enabled = operation.customMetadataFieldsToRemove == ToInclude.SPECIFIC;
        panelTable.setEnabled(enabled);
        panelList.setEnabled(enabled);
        buttonAdd.setEnabled(enabled);
        buttonRemove.setEnabled(enabled);
        buttonLoadTsv.setEnabled(enabled);
        tableCustomMetadataFieldNames.setEnabled(enabled);
        if (enabled) {
            // Use a fresh table's default background to restore the enabled look
            JTable dummyTable = new JTable();
            tableCustomMetadataFieldNames.setBackground(dummyTable.getBackground());
        } else {
            // While disabled, the table takes the panel's background so it blends in.
            tableCustomMetadataFieldNames.setBackground(this.getBackground());
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelCustomMetadataFieldsToRemove = new JLabel();
        comboBoxCustomMetadataFieldsToRemove = new JComboBox<>();
        panelList = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableCustomMetadataFieldNames = new JTable();

        // Five columns: label at 1, widget at 3 and a growing column at 5. Content sits on rows 1,
        // 3 and 5.
        setLayout(new FormLayout(
                "2*(default, $lcgap), default:grow",
                "2*(default, $lgap), default"));

        labelSearchScope.setText(bundle.getString("RemoveCustomMetadataPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        labelCustomMetadataFieldsToRemove.setText(bundle.getString("RemoveCustomMetadataPanel.labelCustomMetadataFieldsToRemove.text"));
        add(labelCustomMetadataFieldsToRemove, CC.xy(1, 3));

        comboBoxCustomMetadataFieldsToRemove.addActionListener(e -> comboBoxCustomMetadataFieldsToRemoveActionPerformed(e));
        add(comboBoxCustomMetadataFieldsToRemove, CC.xy(3, 3));

        panelList.setBorder(null);
        panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

        // Two 20dlu columns hold the icon buttons, and a default-width column holds the text
        // button.
        panelButtons.setLayout(new FormLayout(
                "2*(20dlu, $lcgap), default",
                "default"));

        buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
        buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
        panelButtons.add(buttonAdd, CC.xy(1, 1));

        buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
        buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
        panelButtons.add(buttonRemove, CC.xy(3, 1));

        buttonLoadTsv.setText(bundle.getString("RemoveCustomMetadataPanel.buttonLoadTsv.text"));
        buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed(e));
        panelButtons.add(buttonLoadTsv, CC.xy(5, 1));

        panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

        panelTable.setBorder(new TitledBorder(""));
        panelTable.setForeground(new Color(240, 240, 240));
        panelTable.setLayout(new BorderLayout());

        // Placeholder model only; the constructor replaces it with the CustomTableModel.
        tableCustomMetadataFieldNames.setModel(new DefaultTableModel(
                new Object[][]{
                        {null, null},
                        {null, null},
                },
                new String[]{
                        "Test1", null
                }
        ));
        panelTable.add(tableCustomMetadataFieldNames, BorderLayout.CENTER);

        // panelTable, not the table itself, is the viewport view, so header and table scroll as
        // one panel.
        scrollPane.setViewportView(panelTable);

        panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));

        add(panelList, CC.xywh(3, 5, 3, 1));
    }

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelCustomMetadataFieldsToRemove;
    private JComboBox comboBoxCustomMetadataFieldsToRemove;
    private JPanel panelList;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableCustomMetadataFieldNames;
}
