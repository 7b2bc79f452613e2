/*
 * Stores one object of each kind the scheduler reads at start, through the REST API, then stops
 * and starts the scheduler on the same stores and checks that each object is listed again. An
 * engine server from EndToEndTest runs on a temporary folder with a secret it shares with the
 * scheduler, and the scheduler runs as LicensedScheduler so that licence checks pass from startup
 * onward. store posts each object and records its id under the path that lists it, and the loop
 * after the restart walks that map. Objects that have no plain listing are checked one by one
 * afterwards: the dataset by id, the grant policies, the pool's engines and a legal hold notice
 * event.
 */
package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.server.ServerConfiguration;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The scheduler stopped and started again on stores that hold one object of every kind it reads
 * at start; each is listed again after the restart.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class RestartTest {

    /**
     * The same value is given to the engine server below and to the scheduler as apiSecret.
     */
    private static final String SECRET = "restart-secret";
    /**
     * Static fields initialise in order, so this folder exists before ENGINE_SERVER and the
     * scheduler's paths use it.
     */
    private static final Path DIR = EndToEndTest.createFolders();

    static final DropwizardAppExtension<ServerConfiguration> ENGINE_SERVER = EndToEndTest.engineServer(DIR, SECRET);

    // No Microsoft and no ECC server answers: their collections are stored all the same.
    private static final SchedulerCalls CALLS = new SchedulerCalls(LicensedScheduler.class, ConfigOverride.config("apiSecret", SECRET),
            ConfigOverride.config("microsoftUrl", "http://localhost:1"));
    /**
     * As in the other tests, a static field of this class lets DropwizardExtensionsSupport start
     * and stop the scheduler.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> SCHEDULER = CALLS.app;

    /** Test code only: a scheduler with the test licence state from its start on, as one with a stored licence. */
    public static class LicensedScheduler extends SchedulerApplication {
        /**
         * Created once per application instance; the overridden getter hands out this object
         * instead of whatever the base class would use.
         */
        private final LicenceUtils licenceUtils = TestLicence.licenceUtils();

        @Override
        public LicenceUtils getLicenceUtils() {
            return licenceUtils;
        }
    }

    @AfterAll
    static void stopEngineProcesses() {
        // Runs once after the test so that engine processes started through the engine server do
        // not outlive the class.
        EndToEndTest.stopEngineProcesses();
    }

    @Test
    void everyStoredObjectIsReadAgainAtStart() throws Exception {
        CALLS.signIn();
        EndToEndTest.giveSchedulerLicence(SCHEDULER);
        // Each listed scope gets every permission, so the creates below and the listings after the
        // restart are allowed.
        for (String scope : List.of("LEGAL_HOLDS", "COLLECTIONS", "RESOURCES", "ALL_COLLECTION_TEMPLATES"))
            CALLS.grant(scope, "VIEW", "VIEW_SENSITIVE", "VIEW_CONFIDENTIAL", "MODIFY", "CREATE", "MANAGE");
        GreenMail mail;
        // Lets the OS pick a free port, then closes the socket before GreenMail binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            mail = new GreenMail(new ServerSetup(socket.getLocalPort(), "localhost", ServerSetup.PROTOCOL_SMTP));
        }
        mail.start();
        // Maps each listing path to one id; storing twice under the same path would keep only the
        // later id.
        Map<String, String> stored = new HashMap<>();
        String r = "/v1/scheduler/resources/";

        String serverId = store(stored, r + "servers", Map.of("name", "Engine server", "url", "http://localhost:" + ENGINE_SERVER.getLocalPort()));
        String sourceId = store(stored, r + "nuixLicenseSource", Map.of("name", "Dongle", "sourceType", "DONGLE"));
        // The engine is not recorded in the map; after the restart it is checked through the
        // pool's engineIds instead.
        String engineId = id(CALLS.post(r + "engines", Map.of("name", "Engine", "serverId", serverId, "nuixLicenceSourceId", sourceId,
                "supportedExecutionMode", "AUTOMATE_NUIX", "targetNuixWorkers", 1, "minNuixWorkers", 1)));
        store(stored, r + "resourcePools", Map.of("name", "Pool", "type", "LOCAL", "active", true, "engineIds", List.of(engineId)));
        String profileId = store(stored, r + "executionProfiles", Map.of("name", "Profile", "engineLogFolder", DIR.resolve("logs").toString()));
        store(stored, r + "fileLibraries", Map.of("name", "Files"));
        store(stored, r + "notificationRules/webhook", Map.of("name", "Rule", "triggers", List.of("JOB_CANCELED"), "webhookPlatform", "SLACK",
                "url", "http://localhost:1/notify"));
        store(stored, r + "webhook", Map.of("name", "Hook", "active", true, "callbackAddress", "http://localhost:1/hook", "triggers", List.of("CLIENT_ADDED")));
        store(stored, "/v1/scheduler/security/apiKey", Map.of("name", "Scripts", "validityDays", 30));
        store(stored, "/v1/scheduler/clientPool", Map.of("name", "Clients"));
        Map<String, Object> workflow = CALLS.workflow("Scheduled");
        Map<String, Object> matter = CALLS.matter("Stored");
        store(stored, "/v1/scheduler/schedules", Map.of("name", "Hourly", "enabled", true, "clientId", matter.get("clientId"), "matterId", id(matter),
                "libraryId", workflow.get("libraryId"), "libraryWorkflowId", id(workflow), "executionProfileId", profileId, "priority", "MEDIUM",
                "scheduleTrigger", Map.of("startDate", System.currentTimeMillis(), "frequency", "HOURLY", "recurEvery", 1)));

        String repositoryId = store(stored, r + "dataRepository", Map.of("name", "Repository", "type", "MANAGED", "path", DIR.resolve("repository").toString()));
        // The dataset is not recorded in the map; after the restart it is fetched by id.
        String datasetId = id(CALLS.post(r + "dataset", Map.of("name", "Dataset", "matterId", id(matter), "dataRepositoryId", repositoryId)));
        String eccProfileId = store(stored, r + "eccProfiles", Map.of("name", "ECC", "serverUrl", "https://localhost:1", "username", "ecc",
                "password", "secret", "syncWithAd", false));
        // Stored under the key "collections", because store rewrites the ECC path to the path that
        // lists collections.
        store(stored, "/v1/scheduler/collections/ecc", Map.of("name", "ECC collection", "profileId", eccProfileId,
                "configurationId", "1", "computerIds", List.of("PC-1"), "clientId", matter.get("clientId"), "matterId", id(matter),
                "dataRepositoryId", repositoryId, "logStrategy", "INCLUDE", "eccCollectionTargetType", "COMPUTERS"));
        store(stored, "/v1/scheduler/collections/templates", Map.of("name", "Template", "eccProfileId", eccProfileId, "eccConfigurationId", "1",
                "collectionType", "ECC", "logStrategy", "INCLUDE"));
        // This service is not recorded in the map; it only provides the userServiceId for the
        // Purview collection.
        String microsoftId = id(CALLS.post("/v1/scheduler/users/userService/microsoft", Map.of("name", "Contoso", "enabled", true,
                "enableCollections", true, "tenant", "contoso", "clientId", "scheduler", "clientSecret", "secret")));
        store(stored, "/v1/scheduler/collections/purview", Map.of("name", "Purview", "matterId", id(matter), "userServiceId", microsoftId,
                "caseOptions", Map.of("mode", "CREATE_NEW", "cleanupAction", "LEAVE_IN_PLACE", "dataSourceSubmissions",
                        List.of(Map.of("type", "USER", "email", "adele@contoso.example", "includeMailbox", true))),
                "reviewSetOptions", Map.of("mode", "CREATE_NEW", "kqlContentQuery", "merger", "dataSourceScopes", List.of("ALL_CASE_CUSTODIANS")),
                "exportOptions", Map.of("mode", "CREATE_NEW", "scope", "ENTIRE_REVIEW_SET", "exportStructure", "CONDENSED_DIRECTORY",
                        "formatOptions", List.of("ORIGINAL_FILES"), "useOwnAzureStorage", false),
                "processingJobOptions", Map.of("enabled", false)));

        // A legal hold, activated: its notices go out through the SMTP server.
        String smtpId = store(stored, r + "smtpServers", Map.of("name", "SMTP", "host", "localhost", "port", mail.getSmtp().getPort(),
                "tls", false, "authentication", false, "from", "hold@localhost"));
        store(stored, r + "noticeTemplate", Map.of("name", "Survey", "type", "SURVEY", "subject", "Where is your data?", "message", "Tell us"));
        String serviceId = id(CALLS.post("/v1/scheduler/users/userService/managed", Map.of("name", "Custodians", "enabled", true,
                "usersEligibleLegalHoldAdministrator", true, "usersEligibleLegalHoldCustodian", true)));
        // Adds Ann to the managed service, so she can be both administrator and custodian of the
        // hold.
        SchedulerCalls.ok("users", CALLS.request("/v1/scheduler/users/userService/managed/" + serviceId + "/users")
                .post(Entity.json(List.of(Map.of("email", "ann@localhost", "name", "Ann")))));
        String userId = id(CALLS.list("/v1/scheduler/users").stream().filter(u -> "Ann".equals(u.get("name"))).findFirst().orElseThrow());
        Map<String, String> templates = new HashMap<>();
        // "Hold Notice" and "Release Notice" are read from this listing although this test never
        // creates them; if either were missing, get would answer null and Map.of below would
        // throw.
        CALLS.list(r + "noticeTemplate").forEach(t -> templates.put((String) t.get("name"), id(t)));
        // Map.of takes at most ten pairs. These are ten, so the eleventh key, enableLoginLinks, is
        // added afterwards, which is why the map is a HashMap.
        Map<String, Object> hold = new HashMap<>(Map.of("name", "Hold", "matterId", id(matter), "smtpServerId", smtpId,
                "schedulerUrl", "http://localhost:" + SCHEDULER.getLocalPort(), "administratorIds", List.of(userId), "custodianIds", List.of(userId),
                "surveyNoticeConfigurations", Map.of(), "parameters", Map.of(),
                "holdNoticeConfiguration", Map.of("noticeTemplateId", templates.get("Hold Notice")),
                "releaseNoticeConfiguration", Map.of("noticeTemplateId", templates.get("Release Notice"))));
        hold.put("enableLoginLinks", true);
        String holdId = store(stored, "/v1/scheduler/legalHold", hold);
        assertEquals("ACTIVE", CALLS.post("/v1/scheduler/legalHold/" + holdId + "/command", Map.of("command", "ACTIVATE", "userIds", List.of())).get("state"));
        // Takes the first notice of this hold; its noticeId and id are kept to look up the same
        // event after the restart.
        Map<String, Object> notice = SchedulerCalls.ok("notices", CALLS.request("/v1/scheduler/notices")
                .post(Entity.json(Map.of("legalHoldIds", List.of(holdId))))).readEntity(SchedulerCalls.LIST).get(0);

        // Stops and restarts the scheduler with the same extension and configuration, so it
        // reopens the stores written above.
        SCHEDULER.after();
        SCHEDULER.before();
        // A new session is taken after the restart before any listing is read.
        CALLS.signIn();
        for (Map.Entry<String, String> object : stored.entrySet())
            assertTrue(CALLS.list(object.getKey()).stream().anyMatch(o -> object.getValue().equals(id(o))), object::toString);
        assertEquals(datasetId, id(CALLS.get(r + "dataset/" + datasetId)));
        for (Map<String, Object> policy : CALLS.list("/v1/scheduler/security/policies"))
            if (((String) policy.get("name")).startsWith("Grant "))
                assertEquals(List.of("VIEW", "VIEW_SENSITIVE", "MODIFY", "CREATE", "MANAGE"), policy.get("permissions"), policy::toString);
        // get(0) relies on the single pool created above.
        assertEquals(List.of(engineId), CALLS.list(r + "resourcePools").get(0).get("engineIds"));
        assertEquals(holdId, CALLS.get("/v1/scheduler/notices/" + notice.get("noticeId") + "/events/" + id(notice)).get("legalHoldId"));
        // Reached only when every assertion above has passed.
        mail.stop();
    }

    /** Adds an object; answers its id, kept with the path that lists it. */
    private static String store(Map<String, String> stored, String path, Object body) {
        // For example, "/v1/scheduler/resources/notificationRules/webhook" is recorded as
        // "/v1/scheduler/resources/notificationRules", and "/v1/scheduler/collections/ecc" as
        // "/v1/scheduler/collections".
        String id = id(CALLS.post(path, body));
        stored.put(path.replace("Rules/webhook", "Rules").replace("collections/ecc", "collections"), id);
        return id;
    }
}
