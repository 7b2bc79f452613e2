package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;
import com.selmevik.scheduler.workers.ScheduleWorker;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.client.Entity;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Libraries and workflows, execution profiles, processing jobs, schedules, logs and utilization,
 * over HTTP against the scheduler as it wires itself. No engine runs here.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class JobsAndSchedulesTest {

    private static final SchedulerCalls CALLS = new SchedulerCalls();
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;
    private static final String JOBS = "/v1/scheduler/jobs";

    @BeforeAll
    static void signIn() throws ReflectiveOperationException {
        CALLS.signIn();
    }

    private static String zipEntries(byte[] bytes) throws IOException {
        StringBuilder entries = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.append(entry.getName()).append('\n').append(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return entries.toString();
    }

    @Test
    void librariesAndWorkflowsListUpdateDownloadDelete() throws IOException {
        // The default policy does not grant VIEW_SENSITIVE, which a download needs.
        CALLS.grant("ALL_LIBRARIES", "VIEW", "VIEW_SENSITIVE");
        Map<String, Object> workflow = CALLS.workflow("Tagging");
        String workflowId = id(workflow);
        String libraryId = (String) workflow.get("libraryId");
        assertTrue(CALLS.list("/v1/scheduler/library").stream().anyMatch(library -> libraryId.equals(id(library))));

        CALLS.put("/v1/scheduler/library/" + libraryId, Map.of("description", "Tagging workflows"));
        assertEquals("Tagging workflows", CALLS.get("/v1/scheduler/library/" + libraryId).get("description"));
        String xml = "<workflow><name>Tagging</name><operations><tagItems><tagName>Loaded</tagName></tagItems><tagItems><tagName>Done</tagName></tagItems></operations></workflow>";
        CALLS.put("/v1/scheduler/library/workflow/" + workflowId, Map.of("name", "Tagging v2", "operationsXml", xml));
        List<Map<String, Object>> workflows = CALLS.list("/v1/scheduler/library/" + libraryId + "/workflows");
        assertEquals("Tagging v2", workflows.get(0).get("name"), workflows::toString);
        assertEquals(2, CALLS.list("/v1/scheduler/library/workflow/" + workflowId + "/operations").size());

        String zip = zipEntries(CALLS.download("/v1/scheduler/library/workflow/" + workflowId + "/download"));
        assertTrue(zip.contains("Tagging v2.rfn") && zip.contains("<tagName>Loaded</tagName>") && zip.contains("Tagging v2.html"), zip);

        SchedulerCalls.ok("delete workflow", CALLS.request("/v1/scheduler/library/workflow/" + workflowId).delete());
        assertTrue(CALLS.list("/v1/scheduler/library/" + libraryId + "/workflows").isEmpty());
        SchedulerCalls.ok("delete library", CALLS.request("/v1/scheduler/library/" + libraryId).delete());
        assertTrue(CALLS.list("/v1/scheduler/library").stream().noneMatch(library -> libraryId.equals(id(library))));
    }

    @Test
    void workflowMovedToAnotherLibraryLeavesTheOldOne() {
        Map<String, Object> workflow = CALLS.workflow("Moved");
        String oldLibraryId = (String) workflow.get("libraryId");
        String newLibraryId = id(CALLS.post("/v1/scheduler/library", Map.of("name", "Library Moved To", "enabled", true)));
        CALLS.put("/v1/scheduler/library/workflow/" + id(workflow), Map.of("libraryId", newLibraryId));
        assertTrue(CALLS.list("/v1/scheduler/library/" + oldLibraryId + "/workflows").isEmpty());
        assertEquals(1, CALLS.list("/v1/scheduler/library/" + newLibraryId + "/workflows").size());
        SchedulerCalls.ok("delete old library", CALLS.request("/v1/scheduler/library/" + oldLibraryId).delete());
    }

    @Test
    void executionProfilesWithTheDefaultProfile() {
        List<Map<String, Object>> profiles = CALLS.list("/v1/scheduler/resources/executionProfiles");
        assertEquals(1, profiles.size(), profiles::toString);
        // The default log folder is a Windows path: give one that is absolute here.
        String profileId = id(CALLS.post("/v1/scheduler/resources/executionProfiles", Map.of("name", "Fast", "engineCommandLineParameters", "-Xmx2g",
                "engineLogFolder", System.getProperty("java.io.tmpdir"))));
        CALLS.put("/v1/scheduler/resources/executionProfiles/" + profileId, Map.of("name", "Fast", "description", "More memory"));
        Map<String, Object> profile = CALLS.list("/v1/scheduler/resources/executionProfiles").stream()
                .filter(listed -> profileId.equals(id(listed))).findFirst().orElseThrow();
        assertEquals("More memory", profile.get("description"));
        assertEquals("-Xmx2g", profile.get("engineCommandLineParameters"));
    }

    @Test
    void duplicateFieldsAndPrintedImagesRequireProfilesOfTheirOwnType() throws Exception {
        String xml = "<workflow><name>Images</name><operations><generateDuplicateFields><fieldMetadataProfileName>Fields</fieldMetadataProfileName>"
                + "</generateDuplicateFields><generatePrintedImages><imagingProfile>Print</imagingProfile></generatePrintedImages></operations></workflow>";
        List<ProcessingJobRequiredProfile> required = WorkflowSerializationUtils.getInstance().getProcessingJobRequiredProfiles(xml, Map.of(
                LibraryNuixFileType.OCR_PROFILE, Set.of(), LibraryNuixFileType.METADATA_PROFILE, Set.of("Fields"), LibraryNuixFileType.IMAGING_PROFILE, Set.of("Print")));
        assertEquals(2, required.size());
        assertTrue(required.stream().noneMatch(ProcessingJobRequiredProfile::getMissing), required::toString);
    }

    @Test
    void jobsAreListedInspectedAndReprioritized() {
        Map<String, Object> job = CALLS.submitJob("Inspected", CALLS.defaultProfileId());
        String jobId = id(job);
        assertTrue(CALLS.list(JOBS).stream().anyMatch(queued -> jobId.equals(id(queued))));
        Map<String, Object> details = CALLS.get(JOBS + "/" + jobId + "/details");
        assertEquals("Inspected", ((Map<?, ?>) details.get("settings")).get("name"), details::toString);
        List<Map<String, Object>> operations = SchedulerCalls.ok("operations", CALLS.request(JOBS + "/workflowOperations")
                .post(Entity.json(Map.of("libraryWorkflowId", job.get("libraryWorkflowId"))))).readEntity(SchedulerCalls.LIST);
        assertEquals(1, operations.size(), operations::toString);
        assertEquals("Tag items", operations.get(0).get("name"));

        CALLS.put(JOBS + "/" + jobId + "/settings", Map.of("priority", "HIGHEST"));
        assertEquals("HIGHEST", ((Map<?, ?>) CALLS.get(JOBS + "/" + jobId + "/details").get("settings")).get("priority"));
    }

    @Test
    void queuedJobIsControlledWithoutAnEngineThenLoggedAndArchived() {
        String jobId = id(CALLS.submitJob("Controlled", CALLS.defaultProfileId()));
        // Pause and stop need a running job (an engine); resume is no job command; a queued job is not archived.
        assertTrue(CALLS.command(jobId, "PAUSE").startsWith("500 {\"redirectUrl\":null,\"key\":\"cannotPauseJobItCurrently\""));
        assertTrue(CALLS.command(jobId, "STOP").contains("cannotStopJobItCurrently"));
        assertTrue(CALLS.command(jobId, "RESUME").startsWith("400"));
        assertTrue(CALLS.command(jobId, "ARCHIVE").contains("cannotArchiveJobItCurrently"));
        assertTrue(CALLS.command(jobId, "CANCEL").startsWith("200"));
        Map<String, Object> log = SchedulerCalls.ok("log", CALLS.request(JOBS + "/" + jobId + "/executionLog").post(Entity.json(Map.of())))
                .readEntity(SchedulerCalls.MAP);
        assertTrue(log.toString().contains("ERROR"), log::toString);

        assertTrue(CALLS.command(jobId, "ARCHIVE").startsWith("200"));
        assertTrue(CALLS.list(JOBS).stream().noneMatch(listed -> jobId.equals(id(listed))));
        List<Map<String, Object>> archived = SchedulerCalls.ok("archive", CALLS.request(JOBS + "/filterArchive")
                .post(Entity.json(Map.of("lastStateChangedDateOnOrBefore", System.currentTimeMillis() + 60_000, "maxCount", 100))))
                .readEntity(SchedulerCalls.LIST);
        assertTrue(archived.stream().anyMatch(listed -> jobId.equals(id(listed))), archived::toString);
        assertEquals("true", CALLS.request(JOBS + "/archiveExists").post(Entity.json(Map.of())).readEntity(String.class));
        assertTrue(CALLS.request(JOBS + "/archivedUsers").get(String.class).contains("admin"));

        // An archived job is resubmitted as a new queued job.
        assertTrue(CALLS.command(jobId, "RESUBMIT_JOB").startsWith("200"));
        assertTrue(CALLS.list(JOBS).stream().anyMatch(listed -> "Controlled".equals(listed.get("name")) && !jobId.equals(id(listed))));
    }

    @Test
    void scheduleWorkerQueuesAJobWhenTheScheduleIsDue() throws InterruptedException {
        // Away from the minute's edges, where the worker's own timer ticks.
        while (LocalTime.now().getSecond() < 3 || LocalTime.now().getSecond() > 56) {
            Thread.sleep(500);
        }
        Map<String, Object> workflow = CALLS.workflow("Scheduled");
        Map<String, Object> matter = CALLS.matter("Scheduled matter");
        String scheduleId = id(CALLS.post("/v1/scheduler/schedules", Map.of("name", "Every hour", "enabled", true, "clientId", matter.get("clientId"),
                "matterId", id(matter), "libraryId", workflow.get("libraryId"), "libraryWorkflowId", id(workflow), "executionProfileId", CALLS.defaultProfileId(),
                "priority", "MEDIUM", "scheduleTrigger", Map.of("startDate", System.currentTimeMillis() / 60_000 * 60_000, "frequency", "HOURLY", "recurEvery", 1))));

        APP.<SchedulerApplication>getApplication().getScheduleWorker().run();

        List<Map<String, Object>> runs = CALLS.list("/v1/scheduler/schedules/" + scheduleId + "/runs");
        assertEquals(1, runs.size(), runs::toString);
        assertTrue(CALLS.list(JOBS).stream().anyMatch(job -> scheduleId.equals(job.get("scheduleId")) && id(job).equals(runs.get(0).get("jobId"))));

        // A schedule triggered by a job event queues a job when another job is canceled.
        String triggeredId = id(CALLS.post("/v1/scheduler/schedules", Map.of("name", "After cancel", "enabled", true, "clientId", matter.get("clientId"),
                "matterId", id(matter), "libraryId", workflow.get("libraryId"), "libraryWorkflowId", id(workflow), "executionProfileId", CALLS.defaultProfileId(),
                "eventTrigger", Map.of("jobEvents", List.of("JOB_CANCELED")))));
        assertTrue(CALLS.command(id(CALLS.submitJob("Trigger", CALLS.defaultProfileId())), "CANCEL").startsWith("200"));
        assertTrue(CALLS.list(JOBS).stream().anyMatch(job -> triggeredId.equals(job.get("scheduleId"))));
        assertEquals(1, CALLS.list("/v1/scheduler/schedules/" + triggeredId + "/runs").size());
    }

    @Test
    void everyOtherDayScheduleCountsDaysAcrossAYearEnd() throws ReflectiveOperationException {
        Map<String, Object> workflow = CALLS.workflow("Every other day");
        Map<String, Object> matter = CALLS.matter("Every other day matter");
        // Twelve hours from now, so the worker's own timer never reaches the schedule's minute.
        DateTime start = new DateTime(2024, 12, 30, (LocalTime.now().getHour() + 12) % 24, 0);
        String scheduleId = id(CALLS.post("/v1/scheduler/schedules", Map.of("name", "Every other day", "enabled", true, "clientId", matter.get("clientId"),
                "matterId", id(matter), "libraryId", workflow.get("libraryId"), "libraryWorkflowId", id(workflow), "executionProfileId", CALLS.defaultProfileId(),
                "priority", "MEDIUM", "scheduleTrigger", Map.of("startDate", start.getMillis(), "frequency", "DAILY", "recurEvery", 2))));

        // 1 January 2025 is two days after the start, so the schedule is due.
        Method evaluate = ScheduleWorker.class.getDeclaredMethod("evaluateTimeEvent", DateTime.class);
        evaluate.setAccessible(true);
        evaluate.invoke(APP.<SchedulerApplication>getApplication().getScheduleWorker(), start.plusDays(2));
        assertEquals(1, CALLS.list("/v1/scheduler/schedules/" + scheduleId + "/runs").size());
    }

    @Test
    void systemAndJobLogsDownloadAsZip() throws Exception {
        String jobId = id(CALLS.submitJob("Logged", CALLS.defaultProfileId()));
        assertTrue(CALLS.command(jobId, "PAUSE").contains("cannotPauseJobItCurrently"));
        assertTrue(CALLS.command(jobId, "CANCEL").startsWith("200"));
        String jobLogs = zipEntries(CALLS.download("/v1/scheduler/resources/logs/job?jobId=" + jobId));
        assertTrue(jobLogs.contains("Logged.log") && jobLogs.contains("PROCESSING_JOB_CANCELED"), jobLogs);
        // The scheduler's own log reaches the logs store through a background writer.
        String systemLogs = "";
        for (int i = 0; i < 50 && !systemLogs.contains("cannotPauseJobItCurrently"); i++, Thread.sleep(200)) {
            systemLogs = zipEntries(CALLS.download("/v1/scheduler/resources/logs/system?afterEpoch=0&beforeEpoch=0"));
        }
        assertTrue(systemLogs.startsWith("selmevik-scheduler.") && systemLogs.contains("cannotPauseJobItCurrently"), systemLogs);
    }

    @Test
    void utilizationExportsAndReimports() throws IOException {
        String jobId = id(CALLS.submitJob("Counted", CALLS.defaultProfileId()));
        assertTrue(CALLS.command(jobId, "CANCEL").startsWith("200"));
        String anonymized = zipEntries(CALLS.download("/v1/scheduler/resources/utilization/anonymized"));
        // Named after the organization; without names.
        assertTrue(anonymized.contains(" - tes.json") && !anonymized.contains("Client Matter Counted"), anonymized);
        byte[] full = CALLS.download("/v1/scheduler/resources/utilization/full");
        String fullText = zipEntries(full);
        assertTrue(fullText.contains("Client Matter Counted"), fullText);
        Map<String, Object> imported = CALLS.put("/v1/scheduler/resources/utilization/file", Map.of("contents", Base64.getEncoder().encodeToString(full)));
        // Clients, matters and the rest exist already; jobs and their activities are replaced and counted as new.
        assertTrue(((Number) imported.get("existingRecords")).longValue() >= 6, imported::toString);
    }
}
