/*
 * Builds a settings window whose controls are filled once from the Options singleton in the
 * constructor and then write each change straight back to Options from their listeners, with no
 * separate save step. Email notification settings, the update and diagnostic choices, the workflow
 * file format and the UI mode map to Options keys or setters, and the SMTP password is decrypted
 * on load and encrypted again on every edit. User-defined placeholders are a list of name/value
 * rows shared by the table model, a cell editor and the value-column renderer. The table model is
 * given a callback that normalizes names, blanks values of rows that stop being protected, and
 * persists the list. A set of protected row indices is rebuilt after row changes because
 * normalization compares against it, and initComponents must create and wire all components before
 * the constructor loads values into them.
 */
package com.selmevik.workflow.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.ui.UiMode;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.automate.utils.workflow.WorkflowFileFormat;
import com.selmevik.workflow.core.utils.general.ParametersCellEditor;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.utils.AutoCommitIntegerJSpinner;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldWithPopupMenu;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;
import com.selmevik.workflow.ui.utils.LocalizedToStringListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Options dialog window.
 *
 */
class OptionsForm extends JFrame {

    /**
     * Logger shared by the form and its inner action class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OptionsForm.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private final int defaultAutoUpdate = 0;
    private final int defaultTelemetry = 0;


    private boolean initializing = true;

    /**
     * Order matters here: initComponents must run first because every component field used below
     * is created there, mainUi and protectedParametersIds must be set before the first combo
     * selection and before setPlaceholders, and the text change listeners are attached only after
     * the fields are filled so that loading does not write the same values back.
     */
    OptionsForm(MainUi mainUi) {
        initComponents();
        // Assigned before the combo boxes are filled because setSelectedItem notifies the action
        // listeners wired in initComponents, and the diagnostic-level handler reads mainUi.
        this.mainUi = mainUi;
        protectedParametersIds = new HashSet<>();

        Options options = Options.getInstance();
        // The models are installed after the listeners already exist, so each setSelectedItem
        // below runs its handler, which stores the same selection back into Options.
        comboBoxDeployUpdates.setModel(new DefaultComboBoxModel<>(Options.AutoUpdate.values()));
        comboBoxDeployUpdates.setSelectedItem(options.getAutoUpdate());
        comboBoxDiagnosticLevel.setModel(new DefaultComboBoxModel<>(DiagnosticLevel.values()));
        comboBoxDiagnosticLevel.setRenderer(new LocalizedToStringListCellRenderer<>());
        // The diagnostic handler can change this selection: a stored NONE while the licence is not
        // offline is turned into REQUIRED and saved that way as soon as the form is built.
        comboBoxDiagnosticLevel.setSelectedItem(options.getDiagnosticLevel());
        comboBoxWorkflowFileFormat.setModel(new DefaultComboBoxModel<>(WorkflowFileFormat.values()));
        comboBoxWorkflowFileFormat.setSelectedItem(options.getWorkflowFileFormat());
        comboBoxUiMode.setModel(new DefaultComboBoxModel<>(UiMode.values()));
        // Selecting the stored mode makes the UI-mode handler see no change, so no dialog appears
        // when the form opens.
        comboBoxUiMode.setSelectedItem(options.getUiMode());

        // setSelected on a checkbox does not fire action events, so these loads never reach the
        // ActionPerformed handlers and nothing is written back; each flag defaults to false when
        // nothing is stored.
        checkBoxWorkflowStart.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowStart", false));
        checkBoxWorkflowFinish.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinish", false));
        checkBoxWorkflowFinishWarnings.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false));
        checkBoxWorkflowFinishErrors.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false));
        checkBoxWorkflowFinishSoftErrors.setSelected(options.getBoolOption("Email", "NotifyOnWorkflowFinishWithSoftErrors", false));
        checkBoxOperationComplete.setSelected(options.getBoolOption("Email", "NotifyOnOperationComplete", false));
        checkBoxOperationWarning.setSelected(options.getBoolOption("Email", "NotifyOnOperationWarning", false));
        checkBoxOperationSoftError.setSelected(options.getBoolOption("Email", "NotifyOnOperationSoftError", false));

        textFieldFrom.setText(options.getTextOption("Email", "From", ""));
        textFieldTo.setText(options.getTextOption("Email", "To", ""));
        textFieldSubject.setText(options.getTextOption("Email", "Subject", ""));
        textFieldSmtpEmailServer.setText(options.getTextOption("Email", "SMTPServerName", ""));
        // The port defaults to 25 when none is stored; the integer is shown as text and parsed
        // back on each edit.
        textFieldPort.setText(options.getIntOption("Email", "SMTPServerPort", 25).toString());
        checkBoxTLS.setSelected(options.getBoolOption("Email", "SMTPServerTLS", true));
        editorPaneEmailMessage.setText(options.getTextOption("Email", "MessageText", ""));
        checkBoxEmailMessageIsHtml.setSelected(options.getBoolOption("Email", "MessageIsHtml", true));
        // The key AttackWorkflowLog is read here and written by its handler, so the two spellings
        // must stay identical.
        checkBoxEmailNotificationAttachWorkflowLog.setSelected(options.getBoolOption("Email", "AttackWorkflowLog", false));
        checkBoxEmailNotificationAttachReport.setSelected(options.getBoolOption("Email", "AttachLastReport", false));
        // The spinner's change listener from initComponents is already attached, so this setValue
        // also stores the value back under BufferEmailsMinutes; the default when nothing is stored
        // is 1.
        spinnerBufferEmailsMinutes.setValue(options.getIntOption("Email", "BufferEmailsMinutes", 1));
        checkBoxAuthentication.setSelected(options.getBoolOption("Email", "SMTPAuthentication", false));
        textFieldUsername.setText(options.getTextOption("Email", "SMTPUsername", ""));
        // Only the key's id is shown, in a read-only field; the secret leaves the form only
        // through the copy button.
        textFieldKeyId.setText(options.getKey().getId());
        String password = "";
        try {
            password = options.getTextOption("Email", "SMTPPassword", "");
            // The stored value is ciphertext: an empty stored value skips decryption, and a null
            // result from decrypt shows as an empty field.
            if (password.length() > 0) {
                password = Encryptor.getUserInstance().decrypt(password);
                if (password == null) {
                    password = "";
                }
            }
        } catch (IOException e) {
            // A decryption failure is only logged, and the form still opens.
            LOGGER.warn("Cannot decrypt SMTPPassword", e);
        }
        textFieldPassword.setText(password);
        // Sets the enabled state of the email fields, including the nested authentication fields,
        // from the stored email state.
        updateEmailsEnabled();

        // Listeners are added only after the initial setText calls above, so filling the fields
        // does not trigger writes to Options.
        JTextComponentChangeListener.addChangeListener(editorPaneEmailMessage, e -> textFieldEmailMessageServerChanged());
        JTextComponentChangeListener.addChangeListener(textFieldFrom, e -> textFieldFromChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTo, e -> textFieldToChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSubject, e -> textFieldSubjectChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSmtpEmailServer, e -> textFieldSmtpEmailServerChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPort, e -> textFieldPortChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
        spinnerBufferEmailsMinutes.addValueChangeListener(e -> spinnerBufferEmailsMinutesStateChanged(e));


        tablePlaceholders.setRowSelectionAllowed(true);
        // Header texts for the two columns, name first and value second, matching the [name,
        // value] order of each row array.
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.ParameterNameColumn"));
        columnsNames.add(iu.getString("General.ValueColumn"));

        // Handed to each CustomTableModel built in setPlaceholders; it normalizes before
        // persisting, so names reach Options already normalized and values of rows renamed away
        // from protected names are already blanked.
        tableChangedCallback = () -> {
            normalizePlaceholders();
            persistPlaceholders();
        };

        // Each stored String[] pair is copied into an Object[] row because the table model works
        // on Object[] rows; only the first two entries of each pair are taken.
        List<Object[]> defaultPlaceholders = new ArrayList<>();
        List<String[]> optionsPlaceholders = options.getParameters();
        for (String[] p : optionsPlaceholders) {
            defaultPlaceholders.add(new Object[]{p[0], p[1]});
        }
        // persist set to true writes the normalized rows back at once, so names that normalization
        // changed are saved as soon as the form is built.
        setPlaceholders(defaultPlaceholders, true);

        // The table sits inside panelTable instead of being the scroll pane's viewport view, so
        // JTable does not install its header itself and it is added here by hand above the rows.
        panelTable.add(tablePlaceholders.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tablePlaceholders, BorderLayout.CENTER);

        tablePlaceholders.getColumnModel().getColumn(0).setMinWidth(50);
        tablePlaceholders.getColumnModel().getColumn(0).setMinWidth(50);
        tablePlaceholders.getColumnModel().getColumn(1).setPreferredWidth(500);
        tablePlaceholders.getSelectionModel().addListSelectionListener(event -> {
            tableSelectionUpdated();
        });
        // The editor gets the list object that setPlaceholders just stored; updatePlaceholders
        // later refills that same list instead of replacing it, so the editor keeps seeing the
        // current rows.
        tablePlaceholders.getColumnModel().getColumn(1).setCellEditor(new ParametersCellEditor(placeholders));
        tablePlaceholders.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The base renderer is used only for its selection-aware colors; passing column 0
                // gives the value cell the same colors a name cell in that row would have.
                Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, 0);
                final JTextField c;
                // Rows whose name is protected or masked are drawn as a password field, so the
                // value shows as echo characters; other rows get a plain text field, both without
                // a border and with a new component built on every call.
                if (isParamProtectedOrMasked(row)) {
                    c = new JPasswordField();
                } else {
                    c = new JTextField();
                }
                c.setText(value.toString());
                c.setBackground(original.getBackground());
                c.setForeground(original.getForeground());
                c.setBorder(null);
                return c;
            }
        });
        // Swing's terminateEditOnFocusLost client property stops a cell edit when the table loses
        // focus, so a value typed just before clicking elsewhere still reaches the model.
        tablePlaceholders.putClientProperty("terminateEditOnFocusLost", true);

        // The hyperlink runs OpenPrivacyPolicy when clicked and fills the single cell of
        // panelPrivacyPolicy; its text here replaces the name the action sets.
        JXHyperlink jxHyperlink = new JXHyperlink(new OpenPrivacyPolicy());
        jxHyperlink.setText(iu.getString("General.PrivacyPolicy"));
        panelPrivacyPolicy.add(jxHyperlink, CC.xy(1, 1));
    }

    /**
     * Rebuilds protectedParametersIds from scratch: for each row it builds a throwaway
     * StaticParameter from the row name with an empty value and records the row index when that
     * parameter reports isProtected. The indices are positions in placeholders, so the set is only
     * valid until rows are added, removed or reordered.
     */
    private void trackProtectedParameters() {
        protectedParametersIds.clear();
        for (int i = 0; i < placeholders.size(); ++i) {
            String placeholderName = (String) placeholders.get(i)[0];
            Parameter dummyParameter = new StaticParameter(placeholderName, "");
            if (dummyParameter.isProtected()) {
                protectedParametersIds.add(i);
            }
        }
    }

    /**
     * Normalizes every row name in place and returns whether any name changed. Before renaming, a
     * row whose index was protected at the last tracking pass but whose normalized name is no
     * longer protected gets an empty value, so renaming a protected parameter to an ordinary one
     * does not reveal its old value. Example: index 2 recorded as protected and renamed to an
     * unprotected name ends with an empty value. Callers that clear the set first skip this
     * blanking, and the set is rebuilt from the new names at the end.
     */
    private boolean normalizePlaceholders() {
        boolean change = false;
        // A null list is replaced with an empty one so the loop and later callers never meet null.
        if (placeholders == null) {
            placeholders = new ArrayList<>();
        }
        for (int i = 0; i < placeholders.size(); ++i) {
            String placeholderName = (String) placeholders.get(i)[0];
            String normalizedPlaceholderName = FormattingUtils.normalizeParameterName(placeholderName);
            Parameter dummyParameter = new StaticParameter(normalizedPlaceholderName, "");
            if ((!dummyParameter.isProtected()) && (protectedParametersIds.contains(i))) {
                placeholders.get(i)[1] = "";
            }
            if (!normalizedPlaceholderName.equals(placeholderName)) {
                change = true;
                placeholders.get(i)[0] = normalizedPlaceholderName;
            }
        }
        trackProtectedParameters();
        return change;
    }

    /**
     * Reads the email-enabled state from Options rather than from the checkboxes, so it must run
     * after the triggering flag has been stored. It toggles the address, server, message,
     * attachment, buffer and authentication controls, but not the notify checkboxes, which stay
     * enabled, and then passes the username and password fields on to updateAuthenticationEnabled.
     */
    private void updateEmailsEnabled() {
        boolean emailsEnabled = Options.getInstance().getIsEmailEnabled();
        textFieldFrom.setEnabled(emailsEnabled);
        textFieldTo.setEnabled(emailsEnabled);
        textFieldSubject.setEnabled(emailsEnabled);
        textFieldSmtpEmailServer.setEnabled(emailsEnabled);
        textFieldPort.setEnabled(emailsEnabled);
        checkBoxTLS.setEnabled(emailsEnabled);
        editorPaneEmailMessage.setEnabled(emailsEnabled);
        checkBoxEmailMessageIsHtml.setEnabled(emailsEnabled);
        checkBoxEmailNotificationAttachWorkflowLog.setEnabled(emailsEnabled);
        checkBoxEmailNotificationAttachReport.setEnabled(emailsEnabled);
        spinnerBufferEmailsMinutes.setEnabled(emailsEnabled);
        labelBufferEmailsMinutes.setEnabled(emailsEnabled);
        checkBoxAuthentication.setEnabled(emailsEnabled);
        updateAuthenticationEnabled();
    }

    /**
     * Username and password are editable only when both conditions hold; for example, with
     * authentication ticked but email disabled, both fields stay disabled.
     */
    private void updateAuthenticationEnabled() {
        boolean emailsAndAuthenticationEnabled = Options.getInstance().getIsEmailEnabled() && checkBoxAuthentication.isSelected();
        textFieldPassword.setEnabled(emailsAndAuthenticationEnabled);
        textFieldUsername.setEnabled(emailsAndAuthenticationEnabled);
    }

    /**
     * The same throwaway-StaticParameter check as in trackProtectedParameters, but it also counts
     * masked names; the renderer calls it for each drawn row, so row must be a valid index into
     * placeholders.
     */
    private boolean isParamProtectedOrMasked(int row) {
        String paramName = (String) placeholders.get(row)[0];
        Parameter dummyParameter = new StaticParameter(paramName, "");
        return dummyParameter.isProtected() || dummyParameter.isMasked();
    }

    private void tableSelectionUpdated() {
        // getSelectedRow returns -1 when no row is selected, which keeps the remove button
        // disabled until a row is selected.
        buttonRemove.setEnabled(tablePlaceholders.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Appends a row with an empty name and value for the user to fill in the table, then refreshes
     * the remove button.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        placeholdersTableModel.appendRow(new String[]{"", ""});
        tableSelectionUpdated();
    }

    /**
     * The protected set is cleared before removing because indices shift when rows go: after
     * removing row 0, the old row 1 becomes row 0, and a stale set naming index 0 would let a
     * normalization pass blank that row's value if its name is not protected. The set is rebuilt
     * from the remaining rows afterwards.
     */
    private void buttonRemoveActionPerformed(ActionEvent e) {
        protectedParametersIds.clear();
        placeholdersTableModel.removeRows(tablePlaceholders.getSelectedRows());
        trackProtectedParameters();
        tableSelectionUpdated();
    }

    /**
     * The chosen update mode is stored at once; the form has no apply step.
     */
    private void comboBoxDeployUpdatesActionPerformed(ActionEvent e) {
        Options.getInstance().setAutoUpdate((Options.AutoUpdate) comboBoxDeployUpdates.getSelectedItem());
    }

    /**
     * Only hides the frame: the instance keeps its state, and every change was already written to
     * Options by the handlers.
     */
    private void buttonCloseActionPerformed(ActionEvent e) {
        setVisible(false);
    }

    /**
     * Lets the user pick a tsv, txt, json or csv file and replaces all placeholder rows with its
     * contents.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // setFileFilter also adds each filter to the choosable list, so all four are offered, and
        // the last call makes the CSV filter the one selected when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            LOGGER.info("Selected " + f.getAbsoluteFile());
            try {
                // The format-detecting loader is given the keys parameters, name and value; on
                // success the loaded rows replace the current ones and are persisted. If loading
                // throws, updatePlaceholders is never reached and the table keeps its rows.
                updatePlaceholders(FileUtils.loadTwoColumnDetectFormat(f, "parameters", "name", "value"), true);
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load searches from file", e1);
            }

        }
        repaint();
        revalidate();
    }

    /**
     * Copies the rows into String[] pairs for Options and cuts any value longer than 8192
     * characters down to its first 8192, so a 9000-character value is saved as 8192 characters.
     * Only the saved copy is cut; the row in placeholders keeps its full value. If any value was
     * cut, a warning dialog is shown from a separate thread, so this method returns without
     * waiting for it.
     */
    void persistPlaceholders() {
        boolean containsInvalidLength = false;
        List<String[]> optionsPlaceholders = new ArrayList<>();
        for (Object[] p : placeholders) {
            String v = (String) p[1];
            if (v.length() > 8192) {
                v = v.substring(0, 8192);
                containsInvalidLength = true;
            }
            optionsPlaceholders.add(new String[]{(String) p[0], v});
        }

        if (containsInvalidLength) {
            Thread uiThread = new Thread(() -> JOptionPane.showMessageDialog(this, iu.getString("Options.invalidParameterValueLength"), iu.getString("General.Warning"), JOptionPane.WARNING_MESSAGE));
            uiThread.start();
        }

        Options.getInstance().setPlaceholders(optionsPlaceholders);
    }

    /**
     * Swaps in a new row list and a new CustomTableModel built on it with tableChangedCallback.
     * The protected set is cleared first because the new list's indices have nothing to do with
     * the old ones, so normalization blanks no values here; the set is rebuilt at the end. persist
     * decides whether the normalized rows go to Options at once.
     */
    void setPlaceholders(List<Object[]> placeholders, boolean persist) {
        protectedParametersIds.clear();
        this.placeholders = placeholders;
        normalizePlaceholders();
        placeholdersTableModel = new CustomTableModel(columnsNames, placeholders, tableChangedCallback);
        tablePlaceholders.setModel(placeholdersTableModel);
        if (persist) {
            persistPlaceholders();
        }
        trackProtectedParameters();
    }

    /**
     * Refills the current list in place instead of replacing it, so the existing table model and
     * the ParametersCellEditor keep working on the same list object. The protected set is cleared
     * before refilling, as in setPlaceholders, because the incoming rows do not line up with the
     * old indices.
     */
    void updatePlaceholders(List<Object[]> placeholders, boolean persist) {
        protectedParametersIds.clear();
        this.placeholders.clear();
        this.placeholders.addAll(placeholders);
        normalizePlaceholders();
        if (persist) {
            persistPlaceholders();
        }
        placeholdersTableModel.removeRows(new int[]{});
        trackProtectedParameters();
    }

    /**
     * Stores the TLS flag; when nothing is stored, the constructor shows it as ticked.
     */
    private void checkBoxTLSActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "SMTPServerTLS", checkBoxTLS.isSelected());
    }

    /**
     * Stores whether the message text is to be treated as HTML; when nothing is stored, the
     * constructor shows it as ticked.
     */
    private void checkBoxEmailMessageIsHtmlActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "MessageIsHtml", checkBoxEmailMessageIsHtml.isSelected());
    }

    /**
     * Writes under the same AttackWorkflowLog key the constructor reads.
     */
    private void checkBoxEmailNotificationAttachWorkflowLogActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "AttackWorkflowLog", checkBoxEmailNotificationAttachWorkflowLog.isSelected());
    }

    /**
     * Stores whether the last report is attached to notification emails.
     */
    private void checkBoxEmailNotificationAttachReportActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "AttachLastReport", checkBoxEmailNotificationAttachReport.isSelected());
    }

    /**
     * Runs on every text change, so Options is updated on each keystroke; the same holds for the
     * other text handlers below.
     */
    private void textFieldFromChanged() {
        Options.getInstance().setTextOption("Email", "From", textFieldFrom.getText());
    }

    private void textFieldToChanged() {
        Options.getInstance().setTextOption("Email", "To", textFieldTo.getText());
    }

    private void textFieldSubjectChanged() {
        Options.getInstance().setTextOption("Email", "Subject", textFieldSubject.getText());
    }

    private void textFieldSmtpEmailServerChanged() {
        Options.getInstance().setTextOption("Email", "SMTPServerName", textFieldSmtpEmailServer.getText());
    }

    /**
     * Text that does not parse as an int is ignored and the last stored port stays; for example,
     * typing 25a throws inside parseInt, nothing is written, and 25 is kept.
     */
    private void textFieldPortChanged() {
        try {
            Options.getInstance().setIntOption("Email", "SMTPServerPort", Integer.parseInt(textFieldPort.getText()));
        } catch (Exception ignored) {

        }
    }

    /**
     * Stores the spinner's integer value, which its model keeps between 0 and 999999.
     */
    private void spinnerBufferEmailsMinutesStateChanged(ChangeEvent e) {
        Options.getInstance().setIntOption("Email", "BufferEmailsMinutes", spinnerBufferEmailsMinutes.getIntegerValue());
    }

    /**
     * Stores the whole editor text under MessageText on each change.
     */
    private void textFieldEmailMessageServerChanged() {
        Options.getInstance().setTextOption("Email", "MessageText", editorPaneEmailMessage.getText());
    }

    /**
     * Stores the flag first, because updateAuthenticationEnabled reads the checkbox together with
     * the email-enabled state.
     */
    private void checkBoxAuthenticationActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "SMTPAuthentication", checkBoxAuthentication.isSelected());
        updateAuthenticationEnabled();
    }

    private void textFieldUsernameChanged() {
        Options.getInstance().setTextOption("Email", "SMTPUsername", textFieldUsername.getText());
    }

    /**
     * Encrypts the whole password again on every keystroke and stores only ciphertext; if
     * encryption fails, the stored password is blanked instead of keeping an older value.
     */
    private void textFieldPasswordChanged() {
        try {
            // getPassword returns a char array, which is turned into a String for the encryptor.
            Options.getInstance().setTextOption("Email", "SMTPPassword", Encryptor.getUserInstance().encrypt(new String(textFieldPassword.getPassword())));
        } catch (IOException e) {
            LOGGER.warn("Cannot encrypt SMTPPassword", e);
            Options.getInstance().setTextOption("Email", "SMTPPassword", "");
        }
    }

    /**
     * Stores the flag first so that updateEmailsEnabled, which reads Options, reflects the new
     * setting; every notify handler below follows this order.
     */
    private void checkBoxWorkflowStartActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowStart", checkBoxWorkflowStart.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for workflow finish notifications, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxWorkflowFinishActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinish", checkBoxWorkflowFinish.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for operation warning notifications, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxOperationWarningActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnOperationWarning", checkBoxOperationWarning.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for operation complete notifications, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxOperationCompleteActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnOperationComplete", checkBoxOperationComplete.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for workflow finish with warnings, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxWorkflowFinishWarningsActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", checkBoxWorkflowFinishWarnings.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for workflow finish with errors, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxWorkflowFinishErrorsActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", checkBoxWorkflowFinishErrors.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Puts the key's secret on the system clipboard and keeps the button disabled for five
     * seconds, so repeated clicks during that time do nothing.
     */
    private void buttonCopyKeyActionPerformed(ActionEvent e) {
        StringSelection stringSelection = new StringSelection(Options.getInstance().getKey().getSecret());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
        buttonCopyKey.setEnabled(false);
        Thread uiThread = new Thread(() -> {
            try {
                // The 5000 ms wait runs on a separate thread, so the event thread is not blocked
                // while the button is disabled.
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                LOGGER.error("Unexpected error", e1);
            }
            // Swing components must be changed on the event dispatch thread, so the button is
            // enabled again through invokeLater.
            SwingUtilities.invokeLater(() -> buttonCopyKey.setEnabled(true));
        });
        uiThread.start();
    }

    /**
     * Supplies the licence session, which decides whether diagnostic level NONE may be chosen and
     * receives the level that was chosen.
     */
    private MainUi mainUi;

    private void comboBoxDiagnosticLevelActionPerformed(ActionEvent e) {
        DiagnosticLevel desiredLevel = (DiagnosticLevel) comboBoxDiagnosticLevel.getSelectedItem();
        // NONE is accepted only when the licence info reports offline; otherwise the choice is
        // forced to REQUIRED. Example: with an online licence, picking NONE ends with REQUIRED
        // stored and shown, plus an information dialog.
        if (desiredLevel == DiagnosticLevel.NONE && !mainUi.getLicenceSession().getLicenceInfo().getOffline()) {
            desiredLevel = DiagnosticLevel.REQUIRED;
            // Resetting the selection fires this handler again with REQUIRED, which stores it; the
            // outer call then stores REQUIRED a second time.
            comboBoxDiagnosticLevel.setSelectedItem(desiredLevel);
            // The dialog is shown from its own thread, so this handler finishes without waiting
            // for the user.
            Thread uiThread = new Thread(() -> JOptionPane.showMessageDialog(this, iu.getString("Options.Diagnostics.NoneNotAvailable"), iu.getString("General.Info"), JOptionPane.INFORMATION_MESSAGE));
            uiThread.start();
        }
        Options.getInstance().setDiagnosticLevel(desiredLevel);
        // The stored level is read back from Options and passed on to the licence session.
        if (mainUi.getLicenceSession() != null) {
            mainUi.getLicenceSession().setDiagnosticLevel(Options.getInstance().getDiagnosticLevel());
        }
    }


    /**
     * Stores the selected workflow file format in Options.
     */
    private void comboBoxWorkflowFileFormatActionPerformed(ActionEvent e) {
        WorkflowFileFormat desiredLevel = (WorkflowFileFormat) comboBoxWorkflowFileFormat.getSelectedItem();
        Options.getInstance().setWorkflowFileFormat(desiredLevel);
    }

    private void comboBoxUiModeActionPerformed(ActionEvent e) {
        UiMode desiredLevel = (UiMode) comboBoxUiMode.getSelectedItem();
        // Compares against the stored mode, so selecting the current mode, including the initial
        // selection made in the constructor, does nothing.
        boolean change = !desiredLevel.equals(Options.getInstance().getUiMode());
        if (change) {
            // The decision runs on a separate thread because it waits on a modal dialog, and
            // Options is written from that thread once the user answers.
            Thread uiThread = new Thread(() -> {
                // Switching to LIGHT only warns and then stores LIGHT; any other mode needs an
                // explicit OK.
                if (desiredLevel.equals(UiMode.LIGHT)) {
                    JOptionPane.showMessageDialog(this, iu.getString("Options.DisplayModeChangeToLightWarning"), iu.getString("General.Warning"), JOptionPane.WARNING_MESSAGE);
                } else {
                    String[] options = new String[]{iu.getString("General.Dialogs.Ok"), iu.getString("General.Dialogs.Cancel")};
                    // Cancel is the preselected button; the response is 0 for OK, 1 for Cancel and
                    // -1 when the dialog is closed without a choice.
                    int userResponse = JOptionPane.showOptionDialog(this, iu.getString("Options.DisplayModeChangeToDarkWarning"), iu.getString("General.Warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    LOGGER.info("User response (OK, Cancel): " + userResponse);
                    // Any answer but OK reverts to LIGHT: it is stored, and the combo is reset on
                    // the event thread. That reset fires this handler again, but LIGHT now equals
                    // the stored mode, so no second dialog appears.
                    if (userResponse != 0) {
                        Options.getInstance().setUiMode(UiMode.LIGHT);
                        SwingUtilities.invokeLater(() -> comboBoxUiMode.setSelectedItem(UiMode.LIGHT));
                        return;
                    }
                }
                // Reached after the LIGHT warning or after OK for another mode.
                Options.getInstance().setUiMode(desiredLevel);
            });
            uiThread.start();
        }

    }

    /**
     * Stores the flag for operation soft-error notifications, then refreshes which email fields
     * are enabled.
     */
    private void checkBoxOperationSoftErrorActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnOperationSoftError", checkBoxOperationSoftError.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Stores the flag for workflow finish with soft errors, then refreshes which email fields are
     * enabled.
     */
    private void checkBoxWorkflowFinishSoftErrorsActionPerformed(ActionEvent e) {
        Options.getInstance().setBoolOption("Email", "NotifyOnWorkflowFinishWithSoftErrors", checkBoxWorkflowFinishSoftErrors.isSelected());
        updateEmailsEnabled();
    }

    /**
     * Current model of the placeholder table; setPlaceholders replaces it, and updatePlaceholders
     * keeps it and changes its list.
     */
    private CustomTableModel placeholdersTableModel;
    /**
     * Column headers passed to each CustomTableModel that is built.
     */
    private List<String> columnsNames;

    /**
     * Normalize-then-persist step given to each table model; it is assigned in the constructor
     * before the first setPlaceholders call.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    /**
     * Placeholder rows, each an Object array holding a name String and a value String; the table
     * model, the cell editor and the renderer all read this list.
     */
    private List<Object[]> placeholders = new ArrayList<>();
    /**
     * Row indices whose name was protected at the last tracking pass; normalizePlaceholders uses
     * it to blank values of rows that stop being protected.
     */
    private Set<Integer> protectedParametersIds;

    /**
     * Creates every component, sets its text from the WorkflowUiText bundle, wires each listener
     * to its handler, and lays the panels out with FormLayout, whose CC cell coordinates count
     * from 1 with gap columns and rows numbered too. It must run before any other code touches a
     * component field.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panel1 = new JPanel();
        labelDeployUpdates = new JLabel();
        comboBoxDeployUpdates = new JComboBox();
        panelUtilizationSettings = new JPanel();
        labelLevel = new JLabel();
        comboBoxDiagnosticLevel = new JComboBox();
        panelPrivacyPolicy = new JPanel();
        label = new JLabel();
        textFieldKeyId = new JTextFieldWithPopupMenu();
        labelKey = new JLabel();
        buttonCopyKey = new JButton();
        panelSystemSettings = new JPanel();
        labelWorkflowFormat = new JLabel();
        comboBoxWorkflowFileFormat = new JComboBox();
        labelUserInterfaceMode = new JLabel();
        comboBoxUiMode = new JComboBox();
        panelUserDefinedPlaceholders = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tablePlaceholders = new JTable();
        panelEmailNotificatios = new JPanel();
        labelNotificationFrenquency = new JLabel();
        checkBoxWorkflowStart = new JCheckBox();
        checkBoxWorkflowFinish = new JCheckBox();
        checkBoxWorkflowFinishWarnings = new JCheckBox();
        checkBoxWorkflowFinishSoftErrors = new JCheckBox();
        checkBoxWorkflowFinishErrors = new JCheckBox();
        checkBoxOperationWarning = new JCheckBox();
        checkBoxOperationSoftError = new JCheckBox();
        checkBoxOperationComplete = new JCheckBox();
        labelFrom = new JLabel();
        textFieldFrom = new JTextFieldWithPopupMenu();
        labelTo = new JLabel();
        textFieldTo = new JTextFieldWithPopupMenu();
        labelSubject = new JLabel();
        textFieldSubject = new JTextFieldWithPopupMenu();
        labelSMTPEmailServer = new JLabel();
        panelSmtpServer = new JPanel();
        textFieldSmtpEmailServer = new JTextFieldWithPopupMenu();
        labelPort = new JLabel();
        textFieldPort = new JTextFieldWithPopupMenu();
        checkBoxTLS = new JCheckBox();
        panel2 = new JPanel();
        checkBoxAuthentication = new JCheckBox();
        labelUsername = new JLabel();
        textFieldUsername = new JTextFieldWithPopupMenu();
        labelPassword = new JLabel();
        textFieldPassword = new JPasswordField();
        labelEmailMessage = new JLabel();
        scrollPane2 = new JScrollPane();
        editorPaneEmailMessage = new JTextPaneWithPopupMenu();
        checkBoxEmailMessageIsHtml = new JCheckBox();
        checkBoxEmailNotificationAttachWorkflowLog = new JCheckBox();
        checkBoxEmailNotificationAttachReport = new JCheckBox();
        labelBufferEmails = new JLabel();
        panelBufferEmails = new JPanel();
        spinnerBufferEmailsMinutes = new AutoCommitIntegerJSpinner();
        labelBufferEmailsMinutes = new JLabel();
        buttonClose = new JButton();

        //======== this ========
        setAlwaysOnTop(true);
        setTitle(bundle.getString("OptionsForm.this.title"));
        setBackground(new Color(2, 50, 50));
        // The icon must exist on the classpath; getResource returns null otherwise, and building
        // the ImageIcon from that fails.
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        Container contentPane = getContentPane();
        // A zero-height first row and a growing second row, which holds panel1.
        contentPane.setLayout(new FormLayout(
                "default:grow",
                "0dlu, fill:default:grow"));

        //======== panel1 ========
        {
            // Columns 3, 5 and 7 carry content, with column 5 growing; rows 3 and 5 hold the
            // update setting, 7 and 9 the two settings panels, 11 the placeholder panel at least
            // 50dlu high, 13 the email panel, which takes the spare height, and 15 the Close
            // button.
            panel1.setLayout(new FormLayout(
                    "default, $ugap, default, $lcgap, left:default:grow, 2*($lcgap, default)",
                    "$rgap, 2*($lgap, default), $ugap, default, $lgap, default, $ugap, top:[50dlu,default], $ugap, fill:default:grow, 2*($lgap, default)"));

            //---- labelDeployUpdates ----
            labelDeployUpdates.setText(bundle.getString("OptionsForm.labelDeployUpdates.text"));
            panel1.add(labelDeployUpdates, CC.xy(3, 3));

            //---- comboBoxDeployUpdates ----
            comboBoxDeployUpdates.addActionListener(e -> comboBoxDeployUpdatesActionPerformed(e));
            panel1.add(comboBoxDeployUpdates, CC.xy(3, 5));

            //======== panelUtilizationSettings ========
            {
                panelUtilizationSettings.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelUtilizationSettings.border")));
                // Label in column 1, control in column 3 and the growing column 5 for the privacy
                // link, over three rows separated by gaps.
                panelUtilizationSettings.setLayout(new FormLayout(
                        "default, $lcgap, left:default, $ugap, ${growing-button}",
                        "2*(default, $lgap), default"));

                //---- labelLevel ----
                labelLevel.setText(bundle.getString("OptionsForm.labelLevel.text"));
                panelUtilizationSettings.add(labelLevel, CC.xy(1, 1));

                //---- comboBoxDiagnosticLevel ----
                comboBoxDiagnosticLevel.addActionListener(e -> comboBoxDiagnosticLevelActionPerformed(e));
                panelUtilizationSettings.add(comboBoxDiagnosticLevel, CC.xy(3, 1));

                //======== panelPrivacyPolicy ========
                {
                    panelPrivacyPolicy.setLayout(new FormLayout(
                            "default",
                            "default"));
                }
                panelUtilizationSettings.add(panelPrivacyPolicy, CC.xy(5, 1));

                //---- label ----
                label.setText(bundle.getString("OptionsForm.label.text"));
                panelUtilizationSettings.add(label, CC.xy(1, 3));

                //---- textFieldKeyId ----
                textFieldKeyId.setEditable(false);
                // Spans columns 3 to 5, so the key id field also reaches under the privacy link
                // column.
                panelUtilizationSettings.add(textFieldKeyId, CC.xywh(3, 3, 3, 1));

                //---- labelKey ----
                labelKey.setText(bundle.getString("OptionsForm.labelKey.text"));
                panelUtilizationSettings.add(labelKey, CC.xy(1, 5));

                //---- buttonCopyKey ----
                buttonCopyKey.setText(bundle.getString("OptionsForm.buttonCopyKey.text"));
                buttonCopyKey.addActionListener(e -> buttonCopyKeyActionPerformed(e));
                panelUtilizationSettings.add(buttonCopyKey, CC.xy(3, 5));
            }
            // xywh(3, 7, 5, 1) spans columns 3 to 7, from the left content column across the
            // growing column to the Close button column.
            panel1.add(panelUtilizationSettings, CC.xywh(3, 7, 5, 1));

            //======== panelSystemSettings ========
            {
                panelSystemSettings.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelSystemSettings.border")));
                panelSystemSettings.setLayout(new FormLayout(
                        "default, $lcgap, left:default, $ugap, ${growing-button}",
                        "default, $lgap, default"));

                //---- labelWorkflowFormat ----
                labelWorkflowFormat.setText(bundle.getString("OptionsForm.labelWorkflowFormat.text"));
                panelSystemSettings.add(labelWorkflowFormat, CC.xy(1, 1));

                //---- comboBoxWorkflowFileFormat ----
                comboBoxWorkflowFileFormat.addActionListener(e -> comboBoxWorkflowFileFormatActionPerformed(e));
                panelSystemSettings.add(comboBoxWorkflowFileFormat, CC.xy(3, 1));

                //---- labelUserInterfaceMode ----
                labelUserInterfaceMode.setText(bundle.getString("OptionsForm.uiTheme"));
                panelSystemSettings.add(labelUserInterfaceMode, CC.xy(1, 3));

                //---- comboBoxUiMode ----
                comboBoxUiMode.addActionListener(e -> comboBoxUiModeActionPerformed(e));
                panelSystemSettings.add(comboBoxUiMode, CC.xy(3, 3));
            }
            panel1.add(panelSystemSettings, CC.xywh(3, 9, 5, 1));

            //======== panelUserDefinedPlaceholders ========
            {
                panelUserDefinedPlaceholders.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelUserDefinedPlaceholders.border")));
                // The button row spans both columns, and below it the table area is at least 50dlu
                // high, aligned to the top.
                panelUserDefinedPlaceholders.setLayout(new FormLayout(
                        "${growing-button}, $lcgap, default",
                        "default, $lgap, top:[50dlu,default]"));

                //======== panelButtons ========
                {
                    // Two fixed 20dlu cells for the icon buttons, then a default-width cell for
                    // the load button.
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
                    buttonLoadTsv.setText(bundle.getString("OptionsForm.buttonLoadTsv.text"));
                    buttonLoadTsv.setIcon(null);
                    // The TSV-labelled button opens the multi-format chooser handled by
                    // buttonLoadCsvActionPerformed.
                    buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                    panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
                }
                panelUserDefinedPlaceholders.add(panelButtons, CC.xywh(1, 1, 3, 1));

                //======== scrollPane ========
                {

                    //======== panelTable ========
                    {
                        panelTable.setBorder(new TitledBorder(""));
                        panelTable.setForeground(new Color(240, 240, 240));
                        panelTable.setLayout(new BorderLayout());

                        //---- tablePlaceholders ----
                        tablePlaceholders.setModel(new DefaultTableModel(
                                new Object[][]{
                                        {null, null},
                                        {null, null},
                                },
                                new String[]{
                                        "Test1", null
                                }
                        ));
                        // Added here inside panelTable; the constructor adds it again together
                        // with its header.
                        panelTable.add(tablePlaceholders, BorderLayout.CENTER);
                    }
                    scrollPane.setViewportView(panelTable);
                }
                panelUserDefinedPlaceholders.add(scrollPane, CC.xywh(1, 3, 3, 1));
            }
            panel1.add(panelUserDefinedPlaceholders, CC.xywh(3, 11, 5, 1));

            //======== panelEmailNotificatios ========
            {
                panelEmailNotificatios.setBorder(new TitledBorder(bundle.getString("OptionsForm.panelEmailNotificatios.border")));
                // Columns: five default/gap pairs give 1 to 10, then the growing column 11, a gap
                // and column 13. Rows: twelve default/gap pairs give rows 1 to 24, so the eight
                // notify checkboxes and the From, To, Subject and SMTP server lines land on odd
                // rows 1 to 23; row 25 holds authentication, rows 27 to 29 the message, with 29
                // growing, and rows 31, 33, 35 and 37 the rest.
                panelEmailNotificatios.setLayout(new FormLayout(
                        "5*(default, $lcgap), default:grow, $lcgap, default",
                        "12*(default, $lgap), default, $ugap, default, $lgap, [12dlu,default]:grow, $lgap, default, $ugap, 3*(default, $lgap), default"));

                //---- labelNotificationFrenquency ----
                labelNotificationFrenquency.setText(bundle.getString("OptionsForm.labelNotificationFrenquency.text"));
                panelEmailNotificatios.add(labelNotificationFrenquency, CC.xy(1, 1));

                //---- checkBoxWorkflowStart ----
                checkBoxWorkflowStart.setText(bundle.getString("OptionsForm.checkBoxWorkflowStart.text"));
                checkBoxWorkflowStart.addActionListener(e -> checkBoxWorkflowStartActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowStart, CC.xy(3, 1));

                //---- checkBoxWorkflowFinish ----
                checkBoxWorkflowFinish.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinish.text"));
                checkBoxWorkflowFinish.addActionListener(e -> checkBoxWorkflowFinishActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinish, CC.xy(3, 3));

                //---- checkBoxWorkflowFinishWarnings ----
                checkBoxWorkflowFinishWarnings.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinishWarnings.text"));
                checkBoxWorkflowFinishWarnings.addActionListener(e -> checkBoxWorkflowFinishWarningsActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinishWarnings, CC.xy(3, 5));

                //---- checkBoxWorkflowFinishSoftErrors ----
                checkBoxWorkflowFinishSoftErrors.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinishSoftErrors.text"));
                checkBoxWorkflowFinishSoftErrors.addActionListener(e -> checkBoxWorkflowFinishSoftErrorsActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinishSoftErrors, CC.xy(3, 7));

                //---- checkBoxWorkflowFinishErrors ----
                checkBoxWorkflowFinishErrors.setText(bundle.getString("OptionsForm.checkBoxWorkflowFinishErrors.text"));
                checkBoxWorkflowFinishErrors.addActionListener(e -> checkBoxWorkflowFinishErrorsActionPerformed(e));
                panelEmailNotificatios.add(checkBoxWorkflowFinishErrors, CC.xy(3, 9));

                //---- checkBoxOperationWarning ----
                checkBoxOperationWarning.setText(bundle.getString("OptionsForm.checkBoxOperationWarning.text"));
                checkBoxOperationWarning.addActionListener(e -> checkBoxOperationWarningActionPerformed(e));
                panelEmailNotificatios.add(checkBoxOperationWarning, CC.xy(3, 11));

                //---- checkBoxOperationSoftError ----
                checkBoxOperationSoftError.setText(bundle.getString("OptionsForm.checkBoxOperationSoftError.text"));
                checkBoxOperationSoftError.addActionListener(e -> checkBoxOperationSoftErrorActionPerformed(e));
                panelEmailNotificatios.add(checkBoxOperationSoftError, CC.xy(3, 13));

                //---- checkBoxOperationComplete ----
                checkBoxOperationComplete.setText(bundle.getString("OptionsForm.checkBoxOperationComplete.text"));
                checkBoxOperationComplete.addActionListener(e -> checkBoxOperationCompleteActionPerformed(e));
                panelEmailNotificatios.add(checkBoxOperationComplete, CC.xy(3, 15));

                //---- labelFrom ----
                labelFrom.setText(bundle.getString("OptionsForm.labelFrom.text"));
                panelEmailNotificatios.add(labelFrom, CC.xy(1, 17));
                // xywh(3, 17, 9, 1) spans columns 3 to 11, ending at the growing column; the To,
                // Subject and server lines use the same span.
                panelEmailNotificatios.add(textFieldFrom, CC.xywh(3, 17, 9, 1));

                //---- labelTo ----
                labelTo.setText(bundle.getString("OptionsForm.labelTo.text"));
                panelEmailNotificatios.add(labelTo, CC.xy(1, 19));
                panelEmailNotificatios.add(textFieldTo, CC.xywh(3, 19, 9, 1));

                //---- labelSubject ----
                labelSubject.setText(bundle.getString("OptionsForm.labelSubject.text"));
                panelEmailNotificatios.add(labelSubject, CC.xy(1, 21));
                panelEmailNotificatios.add(textFieldSubject, CC.xywh(3, 21, 9, 1));

                //---- labelSMTPEmailServer ----
                labelSMTPEmailServer.setText(bundle.getString("OptionsForm.labelSMTPEmailServer.text"));
                panelEmailNotificatios.add(labelSMTPEmailServer, CC.xy(1, 23));

                //======== panelSmtpServer ========
                {
                    // The server name column grows, and the port field has a fixed width of 25dlu.
                    panelSmtpServer.setLayout(new FormLayout(
                            "default:grow, $ugap, default, $lcgap, 25dlu, $ugap, default",
                            "default"));
                    panelSmtpServer.add(textFieldSmtpEmailServer, CC.xy(1, 1));

                    //---- labelPort ----
                    labelPort.setText(bundle.getString("OptionsForm.labelPort.text"));
                    panelSmtpServer.add(labelPort, CC.xy(3, 1));
                    panelSmtpServer.add(textFieldPort, CC.xy(5, 1));

                    //---- checkBoxTLS ----
                    checkBoxTLS.setText(bundle.getString("OptionsForm.checkBoxTLS.text"));
                    checkBoxTLS.addActionListener(e -> {
            checkBoxTLSActionPerformed(e);
                    checkBoxTLSActionPerformed(e);
          });
                    panelSmtpServer.add(checkBoxTLS, CC.xy(7, 1));
                }
                panelEmailNotificatios.add(panelSmtpServer, CC.xywh(3, 23, 9, 1));

                //======== panel2 ========
                {
                    // Username and password fields sit in the two growing columns, so they share
                    // the spare width.
                    panel2.setLayout(new FormLayout(
                            "default, $ugap, default, $lcgap, default:grow, $ugap, default, $lcgap, default:grow",
                            "default"));

                    //---- checkBoxAuthentication ----
                    checkBoxAuthentication.setText(bundle.getString("OptionsForm.checkBoxAuthentication.text"));
                    checkBoxAuthentication.addActionListener(e -> checkBoxAuthenticationActionPerformed(e));
                    panel2.add(checkBoxAuthentication, CC.xy(1, 1));

                    //---- labelUsername ----
                    labelUsername.setText(bundle.getString("OptionsForm.labelUsername.text"));
                    panel2.add(labelUsername, CC.xy(3, 1));
                    panel2.add(textFieldUsername, CC.xy(5, 1));

                    //---- labelPassword ----
                    labelPassword.setText(bundle.getString("OptionsForm.labelPassword.text"));
                    panel2.add(labelPassword, CC.xy(7, 1));
                    panel2.add(textFieldPassword, CC.xy(9, 1));
                }
                panelEmailNotificatios.add(panel2, CC.xywh(3, 25, 9, 1));

                //---- labelEmailMessage ----
                labelEmailMessage.setText(bundle.getString("OptionsForm.labelEmailMessage.text"));
                panelEmailNotificatios.add(labelEmailMessage, CC.xy(1, 27));

                //======== scrollPane2 ========
                {
                    scrollPane2.setViewportView(editorPaneEmailMessage);
                }
                // Spans rows 27 to 29, which includes the growing row 29, so the message editor
                // takes the extra height.
                panelEmailNotificatios.add(scrollPane2, CC.xywh(3, 27, 9, 3));

                //---- checkBoxEmailMessageIsHtml ----
                checkBoxEmailMessageIsHtml.setText(bundle.getString("OptionsForm.checkBoxEmailMessageIsHtml.text"));
                checkBoxEmailMessageIsHtml.addActionListener(e -> checkBoxEmailMessageIsHtmlActionPerformed(e));
                // Spans 11 columns starting at column 3, that is, columns 3 to 13.
                panelEmailNotificatios.add(checkBoxEmailMessageIsHtml, CC.xywh(3, 31, 11, 1));

                //---- checkBoxEmailNotificationAttachWorkflowLog ----
                checkBoxEmailNotificationAttachWorkflowLog.setText(bundle.getString("OptionsForm.checkBoxEmailNotificationAttachWorkflowLog.text"));
                checkBoxEmailNotificationAttachWorkflowLog.addActionListener(e -> checkBoxEmailNotificationAttachWorkflowLogActionPerformed(e));
                panelEmailNotificatios.add(checkBoxEmailNotificationAttachWorkflowLog, CC.xywh(1, 33, 11, 1));

                //---- checkBoxEmailNotificationAttachReport ----
                checkBoxEmailNotificationAttachReport.setText(bundle.getString("OptionsForm.checkBoxEmailNotificationAttachReport.text"));
                checkBoxEmailNotificationAttachReport.addActionListener(e -> checkBoxEmailNotificationAttachReportActionPerformed(e));
                panelEmailNotificatios.add(checkBoxEmailNotificationAttachReport, CC.xywh(1, 35, 11, 1));

                //---- labelBufferEmails ----
                labelBufferEmails.setText(bundle.getString("OptionsForm.labelBufferEmails.text"));
                panelEmailNotificatios.add(labelBufferEmails, CC.xy(1, 37));

                //======== panelBufferEmails ========
                {
                    // The spinner gets a fixed 45dlu column with the minutes label beside it.
                    panelBufferEmails.setLayout(new FormLayout(
                            "45dlu, 2*($lcgap, default)",
                            "default"));

                    //---- spinnerBufferEmailsMinutes ----
                    spinnerBufferEmailsMinutes.setModel(new SpinnerNumberModel(100123, 0, 999999, 1));
                    spinnerBufferEmailsMinutes.addChangeListener(e -> spinnerBufferEmailsMinutesStateChanged(e));
                    panelBufferEmails.add(spinnerBufferEmailsMinutes, CC.xy(1, 1));

                    //---- labelBufferEmailsMinutes ----
                    labelBufferEmailsMinutes.setText(bundle.getString("OptionsForm.labelBufferEmailsMinutes.text"));
                    panelBufferEmails.add(labelBufferEmailsMinutes, CC.xy(3, 1));
                }
                panelEmailNotificatios.add(panelBufferEmails, CC.xywh(3, 37, 9, 1));
            }
            panel1.add(panelEmailNotificatios, CC.xywh(3, 13, 5, 1));

            //---- buttonClose ----
            buttonClose.setText(bundle.getString("OptionsForm.buttonClose.text"));
            buttonClose.addActionListener(e -> buttonCloseActionPerformed(e));
            panel1.add(buttonClose, CC.xy(7, 15));
        }
        contentPane.add(panel1, CC.xy(1, 2));
        setSize(830, 905);
        // This frame has no owner, so it is centered on the screen.
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JLabel labelDeployUpdates;
    private JComboBox comboBoxDeployUpdates;
    private JPanel panelUtilizationSettings;
    private JLabel labelLevel;
    private JComboBox comboBoxDiagnosticLevel;
    private JPanel panelPrivacyPolicy;
    private JLabel label;
    private JTextFieldWithPopupMenu textFieldKeyId;
    private JLabel labelKey;
    private JButton buttonCopyKey;
    private JPanel panelSystemSettings;
    private JLabel labelWorkflowFormat;
    private JComboBox comboBoxWorkflowFileFormat;
    private JLabel labelUserInterfaceMode;
    private JComboBox comboBoxUiMode;
    private JPanel panelUserDefinedPlaceholders;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tablePlaceholders;
    private JPanel panelEmailNotificatios;
    private JLabel labelNotificationFrenquency;
    private JCheckBox checkBoxWorkflowStart;
    private JCheckBox checkBoxWorkflowFinish;
    private JCheckBox checkBoxWorkflowFinishWarnings;
    private JCheckBox checkBoxWorkflowFinishSoftErrors;
    private JCheckBox checkBoxWorkflowFinishErrors;
    private JCheckBox checkBoxOperationWarning;
    private JCheckBox checkBoxOperationSoftError;
    private JCheckBox checkBoxOperationComplete;
    private JLabel labelFrom;
    private JTextFieldWithPopupMenu textFieldFrom;
    private JLabel labelTo;
    private JTextFieldWithPopupMenu textFieldTo;
    private JLabel labelSubject;
    private JTextFieldWithPopupMenu textFieldSubject;
    private JLabel labelSMTPEmailServer;
    private JPanel panelSmtpServer;
    private JTextFieldWithPopupMenu textFieldSmtpEmailServer;
    private JLabel labelPort;
    private JTextFieldWithPopupMenu textFieldPort;
    private JCheckBox checkBoxTLS;
    private JPanel panel2;
    private JCheckBox checkBoxAuthentication;
    private JLabel labelUsername;
    private JTextFieldWithPopupMenu textFieldUsername;
    private JLabel labelPassword;
    private JPasswordField textFieldPassword;
    private JLabel labelEmailMessage;
    private JScrollPane scrollPane2;
    private JTextPaneWithPopupMenu editorPaneEmailMessage;
    private JCheckBox checkBoxEmailMessageIsHtml;
    private JCheckBox checkBoxEmailNotificationAttachWorkflowLog;
    private JCheckBox checkBoxEmailNotificationAttachReport;
    private JLabel labelBufferEmails;
    private JPanel panelBufferEmails;
    private AutoCommitIntegerJSpinner spinnerBufferEmailsMinutes;
    private JLabel labelBufferEmailsMinutes;
    private JButton buttonClose;
    // JFormDesigner - End of variables declaration  //GEN-END:variables


    private class OpenPrivacyPolicy extends AbstractAction {
        /**
         * The "Name" and "ShortDescription" keys are the values of Action.NAME and
         * Action.SHORT_DESCRIPTION, so they set the link text and tooltip; the form then replaces
         * the link text with a localized string.
         */
        OpenPrivacyPolicy() {
            super.putValue("Name", "View Privacy Policy");
            super.putValue("ShortDescription", "View the Acme Privacy Policy");
        }

        /**
         * Opens the fixed address in the system's default browser through Desktop.browse; a
         * malformed address or a failed launch is logged, and the form stays open.
         */
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            try {
                Desktop.getDesktop().browse(new URI("https://acme.example/privacy-policy/#diagnostic-level"));
            } catch (URISyntaxException | IOException e) {
                LOGGER.error("Cannot open Privacy Policy", e);
            }
        }
    }
}
