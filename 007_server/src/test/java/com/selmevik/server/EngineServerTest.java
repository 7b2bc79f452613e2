package com.selmevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.api.internal.configuration.VersionedModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Type;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.engine.ServerId;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.workflow.ExecutionMode;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The engine server as it starts from its shipped configuration, answering the calls the
 * scheduler's ServerWorker makes.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class EngineServerTest {

	private static final String SECRET = "local-engine-server-secret";
	private static final File STORE = createStore();

	static final DropwizardAppExtension<ServerConfiguration> APP = new DropwizardAppExtension<>(
			ServerApplication.class, "config/engine-server.yml",
			ConfigOverride.config("server.applicationConnectors[0].port", "0"),
			ConfigOverride.config("server.adminConnectors[0].port", "0"),
			ConfigOverride.config("engineServerConfigurationStore.url", "jdbc:sqlite:" + STORE + "/configuration.db"),
			ConfigOverride.config("engineInitLogFolder", STORE + "/logs"));

	private static File createStore() {
		try {
			return Files.createTempDirectory("engine-server").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Invocation.Builder call(String path) {
		String token = HashingUtils.digestAsHex(server().getInstanceId() + SECRET);
		return APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server" + path)
				.request().header("Authorization", "Bearer " + token);
	}

	private static ServerApplication server() {
		return APP.getApplication();
	}

	@Test
	void schedulerHandshakeGivesTheKeyAndTokenOnlyTheSecretMatches() {
		String schedulerId = "0123456789abcdef-scheduler";
		ServerId serverId = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server/config/id")
				.queryParam("schedulerId", schedulerId).request().get(ServerId.class);
		assertEquals(server().getInstanceId(), serverId.getId());
		assertEquals(HashingUtils.digestAsHex(serverId.getNonce() + schedulerId + SECRET), serverId.getKey());

		assertEquals(200, call("/config/ping?serverId=scheduler-1").get().getStatus());
		assertEquals(400, call("/config/ping?serverId=scheduler-2").get().getStatus());
		Response withoutToken = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server/engines")
				.request().header("Authorization", "Bearer wrong").get();
		assertEquals(401, withoutToken.getStatus());
	}

	@Test
	void licencePostedUnderTheSchedulersNameIsKept() {
		SelmevikLicenceModel licence = new SelmevikLicenceModel();
		licence.setLicenceInfo(new LicenceInfo());
		VersionedModel<SelmevikLicenceModel> models = new VersionedModel<>();
		models.setVersion("7");
		models.setModels(Collections.singleton(licence));

		String version = call("/config/rampivaLicence").post(Entity.json(models), String.class);

		assertEquals("7", version);
		assertNotNull(server().getServerSelmevikLicence().getLicenceInfo());
	}

	@Test
	void enginesAreAddedStoredUpdatedAndRemoved() {
		EngineModel engine = new EngineModel();
		engine.setName("Engine A");
		engine.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
		engine.setTargetNuixWorkers(2);
		engine.setMinNuixWorkers(1);
		EngineModel added = call("/engines").post(Entity.json(engine), EngineModel.class);
		assertEquals(server().getInstanceId(), added.getServerId());
		assertEquals(1, server().getEngineServerConfigurationDao().getEngines().size());
		assertEquals(400, call("/engines").post(Entity.json(engine)).getStatus());

		added.setName("Engine B");
		assertEquals(200, call("/engines/" + added.getId()).put(Entity.json(added)).getStatus());
		List<EngineModel> engines = call("/engines").get(new GenericType<List<EngineModel>>() {});
		assertEquals("Engine B", engines.get(0).getName());

		assertEquals(200, call("/engines/" + added.getId()).delete().getStatus());
		assertEquals(0, server().getEngineServerConfigurationDao().getEngines().size());
	}

	@Test
	void logsAreServedUntilDeleted() {
		server().getServerLogsResource().addLogs(Collections.singletonList(
				new LogEventModel("job-1", "INFO", 1000L, "a log line".getBytes(StandardCharsets.UTF_8))));
		List<ServerLogEventsModel> logs = call("/logs").get(new GenericType<List<ServerLogEventsModel>>() {});
		assertEquals("job-1", logs.get(0).getLogs().get(0).getJobId());

		call("/logs/" + logs.get(0).getId()).delete();
		assertTrue(call("/logs").get(new GenericType<List<ServerLogEventsModel>>() {}).isEmpty());
	}

	@Test
	void operationStatsAreServedUntilDeleted() {
		OperationMimeTypeStats stats = new OperationMimeTypeStats();
		stats.setOperationIndex(3);
		server().getOperationMimeTypeStatsResource().addOperationStats(stats);
		Map<String, OperationMimeTypeStats> served = call("/operationStats").get(new GenericType<Map<String, OperationMimeTypeStats>>() {});
		assertEquals(3, served.values().iterator().next().getOperationIndex());

		call("/operationStats/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/operationStats").get(new GenericType<Map<String, OperationMimeTypeStats>>() {}).isEmpty());
	}

	@Test
	void utilizationIsServedUntilDeletedByItsId() {
		OperationUtilizationModel utilization = new OperationUtilizationModel();
		utilization.setUtilizationId("u-1");
		server().getServerUtilizationResource().addUtilization(utilization);
		List<OperationUtilizationModel> served = call("/utilization").get(new GenericType<List<OperationUtilizationModel>>() {});
		assertEquals("u-1", served.get(0).getUtilizationId());

		call("/utilization/u-1").delete();
		assertTrue(call("/utilization").get(new GenericType<List<OperationUtilizationModel>>() {}).isEmpty());
	}

	@Test
	void processingEventsAreServedUntilDeleted() {
		ProcessingJobOperationEvent event = new ProcessingJobOperationEvent();
		event.setJobId("job-1");
		server().getProcessingEventsResource().addProcessingEvent(event);
		Map<String, ProcessingJobOperationEvent> served = call("/processingEvents").get(new GenericType<Map<String, ProcessingJobOperationEvent>>() {});
		assertEquals("job-1", served.values().iterator().next().getJobId());

		call("/processingEvents/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/processingEvents").get(new GenericType<Map<String, ProcessingJobOperationEvent>>() {}).isEmpty());
	}

	@Test
	void workflowDynamicUpdatesAreServedUntilDeleted() {
		WorkflowDynamicUpdate update = new WorkflowDynamicUpdate();
		update.setWorkflowId("workflow-1");
		server().getWorkflowDynamicUpdatesResource().addWorkflowDynamicUpdate(update);
		Map<String, WorkflowDynamicUpdate> served = call("/workflowDynamicUpdate").get(new GenericType<Map<String, WorkflowDynamicUpdate>>() {});
		assertEquals("workflow-1", served.values().iterator().next().getWorkflowId());

		call("/workflowDynamicUpdate/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/workflowDynamicUpdate").get(new GenericType<Map<String, WorkflowDynamicUpdate>>() {}).isEmpty());
	}

	@Test
	void sessionEventsAreServedUntilDeletedByTheirEncodedId() {
		EventInfo event = new EventInfo();
		event.setSessionId("session-1");
		event.setType(Type.SESSION_START);
		event.setDate(1000L);
		server().getSessionResource().addEvent(event);
		List<EventInfo> served = call("/session").get(new GenericType<List<EventInfo>>() {});
		assertEquals("session-1", served.get(0).getSessionId());

		call("/session/" + Base64.getEncoder().encodeToString(served.get(0).getId().getBytes())).delete();
		assertTrue(call("/session").get(new GenericType<List<EventInfo>>() {}).isEmpty());
	}
}
