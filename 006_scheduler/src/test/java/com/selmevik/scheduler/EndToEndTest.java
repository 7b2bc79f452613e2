package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.jar.utils.LibraryUtils;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.scheduler.resources.SelmevikLicenseResource;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.ws.rs.client.Entity;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The whole chain on localhost: the scheduler registers an engine server over HTTP, creates an
 * engine on it, and a processing job runs in the engine process the server starts. Licence states
 * come from test code only: TestLicence and a licence model for the scheduler, and for the engine
 * JVM a test agent that hands it a licence factory finding the licence valid.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class EndToEndTest {

    private static final String SECRET = "end-to-end-secret";
    private static final Path DIR = createFolders();

    static final DropwizardAppExtension<ServerConfiguration> ENGINE_SERVER = engineServer(DIR, SECRET);
    private static final SchedulerCalls CALLS = new SchedulerCalls(ConfigOverride.config("apiSecret", SECRET));
    static final DropwizardAppExtension<SchedulerConfiguration> SCHEDULER = CALLS.app;

    /** An engine server on free ports with its store, logs, Nuix Engine folder and engine agent in dir (createFolders). */
    static DropwizardAppExtension<ServerConfiguration> engineServer(Path dir, String secret) {
        return new DropwizardAppExtension<>(
                ServerApplication.class, "../007_server/config/engine-server.yml",
                ConfigOverride.config("apiSecret", secret),
                ConfigOverride.config("server.applicationConnectors[0].port", "0"),
                ConfigOverride.config("server.adminConnectors[0].port", "0"),
                ConfigOverride.config("engineServerConfigurationStore.url", "jdbc:sqlite:" + dir + "/configuration.db"),
                ConfigOverride.config("engineInitLogFolder", dir + "/logs"),
                ConfigOverride.config("nuixEnginePath", dir + "/nuix-engine"),
                ConfigOverride.config("engineJavaAgent", dir + "/agent.jar"));
    }

    /**
     * Test code only: the engine JVM's agent. It does what the selmevik-jar-utils agent does, then
     * hands the engine a licence factory that finds every licence valid.
     */
    public static class LicenceAgent {
        public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
            LibraryUtils.premain(arguments, instrumentation);
            ValidLicenceFactory licenceFactory = new ValidLicenceFactory();
            setField(LicenceFactory.class, null, "instance", licenceFactory);
            setField(NuixLicenceFactory.class, null, "instance", licenceFactory);
        }
    }

    public static class ValidLicenceFactory extends NuixLicenceFactory {
        @Override
        public String getLicenceErrorMessage(LicenceInfo licenceInfo) {
            return null;
        }

        @Override
        public String getLicenceErrorMessage(Licence licence, boolean enforceSysid) {
            return null;
        }
    }

    /**
     * Stores, a Nuix Engine folder whose lib holds the engine jar the engine looks for, the
     * evidence folder, and the agent jar.
     */
    static Path createFolders() {
        try {
            Path dir = Files.createTempDirectory("end-to-end");
            Files.createDirectories(dir.resolve("nuix-engine/lib"));
            new JarOutputStream(new FileOutputStream(dir.resolve("nuix-engine/lib/nuix-engine-9.10.0.jar").toFile())).close();
            Files.createDirectories(dir.resolve("evidence"));
            Files.writeString(dir.resolve("evidence/a.txt"), "first evidence file");
            Files.writeString(dir.resolve("evidence/b.txt"), "second evidence file");
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Premain-Class", LicenceAgent.class.getName());
            try (JarOutputStream agent = new JarOutputStream(new FileOutputStream(dir.resolve("agent.jar").toFile()), manifest)) {
                for (Class<?> c : new Class<?>[] {LicenceAgent.class, ValidLicenceFactory.class, LibraryUtils.class}) {
                    String entry = c.getName().replace('.', '/') + ".class";
                    agent.putNextEntry(new JarEntry(entry));
                    agent.write(c.getClassLoader().getResourceAsStream(entry).readAllBytes());
                }
            }
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> c, Object o, String name, Object value) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(o, value);
    }

    /**
     * The scheduler's licence state: TestLicence for its checks, and a licence model (not in
     * error) that its ServerWorker requires and pushes to the engine server.
     */
    static void giveSchedulerLicence(DropwizardAppExtension<SchedulerConfiguration> schedulerApp) throws ReflectiveOperationException {
        TestLicence.give(schedulerApp.getApplication());
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setEdition(Edition.ENTERPRISE);
        licenceInfo.setModules(EnumSet.allOf(ModuleType.class));
        licenceInfo.setId("end-to-end-licence");
        licenceInfo.setEnabled(true);
        licenceInfo.setStartDate(DateTime.now().minusDays(1).getMillis());
        licenceInfo.setEndDate(DateTime.now().plusDays(1).getMillis());
        SelmevikLicenceModel licence = new SelmevikLicenceModel();
        licence.setLicenceInfo(licenceInfo);
        SchedulerApplication scheduler = schedulerApp.getApplication();
        setField(SelmevikLicenseResource.class, scheduler.getSelmevikLicenceResource(), "selmevikLicence", licence);
    }

    private static <T> T waitFor(Supplier<T> value, Predicate<T> done, int seconds) throws InterruptedException {
        T current = value.get();
        for (int i = 0; i < seconds * 2 && !done.test(current); i++) {
            Thread.sleep(500);
            current = value.get();
        }
        return current;
    }

    @Test
    void serverAndEngineRegisteredThroughTheSchedulerRunAJobToFinished() throws Exception {
        CALLS.signIn();
        giveSchedulerLicence(SCHEDULER);
        runJob(engineInPool(CALLS, ENGINE_SERVER, DIR));
    }

    /**
     * Registers the engine server with the scheduler and an engine on it in a local resource pool;
     * answers the engine's, execution profile's and pool's ids once the engine stands by.
     */
    static Map<String, String> engineInPool(SchedulerCalls calls, DropwizardAppExtension<ServerConfiguration> engineServerApp, Path dir) throws Exception {
        // Servers and engines: the handshake runs while the server is added; then the licence,
        // the Nuix licence sources and the execution profiles are pushed.
        String sourceId = id(calls.post("/v1/scheduler/resources/nuixLicenseSource", Map.of("name", "Dongle", "sourceType", "DONGLE")));
        String profileId = id(calls.post("/v1/scheduler/resources/executionProfiles", Map.of("name", "Local profile",
                "engineLogFolder", dir.resolve("logs").toString())));
        Map<String, Object> server = calls.post("/v1/scheduler/resources/servers", Map.of("name", "Local engine server",
                "url", "http://localhost:" + engineServerApp.getLocalPort()));
        assertEquals("INITIALIZED", server.get("status"), server::toString);
        ServerApplication engineServer = engineServerApp.getApplication();
        assertEquals(engineServer.getInstanceId(), server.get("id"));
        LicenceInfo pushed = waitFor(() -> engineServer.getServerSelmevikLicence() == null ? null : engineServer.getServerSelmevikLicence().getLicenceInfo(),
                info -> info != null, 10);
        assertEquals(Edition.ENTERPRISE, pushed.getEdition());
        assertNotNull(engineServer.getServerNuixLicenceSources().get(sourceId));
        assertNotNull(engineServer.getServerExecutionProfiles().get(profileId));

        String engineId = id(calls.post("/v1/scheduler/resources/engines", Map.of("name", "Engine 1", "serverId", server.get("id"),
                "nuixLicenceSourceId", sourceId, "supportedExecutionMode", "AUTOMATE_NUIX", "targetNuixWorkers", 1, "minNuixWorkers", 1)));
        Map<String, Object> standby = waitFor(() -> calls.list("/v1/scheduler/resources/engines").stream().filter(e -> engineId.equals(e.get("id")))
                .findFirst().orElse(Map.of()), e -> "STANDBY".equals(e.get("status")), 120);
        assertEquals("STANDBY", standby.get("status"), standby::toString);
        String poolId = id(calls.post("/v1/scheduler/resources/resourcePools", Map.of("name", "Pool", "type", "LOCAL", "active", true,
                "engineIds", Set.of(engineId))));
        return Map.of("engineId", engineId, "executionProfileId", profileId, "resourcePoolId", poolId);
    }

    private static Stream<ProcessHandle> engineProcesses() {
        return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("-Dkill.signature=k177"));
    }

    /**
     * The engine JVMs are children of this JVM and are ended here. Removing the engine through the
     * scheduler right after its job can take over a minute: the engine's standby and shutdown wait
     * up to 80 s for its session events (Engine.waitForSessionEvents), which the engine server
     * only drains once that call returns.
     */
    @AfterAll
    static void stopEngineProcesses() {
        engineProcesses().forEach(ProcessHandle::destroy);
    }

    private static void runJob(Map<String, String> engine) throws Exception {
        // A processing job: use case, add evidence from a folder, tag items.
        Workflow workflow = new Workflow("End to end");
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.caseLocation = DIR.resolve("case").toString();
        AddEvidenceOperation addEvidence = new AddEvidenceOperation();
        addEvidence.source = DIR.resolve("evidence").toString();
        TagItemsOperation tag = new TagItemsOperation();
        workflow.operations.add(useCase);
        workflow.operations.add(addEvidence);
        workflow.operations.add(tag);
        String libraryId = id(CALLS.post("/v1/scheduler/library", Map.of("name", "Library", "enabled", true)));
        String workflowId = id(CALLS.post("/v1/scheduler/library/workflow", Map.of("libraryId", libraryId, "name", "End to end",
                "enabled", true, "operationsXml", workflow.toXml())));
        String jobId = id(CALLS.post("/v1/scheduler/jobs", Map.of("libraryWorkflowId", workflowId, "matterId", id(CALLS.matter("Matter")),
                "executionProfileId", engine.get("executionProfileId"), "resourcePoolId", engine.get("resourcePoolId"), "name", "Job 1")));

        Supplier<Map<String, Object>> jobDetails = () -> CALLS.get("/v1/scheduler/jobs/" + jobId + "/details");
        Map<String, Object> details = waitFor(jobDetails, EndToEndTest::isFinal, 180);
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) details.get("settings");
        assertEquals("FINISHED", settings.get("executionState"), details::toString);
        assertEquals(engine.get("engineId"), settings.get("engineId"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> operations = (List<Map<String, Object>>) details.get("operations");
        assertEquals(3, operations.size());
        assertTrue(operations.stream().allMatch(o -> "FINISHED".equals(o.get("executionState"))), operations::toString);
        assertEquals(100.0, ((Number) settings.get("percentageComplete")).doubleValue());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> logs = (List<Map<String, Object>>) CALLS.request("/v1/scheduler/jobs/" + jobId + "/executionLog")
                .post(Entity.json("{}"), SchedulerCalls.MAP).get("executionLogs");
        // The engine's execution log reaches the scheduler: the two files and their folders were
        // loaded and tagged.
        assertTrue(logs.stream().anyMatch(l -> String.valueOf(l.get("message")).contains("Tag count: 4")), logs::toString);
    }

    @SuppressWarnings("unchecked")
    private static boolean isFinal(Map<String, Object> details) {
        Object state = ((Map<String, Object>) details.get("settings")).get("executionState");
        return "FINISHED".equals(state) || "ERROR".equals(state) || "CANCELLED".equals(state) || "STOPPED".equals(state);
    }
}
