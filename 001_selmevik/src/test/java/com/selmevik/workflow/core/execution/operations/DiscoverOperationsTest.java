/*
 * Runs UseDiscoverCaseOperation and PromoteToDiscoverOperation against a DiscoverServer started
 * once for the class, with the overridden run granting REVIEW_ADVANCED to every workflow. The
 * promote test also starts s3proxy as a child process and points the AWS SDK's us-east-1 S3
 * endpoint at it, so uploads land in a local folder that the test then compares with the case's
 * files. stopServers always stops the Discover server, but removes the endpoint override and the
 * certificate-check property only when s3proxy was started.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.regions.RegionUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.discover.DiscoverServer;

/**
 * useDiscoverCase and promoteToDiscover, each run in a workflow on a stand-in case against the Discover
 * stand-in started in the test; promoteToDiscover uploads to an s3proxy server started as a child process.
 */
class DiscoverOperationsTest extends WorkflowOperationsTestBase {

	static final Map<String, String> FILES = Map.of("a.txt", "alpha", "b.txt", "beta");
	/**
	 * Shared by all tests; its cases, importJobs and rpfJobs maps are read directly after a run.
	 */
	static DiscoverServer discover;
	/**
	 * Stays null unless a test calls startS3proxy, which is how stopServers knows whether to clean
	 * up.
	 */
	static Process s3proxy;
	static Path endpointsOverride;

	@BeforeAll
	static void startDiscover() throws Exception {
		// Port 0 lets the server choose its port, read back through getPort; the token and the
		// keys are the ones the tests and s3proxy use.
		discover = new DiscoverServer(0, tmp.resolve("discover"), "test-token", "test-access-key", "test-secret-key");
	}

	@AfterAll
	static void stopServers() throws Exception {
		discover.stop();
		if (s3proxy != null) {
			s3proxy.destroy();
			// Deleting the override and reloading the SDK's region data restores the packaged
			// endpoints for the rest of the JVM.
			Files.delete(endpointsOverride);
			RegionUtils.initialize();
			System.clearProperty("com.amazonaws.sdk.disableCertChecking");
		}
	}

	/**
	 * Starts s3proxy (stubs/s3proxy, its jars copied by .ci/run) on a free port over TLS with the Discover
	 * stand-in's keys, and points the AWS SDK's us-east-1 S3 endpoint at it with an endpoints override on
	 * the class path, as the README says; skipped when s3proxy's jars are absent.
	 */
	static Path startS3proxy() throws Exception {
		// The jars are looked up next to the working directory, under its parent folder.
		Path lib = Path.of("").toAbsolutePath().getParent().resolve("stubs/s3proxy/target/lib");
		Assumptions.assumeTrue(Files.isDirectory(lib), "s3proxy is not installed (see .ci/run)");
		Path dir = Files.createDirectories(tmp.resolve("s3"));
		Path blobs = Files.createDirectories(dir.resolve("blobs/discover"));
		int port;
		// Binds port 0 to get a free port, then releases it for s3proxy.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/";
		new ProcessBuilder(java + "keytool", "-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-keystore", dir.resolve("keystore.jks").toString(), "-storepass", "password", "-keypass", "password")
				.inheritIO().start().waitFor();
		// s3proxy accepts the same access key and secret the Discover server was built with, and
		// stores blobs as files under the blobs folder, so a bucket named discover maps to
		// blobs/discover.
		Files.writeString(dir.resolve("s3proxy.properties"), String.join("\n",
				"s3proxy.secure-endpoint=https://127.0.0.1:" + port,
				"s3proxy.keystore-path=" + dir.resolve("keystore.jks"),
				"s3proxy.keystore-password=password",
				"s3proxy.authorization=aws-v2-or-v4",
				"s3proxy.identity=test-access-key",
				"s3proxy.credential=test-secret-key",
				// the session token the SDK sends with the keys Discover hands out
				"s3proxy.ignore-unknown-headers=true",
				"jclouds.provider=filesystem",
				"jclouds.filesystem.basedir=" + blobs.getParent()));
		// The wildcard puts every jar in lib on the class path; all output goes to s3proxy.log.
		s3proxy = new ProcessBuilder(java + "java", "-cp", lib + File.separator + "*", "org.gaul.s3proxy.Main", "--properties",
				dir.resolve("s3proxy.properties").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
		// Tries to connect every 100 ms, up to 300 times or about 30 seconds, and stops at the
		// first connection that succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		ObjectMapper mapper = new ObjectMapper();
		// Copies the SDK's packaged endpoints, changes only the us-east-1 S3 hostname to the local
		// port, and writes the result to the override path under the test classes root, which
		// RegionUtils.initialize then reloads.
		ObjectNode endpoints = (ObjectNode) mapper.readTree(RegionUtils.class.getResource("/com/amazonaws/partitions/endpoints.json"));
		((ObjectNode) endpoints.get("partitions").get(0).get("services").get("s3").get("endpoints").get("us-east-1")).put("hostname", "127.0.0.1:" + port);
		endpointsOverride = Path.of(DiscoverOperationsTest.class.getResource("/").toURI()).resolve("com/amazonaws/partitions/override/endpoints.json");
		Files.createDirectories(endpointsOverride.getParent());
		mapper.writeValue(endpointsOverride.toFile(), endpoints);
		RegionUtils.initialize();
		// The self-signed certificate would fail verification, so the SDK's certificate check
		// stays off until stopServers clears the property.
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		return blobs;
	}

	@Override
	WorkflowExecution run(Map<String, String> files, Operation... operations) throws Exception {
		// Every workflow in this class runs with a REVIEW_ADVANCED licence.
		return run(licensed(ModuleType.REVIEW_ADVANCED), files, operations);
	}

	static UseDiscoverCaseOperation useCase(String name) {
		UseDiscoverCaseOperation use = new UseDiscoverCaseOperation();
		use.connectApiUrl = "http://localhost:" + discover.getPort() + "/api/query";
		use.apiToken = "test-token";
		use.caseIdentifier = name;
		return use;
	}

	static DiscoverServer.Case discoverCase(String name) {
		// Finds a case by name; orElseThrow throws NoSuchElementException when none matches.
		return discover.cases.values().stream().filter(c -> c.name.equals(name)).findFirst().orElseThrow();
	}

	@Test
	void useDiscoverCaseClonesTheCaseWaitsForItAndAssignsTheUser() throws Exception {
		UseDiscoverCaseOperation use = useCase("Matter A");
		use.cloneCaseIfNotExists = true;
		use.clonedCaseName = "Matter A";
		use.clonedCaseOrgIdentifier = "Default";
		use.waitForCaseToBeActive = true;
		use.waitForCaseToBeActiveTimeout = 1;
		use.assignUserToCase = true;
		use.assignUserToGroup = true;
		assertFinished(run(FILES, use));
		DiscoverServer.Case matter = discoverCase("Matter A");
		// The clone's source must be the server's Template Case.
		assertEquals(discoverCase("Template Case").id, matter.clonedFrom);
		// The current user's entry must hold Administrator and then the id of the case's first
		// group, in that order.
		assertEquals(List.of("Administrator", matter.groups.get(0).id), matter.users.get(discover.meId));
	}

	@Test
	void promoteToDiscoverUploadsTheFilesAndImportsTheDocumentsIntoTheCase() throws Exception {
		Path bucket = startS3proxy();
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "name:*.txt";
		production.productionSetName = "Production";
		PromoteToDiscoverOperation promote = new PromoteToDiscoverOperation();
		promote.waitForDiscoverJobToFinish = true;
		UseDiscoverCaseOperation use = useCase("Template Case");
		use.caseIdentifierType = DiscoverIdentifierType.NAME;
		// Order matters: use selects the case, production fills the production set, and promote
		// uploads it.
		assertFinished(run(FILES, use, production, promote));
		DiscoverServer.Case template = discoverCase("Template Case");
		assertEquals(2, template.documents.size());
		// Only the first import job is read, so a single import is expected.
		DiscoverServer.ImportJob job = discover.importJobs.values().iterator().next();
		assertEquals("Succeeded", discover.rpfJobs.get(job.rpfJobId).getStatus());
		Set<String> uploaded = new HashSet<>();
		try (Stream<Path> files = Files.walk(bucket)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				// Each uploaded file must sit under a folder named after the case id and then the
				// job's rdx id.
				assertTrue(bucket.relativize(file).startsWith("case" + template.id + "/job" + job.rdxJobId), file::toString);
				uploaded.add(Files.readString(file));
			}
		}
		// The contents are compared as a set, so upload order and file names do not matter.
		assertEquals(Set.of("alpha", "beta"), uploaded);
	}
}
