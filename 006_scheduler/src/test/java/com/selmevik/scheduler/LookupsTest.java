/*
 * Boots the scheduler once for the whole class with a temporary store folder, a branding title and
 * an SVG logo, signs in as the internal admin, then drives the HTTP API with that bearer token.
 * Every test call goes through request(), which adds the local port, the /api prefix and the
 * token, and through ok(), which checks for 200 before decoding the body. The token must therefore
 * be set by the @BeforeAll method before any test runs. Tests share one running application and
 * its stores, so each creates the records it looks up.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.services.Edition;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * UI support over HTTP against the scheduler as it wires itself: user settings, icons and
 * branding, the status dashboard, and name-to-id resolution with the cloud picker lists.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class LookupsTest {

    /**
     * Must be declared before APP because static fields initialize in textual order and APP's
     * config overrides resolve paths against ROOT, which would otherwise still be null.
     */
    private static final Path ROOT = createRoot();

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, ResourceHelpers.resourceFilePath("scheduler-test.yml"),
            ConfigOverride.config("sqliteStoresPath", ROOT.resolve("stores").toString()),
            ConfigOverride.config("branding.title", "Acme Discovery"),
            ConfigOverride.config("branding.logoImagePath", ROOT.resolve("logo.svg").toString()));

    /**
     * An anonymous subclass keeps the Map<String, Object> type argument past erasure, so Jersey
     * can decode a JSON object into it.
     */
    private static final GenericType<Map<String, Object>> MAP = new GenericType<>() {};

    /**
     * Set once by signInWithLicence and read by every request(); it is null until then, which is
     * why the sign-in call builds its own request.
     */
    private static String token;

    /**
     * Writes a minimal SVG logo into a new temporary folder; an IOException is rethrown unchecked
     * because a static initializer cannot throw checked exceptions.
     */
    private static Path createRoot() {
        try {
            Path root = Files.createTempDirectory("lookups-test");
            Files.writeString(root.resolve("logo.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"/>");
            return root;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Invocation.Builder request(String path) {
        return APP.client().target("http://localhost:" + APP.getLocalPort() + "/api" + path).request()
                .header("Authorization", "Bearer " + token);
    }

    /**
     * The message supplier runs only when the assertion fails, so on success the body is still
     * unread and can be decoded as type; on failure the raw body becomes the message.
     */
    private static <T> T ok(Response response, GenericType<T> type) {
        assertEquals(200, response.getStatus(), () -> response.readEntity(String.class));
        return response.readEntity(type);
    }

    private static Map<String, Object> get(String path) {
        return ok(request(path).get(), MAP);
    }

    private static Map<String, Object> post(String path, Object body) {
        return ok(request(path).post(Entity.json(body)), MAP);
    }

    @BeforeAll
    static void signInWithLicence() throws ReflectiveOperationException {
        // Built by hand rather than with request() because token is still null here; the token
        // field of the reply is kept for all later calls.
        token = (String) ok(APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/users/password").request()
                .post(Entity.json(Map.of("scope", "Internal", "username", "admin", "password", "admin"))), MAP).get("token");
        TestLicence.give(APP.getApplication());
        // Branding needs PREMIUM; nothing here needs more.
        APP.<SchedulerApplication>getApplication().getLicenceUtils().getLicenceInfo().setEdition(Edition.PREMIUM);
    }

    @Test
    void userSettingsLayerOverDefaultsAndReset() {
        // The body is the JSON string "25" including its quotes, so the stored value is a string,
        // matching the "25" the assertions expect.
        ok(request("/v1/scheduler/defaultUserSettings/jobs/pageSize").put(Entity.json("\"25\"")), MAP);
        ok(request("/v1/scheduler/userSettings/ui/theme").put(Entity.json("\"dark\"")), MAP);
        Map<String, Object> settings = get("/v1/scheduler/userSettings");
        assertEquals(Map.of("pageSize", "25"), settings.get("jobs"));
        assertEquals(Map.of("theme", "dark"), settings.get("ui"));

        // A user value for the same key overrides the default: 50 wins over 25 until the user's
        // jobs section is deleted, after which the default 25 shows again.
        ok(request("/v1/scheduler/userSettings/jobs/pageSize").put(Entity.json("\"50\"")), MAP);
        assertEquals(Map.of("pageSize", "50"), get("/v1/scheduler/userSettings").get("jobs"));
        ok(request("/v1/scheduler/userSettings/jobs").delete(), MAP);
        assertEquals(Map.of("pageSize", "25"), get("/v1/scheduler/userSettings").get("jobs"));
        // Deleting all user settings removes the ui section entirely because no default was ever
        // set for it, so the lookup gives null.
        ok(request("/v1/scheduler/userSettings").delete(), MAP);
        assertEquals(null, get("/v1/scheduler/userSettings").get("ui"));
    }

    @Test
    void iconsAndBranding() {
        // An unknown operation name still answers 200 with an SVG instead of 404.
        Response operationIcon = request("/v1/media/operationIcon/NoSuchOperation").get();
        assertEquals(200, operationIcon.getStatus());
        assertTrue(operationIcon.readEntity(String.class).contains("<svg"));
        Response userIcon = request("/v1/media/userIcon/ann.custodian").get();
        assertEquals(200, userIcon.getStatus());
        // The user icon is an SVG whose text is the initials taken from the dotted user name.
        assertTrue(userIcon.readEntity(String.class).contains(">AC<"));
        assertEquals(200, request("/v1/media/userIcon/System User").get().getStatus());
        assertEquals(200, request("/v1/media/fileIcon/pdf").get().getStatus());
        assertEquals(200, request("/v1/media/mimeTypeIcon").post(Entity.json(Map.of("mimeType", "application/pdf"))).getStatus());

        assertEquals("Acme Discovery", request("/v1/media/branding/title").get(String.class));
        Response logo = request("/v1/media/branding/logoImage").get();
        assertEquals("image/svg+xml", logo.getMediaType().toString());
        // Only the title and logo are configured, so the favicon answers 404.
        assertEquals(404, request("/v1/media/branding/favicon").get().getStatus());
    }

    @Test
    void statusDashboardReportsResources() {
        // The test checks only that the dashboard has an entry keyed by the new id plus ":status",
        // not what that entry reports.
        String smtpServerId = (String) post("/v1/scheduler/resources/smtpServers", Map.of("name", "Status SMTP", "host", "localhost",
                "port", 1, "from", "status@localhost")).get("id");
        Map<String, Object> status = get("/v1/scheduler/resources/status");
        assertTrue(((Map<?, ?>) status.get("smtpServers")).containsKey(smtpServerId + ":status"), status::toString);
    }

    @Test
    void namesResolveToIdsAndCloudListsAreOffered() {
        String clientId = (String) post("/v1/scheduler/client", Map.of("name", "Client R", "enabled", true)).get("id");
        String matterId = (String) post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Matter R", "enabled", true)).get("id");
        // Names resolve exactly; a matter resolves within the given client id, and an unknown name
        // answers 404.
        assertEquals(clientId, get("/v1/scheduler/util/resolve/client/Client R").get("id"));
        assertEquals(matterId, get("/v1/scheduler/util/resolve/client/" + clientId + "/matter/Matter R").get("id"));
        assertEquals(404, request("/v1/scheduler/util/resolve/matter/Nothing").get().getStatus());
        Map<String, Object> ids = post("/v1/scheduler/util/resolve/multiple", Map.of("clientName", "Client R", "matterName", "Matter R"));
        assertEquals(Map.of("clientId", clientId, "matterId", matterId), Map.of("clientId", ids.get("clientId"), "matterId", ids.get("matterId")));
        // The reverse lookup takes a list of ids and answers an object that maps each id to its
        // name.
        assertEquals(Map.of(clientId, "Client R", matterId, "Matter R"), ok(request("/v1/scheduler/util/resolve").post(Entity.json(List.of(clientId, matterId))), MAP));

        // Each cloud picker list must hold more than one entry; the list's name is the failure
        // message.
        for (String list : new String[] {"awsRegions", "azureLocations", "azureEnvironments", "azureVmSizes"}) {
            List<?> values = ok(request("/v1/scheduler/util/" + list).get(), new GenericType<List<?>>() {});
            assertTrue(values.size() > 1, list);
        }
    }
}
