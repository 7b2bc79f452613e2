/*
 * Checks a remote package library for a newer release, asks the user through
 * UpdateChangeLogDialog, and can download, verify and run a Windows installer. getInstance hands
 * out one shared instance and swaps in the caller's execution context, whose version the dialogs
 * display. checkForUpdates fetches and deserializes the library, then for each package named
 * Automate decides from the manual flag, the stored skip version and the auto-update setting
 * whether to call manualInstall. manualInstall shows the dialog and, when it reports install, runs
 * downloadUpdate, which verifies the file through validateSignature and runCommand, and then
 * installUpdate. The SkipVersion option is written after a successful install or after a skip.
 */
package com.selmevik.workflow.ui.update;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.update.Library;
import com.selmevik.workflow.core.update.Package;
import com.selmevik.workflow.core.utils.general.SerializerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class Updater {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Updater.class);

    /**
     * Created lazily by getInstance; it is public, so other code can also read or replace it
     * directly.
     */
    public static Updater instance = null;
    /**
     * Compared with the signer certificate subject that PowerShell prints.
     */
    public String signingAuthorityCn = "CN=Example Corp., O=Example Corp., L=Example City, S=Example State, C=CA";
    private String libraryAddress = "https://downloads.vendor.example/automate/release/library.xml";
    private String changeLogAddress = "https://downloads.vendor.example/automate/release/changelog.html";
    private ExecutionContext executionContext;

    /**
     * Makes a second call to checkForUpdates return at once while one is running; each exit path
     * of that method clears it.
     */
    private boolean checkForUpdatesInProgress;

    /**
     * Synchronized so that two first calls create only one instance; each call overwrites the
     * context, so the last caller's context is the one later dialogs use.
     */
    public static synchronized Updater getInstance(ExecutionContext executionContext) {
        if (Updater.instance == null) {
            Updater.instance = new Updater();
        }
        instance.executionContext = executionContext;
        return Updater.instance;
    }

    /**
     * Reads stdout to its end first, then stderr, which goes only to the error log. Stdout lines
     * are joined with no separator, so output of Valid followed by a blank line comes back as
     * Valid.
     */
    private String runCommand(String command, String arguments) throws IOException {
        String s;

        LOGGER.info("Running command " + command + " " + arguments);

        Runtime rt = Runtime.getRuntime();
        String[] commands = {command, arguments};
        Process proc = rt.exec(commands);

        StringBuilder output = new StringBuilder();

        try (BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            while ((s = stdout.readLine()) != null) {
                output.append(s);
            }
        }

        try (BufferedReader stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
            while ((s = stderr.readLine()) != null) {
                LOGGER.error(s);
            }
        }

        return output.toString();
    }

    /**
     * Runs two PowerShell queries on the downloaded file and throws SecurityException on either
     * mismatch; that exception is unchecked, so it reaches callers even though only IOException is
     * declared.
     */
    void validateSignature(String temporaryFileName) throws IOException {
        String powerShellArguments;
        String result;
        // Single quotes are doubled so the path stays one PowerShell string literal
        String quotedFileName = String.valueOf(temporaryFileName).replace("'", "''");

        powerShellArguments = "Get-AuthenticodeSignature '" + quotedFileName + "' " + " | select -Expand Status";
        result = runCommand("powershell.exe ", powerShellArguments);

        LOGGER.info("Checking installer signature status: " + result);

        // The status is compared ignoring case and surrounding whitespace, so a result of valid
        // with a trailing newline passes.
        if (!result.trim().equalsIgnoreCase("Valid"))
            throw new SecurityException("File " + temporaryFileName + " is not signed by a trusted autority. Status result: " + result);

        powerShellArguments = "Get-AuthenticodeSignature '" + quotedFileName + "' " + " | select -Expand SignerCertificate | select -Expand Subject";
        result = runCommand("powershell.exe ", powerShellArguments);

        LOGGER.info("Checking installer signature issuer: " + result);

        // After trimming, the subject must match exactly, so any difference in case or spacing
        // fails the check.
        if (!result.trim().equals(signingAuthorityCn))
            throw new SecurityException("File " + temporaryFileName + " is not signed by a trusted authority. Status issuer: " + result);
    }

    String downloadUpdate(String address, Version version) throws IOException {
        // The name carries the version's string form under the user's Downloads folder with
        // Windows separators; FileUtils.copyURLToFile overwrites an existing file, so downloading
        // the same version again replaces it.
        String temporaryFileName = System.getProperty("user.home") + "\\Downloads\\vendor-wfn_" + version + ".msi";
        File temporaryInstallPath = new File(temporaryFileName);

        LOGGER.info("Downloading installer to temporary file " + temporaryFileName);

        FileUtils.copyURLToFile(new URL(address), temporaryInstallPath);
        // The check runs only after the whole file is on disk; if it throws, the file stays in
        // Downloads and no path is returned.
        validateSignature(temporaryFileName);

        return temporaryFileName;
    }

    int installUpdate(String temporaryFileName) throws IOException, InterruptedException {
        String[] cmd = {"msiexec", "/i", temporaryFileName};

        LOGGER.info("Starting installer");

        Process p = Runtime.getRuntime().exec(cmd);
        // Blocks the calling thread until msiexec exits; the exit code is returned as is and
        // judged by manualInstall.
        int exitCode = p.waitFor();

        LOGGER.info("Installer completed with code " + exitCode);

        return exitCode;
    }

    /**
     * A manual check ignores the skip version and reports a failed fetch in a dialog, while an
     * automatic check stays silent and needs a version newer than both the skipped and the current
     * one.
     */
    public void checkForUpdates(boolean manual, String softwareId, Options.AutoUpdate autoUpdate, Version currentVersion) {
        if (checkForUpdatesInProgress) {
            return;
        }
        checkForUpdatesInProgress = true;

        // MANUAL turns off the check at start; a check the user starts by hand passes no setting.
        if (autoUpdate == Options.AutoUpdate.MANUAL) {
            checkForUpdatesInProgress = false;
            return;
        }

        try {
            LOGGER.info("Checking for updates at " + libraryAddress);

            // softwareId is appended to the query string without encoding.
            URL url = new URL(libraryAddress + "?softwareId=" + softwareId);
            Library library = (Library) SerializerFactory.getSerializer().deserialize(url);

            // A null result is treated as no connection; an exception thrown instead goes to the
            // outer catch and is only logged.
            if (library == null) {
                if (manual) {
                    String message = "There was an error checking for updates. Please ensure the computer is connected to Internet.";
                    String[] options = {"OK"};

                    JOptionPane.showOptionDialog(null, message, "Check for Updates",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);
                }

                checkForUpdatesInProgress = false;
                return;
            }

            // Every package named Automate is handled, so a library listing it twice would lead to
            // two prompts.
            for (Package p : library.packages) {
                if (p.name.equals("Automate")) {
                    Version serverVersion = new Version(p.version);
                    LOGGER.info("Detected latest server version " + serverVersion);

                    // Defaults to 0.0.0 when never set, so any server version above that passes
                    // the skip test.
                    String skipVersionText = Options.getInstance().getTextOption("Updates", "SkipVersion", "0.0.0");
                    Version skipVersion = new Version(skipVersionText);

                    if (manual) {
                        if (serverVersion.compareTo(currentVersion) > 0) {
                            // UI requests manual check and newer version is available
                            manualInstall(serverVersion, p);
                        }
                        // UI requests manual check and no newer version is available
                        else {
                            // Shown when the server is not newer; this dialog's skip flag is never
                            // read here, so pressing OK stores nothing.
                            UpdateChangeLogDialog updateChangeLogDialog = new UpdateChangeLogDialog(null, this, serverVersion);
                            updateChangeLogDialog.setTitle("Changelog");
                            updateChangeLogDialog.setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
                            try {
                                updateChangeLogDialog.setDownloadUrl(p.url, serverVersion);
                                updateChangeLogDialog.setEditorPage(changeLogAddress);
                                // The label takes the version from the execution context, not from
                                // the currentVersion argument used in the comparison.
                                updateChangeLogDialog.setLatestVersionInstalled(executionContext.getVersion().toString());
                            } catch (IOException e) {
                                LOGGER.error(e);
                            }

                            updateChangeLogDialog.setVisible(true);
                            updateChangeLogDialog.requestFocus();
                            updateChangeLogDialog.dispose();
                        }
                    }
                    // Automatic detection of updates, checking if the latest version is a newer version than current version
                    // AND newer than the one skipped earlier
                    else if (serverVersion.compareTo(skipVersion) > 0 && serverVersion.compareTo(currentVersion) > 0) {
                        LOGGER.info("Server version is newer");

                        // NOTIFY prompts for any newer version; NOTIFY_MAJOR prompts only when
                        // getMajor rises, for example from 8 to 9 but not from 9 to 9; any other
                        // setting prompts for nothing.
                        if (autoUpdate == Options.AutoUpdate.NOTIFY) {
                            manualInstall(serverVersion, p);
                        } else if (autoUpdate == Options.AutoUpdate.NOTIFY_MAJOR) {
                            if (serverVersion.getMajor() > currentVersion.getMajor()) {
                                manualInstall(serverVersion, p);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace; the in-progress flag is still
            // cleared below.
            LOGGER.warn("Cannot check for updates, " + e.getMessage());
        }

        checkForUpdatesInProgress = false;
    }

    /**
     * Public, so it can also run outside checkForUpdates and its in-progress guard.
     */
    public void manualInstall(Version serverVersion, Package p) {
        UpdateChangeLogDialog updateChangeLogDialog = new UpdateChangeLogDialog(null, this, serverVersion);

        try {
            updateChangeLogDialog.setDownloadUrl(p.url, serverVersion);
            updateChangeLogDialog.setEditorPage(changeLogAddress);
            updateChangeLogDialog.setCurrentAndServerVersions(executionContext.getVersion().toString(), p.version);
        } catch (IOException e) {
            LOGGER.error(e);
        }

        updateChangeLogDialog.setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        // Blocks here until one of the buttons hides the modal dialog.
        updateChangeLogDialog.setVisible(true);
        updateChangeLogDialog.requestFocus();

        // Disposing does not reset the dialog's flags, so they can still be read below.
        updateChangeLogDialog.dispose();

        if (updateChangeLogDialog.getInstall()) {
            LOGGER.info("Installing update");

            try {
                String temporaryFileName = downloadUpdate(p.url, serverVersion);
                int exitCode = installUpdate(temporaryFileName);
                // 3010: installed successfully, restart required
                if (exitCode != 0 && exitCode != 3010) {
                    throw new IOException("Install exit code " + exitCode);
                }

                // Recording the installed version as skipped stops automatic checks from offering
                // it again, since they need a server version strictly greater than the skip
                // version.
                Options.getInstance().setTextOption("Updates", "SkipVersion", serverVersion.toString());

                String[] options = {"OK"};
                JOptionPane.showOptionDialog(null, "New version " + serverVersion + " installed, " +
                                "please restart Nuix to ensure the latest version\nis loaded.", "Update",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        null, options, options[0]);

            } catch (Exception e) {
                // Any failure in the download, the signature check or the install lands here,
                // including the unchecked SecurityException; the user sees a warning and
                // SkipVersion is left unchanged.
                LOGGER.error(e.getMessage(), e);
                String[] options = {"OK"};
                JOptionPane.showOptionDialog(null, "An error occurred while trying to install " +
                                "new version, please attempt\nto install the latest version manually or contact support@vendor.example",
                        "Update", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);
            }
        }

        // The skip is recorded whether or not an install was tried; automatic checks then pass
        // over this version and anything not newer than it.
        if (updateChangeLogDialog.getSkip()) {
            Options.getInstance().setTextOption("Updates", "SkipVersion", serverVersion.toString());
        }
    }
}
