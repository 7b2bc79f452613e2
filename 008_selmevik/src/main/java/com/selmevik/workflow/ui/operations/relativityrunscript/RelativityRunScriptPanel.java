/*
 * Swing editor panel that shows one script operation's settings and writes each user edit straight
 * back into that operation object. The constructor builds the designer layout, swaps the
 * placeholder table model for one backed by the operation's parameter list, fills the two combo
 * boxes and then calls updateUi, which copies the operation's values into the controls. Each
 * control handler compares the control with the matching operation field. Only on a difference,
 * and only when the panel is not suspended and a designer form is set, does it store the value,
 * flag the operation as modified and ask the form to refresh its operation list. Parameter rows
 * can be added, removed or loaded from a two-column file, and the table model's change callback
 * rebuilds the operation's parameter list from the table.
 */
package com.selmevik.workflow.ui.operations.relativityrunscript;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.RelativityRunScriptOperation;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.ui.general.UrlUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class RelativityRunScriptPanel extends OperationEditorPanel {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunScriptPanel.class);

  /**
   * Supplies the dialog titles, file-format names and column headings from the WorkflowText set;
   * the designer-built labels read a separate ResourceBundle in initComponents.
   */
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

  private RelativityRunScriptOperation operation;
  /**
   * Read once in the constructor, so the edition notice shown by updateUi reflects the licence
   * state at the time the panel was built.
   */
  private boolean advancedReviewLicensed = false;

  public RelativityRunScriptPanel(RelativityRunScriptOperation operation) {
    this.operation = operation;
    initComponents();
    // Replaces the two-row placeholder model that initComponents installs with a model over
    // operation.parameterValues, so the table shows the stored parameters.
    setTableParameterIdentifierToValueModel();
    // The table sits inside panelTable rather than directly in the scroll pane's viewport, so its
    // header has to be placed by hand above it; re-adding the table keeps it in the CENTER slot
    // beneath that header.
    panelTable.add(tableParameterValues.getTableHeader(), BorderLayout.NORTH);
    panelTable.add(tableParameterValues, BorderLayout.CENTER);
    tableParameterValues.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
    // Standard JTable client property: when focus leaves the table an open cell edit is stopped,
    // so a typed value reaches the model without pressing Enter.
    tableParameterValues.putClientProperty("terminateEditOnFocusLost", true);

    JTextComponentChangeListener.addChangeListener(textFieldScriptIdentifier, e -> textFieldScriptIdentifierChanged());
    JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());

    // Items are added after initComponents has attached the action listeners; adding the first
    // item to an empty combo box selects it and fires an action event, so the handler can run here
    // and relies on its guard conditions.
    comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME);
    comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.ARTIFACT_ID);
    comboBoxScriptIdentifierType.addItem(RelativityIdentifierType.NAME_REGEX);

    comboBoxExportType.addItem(RelativityScriptExportType.CSV);
    comboBoxExportType.addItem(RelativityScriptExportType.HTML);
    comboBoxExportType.addItem(RelativityScriptExportType.PDF);
    comboBoxExportType.addItem(RelativityScriptExportType.XLS);
    comboBoxExportType.addItem(RelativityScriptExportType.XLSX);
    comboBoxExportType.addItem(RelativityScriptExportType.RTF);

    advancedReviewLicensed = operation.getModuleLicensed(ModuleType.REVIEW_ADVANCED);

    // Pushes the operation's stored values into the freshly filled controls, overriding the
    // first-item selection made above.
    updateUi();
  }

  void textFieldScriptIdentifierChanged() {
    // Comparing with the stored value first means a programmatic setText that already matches
    // operation.scriptIdentifier marks nothing as modified. operation.scriptIdentifier must not be
    // null, since equals is called on it.
    if (!suspended && workflowDesignerForm != null && !operation.scriptIdentifier.equals(textFieldScriptIdentifier.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.scriptIdentifier = textFieldScriptIdentifier.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }

  void textFieldExportLocationChanged() {
    // Same pattern as the identifier field: only a real difference from operation.exportPath,
    // which must be non-null, is written back and flags the workflow as changed.
    if (!suspended && workflowDesignerForm != null && !operation.exportPath.equals(textFieldExportLocation.getText())) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportPath = textFieldExportLocation.getText();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }

  private void comboBoxScriptIdentifierTypeActionPerformed(ActionEvent e) {
    // The != test compares enum constants by identity, which suffices for enums; selecting the
    // already stored type, as updateUi does, leaves the operation untouched.
    if (!suspended && workflowDesignerForm != null && operation.scriptIdentifierType != comboBoxScriptIdentifierType.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.scriptIdentifierType = (RelativityIdentifierType) comboBoxScriptIdentifierType.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }

  private void comboBoxExportTypeActionPerformed(ActionEvent e) {
    // Mirrors the identifier-type handler for the export format; the cast holds because only
    // RelativityScriptExportType constants are added to this combo box.
    if (!suspended && workflowDesignerForm != null && operation.exportType != comboBoxExportType.getSelectedItem()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.exportType = (RelativityScriptExportType) comboBoxExportType.getSelectedItem();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }

  @Override
  public void updateUi() {
    // setSelectedItem fires the combo boxes' action handlers, but each handler then finds the
    // value already equal to the operation's and changes nothing, so refreshing does not mark the
    // workflow modified.
    comboBoxScriptIdentifierType.setSelectedItem(operation.scriptIdentifierType);
    textFieldScriptIdentifier.setText(operation.scriptIdentifier);
    comboBoxExportType.setSelectedItem(operation.exportType);
    textFieldExportLocation.setText(operation.exportPath);
    // The edition notice and its button appear only when the advanced review module is not
    // licensed.
    panelLicenseEditionInfo.setVisible(!advancedReviewLicensed);
    checkBoxRunScriptInWorkspace.setSelected(operation.runScriptInWorkspace);

    // Renderers are set on every refresh because replacing the table model makes JTable rebuild
    // its columns (autoCreateColumnsFromModel defaults to true), which drops renderers set on the
    // old columns.
    tableParameterValues.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    tableParameterValues.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
    tableSelectionUpdated();
  }

  private void tableSelectionUpdated() {
    // getSelectedRow is -1 when no row is selected, which disables Remove.
    buttonRemove.setEnabled(tableParameterValues.getSelectedRow() >= 0);
    repaint();
    revalidate();
  }

  private void tableChangedCallback() {
    // The cast holds only after setTableParameterIdentifierToValueModel has run; before that the
    // table carries the placeholder DefaultTableModel.
    CustomTableModel tableModel = (CustomTableModel) tableParameterValues.getModel();
    List<Object[]> inputSettings = new ArrayList<>();
    // Copies each row's first two cells into a fresh pair, e.g. rows (a, 1) and (b, 2) become the
    // list [[a, 1], [b, 2]]; an empty table yields an empty list.
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      inputSettings.add(new Object[]{
          tableModel.getValueAt(i, 0),
          tableModel.getValueAt(i, 1)
      });
    }
    // Replaces the operation's list outright rather than editing it in place. This path has no
    // suspended or null-form check, so workflowDesignerForm must be set whenever the model invokes
    // it.
    operation.parameterValues = inputSettings;
    operation.modifiedSinceWorkflowSaved = true;
    workflowDesignerForm.updateOperationListView(operation);
    tableParameterValues.repaint();
  }

  /**
   * Appends a row of two empty strings for the user to fill in, then refreshes the Remove button
   * state.
   */
  private void buttonAddActionPerformed() {
    ((CustomTableModel) tableParameterValues.getModel()).appendRow(new String[]{"", ""});
    tableSelectionUpdated();
  }

  private void buttonRemoveActionPerformed() {
    // These are view indices; the panel installs no row sorter, so they match the model rows
    // passed to removeRows.
    int[] selectedRows = tableParameterValues.getSelectedRows();
    ((CustomTableModel) tableParameterValues.getModel()).removeRows(selectedRows);
    tableSelectionUpdated();
  }

  private void buttonLoadTsvActionPerformed() {
    CustomJFileChooser jFileChooser = new CustomJFileChooser();
    jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Each setFileFilter call replaces the current filter, so the last one, CSV, is the filter in
    // effect when the dialog opens.
    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"),"tsv"));
    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
    jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
    jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
    
    if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
      File f = jFileChooser.getSelectedFile();
      // Remembers the chosen file's folder in the main UI so the next open dialog starts there.
      workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
      LOGGER.info("Selected " + f.getAbsoluteFile());
      try {
        // Loading installs the new model first; tableChangedCallback then reads those rows back
        // into the operation, flags it modified and refreshes the operation list. If reading the
        // file throws, nothing has been assigned yet, so the operation and table keep their
        // previous contents.
        loadParametersToPropertiesFromFile(f);
        tableChangedCallback();
        tableSelectionUpdated();
      } catch (IOException e1) {
        LOGGER.error("Cannot load group settings from file", e1);
      }
    }
    repaint();
    revalidate();
  }

  private void loadParametersToPropertiesFromFile(File f) throws IOException {
    List<Object[]> lines = FileUtils.loadTwoColumnDetectFormat(f, "input", "id", "value");

    // remove header; an empty file gives an empty list
    if (!lines.isEmpty()) {
      // Example: a file with a header row and two data rows yields three entries from the loader
      // and two after this removal.
      lines.remove(0);
    }
    
    // The list is stored directly and then wrapped by the new model below, so the table and the
    // operation start from the same rows.
    operation.parameterValues = lines;

    setTableParameterIdentifierToValueModel();
    // The new model makes the table rebuild its columns, so the highlight renderers must be
    // reapplied here as in updateUi.
    tableParameterValues.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
    tableParameterValues.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
  }

  private void setTableParameterIdentifierToValueModel() {
    List<String> columnNames = new ArrayList<>();
    columnNames.add(iu.getString("RelativityScriptOperation.Column.InputId"));
    columnNames.add(iu.getString("RelativityScriptOperation.Column.Value"));
    // Each call builds a new model with localized column headings over the operation's current
    // list and gives it tableChangedCallback as its change hook.
    CustomTableModel parametersToPropertiesTableModel = new CustomTableModel(columnNames, operation.parameterValues, this::tableChangedCallback);
    tableParameterValues.setModel(parametersToPropertiesTableModel);
  }

  private void buttonLicenseEditionsActionPerformed(ActionEvent e) {
    // Opens the editions page in the browser; wired to the warning button that is visible only
    // while the advanced module is unlicensed.
    UrlUtils.showUrl("https://vendor.example/editions");
  }

  private void checkBoxRunScriptInWorkspaceActionPerformed(ActionEvent e) {
    // Only a value differing from operation.runScriptInWorkspace is stored and marks the workflow
    // as modified.
    if (!suspended && workflowDesignerForm != null && operation.runScriptInWorkspace != checkBoxRunScriptInWorkspace.isSelected()) {
      operation.modifiedSinceWorkflowSaved = true;
      operation.runScriptInWorkspace = checkBoxRunScriptInWorkspace.isSelected();
      workflowDesignerForm.updateOperationListView(operation);
    }
  }

  private void initComponents() {
    // Texts for the designer-built components come from this bundle, separate from the
    // WorkflowText set used through iu.
    ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    panelLicenseEditionInfo = new JPanel();
    labelPremiumLicenseInfo = new JLabel();
    buttonLicenseEditions = new JButton();
    label5 = new JLabel();
    comboBoxScriptIdentifierType = new JComboBox<>();
    textFieldScriptIdentifier = new JTextPaneWithParameterHighlight();
    checkBoxRunScriptInWorkspace = new JCheckBox();
    var panelList = new JPanel();
    var panelButtons = new JPanel();
    var buttonAdd = new JButton();
    buttonRemove = new JButton();
    var buttonLoadTsv = new JButton();
    var scrollPane = new JScrollPane();
    panelTable = new JPanel();
    tableParameterValues = new JTable();
    label6 = new JLabel();
    comboBoxExportType = new JComboBox<>();
    textFieldExportLocation = new JTextPaneWithParameterHighlight();
    panel2 = new JPanel();
    label3 = new JLabel();
    label4 = new JTextFieldAutoSelectAndCopy();

    //======== this ========
    setLayout(new FormLayout(
        "2*(default, $lcgap), default:grow, $lcgap, default",
        "4*(default, $lgap), default, 18dlu, 2*(default, $lgap), default"));

    //======== panelLicenseEditionInfo ========
    {
      panelLicenseEditionInfo.setLayout(new FormLayout(
          "default, $lcgap, 20dlu",
          "default"));

      //---- labelPremiumLicenseInfo ----
      labelPremiumLicenseInfo.setText(bundle.getString("RelativityScriptPanel.labelPremiumLicenseInfo.text"));
      panelLicenseEditionInfo.add(labelPremiumLicenseInfo, CC.xy(1, 1));

      //---- buttonLicenseEditions ----
      buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
      buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
      panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
    }
    // Spans all seven columns across the top; updateUi hides it when the advanced module is
    // licensed.
    add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

    //---- label5 ----
    label5.setText(bundle.getString("RelativityScriptPanel.label5.text"));
    add(label5, CC.xy(1, 3));

    //---- comboBoxScriptIdentifierType ----
    comboBoxScriptIdentifierType.addActionListener(e -> comboBoxScriptIdentifierTypeActionPerformed(e));
    add(comboBoxScriptIdentifierType, CC.xy(3, 3));
    // The identifier field spans columns 5 to 7, so it takes the growing column's width.
    add(textFieldScriptIdentifier, CC.xywh(5, 3, 3, 1));

    //---- checkBoxRunScriptInWorkspace ----
    checkBoxRunScriptInWorkspace.setText(bundle.getString("RelativityScriptPanel.checkBoxRunScriptInWorkspace.text"));
    checkBoxRunScriptInWorkspace.addActionListener(e -> checkBoxRunScriptInWorkspaceActionPerformed(e));
    add(checkBoxRunScriptInWorkspace, CC.xywh(1, 5, 7, 1));

    //======== panelList ========
    {
      panelList.setBorder(new TitledBorder(bundle.getString("RelativityScriptPanel.panelList.border")));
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
        buttonLoadTsv.setText(bundle.getString("RelativityScriptPanel.buttonLoadTsv.text"));
        buttonLoadTsv.addActionListener(e -> buttonLoadTsvActionPerformed());
        panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
      }
      panelList.add(panelButtons, CC.xy(1, 1));

      //======== panelTable ========
      {
        panelTable.setBorder(new TitledBorder(""));
        panelTable.setForeground(new Color(240, 240, 240));
        panelTable.setLayout(new BorderLayout());

        //---- tableParameterValues ----
        tableParameterValues.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null},
                {null, null},
            },
            new String[] {
                null, null
            }
        ));
        // The two null rows are only a placeholder; the constructor replaces this model right
        // after initComponents returns.
        panelTable.add(tableParameterValues, BorderLayout.CENTER);
      }
      // The scroll pane views panelTable, not the table itself, which is why the constructor has
      // to place the header explicitly.
      scrollPane.setViewportView(panelTable);
      panelList.add(scrollPane, CC.xy(1, 3));
    }
    // Row 7 holds the parameter list; row 9 below holds the export format and location.
    add(panelList, CC.xywh(1, 7, 7, 1));

    //---- label6 ----
    label6.setText(bundle.getString("RelativityScriptPanel.label6.text"));
    add(label6, CC.xy(1, 9));

    //---- comboBoxExportType ----
    comboBoxExportType.addActionListener(e -> comboBoxExportTypeActionPerformed(e));
    add(comboBoxExportType, CC.xy(3, 9));
    add(textFieldExportLocation, CC.xywh(5, 9, 3, 1));

    //======== panel2 ========
    {
      panel2.setLayout(new FormLayout(
          "default, $lcgap, default",
          "default"));

      //---- label3 ----
      label3.setText(bundle.getString("RelativityScriptPanel.label3.text"));
      panel2.add(label3, CC.xy(1, 1));

      //---- label4 ----
      label4.setText(bundle.getString("RelativityScriptPanel.label4.text"));
      // A non-editable, borderless text component in bold, so it reads like a label while its text
      // can still be selected.
      label4.setFont(new Font("Segoe UI", Font.BOLD, 12));
      label4.setEditable(false);
      label4.setBorder(null);
      panel2.add(label4, CC.xy(3, 1));
    }
    // Bottom panel in row 11, below the 18dlu spacer row.
    add(panel2, CC.xywh(1, 11, 7, 1));
    // JFormDesigner - End of component initialization  //GEN-END:initComponents
  }

  // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
  private JPanel panelLicenseEditionInfo;
  private JLabel labelPremiumLicenseInfo;
  private JButton buttonLicenseEditions;
  private JLabel label5;
  /**
   * Raw JComboBox; the handler casts the selected item to RelativityIdentifierType, which holds
   * because only those constants are added.
   */
  private JComboBox comboBoxScriptIdentifierType;
  private JTextPaneWithParameterHighlight textFieldScriptIdentifier;
  private JCheckBox checkBoxRunScriptInWorkspace;
  private JButton buttonRemove;
  private JPanel panelTable;
  /**
   * Its model is replaced on each file load, so code that needs the model must fetch it again
   * through getModel rather than keep an old reference.
   */
  private JTable tableParameterValues;
  private JLabel label6;
  private JComboBox comboBoxExportType;
  private JTextPaneWithParameterHighlight textFieldExportLocation;
  private JPanel panel2;
  private JLabel label3;
  private JTextFieldAutoSelectAndCopy label4;
  // JFormDesigner - End of variables declaration  //GEN-END:variables
}
