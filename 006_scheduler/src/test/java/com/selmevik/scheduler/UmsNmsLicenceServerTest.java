/*
 * Checks three outside integrations against one shared scheduler built by SchedulerCalls and
 * signed in as admin once, before any test. These are a UMS user service, an NMS licence source
 * and the product licence credentials. Each test writes data files to a temporary directory,
 * starts a local server on a system-chosen port (0), calls the scheduler API and stops the server
 * in a finally block. The licence credentials test also points the scheduler at its server through
 * a system property, which it clears afterwards.
 */
package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.licenceserver.LicenceServerStandIn;
import standin.nms.NmsStandIn;
import standin.ums.UmsStandIn;

/**
 * A UMS user service (sign-in, test, user sync), an NMS Nuix licence source and the product
 * licence credentials, each against its stand-in in stubs/ started here on a free port.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class UmsNmsLicenceServerTest {

    /**
     * Built in a static initializer, so the extension exists when JUnit reads the static APP
     * field, which DropwizardExtensionsSupport then starts before the tests.
     */
    private static final SchedulerCalls CALLS = new SchedulerCalls();
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;

    @BeforeAll
    static void signIn() throws Exception {
        CALLS.signIn();
    }

    @Test
    void umsUserServiceSignInAndSync() throws Exception {
        Path data = Files.createTempDirectory("ums");
        // Three users are written. Sync and the service test both expect 2, so the service account
        // svc counts as a user alongside jane.
        Files.writeString(data.resolve("users.json"), "[{\"name\":\"jane\",\"password\":\"jane-secret\",\"emailAddress\":\"jane@example.com\","
                + "\"roles\":[\"Reviewer\"],\"groups\":[{\"name\":\"Case Team\",\"privileges\":[\"VIEW_CASES\"]}]},"
                + "{\"name\":\"svc\",\"password\":\"svc-secret\"},{\"name\":\"nuixroot\",\"password\":\"root\"}]");
        UmsStandIn ums = new UmsStandIn(0, data.toFile());
        try {
            String serviceId = id(CALLS.post("/v1/scheduler/users/userService/ums", Map.of("name", "Nuix UMS", "url", "http://localhost:" + ums.getPort(),
                    "enabled", true, "enableAuthentication", true, "synchronizeUsers", true, "searchDelay", 60,
                    "serviceAccountName", "svc", "serviceAccountPassword", "svc-secret")));
            // The test signs in as test/test (refused) and lists the users, nuixroot left out.
            assertEquals("2", ((Map<?, ?>) CALLS.put("/v1/scheduler/users/userService/" + serviceId + "/test", Map.of()).get("values")).get("userCount"));
            // The service syncs its users when added.
            for (int i = 0; i < 100 && !Integer.valueOf(2).equals(service(serviceId).get("userCount")); i++)
                Thread.sleep(100);
            // The loop above polls up to 100 times at 100 ms, about 10 s, until the synced count
            // reads 2. The test endpoint returned the count as the string "2", while the service
            // listing gives the number 2.
            assertEquals(2, service(serviceId).get("userCount"));

            Map<String, String> wrong = Map.of("scope", "Nuix UMS", "username", "jane", "password", "wrong");
            // Sent through request rather than post, because post asserts a 2xx answer and this
            // call must be refused.
            assertEquals(401, CALLS.request("/v1/users/password").post(Entity.json(wrong)).getStatus());
            Map<String, Object> session = CALLS.post("/v1/users/password", Map.of("scope", "Nuix UMS", "username", "jane", "password", "jane-secret"));
            assertEquals("jane", session.get("name"));
            // The Basic user part joins the user name and the scope name with '#', so "jane#Nuix
            // UMS" picks the UMS scope.
            String basic = Base64.getEncoder().encodeToString("jane#Nuix UMS:jane-secret".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/scheduler/reporting/odata").request()
                    .header("Authorization", "Basic " + basic).get().getStatus());
            // Logout ends the UMS session too.
            assertEquals(2, APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/users").request()
                    .header("Authorization", "Bearer " + session.get("token")).delete().getStatus() / 100);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running on its
            // port.
            ums.stop();
        }
    }

    private static Map<String, Object> service(String id) {
        // Lists every user service and picks the one with the id. orElseThrow fails the test if it
        // is missing. This call does not go through the 2xx check in SchedulerCalls.
        return CALLS.request("/v1/scheduler/users/userService").get(SchedulerCalls.LIST).stream().filter(s -> id.equals(s.get("id"))).findFirst().orElseThrow();
    }

    @Test
    void nmsLicenceSourceTestsAgainstItsProfiles() throws Exception {
        Path data = Files.createTempDirectory("nms");
        Files.writeString(data.resolve("nms.json"), "{\"users\":{\"nuix\":\"nms-secret\"},"
                + "\"profiles\":[{\"shortName\":\"enterprise-workstation\",\"description\":\"Enterprise\",\"workers\":4}]}");
        NmsStandIn nms = new NmsStandIn(0, data.toFile());
        try {
            Map<String, Object> source = Map.of("name", "NMS", "sourceType", "NMS", "serverName", "localhost", "serverPort", nms.getPort(),
                    "username", "nuix", "password", "nms-secret", "filter", "enterprise-workstation", "whitelistedCertFingerprints", List.of(nms.getFingerprint()));
            String sourceId = id(CALLS.post("/v1/scheduler/resources/nuixLicenseSource", source));
            assertEquals("nuixLicenseSourceOk", CALLS.put("/v1/scheduler/resources/nuixLicenseSource/" + sourceId + "/test", Map.of()).get("key"));

            // A filter no offered profile matches fails the test.
            Map<String, Object> other = new java.util.HashMap<>(source);
            // Copied into a HashMap, because the Map.of result cannot be changed. Only the filter
            // differs from the saved source.
            other.put("filter", "e-discovery");
            // The unsaved source goes straight to the test endpoint. It must answer 400 with text
            // naming the filter that matched no profile.
            Response test = CALLS.request("/v1/scheduler/resources/nuixLicenseSource/test").post(Entity.json(other));
            String answer = test.readEntity(String.class);
            assertEquals(400, test.getStatus(), answer);
            assertTrue(answer.contains("e-discovery"), answer);
        } finally {
            nms.stop();
        }
    }

    @Test
    void licenceCredentialsAreRefusedByTheLicenceServer() throws Exception {
        Path data = Files.createTempDirectory("licence-server");
        LicenceServerStandIn server = new LicenceServerStandIn(0, data.toFile());
        // Set after the app has started, so the scheduler must read it when the call is made. The
        // finally block clears it, so later tests in the same JVM do not inherit it.
        System.setProperty("selmevik.licenceServer", "http://localhost:" + server.getPort());
        try {
            Response response = CALLS.request("/v1/scheduler/resources/rampivaLicense/credentials")
                    .put(Entity.json(Map.of("licenseId", "L1", "licenseKey", "K1", "diagnosticLevel", "REQUIRED")));
            String answer = response.readEntity(String.class);
            assertEquals(400, response.getStatus(), answer);
            assertTrue(answer.contains("Invalid id or key"), answer);
            // refused.log, written by the local server, records the license request. This shows
            // the refusal came from the server, not from a local failure.
            assertTrue(Files.readString(data.resolve("refused.log")).contains("GET /server/license"));
        } finally {
            System.clearProperty("selmevik.licenceServer");
            server.stop();
        }
    }
}
