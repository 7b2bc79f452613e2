/*
 * Exercises ECC profiles, collection targets and collections over HTTP against the scheduler, with
 * an in-process ECC server on a free port serving a temporary directory that holds PC-1/Documents
 * and two files. SchedulerCalls owns the app extension, sign-in, grants and the request helpers.
 * @BeforeAll grants permissions, registers a configuration and a computer on the ECC server, then
 * creates a profile, a matter and a managed repository whose ids the tests share through static
 * fields. Collections run asynchronously, so tests poll with await until a status is reached.
 * Tests have no fixed order and each starts its own collection; the last also brings up an
 * in-memory LDAP directory and an SMTP server to run a collection linked to a legal hold.
 */
package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.ecc.EccServer;

/**
 * ECC profiles, collection targets, collections and their commands, over HTTP against
 * the scheduler as it wires itself, with the ECC stand-in started in-process on a free port.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class EccTest {

    private static final SchedulerCalls CALLS = new SchedulerCalls();
    /**
     * Taken from CALLS and kept non-private static so DropwizardExtensionsSupport finds and starts
     * it.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;
    private static final String COLLECTIONS = "/v1/scheduler/collections";

    private static EccServer ecc;
    private static String profileId;
    private static String configurationId;
    private static String computerId;
    private static String clientId;
    private static String matterId;
    private static String repositoryId;

    @BeforeAll
    static void startEccAndAddProfile() throws Exception {
        // Permissions come first: collection rights for every test, template rights for the
        // legal-hold test.
        CALLS.signIn();
        CALLS.grant("COLLECTIONS", "VIEW", "VIEW_SENSITIVE", "MODIFY", "CREATE", "MANAGE");
        CALLS.grant("ALL_COLLECTION_TEMPLATES", "VIEW", "MODIFY", "CREATE");
        Path data = Files.createTempDirectory("ecc-standin");
        // The collectable source is data/PC-1/Documents with memo.txt and Mail/note.txt; the
        // configuration registered below names this path.
        Path source = Files.createDirectories(data.resolve("PC-1/Documents"));
        Files.writeString(source.resolve("memo.txt"), "Quarterly memo");
        Files.writeString(Files.createDirectories(source.resolve("Mail")).resolve("note.txt"), "A note");
        // Port 0 lets the server pick a free port, read back with getPort. It serves data and
        // accepts the ecc/secret credentials that profile() sends.
        ecc = new EccServer(0, data, "ecc", "secret");
        // Administrative endpoints of the in-process server, used to register the configuration
        // and the computer whose ids the collections use.
        String admin = "http://localhost:" + ecc.getPort() + "/standin/";
        // String.valueOf turns the parsed id into a string whatever JSON type it came back as.
        configurationId = String.valueOf(APP.client().target(admin + "configurations").request()
                .post(Entity.json(Map.of("name", "Documents", "source", "PC-1/Documents"))).readEntity(SchedulerCalls.MAP).get("id"));
        computerId = String.valueOf(APP.client().target(admin + "computers").request()
                .post(Entity.json(Map.of("name", "PC-1"))).readEntity(SchedulerCalls.MAP).get("id"));
        // Stored with the correct password so the scheduler can reach the ECC server.
        profileId = id(CALLS.post("/v1/scheduler/resources/eccProfiles", profile("ECC local", "secret")));
        // matter() returns the matter together with its clientId, so one call gives both ids.
        Map<String, Object> matter = CALLS.matter("ECC matter");
        matterId = id(matter);
        clientId = (String) matter.get("clientId");
        repositoryId = id(CALLS.post("/v1/scheduler/resources/dataRepository", Map.of("name", "ECC repository", "type", "MANAGED",
                "path", Files.createTempDirectory("ecc-repository").toString())));
    }

    @AfterAll
    static void stopEcc() {
        ecc.stop();
    }

    /**
     * Builds a profile body for the in-process server; the password decides whether testing it
     * succeeds.
     */
    private static Map<String, Object> profile(String name, String password) {
        return Map.of("name", name, "serverUrl", "http://localhost:" + ecc.getPort(), "username", "ecc", "password", password, "syncWithAd", false);
    }

    /**
     * Starts a collection of the one registered computer with its predefined configuration,
     * storing into the shared matter and repository, and returns the created collection.
     */
    private static Map<String, Object> collect(String name) {
        return CALLS.post(COLLECTIONS + "/ecc", Map.of("name", name, "profileId", profileId, "configurationId", configurationId,
                "computerIds", List.of(computerId), "clientId", clientId, "matterId", matterId, "dataRepositoryId", repositoryId, "logStrategy", "INCLUDE",
                "eccCollectionTargetType", "COMPUTERS", "eccCollectionStrategy", "CONFIGURATION_PREDEFINED"));
    }

    /**
     * Polls path every 200 ms for up to 150 tries (about 30 s) until done holds, then asserts it,
     * so a timeout fails showing the last object instead of returning it.
     */
    private static Map<String, Object> await(String path, Predicate<Map<String, Object>> done) throws InterruptedException {
        Map<String, Object> object = CALLS.get(path);
        for (int i = 0; i < 150 && !done.test(object); i++) {
            Thread.sleep(200);
            object = CALLS.get(path);
        }
        assertTrue(done.test(object), object::toString);
        return object;
    }

    /**
     * Reads each zip entry fully as UTF-8 text keyed by its name; an entry repeating an earlier
     * name overwrites it.
     */
    private static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // getNextEntry positions the stream at the next entry, so readAllBytes reads just that
            // entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void storedAndDraftProfilesAreTested() {
        // Testing a stored profile by id (PUT) and an unsaved draft (POST body) both answer with
        // eccProfileOk.
        assertTrue(CALLS.put("/v1/scheduler/resources/eccProfiles/" + profileId + "/test", Map.of()).toString().contains("eccProfileOk"));
        assertTrue(CALLS.post("/v1/scheduler/resources/eccProfiles/test", profile("Draft", "secret")).toString().contains("eccProfileOk"));
        // Sent through the raw request so the 400 status can be read rather than failing inside
        // CALLS.post.
        Response wrongPassword = CALLS.request("/v1/scheduler/resources/eccProfiles/test").post(Entity.json(profile("Draft", "wrong")));
        assertEquals(400, wrongPassword.getStatus());
    }

    @Test
    void targetsAreListedAndExported() throws Exception {
        // Configurations reach the scheduler asynchronously; the reply maps configuration id to
        // name, so this waits until the registered id maps to Documents.
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> "Documents".equals(configurations.get(configurationId)));
        List<Map<String, Object>> computers = CALLS.list(COLLECTIONS + "/ecc/" + profileId + "/computers");
        assertTrue(computers.stream().anyMatch(computer -> "PC-1".equals(computer.get("name")) && computerId.equals(computer.get("id"))), computers::toString);
        // The computer export is CSV with quoted fields.
        String csv = new String(CALLS.download(COLLECTIONS + "/ecc/" + profileId + "/computer/csv"), StandardCharsets.UTF_8);
        assertTrue(csv.contains("\"PC-1\""), csv);
    }

    @Test
    void collectionRunsToItsEndWithItsFilesInADatasetThenIsArchivedAndDeleted() throws Exception {
        // Waits until the profile lists the configuration before starting a collection that names
        // it.
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> configurations.containsKey(configurationId));
        String collectionId = id(collect("Documents of PC-1"));
        Map<String, Object> collection = await(COLLECTIONS + "/" + collectionId, c -> "FINISHED".equals(c.get("status")));
        // The one computer's entry names the dataset that received its files.
        String datasetId = (String) ((List<Map<String, Object>>) collection.get("computers")).get(0).get("datasetId");
        String files = CALLS.list("/v1/scheduler/resources/dataset/" + datasetId + "/files?showNested=true").toString();
        // Files land under 1-Collect with the source's subfolders kept.
        assertTrue(files.contains("relativePath=1-Collect/memo.txt") && files.contains("relativePath=1-Collect/Mail/note.txt"), files);
        // Logs come as a zip whose text must include the step that moved evidence into the
        // dataset.
        Map<String, String> logs = unzip(CALLS.download(COLLECTIONS + "/" + collectionId + "/logs?collectionId=" + collectionId));
        assertTrue(logs.toString().contains("Moved evidence into dataset"), logs::toString);

        // The dataset reaches FINALIZED by itself after the collection; archiving is attempted
        // only after that.
        await("/v1/scheduler/resources/dataset/" + datasetId, dataset -> "FINALIZED".equals(dataset.get("state")));
        // verifyCommand must accept ARCHIVE_ALL before the command itself is sent.
        SchedulerCalls.ok("verify", CALLS.request(COLLECTIONS + "/" + collectionId + "/verifyCommand").post(Entity.json(Map.of("command", "ARCHIVE_ALL"))));
        CALLS.post(COLLECTIONS + "/" + collectionId + "/command", Map.of("command", "ARCHIVE_ALL"));
        assertEquals("ARCHIVED", CALLS.get("/v1/scheduler/resources/dataset/" + datasetId).get("state"));
        Map<String, Object> datasetCommands = CALLS.get(COLLECTIONS + "/" + collectionId + "/getDatasetsCommands");
        // Once archived, archive-all is no longer offered while delete-all is.
        assertEquals(List.of(false, true), List.of(datasetCommands.get("archiveAllDatasets"), datasetCommands.get("deleteAllDatasets")));
        CALLS.post(COLLECTIONS + "/" + collectionId + "/command", Map.of("command", "DELETE_ALL"));
        assertEquals("DELETED", CALLS.get("/v1/scheduler/resources/dataset/" + datasetId).get("state"));
        // The collection delete must succeed, after which the collection is absent from the list.
        SchedulerCalls.ok("delete collection", CALLS.request(COLLECTIONS + "/" + collectionId).delete());
        assertTrue(CALLS.list(COLLECTIONS).stream().noneMatch(c -> collectionId.equals(id(c))));
    }

    @Test
    void stopCancelsARunningCollection() throws Exception {
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> configurations.containsKey(configurationId));
        String collectionId = id(collect("Stopped"));
        // STOP is sent only once the collection is RUNNING; both its reply and a fresh read show
        // CANCELLED.
        await(COLLECTIONS + "/" + collectionId, c -> "RUNNING".equals(c.get("status")));
        Map<String, Object> stopped = CALLS.post(COLLECTIONS + "/" + collectionId + "/command", Map.of("command", "STOP"));
        assertEquals("CANCELLED", stopped.get("status"));
        assertEquals("CANCELLED", CALLS.get(COLLECTIONS + "/" + collectionId).get("status"));
    }

    @Test
    void issuedHoldRunsItsLinkedCollectionWithAgentDeployedAndRemoved() throws Exception {
        // A directory with a custodian and the laptop she manages, synchronized by an LDAP user service.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Schema checking is off, so the entries below can use object classes and attributes
        // without schema definitions.
        config.setSchema(null);
        // Bind account that the LDAP user service signs in with.
        config.addAdditionalBindCredentials("cn=service", "service-secret");
        // Loopback listener on port 0; the directory's chosen port is read back with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        String annDn = "cn=Ann,dc=example,dc=com";
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add(new Entry(annDn, new Attribute("objectClass", "user"), new Attribute("objectCategory", "person"),
                new Attribute("name", "Ann Custodian"), new Attribute("mail", "ann@localhost"), new Attribute("distinguishedName", annDn),
                new Attribute("sAMAccountName", "ann"), new Attribute("objectGuid", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})));
        // The computer's managedBy holds the custodian's DN, linking the laptop to that user.
        directory.add(new Entry("cn=LAPTOP-ANN,dc=example,dc=com", new Attribute("objectClass", "computer"), new Attribute("objectCategory", "computer"),
                new Attribute("name", "LAPTOP-ANN"), new Attribute("distinguishedName", "cn=LAPTOP-ANN,dc=example,dc=com"),
                new Attribute("managedBy", annDn), new Attribute("objectGUID", new byte[] {9, 9, 9, 9, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})));
        directory.startListening();
        GreenMail mail;
        // Binding a ServerSocket to 0 finds a free port; the socket closes before GreenMail binds
        // the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            mail = new GreenMail(new ServerSetup(socket.getLocalPort(), "localhost", ServerSetup.PROTOCOL_SMTP));
        }
        mail.start();
        try {
            CALLS.grant("LEGAL_HOLDS", "VIEW", "MODIFY", "CREATE", "MANAGE");
            // LDAP user service synchronizing users and computers from the in-memory directory
            // with subtree scope 2, marking its users eligible as custodians and administrators.
            CALLS.post("/v1/scheduler/users/userService/ldap", Map.ofEntries(Map.entry("name", "Directory"),
                    Map.entry("enabled", true), Map.entry("synchronizeUsers", true), Map.entry("synchronizeComputers", true),
                    Map.entry("usersEligibleLegalHoldCustodian", true),
                    Map.entry("usersEligibleLegalHoldAdministrator", true), Map.entry("ldapHost", "localhost"),
                    Map.entry("ldapPort", directory.getListenPort()), Map.entry("secureLdap", false), Map.entry("domainDn", "dc=example,dc=com"),
                    Map.entry("serviceAccountName", "cn=service"), Map.entry("serviceAccountPassword", "service-secret"),
                    Map.entry("userBaseDn", "dc=example,dc=com"), Map.entry("userSearchScope", 2),
                    Map.entry("computerBaseDn", "dc=example,dc=com"), Map.entry("computerSearchScope", 2)));

            // Agents are deployed through the agent stand-in before the collection and removed after it.
            String agent = "sh " + Paths.get("../stubs/bin/ecc-agent").toAbsolutePath().normalize() + " http://localhost:" + ecc.getPort();
            // Copied into a HashMap so AD sync and agent deploy and removal settings can be added.
            // The install and uninstall commands run a shell script with a {computer_name}
            // placeholder.
            Map<String, Object> adProfile = new HashMap<>(profile("ECC with AD", "secret"));
            adProfile.putAll(Map.of("syncWithAd", true, "eccScope", "AD_ECC", "deployBeforeCollection", true, "removeAfterCollection", true,
                    "remoteAgentPassword", "agent-secret", "timeout", 1, "retryCommand", false,
                    "eccInstallCommand", agent + " install {computer_name}", "eccUninstallCommand", agent + " uninstall {computer_name}"));
            String adProfileId = id(CALLS.post("/v1/scheduler/resources/eccProfiles", adProfile));
            await(COLLECTIONS + "/ecc/" + adProfileId + "/configurations", configurations -> configurations.containsKey(configurationId));
            // The user service synchronizes on its own; the custodian is then a collectable user.
            List<Map<String, Object>> users = List.of();
            // Polls the profile's users every 200 ms, up to 100 times, until synchronization
            // yields at least one; an empty result fails at get(0).
            for (int i = 0; i < 100 && users.isEmpty(); i++) {
                Thread.sleep(200);
                users = CALLS.list(COLLECTIONS + "/ecc/" + adProfileId + "/users");
            }
            assertEquals("Ann Custodian", users.get(0).get("name"), users::toString);
            // Scheduler user id of the synchronized custodian, used both as hold administrator and
            // as the user the hold is issued to.
            String annId = (String) CALLS.list("/v1/scheduler/users").stream().filter(user -> "Ann Custodian".equals(user.get("name")))
                    .findFirst().orElseThrow().get("id");
            // Collection template for the AD profile and configuration, which the hold starts
            // ON_HOLD.
            String templateId = id(CALLS.post(COLLECTIONS + "/templates", Map.of("name", "Laptops", "eccProfileId", adProfileId,
                    "eccConfigurationId", configurationId, "collectionType", "ECC", "logStrategy", "INCLUDE")));

            // SMTP server on GreenMail's port so hold notices can be sent.
            String smtpId = id(CALLS.post("/v1/scheduler/resources/smtpServers", Map.of("name", "Local SMTP", "host", "localhost",
                    "port", mail.getSmtp().getPort(), "tls", false, "authentication", false, "from", "hold@localhost")));
            // Notice templates already present in the scheduler; the first of type HOLD and of
            // type RELEASE are used.
            List<Map<String, Object>> notices = CALLS.list("/v1/scheduler/resources/noticeTemplate");
            // A HashMap because the body has thirteen fields and Map.of takes at most ten pairs.
            Map<String, Object> hold = new HashMap<>();
            hold.put("name", "Hold E");
            hold.put("matterId", matterId);
            hold.put("dataRepositoryId", repositoryId);
            hold.put("smtpServerId", smtpId);
            hold.put("custodianIds", List.of());
            hold.put("administratorIds", List.of(annId));
            hold.put("schedulerUrl", "http://localhost:" + APP.getLocalPort());
            hold.put("surveyNoticeConfigurations", Map.of());
            hold.put("parameters", Map.of());
            hold.put("holdNoticeConfiguration", Map.of("noticeTemplateId", notices.stream().filter(n -> "HOLD".equals(n.get("type"))).findFirst().orElseThrow().get("id")));
            hold.put("releaseNoticeConfiguration", Map.of("noticeTemplateId", notices.stream().filter(n -> "RELEASE".equals(n.get("type"))).findFirst().orElseThrow().get("id")));
            hold.put("collectionConfigurations", Map.of("laptops", Map.of("id", "laptops", "enabled", true,
                    "collectionTemplateId", templateId, "trigger", "ON_HOLD")));
            String holdId = id(CALLS.post("/v1/scheduler/legalHold", hold));
            // The hold must be ACTIVATEd before ISSUE_HOLD.
            CALLS.post("/v1/scheduler/legalHold/" + holdId + "/command", Map.of("command", "ACTIVATE"));
            // ISSUE_HOLD is retried every 200 ms, up to 50 times, while it answers 400.
            Response issued = CALLS.request("/v1/scheduler/legalHold/" + holdId + "/command").post(Entity.json(Map.of("command", "ISSUE_HOLD", "userIds", List.of(annId))));
            for (int i = 0; i < 50 && issued.getStatus() == 400; i++) {
                Thread.sleep(200); // the activation's task is still at work
                issued = CALLS.request("/v1/scheduler/legalHold/" + holdId + "/command").post(Entity.json(Map.of("command", "ISSUE_HOLD", "userIds", List.of(annId))));
            }
            SchedulerCalls.ok("issue hold", issued);

            List<Map<String, Object>> linked = List.of();
            // The hold starts its linked collection asynchronously under the name "hold name -
            // template name"; polls up to 150 × 200 ms for it.
            for (int i = 0; i < 150 && linked.isEmpty(); i++) {
                Thread.sleep(200);
                linked = CALLS.list(COLLECTIONS).stream().filter(c -> "Hold E - Laptops".equals(c.get("name"))).collect(Collectors.toList());
            }
            assertEquals(1, linked.size(), linked::toString);
            // The laptop is collected under its directory name, and its dataset holds the memo
            // file.
            Map<String, Object> collection = await(COLLECTIONS + "/" + id(linked.get(0)), c -> "FINISHED".equals(c.get("status")));
            Map<String, Object> laptop = ((List<Map<String, Object>>) collection.get("computers")).get(0);
            assertEquals("LAPTOP-ANN", laptop.get("eccComputerName"));
            String files = CALLS.list("/v1/scheduler/resources/dataset/" + laptop.get("datasetId") + "/files?showNested=true").toString();
            assertTrue(files.contains("memo.txt"), files);
            // The laptop finishes only once ECC lists its agent as removed.
            assertEquals("FINISHED", laptop.get("status"));
        } finally {
            // Both servers stop even when an assertion fails; shutDown(true) also closes open
            // connections.
            mail.stop();
            directory.shutDown(true);
        }
    }
}
