/*
 * Edits the email notification settings of one NotifyOperation inside the workflow designer. The
 * constructor builds the Swing form, binds the attachments table to the operation's
 * additionalAttachments list, attaches a handler to every text pane and action checkbox, then
 * calls updateUi to copy the operation's values into the controls. Each handler copies the
 * control's value into the matching operation field only when the inherited suspended flag is
 * clear, workflowDesignerForm is set and the value actually differs. After a write it sets
 * modifiedSinceWorkflowSaved and asks the designer to refresh the operation list. updateEnabled
 * ties the enabled state of the email inputs to operation.email.
 */
package com.selmevik.workflow.ui.operations.notify;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.NotifyOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class NotifyPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotifyPanel.class);

    /**
     * Supplies only the attachment column title, from the WorkflowText bundle; initComponents
     * reads every other label from the separate WorkflowUiText bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited; handlers assign its public fields directly, so each accepted
     * edit is visible to the rest of the designer at once.
     */
    private NotifyOperation operation;

    /**
     * Table model over operation.additionalAttachments; the add and remove buttons change rows
     * through it rather than through the JTable.
     */
    private CustomTableModel attachmentsTableModel;
    /**
     * Holds a single header, so the attachments table shows one column.
     */
    private List<String> columnsNames;
    /**
     * Invoked by the table model on changes, so edits to attachment rows mark the operation dirty
     * just like edits to the text panes.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    public NotifyPanel(NotifyOperation operation) {
        this.operation = operation;

        // Must run first: every widget field used below is null until initComponents creates it.
        initComponents();

        tableAttachments.setRowSelectionAllowed(true);

        columnsNames = new ArrayList<String>();
        columnsNames.add(iu.getString("General.AttachmentNameColumn"));

        // Unlike the field handlers, this callback does not test suspended or the value before
        // marking the operation modified and refreshing the list.
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        // Replaces the two-row model that initComponents installed, so the table shows the
        // operation's attachments from now on.
        attachmentsTableModel = new CustomTableModel(columnsNames, operation.additionalAttachments, tableChangedCallback);
        tableAttachments.setModel(attachmentsTableModel);

        // A JTable installs its header only when it is the view of a JScrollPane; here it sits
        // inside panelTable, so the header is placed NORTH by hand.
        panelTable.add(tableAttachments.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableAttachments, BorderLayout.CENTER);

        // Keeps the attachment column at least 50 pixels wide however the panel is resized.
        tableAttachments.getColumnModel().getColumn(0).setMinWidth(50);
        // Every selection change re-evaluates whether the remove button may be enabled.
        tableAttachments.getSelectionModel().addListSelectionListener(e -> tableSelectionUpdated());

        handlesScrolling = true;

        // Each text pane reports edits through JTextComponentChangeListener; the handlers below
        // decide whether an edit reaches the operation.
        JTextComponentChangeListener.addChangeListener(textFieldFrom, (e) -> textFieldFromChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTo, (e) -> textFieldToChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSubject, (e) -> textFieldSubjectChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSmtpEmailServer, (e) -> textFieldSmtpEmailServerChanged());
        JTextComponentChangeListener.addChangeListener(editorPaneEmailMessage, (e) -> textFieldEmailMessageServerChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPort, (e) -> textFieldPortChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, (e) -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, (e) -> textFieldPasswordChanged());

        editorPaneEmailMessage.setMultiline(true);

        // Runs after all listeners are attached; the equality checks in the handlers keep
        // unchanged values from being written back.
        updateUi();
    }

    /**
     * The three-part guard used by every handler: skip while suspended, skip before a designer
     * form is attached, and skip when the text already equals the stored value, so refreshing the
     * view does not mark the workflow modified.
     */
    private void textFieldToChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.emailTo.equals(textFieldTo.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailTo = textFieldTo.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back as the recipient handler, for the sender address.
     */
    private void textFieldFromChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.emailFrom.equals(textFieldFrom.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailFrom = textFieldFrom.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back, for the subject line.
     */
    private void textFieldSubjectChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.emailSubject.equals(textFieldSubject.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailSubject = textFieldSubject.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back, for the SMTP server host text.
     */
    private void textFieldSmtpEmailServerChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.emailSmtpServer.equals(textFieldSmtpEmailServer.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailSmtpServer = textFieldSmtpEmailServer.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back, for the message body pane.
     */
    private void textFieldEmailMessageServerChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.emailMessage.equals(editorPaneEmailMessage.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailMessage = editorPaneEmailMessage.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldPortChanged() {
        // The port is stored as an int, so text that does not parse is ignored and the last valid
        // number stays. Typing 5, 8, 7 stores 5, then 58, then 587; clearing the field or typing
        // 58a leaves the stored value untouched.
        if (!suspended && workflowDesignerForm != null) {
            try {
                int parsedInt = Integer.parseInt(textFieldPort.getText());
                if (operation.emailSmtpPort != parsedInt) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.emailSmtpPort = parsedInt;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            } catch (NumberFormatException e) { }
        }
    }

    @Override
    public void updateUi() {
        checkBoxAuthentication.setSelected(operation.smtpAuthentication);
        textFieldUsername.setText(operation.smtpUsername);
        textFieldPassword.setText(operation.smtpPassword);
        textFieldFrom.setText(operation.emailFrom);
        textFieldTo.setText(operation.emailTo);
        textFieldSubject.setText(operation.emailSubject);
        textFieldSmtpEmailServer.setText(operation.emailSmtpServer);
        textFieldPort.setText(String.valueOf(operation.emailSmtpPort));
        editorPaneEmailMessage.setText(operation.emailMessage);
        checkBoxEmailNotification.setSelected(operation.email);
        checkBoxTLS.setSelected(operation.emailTLS);
        checkBoxEmailMessageIsHtml.setSelected(operation.emailMessageIsHtml);
        checkBoxEmailNotificationAttachWorkflowLog.setSelected(operation.attachWorkflowLog);
        checkBoxEmailNotificationAttachReport.setSelected(operation.attachReport);
        // A fresh TableCellParameterHighlighter renders column 0 on every refresh, so the
        // attachment cells use the same parameter highlighting as the text panes.
        tableAttachments.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableSelectionUpdated();
        updateEnabled();
    }

    /**
     * Nearly every input depends on operation.email alone. Username and password also need
     * smtpAuthentication: with email on and authentication off, both stay disabled while the
     * authentication checkbox itself is enabled.
     */
    private void updateEnabled() {
        editorPaneEmailMessage.setEnabled(operation.email);
        textFieldFrom.setEnabled(operation.email);
        textFieldTo.setEnabled(operation.email);
        textFieldSubject.setEnabled(operation.email);
        textFieldSmtpEmailServer.setEnabled(operation.email);
        textFieldPort.setEnabled(operation.email);
        checkBoxTLS.setEnabled(operation.email);
        checkBoxEmailMessageIsHtml.setEnabled(operation.email);
        checkBoxEmailNotificationAttachWorkflowLog.setEnabled(operation.email);
        checkBoxEmailNotificationAttachReport.setEnabled(operation.email);
        checkBoxAuthentication.setEnabled(operation.email);
        textFieldPassword.setEnabled(operation.email && operation.smtpAuthentication);
        textFieldUsername.setEnabled(operation.email && operation.smtpAuthentication);
        panelList.setEnabled(operation.email);
        buttonAdd.setEnabled(operation.email);
        buttonRemove.setEnabled(operation.email);
        tableAttachments.setEnabled(operation.email);
    }

    /**
     * Master switch; after a change it must call updateEnabled, since the state of nearly every
     * other control derives from operation.email.
     */
    private void checkBoxEmailNotificationActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.email != checkBoxEmailNotification.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.email = checkBoxEmailNotification.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs even when the guard fails, but reads operation.email rather than the checkbox, so
        // the enabled states follow the stored operation.
        updateEnabled();
    }

    /**
     * No updateEnabled call here: no other control's state depends on emailTLS.
     */
    private void checkBoxTLSActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.emailTLS != checkBoxTLS.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailTLS = checkBoxTLS.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Only stores the HTML flag; the message text itself is left as typed.
     */
    private void checkBoxEmailMessageIsHtmlActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.emailMessageIsHtml != checkBoxEmailMessageIsHtml.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.emailMessageIsHtml = checkBoxEmailMessageIsHtml.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Toggles whether the workflow log is attached; no other control depends on it.
     */
    private void checkBoxEmailNotificationAttachWorkflowLogActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.attachWorkflowLog != checkBoxEmailNotificationAttachWorkflowLog.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.attachWorkflowLog = checkBoxEmailNotificationAttachWorkflowLog.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Toggles whether the report is attached; no other control depends on it.
     */
    private void checkBoxEmailNotificationAttachReportActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.attachReport != checkBoxEmailNotificationAttachReport.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.attachReport = checkBoxEmailNotificationAttachReport.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Like the master switch, this needs updateEnabled afterwards, because the username and
     * password panes depend on smtpAuthentication.
     */
    private void checkBoxAuthenticationActionPerformed(ActionEvent e) {
        // modify operation
        if (!suspended && workflowDesignerForm != null && operation.smtpAuthentication != checkBoxAuthentication.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.smtpAuthentication = checkBoxAuthentication.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    /**
     * Same guard and write-back, for the SMTP user name.
     */
    private void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.smtpUsername.equals(textFieldUsername.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.smtpUsername = textFieldUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guard and write-back, for the SMTP password, read as plain text from the pane.
     */
    private void textFieldPasswordChanged() {
        if (!suspended && workflowDesignerForm != null && !(operation.smtpPassword.equals(textFieldPassword.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.smtpPassword = textFieldPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void tableSelectionUpdated() {
        // getSelectedRow returns -1 when no row is selected, so removal is offered only while
        // something is selected.
        buttonRemove.setEnabled(tableAttachments.getSelectedRow() >= 0);

        // Row count changes alter panelTable's preferred size inside the scroll pane; repaint and
        // revalidate redraw and re-lay out the list after an add or remove.
        repaint();
        revalidate();
    }

    /**
     * Appends a row of empty strings through the model, then re-checks the selection so the remove
     * button matches it.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        attachmentsTableModel.appendRow(new String[]{"", ""});

        tableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // Removes every selected row in one call; the button is enabled only while at least one
        // row is selected.
        attachmentsTableModel.removeRows(tableAttachments.getSelectedRows());

        tableSelectionUpdated();
    }

    /**
     * Builds the widgets and the JGoodies FormLayout grids. Listeners wired here call the private
     * handlers above; the constructor then adds the table model, the header and the text
     * listeners.
     */
    private void initComponents() {
        // Every label and checkbox caption comes from this bundle; a missing key makes getString
        // throw during construction.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        checkBoxEmailNotification = new JCheckBox();
        labelFrom = new JLabel();
        textFieldFrom = new JTextPaneWithParameterHighlight();
        labelTo = new JLabel();
        textFieldTo = new JTextPaneWithParameterHighlight();
        labelSubject = new JLabel();
        textFieldSubject = new JTextPaneWithParameterHighlight();
        labelSMTPEmailServer = new JLabel();
        panel1 = new JPanel();
        textFieldSmtpEmailServer = new JTextPaneWithParameterHighlight();
        labelPort = new JLabel();
        textFieldPort = new JTextPaneWithParameterHighlight();
        checkBoxTLS = new JCheckBox();
        panel2 = new JPanel();
        checkBoxAuthentication = new JCheckBox();
        labelUsername = new JLabel();
        textFieldUsername = new JTextPaneWithParameterHighlight();
        labelPassword = new JLabel();
        textFieldPassword = new JTextPaneWithParameterHighlight();
        labelEmailMessage = new JLabel();
        scrollPane2 = new JScrollPane();
        editorPaneEmailMessage = new JTextPaneWithParameterHighlight();
        checkBoxEmailMessageIsHtml = new JCheckBox();
        checkBoxEmailNotificationAttachWorkflowLog = new JCheckBox();
        checkBoxEmailNotificationAttachReport = new JCheckBox();
        panelList = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableAttachments = new JTable();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), [50dlu,pref,200dlu]:grow, $lcgap, default",
            "5*(default, $lgap), default, $ugap, default, $lgap, default:grow, $lgap, default, $ugap, 3*(default, $lgap), default:grow(0.7000000000000001)"));

        //---- checkBoxEmailNotification ----
        checkBoxEmailNotification.setText(bundle.getString("NotifyPanel.checkBoxEmailNotification.text"));
        checkBoxEmailNotification.addActionListener(e -> checkBoxEmailNotificationActionPerformed(e));
        // Main columns expand to 1 default, 2 gap, 3 default, 4 gap, 5 bounded growing field
        // (50dlu to 200dlu), 6 gap, 7 default. Labels go in column 3 and inputs in column 5; this
        // checkbox spans columns 1 to 5.
        add(checkBoxEmailNotification, CC.xywh(1, 1, 5, 1));

        //---- labelFrom ----
        labelFrom.setText(bundle.getString("NotifyPanel.labelFrom.text"));
        // Rows 3, 5, 7 and 9 hold the label and input pairs; the even rows between them are gaps.
        add(labelFrom, CC.xy(3, 3));
        add(textFieldFrom, CC.xy(5, 3));

        //---- labelTo ----
        labelTo.setText(bundle.getString("NotifyPanel.labelTo.text"));
        add(labelTo, CC.xy(3, 5));
        add(textFieldTo, CC.xy(5, 5));

        //---- labelSubject ----
        labelSubject.setText(bundle.getString("NotifyPanel.labelSubject.text"));
        add(labelSubject, CC.xy(3, 7));
        add(textFieldSubject, CC.xy(5, 7));

        //---- labelSMTPEmailServer ----
        labelSMTPEmailServer.setText(bundle.getString("NotifyPanel.labelSMTPEmailServer.text"));
        add(labelSMTPEmailServer, CC.xy(3, 9));

        //======== panel1 ========
        {
            // Server, port and TLS share one row: the server pane grows, the port pane is fixed at
            // 25dlu, and the TLS box takes its default width.
            panel1.setLayout(new FormLayout(
                "default:grow, $ugap, default, $lcgap, 25dlu, $ugap, default",
                "default"));
            panel1.add(textFieldSmtpEmailServer, CC.xy(1, 1));

            //---- labelPort ----
            labelPort.setText(bundle.getString("NotifyPanel.labelPort.text"));
            panel1.add(labelPort, CC.xy(3, 1));
            panel1.add(textFieldPort, CC.xy(5, 1));

            //---- checkBoxTLS ----
            checkBoxTLS.setText(bundle.getString("NotifyPanel.checkBoxTLS.text"));
            checkBoxTLS.addActionListener(e -> checkBoxTLSActionPerformed(e));
            panel1.add(checkBoxTLS, CC.xy(7, 1));
        }
        // Row 9 in column 5, beside the SMTP server label.
        add(panel1, CC.xy(5, 9));

        //======== panel2 ========
        {
            // Username and password panes both grow, splitting the remaining width after the
            // checkbox and the two labels.
            panel2.setLayout(new FormLayout(
                "default, $ugap, default, $lcgap, default:grow, $ugap, default, $lcgap, default:grow",
                "default"));

            //---- checkBoxAuthentication ----
            checkBoxAuthentication.setText(bundle.getString("NotifyPanel.checkBoxAuthentication.text"));
            checkBoxAuthentication.addActionListener(e -> checkBoxAuthenticationActionPerformed(e));
            panel2.add(checkBoxAuthentication, CC.xy(1, 1));

            //---- labelUsername ----
            labelUsername.setText(bundle.getString("NotifyPanel.labelUsername.text"));
            panel2.add(labelUsername, CC.xy(3, 1));
            panel2.add(textFieldUsername, CC.xy(5, 1));

            //---- labelPassword ----
            labelPassword.setText(bundle.getString("NotifyPanel.labelPassword.text"));
            panel2.add(labelPassword, CC.xy(7, 1));
            panel2.add(textFieldPassword, CC.xy(9, 1));
        }
        // Row 11, directly under the server row, with no label in column 3.
        add(panel2, CC.xy(5, 11));

        //---- labelEmailMessage ----
        labelEmailMessage.setText(bundle.getString("NotifyPanel.labelEmailMessage.text"));
        add(labelEmailMessage, CC.xy(3, 13));

        //======== scrollPane2 ========
        {
            scrollPane2.setViewportView(editorPaneEmailMessage);
        }
        // Spans rows 13 to 15; row 15 is the first growing row of the main grid, so the message
        // box absorbs extra height.
        add(scrollPane2, CC.xywh(5, 13, 1, 3));

        //---- checkBoxEmailMessageIsHtml ----
        checkBoxEmailMessageIsHtml.setText(bundle.getString("NotifyPanel.checkBoxEmailMessageIsHtml.text"));
        checkBoxEmailMessageIsHtml.addActionListener(e -> checkBoxEmailMessageIsHtmlActionPerformed(e));
        // Spans columns 5 to 7, so the caption may extend past the bounded input column.
        add(checkBoxEmailMessageIsHtml, CC.xywh(5, 17, 3, 1));

        //---- checkBoxEmailNotificationAttachWorkflowLog ----
        checkBoxEmailNotificationAttachWorkflowLog.setText(bundle.getString("NotifyPanel.checkBoxEmailNotificationAttachWorkflowLog.text"));
        checkBoxEmailNotificationAttachWorkflowLog.addActionListener(e -> checkBoxEmailNotificationAttachWorkflowLogActionPerformed(e));
        // Starts in the label column 3 and spans to 5.
        add(checkBoxEmailNotificationAttachWorkflowLog, CC.xywh(3, 19, 3, 1));

        //---- checkBoxEmailNotificationAttachReport ----
        checkBoxEmailNotificationAttachReport.setText(bundle.getString("NotifyPanel.checkBoxEmailNotificationAttachReport.text"));
        checkBoxEmailNotificationAttachReport.addActionListener(e -> checkBoxEmailNotificationAttachReportActionPerformed(e));
        // Same placement as the log checkbox, two rows lower.
        add(checkBoxEmailNotificationAttachReport, CC.xywh(3, 21, 3, 1));

        //======== panelList ========
        {
            // Titled box that groups the buttons and the attachments table.
            panelList.setBorder(new TitledBorder(bundle.getString("NotifyPanel.panelList.border")));
            panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                // Column spec expands to 20dlu, gap, 20dlu, gap, default: two fixed-width icon
                // button slots.
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                // Both icons are loaded from the classpath at construction time.
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //============ panelTable ============
            {
                // Empty-titled border that frames the table inside the scroll pane.
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                //---- tableAttachments ----
                tableAttachments.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                // Adds the table with this two-row model; the constructor later installs the
                // attachments model and adds the table again in the same CENTER slot.
                panelTable.add(tableAttachments, BorderLayout.CENTER);
            }
            // The scroll pane scrolls panelTable, not the table directly, which is why the
            // constructor places the header itself.
            scrollPane.setViewportView(panelTable);
            panelList.add(scrollPane, CC.xywh(1, 3, 3, 1));
        }
        // Spans rows 23 to 25; row 25 grows with weight 0.7, so the attachments list also takes a
        // share of extra height.
        add(panelList, CC.xywh(3, 23, 3, 3));
    }

    /**
     * Widget fields: each is created in initComponents and read by the constructor, updateUi,
     * updateEnabled and the handlers.
     */
    private javax.swing.JCheckBox checkBoxEmailNotification;
    private javax.swing.JLabel labelFrom;
    private JTextPaneWithParameterHighlight textFieldFrom;
    private javax.swing.JLabel labelTo;
    private JTextPaneWithParameterHighlight textFieldTo;
    private javax.swing.JLabel labelSubject;
    private JTextPaneWithParameterHighlight textFieldSubject;
    private javax.swing.JLabel labelSMTPEmailServer;
    private javax.swing.JPanel panel1;
    private JTextPaneWithParameterHighlight textFieldSmtpEmailServer;
    private javax.swing.JLabel labelPort;
    private JTextPaneWithParameterHighlight textFieldPort;
    private javax.swing.JCheckBox checkBoxTLS;
    private javax.swing.JPanel panel2;
    private javax.swing.JCheckBox checkBoxAuthentication;
    private javax.swing.JLabel labelUsername;
    private JTextPaneWithParameterHighlight textFieldUsername;
    private javax.swing.JLabel labelPassword;
    private JTextPaneWithParameterHighlight textFieldPassword;
    private javax.swing.JLabel labelEmailMessage;
    private javax.swing.JScrollPane scrollPane2;
    private JTextPaneWithParameterHighlight editorPaneEmailMessage;
    private javax.swing.JCheckBox checkBoxEmailMessageIsHtml;
    private javax.swing.JCheckBox checkBoxEmailNotificationAttachWorkflowLog;
    private javax.swing.JCheckBox checkBoxEmailNotificationAttachReport;
    private javax.swing.JPanel panelList;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JButton buttonAdd;
    private javax.swing.JButton buttonRemove;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel panelTable;
    private javax.swing.JTable tableAttachments;
}
