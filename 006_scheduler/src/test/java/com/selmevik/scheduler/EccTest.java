package com.selmevik.scheduler;

import static com.selmevik.scheduler.SchedulerCalls.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.ecc.EccServer;

/**
 * ECC profiles, collection targets, collections and their commands (issue 22), over HTTP against
 * the scheduler as it wires itself, with the ECC stand-in started in-process on a free port.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class EccTest {

    private static final SchedulerCalls CALLS = new SchedulerCalls();
    static final DropwizardAppExtension<SchedulerConfiguration> APP = CALLS.app;
    private static final String COLLECTIONS = "/v1/scheduler/collections";

    private static EccServer ecc;
    private static Path source;
    private static String profileId;
    private static String configurationId;
    private static String computerId;
    private static String clientId;
    private static String matterId;
    private static String repositoryId;

    @BeforeAll
    static void startEccAndAddProfile() throws Exception {
        CALLS.signIn();
        CALLS.grant("COLLECTIONS", "VIEW", "VIEW_SENSITIVE", "MODIFY", "CREATE", "MANAGE");
        CALLS.grant("ALL_COLLECTION_TEMPLATES", "VIEW", "MODIFY", "CREATE");
        Path data = Files.createTempDirectory("ecc-standin");
        source = Files.createDirectories(data.resolve("PC-1/Documents"));
        Files.writeString(source.resolve("memo.txt"), "Quarterly memo");
        Files.writeString(Files.createDirectories(source.resolve("Mail")).resolve("note.txt"), "A note");
        ecc = new EccServer(0, data, "ecc", "secret");
        String admin = "http://localhost:" + ecc.getPort() + "/standin/";
        configurationId = String.valueOf(APP.client().target(admin + "configurations").request()
                .post(Entity.json(Map.of("name", "Documents", "source", "PC-1/Documents"))).readEntity(SchedulerCalls.MAP).get("id"));
        computerId = String.valueOf(APP.client().target(admin + "computers").request()
                .post(Entity.json(Map.of("name", "PC-1"))).readEntity(SchedulerCalls.MAP).get("id"));
        profileId = id(CALLS.post("/v1/scheduler/resources/eccProfiles", profile("ECC local", "secret")));
        Map<String, Object> matter = CALLS.matter("ECC matter");
        matterId = id(matter);
        clientId = (String) matter.get("clientId");
        repositoryId = id(CALLS.post("/v1/scheduler/resources/dataRepository", Map.of("name", "ECC repository", "type", "MANAGED",
                "path", Files.createTempDirectory("ecc-repository").toString())));
    }

    @AfterAll
    static void stopEcc() {
        ecc.stop();
    }

    private static Map<String, Object> profile(String name, String password) {
        return Map.of("name", name, "serverUrl", "http://localhost:" + ecc.getPort(), "username", "ecc", "password", password, "syncWithAd", false);
    }

    private static Map<String, Object> collect(String name) {
        return CALLS.post(COLLECTIONS + "/ecc", Map.of("name", name, "profileId", profileId, "configurationId", configurationId,
                "computerIds", List.of(computerId), "clientId", clientId, "matterId", matterId, "dataRepositoryId", repositoryId, "logStrategy", "INCLUDE",
                "eccCollectionTargetType", "COMPUTERS", "eccCollectionStrategy", "CONFIGURATION_PREDEFINED"));
    }

    private static Map<String, Object> await(String path, Predicate<Map<String, Object>> done) throws InterruptedException {
        Map<String, Object> object = CALLS.get(path);
        for (int i = 0; i < 150 && !done.test(object); i++) {
            Thread.sleep(200);
            object = CALLS.get(path);
        }
        assertTrue(done.test(object), object::toString);
        return object;
    }

    private static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void storedAndDraftProfilesAreTested() {
        assertTrue(CALLS.put("/v1/scheduler/resources/eccProfiles/" + profileId + "/test", Map.of()).toString().contains("eccProfileOk"));
        assertTrue(CALLS.post("/v1/scheduler/resources/eccProfiles/test", profile("Draft", "secret")).toString().contains("eccProfileOk"));
        Response wrongPassword = CALLS.request("/v1/scheduler/resources/eccProfiles/test").post(Entity.json(profile("Draft", "wrong")));
        assertEquals(400, wrongPassword.getStatus());
    }

    @Test
    void targetsAreListedAndExported() throws Exception {
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> "Documents".equals(configurations.get(configurationId)));
        List<Map<String, Object>> computers = CALLS.list(COLLECTIONS + "/ecc/" + profileId + "/computers");
        assertEquals("PC-1", computers.get(0).get("name"), computers::toString);
        String csv = new String(CALLS.download(COLLECTIONS + "/ecc/" + profileId + "/computer/csv"), StandardCharsets.UTF_8);
        assertTrue(csv.contains("\"PC-1\""), csv);
    }

    @Test
    void collectionRunsToItsEndWithItsFilesInADatasetAndIsArchived() throws Exception {
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> configurations.containsKey(configurationId));
        String collectionId = id(collect("Documents of PC-1"));
        Map<String, Object> collection = await(COLLECTIONS + "/" + collectionId, c -> "FINISHED".equals(c.get("status")));
        String datasetId = (String) ((List<Map<String, Object>>) collection.get("computers")).get(0).get("datasetId");
        String files = CALLS.list("/v1/scheduler/resources/dataset/" + datasetId + "/files?showNested=true").toString();
        assertTrue(files.contains("memo.txt") && files.contains("note.txt"), files);
        Map<String, String> logs = unzip(CALLS.download(COLLECTIONS + "/" + collectionId + "/logs?collectionId=" + collectionId));
        assertTrue(logs.toString().contains("Moved evidence into dataset"), logs::toString);

        CALLS.post(COLLECTIONS + "/" + collectionId + "/verifyCommand", Map.of("command", "ARCHIVE_ALL"));
        CALLS.post(COLLECTIONS + "/" + collectionId + "/command", Map.of("command", "ARCHIVE_ALL"));
        assertEquals("ARCHIVED", CALLS.get("/v1/scheduler/resources/dataset/" + datasetId).get("state"));
    }

    @Test
    void stopCancelsARunningCollection() throws Exception {
        await(COLLECTIONS + "/ecc/" + profileId + "/configurations", configurations -> configurations.containsKey(configurationId));
        String collectionId = id(collect("Stopped"));
        await(COLLECTIONS + "/" + collectionId, c -> "RUNNING".equals(c.get("status")));
        Map<String, Object> stopped = CALLS.post(COLLECTIONS + "/" + collectionId + "/command", Map.of("command", "STOP"));
        assertEquals("CANCELLED", stopped.get("status"));
        assertEquals("CANCELLED", CALLS.get(COLLECTIONS + "/" + collectionId).get("status"));
    }
}
