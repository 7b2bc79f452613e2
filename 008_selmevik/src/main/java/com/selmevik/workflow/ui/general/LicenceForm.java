/*
 * A Swing window that finds the current licence, shows system details, the licence text and its
 * status, and lets the user enter a licence ID and key or load a licence file. When the window
 * first opens, checkLicence runs: with stored credentials it asks the server for licence info and
 * caches it, falling back to the cached copy, and without credentials it reads the deployed
 * licence file. A valid licence starts or replaces the main UI's licence session, and the status
 * area is coloured for valid, expiring, warning or invalid. The entry handlers save new
 * credentials or a new file and then call checkLicence again, so every path ends in the same
 * display and session logic.
 */
package com.selmevik.workflow.ui.general;

import com.google.common.net.UrlEscapers;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.licence.WorkflowLicenceSession;
import com.selmevik.workflow.core.licence.WorkflowUiLicenceSession;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.ImagePanel;
import com.selmevik.workflow.ui.utils.LocalizedToStringListCellRenderer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;
import javax.xml.bind.JAXBException;

import org.jdesktop.swingx.JXHyperlink;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * License information dialog.
 */
public class LicenceForm extends JFrame {
    /**
     * Shared by the instance methods and both inner action classes to log failures that are
     * otherwise only shown in the status area or not at all.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceForm.class);

    /**
     * Looks up the localized strings for titles, status texts and dialogs from the bundle named in
     * the constructor.
     */
    private InternationalizationUtils iu;
    private ExecutionContext executionContext;

    /**
     * Stays false until checkLicence finishes; after that it is true exactly when the factory
     * returned no licence error message.
     */
    private boolean licenceValid = false;
    /**
     * Folder of the last licence file chosen, so the next file chooser opens there; it is null
     * until a file has been picked.
     */
    private File lastLicencePath;

    /**
     * Starts true, but the constructor sets it to false, so a valid licence closes the window only
     * if setAutoClose(true) is called after construction and before the window opens.
     */
    private boolean autoClose = true;

    /**
     * Set on each checkLicence call; the file, key and session handlers use it, so they rely on
     * checkLicence having run, which happens when the window opens.
     */
    private NuixLicenceFactory licenceFactory;
    /**
     * Wraps panelLicenseInfo so the whole info area can be disabled while the entry-panel server
     * check runs.
     */
    private DisabledPanel disabledPanelLicenseInfo;

    private MainUi mainUi;

    /**
     * Builds the components first, because the later steps change the labels, panels and combo box
     * that initComponents creates.
     */
    public LicenceForm(final ExecutionContext executionContext, MainUi mainUi) {
        this.iu = InternationalizationUtils.getInstance("WorkflowText");

        // Excludes the window from application-modal blocking, so it stays usable while a modal
        // dialog is open elsewhere in the application.
        this.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        this.executionContext = executionContext;
        this.mainUi = mainUi;
        initComponents();

        // Both start hidden; checkLicence shows the support label for an invalid licence and the
        // ignore button for an expiring licence or a warning.
        labelContactSupport.setVisible(false);
        buttonIgnoreWarning.setVisible(false);

        // Puts the running version into the label text by replacing the __VERSION__ placeholder
        // from the resource bundle.
        labelVersion.setText(labelVersion.getText().replace("__VERSION__", executionContext.getVersion().toString()));

        JXHyperlink jxHyperlinkThirdPartyLicences = new JXHyperlink(new ShowThirdPartyLicenceDescription(executionContext));
        jxHyperlinkThirdPartyLicences.setText(this.iu.getString("Licence.ThirdPartyLicences"));
        this.panelThirdPartyLicences.add(jxHyperlinkThirdPartyLicences, CC.xy(1, 1));

        // Turns off the automatic close that checkLicence would otherwise do for a valid licence;
        // callers turn it back on with setAutoClose.
        this.autoClose = false;

        JXHyperlink jxHyperlinkPrivacyPolicy = new JXHyperlink(new OpenPrivacyPolicy());
        jxHyperlinkPrivacyPolicy.setText(this.iu.getString("General.PrivacyPolicy"));
        this.panelPrivacyPolicy.add(jxHyperlinkPrivacyPolicy, CC.xy(1,1));

        // The combo box lists these three levels in this order, and its first selection is the
        // level stored in Options.
        DiagnosticLevel[] diagnosticLevels = new DiagnosticLevel[] {DiagnosticLevel.REQUIRED, DiagnosticLevel.ENHANCED, DiagnosticLevel.OPTIONAL};
        this.comboBoxDiagnosticLevel.setModel(new DefaultComboBoxModel<>(diagnosticLevels));
        this.comboBoxDiagnosticLevel.setRenderer(new LocalizedToStringListCellRenderer<DiagnosticLevel>());
        this.comboBoxDiagnosticLevel.setSelectedItem(Options.getInstance().getDiagnosticLevel());
    }

    public boolean isLicenceValid() {
        return this.licenceValid;
    }

    /**
     * Has effect only if called before checkLicence reaches its valid, warning-free branch,
     * because that is the one place the flag is read.
     */
    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * Shows progress in the window title with the localized in-progress format, for example while
     * the licence is being initialized.
     */
    private void setStatus(String statusText) {
        this.setTitle(this.iu.getFormattedString("Licence.WindowNameInProgress", statusText));
    }

    private void clearStatus() {
        this.setTitle(this.iu.getString("Licence.WindowName"));
    }

    /**
     * Decides whether the licence is valid, fills the three text areas, keeps the licence session
     * in line with the licence found, and sets the status text, colour and buttons. The
     * credentials path tries the server, then the cache, and the no-credentials path uses the
     * deployed licence file.
     */
    public void checkLicence() {
        // Hides the ignore button again, so a warning from an earlier check does not stay visible
        // after the recheck.
        this.buttonIgnoreWarning.setVisible(false);

        this.licenceFactory = NuixLicenceFactory.getInstance(this.executionContext);

        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        this.setStatus(this.iu.getString("Licence.Initializing"));

        // This placeholder stays in place if no licence info or licence file is found.
        this.textAreaDeployedLicence.setText(this.iu.getString("Licence.NotAvailable"));

        String softwareErrorMessage = null;
        String warningMessage = null;
        // Stays null when no licence is found; only the valid branch below reads it.
        Date endDate = null;

        Credentials credentials = this.licenceFactory.getCredentials();

        // Check the licence
        LicenceInfo licenceInfo = null;
        // Non-null credentials mean a licence ID and key were stored earlier, for example through
        // the OK button; otherwise the file-based licence is used.
        if (credentials != null) {

            // First try to get fresh license info from server.
            try {
                // If the server answers but caching then fails, licenceInfo is already set, so the
                // cached copy is not read, but the IOException message is still kept as a warning.
                licenceInfo = this.licenceFactory.getServerLicenseInfo(credentials, Edition.getSchedulerEditions());

                this.licenceFactory.cacheLicenseInfo(licenceInfo);
            }
            catch (IOException e) {
                LOGGER.warn("Cannot get license info from server and update cache", e);
                // This message later either marks a valid licence with a yellow warning or
                // replaces the error text of an invalid one.
                warningMessage = e.getLocalizedMessage();
            }

            // If could not get fresh license info from server, try to get cached data.
            if (licenceInfo == null) {
                try {
                    licenceInfo = this.licenceFactory.getDeployedLicenceInfo();
                }
                catch (IOException e) {
                    LOGGER.warn("Cannot get license info from cache", e);
                }
            }

            // Both a fresh server answer and the cached fallback reach the same display code here.
            // If neither is available, the system information area keeps its default text.
            if (licenceInfo != null) {
                String softwareSysId = this.licenceFactory.getSoftwareSysId();
                String systemInformation = this.iu.getFormattedString("Licence.Format.SoftwareId", softwareSysId) + "\n" +
                        this.iu.getFormattedString("Licence.Format.SoftwareDetails", this.licenceFactory.getSoftwareDetails());

                this.textAreaSystemInformation.setText(systemInformation);

                // With ALWAYS_UPDATE the caret follows every document change, so after setText it
                // ends up at the end of the new text and the scroll pane scrolls with it.
                DefaultCaret caret = (DefaultCaret) this.textAreaDeployedLicence.getCaret();
                caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

                this.textAreaDeployedLicence.setText(licenceInfo.toFormattedString());

                // Date(long) takes milliseconds since the epoch, so getEndDate is read as that
                // unit.
                endDate = new Date(licenceInfo.getEndDate());

                softwareErrorMessage = this.licenceFactory.getLicenceErrorMessage();
            }

            // When the licence has an error and the server could not be reached, the status shows
            // the connection warning in place of the licence error; the licence still counts as
            // invalid.
            if (softwareErrorMessage != null && warningMessage != null) {
                softwareErrorMessage = warningMessage;
            }
        }
        else {
            // File-based path: the deployed licence is converted into a LicenceInfo so the session
            // code below can treat it like a server answer.
            com.selmevik.automate.utils.licence.Licence selmevikLicence = this.licenceFactory.getDeployedLicence();

            if (selmevikLicence != null) {
                licenceInfo = NuixLicenceFactory.getInstance().convert(selmevikLicence);

                DefaultCaret caret = (DefaultCaret) this.textAreaDeployedLicence.getCaret();
                caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

                // The text area shows the licence's own formatted text, not the converted
                // LicenceInfo.
                this.textAreaDeployedLicence.setText(selmevikLicence.toFormattedString());

                endDate = this.licenceFactory.getDeployedLicence().endDate;
            }

            // Unlike the credentials path, this path logs the licence and fills the system
            // information whether or not a licence file was found.
            this.licenceFactory.logLicense();

            String softwareSysId = this.licenceFactory.getSoftwareSysId();
            String systemInformation = this.iu.getFormattedString("Licence.Format.SoftwareId", softwareSysId) + "\n" +
                    this.iu.getFormattedString("Licence.Format.SoftwareDetails", this.licenceFactory.getSoftwareDetails());

            this.textAreaSystemInformation.setText(systemInformation);

            // The deployed licence is passed even when it is null, so the factory alone decides
            // the error message for the no-licence case.
            softwareErrorMessage = this.licenceFactory.getLicenceErrorMessage(selmevikLicence);
        }

        this.licenceValid = softwareErrorMessage == null;

        // A session needs licence info, so a valid result with no licence info skips this block.
        if (this.licenceValid && licenceInfo != null) {
            boolean startNewLicenceSession = false;

            // A new session is needed when none exists, when the current one has no licence info,
            // or when its licence ID differs. For example, a switch from licence A to licence B
            // closes A's session and starts one for B, while a recheck of A keeps its session.
            if (mainUi.getLicenceSession() == null)
                startNewLicenceSession = true;
            else {
                LicenceSession currentLicenceSession = mainUi.getLicenceSession();
                LicenceInfo currentLicenceInfo = currentLicenceSession.getLicenceInfo();
                if (currentLicenceInfo == null || !currentLicenceInfo.getId().equals(licenceInfo.getId())) {
                    startNewLicenceSession = true;
                    // The old session is closed before it is replaced, so its schedule does not
                    // keep running next to the new one.
                    currentLicenceSession.close();
                }
            }

            if (startNewLicenceSession) {
                // On the file-based path credentials is null here. The diagnostic level comes from
                // Options, which okButtonActionPerformed updates before it triggers a recheck.
                WorkflowLicenceSession workflowLicenceSession = new WorkflowUiLicenceSession(this.executionContext, credentials, licenceInfo, this.licenceFactory.getNuixLicence(), Product.WORKFLOW, this.executionContext.getVersion().toString(), this.executionContext.nuixVersion.toString(), Options.getInstance().getKey(), Options.getInstance().getDiagnosticLevel());
                // Starts the session's scheduled work before the session is handed to the main UI.
                workflowLicenceSession.startSchedule();

                mainUi.setLicenceSession(workflowLicenceSession);
            }
        }

        if (this.licenceValid) {
            // The expiry instant uses the default time zone while now is in UTC. Both are cut to
            // calendar dates before the whole days between them are counted.
            DateTime licenseExpirationDateTime = new DateTime(endDate);
            DateTime now = DateTime.now(DateTimeZone.UTC);
            // For example, if today is day 100 and the licence ends on day 104, the result is 4,
            // which is under 7 and so counts as expiring. An end date already past gives a
            // negative number and takes the same branch.
            int daysToExpiration = Days.daysBetween(now.toLocalDate(), licenseExpirationDateTime.toLocalDate()).getDays();

            // Expiry is checked before the server warning, so an expiring licence shows the expiry
            // text even when a warning exists. Either case shows the ignore button so the user can
            // dismiss the window.
            if (daysToExpiration < 7) {
                this.textAreaLicenceStatus.setText(this.iu.getFormattedString("Licence.Status.Expiring", endDate));
                this.textAreaLicenceStatus.setBackground(new Color(255, 255, 200));

                this.buttonIgnoreWarning.setVisible(true);
            }
            else if (warningMessage != null) {
                this.textAreaLicenceStatus.setText(this.iu.getFormattedString("Licence.Status.Warning", warningMessage));
                this.textAreaLicenceStatus.setBackground(new Color(255, 255, 200));

                this.buttonIgnoreWarning.setVisible(true);
            }
            else {
                this.textAreaLicenceStatus.setText(this.iu.getString("Licence.Status.Valid"));
                this.textAreaLicenceStatus.setBackground(Color.white);

                // Only a clean valid result can close the window on its own, and only when
                // autoClose was turned back on.
                if (this.autoClose) {
                    this.dispose();
                }
            }

            // Only the valid branch sets the plain title again; after an invalid result the title
            // set by setStatus stays.
            this.clearStatus();
        }
        else {
            // The pink status plus the support label and button panel let the user enter a key,
            // load a file or copy the details.
            this.textAreaLicenceStatus.setText(this.iu.getFormattedString("Licence.Status.Invalid", softwareErrorMessage));
            this.textAreaLicenceStatus.setBackground(new Color(255, 225, 225));

            this.labelContactSupport.setVisible(true);
            this.panelButtons.setVisible(true);
        }
    }

    /**
     * Registered in initComponents as the windowOpened handler, so the licence is checked when the
     * window is first shown.
     */
    private void thisWindowOpened(WindowEvent e) {
        checkLicence();
    }

    /**
     * Loads a licence file. It validates the file before deploying it, rechecks the licence on
     * success, and shows an error dialog for an unreadable, invalid or unsaveable file.
     */
    private void buttonUpdateLicenceActionPerformed(ActionEvent actionEvent) {
        // Ask the user for a license to load
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(this.iu.getString("General.Dialogs.Open"));

        // Only files with the rlic extension are listed by default.
        FileNameExtensionFilter selmevikLicenceFileFilter = new FileNameExtensionFilter(this.iu.getString("Formats.Rlic"), "rlic");
        jFileChooser.setFileFilter(selmevikLicenceFileFilter);

        if (lastLicencePath != null) {
            jFileChooser.setCurrentDirectory(lastLicencePath);
        }

        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = jFileChooser.getSelectedFile();
            // Remembered before the file is read, so even a bad file sets the starting folder for
            // the next attempt.
            lastLicencePath = selectedFile.getParentFile();

            Licence updatedLicence = this.licenceFactory.readLicenceFromFile(selectedFile);
            String errorMessage = null;
            // A null result means the factory could not read the file. A readable file is still
            // checked for licence errors before it is deployed.
            if (updatedLicence == null) {
                LOGGER.error("Cannot load licence from file " + selectedFile.getAbsolutePath());
                errorMessage = this.iu.getString("Licence.InvalidFile");
            }
            else {
                errorMessage = this.licenceFactory.getLicenceErrorMessage(updatedLicence);
            }

            if (errorMessage == null) {
                try {
                    this.licenceFactory.setDeployedLicence(updatedLicence);
                    // Rechecking fills the text areas and status from the newly deployed licence
                    // and may replace the licence session.
                    checkLicence();
                }
                catch (JAXBException e) {
                    LOGGER.error("Error setting updated licence.", e);

                    String exceptionMessage = e.getLocalizedMessage();

                    // JAXB exceptions can carry a null message with the real cause in the linked
                    // exception, so the linked message is used then.
                    if (exceptionMessage == null && e.getLinkedException() != null) {
                        exceptionMessage = e.getLinkedException().getLocalizedMessage();
                    }

                    errorMessage = this.iu.getFormattedString("Licence.CannotUpdateLicence", exceptionMessage);
                }
                catch (IOException e) {
                    LOGGER.error("Error setting updated licence.", e);
                    errorMessage = this.iu.getFormattedString("Licence.CannotUpdateLicence", e.getLocalizedMessage());
                }
            }

            if (errorMessage != null) {
                String[] options = {this.iu.getString("General.Dialogs.Ok")};

                JOptionPane.showOptionDialog(this,
                    this.iu.getFormattedString("Licence.CannotUpdateFile", selectedFile.getName()) + "\n" + errorMessage,
                    this.iu.getString("Licence.WindowName"),
                    JOptionPane.OK_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            }
            else {
                // Only a successful deploy closes the entry panel; after an error the dialog is
                // shown and the panel stays open for another try.
                this.setUpdateLicenseInfoVisible(false);
            }
        }
    }

    /**
     * Opens the default mail handler with a support message. The subject holds the version and a
     * localized word, and the body holds the current licence and status texts. Every failure is
     * only logged.
     */
    private void buttonContactSupportActionPerformed(ActionEvent e) {
        try {
            // Subject and body are URL-escaped with Guava's fragment escaper so that spaces and
            // line breaks in the localized texts survive in the mailto URL.
            URL url = new URL(
                  "mailto:support@examplesoft.example"
                  + "?subject=Examplesoft%20Workflow%20v"
                      + this.executionContext.getVersion()
                      + "%20" + UrlEscapers.urlFragmentEscaper().escape(iu.getString("Licence.Licensing")) + "&body="
                  + UrlEscapers.urlFragmentEscaper().escape(
                      this.iu.getFormattedString("Licence.DeployedLicence", this.textAreaDeployedLicence.getText()) + "\n\n" +
                      this.iu.getFormattedString("Licence.LicenceStatus", this.textAreaLicenceStatus.getText()) + "\n\n" +
                      this.iu.getString("Licence.Message")));

            URI uri = url.toURI();
            Desktop.getDesktop().browse(uri);
        }
        catch (MalformedURLException e1) {
            LOGGER.error(e1);
        }
        catch (URISyntaxException e1) {
            LOGGER.error(e1);
        }
        catch (IOException e1) {
            LOGGER.error(e1);
        }
    }

    /**
     * Shown only for an expiring licence or a warning, so closing here leaves the user working
     * with a valid licence.
     */
    private void buttonIgnoreWarningActionPerformed(ActionEvent e) {
        this.dispose();
    }

    /**
     * Copies a plain-text report of system details, versions, licence text and status to the
     * system clipboard. The button is then disabled for five seconds.
     */
    private void buttonCopyLicenseInfoActionPerformed(ActionEvent e) {
        String status = "== System information ==\n" +
            this.textAreaSystemInformation.getText() +
            "\nExamplesoft version: " + this.executionContext.getVersion() +
            "\nNuix version: " + this.executionContext.nuixVersion +
            "\n\n" + "== License information ==\n" +
            this.textAreaDeployedLicence.getText() +
            "\n\n== License status ==\n" +
            this.textAreaLicenceStatus.getText()
            + "\n";

        StringSelection stringSelection = new StringSelection(status);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);

        // Disabling the button is the only feedback that the copy happened. It is turned back on
        // by the thread below.
        this.buttonCopyLicenseInfo.setEnabled(false);

        // A background thread does the five-second wait so the UI thread is not blocked. The
        // button is re-enabled through invokeLater because Swing components must be changed on the
        // event thread.
        Thread uiThread = new Thread(() -> {
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException e1) {
                LOGGER.error("Unexpected error", e1);
            }

            SwingUtilities.invokeLater(() -> this.buttonCopyLicenseInfo.setEnabled(true));
        });

        uiThread.start();
    }

    /**
     * Opens the licence ID and key entry panel.
     */
    private void buttonUseLicenseKeyActionPerformed(ActionEvent e) {
        this.setUpdateLicenseInfoVisible(true);
    }

    /**
     * Switches between the entry mode (true) and the normal view (false). In entry mode the entry
     * panel is shown, the main buttons and text areas are disabled and the button panel is hidden;
     * false reverses all of this.
     */
    private void setUpdateLicenseInfoVisible(boolean visible) {
        if (visible) {
            // The fields are cleared only when the panel opens, so an earlier entry is not shown
            // again.
            this.textFieldLicenseId.setText("");
            this.textFieldLicenseKey.setText("");
        }

        this.buttonUseLicenseKey.setEnabled(!visible);
        this.buttonCopyLicenseInfo.setEnabled(!visible);
        this.buttonIgnoreWarning.setEnabled(!visible);

        this.updateLicensePanel.setVisible(visible);
        this.panelButtons.setVisible(!visible);

        this.textAreaSystemInformation.setEnabled(!visible);
        this.textAreaDeployedLicence.setEnabled(!visible);
        this.textAreaLicenceStatus.setEnabled(!visible);
    }

    private void cancelButtonActionPerformed(ActionEvent e) {
        this.setUpdateLicenseInfoVisible(false);
    }

    /**
     * Saves the chosen diagnostic level, then checks the entered licence ID and key with the
     * server. Good credentials are stored and cached, a recheck follows and the entry panel
     * closes; otherwise an error dialog is shown.
     */
    private void okButtonActionPerformed(ActionEvent e) {
        // The level is saved and passed to any running session before the credentials are checked,
        // so a later failure does not undo it.
        Options.getInstance().setDiagnosticLevel((DiagnosticLevel) this.comboBoxDiagnosticLevel.getSelectedItem());

        if (mainUi.getLicenceSession() != null) {
            mainUi.getLicenceSession().setDiagnosticLevel(Options.getInstance().getDiagnosticLevel());
        }

        Credentials credentials = new Credentials();

        // Both values are trimmed, so spaces copied before or after the ID or key do not reach the
        // server.
        credentials.setLicenseId(this.textFieldLicenseId.getText().trim());
        credentials.setLicenseKey(String.valueOf(this.textFieldLicenseKey.getPassword()).trim());

        // The info area stays disabled until the finally block, on success and on failure alike.
        this.disabledPanelLicenseInfo.setEnabled(false);
        // The server check runs in a later event on the same UI thread, after this handler
        // returns.
        SwingUtilities.invokeLater(() -> {
            LicenceInfo licenceInfo = null;
            try {
                // The call that takes the execution context runs first, as in checkLicence, before
                // the no-argument getInstance is used.
                NuixLicenceFactory.getInstance(this.executionContext);

                licenceInfo = NuixLicenceFactory.getInstance().getServerLicenseInfo(credentials, Edition.getSchedulerEditions());

                String errorMessage = this.licenceFactory.getLicenceErrorMessage(licenceInfo);
                if (errorMessage != null) {
                    // A licence error is raised as an IOException so that it shares the catch
                    // block below with network and save failures.
                    throw new IOException(errorMessage);
                }

                // Credentials are stored only after the server answer passed the error check, so
                // invalid credentials never replace the stored ones.
                NuixLicenceFactory.getInstance().setDeployedCredentials(credentials);
                this.licenceFactory.cacheLicenseInfo(licenceInfo);
                this.textAreaDeployedLicence.setText(licenceInfo.getId());

                // checkLicence now finds the stored credentials, fetches from the server again and
                // replaces the session if the licence ID changed.
                checkLicence();

                this.setUpdateLicenseInfoVisible(false);
            }
            catch (IOException | JAXBException ex) {
                LOGGER.error("Error setting updated credentials.", ex);
                String errorMessage = this.iu.getFormattedString("Licence.CannotVerifyCredentials", ex.getLocalizedMessage());

                String[] options = {this.iu.getString("General.Dialogs.Ok")};

                JOptionPane.showOptionDialog(this,
                    errorMessage,
                    this.iu.getString("Licence.WindowName"),
                    JOptionPane.OK_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            }
            finally {
                this.disabledPanelLicenseInfo.setEnabled(true);
            }
        });
    }

    private void comboBoxDiagnosticLevelActionPerformed(ActionEvent e) {

    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        panelLogo = new JPanel();
        panelLicenseInfo = new JPanel();
        labelSystemInformation = new JLabel();
        scrollPaneSystemInformation = new JScrollPane();
        textAreaSystemInformation = new JTextArea();
        labelDeployedLicence = new JLabel();
        scrollPaneDeployedLicence = new JScrollPane();
        textAreaDeployedLicence = new JTextArea();
        labelLicenceStatus = new JLabel();
        scrollPaneStatus = new JScrollPane();
        textAreaLicenceStatus = new JTextArea();
        labelContactSupport = new JLabel();
        panelButtons = new JPanel();
        buttonUseLicenseKey = new JButton();
        buttonCopyLicenseInfo = new JButton();
        buttonIgnoreWarning = new JButton();
        updateLicensePanel = new JPanel();
        panelLicenseId = new JPanel();
        labelLicenseId = new JLabel();
        textFieldLicenseId = new JTextField();
        labelLicenseKey = new JLabel();
        textFieldLicenseKey = new JPasswordField();
        labelLicenseIdDiagnosticLevel = new JLabel();
        comboBoxDiagnosticLevel = new JComboBox();
        panelPrivacyPolicy = new JPanel();
        buttonBar2 = new JPanel();
        okButton = new JButton();
        browseButton = new JButton();
        cancelButton = new JButton();
        labelVersion = new JLabel();
        labelCopyright = new JLabel();
        panelThirdPartyLicences = new JPanel();

        // ======== this ========
        setTitle(bundle.getString("LicenceForm.this.title"));
        // The window and header share this dark background colour, and the header panel built
        // later uses the same value.
        setBackground(new Color(2, 50, 50));
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                thisWindowOpened(e);
            }
        });
        Container contentPane = getContentPane();
        // One column at least 584 pixels wide that grows. Row 1 is the 128-pixel header, and row 3
        // takes all remaining height for the info panel.
        contentPane.setLayout(new FormLayout(
            "584px:grow",
            "128px, 0dlu, fill:default:grow"));

        // ---- panelLogo ----
        panelLogo.setBackground(new Color(2, 50, 50));
        panelLogo.setLayout(new FormLayout(
            "default:grow",
            "fill:128px:grow"));
        contentPane.add(panelLogo, CC.xy(1, 1));
        panelLicenseInfo.setLayout(new FormLayout(
            "0dlu, $lcgap, default, $lcgap, default:grow, 6dlu, 0dlu, $lcgap, default",
            "0dlu, 3dlu, $lgap, default, $lgap, fill:36dlu:grow, $lgap, default, $lgap, 18dlu:grow, $lgap, 3dlu, $lgap, default, $lgap, 12dlu, $lgap, 8dlu, $lgap, 2*(default), bottom:32dlu, default, 0dlu, default, $lgap, default"));

        // ---- labelSystemInformation ----
        labelSystemInformation.setText(bundle.getString("LicenceForm.labelSystemInformation.text"));
        panelLicenseInfo.add(labelSystemInformation, CC.xy(3, 4));

        // ======== scrollPaneSystemInformation ========
        {
            scrollPaneSystemInformation.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // ---- textAreaSystemInformation ----
            textAreaSystemInformation.setFont(UIManager.getFont("TextField.font"));
            textAreaSystemInformation.setEditable(false);
            textAreaSystemInformation.setText(bundle.getString("LicenceForm.textAreaSystemInformation.text"));
            textAreaSystemInformation.setLineWrap(true);
            scrollPaneSystemInformation.setViewportView(textAreaSystemInformation);
        }
        // The system information area spans rows 4 to 6, so it lines up with its label and takes
        // the growing row 6.
        panelLicenseInfo.add(scrollPaneSystemInformation, CC.xywh(5, 4, 1, 3));

        // ---- labelDeployedLicence ----
        labelDeployedLicence.setText(bundle.getString("LicenceForm.labelDeployedLicence.text"));
        panelLicenseInfo.add(labelDeployedLicence, CC.xy(3, 8));

        // ======== scrollPaneDeployedLicence ========
        {
            scrollPaneDeployedLicence.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // ---- textAreaDeployedLicence ----
            textAreaDeployedLicence.setFont(UIManager.getFont("TextField.font"));
            textAreaDeployedLicence.setEditable(false);
            textAreaDeployedLicence.setText(bundle.getString("LicenceForm.textAreaDeployedLicence.text"));
            textAreaDeployedLicence.setLineWrap(true);
            scrollPaneDeployedLicence.setViewportView(textAreaDeployedLicence);
        }
        panelLicenseInfo.add(scrollPaneDeployedLicence, CC.xywh(5, 8, 1, 4));

        // ---- labelLicenceStatus ----
        labelLicenceStatus.setText(bundle.getString("LicenceForm.labelLicenceStatus.text"));
        panelLicenseInfo.add(labelLicenceStatus, CC.xy(3, 14));

        // ======== scrollPaneStatus ========
        {
            scrollPaneStatus.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // The status area has no scroll bars in either direction, so the status text must fit
            // the visible area.
            scrollPaneStatus.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

            // ---- textAreaLicenceStatus ----
            textAreaLicenceStatus.setFont(UIManager.getFont("TextField.font"));
            textAreaLicenceStatus.setEditable(false);
            textAreaLicenceStatus.setText(bundle.getString("LicenceForm.textAreaLicenceStatus.text"));
            scrollPaneStatus.setViewportView(textAreaLicenceStatus);
        }
        panelLicenseInfo.add(scrollPaneStatus, CC.xy(5, 14));

        // ---- labelContactSupport ----
        labelContactSupport.setText(bundle.getString("LicenceForm.labelContactSupport.text"));
        panelLicenseInfo.add(labelContactSupport, CC.xywh(5, 16, 3, 1));

        // ======== panelButtons ========
        {
            // Growing columns on both sides keep the three buttons centred in columns 3, 5 and 7.
            panelButtons.setLayout(new FormLayout(
                "default:grow, 3*($ugap, default), $lcgap, default:grow",
                "default, $lgap, default"));

            // ---- buttonUseLicenseKey ----
            buttonUseLicenseKey.setText(bundle.getString("LicenceForm.buttonUseLicenseKey.text"));
            buttonUseLicenseKey.addActionListener(e -> buttonUseLicenseKeyActionPerformed(e));
            panelButtons.add(buttonUseLicenseKey, CC.xy(3, 1));

            // ---- buttonCopyLicenseInfo ----
            buttonCopyLicenseInfo.setText(bundle.getString("LicenceForm.buttonCopyLicenseInfo.text"));
            buttonCopyLicenseInfo.addActionListener(e -> buttonCopyLicenseInfoActionPerformed(e));
            panelButtons.add(buttonCopyLicenseInfo, CC.xy(5, 1));

            // ---- buttonIgnoreWarning ----
            buttonIgnoreWarning.setText(bundle.getString("LicenceForm.buttonIgnoreWarning.text"));
            buttonIgnoreWarning.addActionListener(e -> buttonIgnoreWarningActionPerformed(e));
            panelButtons.add(buttonIgnoreWarning, CC.xy(7, 1));
        }
        panelLicenseInfo.add(panelButtons, CC.xywh(3, 20, 3, 1));

        // ======== updateLicensePanel ========
        {
            updateLicensePanel.setBorder(new TitledBorder(bundle.getString("LicenceForm.updateLicensePanel.border")));
            updateLicensePanel.setLayout(new FormLayout(
                "left:[50dlu,pref]:grow, $lcgap, right:default",
                "default, $lgap, default"));

            // ======== panelLicenseId ========
            {
                panelLicenseId.setLayout(new FormLayout(
                    "4*(default, $lcgap), ${growing-button}",
                    "2*(default, $lgap), default"));

                // ---- labelLicenseId ----
                labelLicenseId.setText(bundle.getString("LicenceForm.labelLicenseId.text"));
                panelLicenseId.add(labelLicenseId, CC.xy(3, 1));
                // Both text fields span columns 5 to 9, which ends in the growing column, so they
                // widen with the window.
                panelLicenseId.add(textFieldLicenseId, CC.xywh(5, 1, 5, 1));

                // ---- labelLicenseKey ----
                labelLicenseKey.setText(bundle.getString("LicenceForm.labelLicenseKey.text"));
                panelLicenseId.add(labelLicenseKey, CC.xy(3, 3));
                panelLicenseId.add(textFieldLicenseKey, CC.xywh(5, 3, 5, 1));

                // ---- labelLicenseIdDiagnosticLevel ----
                labelLicenseIdDiagnosticLevel.setText("Diagnostic Level:");
                panelLicenseId.add(labelLicenseIdDiagnosticLevel, CC.xy(3, 5));

                // ---- comboBoxDiagnosticLevel ----
                comboBoxDiagnosticLevel.addActionListener(e -> comboBoxDiagnosticLevelActionPerformed(e));
                panelLicenseId.add(comboBoxDiagnosticLevel, CC.xy(5, 5));

                // ======== panelPrivacyPolicy ========
                {
                    panelPrivacyPolicy.setLayout(new FormLayout(
                        "default",
                        "default"));
                }
                panelLicenseId.add(panelPrivacyPolicy, CC.xy(9, 5));
            }
            updateLicensePanel.add(panelLicenseId, CC.xywh(1, 1, 3, 1));

            // ======== buttonBar2 ========
            {
                buttonBar2.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                buttonBar2.setLayout(new FormLayout(
                    "$glue, $button, $lcgap, default, $rgap, $button",
                    "pref"));

                // ---- okButton ----
                okButton.setText(bundle.getString("LicenceForm.okButton.text"));
                okButton.addActionListener(e -> okButtonActionPerformed(e));
                buttonBar2.add(okButton, CC.xy(2, 1));

                // ---- browseButton ----
                browseButton.setText("Browse");
                // The Browse button loads a licence file through the same handler as a file-based
                // licence update.
                browseButton.addActionListener(e -> buttonUpdateLicenceActionPerformed(e));
                buttonBar2.add(browseButton, CC.xy(4, 1));

                // ---- cancelButton ----
                cancelButton.setText(bundle.getString("LicenceForm.cancelButton.text"));
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar2.add(cancelButton, CC.xy(6, 1));
            }
            updateLicensePanel.add(buttonBar2, CC.xy(3, 3));
        }
        // The entry panel and the button panel sit in neighbouring rows, and
        // setUpdateLicenseInfoVisible shows only one of them at a time.
        panelLicenseInfo.add(updateLicensePanel, CC.xy(5, 21));

        // ---- labelVersion ----
        labelVersion.setText(bundle.getString("LicenceForm.labelVersion.text"));
        panelLicenseInfo.add(labelVersion, CC.xywh(3, 22, 3, 1));

        // ---- labelCopyright ----
        labelCopyright.setText(bundle.getString("LicenceForm.labelCopyright.text"));
        panelLicenseInfo.add(labelCopyright, CC.xywh(3, 23, 3, 1));

        // ======== panelThirdPartyLicences ========
        {
            panelThirdPartyLicences.setLayout(new FormLayout(
                "default",
                "default"));
        }
        panelLicenseInfo.add(panelThirdPartyLicences, CC.xywh(3, 25, 3, 1));
        contentPane.add(panelLicenseInfo, CC.xy(1, 3));
        // Fixed starting size, centred on the screen because the location is relative to null.
        setSize(750, 590);
        setLocationRelativeTo(null);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents

        contentPane.remove(panelLogo);

        Image image = null;
        // Loads the header picture from the classpath. On an IOException the error is logged and
        // the image stays null.
        try (InputStream stream = getClass().getResourceAsStream("/images/Header.png")) {
            image = ImageIO.read(stream);
        }
        catch (IOException e) {
            LOGGER.error("Cannot load header image from ressources", e);
        }

        // The plain header panel is removed and an ImagePanel showing the loaded picture is added
        // in the same cell, with the same colour and layout.
        panelLogo = new ImagePanel(image);
        panelLogo.setBackground(new Color(2, 50, 50));
        panelLogo.setLayout(new FormLayout(
            "default:grow",
            "fill:128px:grow"));
        contentPane.add(panelLogo, CC.xy(1, 1));

        // panelLicenseInfo is taken out and put back inside a DisabledPanel, so
        // disabledPanelLicenseInfo can turn the whole area on and off.
        contentPane.remove(panelLicenseInfo);

        this.disabledPanelLicenseInfo = new DisabledPanel(this.panelLicenseInfo);
        contentPane.add(disabledPanelLicenseInfo, CC.xy(1, 3));

        // The entry panel is hidden until the user asks to enter a licence key.
        this.updateLicensePanel.setVisible(false);
    }

    /**
     * Hyperlink action that opens the third-party licence text file at a fixed install path with
     * the desktop's default handler. Failures are only logged.
     */
    private class ShowThirdPartyLicenceDescription extends AbstractAction {
        ExecutionContext executionContext;

        ShowThirdPartyLicenceDescription(ExecutionContext executionContext) {
            this.executionContext = executionContext;

            // NAME is the link's action name and SHORT_DESCRIPTION its tooltip; the constructor of
            // LicenceForm then replaces the link text with a localized string.
            super.putValue(Action.NAME, "View Licence");
            super.putValue(Action.SHORT_DESCRIPTION, "Open Third-Party Licence Description");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            File thirdPartyLicencesFileHtml = new File("C:\\Program Files\\Examplesoft\\Automate\\third-party.txt");

            try {
                Desktop.getDesktop().browse(thirdPartyLicencesFileHtml.toURI());
            }
            catch (IOException e) {
                LOGGER.error("Cannot open Third-Party Licences file.", e);
            }
        }
    }

    /**
     * Hyperlink action that opens the privacy policy page, at its diagnostic-level section, in the
     * default browser. URI and IO failures are only logged.
     */
    private class OpenPrivacyPolicy extends AbstractAction {

        OpenPrivacyPolicy() {
            super.putValue(AbstractAction.NAME, "View Privacy Policy");
            super.putValue(AbstractAction.SHORT_DESCRIPTION, "View the Examplesoft Privacy Policy");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Desktop.getDesktop().browse(new URI("https://examplesoft.example/privacy-policy/#diagnostic-level"));
            }
            catch (URISyntaxException | IOException e1) {
                LOGGER.error("Cannot open Privacy Policy", e1);
            }
        }
    }

    /**
     * All UI components are created in initComponents; panelLogo and panelLicenseInfo are swapped
     * or wrapped there after creation.
     */
    private JPanel panelLogo;
    private JPanel panelLicenseInfo;
    private JLabel labelSystemInformation;
    private JScrollPane scrollPaneSystemInformation;
    private JTextArea textAreaSystemInformation;
    private JLabel labelDeployedLicence;
    private JScrollPane scrollPaneDeployedLicence;
    private JTextArea textAreaDeployedLicence;
    private JLabel labelLicenceStatus;
    private JScrollPane scrollPaneStatus;
    private JTextArea textAreaLicenceStatus;
    private JLabel labelContactSupport;
    private JPanel panelButtons;
    private JButton buttonUseLicenseKey;
    private JButton buttonCopyLicenseInfo;
    private JButton buttonIgnoreWarning;
    private JPanel updateLicensePanel;
    private JPanel panelLicenseId;
    private JLabel labelLicenseId;
    private JTextField textFieldLicenseId;
    private JLabel labelLicenseKey;
    private JPasswordField textFieldLicenseKey;
    private JLabel labelLicenseIdDiagnosticLevel;
    /**
     * A raw JComboBox; the constructor gives it a DiagnosticLevel model and renderer, so
     * getSelectedItem can be cast to DiagnosticLevel.
     */
    private JComboBox comboBoxDiagnosticLevel;
    private JPanel panelPrivacyPolicy;
    private JPanel buttonBar2;
    private JButton okButton;
    private JButton browseButton;
    private JButton cancelButton;
    private JLabel labelVersion;
    private JLabel labelCopyright;
    private JPanel panelThirdPartyLicences;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
