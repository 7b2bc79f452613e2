/*
 * Starts the scheduler from config/scheduler.yml on SQLite stores in a new temporary folder, with
 * OS-chosen ports, and calls its REST API with a bearer token taken once in signIn. The tests run
 * in the order their @Order values give. The first two run without a licence and expect stores to
 * exist and licensed endpoints to refuse. From the third on, each licensed test calls giveLicence,
 * which uses reflection to swap in a LicenceUtils that holds every module and the enterprise
 * edition. Some tests also write to the utilization store directly and then read the result back
 * through the OData views.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobParametersUtilizationModel;
import com.selmevik.licence.LicenceUtils;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The scheduler as it wires itself from its shipped config file, on fresh SQLite stores and free ports. The
 * first tests run without a licence; the job tests then hand the scheduler a licence state (test code only).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulerApplicationTest {

    /**
     * Static fields initialise in order, so this path is set before APP reads it. Only the
     * temporary parent is created here; the stores folder and its database files are left to the
     * scheduler, and test 1 checks they exist.
     */
    private static final File STORES = createStoresFolder();

    /**
     * Port 0 on both connectors gives free ports. The two webhook settings shorten the retry delay
     * and disable a webhook after two failed callbacks, which lets test 4 finish quickly.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "config/scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", STORES.getAbsolutePath()),
            ConfigOverride.config("server.applicationConnectors[0].port", "0"), ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("logging.level", "WARN"), ConfigOverride.config("webhookInitialDelayOnFailure", "100"),
            ConfigOverride.config("disableWebhookAfterFailedCallbacks", "2"));

    /**
     * Stays null until signIn runs; request then sends no Authorization header.
     */
    private static String token;

    private static File createStoresFolder() {
        try {
            // The IOException is wrapped because a static field initialiser cannot throw a checked
            // exception.
            return new File(Files.createTempDirectory("scheduler-test").toFile(), "stores");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Invocation.Builder request(String path) {
        Invocation.Builder builder = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api" + path).request();
        // Every path gets the "/api" prefix; test 2 builds its own request without this helper in
        // order to send no token.
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    private static Map<String, Object> post(String path, Object body) {
        Response response = request(path).post(Entity.json(body));
        // Any non-2xx status fails the test, and the message carries the path and the response
        // body; the supplier reads the body only on failure.
        assertEquals(Response.Status.Family.SUCCESSFUL, response.getStatusInfo().getFamily(), () -> path + ": " + response.readEntity(String.class));
        return response.readEntity(new GenericType<Map<String, Object>>() {});
    }

    /**
     * A licence state for the tests: every module, the highest edition, never re-read.
     */
    private static void giveLicence() throws ReflectiveOperationException {
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setEdition(Edition.ENTERPRISE);
        licenceInfo.setModules(EnumSet.allOf(ModuleType.class));
        licenceInfo.setEnabled(true);
        // The instance initialiser stores the info through super once, and the overridden
        // setLicenceInfo then discards any later value, so the scheduler cannot replace this
        // licence state.
        LicenceUtils licenceUtils = new LicenceUtils() {
            {
                super.setLicenceInfo(licenceInfo);
            }

            @Override
            public void setLicenceInfo(LicenceInfo ignored) {
            }

            @Override
            public void assertModuleLicensed(ModuleType moduleType, boolean validateLicense) {
                // Passes false for validateLicense whatever the caller asks, then defers to the
                // base check against the stored info.
                super.assertModuleLicensed(moduleType, false);
            }

            @Override
            public void assertEditionOrHigher(Edition edition, boolean validateLicense) {
                super.assertEditionOrHigher(edition, false);
            }
        };
        // getDeclaredField throws NoSuchFieldException if the private field is renamed; the
        // replacement acts on the running application instance.
        Field field = SchedulerApplication.class.getDeclaredField("licenceUtils");
        field.setAccessible(true);
        field.set(APP.getApplication(), licenceUtils);
    }

    @BeforeAll
    static void signIn() {
        // JUnit runs extension callbacks before @BeforeAll methods, so the app is already up when
        // this sign-in posts to it.
        Map<String, Object> session = post("/v1/users/password", Map.of("scope", "Internal", "username", "admin", "password", "admin"));
        token = (String) session.get("token");
        assertNotNull(token);
    }

    @Test
    @Order(1)
    void startCreatesStoresAndListsSignInMethods() {
        // Each of the six store files must exist as a regular file right after startup.
        for (String store : new String[] {"configuration.db", "jobs.db", "jobsArchive.db", "audit.db", "security.db", "utilization.db"}) {
            assertTrue(new File(STORES, store).isFile(), store);
        }
        Map<String, String> methods = request("/v1/authMethods").get(new GenericType<Map<String, String>>() {});
        assertEquals(Map.of("Internal", "UsernamePassword"), methods);
    }

    @Test
    @Order(2)
    void licenceCheckedEndpointsRefuseWithoutLicence() {
        // With a token but no licence the answer is 403; the third request sends no token and must
        // get 401 instead.
        assertEquals(403, request("/v1/scheduler/client").get().getStatus());
        assertEquals(403, request("/v1/scheduler/jobs").get().getStatus());
        assertEquals(401, APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/scheduler/client").request().get().getStatus());
    }

    @Test
    @Order(3)
    void clientsAndMatters() throws ReflectiveOperationException {
        // Every licensed test calls this itself, so each one still has a licence when run alone.
        giveLicence();
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client A", "enabled", true)).get("id");
        post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter 1", "enabled", true));
        List<Map<String, Object>> matters = request("/v1/scheduler/client/" + clientId + "/matters").get(new GenericType<List<Map<String, Object>>>() {});
        assertEquals("Matter 1", matters.get(0).get("name"));
        // A name that differs from "Client A" only in case is rejected with 400.
        assertEquals(400, request("/v1/scheduler/client").post(Entity.json(Map.of("name", "client a", "enabled", true))).getStatus());

        // A renamed client is served at once to a caller holding the earlier tag; an unknown client id is a 400.
        String etag = request("/v1/scheduler/client/" + clientId).get().getHeaderString("ETag");
        assertEquals(200, request("/v1/scheduler/client/" + clientId).put(Entity.json(Map.of("name", "Client A2"))).getStatus());
        // The tag was taken before the rename, so a stale 304 would carry no body and the name
        // check would fail.
        Response renamed = request("/v1/scheduler/client/" + clientId).header("If-None-Match", etag).get();
        assertEquals("Client A2", renamed.readEntity(new GenericType<Map<String, Object>>() {}).get("name"));
        // A PUT to an unknown client id must answer 400.
        assertEquals(400, request("/v1/scheduler/client/no-such-client").put(Entity.json(Map.of("name", "Client X"))).getStatus());
    }

    @Test
    @Order(4)
    void webhookReceivesSignedEventsAndIsDisabledAfterFailedCalls() throws Exception {
        giveLicence();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        HttpServer subscriber = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        subscriber.createContext("/hook", exchange -> {
            // The header is appended after a newline; a missing header concatenates as the text
            // "null", which is what the endsWith check below catches.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n" + exchange.getRequestHeaders().getFirst("Selmevik-Signature"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        subscriber.start();
        String webhookId = (String) post("/v1/scheduler/resources/webhook", Map.of("name", "Hook", "active", true, "historyEnabled", true,
                "callbackAddress", "http://localhost:" + subscriber.getAddress().getPort() + "/hook",
                "triggers", List.of("CLIENT_ADDED"))).get("id");
        // Adding a client fires CLIENT_ADDED, the only trigger this webhook listens for.
        post("/v1/scheduler/client", Map.of("name", "Client B"));
        String call = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(call);
        assertTrue(call.contains("CLIENT_ADDED") && call.contains("Client B") && !call.endsWith("\nnull"), call);

        // With the subscriber gone, the call and its retry fail, and the webhook is switched off.
        subscriber.stop(0);
        // This client's event is sent to the stopped subscriber's port, so the call and its retry
        // both fail.
        post("/v1/scheduler/client", Map.of("name", "Client C"));
        boolean active = true;
        // Polls up to 100 times, 100 ms apart; a webhook that has dropped out of the list also
        // counts as inactive.
        for (int i = 0; i < 100 && active; i++) {
            Thread.sleep(100);
            List<Map<String, Object>> webhooks = request("/v1/scheduler/resources/webhook").get(new GenericType<List<Map<String, Object>>>() {});
            active = webhooks.stream().anyMatch(webhook -> webhookId.equals(webhook.get("id")) && Boolean.TRUE.equals(webhook.get("active")));
        }
        assertTrue(!active, "webhook still active");
    }

    @Test
    @Order(5)
    void listsAndReports() throws ReflectiveOperationException {
        giveLicence();
        for (String path : new String[] {"/v1/scheduler/jobs", "/v1/scheduler/schedules",
                "/v1/scheduler/resources/resourcePools", "/v1/scheduler/resources/smtpServers",
                "/v1/scheduler/resources/notificationRules", "/v1/scheduler/resources/servers",
                "/v1/scheduler/resources/utilization/statistics", "/v1/scheduler/reporting/odata/$metadata"}) {
            // Each of these listing and report paths must answer 200 once the licence is in place.
            assertEquals(200, request(path).get().getStatus(), path);
        }
    }

    @Test
    @Order(6)
    void odataV1ViewsReadTheirTables() throws ReflectiveOperationException {
        giveLicence();
        for (String path : new String[] {"/v1/scheduler/utilization/odata/Jobs", "/v1/scheduler/utilization/odata/Batches",
                "/v1/scheduler/utilization/odata/Clients", "/v1/scheduler/reporting/odata/Clients"}) {
            Response response = request(path).get();
            // The failure message includes the body for whichever path failed.
            assertEquals(200, response.getStatus(), () -> path + ": " + response.readEntity(String.class));
        }
        JobParametersUtilizationModel parameter = new JobParametersUtilizationModel();
        parameter.setJobId("job-1");
        parameter.setParameterName("custodian");
        // Adds a job parameter named custodian straight to the utilization store; the metadata
        // must then declare a property with that name.
        APP.<SchedulerApplication>getApplication().getUtilizationDaoV1().addJobParameter(parameter);
        Response response = request("/v1/scheduler/utilization/odata/$metadata").get();
        String metadata = response.readEntity(String.class);
        assertEquals(200, response.getStatus(), metadata);
        assertTrue(metadata.contains("<Property Name=\"custodian\""), metadata);
        for (Object set : (List<?>) request("/v1/scheduler/utilization/odata").get(new GenericType<Map<String, Object>>() {}).get("value")) {
            String name = (String) ((Map<?, ?>) set).get("name");
            // For example, a set named Jobs must appear as "Utilization.Jobs\" Name=\"Jobs\"/>",
            // so every set in the service document is declared in the metadata.
            assertTrue(metadata.contains("Utilization." + name + "\" Name=\"" + name + "\"/>"), name);
        }
    }

    @Test
    @Order(6)
    void odataDaysInfoSplitsABatchOverTheEndOfALeapYear() throws ReflectiveOperationException {
        giveLicence();
        BatchUtilizationModel batch = new BatchUtilizationModel();
        batch.setBatchId("batch-new-year");
        batch.setJobId("job-1");
        batch.setLicenseWorkersCount(4);
        // From 18:00 on the last day of 2024, a leap year, to 06:00 the next morning: half of it on each day.
        batch.setBatchStartEpoch(new DateTime(2024, 12, 31, 18, 0).getMillis());
        batch.setBatchEndEpoch(new DateTime(2025, 1, 1, 6, 0).getMillis());
        APP.<SchedulerApplication>getApplication().getUtilizationDaoV1().addBatch(batch);
        // Keeps only the rows of this batch, so rows of other batches in the view do not affect
        // the count of two.
        List<?> days = ((List<?>) request("/v1/scheduler/utilization/odata/DaysInfo").get(new GenericType<Map<String, Object>>() {}).get("value"))
                .stream().filter(day -> "batch-new-year".equals(((Map<?, ?>) day).get("batchId"))).toList();
        assertEquals(2, days.size(), days::toString);
    }

    @Test
    @Order(7)
    void openApiDocumentDescribesTheResources() {
        // The first call reads every resource's annotations, which takes seconds.
        String document = request("/openapi.json").property(ClientProperties.READ_TIMEOUT, 60000).get(String.class);
        // Three strings from different parts of the document must all be present; the failure
        // message shows the whole document.
        assertTrue(document.contains("\"/v1/scheduler/client\"") && document.contains("DummyServiceEvents")
                && document.contains("Bearer_Token"), document);
    }

    @Test
    @Order(8)
    void fileAndMimeTypeIcons() throws Exception {
        giveLicence();
        // ImageIO.read answers null when no reader recognises the bytes, so a non-null result
        // means the icon decoded as an image.
        assertNotNull(ImageIO.read(request("/v1/media/fileIcon/xyz?getLargeIcon=true").get(InputStream.class)));
        assertNotNull(ImageIO.read(request("/v1/media/mimeTypeIcon").post(Entity.json(Map.of("mimeType", "text/plain")), InputStream.class)));
    }

    @Test
    @Order(9)
    void duplicateExecutionProfileWithTheShippedEngineFolder() throws ReflectiveOperationException {
        giveLicence();
        // Takes the first listed profile, the one the shipped config provides; get(0) fails if the
        // list is empty.
        String profileId = (String) request("/v1/scheduler/resources/executionProfiles").get(new GenericType<List<Map<String, Object>>>() {}).get(0).get("id");
        // The duplicate call sends an empty JSON string as its body and must answer 200.
        Response response = request("/v1/scheduler/resources/executionProfiles/" + profileId + "/duplicate").put(Entity.json(""));
        assertEquals(200, response.getStatus(), () -> response.readEntity(String.class));
    }
}
