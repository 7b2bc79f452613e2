/*
 * Builds a MIME email and sends it over SMTP with JavaMail in one static call. Connection settings
 * are written into the JVM-wide system properties and a new Session is made from them, with an
 * authenticator only when both credentials are given. The body goes first into an outer multipart,
 * either as plain text or as HTML whose known icon URLs are rewritten to cid references and backed
 * by inline image parts. The workflow log, report and extra files follow as attachments. A failed
 * attachment is logged and skipped, while address and send errors propagate as MessagingException.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.ui.SvgIcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.Icon;

public class EmailUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EmailUtils.class);

    /**
     * Same as the full overload with no CC recipients.
     */
    public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom, String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml, String workflowLog, String reportFilePath, Set<String> additionalAttachments, String smtpUsername, String smtpPassword) throws MessagingException {
        sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom, emailTo, emailSubject, emailMessage, emailMessageIsHtml, workflowLog, reportFilePath, additionalAttachments, smtpUsername, smtpPassword, null);
    }

    /**
     * Recipient strings are semicolon-separated lists. A null emailTo fails on the split, and a
     * malformed address throws AddressException before anything is sent.
     */
    public static void sendEmail(String emailSmtpServer, boolean emailTLS, int emailSmtpPort, String emailFrom, String emailTo, String emailSubject, String emailMessage, boolean emailMessageIsHtml, String workflowLog, String reportFilePath, Set<String> additionalAttachments, String smtpUsername, String smtpPassword, String emailCc) throws MessagingException {
        LOGGER.info("Preparing email");
        // Get system properties
        Properties properties = System.getProperties();

        // Setup mail server
        properties.setProperty("mail.smtp.host", emailSmtpServer);
        // properties is the shared System properties object, so each key set here outlives the
        // call and is visible to the rest of the process. Writing starttls as "false" explicitly
        // stops a previous TLS send from carrying over into this one.
        if (emailTLS) {
            properties.put("mail.smtp.starttls.enable", "true");
        } else {
            properties.put("mail.smtp.starttls.enable", "false");
        }

        // Timeouts are in milliseconds (30000 = 30 s) and are set under both the smtp and smtps
        // prefixes.
        properties.put("mail.smtp.connectiontimeout", "30000");
        properties.put("mail.smtp.timeout", "30000");
        properties.put("mail.smtps.timeout", "30000");
        properties.put("mail.smtps.connectiontimeout", "30000");

        // Both credentials must be non-null. Empty strings still turn authentication on.
        boolean authentication = (smtpUsername != null && smtpPassword != null) ? true : false;
        if (authentication) {
            properties.put("mail.smtp.auth", "true");
        } else {
            properties.put("mail.smtp.auth", "false");
        }

        properties.put("mail.smtp.port", String.valueOf(emailSmtpPort));

        // Captures the credentials. It is only handed to the session when authentication is on.
        Authenticator authenticator = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpUsername, smtpPassword);
            }
        };

        Session session;
        if (authentication) {
            // Session.getInstance builds a fresh session each call, so the properties set above
            // take effect now.
            session = Session.getInstance(properties, authenticator);
        } else {
            session = Session.getInstance(properties);
        }

        MimeMessage message = new MimeMessage(session);

        // Outer multipart: the body part goes in first and the attachments are appended after it.
        Multipart messageMultiPart = new MimeMultipart();

        MimeBodyPart messageBodyPart = new MimeBodyPart();

        // Set From: header field of the header.
        message.setFrom(new InternetAddress(emailFrom));
        // Each piece is trimmed and blank pieces are skipped, so "a; ;b;" yields the two
        // recipients a and b.
        String[] emailToAddresses = emailTo.split(";");
        // Set To: header field of the header.
        for (String emailToAddress : emailToAddresses) {
            if (emailToAddress.trim().length() > 0) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailToAddress.trim()));
            }
        }

        // Set CC: header field of the header.
        if (emailCc != null) {
            // Parsed like the TO list. A null emailCc adds no CC recipients.
            String[] emailCcAddresses = emailCc.split(";");
            for (String emailCcAddress : emailCcAddresses) {
                if (emailCcAddress.trim().length() > 0) {
                    message.addRecipient(Message.RecipientType.CC, new InternetAddress(emailCcAddress.trim()));
                }
            }
        }
        // Set Subject: header field
        message.setSubject(emailSubject);

		if (emailMessageIsHtml) {
			// The "related" subtype groups the HTML with its inline images so mail clients resolve
			// the cid references against sibling parts.
			MimeMultipart htmlMultipart = new MimeMultipart("related");
			BodyPart htmlBodyPart = new MimeBodyPart();
			// originalEmailMessage keeps the unrewritten HTML, so the second loop can still find the
			// original icon URLs after emailMessage has been rewritten.
			String originalEmailMessage = emailMessage;
			// Only an exact double-quoted src attribute holding the icon URL is rewritten. The src
			// becomes "cid:" plus the prefix and the enum name.
			for (IconType iconType : IconType.values()) {
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				// The rewritten src "cid:selmevik-<NAME>" must match the Content-ID given to that
				// icon's image part below.
				if (emailMessage.contains(iconSrc)) {
					emailMessage = emailMessage.replace(iconSrc,
							"src=\"cid:selmevik-" + iconType.name() + "\"");
				}
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Message body:\n-------\n" + emailMessage + "\n-------");
			}
			// Sets the HTML with an explicit UTF-8 charset.
			htmlBodyPart.setContent(emailMessage, "text/html; charset=utf-8");
			htmlMultipart.addBodyPart(htmlBodyPart);

			// Adds one image part for each icon type whose URL occurred in the unrewritten HTML,
			// so only icons actually referenced are embedded.
			for (IconType iconType : IconType.values()) {
				String iconSrc = "src=\"" + Icons.getInstance().getIconUrl(iconType) + "\"";
				if (originalEmailMessage.contains(iconSrc)) {
					originalEmailMessage = originalEmailMessage.replace(iconSrc, "src=\"cid:selmevik-" + iconType.name() + "\"");
					MimeBodyPart iconBodyPart = new MimeBodyPart();
					iconBodyPart.setDisposition("inline");
					// LOGO is requested from Icons with size 0, every other icon with 80.
					int size = 80;
					if (iconType == IconType.LOGO) {
						size = 0;
					}
					Icon icon = Icons.getInstance().getIcon(iconType, size);
					// SVG icons are rendered to PNG in memory. If rendering fails, this icon's
					// part is not added and the loop moves to the next icon type.
					if (icon instanceof SvgIcon) {
						SvgIcon svgIcon = (SvgIcon) icon;
						ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
						try {
							svgIcon.getPngStream(pngOutputStream);
							ByteArrayInputStream pngInputStream = new ByteArrayInputStream(pngOutputStream.toByteArray());
							iconBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(pngInputStream, "image/png")));
						} catch (IOException e) {
							LOGGER.error("Cannot get PNG stream", e);
							LOGGER.error("Unexpected error", e);
							continue;
						}
					} else {
						// Other icons are loaded as a class-path resource located by the icon URL
						// string.
						DataSource dataSource = new URLDataSource(EmailUtils.class.getResource(Icons.getInstance().getIconUrl(iconType)));
						iconBodyPart.setDataHandler(new DataHandler(dataSource));
					}
					// MIME Content-ID values are wrapped in angle brackets. The cid in the HTML
					// refers to the same id without them.
					iconBodyPart.setContentID("<selmevik-" + iconType.name() + ">");
					iconBodyPart.setFileName("selmevik-" + iconType.toString().toLowerCase() + ".png");
					htmlMultipart.addBodyPart(iconBodyPart);
				}
			}

			// The related multipart becomes the content of messageBodyPart, which is then the
			// first part of the outer multipart.
			messageBodyPart.setContent(htmlMultipart);

			messageMultiPart.addBodyPart(messageBodyPart);
		} else {

			// Now set the actual message
			messageBodyPart.setText(emailMessage);

			messageMultiPart.addBodyPart(messageBodyPart);
		}

        // Declared outside the try so the finally block after sending can delete it.
        File workflowLogFile = null;
        if (workflowLog != null) {
            try {
                LOGGER.info("Attaching workflow log");
                // The log text goes to a temp file using the platform default charset. Recipients
                // see it as WorkflowLog.txt whatever the temp name is.
                workflowLogFile = File.createTempFile("WorkflowLog", ".txt");
                Files.write(Paths.get(workflowLogFile.getAbsolutePath()), workflowLog.getBytes());
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(workflowLogFile);
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName("WorkflowLog.txt");
                attachmentBodyPart.setDisposition(Part.ATTACHMENT);
                messageMultiPart.addBodyPart(attachmentBodyPart);
            } catch (Exception ex) {
                // Any failure leaves the log out of the email, which is still sent.
                LOGGER.error("Cannot attach workflow log file", ex);
            }
        }

        if (reportFilePath != null) {
            try {
                LOGGER.info("Attaching report");
                // The attachment takes the file's own name without its directory.
                File workflowReportFile = new File(reportFilePath);
                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(workflowReportFile);
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName(workflowReportFile.getName());
                attachmentBodyPart.setDisposition(Part.ATTACHMENT);
                messageMultiPart.addBodyPart(attachmentBodyPart);
            } catch (Exception ex) {
                LOGGER.error("Cannot attach report file", ex);
            }
        }
        
        if (additionalAttachments != null) {
        	// Each path gets its own try, so one bad file is logged and the remaining files are
        	// still attached.
        	for (String additionalAttachment : additionalAttachments) {
	            try {
	                LOGGER.info("Attaching file " + additionalAttachment);
	                File attachmentFile = new File(additionalAttachment);
	                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
	                DataSource source = new FileDataSource(attachmentFile);
	                attachmentBodyPart.setDataHandler(new DataHandler(source));
	                attachmentBodyPart.setFileName(attachmentFile.getName());
	                attachmentBodyPart.setDisposition(Part.ATTACHMENT);
	                messageMultiPart.addBodyPart(attachmentBodyPart);
	            } catch (Exception ex) {
	                LOGGER.error("Cannot attach file", ex);
	            }
        	}
        }
        // The finally removes the temp log file whether Transport.send succeeds or throws.
        try {
            message.setContent(messageMultiPart);
            // Send message
            Transport.send(message);
        } finally {
            if (workflowLogFile != null) {
                workflowLogFile.delete();
            }
        }
        // Reached only when send returned without throwing.
        LOGGER.info("Email sent successfully");
    }
}
