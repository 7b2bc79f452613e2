/*
 * Runs ordered end-to-end tests of the scheduler's Microsoft integration against a local
 * MicrosoftStandIn HTTP server that answers sign-in, token, user and eDiscovery calls and serves
 * content from the temporary DATA folder. Order 1 creates the Microsoft user service and keeps its
 * id in serviceId, which later tests read. Orders 2 and 3 sign in through the browser redirect
 * flow, present access tokens and register an eDiscovery manager. Order 4 runs a Purview
 * collection that exports into Azurite and hands off to a processing job on the engine server,
 * storing caseId for order 5. Orders 6 and 7 add a generic OIDC service on the same server and
 * check model classes directly.
 */
package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryExportOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSetOptions;
import com.selmevik.automate.utils.models.api.purview.ExportFormatOption;
import com.selmevik.automate.utils.models.api.purview.ExportStructure;
import com.selmevik.automate.utils.models.api.purview.ProcessingJobOptions;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.purview.operations.EstimateOperation;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.scheduler.resources.UsersResource;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.generic.OidcBearerUser;
import com.selmevik.server.ServerConfiguration;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.microsoft.MicrosoftStandIn;

/**
 * Microsoft sign-in, user service and Purview collections, against the Microsoft stand-in that the
 * scheduler setting microsoftUrl points at, and a generic OIDC service on the same stand-in's discovery document. The
 * Purview collection's processing job runs on an engine of EndToEndTest's local engine server.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MicrosoftTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * DATA must exist before MICROSOFT, which serves content from it, and MICROSOFT must exist
     * before MICROSOFT_URL and CALLS read its port, since static fields initialize in textual
     * order.
     */
    private static final Path DATA = folder();
    private static final HttpServer MICROSOFT = standIn();
    private static final String MICROSOFT_URL = "http://localhost:" + MICROSOFT.getAddress().getPort();
    private static final Path ENGINE_DIR = EndToEndTest.createFolders();
    /**
     * Shares its API secret string with the scheduler's apiSecret override below.
     */
    static final DropwizardAppExtension<ServerConfiguration> ENGINE_SERVER = EndToEndTest.engineServer(ENGINE_DIR, "microsoft-secret");
    /**
     * Points the scheduler's Microsoft endpoints at the local server; APP is the extension built
     * by CALLS, so helper calls and direct application access reach the same running scheduler.
     */
    private static final SchedulerCalls CALLS = new SchedulerCalls(ConfigOverride.config("microsoftUrl", MICROSOFT_URL),
            ConfigOverride.config("purviewCollectionOperationPollingDelay", "1"), ConfigOverride.config("apiSecret", "microsoft-secret"));
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;

    /**
     * Set in order 1 and read by later tests; caseId is set in order 4 and read in order 5, so a
     * test run alone finds them null.
     */
    private static String serviceId;
    private static String caseId;

    /**
     * Only merger.txt contains the word merger, which the collection's review-set query searches
     * for, so the export later holds exactly one blob.
     */
    private static Path folder() {
        try {
            Path data = Files.createTempDirectory("microsoft");
            Files.createDirectories(data.resolve("content/adele@contoso.example"));
            Files.writeString(data.resolve("content/adele@contoso.example/merger.txt"), "Draft of the merger agreement");
            Files.writeString(data.resolve("content/adele@contoso.example/lunch.txt"), "Lunch on Friday?");
            return data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpServer standIn() {
        try {
            // The bound port is read back from the server's address for MICROSOFT_URL rather than
            // assumed here.
            return new MicrosoftStandIn(DATA).start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void signIn() throws Exception {
        CALLS.signIn();
        EndToEndTest.giveSchedulerLicence(APP);
        // What the scheduler does at start when licensed: the built-in library with the "Azure storage container download" workflow.
        APP.<SchedulerApplication>getApplication().getLibraryResource().initializePurviewCollectionLibraryAndWorkflows();
    }

    @AfterAll
    static void stop() {
        // stop(0) closes the server without waiting for open exchanges; engine processes started
        // for the processing job are stopped as well.
        MICROSOFT.stop(0);
        EndToEndTest.stopEngineProcesses();
    }

    /**
     * A client built by newHttpClient does not follow redirects, so callers see and check the 303
     * responses themselves.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Values are URL-encoded but keys are not, which suits the plain field names used here; the
     * map's iteration order does not matter in a form post.
     */
    private static HttpRequest.Builder form(String url, Map<String, String> fields) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(fields.entrySet().stream()
                        .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"))));
    }

    /**
     * A browser's sign-in: the scheduler's route redirects to the provider's authorize page, the user signs in there
     * (login_hint), the page posts code and state back to the scheduler, and the UI collects the session with its
     * nonce. Answers the scheduler's answer to that last call.
     */
    private static HttpResponse<String> browserSignIn(String route, String service, String user, String query) throws Exception {
        String api = "http://localhost:" + APP.getLocalPort() + "/api/v1/users/";
        String nonce = UUID.randomUUID().toString();
        // The scope field carries the user service's display name; query appends extra flags such
        // as the eDiscovery manager switch.
        HttpResponse<String> redirect = send(form(api + route + query, Map.of("nonce", nonce, "scope", service)));
        assertEquals(303, redirect.statusCode(), redirect::body);
        // Appends login_hint with &, so the redirect Location must already carry a query string;
        // the reply is the provider's sign-in page.
        String page = send(HttpRequest.newBuilder(URI.create(redirect.headers().firstValue("Location").get()
                + "&login_hint=" + URLEncoder.encode(user, StandardCharsets.UTF_8)))).body();
        // The form's action attribute is the scheduler address that the code and state are posted
        // back to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find(), page);
        Map<String, String> fields = new LinkedHashMap<>();
        // Collects each name/value pair of the page's inputs; &amp; is unescaped so values that
        // contain query strings post back as issued.
        Matcher hidden = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find())
            fields.put(hidden.group(1), hidden.group(2).replace("&amp;", "&"));
        assertEquals(303, send(form(action.group(1), fields)).statusCode());
        // On success the answer carries the signed-in user's name and token; a user the service
        // does not know makes it non-200, as signInThroughEntra checks.
        return send(HttpRequest.newBuilder(URI.create(api + "oidcNonce" + query)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(Map.of("nonce", nonce, "scope", service)))));
    }

    /** An access token for the scheduler client that adele gets at the given tenant's endpoints. */
    private static String accessToken(String tenant) throws Exception {
        // The redirect URI is never followed; it only has to be the same in the authorize call and
        // the token exchange.
        String redirect = "http://localhost/script";
        String page = send(HttpRequest.newBuilder(URI.create(MICROSOFT_URL + "/" + tenant + "/oauth2/v2.0/authorize?client_id=scheduler&response_type=code"
                + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&login_hint=adele@contoso.example"))).body();
        // The authorization code is read straight from the page's hidden field instead of from a
        // redirect.
        Matcher code = Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(code.find(), page);
        // Exchanges the code at the same tenant's token endpoint with the client credentials and
        // returns the access_token field of the JSON reply.
        return (String) JSON.readValue(send(form(MICROSOFT_URL + "/" + tenant + "/oauth2/v2.0/token", Map.of("grant_type", "authorization_code",
                "code", code.group(1), "redirect_uri", redirect, "client_id", "scheduler", "client_secret", "scheduler-secret"))).body(), Map.class).get("access_token");
    }

    /**
     * Returns only the status code, so callers use it as an authentication probe: 200 when the
     * token is accepted, 401 when it is refused.
     */
    private static int features(String token) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/v1/users/features"))
                .header("Authorization", "Bearer " + token)).statusCode();
    }

    @Test
    @Order(1)
    void addTestAndSyncMicrosoftUserService() throws Exception {
        // Enables sign-in, collections and user synchronization for the tenant; the returned id is
        // kept for every later ordered test.
        serviceId = id(CALLS.post("/v1/scheduler/users/userService/microsoft", Map.of("name", "Contoso", "enabled", true,
                "enableAuthentication", true, "enableCollections", true, "synchronizeUsers", true, "tenant", "contoso",
                "clientId", "scheduler", "clientSecret", "scheduler-secret")));
        // The test run reports its values as strings, so the user count is compared with "2".
        Map<String, Object> test = CALLS.put("/v1/scheduler/users/userService/" + serviceId + "/test", Map.of());
        assertEquals("2", ((Map<?, ?>) test.get("values")).get("userCount"), test::toString);

        // Executing the service synchronizes its users into the scheduler, after which both
        // accounts appear among the scheduler's users.
        CALLS.put("/v1/scheduler/users/userService/" + serviceId + "/execute", Map.of());
        List<Object> names = CALLS.list("/v1/scheduler/users").stream().map(u -> u.get("name")).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("adele@contoso.example", "alex@contoso.example")), names::toString);
    }

    @Test
    @Order(2)
    void signInThroughEntra() throws Exception {
        HttpResponse<String> session = browserSignIn("oidcMicrosoftAuth", "Contoso", "adele@contoso.example", "");
        assertEquals(200, session.statusCode(), session::body);
        Map<?, ?> user = JSON.readValue(session.body(), Map.class);
        assertEquals("adele@contoso.example", user.get("name"));
        assertEquals(200, features((String) user.get("token")));

        // An account the synchronized service does not know must not get a session.
        HttpResponse<String> unknown = browserSignIn("oidcMicrosoftAuth", "Contoso", "nobody@contoso.example", "");
        assertNotEquals(200, unknown.statusCode());
    }

    @Test
    @Order(2)
    void apiCallsWithAMicrosoftAccessToken() throws Exception {
        String token = accessToken("contoso");
        assertEquals(200, features(token));
        // Breaks only the signature while keeping its length: everything up to the last dot is
        // kept, the signature's first character is dropped and "A" appended, so "h.p.XYZ" becomes
        // "h.p.YZA", and the scheduler must answer 401.
        assertEquals(401, features(token.substring(0, token.lastIndexOf('.') + 1) + token.substring(token.lastIndexOf('.') + 2) + "A"));
    }

    @Test
    @Order(2)
    void aMicrosoftAccessTokenOfAnotherTenantIsRefused() throws Exception {
        // A token from another tenant is refused even though it was requested for the same client
        // id.
        assertEquals(401, features(accessToken("fabrikam")));
    }

    @Test
    @Order(3)
    void eDiscoveryManagerSignsInAndThePassthroughReadsGraph() throws Exception {
        // The eDiscoveryManagerLogin flag makes this sign-in register a manager for the service,
        // which the service listing then reports.
        HttpResponse<String> signedIn = browserSignIn("oidcMicrosoftAuth", "Contoso", "adele@contoso.example", "?eDiscoveryManagerLogin=true");
        assertEquals(200, signedIn.statusCode(), signedIn::body);
        Map<String, Object> service = CALLS.list("/v1/scheduler/users/userService").stream().filter(u -> id(u).equals(serviceId)).findFirst().get();
        assertEquals(true, service.get("hasEDiscoveryManager"), service::toString);

        String api = "/v1/scheduler/users/userService/" + serviceId + "/eDiscoveryApi";
        // The passthrough forwards a named resource request; no case exists yet, so CASES is
        // empty, while USERS lists both mailboxes in that order.
        assertEquals(List.of(), CALLS.ok(api, CALLS.request(api).post(javax.ws.rs.client.Entity.json(Map.of("resource", "CASES")))).readEntity(List.class));
        List<Map<?, ?>> users = CALLS.ok(api, CALLS.request(api).post(javax.ws.rs.client.Entity.json(Map.of("resource", "USERS")))).readEntity(List.class);
        assertEquals(List.of("adele@contoso.example", "alex@contoso.example"), users.stream().map(u -> u.get("mail")).collect(Collectors.toList()));
    }

    @Test
    @Order(4)
    void purviewCollectionExportsIntoTheContainerAndItsProcessingJobDownloadsIt() throws Exception {
        // Azurite is closed when the block ends, after the container contents have been checked.
        try (Azurite azurite = Azurite.start()) {
            // The azcopy replacement the processing job's engine runs, trusting Azurite as this JVM does.
            ProcessBuilder install = new ProcessBuilder("sh", "../stubs/install-programs.sh", System.getProperty("java.class.path"),
                    Paths.get("target", "standin-bin").toAbsolutePath().toString(), ".").inheritIO();
            install.environment().put("STANDIN_JAVA_OPTIONS", "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
                    + " -Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"));
            // The install script must exit with 0; otherwise the test fails before any collection
            // is created.
            assertEquals(0, install.start().waitFor());
            // Registers the engine in a resource pool and returns the execution profile and pool
            // ids that the processing job options below use.
            Map<String, String> engine = EndToEndTest.engineInPool(CALLS, ENGINE_SERVER, ENGINE_DIR);
            // The admin needs view, create and modify rights on collections before posting one and
            // polling its state.
            CALLS.grant("COLLECTIONS", "VIEW", "CREATE", "MODIFY");
            // An Azure storage account data repository holding Azurite's account URL, name and
            // key, which the export uses as its own storage.
            String repositoryId = id(CALLS.post("/v1/scheduler/resources/dataRepository", Map.of("name", "Landing", "type", "AZURE_STORAGE_ACCOUNT",
                    "azureStorageAccount", Map.of("accountUrl", azurite.accountUrl(), "accountName", azurite.accountName(), "accountKey", azurite.accountKey()))));
            // Creates a new case with the user's mailbox as data source, a review set filled by
            // the query merger over all case custodians, and an export of original files into that
            // repository; the processing job then downloads the export into DATA/download.
            Map<String, Object> collection = CALLS.post("/v1/scheduler/collections/purview", Map.of("name", "Merger", "matterId", id(CALLS.matter("Merger")),
                    "userServiceId", serviceId,
                    "caseOptions", Map.of("mode", "CREATE_NEW", "cleanupAction", "LEAVE_IN_PLACE", "dataSourceSubmissions",
                            List.of(Map.of("type", "USER", "email", "adele@contoso.example", "includeMailbox", true))),
                    "reviewSetOptions", Map.of("mode", "CREATE_NEW", "kqlContentQuery", "merger", "dataSourceScopes", List.of("ALL_CASE_CUSTODIANS")),
                    "exportOptions", Map.of("mode", "CREATE_NEW", "scope", "ENTIRE_REVIEW_SET", "exportStructure", "CONDENSED_DIRECTORY",
                            "formatOptions", List.of("ORIGINAL_FILES"), "useOwnAzureStorage", true, "azureStorageAccountDataRepositoryId", repositoryId),
                    "processingJobOptions", Map.of("enabled", true, "libraryId", "b9c0feca-2590-44b5-ae0e-90618b048e56",
                            "workflowTemplateId", "1505f66f-983b-4358-a480-3130466d063e", "executionProfileId", engine.get("executionProfileId"),
                            "resourcePoolId", engine.get("resourcePoolId"), "parameters", List.of(Map.of("name", "{azure_storage_download_location}",
                                    "value", DATA.resolve("download").toString())))));
            String collectionId = id(collection);
            // Polls every 500 ms for at most 360 rounds, about three minutes, until the state is
            // FINISHED or ERROR, re-reading the collection by filtering the list on the saved id.
            for (int i = 0; i < 360 && !List.of("FINISHED", "ERROR").contains(collection.get("state")); i++) {
                Thread.sleep(500);
                collection = CALLS.list("/v1/scheduler/collections/purview").stream().filter(c -> id(c).equals(collectionId)).findFirst().get();
            }
            assertEquals("FINISHED", collection.get("state"), collection::toString);
            assertEquals("SUCCEEDED", ((Map<?, ?>) collection.get("processingJobOperation")).get("status"), collection::toString);
            // Files.walk confirms that the processing job downloaded the merger file somewhere
            // under the download folder.
            assertTrue(Files.walk(DATA.resolve("download")).anyMatch(f -> f.endsWith("adele@contoso.example/merger.txt")));
            // The case id is kept for the order 5 passthrough test.
            caseId = (String) ((Map<?, ?>) collection.get("caseOptions")).get("caseId");
            assertTrue(CALLS.list("/v1/scheduler/collections/purview/" + collectionId + "/auditLog").toString().contains("PURVIEW_COLLECTION_ADDED"));
            // Only admin, the account that posted the collection, is listed as a submitter.
            assertEquals(List.of("admin"), CALLS.request("/v1/scheduler/collections/purview/submitters").get(List.class));

            // Lists the export container directly with the account's shared key, without going
            // through the scheduler.
            String containerUrl = (String) ((Map<?, ?>) collection.get("exportOptions")).get("azureStorageContainerUrl");
            List<String> blobs = new BlobContainerClientBuilder().endpoint(containerUrl)
                    .credential(new StorageSharedKeyCredential(azurite.accountName(), azurite.accountKey())).buildClient()
                    .listBlobs().stream().map(BlobItem::getName).collect(Collectors.toList());
            // Exactly one blob, because lunch.txt does not match the query; its path ends with the
            // user's folder and file name.
            assertEquals(1, blobs.size(), blobs::toString);
            assertTrue(blobs.get(0).endsWith("/adele@contoso.example/merger.txt"), blobs::toString);
        }
    }

    @Test
    @Order(5)
    void theCollectionsSasTokenReachesOnlyBlobs() {
        // Found by name because collectionId was local to the order 4 test.
        Map<String, Object> collection = CALLS.list("/v1/scheduler/collections/purview").stream().filter(c -> "Merger".equals(c.get("name"))).findFirst().get();
        String jobId = (String) ((Map<?, ?>) collection.get("processingJobOperation")).get("id");
        // Reads the SAS token from the processing job's session parameters through the application
        // object rather than over HTTP.
        String sas = APP.<SchedulerApplication>getApplication().getJobResource().getJobDetailsModel(jobId).getSettings().getSessionParameters().stream()
                .filter(p -> p.getName().equals("{azure_storage_account_sas_token_protected}")).findFirst().get().getValue();
        // In Azure SAS syntax ss=b limits the signed services to blob storage and sp=rwdlac lists
        // the granted permissions, so the token reaches no queue, table or file service.
        assertTrue(sas.contains("ss=b&") && sas.contains("sp=rwdlac&"), sas);
    }

    @Test
    @Order(5)
    void passthroughReadsTheCollectionsCaseAndTheManagerSignsOut() throws Exception {
        String api = "/v1/scheduler/users/userService/" + serviceId + "/eDiscoveryApi";
        // Uses the case id from order 4; the case's custodians are only the one user submitted as
        // data source.
        List<Map<?, ?>> custodians = CALLS.ok(api, CALLS.request(api).post(javax.ws.rs.client.Entity.json(Map.of("resource", "CUSTODIANS", "caseId", caseId))))
                .readEntity(List.class);
        assertEquals(List.of("adele@contoso.example"), custodians.stream().map(c -> c.get("email")).collect(Collectors.toList()));

        // Deleting the manager clears the service's flag, which the listing then shows as false.
        assertEquals(200, CALLS.request("/v1/scheduler/users/userService/" + serviceId + "/eDiscoveryManager").delete().getStatus());
        Map<String, Object> service = CALLS.list("/v1/scheduler/users/userService").stream().filter(u -> id(u).equals(serviceId)).findFirst().get();
        assertEquals(false, service.get("hasEDiscoveryManager"), service::toString);
    }

    @Test
    @Order(6)
    void signInThroughGenericOidc() throws Exception {
        // The generic service reads its endpoints from the discovery document the local server
        // publishes under /generic and takes the user name from preferred_username.
        CALLS.post("/v1/scheduler/users/userService/oidc", Map.of("name", "Generic", "enabled", true, "enableAuthentication", true,
                "wellKnownConfiguration", MICROSOFT_URL + "/generic/v2.0/.well-known/openid-configuration", "clientId", "scheduler",
                "clientSecret", "scheduler-secret", "scope", "openid profile email offline_access", "usernameClaim", "preferred_username"));
        // Waits up to 50 rounds of 100 ms, five seconds, until the new client reports a valid
        // setting; if it never does, the sign-in below fails rather than this loop.
        for (int i = 0; i < 50 && APP.<SchedulerApplication>getApplication().getUsersResource().getOidcUserServiceClient(
                APP.<SchedulerApplication>getApplication().getUsersResource().getOidcUserServiceIdForDisplayName("Generic")).validOidcSetting() == false; i++)
            Thread.sleep(100);
        // Uses the generic oidcAuth route with the second synchronized account.
        HttpResponse<String> session = browserSignIn("oidcAuth", "Generic", "alex@contoso.example", "");
        assertEquals(200, session.statusCode(), session::body);
        Map<?, ?> user = JSON.readValue(session.body(), Map.class);
        assertEquals("alex@contoso.example", user.get("name"));
        assertEquals(200, features((String) user.get("token")));
    }

    @Test
    @Order(7)
    void aGroupClaimListGivesOneGroupIdentifierPerGroup() {
        UsersResource users = APP.<SchedulerApplication>getApplication().getUsersResource();
        OidcUserServiceClient client = users.getOidcUserServiceClient(users.getOidcUserServiceIdForDisplayName("Generic"));
        // A fresh service configuration rather than the stored one, naming the claims that hold
        // the user name and the groups.
        OidcUserService service = new OidcUserService();
        service.setUsernameClaim("preferred_username");
        service.setGroupClaim("groups");
        // Providers send the group claim as a JSON array, as the stand-in's userinfo does.
        Set<Identifier> identifiers = new OidcBearerUser(Map.of("preferred_username", "adele@contoso.example", "groups", List.of("Legal", "Merger Team")),
                client, service, Map.of()).getIdentifiers();
        // Each group in the array becomes its own OIDC_GROUP identifier in lower case, so "Merger
        // Team" gives "merger team".
        assertTrue(identifiers.containsAll(Set.of(new Identifier(IdentifierType.OIDC_GROUP, "legal"), new Identifier(IdentifierType.OIDC_GROUP, "merger team"))),
                identifiers::toString);
    }

    @Test
    @Order(7)
    void customCaseSettingsWithoutOcrSettingsAreRefusedWithAMessage() {
        // The case options ask for custom settings with redundancy detection and topic modeling
        // but no OCR settings, so the post must answer 400 with a message naming them.
        CALLS.grant("COLLECTIONS", "CREATE");
        javax.ws.rs.core.Response response = CALLS.request("/v1/scheduler/collections/purview").post(javax.ws.rs.client.Entity.json(Map.of("name", "Custom",
                "matterId", id(CALLS.matter("Custom")), "userServiceId", serviceId, "caseOptions", Map.of("mode", "CREATE_NEW", "cleanupAction", "LEAVE_IN_PLACE",
                        "useCustomSettings", true, "redundancyDetectionSettings", Map.of(), "topicModelingSettings", Map.of()))));
        String body = response.readEntity(String.class);
        assertEquals(400, response.getStatus(), body);
        assertTrue(body.contains("OCR settings are missing"), body);
    }

    @Test
    @Order(7)
    void normalizingACopyOfACollectionLeavesTheOriginalsExportFormats() {
        PurviewCollection original = new PurviewCollection();
        original.setCaseOptions(new EDiscoveryCaseOptions());
        original.setReviewSetOptions(new EDiscoveryReviewSetOptions());
        original.setExportOptions(new EDiscoveryExportOptions());
        original.getExportOptions().setExportStructure(ExportStructure.LOOSE_FILES_AND_PST);
        original.getExportOptions().setFormatOptions(new HashSet<>(Set.of(ExportFormatOption.ORIGINAL_FILES, ExportFormatOption.TEXT)));
        original.setProcessingJobOptions(new ProcessingJobOptions());
        // Only the clone is normalized; the original's format set must still hold both formats
        // afterwards.
        original.clone().normalizeFields();
        assertEquals(Set.of(ExportFormatOption.ORIGINAL_FILES, ExportFormatOption.TEXT), original.getExportOptions().getFormatOptions());
    }

    @Test
    @Order(7)
    void anEstimateReadsSizesAboveTwoGigabytes() throws Exception {
        // Both sizes exceed Integer.MAX_VALUE (2147483647): 5368709120 is 5 × 2^30 and 3221225472
        // is 3 × 2^30, so they decode only into fields wider than int.
        EstimateOperation estimate = JSON.readValue("{\"indexedItemsSize\": 5368709120, \"unindexedItemsSize\": 3221225472}", EstimateOperation.class);
        assertEquals(5368709120L, estimate.getIndexedItemsSize().longValue());
        assertEquals(3221225472L, estimate.getUnindexedItemsSize().longValue());
    }
}
