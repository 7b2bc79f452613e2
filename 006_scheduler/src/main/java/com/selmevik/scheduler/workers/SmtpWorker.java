/*
 * Sends email models over SMTP using JavaMail. The constructor looks up one SMTP server, turns its
 * host, port, TLS and authentication settings into a Session kept in a field, and creates a worker
 * pool. submit queues each email on that pool: the shared Session builds and sends a MIME message,
 * and the outcome is then written back through the configuration DAO. The static sendEmail
 * overload instead builds a fresh Session from a given server model for a single call. setSession
 * may be called again to swap the Session used by later tasks.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.api.smtp.SmtpServer;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.CollectionUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SmtpWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpWorker.class);
    private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    private final ThreadPoolExecutor emailThreadPool;
    /**
     * Replaced by setSession, but left unchanged when building a new Session fails, so queued
     * tasks keep using whatever Session was set before.
     */
    private Session session;

    public SmtpWorker(SchedulerApplication schedulerApplication, String smtpServerId, int corePoolSize) {
        this.schedulerApplication = schedulerApplication;
        // Needs schedulerApplication already assigned, because the error path of setSession
        // reports through it.
        this.setSession(schedulerApplication.getSmtpServerResource().getSmtpServer(smtpServerId));
        this.emailThreadPool = CollectionUtils.createTimeoutThreadPool(getClass().getSimpleName(), corePoolSize, 30);
    }

    public void submit(SmtpEmailModel emailModel) {
        // Runs asynchronously, so submit returns at once; any failure is recorded on the email
        // model rather than thrown to the caller.
        emailThreadPool.submit(() -> {
            try {
                sendEmail(session, emailModel);
            } catch (Exception e) {
                LOGGER.error("Error sending email: " + emailModel.getId(), e);
                emailModel.getStatus().setError(iu.getFormattedString("EmailResource.ErrorSendingSmtpEmail", e));
                emailModel.setState(EmailState.ERROR);
            }
            // Persisting runs whether the send worked or not. Failures here are only logged, so
            // the model in memory may differ from what was stored.
            try {
                schedulerApplication.getSchedulerConfigurationDao().updateSmtpEmail(emailModel);
                schedulerApplication.getSmtpServerResource().updateFailedToSends(emailModel.getSmtpServerId());
            } catch (Exception e) {
                LOGGER.error("Error updating email: " + emailModel.getId(), e);
            }
        });
    }

    public ThreadPoolExecutor getEmailThreadPool() {
        return emailThreadPool;
    }

    /**
     * Builds a new Session for each call from the given server settings and sends synchronously.
     * An IOException for a missing password, or a MessagingException from sending, reaches the
     * caller.
     */
    public static void sendEmail(SmtpServerModel smtpServerModel, SmtpEmailModel emailModel) throws Exception {
        sendEmail(getSmtpServerSession(smtpServerModel), emailModel);
    }

    private static void sendEmail(Session session, SmtpEmailModel emailModel) throws MessagingException {

        LOGGER.info("Sending email: " + emailModel.getId());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(emailModel.getFrom()));

        String[] recipientsTo = emailModel.getTo().split(";");
        for (String to : recipientsTo) {
            if (to.trim().length() > 0) {
                message.addRecipients(Message.RecipientType.TO, to.trim());
            }
        }
        if (emailModel.getCc() != null) {
            String[] recipientsCc = emailModel.getCc().split(";");
            for (String cc : recipientsCc) {
                if (cc.trim().length() > 0) {
                    message.addRecipients(Message.RecipientType.CC, cc.trim());
                }
            }
        }

        message.setSubject(emailModel.getSubject());

        Multipart mainMultipart = new MimeMultipart();
        // Only an explicit TRUE selects HTML; null or FALSE sends plain text.
        if (Boolean.TRUE.equals(emailModel.getHtmlFormat())) {

            // A related multipart lets the inline logo part be referenced from the HTML by its
            // Content-ID.
            MimeMultipart htmlMultipart = new MimeMultipart("related");

            MimeBodyPart htmlBodyPart = new MimeBodyPart();
            String emailMessage = emailModel.getMessage();
            // The HTML marks the logo position with the placeholder src="LOGO"; every occurrence
            // is rewritten to a cid: reference to the image part attached below.
            boolean containsLogoIcon = emailMessage.contains("src=\"LOGO\"");
            //Embed icons in email message
            if (containsLogoIcon) {
                emailMessage = emailMessage.replace("src=\"LOGO\"", "src=\"cid:selmevik-LOGO\"");

            }
            htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
            htmlMultipart.addBodyPart(htmlBodyPart);

            //Add icons to email message if required
            if (containsLogoIcon) {
                MimeBodyPart iconBodyPart = new MimeBodyPart();
                iconBodyPart.setFileName("company-logo-name.png");
                // The Content-ID is the cid: value from the rewritten HTML wrapped in angle
                // brackets; if the two differ, mail clients cannot link the image to the img tag.
                iconBodyPart.setContentID("<selmevik-LOGO>");
                iconBodyPart.setDisposition("inline");
                // Loaded from the classpath, so the image must be packaged with the application.
                URL logoIconUrl = SmtpWorker.class.getResource("/logo/logo-selmevik-name.png");
                iconBodyPart.setDataHandler(new DataHandler(logoIconUrl));
                htmlMultipart.addBodyPart(iconBodyPart);
            }

            // The related part is wrapped in a body part so that HTML and plain text both end up
            // inside the same outer multipart.
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(htmlMultipart);

            mainMultipart.addBodyPart(bodyPart);

        } else {
            MimeBodyPart textBodyPart = new MimeBodyPart();
            textBodyPart.setText(emailModel.getMessage(), "utf-8");
            mainMultipart.addBodyPart(textBodyPart);
        }

        message.setContent(mainMultipart);
        // Transport.send connects using the Session's properties and authenticator and throws
        // MessagingException on failure, in which case none of the state updates below run.
        Transport.send(message);
        LOGGER.info("Email sent successfully");

        emailModel.setState(EmailState.SENT);
        emailModel.setSentDate(DateTime.now(DateTimeZone.UTC).getMillis());
        // Clears only an earlier ERROR status, for example one left by a previous failed attempt,
        // so a successful resend leaves no stale error.
        if (State.ERROR.equals(emailModel.getStatus().getCode())){
            emailModel.getStatus().reset();
        }
    }


    /**
     * On success, also clears an ERROR status left on the server model. On failure, it logs,
     * stores a localized error on the server, and fires an SMTP_SERVER_ERROR webhook event
     * carrying the server as returned by setUserPermissions for a system user.
     */
    public void setSession(SmtpServerModel smtpServerModel) {
        try {
            session = getSmtpServerSession(smtpServerModel);
            if(smtpServerModel.getStatus().getCode() == State.ERROR) {
                smtpServerModel.getStatus().reset();
            }
        } catch (IOException e) {
            LOGGER.error("Error setting smtp server session for: " + smtpServerModel.getId(), e);
            smtpServerModel.getStatus().setError(iu.getFormattedString("SmtpWorker.SessionException", e));
            SmtpServer eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), smtpServerModel);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SMTP_SERVER_ERROR, eventResult);
        }
    }

    /**
     * Maps the server model onto standard JavaMail smtp properties. Connect and read timeouts are
     * 30000 ms, that is 30 seconds. STARTTLS and auth are set explicitly to true or false from
     * Boolean flags, where null counts as false.
     */
    private static Session getSmtpServerSession(SmtpServerModel smtpServerModel) throws IOException {

        final Properties properties = new Properties();
        properties.setProperty("mail.transport.protocol", "smtp");
        properties.setProperty("mail.smtp.host", smtpServerModel.getHost());
        properties.setProperty("mail.smtp.port", String.valueOf(smtpServerModel.getPort()));
        properties.setProperty("mail.smtp.connectiontimeout", "30000");
        properties.setProperty("mail.smtp.timeout", "30000");
        if (Boolean.TRUE.equals(smtpServerModel.getTls())) {
            properties.setProperty("mail.smtp.starttls.enable","true");
        } else {
            properties.setProperty("mail.smtp.starttls.enable","false");
        }
        if (Boolean.TRUE.equals(smtpServerModel.getAuthentication())) {
            properties.setProperty("mail.smtp.auth","true");
            String username = smtpServerModel.getUsername();
            String password = smtpServerModel.getPassword();
            // With authentication on, a null password is refused before any Session is created.
            if (password == null){
                throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));
            }
            // The authenticator hands JavaMail the username and password whenever the server asks
            // for credentials.
            return Session.getInstance(properties, new PasswordAuthenticator(username, password));
        } else {
            properties.setProperty("mail.smtp.auth","false");
            return Session.getInstance(properties);
        }
    }

    /**
     * Holds one credential pair and returns it unchanged for every authentication request.
     */
    private static class PasswordAuthenticator extends Authenticator {

        private final String username;
        private final String password;

        private PasswordAuthenticator(final String username, final String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

}
