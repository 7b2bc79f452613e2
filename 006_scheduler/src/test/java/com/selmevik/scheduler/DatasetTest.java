/*
 * Drives data repositories, datasets and resumable uploads end to end over HTTP against one
 * scheduler started by the Dropwizard extension, with its SQLite stores under a fresh temporary
 * directory. Tests run in @Order sequence and hand state on through static fields. The @BeforeAll
 * setup supplies the token and matter, test 1 sets repositoryId and test 2 sets datasetId, which
 * tests 3 and 4 rely on. The helpers send, ok, createUpload and patch build raw java.net.http
 * requests, so status codes and tus headers are checked directly. Test 4 starts a second instance
 * in PROXY role pointed at the first, and test 5 adds a repository backed by the Azurite emulator.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Data repositories, datasets and tus uploads, through the scheduler as it wires itself,
 * and the PROXY role forwarding to it.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatasetTest {

    /**
     * Created during static initialization, before APP is built, because APP's store path override
     * resolves under it. createRoot rethrows an IOException unchecked, since a static initializer
     * cannot throw checked exceptions.
     */
    private static final Path ROOT = createRoot();
    private static final String CONFIG = ResourceHelpers.resourceFilePath("jobs-test.yml");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String CONTENT = "hello world";
    /**
     * The hash the tests expect the scheduler to report for the uploaded CONTENT, in lowercase
     * hex.
     */
    private static final String CONTENT_MD5 = "5eb63bbbe01eeed093cb22bb8f5acdc3";

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(SchedulerApplication.class, CONFIG,
            ConfigOverride.config("sqliteStoresPath", ROOT.resolve("stores").toString()));

    /**
     * Shared across the ordered tests: written by signInAndAddMatter and the earlier tests, read
     * by later ones. Running a later test alone leaves the ids it needs null.
     */
    private static String token;
    private static String matterId;
    private static String repositoryId;
    private static String datasetId;

    private static Path createRoot() {
        try {
            return Files.createTempDirectory("dataset-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends to base + path with an optional bearer token. A byte[] body is sent raw without a
     * Content-Type, so callers give one through headers. Any other non-null body is serialized by
     * Jackson and sent as JSON, and null sends no body. headers is read as name/value pairs, so an
     * odd count throws. Non-2xx statuses come back as responses, not exceptions.
     */
    private static HttpResponse<String> send(String base, String method, String path, String bearer, Object body, String... headers) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body instanceof byte[] ? (byte[]) body : JSON.writeValueAsBytes(body));
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher);
        if (body != null && !(body instanceof byte[]))
            builder.header("Content-Type", "application/json");
        if (bearer != null)
            builder.header("Authorization", "Bearer " + bearer);
        for (int i = 0; i < headers.length; i += 2)
            builder.header(headers[i], headers[i + 1]);
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The port is known only once APP has started, so the URL is built on every call rather than
     * stored.
     */
    private static String base() {
        return "http://localhost:" + APP.getLocalPort() + "/api";
    }

    /**
     * Asserts any 2xx status via statusCode / 100 == 2 (201 gives 2, 409 gives 4), naming the URI
     * and body on failure, then parses the body into the requested type.
     */
    private static <T> T ok(HttpResponse<String> response, TypeReference<T> type) throws IOException {
        assertEquals(2, response.statusCode() / 100, () -> response.uri() + ": " + response.body());
        return JSON.readValue(response.body(), type);
    }

    private static Map<String, Object> ok(HttpResponse<String> response) throws IOException {
        return ok(response, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Password sign-in in the Internal scope as admin/admin; returns the token field of the JSON
     * reply.
     */
    private static String signIn(String base) throws Exception {
        return (String) ok(send(base, "POST", "/v1/users/password", null, Map.of("scope", "Internal", "username", "admin", "password", "admin"))).get("token");
    }

    /**
     * Creates a dataset in the shared matter and repository, so signInAndAddMatter and test 1 must
     * have run; a new dataset is asserted to start in DRAFT.
     */
    private static String addDataset(String name) throws Exception {
        Map<String, Object> dataset = ok(send(base(), "POST", "/v1/scheduler/resources/dataset", token,
                Map.of("name", name, "matterId", matterId, "dataRepositoryId", repositoryId)));
        assertEquals("DRAFT", dataset.get("state"));
        return (String) dataset.get("id");
    }

    /**
     * Creates an upload of CONTENT at docs/hello.txt and returns its URI.
     */
    private static String createUpload(String base, String bearer, String dataset) throws Exception {
        // tus Upload-Metadata is comma-separated "key value" pairs with Base64 values.
        // relativePath places the file under docs/, which later shows up as its own directory
        // entry.
        String metadata = "filename " + Base64.getEncoder().encodeToString("hello.txt".getBytes(StandardCharsets.UTF_8))
                + ",relativePath " + Base64.getEncoder().encodeToString("docs/hello.txt".getBytes(StandardCharsets.UTF_8));
        // Upload-Length is CONTENT.length(), 11, which equals the byte count because the text is
        // ASCII.
        HttpResponse<String> created = send(base, "POST", "/v1/scheduler/resources/dataset/" + dataset + "/upload", bearer, null,
                "Tus-Resumable", "1.0.0", "Upload-Length", String.valueOf(CONTENT.length()), "Upload-Metadata", metadata);
        assertEquals(201, created.statusCode(), created::body);
        String location = created.headers().firstValue("Location").orElseThrow();
        // Location is absolute. Keeping only the part from /v1/ on lets send address the upload
        // against any base, including the proxy's.
        return location.substring(location.indexOf("/v1/"));
    }

    /**
     * tus PATCH appending bytes at offset; the tests expect 409 when offset differs from the
     * server's current Upload-Offset.
     */
    private static HttpResponse<String> patch(String base, String bearer, String upload, long offset, String bytes) throws Exception {
        return send(base, "PATCH", upload, bearer, bytes.getBytes(StandardCharsets.UTF_8),
                "Tus-Resumable", "1.0.0", "Upload-Offset", String.valueOf(offset), "Content-Type", "application/offset+octet-stream");
    }

    /**
     * Runs once after APP starts. Repository listing answers 403 until TestLicence.give is
     * applied, so the licence comes between sign-in and the creation of a client and a matter
     * under it, whose id the datasets use.
     */
    @BeforeAll
    static void signInAndAddMatter() throws Exception {
        token = signIn(base());
        assertEquals(403, send(base(), "GET", "/v1/scheduler/resources/dataRepository", token, null).statusCode());
        TestLicence.give(APP.getApplication());
        String clientId = (String) ok(send(base(), "POST", "/v1/scheduler/client", token, Map.of("name", "Data Client", "enabled", true))).get("id");
        matterId = (String) ok(send(base(), "POST", "/v1/scheduler/client/matter", token, Map.of("clientId", clientId, "name", "Data Matter", "enabled", true))).get("id");
    }

    @Test
    @Order(1)
    void manageAndBrowseDataRepositories() throws Exception {
        // MANAGED repository at a path that does not exist yet; the scheduler creates the
        // directory, as asserted below. The 1,000,000-byte quota is the baseline test 2 subtracts
        // from.
        Path repositoryPath = ROOT.resolve("repository");
        Map<String, Object> repository = ok(send(base(), "POST", "/v1/scheduler/resources/dataRepository", token, Map.of("name", "Repository",
                "type", "MANAGED", "path", repositoryPath.toString(), "quotaEnabled", true, "quota", 1_000_000, "computeFileSystemUsableSpace", true)));
        repositoryId = (String) repository.get("id");
        assertTrue(Files.isDirectory(repositoryPath));

        List<Map<String, Object>> repositories = ok(send(base(), "GET", "/v1/scheduler/resources/dataRepository", token, null), new TypeReference<List<Map<String, Object>>>() {});
        // The new repository must appear in the list, matched by id.
        assertTrue(repositories.stream().anyMatch(listed -> repositoryId.equals(listed.get("id"))));

        // With nothing stored yet, quotaUsableSpace equals the whole quota.
        Map<?, ?> usableSpace = (Map<?, ?>) ok(send(base(), "GET", "/v1/scheduler/resources/dataRepository/" + repositoryId + "/usableSpace", token, null)).get("usableSpace");
        assertEquals(1_000_000, ((Number) usableSpace.get("quotaUsableSpace")).longValue());
        // Asked for through computeFileSystemUsableSpace, the file system figure must be positive.
        assertTrue(((Number) usableSpace.get("fileSystemUsableSpace")).longValue() > 0);

        // A managed repository cannot be placed on a path that is a file.
        Files.writeString(ROOT.resolve("a-file"), "x");
        // Any non-2xx status passes here.
        assertNotEquals(2, send(base(), "POST", "/v1/scheduler/resources/dataRepository", token,
                Map.of("name", "Broken", "type", "MANAGED", "path", ROOT.resolve("a-file").toString())).statusCode() / 100);
    }

    @Test
    @Order(2)
    void uploadIntoDatasetAndListFilesWithMetadata() throws Exception {
        // Stored for tests 3 and 4.
        datasetId = addDataset("Uploads");

        String upload = createUpload(base(), token, datasetId);
        // HEAD on a fresh upload reports offset 0.
        HttpResponse<String> head = send(base(), "HEAD", upload, token, null, "Tus-Resumable", "1.0.0");
        assertEquals("0", head.headers().firstValue("Upload-Offset").orElseThrow());
        // Sends the first 5 of 11 bytes ("hello"), so Upload-Offset moves from 0 to 5.
        assertEquals("5", patch(base(), token, upload, 0, CONTENT.substring(0, 5)).headers().firstValue("Upload-Offset").orElseThrow());
        // Finishing before every byte is in is refused with the upload service's status.
        assertEquals(409, send(base(), "PUT", upload, token, null).statusCode());
        // Resuming at a wrong offset is refused; at the offset HEAD tells, the rest is appended.
        assertEquals(409, patch(base(), token, upload, 0, CONTENT).statusCode());
        // The refused PATCH left the offset at 5.
        assertEquals("5", send(base(), "HEAD", upload, token, null, "Tus-Resumable", "1.0.0").headers().firstValue("Upload-Offset").orElseThrow());
        // Appends " world" at offset 5, completing all 11 bytes; 204 is the tus success status for
        // PATCH.
        assertEquals(204, patch(base(), token, upload, 5, CONTENT.substring(5)).statusCode());
        // The PUT finishes the upload; only after it is the file listed in the dataset.
        assertEquals(2, send(base(), "PUT", upload, token, null).statusCode() / 100);

        // With showNested=true the docs directory (fileCount 1) is listed before docs/hello.txt,
        // whose hashes hold the MD5 of CONTENT.
        List<Map<String, Object>> files = ok(send(base(), "GET", "/v1/scheduler/resources/dataset/" + datasetId + "/files?showNested=true", token, null),
                new TypeReference<List<Map<String, Object>>>() {});
        assertEquals(2, files.size(), files::toString);
        assertEquals("docs", files.get(0).get("relativePath"));
        assertEquals(true, files.get(0).get("directory"));
        assertEquals(1, ((Number) files.get(0).get("fileCount")).intValue());
        assertEquals("docs/hello.txt", files.get(1).get("relativePath"));
        assertEquals(Map.of("MD5", CONTENT_MD5), files.get(1).get("hashes"));

        // The metadata export is CSV text, so it is matched as a string: a Hash (MD5) header, and
        // a row where the path is followed by the uploading user.
        String metadata = send(base(), "GET", "/v1/scheduler/resources/dataset/" + datasetId + "/files/metadata?showNested=true", token, null).body();
        assertTrue(metadata.contains("\"Hash (MD5)\"") && metadata.contains("\"docs/hello.txt\",\"admin\""), metadata);

        List<Map<String, Object>> uploads = ok(send(base(), "GET", "/v1/scheduler/resources/dataset/" + datasetId + "/uploadInfos?showNested=true", token, null),
                new TypeReference<List<Map<String, Object>>>() {});
        // The finished upload is owned by the signed-in user and no longer in progress.
        assertEquals("admin", uploads.get(0).get("ownerKey"));
        assertEquals(false, uploads.get(0).get("uploadInProgress"));

        // The repository accounts for the stored bytes and its tree shows the dataset.
        Map<?, ?> usableSpace = (Map<?, ?>) ok(send(base(), "GET", "/v1/scheduler/resources/dataRepository/" + repositoryId + "/usableSpace", token, null)).get("usableSpace");
        // Quota usage counts the stored bytes: 1,000,000 - 11 = 999,989 remain.
        assertEquals(1_000_000 - CONTENT.length(), ((Number) usableSpace.get("quotaUsableSpace")).longValue());
        // The tree is checked as raw JSON text for the dataset name and an 11-byte size.
        String tree = send(base(), "GET", "/v1/scheduler/resources/dataRepository/" + repositoryId + "/fileTree", token, null).body();
        assertTrue(tree.contains("\"Uploads\"") && tree.contains("\"size\":" + CONTENT.length()), tree);
        // An upload larger than what is left under the quota is refused before any byte is sent.
        assertEquals(400, send(base(), "POST", "/v1/scheduler/resources/dataset/" + datasetId + "/upload", token, null, "Tus-Resumable", "1.0.0",
                "Upload-Length", "1000000", "Upload-Metadata", "filename " + Base64.getEncoder().encodeToString("big.bin".getBytes(StandardCharsets.UTF_8))).statusCode());
    }

    @Test
    @Order(3)
    void datasetLifecycle() throws Exception {
        // Acts on the dataset filled in test 2.
        String command = "/v1/scheduler/resources/dataset/" + datasetId + "/command";
        // FINALIZE takes the dataset from DRAFT to FINALIZED; the reply wraps it under the dataset
        // key.
        Map<?, ?> finalized = (Map<?, ?>) ok(send(base(), "POST", command, token, Map.of("command", "FINALIZE"))).get("dataset");
        assertEquals("FINALIZED", finalized.get("state"));
        Path datasetPath;
        // The dataset's directory name is not known here, so the test searches up to 4 levels
        // under the repository for a directory named Final and takes its parent. The stream is
        // closed by try-with-resources.
        try (var found = Files.find(ROOT.resolve("repository"), 4, (path, attributes) -> path.getFileName().toString().equals("Final"))) {
            datasetPath = found.findFirst().orElseThrow().getParent();
        }
        // Finalizing keeps the relative path under Final and removes Draft.
        assertEquals(CONTENT, Files.readString(datasetPath.resolve("Final/docs/hello.txt")));
        assertFalse(Files.exists(datasetPath.resolve("Draft")));

        // HIDE then ARCHIVE succeed in that order. HIDE on an archived dataset is refused with
        // 400, while EXPIRE still succeeds and removes the dataset's directory.
        assertEquals("HIDDEN", ((Map<?, ?>) ok(send(base(), "POST", command, token, Map.of("command", "HIDE"))).get("dataset")).get("state"));
        assertEquals("ARCHIVED", ((Map<?, ?>) ok(send(base(), "POST", command, token, Map.of("command", "ARCHIVE"))).get("dataset")).get("state"));
        assertEquals(400, send(base(), "POST", command, token, Map.of("command", "HIDE")).statusCode());
        assertEquals("EXPIRED", ((Map<?, ?>) ok(send(base(), "POST", command, token, Map.of("command", "EXPIRE"))).get("dataset")).get("state"));
        assertFalse(Files.exists(datasetPath));
    }

    @Test
    @Order(4)
    void proxyForwardsToUpstreamScheduler() throws Exception {
        // Created on the main instance, so the proxy can only see it by forwarding.
        String proxiedDatasetId = addDataset("Proxied");
        // Second instance with its own stores in PROXY role, its proxy.baseUrl pointing at APP.
        // before() starts it, and after() in finally stops it even when an assertion fails.
        DropwizardTestSupport<SchedulerConfiguration> proxy = new DropwizardTestSupport<>(SchedulerApplication.class, CONFIG,
                ConfigOverride.config("sqliteStoresPath", ROOT.resolve("proxy-stores").toString()),
                ConfigOverride.config("role", "PROXY"),
                ConfigOverride.config("proxy.baseUrl", "http://localhost:" + APP.getLocalPort()));
        proxy.before();
        try {
            SchedulerApplication proxyApplication = proxy.getApplication();
            // The proxy worker obtains its upstream token asynchronously; this waits up to 100 ×
            // 100 ms = 10 s before asserting it is set.
            for (int i = 0; i < 100 && proxyApplication.getProxyResource().getProxyWorker().getAuthToken() == null; i++)
                Thread.sleep(100);
            assertNotNull(proxyApplication.getProxyResource().getProxyWorker().getAuthToken());

            String proxyBase = "http://localhost:" + proxy.getLocalPort() + "/api";
            // Sign-in and every later call go to the proxy's own port.
            String proxyToken = signIn(proxyBase);
            assertEquals(200, send(proxyBase, "GET", "/v1/scheduler/resources/dataset/" + proxiedDatasetId, proxyToken, null).statusCode());

            // createUpload trims Location to its /v1/ path, so an upload created through the proxy
            // is also addressed through it.
            String upload = createUpload(proxyBase, proxyToken, proxiedDatasetId);
            // All 11 bytes in one PATCH at offset 0.
            assertEquals(204, patch(proxyBase, proxyToken, upload, 0, CONTENT).statusCode());
            assertEquals(String.valueOf(CONTENT.length()), send(proxyBase, "HEAD", upload, proxyToken, null, "Tus-Resumable", "1.0.0").headers().firstValue("Upload-Offset").orElseThrow());
            assertEquals(2, send(proxyBase, "PUT", upload, proxyToken, null).statusCode() / 100);
        } finally {
            proxy.after();
        }
        // Checked on the main instance after the proxy has stopped: the file, its MD5 and its
        // 11-byte size arrived upstream.
        List<Map<String, Object>> files = ok(send(base(), "GET", "/v1/scheduler/resources/dataset/" + proxiedDatasetId + "/files?showNested=true", token, null),
                new TypeReference<List<Map<String, Object>>>() {});
        Map<String, Object> file = files.stream().filter(info -> "docs/hello.txt".equals(info.get("relativePath"))).findFirst().orElseThrow();
        assertEquals(Map.of("MD5", CONTENT_MD5), file.get("hashes"));
        assertEquals(CONTENT.length(), ((Number) file.get("size")).intValue());
    }
    @Test
    @Order(5)
    void azureStorageAccountRepositoryOnAzurite() throws Exception {
        // try-with-resources stops the emulator after the test.
        try (Azurite azurite = Azurite.start()) {
            Map<String, Object> account = Map.of("accountUrl", azurite.accountUrl(), "accountName", azurite.accountName(), "accountKey", azurite.accountKey());
            // An AZURE_STORAGE_ACCOUNT repository takes account URL, name and key instead of a
            // path.
            String azureId = (String) ok(send(base(), "POST", "/v1/scheduler/resources/dataRepository", token,
                    Map.of("name", "Azure", "type", "AZURE_STORAGE_ACCOUNT", "azureStorageAccount", account))).get("id");
            // The container is created directly with the Azure SDK, not through the scheduler, so
            // the listing below reflects what the account holds.
            new com.azure.storage.blob.BlobServiceClientBuilder().endpoint(azurite.accountUrl())
                    .credential(new com.azure.storage.common.StorageSharedKeyCredential(azurite.accountName(), azurite.accountKey()))
                    .buildClient().createBlobContainer("evidence");

            List<Map<String, Object>> containers = ok(send(base(), "GET", "/v1/scheduler/resources/dataRepository/" + azureId + "/azureStorageAccountContainers", token, null),
                    new TypeReference<List<Map<String, Object>>>() {});
            assertEquals(List.of("evidence"), containers.stream().map(container -> container.get("name")).collect(java.util.stream.Collectors.toList()));
            // Azure repositories have no file system: the usable space is empty, not an error.
            assertEquals(200, send(base(), "GET", "/v1/scheduler/resources/dataRepository/" + azureId + "/usableSpace", token, null).statusCode());
            // An update to another account URL connects to it before it is kept.
            Map<String, Object> moved = Map.of("accountUrl", azurite.accountUrl() + "/", "accountName", azurite.accountName(), "accountKey", azurite.accountKey());
            // The trailing slash gives a different URL string for the same emulator, so the
            // connection succeeds and the new URL is returned as sent.
            Map<?, ?> updated = (Map<?, ?>) ok(send(base(), "PUT", "/v1/scheduler/resources/dataRepository/" + azureId, token, Map.of("azureStorageAccount", moved)));
            assertEquals(azurite.accountUrl() + "/", ((Map<?, ?>) updated.get("azureStorageAccount")).get("accountUrl"));
        }
    }
}
