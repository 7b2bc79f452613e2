/*
 * Holds the settings for a notification step that can show an interactive message, send an email,
 * or both. The constructor gives every option a default. Curly-brace placeholders such as
 * {workflow_name} and {smtp_server} are kept as plain text here and evaluated at run time by the
 * implementation subclass. Each getDisplay method reports whether its field applies, based on the
 * interactive or email switch. getPrerequisites rejects interactive mode for unattended runs and
 * submissions.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotifyOperation extends Operation {

    public boolean interactive;
    public String interractiveTitle;

    /**
     * The interactive title, message and workbench flag apply only when interactive is true.
     */
    public boolean getDisplayInterractiveTitle() {
        return interactive;
    }
    public String interactiveMessage;
    public boolean getDisplayInteractiveMessage() {
        return interactive;
    }
    public boolean interactiveShowWorkbench;

    public boolean getDisplayInteractiveShowWorkbench() {
        return interactive;
    }

    public boolean email;

    public String emailFrom;
    /**
     * Each email display flag below just returns email. Only the SMTP username and password also
     * need smtpAuthentication.
     */
    public boolean getDisplayEmailFrom() {
        return email;
    }

    public String emailTo;

    public boolean getDisplayEmailTo() {
        return email;
    }

    public String emailSubject;

    public boolean getDisplayEmailSubject() {
        return email;
    }

    public String emailSmtpServer;

    public boolean getDisplayEmailSmtpServer() {
        return email;
    }

    public boolean emailTLS;

    public boolean getDisplayEmailTLS() {
        return email;
    }

    public int emailSmtpPort;

    public boolean getDisplayEmailSmtpPort() {
        return email;
    }

    @ExcludeFromPrintableOptions
    public String emailMessage;

    public boolean getDisplayEmailMessage() {
        return email;
    }

    public boolean emailMessageIsHtml;

    public boolean getDisplayEmailMessageIsHtml() {
        return email;
    }

    public boolean attachWorkflowLog;

    public boolean getDisplayAttachWorkflowLog() {
        return email;
    }

    public boolean attachReport;

    /**
     * Each entry is an array whose first element the implementation reads as the attachment path
     * string. It skips entries where that element is null or blank.
     */
    public List<Object[]> additionalAttachments;

    public boolean smtpAuthentication;

    public String smtpUsername;

    @ExcludeFromPrintableOptions
    public String smtpPassword;

    public boolean getDisplayAttachReport() {
        return email;
    }

    public boolean getDisplayAdditionalAttachments() {
        return email;
    }
    public boolean getDisplaySmtpAuthentication() {
        return email;
    }

    /**
     * Credentials apply only when both switches are on. For example, email true with
     * smtpAuthentication false gives false here and in the password flag.
     */
    public boolean getDisplaySmtpUsername() {
        return email && smtpAuthentication;
    }

    public boolean getDisplaySmtpPassword() {
        return email && smtpAuthentication;
    }

    public NotifyOperation() {
        super();
        interactive = false;
        interractiveTitle = "Workflow {workflow_name} notification";
        interactiveMessage = "Notification message\n\n";
        interactiveShowWorkbench = false;
        requiresCase = false;

        email = false;
        emailFrom = "notifications@mailer.example";
        emailTo = "";
        emailSubject = "{workflow_name} status";
        // The server, username and password defaults are placeholders that are resolved through
        // parameter evaluation when the email is sent.
        emailSmtpServer = "{smtp_server}";
        emailTLS = true;
        // Port and TLS are independent settings that are passed to the mailer together. Their
        // defaults are 25 and true.
        emailSmtpPort = 25;
        // The default HTML body is a template of placeholders for style, logo, workflow name and
        // status. It is expanded in one evaluation step before sending, and emailMessageIsHtml is
        // set to true to match it.
        emailMessage = "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<style>{simple_style_html}</style>\n"
                + "<body>\n"
                + "{selmevik_logo_html}\n\n"
                + "<h2>Workflow {workflow_name} status</h2>\n"
                + "{workflow_status_html}\n\n"
                + "</body>\n"
                + "</html>\n";

        emailMessageIsHtml = true;
        attachWorkflowLog = true;
        attachReport = true;
        // The list starts empty, so the implementation can iterate over it without a null check.
        additionalAttachments = new ArrayList<>();
        smtpAuthentication = false;
        smtpUsername = "{smtp_username}";
        smtpPassword = "{smtp_password}";
    }

    @Override
    public String getName() {
        return iu.getString("NotifyOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> result = new ArrayList<>();

        // An interactive setting produces a message for RUN_UNATTENDED and SUBMIT_UNATTENDED.
        // Every other activity accepts it.
        if (activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) {
            if (interactive) {
                result.add(iu.getString("NotifyOperation.Prerequisites.CannotUseInteractiveSetting"));
            }
        }

        return result;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> result = new HashSet<>();
        return result;
    }
}
