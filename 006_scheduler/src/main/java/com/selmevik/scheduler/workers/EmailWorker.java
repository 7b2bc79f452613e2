package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Builds email messages and submits emails to SMTP workers.
 */
public class EmailWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EmailWorker.class);

    private final SchedulerApplication schedulerApplication;

    private final Map<String, SmtpWorker> smtpWorkers;

    public EmailWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.smtpWorkers = new ConcurrentHashMap<>();
    }

    /**
     * Submits an email for processing. To support retries, the attempts
     * count of the email will be incremented. If the max attempts are reached,
     * the email will be set to the PURGED state and will not be attempted again.
     * Otherwise, the email will be assigned the PENDING state and submitted
     * to the appropriate SMTP Worker for processing.
     *
     * @param emailModel The email to submit.
     */
    public void submitEmail(SmtpEmailModel emailModel) {
        // The attempt count is checked before it is incremented. With a maximum of 3, sends happen
        // at counts 0, 1 and 2, which become 1, 2 and 3. The next submit then purges the email.
        if (emailModel.getAttempts() >= schedulerApplication.getConfiguration().getSmtpServerEmailMaxAttempts()) {
            emailModel.setState(EmailState.PURGED);
            schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(emailModel);
            return;
        }
        
        // The state and the higher count are saved before the email is handed to the worker, so a
        // later resubmit sees the new count.
        emailModel.setState(EmailState.PENDING);
        emailModel.incrementAttempts();
        schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(emailModel);
        this.getSmtpWorker(emailModel.getSmtpServerId()).submit(emailModel);
    }

    /**
     * Gets the SMTP worker for the provided SMTP server, creating one if it
     * doesn't already exist for the server.
     *
     * @param smtpServerId The id of the server to get or create a worker for.
     * @return The worker.
     */
    private SmtpWorker getSmtpWorker(String smtpServerId) {
        // computeIfAbsent creates at most one worker per server id, even when submits arrive at
        // the same time.
        return smtpWorkers.computeIfAbsent(smtpServerId, k -> new SmtpWorker(schedulerApplication, smtpServerId, 8));
    }

    /**
     * Gets the worker for the provided SMTP server (if one exists) and sets its
     * active mail session to a new session built with the latest server
     * configurations.
     *
     * @param smtpServerId The id of the server to get the worker for.
     * @param smtpServerModel The latest server configuration.
     */
    public void updateSmtpWorker(String smtpServerId, SmtpServerModel smtpServerModel) {
        // No worker is created here. A server with no worker yet is ignored.
        SmtpWorker smtpWorker = smtpWorkers.get(smtpServerId);

        if (smtpWorker != null) {
            smtpWorker.setSession(smtpServerModel);
        }
    }

    /**
     * If there's a worker for the specified SMTP server, remove it.
     *
     * @param smtpServerId The ID of the SMTP server to remove a worker for.
     */
    public void removeSmtpWorker(String smtpServerId) {
        SmtpWorker smtpWorker = smtpWorkers.remove(smtpServerId);

        if (smtpWorker != null) {
            // shutdownNow interrupts sends in progress. The queued tasks it returns are thrown
            // away.
            smtpWorker.getEmailThreadPool().shutdownNow();
        }
    }

    /**
     * Builds the HTML message for a SMTP email based on the provided parameters.
     * The HTML will be built based on the smtpEmailTestMessage.html template
     * stored within the module's resources.
     *
     * @param submittedBy The submitter, or null to remove the created-by row.
     * @param emailModel The email.
     * @param description The description, or null to remove it.
     * @param viewLink The view link, or null to remove it.
     * @return The HTML message.
     */
    public static String buildTemplateHtmlMessage(String submittedBy, SmtpEmailModel emailModel, String description, 
            String viewLink) {

        try {
            String resourceName = "/templates/smtpEmailTestMessage.html";
            String messageHtml;
            try (InputStream stream = EmailWorker.class.getResourceAsStream(resourceName)) {
                messageHtml = IOUtils.toString(stream, StandardCharsets.UTF_8);
            }

            // Times are shown in UTC to the minute, and the zone name is printed after them.
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.of("UTC"));
            messageHtml = messageHtml.replace("{email_type}", emailModel.getType().toString());
            messageHtml = messageHtml.replace("{created_date}", dateTimeFormatter.format(Instant.ofEpochMilli(emailModel.getCreatedDate())));

            // A null value leaves its placeholder in place. The element holding it is removed
            // after parsing, below.
            if (submittedBy != null) {
                messageHtml = messageHtml.replace("{created_by}", submittedBy);
            }

            if (description != null) {
                messageHtml = messageHtml.replace("{email_description}", description);
            }

            if (viewLink != null) {
                messageHtml = messageHtml.replace("{view_link}", viewLink);
            }

            // Removal is done on the parsed document by element id. If an id is missing from the
            // template, it is skipped.
            Document messageDoc = Jsoup.parse(messageHtml);

            Element createdByElement = messageDoc.getElementById("created-by-row");
            if (submittedBy == null && createdByElement != null) {
                createdByElement.remove();
            }

            Element descriptionElement = messageDoc.getElementById("email-description");
            if (description == null && descriptionElement != null) {
                descriptionElement.remove();
            }

            Element viewLinkElement = messageDoc.getElementById("view-link");
            if (viewLink == null && viewLinkElement != null) {
                viewLinkElement.remove();
            }

            return messageDoc.toString();
        } catch (IOException e) {
            LOGGER.error("Error building templateHtmlMessage: ", e);

            if (viewLink != null) {
                return "<a href='" + viewLink + "'>" + viewLink + "</a>";
            } else {
                return "";
            }
        }
    }

}
