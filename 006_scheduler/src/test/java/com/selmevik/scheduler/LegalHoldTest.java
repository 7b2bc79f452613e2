/*
 * Runs the scheduler application in-process and drives its collection, notice and legal-hold
 * endpoints over HTTP. It signs in as an administrator, installs a test licence and grants a
 * policy. Later it also acts as a custodian, using a token from a login link found in a mailed
 * notice. Tests run in @Order sequence and share static fields: eccProfileId, legalHoldId and
 * custodianToken are set by earlier tests and read by later ones, so a test run alone or moved
 * fails. Some steps bypass HTTP and call the application's notice resource, configuration DAO and
 * legal-hold utilities directly. Outgoing mail goes to an in-process SMTP sink whose queue the
 * tests read in arrival order.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.CollectionTrigger;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.collection.ComputerState;
import com.selmevik.scheduler.persistance.ConfigurationDao;
import com.selmevik.scheduler.resources.NoticeResource;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Collections and legal hold (CORPORATE features) over HTTP against the scheduler as it wires
 * itself; notices go to a local SMTP sink. ECC and Purview are driven here only as far as they run
 * without their server (EccTest runs ECC against its stand-in).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LegalHoldTest {

    /**
     * DropwizardExtensionsSupport finds this static field, starts the application once before all
     * tests and stops it after them. The stores path is pointed at a newly created temporary
     * directory, so the SQLite stores start out in a directory nothing else has used.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, ResourceHelpers.resourceFilePath("scheduler-test.yml"),
            ConfigOverride.config("sqliteStoresPath", tempFolder() + "/stores"));

    /**
     * The anonymous subclasses keep the full generic type at runtime, so readEntity can decode a
     * JSON object into a map and a JSON array into a list of maps instead of raw types.
     */
    private static final GenericType<Map<String, Object>> MAP = new GenericType<>() {};
    private static final GenericType<List<Map<String, Object>>> LIST = new GenericType<>() {};

    /**
     * Created in signInWithLicence before any test runs and closed in stopSmtp; its port is
     * registered as the hold's SMTP server in the order-6 test.
     */
    private static SmtpSink smtp;
    /**
     * Administrator bearer token from the password sign-in; the three-argument call uses it, and
     * so do post, command and most list calls.
     */
    private static String token;
    /**
     * Set by the order-1 test and reused by the order-2 collection and the order-3 template; it
     * stays null if that first test fails.
     */
    private static String eccProfileId;
    /**
     * Set when the order-6 test creates "Hold A"; command() and every later hold test build their
     * paths from it.
     */
    private static String legalHoldId;
    /**
     * Obtained in the order-6 test by posting the mailed login link; tests of order 7 and 8 send
     * it to act as the custodian instead of the administrator.
     */
    private static String custodianToken;

    /**
     * Each call makes a separate directory: one for the stores path while the class is
     * initialised, and one for the repository in the order-2 test. The checked IOException is
     * wrapped because a static field initialiser cannot throw it.
     */
    private static String tempFolder() {
        try {
            return Files.createTempDirectory("legal-hold-test").toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The URL is built from the port the running application reports plus the "/api" prefix, and
     * each request carries the given token as a Bearer header.
     */
    private static Invocation.Builder request(String path, String bearer) {
        return APP.client().target("http://localhost:" + APP.getLocalPort() + "/api" + path).request()
                .header("Authorization", "Bearer " + bearer);
    }

    /**
     * Shorthand for calls made as the administrator.
     */
    private static Response call(String method, String path, Object body) {
        return call(method, path, body, token);
    }

    /**
     * A GET or DELETE with no body goes out without an entity. Any other combination is sent as a
     * JSON entity, and a null body becomes an empty string. For example, the "viewed" POST and the
     * ECC profile test PUT pass null but still carry an entity.
     */
    private static Response call(String method, String path, Object body, String bearer) {
        return body == null && (method.equals("GET") || method.equals("DELETE")) ? request(path, bearer).method(method)
                : request(path, bearer).method(method, Entity.json(body == null ? "" : body));
    }

    /**
     * The message supplier only runs when the assertion fails, so on success the body has not been
     * read yet and can still be decoded as the requested type.
     */
    private static <T> T ok(Response response, GenericType<T> type) {
        assertEquals(Response.Status.Family.SUCCESSFUL, response.getStatusInfo().getFamily(), () -> response.readEntity(String.class));
        return response.readEntity(type);
    }

    /** Sends a hold command, again while the hold's previous command is still at work. */
    private static Map<String, Object> command(String command, Object... userIds) throws InterruptedException {
        // Map.of and List.of reject nulls, so every id passed must be non-null. With no ids, as in
        // command("ACTIVATE"), the body carries an empty userIds list.
        Map<String, Object> body = Map.of("command", command, "userIds", List.of(userIds));
        Response response = call("POST", "/v1/scheduler/legalHold/" + legalHoldId + "/command", body);
        // The loop retries at most 50 times, 200 ms apart, which is about 10 seconds. It retries
        // only while the reply is a 400 whose body names legalHoldCommandInProgress; any other
        // status ends the loop at once, and ok() then checks it.
        for (int i = 0; i < 50 && response.getStatus() == 400 && response.readEntity(String.class).contains("legalHoldCommandInProgress"); i++) {
            Thread.sleep(200);
            response = call("POST", "/v1/scheduler/legalHold/" + legalHoldId + "/command", body);
        }
        return ok(response, MAP);
    }

    /**
     * POST as the administrator; the reply must be a successful JSON object.
     */
    private static Map<String, Object> post(String path, Object body) {
        return ok(call("POST", path, body), MAP);
    }

    /**
     * GET with the given token; the reply must be a successful JSON array.
     */
    private static List<Map<String, Object>> list(String path, String bearer) {
        return ok(call("GET", path, null, bearer), LIST);
    }

    /**
     * Only status 200 is accepted. Each entry's bytes are decoded as UTF-8 and stored under the
     * entry name, so a repeated name keeps the last entry's text.
     */
    private static Map<String, String> unzip(Response response) throws IOException {
        assertEquals(200, response.getStatus());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(response.readEntity(java.io.InputStream.class))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // ZipInputStream reports end of stream at the end of the current entry, so
                // readAllBytes returns just this entry before getNextEntry moves on.
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Returns the first item whose "name" field equals the given name. If none matches, it fails
     * with an AssertionError listing every item. The tests give clients, matters and holds
     * distinct names per test, so the first match is the intended one.
     */
    private static Map<String, Object> byName(List<Map<String, Object>> items, String name) {
        return items.stream().filter(item -> name.equals(item.get("name"))).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + items));
    }

    /** Stores an enabled notice of the hold, without survey form options. */
    private static Notice notice(String holdId, NoticeType type, NoticeConfiguration configuration) {
        Notice notice = new Notice();
        notice.setId(UUID.randomUUID().toString());
        notice.setLegalHoldId(holdId);
        notice.setType(type);
        // The subject comes from the enum name, for example "REMINDER notice".
        notice.setSubject(type + " notice");
        // The passed configuration is changed in place so its notice type matches the notice's
        // type.
        configuration.setNoticeType(type);
        notice.setConfiguration(configuration);
        notice.setEnabled(true);
        // Stored through the application's notice resource object directly, not through the HTTP
        // API.
        APP.<SchedulerApplication>getApplication().getNoticeResource().addNotice(notice);
        return notice;
    }

    /** Stores an event of the notice for the user, sent the given number of days ago. */
    private static NoticeEvent event(Notice notice, String userId, int daysAgo) {
        NoticeEvent event = new NoticeEvent(notice.getId(), userId);
        // Moves the constructor's send date back by whole days in milliseconds; 20 days is
        // 1,728,000,000 ms. The L suffix makes the product long. In int arithmetic anything above
        // 24 days would overflow, since 25 × 86,400,000 = 2,160,000,000 exceeds Integer.MAX_VALUE.
        event.setSentDate(event.getSentDate() - daysAgo * 86_400_000L);
        store().addNoticeEvent(event);
        return event;
    }

    /**
     * The live DAO behind the application, used to plant and read notice events without HTTP.
     */
    private static ConfigurationDao store() {
        return APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao();
    }

    /** Daily reminders and an escalation after ten days, with the given notices. */
    private static NoticeConfiguration remindAndEscalate(String reminderNoticeId, String escalateNoticeId) {
        NoticeConfiguration configuration = new NoticeConfiguration();
        // A 10-day response window. The reminder tests pair it with events sent 20 and 2 days ago,
        // one on each side of that limit.
        configuration.setRespondByNDays(10);
        configuration.setEnableRemind(true);
        configuration.setRemindEveryNDays(1);
        // Callers pass either a real notice id or the string "deleted notice", which no stored
        // notice has.
        configuration.setReminderNoticeId(reminderNoticeId);
        configuration.setEscalateOnResponseFail(true);
        configuration.setEscalateNoticeId(escalateNoticeId);
        return configuration;
    }

    /** Runs the scheduler's reminder and escalation check now. */
    private static void checkReminders() throws ReflectiveOperationException {
        // getDeclaredMethod with setAccessible reaches the method whatever its access, so the
        // check runs now instead of on the scheduler's timer. A rename of that method only fails
        // here at run time, with NoSuchMethodException.
        Method check = NoticeResource.class.getDeclaredMethod("handleNoticeRemindersAndEscalations");
        check.setAccessible(true);
        check.invoke(APP.<SchedulerApplication>getApplication().getNoticeResource());
    }

    /** A silent legal hold, left in draft, for test notices; deleting it drops them. */
    private static String silentHold(String name) {
        // A new client and matter are created for each hold and named after it, so byName lookups
        // elsewhere never match them by mistake.
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client " + name, "enabled", true)).get("id");
        String matterId = (String) post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter " + name, "enabled", true)).get("id");
        // Silent, with no administrators, no custodians and no parameters; only the new hold's id
        // is returned.
        return (String) post("/v1/scheduler/legalHold", Map.of("name", name, "matterId", matterId, "silent", true,
                "administratorIds", List.of(), "custodianIds", List.of(), "parameters", Map.of())).get("id");
    }

    @BeforeAll
    static void signInWithLicence() throws Exception {
        // Started first, so the sink is already listening when the order-6 test registers its port
        // as an SMTP server.
        smtp = new SmtpSink();
        // No token exists yet, so this request is built by hand with the extension's client
        // instead of going through request(). It is the password sign-in for the built-in admin
        // account in the Internal scope.
        token = (String) ok(APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/users/password").request()
                .post(Entity.json(Map.of("scope", "Internal", "username", "admin", "password", "admin"))), MAP).get("token");
        TestLicence.give(APP.getApplication());
        // The default policy leaves collections and legal holds out; an administrator grants them.
        List<Map<String, String>> scope = List.of("LEGAL_HOLDS", "COLLECTIONS", "RESOURCES", "ALL_COLLECTION_TEMPLATES").stream()
                .map(name -> Map.of("identifierType", "BUILTIN", "identifierName", name)).collect(Collectors.toList());
        // Grants the admin principal all five listed permissions over the four built-in scopes,
        // using the token obtained just above.
        post("/v1/scheduler/security/policies", Map.of("name", "Legal", "enabled", true, "scope", scope,
                "principals", List.of(Map.of("identifierType", "INTERNAL_USERNAME", "identifierName", "admin")),
                "permissions", List.of("VIEW", "VIEW_SENSITIVE", "MODIFY", "CREATE", "MANAGE")));
    }

    @AfterAll
    static void stopSmtp() throws IOException {
        // Closing the server socket makes accept() throw in the sink thread. The catch swallows
        // it, and the loop ends because isClosed() is then true.
        smtp.socket.close();
    }

    @Test
    @Order(1)
    void eccProfileIsStoredAndItsTestFailsCleanlyWithoutServer() {
        // The server URL points at port 1 on the local host, where the test expects nothing to
        // answer. The profile is stored anyway and its id kept for later tests.
        eccProfileId = (String) post("/v1/scheduler/resources/eccProfiles", Map.of("name", "ECC A",
                "serverUrl", "https://localhost:1", "username", "ecc", "password", "secret", "syncWithAd", false)).get("id");
        assertEquals("https://localhost:1", byName(list("/v1/scheduler/resources/eccProfiles", token), "ECC A").get("serverUrl"));
        // No body is given, but since this is a PUT, call sends an empty JSON entity.
        Response test = call("PUT", "/v1/scheduler/resources/eccProfiles/" + eccProfileId + "/test", null);
        assertEquals(400, test.getStatus());
        assertTrue(test.readEntity(String.class).contains("eccProfileError"));
    }

    @Test
    @Order(2)
    void eccCollectionIsStoredAndFailsCleanlyWithoutServer() throws Exception {
        // A profile whose server cannot be reached yields an empty configuration map, not an
        // error.
        assertEquals(Map.of(), ok(call("GET", "/v1/scheduler/collections/ecc/" + eccProfileId + "/configurations", null), MAP));
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client C", "enabled", true)).get("id");
        String matterId = (String) post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter C", "enabled", true)).get("id");
        // The repository gets its own temporary directory. "Client C", "Matter C" and "Repository
        // C" are looked up again by the order-4 linked-collection test, so they are not deleted
        // here.
        String repositoryId = (String) post("/v1/scheduler/resources/dataRepository", Map.of("name", "Repository C", "type", "MANAGED",
                "path", tempFolder())).get("id");
        String collectionId = (String) post("/v1/scheduler/collections/ecc", Map.of("name", "Collection C", "profileId", eccProfileId,
                "configurationId", "1", "computerIds", List.of("PC-1"), "clientId", clientId, "matterId", matterId, "dataRepositoryId", repositoryId,
                "logStrategy", "INCLUDE", "eccCollectionTargetType", "COMPUTERS")).get("id");
        assertEquals("Collection C", byName(list("/v1/scheduler/collections", token), "Collection C").get("name"));
        // The collection waits, with the profile's connection error as its warning.
        Map<String, Object> collection = Map.of();
        // The first pass always runs because the empty starting map has no "warning". Polling then
        // runs at most 100 times, 200 ms apart, which is about 20 seconds. If no warning appears,
        // the assertions below fail on the last fetched state.
        for (int i = 0; i < 100 && collection.get("warning") == null; i++) {
            Thread.sleep(200);
            collection = ok(call("GET", "/v1/scheduler/collections/" + collectionId, null), MAP);
        }
        assertEquals("WAITING", collection.get("status"));
        assertTrue(String.valueOf(collection.get("warning")).contains("Connection refused"), collection::toString);
        // The logs endpoint returns a zip; the entry checked below is named after the collection
        // with ".log" appended.
        Map<String, String> logs = unzip(call("GET", "/v1/scheduler/collections/" + collectionId + "/logs?collectionId=" + collectionId, null));
        assertTrue(logs.get("Collection C.log").contains("Creating ECC collection Collection C"), logs::toString);
        // Only the collection is removed; the client, matter and repository it used remain for
        // later tests.
        assertEquals(200, call("DELETE", "/v1/scheduler/collections/" + collectionId, null).getStatus());
    }

    @Test
    @Order(3)
    void collectionTemplateIsStoredAndListed() {
        // "Template A" refers to the profile from the order-1 test, and the order-4 test reads its
        // id by name.
        post("/v1/scheduler/collections/templates", Map.of("name", "Template A", "eccProfileId", eccProfileId,
                "eccConfigurationId", "config-1", "collectionType", "ECC", "logStrategy", "INCLUDE"));
        assertEquals(eccProfileId, byName(list("/v1/scheduler/collections/templates", token), "Template A").get("eccProfileId"));
    }

    @Test
    @Order(4)
    void linkedCollectionRecordsOneEventPerCustodianWithAComputer() {
        // Two LDAP users and one computer for each are placed straight into the application's
        // in-memory users and its DAO. Each computer's managedBy is the same distinguished name as
        // its user, which is the only field tying them together here.
        SchedulerApplication app = APP.getApplication();
        List<String> userIds = new ArrayList<>();
        for (String name : List.of("Bea", "Carl")) {
            UserAccount user = new UserAccount();
            user.setId(UUID.randomUUID().toString());
            user.setName(name);
            user.setPlatform(UserAccountPlatform.LDAP);
            user.setUserAccountState(UserAccountState.ACTIVE);
            user.setAttributes(Map.of("distinguishedName", "cn=" + name + ",dc=example,dc=com"));
            app.getUsersResource().getRefUsers().put(user.getId(), user);
            ComputerModel computer = new ComputerModel();
            computer.setId(UUID.randomUUID().toString());
            computer.setName("PC-" + name);
            computer.setPlatform(ComputerPlatform.LDAP);
            computer.setComputerState(ComputerState.ACTIVE);
            computer.setManagedBy("cn=" + name + ",dc=example,dc=com");
            app.getSchedulerConfigurationDao().addComputer(computer);
            userIds.add(user.getId());
        }
        // The hold exists only in memory and is never posted. Its client, matter and repository
        // ids are read back by name from the order-2 test's objects.
        LegalHold hold = new LegalHold();
        hold.setId(UUID.randomUUID().toString());
        hold.setName("Hold L");
        hold.setState(LegalHoldState.ACTIVE);
        hold.setClientId((String) byName(list("/v1/scheduler/client", token), "Client C").get("id"));
        hold.setMatterId((String) byName(list("/v1/scheduler/client/" + hold.getClientId() + "/matters", token), "Matter C").get("id"));
        hold.setDataRepositoryId((String) byName(list("/v1/scheduler/resources/dataRepository", token), "Repository C").get("id"));
        CollectionConfiguration configuration = new CollectionConfiguration();
        configuration.setId("laptops");
        configuration.setEnabled(true);
        // ON_HOLD is the trigger set on the configuration, which points at "Template A" by id.
        configuration.setTrigger(CollectionTrigger.ON_HOLD);
        configuration.setCollectionTemplateId((String) byName(list("/v1/scheduler/collections/templates", token), "Template A").get("id"));
        // Both user ids are passed as the last argument, together with an empty set and a null.
        app.getLegalHoldUtils().triggerCollectionConfiguration(hold, configuration, new HashSet<>(), null, userIds.toArray(new String[0]));
        // One event for each custodian whose computers the collection covers.
        List<String> eventUserIds = app.getSchedulerConfigurationDao().getLegalHoldCollectionEvents(hold.getId()).stream()
                .map(CollectionEvent::getUserId).sorted().collect(Collectors.toList());
        // Both lists are sorted, so the check ignores the order in which events were stored; each
        // user must appear exactly once.
        assertEquals(userIds.stream().sorted().collect(Collectors.toList()), eventUserIds);
    }

    /**
     * This test shares order 4 with the linked-collection test. JUnit runs tied tests in a fixed
     * but unspecified order, and neither test relies on the other.
     */
    @Test
    @Order(4)
    void purviewCollectionsListAndRefuseUnknownUserService() {
        // The list is empty because no collection of this kind has been added.
        assertEquals(List.of(), list("/v1/scheduler/collections/purview", token));
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client P", "enabled", true)).get("id");
        String matterId = (String) post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter P", "enabled", true)).get("id");
        // "none" names no user service, so the add is refused with a 400 whose body contains
        // cannotFindUserService.
        Response add = call("POST", "/v1/scheduler/collections/purview", Map.of("name", "Purview A", "matterId", matterId, "userServiceId", "none"));
        assertEquals(400, add.getStatus());
        assertTrue(add.readEntity(String.class).contains("cannotFindUserService"));
    }

    @Test
    @Order(5)
    void noticeTemplatesDefaultsAndAdd() {
        List<Map<String, Object>> templates = list("/v1/scheduler/resources/noticeTemplate", token);
        // "Hold Notice" exists without this class creating it; the order-6 test reads its id in
        // the same way.
        Map<String, Object> hold = byName(templates, "Hold Notice");
        assertEquals("HOLD", hold.get("type"));
        // Survey options are fetched by template id and version. The first key, "acknowledge", is
        // the field the custodian later submits in the order-7 test.
        List<Map<String, Object>> options = list("/v1/scheduler/resources/noticeTemplate/" + hold.get("id") + "/surveyFormOptions/" + hold.get("version"), token);
        assertEquals("acknowledge", options.get(0).get("key"));
        // One allowed value is a single blank.
        post("/v1/scheduler/resources/noticeTemplate", Map.of("name", "Own Survey", "type", "SURVEY", "subject", "Where is your data?",
                "message", "Tell us", "surveyFormOptions", List.of(Map.of("enabled", true, "type", "INPUT", "key", "where", "allowedValues", List.of("a", " ")))));
        Map<String, Object> own = byName(list("/v1/scheduler/resources/noticeTemplate", token), "Own Survey");
        // The blank allowed value has been dropped on save, leaving only "a".
        assertEquals(List.of("a"), ((List<Map<String, Object>>) own.get("surveyFormOptions")).get(0).get("allowedValues"));
        // The PUT carries only the subject, and the assertion that follows checks that the change
        // is stored.
        ok(call("PUT", "/v1/scheduler/resources/noticeTemplate/" + own.get("id"), Map.of("subject", "Where is it now?")), MAP);
        assertEquals("Where is it now?", byName(list("/v1/scheduler/resources/noticeTemplate", token), "Own Survey").get("subject"));
        assertEquals(200, call("DELETE", "/v1/scheduler/resources/noticeTemplate/" + own.get("id"), null).getStatus());
        assertTrue(list("/v1/scheduler/resources/noticeTemplate", token).stream().noneMatch(template -> "Own Survey".equals(template.get("name"))));
    }

    /**
     * Shares order 5 with the template test and the escalation test, and each of them builds its
     * own data.
     */
    @Test
    @Order(5)
    void deletedEscalationNoticeLeavesRemindersGoing() throws Exception {
        String holdId = silentHold("Hold R");
        Notice reminder = notice(holdId, NoticeType.REMINDER, new NoticeConfiguration());
        // The escalation notice id matches no stored notice, while the reminder id is real.
        Notice hold = notice(holdId, NoticeType.HOLD, remindAndEscalate(reminder.getId(), "deleted notice"));
        // The late user is past the 10-day window; its escalation notice cannot be found.
        event(hold, "late user", 20);
        NoticeEvent pending = event(hold, "pending user", 2);
        checkReminders();
        // The pending user must still get a reminder date even though the escalation notice could
        // not be found.
        assertNotNull(store().getNoticeEvent(pending.getId()).getLastRemindedDate());
        assertEquals(200, call("DELETE", "/v1/scheduler/legalHold/" + holdId, null).getStatus());
    }

    @Test
    @Order(5)
    void deletedReminderNoticeLeavesEscalationsGoing() throws Exception {
        String holdId = silentHold("Hold E");
        Notice escalation = notice(holdId, NoticeType.ESCALATION, new NoticeConfiguration());
        List<NoticeEvent> late = new ArrayList<>();
        // Two hold notices, each with one late and one pending event, so the check has to work
        // through more than one notice on the hold.
        for (int i = 0; i < 2; i++) {
            // Here the reminder id matches no stored notice, while the escalation notice is real.
            Notice hold = notice(holdId, NoticeType.HOLD, remindAndEscalate("deleted notice", escalation.getId()));
            late.add(event(hold, "late user", 20));
            event(hold, "pending user", 2);
        }
        checkReminders();
        for (NoticeEvent event : late) {
            // Each late event, from both hold notices, must carry an escalation date.
            assertNotNull(store().getNoticeEvent(event.getId()).getEscalatedDate());
        }
        assertEquals(200, call("DELETE", "/v1/scheduler/legalHold/" + holdId, null).getStatus());
    }

    @Test
    @Order(6)
    void legalHoldIsCreatedAndActivatedWithNoticesMailed() throws Exception {
        // The SMTP server is the local sink's port, with TLS and authentication turned off.
        String smtpServerId = (String) post("/v1/scheduler/resources/smtpServers", Map.of("name", "Local SMTP", "host", "localhost",
                "port", smtp.socket.getLocalPort(), "tls", false, "authentication", false, "from", "hold@localhost")).get("id");
        // A managed user service whose users may be both hold administrators and custodians; the
        // two users added next take their ids from the user list by name.
        String serviceId = (String) post("/v1/scheduler/users/userService/managed", Map.of("name", "Custodians", "enabled", true,
                "usersEligibleLegalHoldAdministrator", true, "usersEligibleLegalHoldCustodian", true)).get("id");
        post("/v1/scheduler/users/userService/managed/" + serviceId + "/users", List.of(
                Map.of("email", "lead@localhost", "name", "Lead Counsel"), Map.of("email", "ann@localhost", "name", "Ann Custodian")));
        List<Map<String, Object>> users = list("/v1/scheduler/users", token);
        String adminId = (String) byName(users, "Lead Counsel").get("id");
        String custodianId = (String) byName(users, "Ann Custodian").get("id");
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client H", "enabled", true)).get("id");
        String matterId = (String) post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter H", "enabled", true)).get("id");
        List<Map<String, Object>> templates = list("/v1/scheduler/resources/noticeTemplate", token);

        Map<String, Object> submission = new HashMap<>();
        submission.put("name", "Hold A");
        submission.put("matterId", matterId);
        submission.put("smtpServerId", smtpServerId);
        // The scheduler URL is set to the test application's own address, and login links are
        // enabled.
        submission.put("schedulerUrl", "http://localhost:" + APP.getLocalPort());
        submission.put("enableLoginLinks", true);
        submission.put("administratorIds", List.of(adminId));
        submission.put("custodianIds", List.of(custodianId));
        submission.put("surveyNoticeConfigurations", Map.of());
        submission.put("parameters", Map.of());
        submission.put("holdNoticeConfiguration", Map.of("noticeTemplateId", byName(templates, "Hold Notice").get("id")));
        submission.put("releaseNoticeConfiguration", Map.of("noticeTemplateId", byName(templates, "Release Notice").get("id")));
        // The new hold starts in DRAFT. Its id is kept in legalHoldId for every later test.
        Map<String, Object> hold = post("/v1/scheduler/legalHold", submission);
        legalHoldId = (String) hold.get("id");
        assertEquals("DRAFT", hold.get("state"));
        // The PUT sends only the description, and the list read afterwards shows it stored.
        ok(call("PUT", "/v1/scheduler/legalHold/" + legalHoldId, Map.of("description", "Preserve all records")), MAP);
        assertEquals("Preserve all records", byName(list("/v1/scheduler/legalHold", token), "Hold A").get("description"));

        // ACTIVATE is sent with no user ids.
        Map<String, Object> activated = command("ACTIVATE");
        assertEquals("ACTIVE", activated.get("state"));
        // Waits for the next mail to Ann, up to 20 seconds per queued mail. Mail to other
        // addresses is dropped along the way.
        String mail = smtp.nextTo("ann@localhost");
        assertTrue(mail.contains("Legal hold: Hold A"), mail);
        Matcher link = Pattern.compile("http://[^\"\\s<]*ssotoken=[A-Za-z0-9+/=._-]+").matcher(mail);
        assertTrue(link.find(), mail);
        // The link is wrapped in quotes by hand to form a JSON string. Its characters, as matched,
        // contain no quote or backslash, so no escaping is needed.
        custodianToken = (String) ok(APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/users/loginLink").request()
                .post(Entity.json("\"" + link.group() + "\"")), MAP).get("token");
        assertNotNull(custodianToken);
    }

    @Test
    @Order(7)
    void custodianViewsAndAcknowledgesHoldNoticeInPortal() throws Exception {
        // Exactly one outstanding notice is expected: the hold notice mailed on activation.
        List<Map<String, Object>> outstanding = list("/v1/scheduler/notices/outstanding", custodianToken);
        assertEquals(1, outstanding.size(), outstanding::toString);
        Map<String, Object> userNotice = outstanding.get(0);
        String path = "/v1/scheduler/notices/" + userNotice.get("noticeId") + "/events/" + userNotice.get("id");
        ok(call("GET", path, null, custodianToken), MAP);
        ok(call("POST", path + "/viewed", null, custodianToken), MAP);
        // An empty response is refused with 400, while the same submission with acknowledge set to
        // "true" is accepted further on.
        assertEquals(400, call("POST", path + "/response?submit=true", Map.of(), custodianToken).getStatus());
        // The comment "Noted" is what the order-9 export expects to find in an HTML entry.
        ok(call("POST", path + "/comments", Map.of("message", "Noted"), custodianToken), MAP);
        ok(call("POST", path + "/response?submit=true", Map.of("acknowledge", "true"), custodianToken), MAP);
        assertEquals(List.of(), list("/v1/scheduler/notices/outstanding", custodianToken));

        // The administrators see the response in the filtered list and can reset it; the custodian is told.
        List<Map<String, Object>> filtered = ok(call("POST", "/v1/scheduler/notices", Map.of("legalHoldIds", List.of(legalHoldId))), LIST);
        // The first filtered notice for this hold carries the response date just submitted.
        assertNotNull(filtered.get(0).get("respondedDate"), filtered::toString);
        assertTrue(list("/v1/scheduler/notices/users", token).toString().contains("Ann Custodian"));
        // The administrator resets the custodian's submission on the same event path, using the
        // administrator token.
        ok(call("POST", path, Map.of("command", "RESET_SUBMISSION")), MAP);
        assertTrue(smtp.nextTo("ann@localhost").contains("Legal hold: Hold A"));
        // After the reset, the custodian has one outstanding notice again.
        assertEquals(1, list("/v1/scheduler/notices/outstanding", custodianToken).size());
    }

    @Test
    @Order(8)
    void holdIsMonitored() {
        // The hold was created with one administrator and one custodian, and two participations
        // are expected.
        List<?> participations = (List<?>) ok(call("GET", "/v1/scheduler/legalHold/" + legalHoldId + "/participations", null), MAP).get("participations");
        assertEquals(2, participations.size(), participations::toString);
        assertTrue(list("/v1/scheduler/legalHold/" + legalHoldId + "/auditLog", token).toString().contains("LEGAL_HOLD_ACTIVATED"));
        // No collections or notice datasets were attached to this hold, so both lists are empty.
        assertEquals(List.of(), list("/v1/scheduler/legalHold/" + legalHoldId + "/collectionEvents", token));
        assertEquals(Map.of(), ok(call("GET", "/v1/scheduler/legalHold/" + legalHoldId + "/noticeDatasetEvents", null), MAP));
        List<Map<String, Object>> noticeInfos = list("/v1/scheduler/legalHold/" + legalHoldId + "/noticeInfos", token);
        assertTrue(noticeInfos.toString().contains("Legal hold: Hold A"), noticeInfos::toString);
        // The same userNotices endpoint returns nothing for the administrator but returns the hold
        // notice for the custodian, so its result depends on who calls.
        assertEquals(List.of(), list("/v1/scheduler/legalHold/" + legalHoldId + "/userNotices", token));
        assertEquals("Legal hold: Hold A", list("/v1/scheduler/legalHold/" + legalHoldId + "/userNotices", custodianToken).get(0).get("subject"));
    }

    @Test
    @Order(8)
    void custodianSubmitsNoticeWithoutSurvey() {
        String custodianId = (String) byName(list("/v1/scheduler/users", token), "Ann Custodian").get("id");
        // A release notice stored directly with an empty configuration, so it has no survey form
        // options.
        Notice notice = notice(legalHoldId, NoticeType.RELEASE, new NoticeConfiguration());
        NoticeEvent event = event(notice, custodianId, 0);
        String path = "/v1/scheduler/notices/" + notice.getId() + "/events/" + event.getId();
        // Only the body text is checked: a dataset request for survey key "files" is refused
        // because no matching option exists.
        assertTrue(call("POST", path, Map.of("command", "CREATE_DATASET", "surveyFormKey", "files"), custodianToken).readEntity(String.class)
                .contains("didNotFindCorrespondingSurveyFormOption"));
        // An empty submission is accepted here, unlike the hold notice in the order-7 test.
        ok(call("POST", path + "/response?submit=true", Map.of(), custodianToken), MAP);
        assertNotNull(store().getNoticeEvent(event.getId()).getRespondedDate());
        // The notice and its events are removed again, so the order-9 export and later steps see
        // only the hold's own notices.
        APP.<SchedulerApplication>getApplication().getNoticeResource().deleteNotice(notice.getId());
        store().deleteNoticesNoticeEvents(notice.getId());
    }

    @Test
    @Order(8)
    void filterCountLimitsNoticesOverSeveralHolds() {
        String otherHoldId = silentHold("Hold B");
        // One event on a second hold, so notices exist on two holds; count 1 must still cap the
        // result at a single item.
        event(notice(otherHoldId, NoticeType.RELEASE, new NoticeConfiguration()), "someone", 0);
        List<Map<String, Object>> filtered = ok(call("POST", "/v1/scheduler/notices", Map.of("legalHoldIds", List.of(legalHoldId, otherHoldId),
                "count", 1)), LIST);
        assertEquals(1, filtered.size(), filtered::toString);
        // The second hold is deleted again; the order-10 test expects no holds to remain.
        assertEquals(200, call("DELETE", "/v1/scheduler/legalHold/" + otherHoldId, null).getStatus());
    }

    @Test
    @Order(9)
    void exportZipsTheHoldResponses() throws Exception {
        // Each notice id of the hold is passed to the export, together with every overview,
        // response, HTML and comment flag.
        List<Map<String, Object>> noticeInfos = list("/v1/scheduler/legalHold/" + legalHoldId + "/noticeInfos", token);
        Response export = call("POST", "/v1/scheduler/legalHold/" + legalHoldId + "/export", Map.of("exportCustodiansOverview", true,
                "exportNoticesOverview", true, "exportNoticeResponses", true, "exportUserNoticeHtml", true, "includeComments", true,
                "noticeIds", noticeInfos.stream().map(info -> info.get("id")).toArray()));
        Map<String, String> entries = unzip(export);
        assertTrue(entries.get("Custodians Overview.csv").contains("Ann Custodian"), entries::toString);
        // Some entry contains "acknowledge", the response submitted in the order-7 test.
        assertTrue(entries.values().stream().anyMatch(text -> text.contains("acknowledge")), entries::toString);
        // An HTML entry includes the "Noted" comment from the order-7 test.
        assertTrue(entries.entrySet().stream().anyMatch(entry -> entry.getKey().endsWith(".html") && entry.getValue().contains("Noted")), entries::toString);
    }

    @Test
    @Order(10)
    void lifecycleReleasesAndArchives() throws Exception {
        // ARCHIVE on a hold that is still active is refused. It is sent through call, not command,
        // so a 400 here is not retried.
        assertEquals(400, call("POST", "/v1/scheduler/legalHold/" + legalHoldId + "/command", Map.of("command", "ARCHIVE")).getStatus());
        String custodianId = (String) byName(list("/v1/scheduler/users", token), "Ann Custodian").get("id");
        // Releasing one custodian sends the release mail. Issuing the hold to that custodian again
        // then sends the hold mail, which starts with the subject returned by nextTo.
        command("RELEASE_HOLD", custodianId);
        assertTrue(smtp.nextTo("ann@localhost").startsWith("Legal hold released: Hold A"));
        command("ISSUE_HOLD", custodianId);
        assertTrue(smtp.nextTo("ann@localhost").startsWith("Legal hold: Hold A"));
        // RELEASE moves the whole hold to RELEASED and mails the release notice, and only after
        // that is ARCHIVE accepted.
        assertEquals("RELEASED", command("RELEASE").get("state"));
        assertTrue(smtp.nextTo("ann@localhost").startsWith("Legal hold released: Hold A"));
        assertEquals("ARCHIVED", command("ARCHIVE").get("state"));
        assertEquals("ARCHIVED", byName(list("/v1/scheduler/legalHold", token), "Hold A").get("state"));
        assertEquals(200, call("DELETE", "/v1/scheduler/legalHold/" + legalHoldId, null).getStatus());
        // The other holds created over HTTP here were deleted by their own tests, so the list is
        // empty.
        assertTrue(list("/v1/scheduler/legalHold", token).isEmpty());
    }

    @Test
    @Order(11)
    void corporateJobsAreRefusedBelowCorporateEdition() {
        // The edition is lowered on the live licence object and stays lowered while the
        // application runs, so this test must keep the highest order.
        APP.<SchedulerApplication>getApplication().getLicenceUtils().getLicenceInfo().setEdition(Edition.PREMIUM);
        // Creating an ECC profile or a notice template is refused with 403 at this edition.
        assertEquals(403, call("POST", "/v1/scheduler/resources/eccProfiles", Map.of("name", "ECC B", "serverUrl", "https://localhost:1",
                "username", "ecc", "password", "secret", "syncWithAd", false)).getStatus());
        assertEquals(403, call("POST", "/v1/scheduler/resources/noticeTemplate", Map.of("name", "Late", "type", "HOLD", "subject", "Late")).getStatus());
        // Listing still works, and it shows only the order-1 profile; "ECC B" was not stored.
        assertEquals(1, list("/v1/scheduler/resources/eccProfiles", token).size());
    }

    /** A local SMTP server that accepts every message and keeps it, decoded, for the test. */
    private static final class SmtpSink {
        /**
         * Port 0 lets the operating system choose a free port, with a backlog of 50, on the
         * loopback address only.
         */
        final ServerSocket socket;
        /**
         * Filled by the sink thread and drained by nextTo in the test thread; the blocking queue
         * passes the messages between the two.
         */
        final BlockingQueue<MimeMessage> mails = new LinkedBlockingQueue<>();

        SmtpSink() throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this::serve, "smtp-sink");
            // A daemon thread, so it does not keep the JVM alive after the tests finish.
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            // Serves one client connection at a time and ends once the socket is closed.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // ISO-8859-1 maps each byte to one character and back, so the message bytes
                    // reach MimeMessage unchanged. readLine drops line endings, which are added
                    // back as CRLF below.
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1);
                    reply(out, "220 localhost");
                    // Null means command mode; a builder means the message body is being collected
                    // after DATA.
                    StringBuilder data = null;
                    for (String line; (line = in.readLine()) != null; ) {
                        // A line holding only "." ends the body, which is parsed with a session
                        // built from the system properties.
                        if (data != null && line.equals(".")) {
                            mails.add(new MimeMessage(Session.getInstance(System.getProperties()),
                                    new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1))));
                            data = null;
                            reply(out, "250 OK");
                        } else if (data != null) {
                            // SMTP clients double a leading dot, so one is removed: "..x" is
                            // stored as ".x".
                            data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                        } else if (line.startsWith("DATA")) {
                            data = new StringBuilder();
                            reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        } else {
                            // Every other command, including EHLO, MAIL and RCPT, gets a bare 250,
                            // so no extensions are advertised. QUIT gets 221, but the loop only
                            // ends when the client closes and readLine returns null.
                            reply(out, line.startsWith("QUIT") ? "221 Bye" : "250 OK");
                        }
                    }
                } catch (Exception e) {
                    // closed with the test, or a client gone mid-session
                }
            }
        }

        private static void reply(Writer out, String line) throws IOException {
            // Each reply is flushed at once so the client receives it before the sink blocks on
            // the next readLine.
            out.write(line + "\r\n");
            out.flush();
        }

        /** The subject and text of the next mail to the address, skipping mails to others. */
        String nextTo(String address) throws Exception {
            // Each poll waits up to 20 seconds for the next mail. Only the first recipient is
            // checked, and non-matching mails are removed from the queue for good, so a later call
            // cannot find them.
            for (MimeMessage mail; (mail = mails.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (mail.getAllRecipients()[0].toString().contains(address)) {
                    // The subject comes first, which is why tests can check a mail with startsWith
                    // on the subject text.
                    return mail.getSubject() + "\n" + text(mail.getContent());
                }
            }
            throw new AssertionError("no mail to " + address);
        }

        /**
         * Multipart bodies are walked recursively and their parts joined in order. Any other
         * content goes through String.valueOf, so a string body is returned as it is.
         */
        private static String text(Object content) throws Exception {
            if (content instanceof javax.mail.Multipart) {
                javax.mail.Multipart multipart = (javax.mail.Multipart) content;
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < multipart.getCount(); i++) {
                    text.append(text(multipart.getBodyPart(i).getContent()));
                }
                return text.toString();
            }
            return String.valueOf(content);
        }
    }
}
