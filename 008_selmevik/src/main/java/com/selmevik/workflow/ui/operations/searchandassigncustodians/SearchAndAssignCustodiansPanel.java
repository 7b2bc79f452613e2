/*
 * Edits a SearchAndAssignCustodiansOperation through two controls: a scope text field, and a
 * two-column table of custodian name and query rows backed directly by the operation's searches
 * list. Table edits, the add, remove and load buttons, and the scope field's listener all write
 * into the operation, set modifiedSinceWorkflowSaved and ask workflowDesignerForm to refresh its
 * operation list. Loading a file replaces both the operation's list and the table model, so column
 * widths and renderers are applied again to the new columns. initComponents must run before the
 * constructor wires models and listeners. updateUi copies the scope back into the field and
 * installs the parameter-highlighting renderers.
 */
package com.selmevik.workflow.ui.operations.searchandassigncustodians;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.SearchAndAssignCustodiansOperation;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Panel for configuring a SearchAndAssignCustodiansOperation.
 */
public class SearchAndAssignCustodiansPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndAssignCustodiansPanel.class);
    /**
     * Supplies column headers and file-chooser strings from the "WorkflowText" bundle, separate
     * from the "WorkflowUiText" bundle that initComponents reads for labels.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The edited object; its scope and searches fields are read and overwritten in place by this
     * panel.
     */
    private SearchAndAssignCustodiansOperation operation;

    /**
     * The model currently on the table; loadFromFile replaces it, so code must go through this
     * field rather than hold an older reference.
     */
    private CustomTableModel searchesTableModel;
    /**
     * Header names for the two columns, kept so the model built in loadFromFile shows the same
     * headers as the first one.
     */
    private List<String> columnsNames;
    /**
     * Shared by both models: an edit made through the table marks the operation modified and
     * refreshes the designer's list view.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    public SearchAndAssignCustodiansPanel(SearchAndAssignCustodiansOperation operation) {
        this.operation = operation;

        initComponents();

        tableSearches.setRowSelectionAllowed(true);

        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.CustodianNameColumn"));
        columnsNames.add(iu.getString("General.QueryColumn"));
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        // The model wraps operation.searches, so cell edits land in the operation's own list; this
        // form is given no per-column editable flags, unlike the one in loadFromFile.
        searchesTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);
        tableSearches.setModel(searchesTableModel);

        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not install its header in the scroll pane; the header is placed above the
        // table here instead.
        panelTable.add(tableSearches.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableSearches, BorderLayout.CENTER);

        // Column 0 (name) keeps at least 50 pixels, while column 1 (query) prefers 500, so most of
        // the width goes to the query.
        tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
        tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
        tableSearches.getColumnModel().getColumn(1).setPreferredWidth(500);

        // Every selection change re-evaluates whether the remove button is enabled.
        tableSearches.getSelectionModel().addListSelectionListener(listSelectionEvent -> tableSelectionUpdated());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        // With this client property JTable stops a cell edit in progress when focus leaves the
        // table, so typed text reaches the model before another control acts on the rows.
        tableSearches.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * getSelectedRow returns -1 when nothing is selected, so remove is enabled only with at least
     * one selected row; callers rerun this after rows change.
     */
    private void tableSelectionUpdated() {
        buttonRemove.setEnabled(tableSearches.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Append a row to the table with empty values.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        // One empty string per column, so the new row has a blank name and query for the user to
        // fill in place.
        searchesTableModel.appendRow(new String[]{"", ""});

        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // getSelectedRows returns every selected index, so a multi-row selection is removed in a
        // single call.
        searchesTableModel.removeRows(tableSearches.getSelectedRows());

        tableSelectionUpdated();
    }

    /**
     * The scope is written back only when the text differs from operation.scope. Example: stored
     * "a", field set to "a" by updateUi, nothing changes; user types "ab", scope becomes "ab", the
     * flag is set and the list view refreshes. Nothing happens while suspended or while
     * workflowDesignerForm is null.
     */
    private void textFieldScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        // Setting the text fires textFieldScopeChanged, which returns early because the text
        // equals the stored scope.
        textFieldScope.setText(operation.scope);

        // Renderers belong to the column objects, which is why loadFromFile installs them again
        // after swapping models.
        tableSearches.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSearches.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());

        tableSelectionUpdated();
    }

    /**
     * Each setFileFilter adds its filter to the choosable list and makes it current, so all four
     * formats are offered and csv, set last, starts selected. On approval the file's parent folder
     * becomes the last workflow path before loading. An IOException is only logged; it can arise
     * only before operation.searches is reassigned, so the rows stay as they were. repaint and
     * revalidate run whether or not a file was chosen.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        // The dialog opens in the folder the main UI last remembered, and an approved file's
        // parent folder is stored back there.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                loadFromFile(f);
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);

                tableSelectionUpdated();
            } catch (IOException er1) {
                LOGGER.error("Cannot load searches from file", er1);
            }
        }

        repaint();
        revalidate();
    }

    private void loadFromFile(File f) throws IOException {
        // FileUtils detects the file's format itself; each returned Object[] becomes one table row
        // of name and query.
        List<Object[]> searches = FileUtils.loadTwoColumnDetectFormat(f, "custodians", "name", "query");

        // One flag per column, in column order; both columns stay editable after loading.
        List<Boolean> editable = new ArrayList<>();
        editable.add(true);
        editable.add(true);

        // The loaded list replaces every existing row; nothing is appended to the old rows.
        operation.searches = searches;
        searchesTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback, editable);
        // Setting a new model makes JTable rebuild its columns, so the widths and renderers are
        // set again on the new columns.
        tableSearches.setModel(searchesTableModel);
        tableSearches.getColumnModel().getColumn(0).setMinWidth(50);
        tableSearches.getColumnModel().getColumn(1).setPreferredWidth(500);
        tableSearches.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSearches.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
    }

    /**
     * Builds the component tree; the component fields stay null until assigned here, so the
     * constructor calls this first.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        panelList = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableSearches = new JTable();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref]:grow",
            "default, $pgap, 1dlu, 2*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("SearchAndAssignCustodiansPanel.labelScope.text"));
        // Layout columns are label, gap and a growing field; the scope pair fills row 1 and
        // panelList spans all three columns in row 5, below a paragraph gap and a 1dlu row.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // updateUi overwrites this initial text with operation.scope.
        add(textFieldScope, CC.xy(3, 1));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("SearchAndAssignCustodiansPanel.panelList.border")));
            panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Two 20dlu columns hold the icon buttons at columns 1 and 3; the load button
                // takes the default-width column 5.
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
                buttonLoadTsv.setText(bundle.getString("SearchAndAssignCustodiansPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            // The button row spans all three columns of panelList, while the scroll pane below
            // sits in the growing column 1 only.
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableSearches ----
                    tableSearches.setModel(new DefaultTableModel(
                        new Object[][]{
                            {null, null},
                            {null, null},
                        },
                        new String[]{
                            "Test1", null
                        }
                    ));
                    // The constructor replaces this initial model with searchesTableModel; only
                    // the table's place in panelTable matters here.
                    panelTable.add(tableSearches, BorderLayout.CENTER);
                }
                // The scroll pane scrolls panelTable rather than the table, which is why the
                // header must be added by hand.
                scrollPane.setViewportView(panelTable);
            }
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        add(panelList, CC.xywh(1, 5, 3, 1));
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JPanel panelList;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableSearches;
}
