/*
 * Starts the full scheduler application once, on a local port, with its stores in a new temporary
 * folder. It signs in as admin before any test and drives the REST API through the extension's
 * JAX-RS client. All tests share this running application and its data, so each test creates its
 * own clients, matters, libraries and other records under distinct names. Order(1) makes the
 * licence test run first, before any licence is given; each other test calls TestLicence.give
 * first. The token field carries the current bearer token between the helpers, and a test that
 * signs in as another user puts the admin token back.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.scheduler.persistance.ConfigurationDao;
import com.selmevik.scheduler.workers.SchedulerLicenceSession;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Administration jobs over HTTP against the scheduler as it wires itself: features and activity
 * tracking, the one-time key, users and managed authentication services, allowed parameter values,
 * client pools, file libraries, Nuix licence sources, job-preparation helpers and the product licence.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdministrationTest {

    /**
     * Declared before APP because static fields are set in textual order and APP's config override
     * reads ROOT.
     */
    private static final Path ROOT = createRoot();

    /**
     * Pointing the stores into the new temporary folder gives each run fresh stores.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, ResourceHelpers.resourceFilePath("administration-test.yml"),
            ConfigOverride.config("sqliteStoresPath", ROOT.resolve("stores").toString()));

    /**
     * Type tokens that let the client read a JSON object as a map and a JSON array as a list of
     * maps.
     */
    private static final GenericType<Map<String, Object>> MAP = new GenericType<>() {};
    private static final GenericType<List<Map<String, Object>>> LIST = new GenericType<>() {};
    /**
     * A workflow with a single operation; jobPreparationHelpers expects exactly one operation back
     * from it.
     */
    private static final String WORKFLOW_XML = "<workflow><name>W</name><operations><tagItems><tagName>Seen</tagName></tagItems></operations></workflow>";

    /**
     * Bearer token of the signed-in user, added by request() when set; while it is null no
     * Authorization header is sent.
     */
    private static String token;

    private static Path createRoot() {
        try {
            return Files.createTempDirectory("administration-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Invocation.Builder request(String path) {
        Invocation.Builder builder = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api" + path).request();
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    private static Response ok(String what, Response response) {
        // The message supplier reads the body only when the assertion fails, so a passing check
        // leaves the entity unread for the caller.
        assertEquals(Response.Status.Family.SUCCESSFUL, response.getStatusInfo().getFamily(), () -> what + ": " + response.readEntity(String.class));
        return response;
    }

    private static Map<String, Object> post(String path, Object body) {
        return ok(path, request(path).post(Entity.json(body))).readEntity(MAP);
    }

    private static Map<String, Object> put(String path, Object body) {
        return ok(path, request(path).put(Entity.json(body))).readEntity(MAP);
    }

    private static List<Map<String, Object>> list(String path) {
        return ok(path, request(path).get()).readEntity(LIST);
    }

    private static List<Map<String, Object>> postList(String path, Object body) {
        return ok(path, request(path).post(Entity.json(body))).readEntity(LIST);
    }

    private static String id(Map<String, Object> object) {
        return (String) object.get("id");
    }

    /**
     * Creates a new client for each matter and returns the created matter as a map.
     */
    private static Map<String, Object> matter(String name) {
        String clientId = id(post("/v1/scheduler/client", Map.of("name", "Client " + name, "enabled", true)));
        return post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", name, "enabled", true));
    }

    /**
     * Creates a new library for each workflow and returns only the workflow id.
     */
    private static String workflowId(String name) {
        String libraryId = id(post("/v1/scheduler/library", Map.of("name", "Library " + name, "enabled", true)));
        return id(post("/v1/scheduler/library/workflow", Map.of("libraryId", libraryId, "name", name, "enabled", true, "operationsXml", WORKFLOW_XML)));
    }

    private static String defaultProfileId() {
        // The test fails with an index error if no execution profile is listed.
        return id(list("/v1/scheduler/resources/executionProfiles").get(0));
    }

    private static void signIn(String username) {
        // The token is cleared first so the sign-in request carries no header of the previous
        // user. The password sent is the username.
        token = null;
        token = (String) post("/v1/users/password", Map.of("scope", "Internal", "username", username, "password", username)).get("token");
        assertNotNull(token);
    }

    @BeforeAll
    static void signInAdmin() {
        signIn("admin");
    }

    /** No licence is shown, and a licence file whose signature does not verify is refused. */
    @Test
    @Order(1)
    void productLicenceRefusesUnsignedFile() {
        // Runs before any licence is given, so neither the current nor the legacy licence field is
        // set.
        Map<String, Object> licence = ok("licence", request("/v1/scheduler/resources/rampivaLicense").get()).readEntity(MAP);
        assertNull(licence.get("licenceInfo"), licence::toString);
        assertNull(licence.get("legacyLicence"), licence::toString);

        // A well-formed licence whose signature doesn't verify must be refused with a signature
        // error, not accepted for its shape.
        String file = "<licence><id>forged</id><startDate>2020-01-01T00:00:00Z</startDate><endDate>2099-01-01T00:00:00Z</endDate>"
                + "<software>WORKFLOW</software><sysId>*</sysId><signature>302c02140102030405060708090a0b0c0d0e0f101112131402140102030405060708090a0b0c0d0e0f1011121314</signature></licence>";
        Response refused = request("/v1/scheduler/resources/rampivaLicense/file").put(Entity.json(Map.of("contents", file)));
        String answer = refused.readEntity(String.class);
        assertEquals(400, refused.getStatus(), answer);
        assertTrue(answer.contains("selmevikLicenceError") && answer.contains("Invalid signature"), answer);
        assertEquals(400, request("/v1/scheduler/resources/rampivaLicense/file").put(Entity.json(Map.of("contents", "not a licence"))).getStatus());
        // With no accepted licence, even admin gets 403 from the client list.
        assertEquals(403, request("/v1/scheduler/client").get().getStatus());
    }

    /** The signed-in admin's features, and UI activity recorded as utilization. */
    @Test
    void featuresAndActivityTracking() throws ReflectiveOperationException {
        TestLicence.give(APP.getApplication());
        List<String> features = ok("features", request("/v1/users/features").get()).readEntity(new GenericType<List<String>>() {});
        assertTrue(features.containsAll(List.of("VIEW_SECURITY", "ADD_FILE_LIBRARY", "VIEW_USER_SETTINGS")), features::toString);

        // Test code hands the licence resource a local licence session (no credentials, no licence server).
        SchedulerApplication application = APP.getApplication();
        LicenceInfo licenceInfo = application.getLicenceUtils().getLicenceInfo();
        licenceInfo.setId("test-licence");
        application.getSelmevikLicenceResource().setLicenceSession(new SchedulerLicenceSession(application, null, licenceInfo,
                Product.SCHEDULER, "test", null, DiagnosticLevel.NONE));
        // Each activity is posted with an empty JSON string as the body.
        for (ActivityType type : new ActivityType[] {ActivityType.JOB_SETUP, ActivityType.WORKFLOW_DESIGN}) {
            Response response = request("/v1/users/utilization/" + type).post(Entity.json("\"\""));
            assertEquals("OK", ok("utilization", response).readEntity(String.class));
        }
        // The second activity closes the first, which is stored for the licence.
        assertTrue(application.getUtilizationDaoV2().getActivites().stream()
                .anyMatch(activity -> activity.getActivityType() == ActivityType.JOB_SETUP && "test-licence".equals(activity.getLicenseId())));
    }

    /** A secret encrypted with a one-time key is accepted where the job submission decrypts it. */
    @Test
    void oneTimeKeyEncryptsSessionParameters() throws Exception {
        TestLicence.give(APP.getApplication());
        // The key map carries id, key (a Base64 AES key) and ivSeed, all read by cipher below.
        Map<String, Object> key = ok("key", request("/v1/scheduler/security/oneTimeKey").get()).readEntity(MAP);
        String workflowId = workflowId("Key workflow");
        String matterId = id(matter("Key matter"));
        // The IV comes from the parameter's own name, so the server has to derive the same IV from
        // that name to decrypt.
        String secret = encrypt(key, "{db_password}", "s3cret");

        Map<String, Object> job = post("/v1/scheduler/jobs", Map.of("libraryWorkflowId", workflowId, "matterId", matterId,
                "executionProfileId", defaultProfileId(), "name", "Keyed job", "sessionParametersKeyId", key.get("id"),
                "sessionParameters", List.of(Map.of("name", "{db_password}", "value", secret))));
        assertNotNull(id(job));

        // Encrypted under another parameter's IV. About one time in 256 the garbled block still ends in valid
        // padding and the value would pass, so another IV is taken until the right one refuses it.
        String wrongIv = encrypt(key, "{other}", "s3cret");
        // n counts up to give new prefixes {other0}, {other1} and so on, until decrypting with the
        // right IV fails on padding.
        for (int n = 0; decrypts(key, "{db_password}", wrongIv); n++) {
            wrongIv = encrypt(key, "{other" + n + "}", "s3cret");
        }
        Response refused = request("/v1/scheduler/jobs").post(Entity.json(Map.of("libraryWorkflowId", workflowId, "matterId", matterId,
                "executionProfileId", defaultProfileId(), "name", "Bad key job", "sessionParametersKeyId", key.get("id"),
                "sessionParameters", List.of(Map.of("name", "{db_password}", "value", wrongIv)))));
        String answer = refused.readEntity(String.class);
        // A decryption failure on submission comes back as 500 with parameterCryptoError in the
        // body.
        assertEquals(500, refused.getStatus(), answer);
        assertTrue(answer.contains("parameterCryptoError"), answer);
    }

    private static String encrypt(Map<String, Object> key, String ivPrefix, String plaintext) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, ivPrefix).doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only BadPaddingException counts as a refusal; any other exception propagates and fails the
     * test.
     */
    private static boolean decrypts(Map<String, Object> key, String ivPrefix, String ciphertext) throws Exception {
        try {
            cipher(Cipher.DECRYPT_MODE, key, ivPrefix).doFinal(Base64.getDecoder().decode(ciphertext));
            return true;
        } catch (BadPaddingException e) {
            return false;
        }
    }

    private static Cipher cipher(int mode, Map<String, Object> key, String ivPrefix) throws Exception {
        // The IV is the first 16 bytes, one AES block, of SHA-512 over the prefix followed by
        // ivSeed. For name {db_password} and seed S, the hashed text is "{db_password}S". getBytes
        // here uses the platform charset.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest((ivPrefix + key.get("ivSeed")).getBytes()), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode((String) key.get("key")), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Users of the services and the submitters of jobs. */
    @Test
    void usersAndSubmitters() throws Exception {
        TestLicence.give(APP.getApplication());
        // The admin token is saved so the finally block can restore it even if the clerk's
        // submission fails; later tests expect admin to be signed in.
        String adminToken = token;
        String workflowId = workflowId("Submitted workflow");
        String matterId = id(matter("Submitted matter"));
        signIn("clerk");
        try {
            post("/v1/scheduler/jobs", Map.of("libraryWorkflowId", workflowId, "matterId", matterId, "executionProfileId", defaultProfileId(), "name", "Clerk job"));
        } finally {
            token = adminToken;
        }
        // Both the admin and the clerk must appear among the submitters.
        List<String> submitters = ok("submitters", request("/v1/scheduler/users/job/submitters").get()).readEntity(new GenericType<List<String>>() {});
        assertTrue(submitters.containsAll(List.of("admin", "clerk")), submitters::toString);
        List<Map<String, Object>> users = list("/v1/scheduler/users");
        // The clerk shows up as an internal user with email clerk@localhost.
        assertTrue(users.stream().anyMatch(user -> "clerk@localhost".equals(user.get("email")) && "INTERNAL".equals(user.get("platform"))), users::toString);
    }

    /** A managed authentication service, its users, test and run, the CSV export, delete. */
    @Test
    void managedUserService() throws Exception {
        TestLicence.give(APP.getApplication());
        String serviceId = id(post("/v1/scheduler/users/userService/managed", Map.of("name", "Custodians", "enabled", true)));
        // Both users are added in a single request.
        post("/v1/scheduler/users/userService/managed/" + serviceId + "/users",
                List.of(Map.of("name", "Ann Lee", "email", "ann@example.com"), Map.of("name", "Bo Kim", "email", "bo@example.com")));
        List<Map<String, Object>> serviceUsers = list("/v1/scheduler/users/userService/managed/" + serviceId + "/users");
        // The emails are sorted before comparing, because the test does not rely on the order the
        // list comes back in.
        assertEquals(List.of("ann@example.com", "bo@example.com"), serviceUsers.stream().map(user -> user.get("email")).sorted().toList());
        // Renames the service; the CSV entry name checked below uses the new name.
        put("/v1/scheduler/users/userService/managed", Map.of("id", serviceId, "name", "Custodians EU", "enabled", true));
        assertTrue(list("/v1/scheduler/users/userService").stream().anyMatch(service -> "Custodians EU".equals(service.get("name"))));
        assertTrue(list("/v1/scheduler/users").stream().anyMatch(user -> "ann@example.com".equals(user.get("email"))));

        String tested = ok("test", request("/v1/scheduler/users/userService/" + serviceId + "/test").put(Entity.json(""))).readEntity(String.class);
        // The test answer is matched as text, and the user count comes back as the quoted string
        // "2".
        assertTrue(tested.contains("userServiceTestOk") && tested.contains("\"userCount\":\"2\"") && tested.contains("\"type\":\"Managed\""), tested);
        ok("execute", request("/v1/scheduler/users/userService/" + serviceId + "/execute").put(Entity.json("")));

        byte[] zip = ok("csv", request("/v1/scheduler/users/userService/" + serviceId + "/csv").get()).readEntity(byte[].class);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = entries.getNextEntry();
            // The entry name ends with the service name, the first five characters of its id in
            // brackets, and " Users.csv". An id starting abcde gives "Custodians EU (abcde)
            // Users.csv".
            assertTrue(entry.getName().endsWith("Custodians EU (" + serviceId.substring(0, 5) + ") Users.csv"), entry.getName());
            String csv = new String(entries.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv.contains("ann@example.com") && csv.contains("Bo Kim"), csv);
        }

        ok("delete", request("/v1/scheduler/users/userService/" + serviceId).delete());
        assertFalse(list("/v1/scheduler/users/userService").stream().anyMatch(service -> serviceId.equals(service.get("id"))));
        // Once the service is deleted, its CSV export answers 404.
        assertEquals(404, request("/v1/scheduler/users/userService/" + serviceId + "/csv").get().getStatus());
    }

    /** Allowed values of a parameter: matter list, script values run by Nashorn, workflow narrowing. */
    @Test
    void allowedParameterValues() throws Exception {
        TestLicence.give(APP.getApplication());
        // The script's last expression is an array, and matter_name fills in the name of the
        // matter being asked about.
        Path script = Files.writeString(ROOT.resolve("custodians.js"), "['Ann', 'Bo', matter_name]");
        String clientId = id(post("/v1/scheduler/client", Map.of("name", "Client Values", "enabled", true)));
        String matterId = id(post("/v1/scheduler/client/matter", Map.of("clientId", clientId, "name", "Values matter", "enabled", true,
                "allowedParameterValues", Map.of("{custodian}", List.of("js:" + script, "Cy")))));
        // {other} has no allowed values, so it is missing from the answer rather than mapped to an
        // empty list.
        Map<String, Object> values = post("/v1/scheduler/client/matter/" + matterId + "/allowedSessionParameterValues", List.of("{custodian}", "{other}"));
        // Sorted, as the scheduler is configured by default.
        assertEquals(Map.of("{custodian}", List.of("Ann", "Bo", "Cy", "Values matter")), values);

        String libraryId = id(post("/v1/scheduler/library", Map.of("name", "Library Values", "enabled", true)));
        String workflowId = id(post("/v1/scheduler/library/workflow", Map.of("libraryId", libraryId, "name", "Values workflow", "enabled", true,
                "operationsXml", WORKFLOW_XML, "allowedParameterValues", Map.of("{custodian}", List.of("Bo", "Cy", "Dee")))));
        // Only values that the matter and the workflow both allow remain. The matter gives Ann,
        // Bo, Cy and Values matter, the workflow allows Bo, Cy and Dee, and the result is Bo, Cy.
        values = post("/v1/scheduler/client/matter/" + matterId + "/allowedSessionParameterValues/workflow/" + workflowId, List.of("{custodian}"));
        assertEquals(Map.of("{custodian}", List.of("Bo", "Cy")), values);

        // The script now throws, and the thrown text must come back in the 500 answer.
        Files.writeString(script, "throw 'no directory'");
        Response failed = request("/v1/scheduler/client/matter/" + matterId + "/allowedSessionParameterValues").post(Entity.json(List.of("{custodian}")));
        String answer = failed.readEntity(String.class);
        assertEquals(500, failed.getStatus(), answer);
        assertTrue(answer.contains("no directory"), answer);
    }

    /** Client pools: add, add an existing client and a new one, update, refuse delete while in use. */
    @Test
    void clientPools() throws Exception {
        TestLicence.give(APP.getApplication());
        String poolId = id(post("/v1/scheduler/clientPool", Map.of("name", "Pool A")));
        String clientId = id(post("/v1/scheduler/client", Map.of("name", "Pooled client", "enabled", true)));
        // Adds the existing client to the pool; the body is an empty object.
        put("/v1/scheduler/clientPool/" + poolId + "/client/" + clientId, Map.of());
        // Creates a client and adds it to the pool in one call.
        String newClientId = id(post("/v1/scheduler/clientPool/" + poolId + "/client", Map.of("name", "Client made in pool", "enabled", true)));
        // The update replaces the pool's name and its client list.
        put("/v1/scheduler/clientPool/" + poolId, Map.of("name", "Pool B", "clientIds", List.of(clientId, newClientId)));
        Map<String, Object> pool = list("/v1/scheduler/clientPool").stream().filter(p -> poolId.equals(p.get("id"))).findFirst().orElseThrow();
        assertEquals("Pool B", pool.get("name"));
        // Compared as sets, because the order of the ids is not checked.
        assertEquals(Set.of(clientId, newClientId), Set.copyOf((List<?>) pool.get("clientIds")));
        // With two clients still in it, the pool can't be deleted.
        assertEquals(400, request("/v1/scheduler/clientPool/" + poolId).delete().getStatus());

        // Emptying the client list makes the pool deletable.
        put("/v1/scheduler/clientPool/" + poolId, Map.of("clientIds", List.of()));
        ok("delete pool", request("/v1/scheduler/clientPool/" + poolId).delete());
        assertFalse(list("/v1/scheduler/clientPool").stream().anyMatch(p -> poolId.equals(p.get("id"))));
    }

    /** A file library and its files: upload (type from content), list, download, delete. */
    @Test
    void fileLibraries() throws Exception {
        TestLicence.give(APP.getApplication());
        String libraryId = id(post("/v1/scheduler/resources/fileLibraries", Map.of("name", "Profiles")));
        // The XML root element is what lets the server recognise the type reported back below.
        String data = Base64.getEncoder().encodeToString("<?xml version=\"1.0\"?>\n<metadata-profile xmlns=\"x\">\n</metadata-profile>\n".getBytes());
        Map<String, Object> file = post("/v1/scheduler/resources/fileLibraries/" + libraryId + "/files", Map.of("name", "Review.profile", "data", data));
        assertEquals("METADATA_PROFILE", file.get("nuixFileType"));
        assertTrue(list("/v1/scheduler/resources/fileLibraries/" + libraryId + "/files").stream().anyMatch(f -> id(file).equals(f.get("id"))));
        String downloaded = ok("download", request("/v1/scheduler/resources/fileLibraries/" + libraryId + "/files/" + id(file) + "/download").get()).readEntity(String.class);
        // The download returns the Base64 data as a JSON string, so the quotes are removed before
        // comparing.
        assertEquals(data, downloaded.replace("\"", ""));

        ok("delete file", request("/v1/scheduler/resources/fileLibraries/" + libraryId + "/files/" + id(file)).delete());
        // After the delete, downloading the file answers 404.
        assertEquals(404, request("/v1/scheduler/resources/fileLibraries/" + libraryId + "/files/" + id(file) + "/download").get().getStatus());
        ok("delete library", request("/v1/scheduler/resources/fileLibraries/" + libraryId).delete());
        assertEquals(404, request("/v1/scheduler/resources/fileLibraries/" + libraryId).get().getStatus());
    }

    /** Deleting a file from one library leaves a file of the same id stored in another library. */
    @Test
    void deletingALibraryFileKeepsTheSameIdInAnotherLibrary() throws Exception {
        TestLicence.give(APP.getApplication());
        String firstId = id(post("/v1/scheduler/resources/fileLibraries", Map.of("name", "First")));
        String secondId = id(post("/v1/scheduler/resources/fileLibraries", Map.of("name", "Second")));
        String fileId = id(post("/v1/scheduler/resources/fileLibraries/" + firstId + "/files", Map.of("name", "Notes.txt",
                "data", Base64.getEncoder().encodeToString("notes".getBytes()))));
        // Stores the same file record, id included, under the second library directly through the
        // DAO.
        ConfigurationDao dao = APP.<SchedulerApplication>getApplication().getSchedulerConfigurationDao();
        FileLibraryFile copy = dao.getFilesForFileLibrary(firstId).get(0);
        copy.setFileLibraryId(secondId);
        dao.addFileLibraryFile(copy);

        ok("delete file", request("/v1/scheduler/resources/fileLibraries/" + firstId + "/files/" + fileId).delete());
        // The first library is now empty, while the second still holds its record with the same
        // id.
        assertEquals(List.of(), dao.getFilesForFileLibrary(firstId));
        assertEquals(1, dao.getFilesForFileLibrary(secondId).size());
    }

    /** Nuix licence sources: add, update, delete; testing an NMS fails cleanly when none answers. */
    @Test
    void nuixLicenceSources() throws Exception {
        TestLicence.give(APP.getApplication());
        // A dongle source: the NMS and CLS kinds also re-validate the licence itself (assertNotEdition).
        String sourceId = id(post("/v1/scheduler/resources/nuixLicenseSource", Map.of("name", "Dongle", "sourceType", "DONGLE", "filter", "")));
        put("/v1/scheduler/resources/nuixLicenseSource/" + sourceId, Map.of("description", "Local dongle"));
        Map<String, Object> source = list("/v1/scheduler/resources/nuixLicenseSource").stream().filter(s -> sourceId.equals(s.get("id"))).findFirst().orElseThrow();
        assertEquals("Local dongle", source.get("description"));

        int closedPort;
        // Binds port 0 to get a free port and then closes the socket, so nothing listens there
        // when the server test connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Response test = request("/v1/scheduler/resources/nuixLicenseSource/test").post(Entity.json(Map.of("name", "NMS", "sourceType", "NMS",
                "serverName", "localhost", "serverPort", closedPort, "username", "nuix", "password", "pw", "filter", "")));
        String answer = test.readEntity(String.class);
        // A server that doesn't answer gives a 400 with an error key in the body, not a 500.
        assertEquals(400, test.getStatus(), answer);
        assertTrue(answer.contains("nuixLicenseSourceError"), answer);

        ok("delete", request("/v1/scheduler/resources/nuixLicenseSource/" + sourceId).delete());
        // A second delete of the same source answers 404.
        assertEquals(404, request("/v1/scheduler/resources/nuixLicenseSource/" + sourceId).delete().getStatus());
    }

    /** Job-preparation helpers: operations, required parameters, required profiles, tsv and csv parameters. */
    @Test
    void jobPreparationHelpers() throws Exception {
        TestLicence.give(APP.getApplication());
        String workflowId = workflowId("Prepared workflow");
        // The one operation of WORKFLOW_XML comes back.
        List<Map<String, Object>> operations = postList("/v1/scheduler/jobs/workflowOperations", Map.of("libraryWorkflowId", workflowId));
        assertEquals(1, operations.size(), operations::toString);

        // Parameters come back in the order the configuration declares them. String.valueOf turns
        // the null value into "null", because Map.of rejects null values.
        List<Map<String, Object>> parameters = postList("/v1/scheduler/jobs/requiredSessionParameters", Map.of("workflowXml",
                "<workflow><name>P</name><operations><configuration><promptAtExecution>true</promptAtExecution><parameters>"
                + "<parameter><name>{tag_name}</name><value>Seen</value></parameter><parameter><name>{db_password}</name><value>pw</value></parameter>"
                + "</parameters></configuration><useCase/><tagItems><tagName>{tag_name}</tagName></tagItems></operations></workflow>"));
        // Protected values are never handed out.
        assertEquals(List.of(Map.of("name", "{tag_name}", "value", "Seen"), Map.of("name", "{db_password}", "value", "null")),
                parameters.stream().map(p -> Map.of("name", p.get("name"), "value", String.valueOf(p.get("value")))).toList());

        // A required processing profile named Default is reported as missing for the default
        // execution profile.
        List<Map<String, Object>> profiles = postList("/v1/scheduler/jobs/requiredProfiles", Map.of("executionProfileId", defaultProfileId(),
                "requiredProfiles", List.of(Map.of("name", "Default", "profileType", "PROCESSING_PROFILE"))));
        assertEquals(List.of(Map.of("name", "Default", "profileType", "PROCESSING_PROFILE", "missing", true)), profiles);

        // Each line holds a name and a value, split by a tab for tsv and by a comma for csv.
        assertEquals(List.of(Map.of("name", "{custodian}", "value", "Ann Lee")), names(parse("tsv", "{custodian}\tAnn Lee\n")));
        assertEquals(List.of(Map.of("name", "{custodian}", "value", "Bo Kim")), names(parse("csv", "{custodian},Bo Kim\n")));
    }

    private static List<Map<String, Object>> parse(String format, String text) {
        String path = "/v1/scheduler/jobs/" + format + "Parameters";
        // The raw text is sent as is under a JSON media type, not wrapped as a JSON string.
        return ok(path, request(path).post(Entity.entity(text, MediaType.APPLICATION_JSON_TYPE))).readEntity(LIST);
    }

    private static List<Map<String, Object>> names(List<Map<String, Object>> parameters) {
        // Keeps only name and value from each parsed parameter, so any other fields don't affect
        // the comparison.
        return parameters.stream().map(p -> Map.of("name", p.get("name"), "value", p.get("value"))).toList();
    }
}
