/*
 * A Swing dialog lets the user review and edit a ConfigurationOperation before it runs: the values
 * of its static parameters and, when the password-list mode is selected, its list of passwords.
 * initComponents builds the widget tree with placeholder table models, then updateUi replaces them
 * with CustomTableModel instances built from the operation's lists. Edits go straight into the
 * shared operation object through the table-changed callbacks, and the file-import buttons also
 * write into it. OK checks the parameter values and closes with canceled set to false. Cancel or
 * closing the window asks for confirmation and sets canceled to true only if the user chooses to
 * stop.
 */
package com.selmevik.workflow.ui.operations.configuration;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.parameters.ParameterJTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

public class ConfigurationExecutionDialog extends JDialog {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationExecutionDialog.class);

    /**
     * Runtime texts come from the "WorkflowText" bundle, while initComponents reads its labels
     * from the separate "internationalization.WorkflowUiText" bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Read by the caller once the dialog is gone. It is set true only when confirmCancel gets the
     * stop choice, and set false on a valid OK.
     */
    public boolean canceled = false;
    /**
     * Edited in place and never copied, so values typed into the tables are already in the
     * operation even if the user later cancels.
     */
    private ConfigurationOperation operation;

    /**
     * Rebuilt on every setParameters call; the parameters callback reads its rows by index.
     */
    private CustomTableModel parametersTableModel;
    /**
     * Four header labels: name, value, friendly name, description. The row arrays built in
     * setParameters carry a fifth value, the regex, that has no header here.
     */
    private List<String> columnsNames;
    private CustomTableModel.TableChangedCallback parametersTableChangedCallback;

    /**
     * Wraps the very list stored in operation.passwordList; it is replaced whenever
     * setPasswordList runs.
     */
    private CustomTableModel passwordsTableModel;
    private List<String> passwordsColumnNames;
    private CustomTableModel.TableChangedCallback passwordsTableChangedCallback;

    /**
     * initComponents must run first, because every widget field is null until it does; only then
     * can updateUi fill the tables with real models.
     */
    public ConfigurationExecutionDialog(ConfigurationOperation operation, Frame owner) {
        super(owner);
        this.operation = operation;

        initComponents();
        setTitle(iu.getString("ConfigurationOperation.Property.Name"));

        updateUi();
        // Added after updateUi. Later setModel calls in updatePasswordTable keep the table's
        // selection model, so this listener stays attached after a TSV reload.
        tablePasswords.getSelectionModel().addListSelectionListener((event) -> tablePasswordsSelectionUpdated());

        tablePasswords.putClientProperty("terminateEditOnFocusLost", true);
        tableParameters.setOperation(operation);

        // pack gives the natural size. Locking every parameter column at its packed width keeps
        // the first 50 px of extra width from being spread over the columns. Unlocking then frees
        // only the value column before the final growth of 100 by 50 px.
        pack();
        lockColumnSizes();
        setSize(getWidth()+50, getHeight());
        unlockColumnSizes();
        setSize(getWidth()+100, getHeight()+50);
    }

    /**
     * Fits each column to its content: the width starts at the column's minimum, grows to the
     * widest rendered cell plus the intercell spacing, and is capped at the column's maximum.
     * Example: min 100, max 500, cells 80, 320 and 620 wide with spacing s give 100, then 320+s,
     * then 620+s, which passes 500, so the width is set to 500 and the remaining rows are skipped.
     */
    public void setTableAutoResize(JTable table) {
        // Disable auto resizing
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Size each column to fit its widest cell, within the column's min and max width
        for(int aColumn = 0; aColumn < table.getColumnCount(); aColumn++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(aColumn);
            int preferredWidth = tableColumn.getMinWidth();
            int maxWidth = tableColumn.getMaxWidth();

            for(int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer cellRenderer = table.getCellRenderer(row, aColumn);
                Component c = table.prepareRenderer(cellRenderer, row, aColumn);
                int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
                preferredWidth = Math.max(preferredWidth, width);

                // If preferred already crossed maxwidth, just quit
                if (preferredWidth >= maxWidth) {
                    preferredWidth = maxWidth;
                    break;
                }
            }
            // Only the preferred width is set; with AUTO_RESIZE_OFF the table lays columns out at
            // exactly these widths.
            tableColumn.setPreferredWidth(preferredWidth);
        }
    }

    //Workaround to disable resizing after adjusting the table to its contents
    private void lockColumnSizes() {
        // Uses the actual width from the last layout, so this only means something after pack has
        // laid the table out; a column with min equal to max can no longer be resized.
        for (int i = 0; i < tableParameters.getColumnModel().getColumnCount(); i++)
        {
            tableParameters.getColumnModel().getColumn(i).setMinWidth(tableParameters.getColumnModel().getColumn(i).getWidth());
            tableParameters.getColumnModel().getColumn(i).setMaxWidth(tableParameters.getColumnModel().getColumn(i).getWidth());
        }
    }

    /**
     * Column index 1 is the value column in the column model. The other columns keep the min and
     * max set by lockColumnSizes until the model is replaced and the columns are rebuilt.
     */
    private void unlockColumnSizes() {
        tableParameters.getColumnModel().getColumn(1).setMinWidth(0);
        tableParameters.getColumnModel().getColumn(1).setMaxWidth(Short.MAX_VALUE);
    }

    /**
     * Runs from updateUi and again after a password TSV load. Each run rebuilds the column name,
     * callback and model. Adding the header and table to panelTable2 again does not duplicate
     * them, since Swing moves a component that is already in a container rather than copying it.
     */
    private void updatePasswordTable() {
        tablePasswords.setRowSelectionAllowed(true);
        passwordsColumnNames = new ArrayList<>();
        passwordsColumnNames.add(iu.getString("General.PasswordColumn"));

        // The callback only marks the workflow as modified; it copies no row data back itself.
        passwordsTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
        };

        // A null list becomes an empty list, so the model has rows to wrap and the Add button has
        // somewhere to append.
        if (operation.passwordList == null)
            operation.passwordList = new ArrayList<>();
        // The password table has this property set by both the constructor and this method.
        tablePasswords.putClientProperty("terminateEditOnFocusLost", true);
        setPasswordList(operation.passwordList);

        panelTable2.add(tablePasswords.getTableHeader(), BorderLayout.NORTH);
        panelTable2.add(tablePasswords, BorderLayout.CENTER);
        tablePasswords.getColumnModel().getColumn(0).setMinWidth(100);
        tablePasswords.getColumnModel().getColumn(0).setPreferredWidth(200);


        updatePasswordListSelection();


        // The whole password panel shows only in PASSWORD_LIST mode; the controls inside it are
        // enabled separately by updatePasswordListSelection.
        panelPasswordList.setVisible(operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
    }

    private void updateParametersTable() {

        if (operation.parameters == null)
            operation.parameters = new ArrayList<>();
        // With no parameters the parameter panel is hidden, but the table is still built below.
        panelCustomParameters.setVisible(operation.parameters.size() > 0);

        tableParameters.setRowSelectionAllowed(true);
        columnsNames = new ArrayList<>();

        columnsNames.add(iu.getString("General.ParameterNameColumn"));
        columnsNames.add(iu.getString("General.ValueColumn"));
        columnsNames.add(iu.getString("General.ParameterFriendlyNameColumn"));
        columnsNames.add(iu.getString("General.DescriptionBaseColumn"));

        // Copies column 1 of every row back into operation.parameters by position. This relies on
        // setParameters building exactly one row per parameter in list order, so row i always
        // belongs to parameter i.
        parametersTableChangedCallback = () -> {
            LOGGER.info("Parameters changed");
            for (int i = 0; i < parametersTableModel.getRowCount(); i++)
                operation.parameters.get(i).setValue(parametersTableModel.getValueAt(i, 1).toString());
        };

        // May rename parameters and show a warning before the rows are built.
        setParameters(operation.parameters);

        panelTable.add(tableParameters.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableParameters, BorderLayout.CENTER);
        tableParameters.getColumnModel().getColumn(0).setMinWidth(100);
        tableParameters.getColumnModel().getColumn(1).setMinWidth(100);
        tableParameters.getColumnModel().getColumn(2).setMinWidth(100);
        tableParameters.getColumnModel().getColumn(3).setMinWidth(100);
        // The description column is capped at 500 only while setTableAutoResize measures it, so
        // one long description cannot push the other columns off screen.
        tableParameters.getColumnModel().getColumn(3).setMaxWidth(500);

        setTableAutoResize(tableParameters);
        // setTableAutoResize turned auto-resize off; switching to LAST_COLUMN here, and raising
        // the cap to 5000 on the next line, lets the last column absorb width changes after the
        // initial fit.
        tableParameters.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        tableParameters.getColumnModel().getColumn(3).setMaxWidth(5000);

        // The description column stays only if at least one parameter has a non-empty description.
        // An empty parameter list leaves this false, so the column is removed then too.
        boolean descriptionsPresent = false;
        for (Parameter parameter : operation.parameters)
        {
            if (parameter.getDescription().length() > 0)
            {
                descriptionsPresent = true;
                break;
            }
        }

        // removeColumn takes the column out of the view only; the model still holds the
        // descriptions at model index 3.
        if (!descriptionsPresent)
            tableParameters.removeColumn(tableParameters.getColumnModel().getColumn(3));

    }

    public void updateUi() {
        // Parameters are set up before passwords. Both rely on the widgets that initComponents
        // created.
        updateParametersTable();
        updatePasswordTable();
    }


    private void tablePasswordsSelectionUpdated() {
        // Remove is enabled only when a row is selected and the password-list mode is active.
        buttonRemove2.setEnabled(tablePasswords.getSelectedRow() >= 0
                && operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
        repaint(); revalidate();
    }

    /**
     * Stores the list on the operation and builds the model over that same list. The edit callback
     * and column names must already be set, which updatePasswordTable does first.
     */
    void setPasswordList(List<Object[]> passwordList) {
        operation.passwordList = passwordList;
        passwordsTableModel = new CustomTableModel(passwordsColumnNames, passwordList, passwordsTableChangedCallback);
        tablePasswords.setModel(passwordsTableModel);
    }

    /**
     * Only refreshes the painting and layout; it touches no model state.
     */
    private void tableSelectionUpdated() {
        repaint();
        revalidate();
    }

    /**
     * The list is stored on the operation before normalisation, so normalizeParameterNames works
     * on this list and the table shows the corrected names. The warning joins each reported change
     * with an HTML line break, so every change appears on its own line in the detail text.
     */
    void setParameters(List<StaticParameter> parameters) {
        operation.parameters = parameters;
        List<String> changes = operation.normalizeParameterNames();
        if (!changes.isEmpty())
        {
            String message = String.join(
                    "<br/>",
                    changes);
            ErrorInfo errorInfo = new ErrorInfo(
                    iu.getString("ConfigurationPanel.Dialogs.ParameterNamesChanged"),
                    iu.getString("ConfigurationPanel.Dialogs.NamesNormalized"),
                    message,
                    "Warning",
                    null,
                    Level.WARNING,
                    null );
            JXErrorPane.showDialog(this, errorInfo);
        }

        List<Object[]> parameterArray = new ArrayList<>();

        for (StaticParameter parameter : parameters)
            parameterArray.add(new Object[]{
                    parameter.getName() + " ",
                    parameter.getValue(),
                    parameter.getFriendlyName(),
                    parameter.getDescription(),
                    parameter.getRegex()
            });

        // Only the value column (index 1) is editable; the name, friendly name and description
        // columns are read-only.
        List<Boolean> parametersColumnsEditable = new ArrayList<>();
        parametersColumnsEditable.add(false);
        parametersColumnsEditable.add(true);
        parametersColumnsEditable.add(false);
        parametersColumnsEditable.add(false);

        parametersTableModel = new CustomTableModel(columnsNames, parameterArray, parametersTableChangedCallback, parametersColumnsEditable);
        tableParameters.setModel(parametersTableModel);
    }

    private void thisWindowActivated(WindowEvent e) {
    }

    private void buttonAdd2ActionPerformed(ActionEvent e) {
        // Appends one empty password row. The Remove state is then refreshed, because the
        // selection may have changed.
        passwordsTableModel.appendRow(new String[]{ "" });
        tablePasswordsSelectionUpdated();
    }

    private void buttonRemove2ActionPerformed(ActionEvent e) {
        // Removes every selected row at once. Indices are table rows; no sorter is installed here,
        // so they match model rows.
        passwordsTableModel.removeRows(tablePasswords.getSelectedRows());
        tablePasswordsSelectionUpdated();
    }

    /**
     * Replaces the whole password list with the rows of a chosen TSV or TXT file. The file's
     * folder is remembered under the "WorkflowAnalysis" option. If reading fails, an error is
     * shown and the old list stays in place.
     */
    private void buttonLoadTsv2ActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // A second setFileFilter call adds the TXT filter to the choosable filters and makes it
        // the selected one; the TSV filter stays available in the list.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "WorkflowAnalysis", null);
        if (defaultEvidenceFolder != null)
            jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));

        if(jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "WorkflowAnalysis", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());
            try {
                // The loaded list replaces the old one rather than being appended to it.
                // updatePasswordTable then wraps it in a new model through setPasswordList.
                operation.passwordList = FileUtils.loadNoColumnTsv(f);
                updatePasswordTable();
                operation.modifiedSinceWorkflowSaved = true;
            } catch (IOException e1) {
                LOGGER.error("Cannot load passwords from file", e1);
                JXErrorPane.showDialog(this, new ErrorInfo(getTitle(), e1.toString(), null, null, e1, Level.SEVERE, null));
            }
        }
        repaint(); revalidate();
        tablePasswordsSelectionUpdated();
    }

    /**
     * The password panel, the Add and Load buttons and the table are enabled only in PASSWORD_LIST
     * mode. The Remove button also needs a selected row, which tablePasswordsSelectionUpdated
     * checks.
     */
    void updatePasswordListSelection() {
        panelPasswordList.setEnabled(operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
        buttonAdd2.setEnabled(operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
        buttonLoadTsv2.setEnabled(operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);
        tablePasswords.setEnabled(operation.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST);

        tablePasswordsSelectionUpdated();
    }

    /**
     * Imports parameter values from a TSV, TXT or CSV file and remembers its folder under
     * "ParametersFolder". Each line's first column is matched to a parameter name, and its second
     * column becomes that parameter's value. Lines that match no parameter, or that have fewer
     * than two columns, are skipped.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent actionEvent) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "ParametersFolder", null);
        if (defaultEvidenceFolder != null)
            jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));

        if(jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            Options.getInstance().setTextOption(null, "ParametersFolder", f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected " + f.getAbsoluteFile());

            Map<String, Integer> parameterIndices = new HashMap<>();
            // Maps each trimmed name, without the trailing space added in setParameters, to its
            // row. If two rows share a name, the later row wins.
            for (int row = 0; row < tableParameters.getRowCount(); row++) {
                parameterIndices.put(tableParameters.getValueAt(row, 0).toString().trim(), row);
            }

            try {
                List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(f);
                for (Object[] line : lines) {
                    if (line.length > 0) {
                        String name = line[0].toString().trim();
                        // Drops leading characters until the name starts with "{". Example: "
                        // x{Host}" is trimmed to "x{Host}" and then cut to "{Host}". A name with
                        // no "{" shrinks to empty and matches no row.
                        while (name.length() > 0 && !name.startsWith("{"))
                            name = name.substring(1);
                        if (line.length > 1 && parameterIndices.containsKey(name)) {
                            String value = line[1].toString();
                            // Written through the table into column 1, the value column. If the
                            // file lists a name twice, the later line's value is kept.
                            tableParameters.setValueAt(value, parameterIndices.get(name), 1);
                        }
                    }
                }
                tableParameters.repaint(); tableParameters.invalidate();
            } catch (IOException e1) {
                LOGGER.error("Cannot load placeholders from file", e1);
                JXErrorPane.showDialog(this, new ErrorInfo(getTitle(), e1.toString(), null, null, e1, Level.SEVERE, null));
            }
        }
    }

    /**
     * Builds the widget tree: a parameter panel above a password panel, with an OK/Cancel bar at
     * the bottom. Both tables get two-row "Test1" placeholder models, which updateUi replaces. The
     * title set here is later replaced by the constructor.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        panelCustomParameters = new JPanel();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableParameters = new ParameterJTable();
        panelPasswordList = new JPanel();
        panelButtons2 = new JPanel();
        buttonAdd2 = new JButton();
        buttonRemove2 = new JButton();
        buttonLoadTsv2 = new JButton();
        scrollPane2 = new JScrollPane();
        panelTable2 = new JPanel();
        tablePasswords = new JTable();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setTitle(bundle.getString("ConfigurationExecutionDialog.this.title"));
        // windowClosing sends the title-bar close into the same confirmation as the Cancel button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                thisWindowActivated(e);
            }
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Seven columns: "2*(default, $lcgap)" gives four, then the growing column, a gap
                // and a final default. That is why both panels below span seven columns, on rows 1
                // and 3.
                contentPanel.setLayout(new FormLayout(
                    "2*(default, $lcgap), default:grow, $lcgap, default",
                    "default, $ugap, default"));

                //======== panelCustomParameters ========
                {
                    panelCustomParameters.setBorder(new TitledBorder(bundle.getString("ConfigurationExecutionDialog.panelCustomParameters.border")));
                    // Column 1 holds the load button in row 1. Row 3 holds the table, spanning
                    // both columns so it can use the growing column.
                    panelCustomParameters.setLayout(new FormLayout(
                        "default, ${growing-button}",
                        "default, $lgap, default"));

                    //---- buttonLoadTsv ----
                    buttonLoadTsv.setText(bundle.getString("ConfigurationExecutionDialog.buttonLoadTsv.text"));
                    buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                    panelCustomParameters.add(buttonLoadTsv, CC.xy(1, 1));

                    //======== scrollPane ========
                    {

                        //======== panelTable ========
                        {
                            panelTable.setBorder(new TitledBorder(""));
                            panelTable.setForeground(new Color(240, 240, 240));
                            panelTable.setLayout(new BorderLayout());

                            //---- tableParameters ----
                            tableParameters.setModel(new DefaultTableModel(
                                new Object[][] {
                                    {null, null},
                                    {null, null},
                                },
                                new String[] {
                                    "Test1", null
                                }
                            ));
                            // The table is placed in a plain panel rather than being the scroll
                            // pane's viewport, so its header is not shown automatically.
                            // updateParametersTable adds the header to the panel's NORTH for that
                            // reason.
                            panelTable.add(tableParameters, BorderLayout.CENTER);
                        }
                        scrollPane.setViewportView(panelTable);
                    }
                    panelCustomParameters.add(scrollPane, CC.xywh(1, 3, 2, 1));
                }
                contentPanel.add(panelCustomParameters, CC.xywh(1, 1, 7, 1));

                //======== panelPasswordList ========
                {
                    panelPasswordList.setBorder(new TitledBorder(bundle.getString("ConfigurationExecutionDialog.panelPasswordList.border")));
                    panelPasswordList.setLayout(new FormLayout(
                        "${growing-button}, $lcgap, default",
                        "default, $lgap, default"));

                    //======== panelButtons2 ========
                    {
                        // Five columns, 20dlu, gap, 20dlu, gap and default, so the three buttons
                        // go in columns 1, 3 and 5.
                        panelButtons2.setLayout(new FormLayout(
                            "2*(20dlu, $lcgap), default",
                            "default"));

                        //---- buttonAdd2 ----
                        buttonAdd2.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                        buttonAdd2.addActionListener(e -> buttonAdd2ActionPerformed(e));
                        panelButtons2.add(buttonAdd2, CC.xy(1, 1));

                        //---- buttonRemove2 ----
                        buttonRemove2.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                        buttonRemove2.addActionListener(e -> buttonRemove2ActionPerformed(e));
                        panelButtons2.add(buttonRemove2, CC.xy(3, 1));

                        //---- buttonLoadTsv2 ----
                        buttonLoadTsv2.setText(bundle.getString("ConfigurationExecutionDialog.buttonLoadTsv2.text"));
                        buttonLoadTsv2.addActionListener(e -> buttonLoadTsv2ActionPerformed(e));
                        panelButtons2.add(buttonLoadTsv2, CC.xy(5, 1));
                    }
                    panelPasswordList.add(panelButtons2, CC.xywh(1, 1, 3, 1));

                    //======== scrollPane2 ========
                    {

                        //======== panelTable2 ========
                        {
                            panelTable2.setBorder(new TitledBorder(""));
                            panelTable2.setForeground(new Color(240, 240, 240));
                            panelTable2.setLayout(new BorderLayout());

                            //---- tablePasswords ----
                            tablePasswords.setModel(new DefaultTableModel(
                                new Object[][] {
                                    {null, null},
                                    {null, null},
                                },
                                new String[] {
                                    "Test1", null
                                }
                            ));
                            // As with the parameters table, the header is added separately by
                            // updatePasswordTable.
                            panelTable2.add(tablePasswords, BorderLayout.CENTER);
                        }
                        scrollPane2.setViewportView(panelTable2);
                    }
                    panelPasswordList.add(scrollPane2, CC.xywh(1, 3, 3, 1));
                }
                contentPanel.add(panelPasswordList, CC.xywh(1, 3, 7, 1));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                // The glue column pushes both buttons to the right edge; OK goes in column 2 and
                // Cancel in column 4.
                buttonBar.setLayout(new FormLayout(
                    "$glue, $button, $rgap, $button",
                    "pref"));

                //---- okButton ----
                okButton.setText(bundle.getString("ConfigurationExecutionDialog.okButton.text"));
                okButton.addActionListener(e -> okButtonActionPerformed(e));
                buttonBar.add(okButton, CC.xy(2, 1));

                //---- cancelButton ----
                cancelButton.setText(bundle.getString("ConfigurationExecutionDialog.cancelButton.text"));
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar.add(cancelButton, CC.xy(4, 1));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Sizes and centers the dialog on its owner; the constructor packs and resizes again once
        // the tables are filled.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void confirmCancel() {
        LOGGER.info("User requested cancel of Add Evidence");

        String[] options = new String[]{
                iu.getString("ConfigurationExecutionDialog.Dialog.StopWorkflow"),
                iu.getString("ConfigurationExecutionDialog.Dialog.ReturnToWorkflow")};
        // Returns 0 for the first option (stop), 1 for return, and -1 if the prompt itself is
        // closed.
        int userResponse = JOptionPane.showOptionDialog(this,
                iu.getString("ConfigurationExecutionDialog.Dialog.PromptStopExecution"),
                getTitle(),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);

        LOGGER.info("User response (Stop/Return): " + userResponse);

        // Any answer other than stop, including closing the prompt, keeps the dialog open. Window
        // listeners run before JDialog applies its default close operation, so DO_NOTHING_ON_CLOSE
        // set here keeps the window from hiding on this close.
        if (userResponse == 0) {
            canceled = true;
            dispose();
        } else
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        // If any parameter value is invalid, a single-button error box is shown and the dialog
        // stays open so the values can be fixed.
        if (!operation.areParamValuesValid())
        {
            String[] options = new String[]{ iu.getString("General.Dialogs.Ok") };
            JOptionPane.showOptionDialog(null,
                    iu.getString("ConfigurationExecutionDialog.Dialog.HighlightedValuesInvalid"),
                    getTitle(),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            return;
        }
        // Moves focus off the tables before the dialog goes away; canceled is cleared in case an
        // earlier path had set it.
        okButton.grabFocus();
        canceled = false;
        dispose();
    }

    private void thisWindowClosing(WindowEvent e) {
        confirmCancel();
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        confirmCancel();
    }

    /**
     * Created in initComponents; all of them are null before it runs.
     */
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel panelCustomParameters;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private ParameterJTable tableParameters;
    private JPanel panelPasswordList;
    private JPanel panelButtons2;
    private JButton buttonAdd2;
    private JButton buttonRemove2;
    private JButton buttonLoadTsv2;
    private JScrollPane scrollPane2;
    private JPanel panelTable2;
    private JTable tablePasswords;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
