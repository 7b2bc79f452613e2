/*
 * Runs the scheduler's e-mail and webhook notification paths end to end, against a GreenMail SMTP
 * server on a free local port and a JDK HttpServer endpoint. The shared SchedulerCalls instance
 * supplies the Dropwizard app and the signed-in request helpers. start signs in and starts the
 * mail server once, and emptyMailbox clears every mailbox before each test, so mailTo only sees
 * mail sent during the current test. Results are polled rather than awaited: mailTo retries for
 * about ten seconds, and webhook bodies arrive through a blocking queue. Some tests go past the
 * REST API into the application's configuration store, either to seed failed emails or to read
 * back stored profiles.
 */
package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.scheduler.persistance.ConfigurationDao;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * SMTP servers and their mail queue, notification rules and system settings, against
 * a local SMTP server (GreenMail) and a local HTTP endpoint.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class NotificationsTest {

    private static final SchedulerCalls CALLS = new SchedulerCalls();
    /**
     * Exposes the extension held by CALLS as a static field of this class, which is where
     * DropwizardExtensionsSupport finds the extensions it starts and stops; CALLS must therefore
     * be initialised first.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;
    private static final String SMTP = "/v1/scheduler/resources/smtpServers";
    private static final String RULES = "/v1/scheduler/resources/notificationRules";
    private static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        CALLS.signIn();
        // Binding port 0 makes the OS pick a free port; the socket is closed by try-with-resources
        // before GreenMail binds that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            mail = new GreenMail(new ServerSetup(socket.getLocalPort(), "localhost", ServerSetup.PROTOCOL_SMTP));
        }
        mail.start();
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @BeforeEach
    void emptyMailbox() throws Exception {
        // mailTo matches on recipient across all received messages, so mail left over from an
        // earlier test could satisfy a later wait without this purge.
        mail.purgeEmailFromAllMailboxes();
    }

    private static int smtpPort() {
        // Reads the port from the running SMTP service, which is the port picked in start.
        return mail.getSmtp().getPort();
    }

    /** Waits for mail to the address; answers its subject and body. */
    private static String mailTo(String address) throws Exception {
        // Makes up to 100 passes; the sleep sits in the update clause, so it runs only after a
        // pass that found nothing, giving about ten seconds in total. On timeout the method
        // answers null, and the caller's assertion or startsWith call then fails.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (MimeMessage message : mail.getReceivedMessages()) {
                if (Arrays.toString(message.getAllRecipients()).contains(address)) {
                    // For example, this gives "Queued for flushed@localhost" followed by a newline
                    // and the raw body, so callers check the subject with startsWith and the body
                    // with contains.
                    return message.getSubject() + "\n" + GreenMailUtil.getBody(message);
                }
            }
        }
        return null;
    }

    private static SmtpEmailModel failedEmail(String smtpServerId, String to) {
        // Builds an email already in ERROR state with an error text, as a send that failed would
        // leave it, so the queue commands have something to act on; its HTML holds a LOGO
        // placeholder that the flush test follows to an inline part.
        SmtpEmailModel email = new SmtpEmailModel(smtpServerId);
        email.setFrom("scheduler@localhost");
        email.setTo(to);
        email.setSubject("Queued for " + to);
        email.setMessage("<img src=\"LOGO\"/>Sent from the queue");
        email.setHtmlFormat(true);
        email.setType(EmailType.TEST);
        email.setState(EmailState.ERROR);
        email.getStatus().setError("Connection refused");
        return email;
    }

    @Test
    void smtpServerSendsTestEmailsAndWorksItsQueue() throws Exception {
        // A saved server pointing at GreenMail with neither TLS nor authentication; id() takes the
        // new object's id from the response map.
        String serverId = id(CALLS.post(SMTP, Map.of("name", "Local mail", "host", "localhost", "port", smtpPort(), "tls", false,
                "authentication", false, "from", "scheduler@localhost")));
        CALLS.post(SMTP + "/" + serverId + "/command", Map.of("command", "SEND_TEST_EMAIL", "to", "saved@localhost"));
        assertTrue(mailTo("saved@localhost").startsWith("Selmevik SMTP Server Test"));
        // Tests a draft configuration that is never saved; here the recipient travels in the body
        // instead of in a command.
        CALLS.post(SMTP + "/test", Map.of("name", "Draft", "host", "localhost", "port", smtpPort(), "from", "draft@localhost", "to", "draft@localhost"));
        assertNotNull(mailTo("draft@localhost"));

        // Emails that failed to send earlier: flushing sends them, purging gives them up.
        ConfigurationDao store = APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao();
        // Seeds the queue directly through the store, because the REST API is not used here to
        // create a failed email.
        store.addSmtpEmail(failedEmail(serverId, "flushed@localhost"));
        CALLS.post(SMTP + "/" + serverId + "/command", Map.of("command", "FLUSH_QUEUE"));
        String flushed = mailTo("flushed@localhost");
        // The logo placeholder points at the inline logo part.
        Matcher logo = Pattern.compile("cid:([\\w-]+)").matcher(flushed);
        // The && chain makes logo.find() run before logo.group(1), so group is read only after a
        // match. The same id must also appear in a Content-ID header, which ties the cid reference
        // in the HTML to its inline part.
        assertTrue(flushed.startsWith("Queued for flushed@localhost") && flushed.contains("Sent from the queue") && logo.find()
                && flushed.contains("Content-ID: <" + logo.group(1) + ">"), flushed);
        store.addSmtpEmail(failedEmail(serverId, "purged@localhost"));
        // Acts on the second seeded email, which is still failed, while the first one has already
        // been flushed and sent.
        CALLS.post(SMTP + "/" + serverId + "/command", Map.of("command", "PURGE_FAILED"));
        // The export lists the server's emails with their states.
        CALLS.grant("ALL_SMTP_SERVERS", "VIEW", "VIEW_SENSITIVE");
        // Starting from an empty string guarantees at least one request. The loop then retries up
        // to 50 times, 100 ms apart, so a purge that lands after the command's reply is still
        // seen.
        String export = "";
        for (int i = 0; i < 50 && !export.contains("PURGED"); i++, Thread.sleep(100)) {
            export = CALLS.request(SMTP + "/" + serverId + "/exportEmails").post(Entity.json(Map.of())).readEntity(String.class);
        }
        // The unfiltered export must show both emails: the flushed one as SENT and the purged one
        // as PURGED.
        assertTrue(export.contains("flushed@localhost") && export.contains("SENT") && export.contains("PURGED"), export);
        // A states filter of just PURGED has to drop the sent email and keep the purged one.
        String purged = CALLS.request(SMTP + "/" + serverId + "/exportEmails").post(Entity.json(Map.of("states", List.of("PURGED")))).readEntity(String.class);
        assertTrue(purged.contains("purged@localhost") && !purged.contains("flushed@localhost"), purged);
    }

    @Test
    void emailAndWebhookRulesFireOnAJobEvent() throws Exception {
        // Each handled request adds its body here; with a capacity of 4, add throws once four
        // bodies are waiting unread.
        BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/notify", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        endpoint.start();
        try {
            // The recipient uses the {job_submitted_by} placeholder; the wait for admin@localhost
            // below expects it to expand to admin, the user that submits the job.
            String emailRuleId = id(CALLS.post(RULES + "/email", Map.of("name", "Mail on cancel", "triggers", List.of("JOB_CANCELED"),
                    "from", "scheduler@localhost", "to", "{job_submitted_by}@localhost", "cc", "", "smtpServer", "localhost", "smtpPort", smtpPort(),
                    "tls", false, "smtpAuthentication", false, "htmlFormat", false)));
            String webhookRuleId = id(CALLS.post(RULES + "/webhook", Map.of("name", "Chat on cancel", "triggers", List.of("JOB_CANCELED"),
                    "webhookPlatform", "SLACK", "url", "http://localhost:" + endpoint.getAddress().getPort() + "/notify")));
            // The other tests here delete the rules they create, which keeps this count at the two
            // rules just made.
            assertEquals(2, CALLS.list(RULES).size());
            // A job run with this profile fires both rules, because the profile links both rule
            // ids.
            String profileId = id(CALLS.post("/v1/scheduler/resources/executionProfiles", Map.of("name", "Notifying",
                    "engineLogFolder", System.getProperty("java.io.tmpdir"), "notificationRuleIds", List.of(emailRuleId, webhookRuleId))));

            String jobId = id(CALLS.submitJob("Noticed", profileId));
            // Cancelling the job raises JOB_CANCELED, the single trigger both rules listen for.
            assertTrue(CALLS.command(jobId, "CANCEL").startsWith("200"));
            String email = mailTo("admin@localhost");
            assertTrue(email != null && email.contains("Noticed"), email);
            // poll answers null after ten seconds with nothing posted, which the assertion then
            // reports.
            String chat = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(chat != null && chat.contains("Noticed"), chat);

            // A rule's test sends a sample at once, also for a rule not yet saved.
            CALLS.put(RULES + "/" + webhookRuleId + "/test", Map.of());
            // Only the saved webhook rule's test posts to the endpoint, so its sample is the next
            // item in the queue.
            assertNotNull(posted.poll(10, TimeUnit.SECONDS));
            // A draft email rule with no id is tested from its body alone.
            CALLS.post(RULES + "/email/test", Map.of("name", "Draft", "from", "scheduler@localhost", "to", "draft-rule@localhost", "cc", "",
                    "smtpServer", "localhost", "smtpPort", smtpPort(), "tls", false, "smtpAuthentication", false, "htmlFormat", true));
            assertNotNull(mailTo("draft-rule@localhost"));
        } finally {
            // The finally block releases the endpoint's port even when an assertion above fails; a
            // delay of 0 means no wait for open exchanges.
            endpoint.stop(0);
        }
    }

    @Test
    void emailDraftOfASavedRuleWithoutAccountIsTested() throws Exception {
        // The map is copied into a HashMap because Map.of is immutable and the id is added to it
        // after saving.
        Map<String, Object> rule = new HashMap<>(Map.of("name", "Mail without account", "from", "scheduler@localhost", "to", "edited-rule@localhost",
                "cc", "", "smtpServer", "localhost", "smtpPort", smtpPort(), "tls", false, "smtpAuthentication", false, "htmlFormat", false));
        String ruleId = id(CALLS.post(RULES + "/email", rule));
        // The saved rule has no SMTP username; the draft of its edit is tested all the same.
        rule.put("id", ruleId);
        // The same fields plus the saved rule's id make the request a draft edit of an existing
        // rule.
        CALLS.post(RULES + "/email/test", rule);
        assertNotNull(mailTo("edited-rule@localhost"));
        // The rule is deleted so that the two-rule count in the webhook test still holds.
        SchedulerCalls.ok("delete rule", CALLS.request(RULES + "/" + ruleId).delete());
    }

    @Test
    void deletingARuleKeepsStoredProfilePasswordsEncrypted() throws Exception {
        String profileId = id(CALLS.post("/v1/scheduler/resources/executionProfiles", Map.of("name", "With account",
                "engineLogFolder", System.getProperty("java.io.tmpdir"), "engineAccountUsername", "svc", "engineAccountPassword", "pw")));
        // The URL's port 1 is never called, because no job triggers this rule before it is
        // deleted.
        String ruleId = id(CALLS.post(RULES + "/webhook", Map.of("name", "Deleted rule", "triggers", List.of("JOB_CANCELED"),
                "webhookPlatform", "SLACK", "url", "http://localhost:1/notify")));
        SchedulerCalls.ok("delete rule", CALLS.request(RULES + "/" + ruleId).delete());
        // Deleting the rule writes every profile back to the store, where the password stays encrypted.
        SchedulerApplication application = APP.getApplication();
        // Reads the profile straight from the store, bypassing the REST views; orElseThrow fails
        // the test if the profile is gone.
        String stored = application.getSchedulerConfigurationDao().getExecutionProfiles().stream()
                .filter(profile -> profileId.equals(profile.getId())).findFirst().orElseThrow().getEngineAccountPassword();
        // A password that had been encrypted a second time would decrypt to ciphertext instead of
        // "pw".
        assertEquals("pw", application.getEncryptor().decrypt(stored));
    }

    @Test
    void settingIsStoredAndReadBack() {
        // The default policy does not grant VIEW_SENSITIVE, which reading the settings needs.
        CALLS.grant("RESOURCES", "VIEW", "VIEW_SENSITIVE");
        // Reads the settings once before any setting is stored, with the grant just given.
        CALLS.get("/v1/scheduler/settings");
        // The two path segments group the setting: the read below finds the body under Appearance,
        // keyed by Corner.
        CALLS.put("/v1/scheduler/settings/Appearance/Corner", Map.of("position", "TOP_LEFT"));
        Map<String, Object> settings = CALLS.get("/v1/scheduler/settings");
        assertEquals(Map.of("Corner", Map.of("position", "TOP_LEFT")), settings.get("Appearance"), settings::toString);
    }
}
