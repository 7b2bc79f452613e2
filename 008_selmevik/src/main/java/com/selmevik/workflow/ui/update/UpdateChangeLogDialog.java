/*
 * Shows a modal, always-on-top dialog that tells the user which version is installed, offers three
 * buttons, and records the user's choice in two flags. Updater builds it and calls the setters to
 * fill in the changelog address and the label text, then shows it. Because the dialog is modal,
 * setVisible(true) blocks the caller until a button hides it, after which the caller reads getSkip
 * and getInstall. The View Changelog and Download buttons both open a browser page built from the
 * stored changelog address, while the third button sets the skip flag.
 */
package com.selmevik.workflow.ui.update;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdateChangeLogDialog extends JDialog {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UpdateChangeLogDialog.class);

    /**
     * Both flags start false and are read by the caller after the modal dialog returns; closing
     * the window from its title bar leaves them unchanged.
     */
    private boolean install = false;
    private boolean skip = false;
    private Updater updater;
    private String url;
    private Version serverVersion;
    /**
     * Set by setEditorPage; both browse handlers build their URI from it, so if it is unset the
     * handler's exception is caught and logged and the dialog stays open.
     */
    private String changelog;

    public UpdateChangeLogDialog(Frame owner, Updater updater, Version serverVersion) {
        super(owner);
        this.updater = updater;
        this.serverVersion = serverVersion;
        initComponents();
    }

    public boolean getInstall() {
        return install;
    }

    public boolean getSkip() {
        return skip;
    }

    /**
     * Used when nothing newer exists: Download is hidden and the third button reads OK, but
     * pressing it still runs cancelButtonActionPerformed and sets the skip flag.
     */
    public void setLatestVersionInstalled(String currentVersion) {
        labelCurrentVersion.setText("You have version the latest version (" + currentVersion + ") currently installed");
        okButton.setVisible(false);
        cancelButton.setText("OK");
    }

    /**
     * Changes only the label; all three buttons keep their default text and visibility.
     */
    public void setCurrentAndServerVersions(String currentVersion, String serverVersion) {
        labelCurrentVersion.setText("You have version " + currentVersion + " currently installed. Latest version available is " + serverVersion);
    }

    public void setDownloadUrl(String url, Version version) {
        this.url = url;
    }

    public void setEditorPage(String changelogUrl) throws IOException {
        changelog = changelogUrl;
    }


    // Cancel/OK Buttons
    private void cancelButtonActionPerformed(ActionEvent e) {
        // Hiding rather than disposing ends the caller's blocked setVisible call while the flags
        // stay readable.
        skip = true;
        this.setVisible(false);
    }

    private void okButtonActionPerformed(ActionEvent e) {
        try {
            // If the desktop or its browse action is unsupported, nothing opens but the dialog is
            // still hidden; only an exception, such as a bad URI or a browse failure, keeps it
            // open.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    // Swaps the page name, so an address ending in changelog.html opens index.html
                    // in the same folder; an address without that name is used unchanged.
                    desktop.browse(new URI(changelog.replace("changelog.html", "index.html")));
                }
            }
            this.setVisible(false);
        } catch (Exception ex) {
            LOGGER.error("Cannot view changelog", ex);
        }
    }

    /**
     * Fires when the window is disposed, not when the buttons merely hide it.
     */
    private void thisWindowClosed(WindowEvent e) {
        this.dispose();
    }

    private void viewChangelogButtonActionPerformed(ActionEvent e) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(changelog));
                }
            }
            this.setVisible(false);
        } catch (Exception ex) {
            LOGGER.error("Cannot view changelog", ex);
        }
    }

    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        labelCurrentVersion = new JLabel();
        buttonBar = new JPanel();
        viewChangelogButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();

        {
            setTitle("Update available");
            setModal(true);
            setAlwaysOnTop(true);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    thisWindowClosed(e);
                }
            });
            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout());

            {
                dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
                dialogPane.setLayout(new BorderLayout());

                {
                    // The label spans all three columns of the first row; the second row stays
                    // empty.
                    contentPanel.setLayout(new FormLayout(
                            "default, $lcgap, default:grow",
                            "default, $lgap, default"));
                    contentPanel.add(labelCurrentVersion , CC.xywh(1, 1, 3, 1));
                }
                dialogPane.add(contentPanel, BorderLayout.CENTER);

                {
                    buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                    // The buttons sit in columns 4, 6 and 8, and the growing columns 2 and 10 on
                    // either side take the spare width so the group stays centred.
                    buttonBar.setLayout(new FormLayout(
                            "$lcgap, ${growing-button}, $lcgap, default, $lcgap, $button, $rgap, $button, $lcgap, ${growing-button}",
                            "pref, $lgap, default"));
                    viewChangelogButton.setText("View Changelog");
                    viewChangelogButton.addActionListener(e -> viewChangelogButtonActionPerformed(e));
                    buttonBar.add(viewChangelogButton, CC.xy(4, 1));
                    okButton.setText("Download");
                    okButton.addActionListener(e -> okButtonActionPerformed(e));
                    buttonBar.add(okButton, CC.xy(6, 1));
                    cancelButton.setText("Skip this version");
                    cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                    buttonBar.add(cancelButton, CC.xy(8, 1));
                }
                dialogPane.add(buttonBar, BorderLayout.SOUTH);
            }
            contentPane.add(dialogPane, BorderLayout.CENTER);
            // The size is fixed, and a JLabel does not wrap plain text, so a long version string
            // can be cut off.
            setSize(560, 175);
            setLocationRelativeTo(getOwner());
        }

    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel labelCurrentVersion;
    private JPanel buttonBar;
    private JButton viewChangelogButton;
    private JButton okButton;
    private JButton cancelButton;
}
