/*
 * Tests the workflow operations that talk to the RelativityServer started here. Each operation
 * runs in a licensed workflow, and the test reads the result back from the server's artifacts, the
 * case, exported files or execution parameters. Class setup picks a free port, starts the server
 * with USER and PASSWORD and installs the client program, then runs the fixture workflow once.
 * Tests that use "Review" depend on the fixture's two documents and its Loads\First folder. State
 * is shared across tests in static fields: the server, its port, and the context of the latest
 * run, which parameter reads. Most tests go through runRelativity, which puts a REST v1 connect
 * before the given operations. The clone helper puts client, matter and workspace selection ahead
 * of the operations under test.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUserAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.relativity.RelativityServer;

/**
 * The Relativity operations, each run in a workflow against the Relativity stand-in started here, with
 * the RelativityClient.exe replacement installed by stubs/install-programs.sh under its Windows path
 * name in the folder the test JVM's PATH starts with (see the module's pom). A shared fixture clones the workspace "Review" and
 * loads two documents into it with relativityLoadfileUpload.
 */
class RelativityOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * Evidence files for every workflow run in this class. The production scope name:*.txt matches
	 * both.
	 */
	static final Map<String, String> FILES = Map.of("a.txt", "alpha", "b.txt", "beta");
	/**
	 * The account the server is created with. connect sends it, and createUser names the template
	 * user by it.
	 */
	static final String USER = "relativity.admin@example.com", PASSWORD = "Secret1!";
	static RelativityServer relativity;
	static int port;
	/**
	 * Replaced by each runLicensed, so parameter reads the values of the most recent run.
	 */
	static ExecutionContext context;

	@BeforeAll
	static void startRelativity() throws Exception {
		// A free port chosen by the system, released before the server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The server keeps its data under tmp/relativity and accepts USER with PASSWORD.
		relativity = new RelativityServer(tmp.resolve("relativity"), USER, PASSWORD);
		relativity.start(port);
		String bin = Paths.get("target", "standin-bin").toAbsolutePath().toString();
		// The relative script path needs the module folder as working folder. Both folder
		// arguments are target/standin-bin, so the client copy under its Windows path name goes
		// into the folder on PATH instead of the working folder.
		Process install = new ProcessBuilder("sh", "../stubs/install-programs.sh", System.getProperty("java.class.path"), bin, bin).inheritIO().start();
		assertEquals(0, install.waitFor());

		// The fixture: a clone of the template with a folder path, and two documents loaded with their natives.
		Path load = Files.createDirectories(tmp.resolve("load/NATIVE"));
		Files.writeString(load.resolve("one.txt"), "first native");
		Files.writeString(load.resolve("two.txt"), "second native");
		// A header row DOCID, NATIVE, then two rows whose native paths are relative to the load
		// folder and use backslashes.
		Files.writeString(tmp.resolve("load/loadfile.dat"), dat("DOCID", "NATIVE") + dat("CASE0000001", "NATIVE\\one.txt") + dat("CASE0000002", "NATIVE\\two.txt"));
		RelativityLoadfileUploadOperation upload = new RelativityLoadfileUploadOperation();
		upload.loadfileLocation = tmp.resolve("load").toString();
		// clone returns client, matter, workspace, then the upload, so index 2 is the workspace
		// operation.
		Operation[] review = clone("Review", upload);
		((RelativitySetWorkspaceOperation) review[2]).folderPath = "Loads\\First";
		// An instance is needed because runRelativity is not static. The fixture must finish,
		// because runLicensed asserts it.
		new RelativityOperationsTest().runRelativity(review);
	}

	@AfterAll
	static void stopRelativity() {
		relativity.stop();
	}

	static String dat(String... values) {
		// Wraps each value in U+00FE, joins the values with U+0014 and ends the row with CRLF. For
		// example, dat("DOCID", "NATIVE") gives þDOCIDþ, then U+0014, then þNATIVEþ, then CRLF.
		return List.of(values).stream().map(v -> "\u00fe" + v + "\u00fe").collect(Collectors.joining("\u0014")) + "\r\n";
	}

	static ConfigureRelativityConnectionOperation connect(RelativityRestVersion version) {
		ConfigureRelativityConnectionOperation connect = new ConfigureRelativityConnectionOperation();
		// The hostname field carries the port as well, since the server listens on a port the
		// system chose.
		connect.hostname = "127.0.0.1:" + port;
		connect.endpointType = EndpointType.HTTP;
		connect.username = USER;
		connect.password = PASSWORD;
		connect.relativityRestVersion = version;
		return connect;
	}

	static RelativitySetWorkspaceOperation workspace(String name) {
		RelativitySetWorkspaceOperation workspace = new RelativitySetWorkspaceOperation();
		workspace.workspaceIdentifier = name;
		return workspace;
	}

	/** Runs connect (REST v1), the operations given, with a licence that has REVIEW_ADVANCED. */
	WorkflowExecution runRelativity(Operation... operations) throws Exception {
		// connect comes first, so every given operation runs after the connection is configured.
		List<Operation> all = new ArrayList<>(List.of(connect(RelativityRestVersion.REST_V1)));
		all.addAll(List.of(operations));
		return runLicensed(all.toArray(new Operation[0]));
	}

	WorkflowExecution runLicensed(Operation... operations) throws Exception {
		// A new context for each run, licensed for REVIEW_ADVANCED. The run must finish, or the
		// test fails here.
		context = licensed(ModuleType.REVIEW_ADVANCED);
		WorkflowExecution execution = run(context, FILES, operations);
		assertFinished(execution);
		return execution;
	}

	static String parameter(String name) throws Exception {
		Parameter parameter = context.getExecutionCustomParameters().get(name);
		// A custom parameter wins over a built-in one of the same name. A name found in neither
		// gives null, and getValue then throws NullPointerException.
		return (parameter != null ? parameter : context.getExecutionBuiltInParameters().get(name)).getValue();
	}

	/** An artifact of the instance (not of a workspace). */
	static RelativityServer.Artifact find(int type, String name) {
		// A parent of -1 selects instance-level artifacts, the same parent workspaceId uses to
		// find workspaces.
		return relativity.find(type, -1, name);
	}
	/** Client and matter "Relativity Template", the workspace name cloned from the template, then the operations. */
	static Operation[] clone(String name, Operation... then) {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		RelativitySetMatterOperation matter = new RelativitySetMatterOperation();
		matter.matterIdentifier = "Relativity Template";
		RelativitySetWorkspaceOperation workspace = workspace(name);
		// Each test passes a name of its own, so each clone starts as a new workspace made from
		// New Case Template.
		workspace.cloneIfNotExists = true;
		workspace.clonedWorkspaceName = name;
		workspace.workspaceTemplate = "New Case Template";
		List<Operation> all = new ArrayList<>(List.of(client, matter, workspace));
		all.addAll(List.of(then));
		return all.toArray(new Operation[0]);
	}

	static long workspaceId(String name) {
		// When no workspace has the name, find gives null and reading .id throws
		// NullPointerException.
		return relativity.find(RelativityServer.WORKSPACE, -1, name).id;
	}

	static List<String> documents(String workspace) {
		// Sorted by name, so tests can compare against a fixed list whatever order the server
		// returns.
		return relativity.all(RelativityServer.DOCUMENT, workspaceId(workspace)).stream().map(d -> d.name).sorted().collect(Collectors.toList());
	}

	static RelativityServer.Artifact document(String workspace, String controlNumber) {
		return relativity.find(RelativityServer.DOCUMENT, workspaceId(workspace), controlNumber);
	}

	static AddToProductionSetOperation production() {
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		// Matches a.txt and b.txt from FILES. Later operations in the same run select this set or
		// export it.
		production.scope = "name:*.txt";
		production.productionSetName = "Production";
		return production;
	}

	@Test
	void configureRelativityConnectionReachesTheServerOverRsapi() throws Exception {
		// Uses RSAPI instead of REST v1, so this test calls runLicensed directly rather than
		// runRelativity.
		runLicensed(connect(RelativityRestVersion.RSAPI), workspace("New Case Template"));
		// Latest matches the Versions\Latest folder in the installed path of the client program.
		assertEquals("Latest", parameter("{wfn_relativity_client_version}"));
		assertEquals(String.valueOf(workspaceId("New Case Template")), parameter("{relativity_workspace_id}"));
	}

	@Test
	void setRelativityWorkspaceClonesTheTemplateAndMakesTheFolderPath() throws Exception {
		// The fixture cloned "Review" with the folder path Loads\First.
		long review = workspaceId("Review");
		assertNotNull(relativity.find(RelativityServer.FIELD, review, "Control Number"));
		RelativityServer.Artifact first = relativity.find(RelativityServer.FOLDER, review, "First");
		// Finds the folder whose id is First's parent and expects it to be Loads, the upper level
		// of the nested path. Attribute values come back as Number, hence the longValue calls.
		assertEquals("Loads", relativity.all(RelativityServer.FOLDER, review).stream().filter(f -> f.id == ((Number) first.get("parent")).longValue())
				.findFirst().orElseThrow().name);
	}

	@Test
	void relativitySetClientCreatesAMissingClient() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Acme";
		client.clientNumber = "A-1";
		client.createClientIfNotExists = true;
		// REST_SERVER_2021 tests a different connection version from the REST v1 that
		// runRelativity uses.
		runLicensed(connect(RelativityRestVersion.REST_SERVER_2021), client);
		RelativityServer.Artifact acme = find(RelativityServer.CLIENT, "Acme");
		assertEquals("A-1", acme.get("Number"));
		// The operation publishes the client's artifact id as {relativity_client_id}.
		assertEquals(String.valueOf(acme.id), parameter("{relativity_client_id}"));
	}

	@Test
	void relativitySetMatterCreatesAMatterOfTheClient() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		RelativitySetMatterOperation matter = new RelativitySetMatterOperation();
		matter.matterIdentifier = "Acme Matter";
		matter.matterNumber = "M-7";
		matter.createMatterIfNotExists = true;
		runRelativity(client, matter);
		RelativityServer.Artifact created = find(RelativityServer.MATTER, "Acme Matter");
		// The new matter's Client attribute holds the id of the client selected earlier in the
		// same run.
		assertEquals(find(RelativityServer.CLIENT, "Relativity Template").id, ((Number) created.get("Client")).longValue());
		assertEquals("M-7", created.get("Number"));
	}

	@Test
	void relativityLoadfileUploadLoadsTheDocumentsWithTheirNatives() throws Exception {
		// The fixture uploaded two documents into Loads\First of "Review".
		assertEquals(List.of("CASE0000001", "CASE0000002"), documents("Review"));
		RelativityServer.Artifact one = document("Review", "CASE0000001");
		assertEquals("first native", Files.readString(Paths.get((String) one.get("File"))));
		assertEquals(relativity.find(RelativityServer.FOLDER, workspaceId("Review"), "First").id, ((Number) one.get("Folder")).longValue());
	}

	@Test
	void listRelativityDocumentsTagsTheItemsInTheWorkspace() throws Exception {
		ListRelativityDocumentsOperation list = new ListRelativityDocumentsOperation();
		list.exportLocation = tmp.resolve("listed.txt").toString();
		list.tagMatches = true;
		// Runs in Review, whose two fixture documents give the two control numbers expected in the
		// export.
		runRelativity(production(), workspace("Review"), list);
		assertEquals(List.of("CASE0000001", "CASE0000002"), Files.readAllLines(tmp.resolve("listed.txt")));
		nuix.Case nuixCase = openCase();
		// Both case items, a.txt and b.txt, must carry the tag.
		assertEquals(2, nuixCase.count("tag:\"Items in Relativity\""));
		nuixCase.close();
	}

	// A workspace of 1001 documents, one past a full page of 1000, is listed to its last document.
	@Test
	void listRelativityDocumentsListsTheDocumentPastAFullPage() throws Exception {
		// One header row, then 1001 rows numbered MANY0000001 to MANY0001001 by the %07d format.
		StringBuilder loadfile = new StringBuilder(dat("DOCID"));
		for (int i = 1; i <= 1001; i++) {
			loadfile.append(dat(String.format("MANY%07d", i)));
		}
		Path load = Files.createDirectories(tmp.resolve("many"));
		Files.writeString(load.resolve("loadfile.dat"), loadfile);
		RelativityLoadfileUploadOperation upload = new RelativityLoadfileUploadOperation();
		upload.loadfileLocation = load.toString();
		ListRelativityDocumentsOperation list = new ListRelativityDocumentsOperation();
		list.exportLocation = tmp.resolve("many-listed.txt").toString();
		// Clone, load and listing share one run, so the listing sees exactly the 1001 documents of
		// the new workspace.
		runRelativity(clone("Many", upload, list));
		List<String> listed = Files.readAllLines(tmp.resolve("many-listed.txt"));
		assertEquals(1001, listed.size());
		// MANY0001001 is the only number that a single page of 1000 would leave out.
		assertTrue(listed.stream().anyMatch(id -> id.contains("MANY0001001")));
	}

	@Test
	void relativityCreateFoldersMakesTheListedFolders() throws Exception {
		// A header and two paths that share Custodians, so the test expects one parent folder with
		// two children.
		Files.writeString(tmp.resolve("folders.csv"), "Folder Path\r\nCustodians\\Smith\r\nCustodians\\Jones\r\n");
		RelativityCreateFoldersOperation folders = new RelativityCreateFoldersOperation();
		folders.folderListingLocation = tmp.resolve("folders.csv").toString();
		runRelativity(clone("Foldered", folders));
		long workspace = workspaceId("Foldered");
		RelativityServer.Artifact custodians = relativity.find(RelativityServer.FOLDER, workspace, "Custodians");
		// Children are found by their parent attribute and matched against the single Custodians
		// folder.
		assertEquals(Set.of("Smith", "Jones"), relativity.all(RelativityServer.FOLDER, workspace).stream()
				.filter(f -> ((Number) f.get("parent")).longValue() == custodians.id).map(f -> f.name).collect(Collectors.toSet()));
	}

	@Test
	void relativityPropertyQuerySetsParametersFromWorkspaceProperties() throws Exception {
		RelativityPropertyQueryOperation query = new RelativityPropertyQueryOperation();
		// Each pair is a parameter name, then the workspace property whose value it receives.
		query.parametersToProperties = new ArrayList<>(List.<Object[]>of(new Object[] {"{review_status}", "Status"}, new Object[] {"{review_matter}", "Matter"}));
		runRelativity(workspace("Review"), query);
		assertEquals("Active", parameter("{review_status}"));
		// Review's matter is the template matter that clone selected in the fixture.
		assertEquals("Relativity Template", parameter("{review_matter}"));
	}

	static RelativityAddScriptOperation addScript() {
		RelativityAddScriptOperation add = new RelativityAddScriptOperation();
		add.scriptIdentifier = "Document Count";
		return add;
	}

	@Test
	void relativityAddScriptAddsTheLibraryScriptToTheWorkspace() throws Exception {
		runRelativity(clone("Scripted", addScript()));
		assertNotNull(relativity.find(RelativityServer.SCRIPT, workspaceId("Scripted"), "Document Count"));
	}

	@Test
	void relativityRunScriptRunsItAndExportsTheResult() throws Exception {
		RelativityRunScriptOperation run = new RelativityRunScriptOperation();
		run.scriptIdentifier = "Document Count";
		run.parameterValues = new ArrayList<>(List.<Object[]>of(new Object[] {"Field", "Extracted Text"}));
		run.exportPath = tmp.resolve("script/result.csv").toString();
		runRelativity(clone("Counted", addScript(), run));
		// The new clone holds no documents, so the count is 0. Extracted Text comes from the Field
		// parameter value.
		assertEquals("Workspace,Field,Documents\r\nCounted,Extracted Text,0\r\n", Files.readString(tmp.resolve("script/result.csv")));
		// Not in a workspace: the library script runs at the instance, over the documents of every workspace.
		RelativityRunScriptOperation instance = new RelativityRunScriptOperation();
		instance.scriptIdentifier = "Document Count";
		instance.runScriptInWorkspace = false;
		instance.exportPath = tmp.resolve("script/instance.csv").toString();
		runLicensed(connect(RelativityRestVersion.REST_SERVER_2021), instance);
		// Counted from the server at this point, since the fixture and earlier tests may have
		// added documents to any workspace.
		long documents = relativity.all(RelativityServer.WORKSPACE, -1).stream().mapToLong(w -> relativity.all(RelativityServer.DOCUMENT, w.id).size()).sum();
		// With no parameter values, the Field column is empty.
		assertEquals("Workspace,Field,Documents\r\nInstance,," + documents + "\r\n", Files.readString(tmp.resolve("script/instance.csv")));
		// The identifier field, Control Number, holds each loaded document's control number: in a workspace and at the instance.
		run.parameterValues = new ArrayList<>(List.<Object[]>of(new Object[] {"Field", "Control Number"}));
		// Review has no script from the fixture, so it is added here. run keeps its export path,
		// so result.csv is overwritten.
		runRelativity(workspace("Review"), addScript(), run);
		assertEquals("Workspace,Field,Documents\r\nReview,Control Number," + documents("Review").size() + "\r\n", Files.readString(tmp.resolve("script/result.csv")));
		// Uses the same list, so the instance run gets Field set to Control Number.
		instance.parameterValues = run.parameterValues;
		runLicensed(connect(RelativityRestVersion.REST_SERVER_2021), instance);
		assertEquals("Workspace,Field,Documents\r\nInstance,Control Number," + documents + "\r\n", Files.readString(tmp.resolve("script/instance.csv")));
	}

	@Test
	void relativityDeleteScriptRemovesTheWorkspaceScript() throws Exception {
		RelativityDeleteScriptOperation delete = new RelativityDeleteScriptOperation();
		delete.scriptIdentifier = "Document Count";
		runRelativity(clone("Unscripted", addScript(), delete));
		// find gives null once the script is gone. Add and delete run in one workflow on a new
		// clone.
		assertEquals(null, relativity.find(RelativityServer.SCRIPT, workspaceId("Unscripted"), "Document Count"));
	}

	@Test
	void relativityCreateGroupCreatesTheGroupsOfTheClient() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		RelativityCreateGroupOperation group = new RelativityCreateGroupOperation();
		// One row per group, holding the name, a second value, and the notes checked below.
		group.groupSettings = new ArrayList<>(List.<Object[]>of(new Object[] {"Reviewers", "review", "first pass"}));
		runRelativity(client, group);
		RelativityServer.Artifact reviewers = find(RelativityServer.GROUP, "Reviewers");
		// The group belongs to the client selected earlier in the same run.
		assertEquals(find(RelativityServer.CLIENT, "Relativity Template").id, ((Number) reviewers.get("Client")).longValue());
		assertEquals("first pass", reviewers.get("Notes"));
	}

	@Test
	void relativityManageWorkspaceGroupsGivesTheGroupAccess() throws Exception {
		RelativityManageWorkspaceGroupsOperation groups = new RelativityManageWorkspaceGroupsOperation();
		groups.groupAction = RelativityGroupAction.ADD;
		groups.groupIdentifierType = RelativityIdentifierType.NAME;
		groups.groupSettings = new ArrayList<>(List.<Object[]>of(new Object[] {"System Administrators"}));
		runRelativity(clone("Shared", groups));
		// The workspace's groups attribute is a list of group ids, and exactly one id is expected.
		assertEquals(List.of(find(RelativityServer.GROUP, "System Administrators").id),
				relativity.find(RelativityServer.WORKSPACE, -1, "Shared").get("groups"));
	}

	@Test
	void relativityManageDtSearchBuildsTheIndexToTheEnd() throws Exception {
		RelativityDtSearchOperation dtSearch = new RelativityDtSearchOperation();
		dtSearch.searchProviderIdentifier = "All Documents dtSearch";
		dtSearch.searchProviderIdentifierType = RelativityIdentifierType.NAME;
		dtSearch.relativityDtSearchAction = RelativityDtSearchIndexAction.FULL;
		// With waitForCompletion the run ends only after the build, so the count read below is
		// final.
		dtSearch.waitForCompletion = true;
		runRelativity(workspace("Review"), dtSearch);
		// 2 is the number of documents the fixture loaded into Review.
		assertEquals(2L, relativity.find(RelativityServer.DTSEARCH, workspaceId("Review"), "All Documents dtSearch").get("indexed"));
	}

	static RelativityCreateUsersOperation createUser(String email, String first, String last) {
		RelativityCreateUsersOperation users = new RelativityCreateUsersOperation();
		users.userIdentifierType = RelativityIdentifierType.EMAIL;
		// USER is the existing user the new ones are modelled on, identified by email.
		users.userIdentifier = USER;
		// One row per user: email, first name, last name, then two empty values.
		users.userSettings = new ArrayList<>(List.<Object[]>of(new Object[] {email, first, last, "", ""}));
		return users;
	}

	static RelativityServer.Artifact user(String email) {
		// Scans every instance user by EmailAddress and gives null when none matches.
		return relativity.all(RelativityServer.USER, -1).stream().filter(u -> email.equals(u.get("EmailAddress"))).findFirst().orElse(null);
	}

	@Test
	void relativityCreateUsersCreatesUsersLikeTheTemplateUser() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		runRelativity(client, createUser("jane.doe@example.com", "Jane", "Doe"));
		RelativityServer.Artifact jane = user("jane.doe@example.com");
		// The user name is built as last name, comma, first name.
		assertEquals("Doe, Jane", jane.name);
		assertEquals("Internal", jane.get("Type"));
	}

	@Test
	void relativityManageUsersDisablesTheUser() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		RelativityManageUsersOperation manage = new RelativityManageUsersOperation();
		manage.userAction = RelativityUserAction.DISABLE;
		manage.userIdentifierType = RelativityIdentifierType.EMAIL;
		manage.userSettings = new ArrayList<>(List.<Object[]>of(new Object[] {"max.roe@example.com"}));
		runRelativity(client, createUser("max.roe@example.com", "Max", "Roe"), manage);
		// The user is created and disabled in one run, so the create operation must come before
		// manage.
		assertFalse((Boolean) user("max.roe@example.com").get("RelativityAccess"));
	}

	@Test
	void relativityManageGroupUsersAddsTheUsers() throws Exception {
		RelativitySetClientOperation client = new RelativitySetClientOperation();
		client.clientIdentifier = "Relativity Template";
		RelativityManageGroupUsersOperation manage = new RelativityManageGroupUsersOperation();
		manage.groupIdentifier = "System Administrators";
		manage.groupIdentifierType = RelativityIdentifierType.NAME;
		manage.userIdentifierType = RelativityIdentifierType.EMAIL;
		manage.groupUserAction = RelativityGroupAction.ADD;
		manage.userSettings = new ArrayList<>(List.<Object[]>of(new Object[] {"ann.poe@example.com"}));
		runRelativity(client, createUser("ann.poe@example.com", "Ann", "Poe"), manage);
		// members holds user ids, so the new user's id is looked up by email first.
		assertTrue(((List<?>) find(RelativityServer.GROUP, "System Administrators").get("members")).contains(user("ann.poe@example.com").id));
	}

	@Test
	void relativityMetadataOverlayOverlaysTheProfileFields() throws Exception {
		// Maps DOCID in the load file to Control Number as the identifier, and Name to File Name.
		Files.writeString(tmp.resolve("overlay-mapping.json"), "{\"fieldList\":[{\"identifier\":true,\"loadfileColumn\":\"DOCID\",\"workspaceColumn\":\"Control Number\"},"
				+ "{\"identifier\":false,\"loadfileColumn\":\"Name\",\"workspaceColumn\":\"File Name\"}]}");
		RelativityMetadataOverlayOperation overlay = new RelativityMetadataOverlayOperation();
		// has-production-set:1 selects the items that production() put into a set earlier in the
		// same run.
		overlay.scope = "has-production-set:1";
		overlay.metadataProfile = "Default";
		overlay.exportLocation = tmp.resolve("overlay").toString();
		overlay.relativityMappingLocation = tmp.resolve("overlay-mapping.json").toString();
		runRelativity(production(), workspace("Review"), overlay);
		// Compared as sets, because which control number gets which file name is not fixed here.
		assertEquals(Set.of("a.txt", "b.txt"), Set.of(document("Review", "CASE0000001").get("File Name"), document("Review", "CASE0000002").get("File Name")));
	}

	@Test
	void relativityMetadataOverlayWarnsWhenTheClientFails() throws Exception {
		RelativityMetadataOverlayOperation overlay = new RelativityMetadataOverlayOperation();
		overlay.scope = "has-production-set:1";
		overlay.metadataProfile = "Default";
		overlay.exportLocation = tmp.resolve("overlay-unmapped").toString();
		overlay.relativityMappingLocation = mappingWithoutIdentifier();
		WorkflowExecution execution = runRelativity(production(), workspace("Review"), overlay);
		// Index 5 is the overlay: after the two leading operations of run come connect, production
		// and workspace, then the overlay.
		assertTrue(execution.getWorkflow().operations.get(5).getEncounteredWarnings(), execution::getExecutionLog);
	}

	@Test
	void relativityCsvOverlayOverlaysTheCsvColumns() throws Exception {
		Files.writeString(tmp.resolve("custodians.csv"), "Control Number,Custodian\r\nCASE0000002,Smith\r\n");
		RelativityCsvOverlayOperation overlay = new RelativityCsvOverlayOperation();
		overlay.overlayLocation = tmp.resolve("custodians.csv").toString();
		runRelativity(workspace("Review"), overlay);
		assertEquals("Smith", document("Review", "CASE0000002").get("Custodian"));
	}

	/** A mapping without the identifier field: the client stops with an exit code and prints no line the overlays read. */
	static String mappingWithoutIdentifier() throws Exception {
		// writeString returns the path it wrote, so the location of the new file comes back
		// directly.
		return Files.writeString(tmp.resolve("custodian-mapping.json"),
				"{\"fieldList\":[{\"identifier\":false,\"loadfileColumn\":\"Custodian\",\"workspaceColumn\":\"Custodian\"}]}").toString();
	}

	@Test
	void relativityCsvOverlayWarnsWhenTheClientFails() throws Exception {
		Files.writeString(tmp.resolve("custodians-unmapped.csv"), "Control Number,Custodian\r\nCASE0000001,Jones\r\n");
		RelativityCsvOverlayOperation overlay = new RelativityCsvOverlayOperation();
		overlay.overlayLocation = tmp.resolve("custodians-unmapped.csv").toString();
		overlay.relativityMappingLocation = mappingWithoutIdentifier();
		WorkflowExecution execution = runRelativity(workspace("Review"), overlay);
		// Index 4 is the overlay: after the two leading operations come connect and workspace,
		// then the overlay.
		assertTrue(execution.getWorkflow().operations.get(4).getEncounteredWarnings(), execution::getExecutionLog);
	}

	@Test
	void relativityImagesOverlayPutsThePagesOnTheDocuments() throws Exception {
		Path images = Files.createDirectories(tmp.resolve("images/IMAGES"));
		Files.writeString(images.resolve("CASE0000001_0001.tif"), "page 1");
		Files.writeString(images.resolve("CASE0000001_0002.tif"), "page 2");
		// Both rows are pages of CASE0000001. The Y and the 2 in the first row mark the start of
		// the document and its page count.
		Files.writeString(tmp.resolve("images/loadfile.opt"), "CASE0000001_0001,VOL1,IMAGES\\CASE0000001_0001.tif,Y,,,2\r\n"
				+ "CASE0000001_0002,VOL1,IMAGES\\CASE0000001_0002.tif,,,,\r\n");
		RelativityImagesOverlayOperation overlay = new RelativityImagesOverlayOperation();
		overlay.loadfileLocation = tmp.resolve("images").toString();
		// identityField takes the field's artifact id as text, not the field's name.
		overlay.identityField = String.valueOf(relativity.find(RelativityServer.FIELD, workspaceId("Review"), "Control Number").id);
		runRelativity(workspace("Review"), overlay);
		assertEquals(2, ((List<?>) document("Review", "CASE0000001").get("Images")).size());
	}

	@Test
	void legalExportUploadsTheProductionToRelativity() throws Exception {
		LegalExportOperation export = new LegalExportOperation();
		export.legalExportType = com.selmevik.workflow.core.execution.options.export.LegalExportType.RELATIVITY;
		export.exportFolder = tmp.resolve("legal").toString();
		// A new clone, so the only documents in it are the ones the export uploads.
		runRelativity(clone("Produced", production(), export));
		assertEquals(List.of("CASE0000001", "CASE0000002"), documents("Produced"));
		// A File attribute on the document shows that its native went with it.
		assertNotNull(document("Produced", "CASE0000001").get("File"));
	}
}
