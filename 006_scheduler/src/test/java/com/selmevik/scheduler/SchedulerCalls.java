package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevik.automate.utils.licence.services.LicenceInfo;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import org.glassfish.jersey.client.ClientProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Test helper: a scheduler started from scheduler-test.yml on fresh stores, signed in as the
 * internal admin, with a test licence state; plus JSON calls and the objects most tests need.
 */
final class SchedulerCalls {

    static final GenericType<Map<String, Object>> MAP = new GenericType<>() {};
    static final GenericType<List<Map<String, Object>>> LIST = new GenericType<>() {};

    final DropwizardAppExtension<SchedulerConfiguration> app;
    private String token;

    SchedulerCalls(ConfigOverride... overrides) {
        this(SchedulerApplication.class, overrides);
    }

    SchedulerCalls(Class<? extends SchedulerApplication> application, ConfigOverride... overrides) {
        try {
            ConfigOverride[] all = Arrays.copyOf(overrides, overrides.length + 1);
            all[overrides.length] = ConfigOverride.config("sqliteStoresPath", Files.createTempDirectory("scheduler-jobs").resolve("stores").toString());
            app = new DropwizardAppExtension<>(application, ResourceHelpers.resourceFilePath("scheduler-test.yml"), all);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void signIn() throws ReflectiveOperationException {
        token = (String) post("/v1/users/password", Map.of("scope", "Internal", "username", "admin", "password", "admin")).get("token");
        TestLicence.give(app.getApplication());
        // The licence model the licence resource would have loaded with that licence: its organization names the exports.
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setOrganizationId("test-organization");
        app.<SchedulerApplication>getApplication().getSelmevikLicenceResource().getSelmevikLicence().setLicenceInfo(licenceInfo);
    }

    Invocation.Builder request(String path) {
        // Calls to outside stand-ins (Azurite, ECC, Microsoft) can outlast the test client's 5 s read timeout on a busy machine.
        Invocation.Builder builder = app.client().target("http://localhost:" + app.getLocalPort() + "/api" + path).request()
                .property(ClientProperties.READ_TIMEOUT, 60_000);
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    static Response ok(String what, Response response) {
        assertEquals(Response.Status.Family.SUCCESSFUL, response.getStatusInfo().getFamily(), () -> what + ": " + response.readEntity(String.class));
        return response;
    }

    Map<String, Object> post(String path, Object body) {
        return ok(path, request(path).post(Entity.json(body))).readEntity(MAP);
    }

    Map<String, Object> put(String path, Object body) {
        return ok(path, request(path).put(Entity.json(body))).readEntity(MAP);
    }

    Map<String, Object> get(String path) {
        return ok(path, request(path).get()).readEntity(MAP);
    }

    byte[] download(String path) {
        return ok(path, request(path).get()).readEntity(byte[].class);
    }

    List<Map<String, Object>> list(String path) {
        return ok(path, request(path).get()).readEntity(LIST);
    }

    /** Sends a job command; answers the status and the answer's text. */
    String command(String jobId, String command) {
        Response response = request("/v1/scheduler/jobs/" + jobId + "/execution").put(Entity.json(Map.of("command", command)));
        return response.getStatus() + " " + response.readEntity(String.class);
    }

    /** Adds a security policy granting every signed-in user the permissions on a built-in scope. */
    void grant(String scope, String... permissions) {
        post("/v1/scheduler/security/policies", Map.of("name", "Grant " + scope + " " + List.of(permissions), "enabled", true,
                "principals", List.of(Map.of("identifierType", "BUILTIN", "identifierName", "AUTHENTICATED_USER")),
                "scope", List.of(Map.of("identifierType", "BUILTIN", "identifierName", scope)), "permissions", List.of(permissions)));
    }

    static String id(Map<String, Object> object) {
        return (String) object.get("id");
    }

    /** A library with one workflow; answers the workflow. */
    Map<String, Object> workflow(String name) {
        String libraryId = id(post("/v1/scheduler/library", Map.of("name", "Library " + name, "enabled", true)));
        return post("/v1/scheduler/library/workflow", Map.of("libraryId", libraryId, "name", name, "enabled", true,
                "operationsXml", "<workflow><name>" + name + "</name><operations><tagItems><tagName>Seen</tagName></tagItems></operations></workflow>"));
    }

    Map<String, Object> matter(String name) {
        String clientId = id(post("/v1/scheduler/client", Map.of("name", "Client " + name, "enabled", true)));
        return post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", name, "enabled", true));
    }

    String defaultProfileId() {
        return id(list("/v1/scheduler/resources/executionProfiles").get(0));
    }

    /** Submits a job to the queue (no engine runs it); answers the job. */
    Map<String, Object> submitJob(String name, String profileId) {
        Map<String, Object> workflow = workflow("Workflow " + name);
        return post("/v1/scheduler/jobs", Map.of("libraryWorkflowId", id(workflow), "matterId", id(matter("Matter " + name)),
                "executionProfileId", profileId, "name", name));
    }
}
