/*
 * Runs an HTTPS engine server and the scheduler application in this JVM, against a CloudStandIn
 * that answers EC2 and Azure Resource Manager calls and is built with the engine server's address.
 * Static fields initialise from top to bottom, and the order matters: DIR, then the engine port,
 * then CLOUD, then startCloud(), which installs the trust properties, and only then the two app
 * extensions configured from those values. runPool() drives the scheduler's REST API through
 * SchedulerCalls and polls with waitFor(); each test then checks the machine's final state by
 * calling the cloud endpoint directly with ec2() or arm().
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.cloud.CloudStandIn;

/**
 * AWS and Azure resource pools on the cloud stand-in: a queued job makes the pool launch a
 * machine, the engine server the machine resolves to (this JVM's, over HTTPS) is registered with
 * the pool's engine, and once the job is gone the idle action the pool names stops or removes the
 * machine.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CloudResourcePoolsTest {

    private static final String SECRET = "cloud-secret";
    private static final Path DIR = EndToEndTest.createFolders();
    /**
     * The port is reserved before anything starts so the same value can go both to CLOUD, as the
     * address machines resolve to, and to the engine server's https connector.
     */
    private static final int ENGINE_SERVER_PORT = freePort();
    /**
     * Must stay above CLOUD_PORT, because startCloud() uses CLOUD during static initialisation.
     */
    private static final CloudStandIn CLOUD = new CloudStandIn("127.0.0.1:" + ENGINE_SERVER_PORT);
    private static final int CLOUD_PORT = startCloud();
    private static final String CLOUD_URL = "https://localhost:" + CLOUD_PORT;

    /**
     * The engine server listens with https on ENGINE_SERVER_PORT, using the keystore.p12 in DIR
     * that the cloud server also uses. Port 0 gives the admin connector any free port, and the
     * configuration store and working folders all sit under DIR.
     */
    static final DropwizardAppExtension<ServerConfiguration> ENGINE_SERVER = new DropwizardAppExtension<>(
            ServerApplication.class, "../007_server/config/engine-server.yml",
            ConfigOverride.config("apiSecret", SECRET),
            ConfigOverride.config("server.applicationConnectors[0].type", "https"),
            ConfigOverride.config("server.applicationConnectors[0].port", String.valueOf(ENGINE_SERVER_PORT)),
            ConfigOverride.config("server.applicationConnectors[0].keyStorePath", DIR.resolve("keystore.p12").toString()),
            ConfigOverride.config("server.applicationConnectors[0].keyStorePassword", "changeit"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("engineServerConfigurationStore.url", "jdbc:sqlite:" + DIR + "/configuration.db"),
            ConfigOverride.config("engineInitLogFolder", DIR + "/logs"),
            ConfigOverride.config("nuixEnginePath", DIR + "/nuix-engine"),
            ConfigOverride.config("engineJavaAgent", DIR + "/agent.jar"));

    /**
     * Both the EC2 and the Resource Manager endpoints point at the same cloud URL; only the ARM
     * one carries a trailing slash.
     */
    static final SchedulerCalls CALLS = new SchedulerCalls(ConfigOverride.config("apiSecret", SECRET),
            ConfigOverride.config("cloudPingInterval", "1000"),
            ConfigOverride.config("awsEc2Endpoint", CLOUD_URL),
            ConfigOverride.config("azureResourceManagerEndpoint", CLOUD_URL + "/"));
    /**
     * DropwizardExtensionsSupport finds the static DropwizardAppExtension fields, so this field is
     * what starts and stops the scheduler app.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> SCHEDULER = CALLS.app;

    /**
     * The port is found by binding port 0 and then releasing it; any failure becomes unchecked
     * because this runs in a static initialiser.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's certificate serves the engine server too; this JVM trusts it for the cloud calls. */
    private static int startCloud() {
        try {
            // Port 0 lets CLOUD pick a port and return it. The truststore.p12 that the properties
            // below point to is read from DIR after this call.
            int port = CLOUD.start(0, DIR.toFile());
            System.setProperty("javax.net.ssl.trustStore", DIR.resolve("truststore.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex of the SHA-256 over the DER encoding of the "cloud" certificate, 64 characters
     * long. runPool() sends it as the pool's only whitelisted fingerprint.
     */
    private static String fingerprint() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("keystore.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("cloud").getEncoded()));
    }

    /** Behind the licence check, with a licence model (not in error) that the server workers need. */
    @BeforeAll
    static void signIn() throws Exception {
        CALLS.signIn();
        EndToEndTest.giveSchedulerLicence(SCHEDULER);
    }

    @AfterAll
    static void stop() {
        // Clears the trust properties so later test classes in the same JVM do not inherit them.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Destroys every descendant process of this JVM whose command line contains the marker, so
        // none outlives the run.
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("-Dkill.signature=k177")).forEach(ProcessHandle::destroy);
        CLOUD.stop();
    }

    /**
     * Polls at most 360 more times, 500 ms apart, so about 180 seconds plus call time. It returns
     * the last value even when done never held, which leaves the caller's assertion to report the
     * failure.
     */
    private static <T> T waitFor(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        T current = value.get();
        for (int i = 0; i < 360 && !done.test(current); i++) {
            Thread.sleep(500);
            current = value.get();
        }
        return current;
    }

    /**
     * Creates the pool and queues a job on it; the launched machine's engine server is registered
     * with the pool's engine and runs the job; then the pool's server is removed as the machine
     * goes idle. Answers the machine's name.
     */
    private static String runPool(String type, Map<String, Object> settings) throws Exception {
        // Copied because Map.of maps are immutable; the fixed keys below overwrite any of the same
        // name passed in settings.
        Map<String, Object> cloudSettings = new HashMap<>(settings);
        // A licence source is created for each pool type and its id is read back inline; the
        // certificate fingerprint is computed on each call.
        cloudSettings.putAll(Map.of("useRemoteEngines", false, "remoteNoIdleBeforeFirstJob", false, "remoteNoIdleDuringJob", false,
                "whitelistedCertFingerprints", Set.of(fingerprint()), "targetNuixWorkers", 1, "minNuixWorkers", 1,
                "nuixLicenceSourceId", SchedulerCalls.id(CALLS.post("/v1/scheduler/resources/nuixLicenseSource", Map.of("name", type + " dongle", "sourceType", "DONGLE")))));
        String poolId = SchedulerCalls.id(CALLS.post("/v1/scheduler/resources/resourcePools", Map.of("name", type + " pool", "type", type,
                "active", true, "cloudSettings", cloudSettings)));
        String profileId = SchedulerCalls.id(CALLS.post("/v1/scheduler/resources/executionProfiles", Map.of("name", type + " profile",
                "engineLogFolder", DIR.resolve("logs").toString())));
        // A two-step workflow, a use-case operation and then add-evidence, is sent to the library
        // as XML.
        Workflow workflow = new Workflow(type);
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.caseLocation = DIR.resolve(type + "-case").toString();
        AddEvidenceOperation addEvidence = new AddEvidenceOperation();
        addEvidence.source = DIR.resolve("evidence").toString();
        workflow.operations.add(useCase);
        workflow.operations.add(addEvidence);
        String libraryId = SchedulerCalls.id(CALLS.post("/v1/scheduler/library", Map.of("name", type + " library", "enabled", true)));
        String workflowId = SchedulerCalls.id(CALLS.post("/v1/scheduler/library/workflow", Map.of("libraryId", libraryId, "name", type,
                "enabled", true, "operationsXml", workflow.toXml())));
        // The job ties together the workflow, a new matter, the execution profile and the pool;
        // queuing it is what makes the pool launch a machine.
        String jobId = SchedulerCalls.id(CALLS.post("/v1/scheduler/jobs", Map.of("libraryWorkflowId", workflowId,
                "matterId", SchedulerCalls.id(CALLS.matter(type)), "executionProfileId", profileId, "resourcePoolId", poolId, "name", type + " job")));

        Supplier<List<Map<String, Object>>> servers = () -> CALLS.list("/v1/scheduler/resources/servers");
        // Waits for an INITIALIZED server. If none appears, the assertion message is that pool's
        // log, found by id in the pool list.
        Map<String, Object> server = waitFor(servers, s -> s.stream().anyMatch(e -> "INITIALIZED".equals(e.get("status")))).stream()
                .filter(s -> "INITIALIZED".equals(s.get("status"))).findFirst().orElseThrow(() -> new AssertionError(CALLS.list("/v1/scheduler/resources/resourcePools")
                        .stream().filter(p -> poolId.equals(p.get("id"))).findFirst().get().get("log")));
        // The launched machine must resolve to this JVM's engine server, and the server id must be
        // that server's instance id.
        assertEquals("https://127.0.0.1:" + ENGINE_SERVER_PORT, server.get("url"));
        assertEquals(ENGINE_SERVER.<ServerApplication>getApplication().getInstanceId(), server.get("id"));
        // The server name is the type, one separator character and the machine name; for example
        // "AWS-abc" minus the first 4 characters gives "abc".
        String machine = ((String) server.get("name")).substring(type.length() + 1);

        // The execution state is nested in the job details under "settings", hence the settings()
        // helper.
        Map<String, Object> job = waitFor(() -> CALLS.get("/v1/scheduler/jobs/" + jobId + "/details"), d -> "FINISHED".equals(settings(d).get("executionState")));
        assertEquals("FINISHED", settings(job).get("executionState"), job::toString);
        // The engine that ran the job must be named type-machine, for example "AWS-abc".
        assertEquals(type + "-" + machine, CALLS.list("/v1/scheduler/resources/engines").stream()
                .filter(e -> e.get("id").equals(settings(job).get("engineId"))).findFirst().orElseThrow().get("name"));
        // The server list empties once the idle action has run on the machine.
        assertTrue(waitFor(servers, List::isEmpty).isEmpty());
        return machine;
    }

    /**
     * Unchecked cast: the details JSON is taken to hold a map under "settings".
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(Map<String, Object> details) {
        return (Map<String, Object>) details.get("settings");
    }

    @Test
    void awsPoolLaunchesAnInstanceRegistersItsEngineServerAndTerminatesItWhenIdle() throws Exception {
        String instanceId = runPool("AWS", Map.of("instanceIdleAction", "TERMINATE",
                "awsSettings", Map.of("accessKey", "AKIDSTANDIN", "secretKey", "secret", "region", "us-east-1", "launchTemplateId", "lt-engine")));
        // DescribeInstances on the stand-in: the instance is shutting down or terminated.
        String described = ec2("Action=DescribeInstances&Version=2016-11-15&InstanceId.1=" + instanceId);
        // Either state passes, since termination may still be in progress when DescribeInstances
        // is called.
        assertTrue(described.contains("<name>shutting-down</name>") || described.contains("<name>terminated</name>"), described);
    }

    @Test
    void azurePoolCreatesAVmRegistersItsEngineServerAndDeallocatesItWhenIdle() throws Exception {
        // All Resource Manager calls in this test go under subscription sub-1 and resource group
        // engines, the same ids given in azureSettings.
        String group = CLOUD_URL + "/subscriptions/sub-1/resourceGroups/engines/providers/";
        // The image and the virtual network are created before the pool, so the VM it creates can
        // find them by the names in azureSettings.
        arm("PUT", group + "Microsoft.Compute/images/engine-image", "{\"location\":\"eastus\",\"properties\":{\"storageProfile\":{\"osDisk\":{\"osType\":\"Windows\",\"osState\":\"Generalized\"}}}}");
        arm("PUT", group + "Microsoft.Network/virtualNetworks/engines-net", "{\"location\":\"eastus\",\"properties\":{\"addressSpace\":{\"addressPrefixes\":[\"10.0.0.0/16\"]},"
                + "\"subnets\":[{\"name\":\"default\",\"properties\":{\"addressPrefix\":\"10.0.0.0/24\"}}]}}");
        String vmName = runPool("AZURE", Map.of("remoteAzureSettings", Map.of(), "instanceIdleAction", "STOP",
                "azureSettings", Map.ofEntries(Map.entry("tenant", "tenant-1"), Map.entry("appId", "app-1"), Map.entry("key", "secret"),
                        Map.entry("subscriptionId", "sub-1"), Map.entry("region", "eastus"), Map.entry("resourceGroupId", "engines"),
                        Map.entry("networkName", "engines-net"), Map.entry("networkSubnetName", "default"), Map.entry("customVmImageId", "engine-image"),
                        Map.entry("customVmUsername", "engine"), Map.entry("customVmPassword", "Passw0rd!"), Map.entry("vmType", "ON_DEMAND"),
                        Map.entry("vmSize", "Standard_D4s_v3"), Map.entry("diskSize", 128))));
        // runPool() returns once the server list is empty, which can be before the power state
        // changes, so the instance view is polled on its own.
        String view = waitFor(() -> arm("GET", group + "Microsoft.Compute/virtualMachines/" + vmName + "/instanceView?api-version=2024-03-01", null),
                v -> v.contains("PowerState/deallocated"));
        assertTrue(view.contains("PowerState/deallocated"), view);
    }

    /** A client trusting the stand-in, whether or not this JVM's default SSL context was made before. */
    private static HttpClient client() throws Exception {
        // Passing a null KeyStore makes the factory load the trust store named by the current
        // system properties, so a fresh context sees the cloud certificate even when a default
        // SSLContext was built earlier.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }

    private static String ec2(String form) throws Exception {
        // EC2 Query calls are POSTed as a form body to the root URL, and only the response body is
        // returned.
        return client().send(HttpRequest.newBuilder(URI.create(CLOUD_URL + "/")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String arm(String method, String url, String body) {
        try {
            // A null body is sent as noBody() so GET requests carry no content.
            return client().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // Checked exceptions are wrapped so arm() can be used inside the Supplier passed to
            // waitFor().
            throw new IllegalStateException(e);
        }
    }
}
