/*
 * Runs case-level operations end to end. Each test builds a fresh case from small text files with
 * newCase, sets fields on one or more operation objects and hands them to run. run turns them into
 * workflow XML, executes it unattended and polls until it leaves the running states. Assertions
 * then read items back by name, inspect the operations held by the execution's workflow through
 * operation, or parse CSV output with readCsv. The temp folder, the StandInUtilities instance and
 * the caseCount counter are static and shared by every test, so each case and evidence folder gets
 * its own numbered name. The SQL test also starts and stops a PostgreSQL server through exec.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.MetadataAssignMode;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.StandInUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Operations that read and write case metadata, tags and statistics, each run from its workflow XML through WorkflowExecution on a
 * stand-in case made from a few evidence files.
 */
class CaseOperationsTest {

	/**
	 * Static so that setUp and every test build their case, evidence and output paths under one
	 * JUnit temporary folder.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Created once in setUp; it creates every case and, through getBulkAnnotater, tags items and
	 * assigns custodians before a workflow runs.
	 */
	static StandInUtilities utilities;
	/**
	 * Incremented before any path is built, so the first case uses evidence1 and case1, the next
	 * evidence2 and case2, and no two tests share a folder.
	 */
	static int caseCount;

	/** The licence state the Relativity and Brainspace operations check, handed over by the test. */
	static LicenceInfo reviewLicence() {
		LicenceInfo licenceInfo = new LicenceInfo();
		// Only REVIEW_ADVANCED is granted; run puts this licence on every execution context.
		licenceInfo.setModules(Set.of(ModuleType.REVIEW_ADVANCED));
		return licenceInfo;
	}

	@BeforeAll
	static void setUp() {
		// The user folder is kept under tmp; the first argument is a supplier that returns null.
		utilities = new StandInUtilities(() -> null, tmp.resolve("user").toFile());
	}

	/** A case holding one evidence container, made from the given relative paths and contents. */
	static Case newCase(Map<String, String> files, Map<String, String> evidenceMetadata) throws Exception {
		caseCount++;
		Path evidence = tmp.resolve("evidence" + caseCount);
		// Keys may hold subfolders, as in x/a.txt, so the parent folders are created before each
		// file is written under the numbered evidence folder.
		for (Map.Entry<String, String> file : files.entrySet()) {
			Path path = evidence.resolve(file.getKey());
			Files.createDirectories(path.getParent());
			Files.writeString(path, file.getValue());
		}
		// Each case gets its own numbered folder and an empty settings map.
		Case nuixCase = utilities.create(tmp.resolve("case" + caseCount).toFile(), Map.of());
		Processor processor = ((SimpleCase) nuixCase).createProcessor();
		EvidenceContainer container = processor.newEvidenceContainer("Evidence");
		// Only the top-level entries are added, so a subfolder is passed as a whole directory; the
		// threading test expects such an item's path to read Evidence, two, Budget.
		for (File file : evidence.toFile().listFiles()) {
			container.addFile(file);
		}
		// The map is set before save, which is how the data set test puts its Data Set ID key on
		// the container.
		container.setCustomMetadata(evidenceMetadata);
		container.save();
		// Blocks until processing ends, so the items already exist and can be searched when the
		// case is returned.
		processor.processAsync().waitUntilFinished();
		return nuixCase;
	}

	static Item item(Case nuixCase, String name) throws Exception {
		// Takes the first hit of an exact name search; with no hit, next() throws
		// NoSuchElementException, so every name a test asks for must exist in the case.
		return nuixCase.searchUnsorted("name:\"" + name + "\"").iterator().next();
	}

	/**
	 * Saves the workflow as XML, opens it and runs it unattended until it ends. Operations that
	 * take data sets get the given ones, as the engine hands them over.
	 */
	static WorkflowExecution run(Case nuixCase, Parameters sessionParameters, Map<String, DatasetMetadata> datasets, Operation... operations) throws Exception {
		// The operations go into a fresh mutable list in the order given, which is the order they
		// run in.
		Workflow workflow = new Workflow("Test");
		workflow.operations = new ArrayList<>(List.of(operations));
		// With no session parameters an empty Parameters object is passed, never null.
		ExecutionContext executionContext = new ExecutionContext(nuixCase, null, null, utilities, StandInUtilities.VERSION, false,
				sessionParameters == null ? new Parameters() : sessionParameters);
		executionContext.licenceInfo = reviewLicence();
		WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
		// The workflow is loaded from its XML form, so any field a test sets must survive that
		// round trip to affect the run.
		workflowExecution.openWorkflow(workflow.toXml());
		// A dynamic proxy answers every listener call with null and acts only on
		// beforeOperationStart, whose second argument is the operation about to run; a
		// DatasetOperation gets the test's data sets there, or an empty map when none were given.
		workflowExecution.addWorkflowExecutionListener((WorkflowExecutionListener) Proxy.newProxyInstance(
				CaseOperationsTest.class.getClassLoader(), new Class<?>[] {WorkflowExecutionListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("beforeOperationStart") && args[1] instanceof DatasetOperation) {
						((DatasetOperation) args[1]).setDatasetsMetadata(datasets == null ? Map.of() : datasets);
					}
					return null;
				}));
		// The call returns while the workflow runs; the loop below waits for it.
		workflowExecution.runWorkflow(true);
		// Polls every 100 ms for at most 600 rounds, about 60 seconds. NOT_STARTED counts as
		// unfinished because the state may not have changed yet when runWorkflow returns. On
		// timeout the execution is returned as it is, and assertFinished then fails.
		for (int i = 0; i < 600 && (workflowExecution.getExecutionState() == ExecutionState.RUNNING
				|| workflowExecution.getExecutionState() == ExecutionState.NOT_STARTED); i++) {
			Thread.sleep(100);
		}
		return workflowExecution;
	}

	static void assertFinished(WorkflowExecution workflowExecution) {
		// The log is passed as a message supplier, so it is built only when the state is not
		// FINISHED, where it explains the failure.
		assertEquals(ExecutionState.FINISHED, workflowExecution.getExecutionState(), workflowExecution::getExecutionLog);
	}

	static Operation operation(WorkflowExecution workflowExecution, int position) {
		return workflowExecution.getWorkflow().operations.get(position);
	}

	static List<String[]> readCsv(Path csv) throws Exception {
		// Strips a byte-order mark and every double quote before splitting; the -1 limit keeps
		// trailing empty fields, so "a,," gives three fields. Row 0 is the header.
		return Files.readAllLines(csv, StandardCharsets.UTF_8).stream().map(line -> line.replace("\ufeff", "").replace("\"", "").split(",", -1)).collect(Collectors.toList());
	}

	@Test
	void assignCustomMetadataMatchesRowsByGuidAndAppends() throws Exception {
		Case nuixCase = newCase(Map.of("a.txt", "alpha", "b.txt", "beta"), Map.of());
		Item a = item(nuixCase, "a.txt");
		// An existing value that append mode must keep ahead of the value from the CSV.
		a.getCustomMetadata().put("Department", "Finance");
		Path csv = tmp.resolve("metadata.csv");
		// One row matches a.txt by GUID, one names a GUID that no item has, and b.txt has no row
		// at all.
		Files.writeString(csv, "GUID,Department\n" + a.getGuid() + ",Legal\nunknown-guid,HR\n");

		AssignCustomMetadataOperation assign = new AssignCustomMetadataOperation();
		assign.scope = "flag:audited";
		assign.metadataFile = csv.toString();
		assign.appendToPreviousMetadata = true;
		WorkflowExecution execution = run(nuixCase, null, null, assign);

		assertFinished(execution);
		// Append joins the old and the new value with a semicolon: Finance followed by Legal gives
		// Finance;Legal.
		assertEquals("Finance;Legal", item(nuixCase, "a.txt").getCustomMetadata().get("Department"));
		// An item with no matching row is left without the field.
		assertNull(item(nuixCase, "b.txt").getCustomMetadata().get("Department"));
		// The unmatched row is reported.
		assertTrue(operation(execution, 0).getEncounteredWarnings());
	}

	@Test
	void dataSetMetadataAndCustodiansComeFromTheDataSet() throws Exception {
		// The container's Data Set ID value, ds1, is the key under which the data set is handed to
		// the operations below.
		Case nuixCase = newCase(Map.of("a.txt", "alpha", "b.txt", "beta"), Map.of("Data Set ID", "ds1"));
		DatasetMetadata dataset = new DatasetMetadata();
		dataset.setName("Dataset 1");
		dataset.setMetadataFieldNames(List.of("Department", "Custodian"));
		// Only a.txt has a row; its values line up with the field names, so Department is Legal
		// and the second value is its custodian.
		dataset.setFilesMetadata(new HashMap<>(Map.of("a.txt", List.of("Legal", "Jane Doe"))));
		// The data set-wide custodian, expected on items that have no file row, as b.txt shows
		// below.
		dataset.setDatasetCustodian("John Roe");
		dataset.setMetadataAssignMode(MetadataAssignMode.SELF);

		AssignDataSetMetadataOperation assign = new AssignDataSetMetadataOperation();
		assign.scope = "flag:audited";
		// With tags on, each value also becomes a tag made of the prefix, the field and the value
		// joined by pipes: Meta|Department|Legal.
		assign.assignAsTags = true;
		assign.tagPrefix = "Meta";
		DetectAndAssignCustodiansOperation custodians = new DetectAndAssignCustodiansOperation();
		custodians.scope = "flag:audited";
		// PST detection is off, so only the data set metadata can set custodians.
		custodians.automaticDetectionFromPST = false;
		custodians.setCustodiansFromDataSetMetadata = true;
		// Assign runs before custodians, and both get the same data set through the listener.
		WorkflowExecution execution = run(nuixCase, null, Map.of("ds1", dataset), assign, custodians);

		assertFinished(execution);
		Item a = item(nuixCase, "a.txt");
		assertEquals("Legal", a.getCustomMetadata().get("Department"));
		assertTrue(a.getTags().contains("Meta|Department|Legal"));
		// The file's custodian column wins over the data set custodian.
		assertEquals("Jane Doe", a.getCustodian());
		assertEquals("John Roe", item(nuixCase, "b.txt").getCustodian());
	}

	@Test
	void custodiansAreDetectedFromFolderNames() throws Exception {
		// Only the first file sits in a folder shaped like a person's name, so only a.txt is
		// expected to get a custodian.
		Case nuixCase = newCase(Map.of("John Smith/a.txt", "alpha", "misc/b.txt", "beta"), Map.of());
		DetectAndAssignCustodiansOperation custodians = new DetectAndAssignCustodiansOperation();
		custodians.scope = "flag:audited";
		custodians.automaticDetectionFromPST = false;
		custodians.automaticDetectionFromFolderName = true;
		WorkflowExecution execution = run(nuixCase, null, null, custodians);

		assertFinished(execution);
		assertEquals("John Smith", item(nuixCase, "a.txt").getCustodian());
		assertNull(item(nuixCase, "b.txt").getCustodian());
	}

	@Test
	void duplicateFieldsListTheOtherCustodiansOfTheSameContent() throws Exception {
		// a.txt and b.txt share their content, so they are duplicates of each other; c.txt is
		// unique.
		Case nuixCase = newCase(Map.of("x/a.txt", "same", "y/b.txt", "same", "z/c.txt", "other"), Map.of());
		// Each duplicate gets a different custodian, so each can list the other's.
		utilities.getBulkAnnotater().assignCustodian("Ann", Set.of(item(nuixCase, "a.txt")));
		utilities.getBulkAnnotater().assignCustodian("Bob", Set.of(item(nuixCase, "b.txt")));
		nuixCase.newProductionSet("Production", Map.of()).addItems(Set.of(item(nuixCase, "a.txt")), Map.of());

		GenerateDuplicateFieldsOperation fields = new GenerateDuplicateFieldsOperation();
		fields.searchScope = "flag:audited";
		fields.updateItemsScope = "name:*.txt";
		fields.deduplicateBy = DeduplicateBy.INDIVIDUAL;
		fields.originalFieldDocIds = false;
		// CSV output is off here and custom metadata is on, so the field is read from the items;
		// the second operation writes the CSV.
		fields.resultsOutputCsv = false;
		fields.resultsOutputCustomMetadata = true;
		GenerateDuplicateCustodiansFieldOperation custodians = new GenerateDuplicateCustodiansFieldOperation();
		custodians.fieldsInclusiveness = FieldsInclusiveness.ALL;
		custodians.originalFieldDocIds = false;
		custodians.resultsCsvPath = tmp.resolve("custodians.csv").toString();
		WorkflowExecution execution = run(nuixCase, null, null, fields, custodians);

		assertFinished(execution);
		// The expected field name is formatted from the operation's own resource strings rather
		// than written out.
		String fieldName = fields.iu.getFormattedString("GenerateDuplicateFieldsOperation.Field.Alternate",
				fields.iu.getString("GenerateDuplicateFieldsOperation.Field.Custodians"));
		// Each duplicate lists only the other duplicate's custodian, and the unique c.txt gets an
		// empty string rather than no value.
		assertEquals("Bob", item(nuixCase, "a.txt").getCustomMetadata().get(fieldName));
		assertEquals("Ann", item(nuixCase, "b.txt").getCustomMetadata().get(fieldName));
		assertEquals("", item(nuixCase, "c.txt").getCustomMetadata().get(fieldName));
		List<String[]> rows = readCsv(tmp.resolve("custodians.csv"));
		// Row 1, after the header, is a.txt, with both custodians joined by a semicolon and a
		// space.
		assertEquals(item(nuixCase, "a.txt").getGuid(), rows.get(1)[0]);
		assertEquals("Ann; Bob", rows.get(1)[1]);
	}

	@Test
	void domainFieldsAreWrittenPerEmail() throws Exception {
		// One message whose sender and one of two To recipients share a domain; the other
		// recipient has a second domain, and there is no Cc or Bcc.
		Case nuixCase = newCase(Map.of("mail.eml", "From: \"Ann\" <a@example.com>\nTo: b@corp.org, Cy <c@example.com>\nSubject: Hi\n\nHello"), Map.of());
		GenerateDomainFieldsOperation domains = new GenerateDomainFieldsOperation();
		domains.originalFieldDocIds = false;
		domains.fieldRecipientsCount = true;
		domains.resultsCsvPath = tmp.resolve("domains.csv").toString();
		WorkflowExecution execution = run(nuixCase, null, null, domains);

		assertFinished(execution);
		List<String[]> rows = readCsv(tmp.resolve("domains.csv"));
		// A header and one row for the single message.
		assertEquals(2, rows.size());
		// GUID, all, from, to, cc, bcc, recipients count
		assertEquals("corp.org; example.com", rows.get(1)[1]);
		assertEquals("example.com", rows.get(1)[2]);
		// The recipients count is the two To addresses.
		assertEquals("2", rows.get(1)[6]);
	}

	@Test
	void searchAndTagTagsHitsAndWritesTheReport() throws Exception {
		// plan occurs in a.txt and c.txt, budget only in c.txt, and zebra in no file.
		Case nuixCase = newCase(Map.of("a.txt", "the plan is ready", "b.txt", "nothing here", "c.txt", "plan and budget"), Map.of());
		SearchAndTagOperation search = new SearchAndTagOperation();
		// Each search is a pair of tag name and query; hits are tagged under Searches|<name>, as
		// the assertions show.
		search.searches = new ArrayList<>(List.of(new String[] {"Plan", "plan"}, new String[] {"Budget", "budget"}, new String[] {"None", "zebra"}));
		search.identifyExclusiveHits = true;
		search.writeReport = true;
		search.reportLocation = tmp.resolve("search.xlsx").toString();
		WorkflowExecution execution = run(nuixCase, null, null, search);

		assertFinished(execution);
		assertEquals(2, nuixCase.count("tag:\"Searches|Plan\""));
		// Even a search with no hits gets its tag created.
		assertTrue(nuixCase.getAllTags().contains("Searches|None"));
		// a.txt is hit by "plan" only; c.txt by both searches.
		String exclusiveTag = "Searches|" + search.iu.getString("SearchAndTagOperation.Tag.ExclusiveHits") + "|Plan";
		// Set equality means a.txt is the only item with the exclusive tag for Plan.
		assertEquals(Set.of(item(nuixCase, "a.txt")), nuixCase.searchUnsorted("tag:\"" + exclusiveTag + "\""));
		// Only a non-empty report file is checked, not its contents.
		assertTrue(Files.size(tmp.resolve("search.xlsx")) > 0);
	}

	@Test
	void redactTextReplacesMatchesAndTagsTheItems() throws Exception {
		Case nuixCase = newCase(Map.of("a.txt", "card 1234-5678 issued", "b.txt", "no numbers"), Map.of());
		Path definitions = tmp.resolve("redactions.tsv");
		// A tab-separated file with a header row and one regular expression, four digits, a dash
		// and four digits, replaced by ####.
		Files.writeString(definitions, "Expression\tReplacement\n\\d{4}-\\d{4}\t####\n");
		RedactTextOperation redact = new RedactTextOperation();
		redact.redactionDefinitionFile = definitions.toString();
		WorkflowExecution execution = run(nuixCase, null, null, redact);

		assertFinished(execution);
		// Only the match is replaced: card 1234-5678 issued becomes card #### issued.
		assertEquals("card #### issued", item(nuixCase, "a.txt").getTextObject().toString());
		// Set equality: the changed item gets exactly one tag, and b.txt, with no match, gets
		// none.
		assertEquals(Set.of("Redacted Text"), item(nuixCase, "a.txt").getTags());
		assertTrue(item(nuixCase, "b.txt").getTags().isEmpty());
	}

	@Test
	void threadItemsWhoseAttachmentsComeAgainLaterAreImplied() throws Exception {
		// Two folders named Budget: the one under one holds x.txt and y.txt, the one under two
		// holds only an x.txt with the same content.
		Case nuixCase = newCase(Map.of("one/Budget/x.txt", "x", "one/Budget/y.txt", "y", "two/Budget/x.txt", "x"), Map.of());
		AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
		// The cluster run name is how the second operation finds the run the first one built, so
		// both must match.
		cluster.scope = "name:Budget";
		cluster.clusterRunName = "Threads";
		DetectThreadingAttachmentImpliedOperation detect = new DetectThreadingAttachmentImpliedOperation();
		detect.scope = "name:Budget";
		detect.clusterRunName = "Threads";
		WorkflowExecution execution = run(nuixCase, null, null, cluster, detect);

		assertFinished(execution);
		String tag = detect.iu.getString("DetectThreadingAttachmentImpliedOperation.Tag.AttachmentImplied");
		Set<Item> implied = nuixCase.searchUnsorted("tag:\"" + tag + "\"");
		// Exactly one folder is tagged, and its path shows it is the Budget under two, whose only
		// child repeats a child of the folder under one.
		assertEquals(1, implied.size());
		assertEquals(List.of("Evidence", "two", "Budget"), implied.iterator().next().getPathNames());
	}

	@Test
	void scanCaseStatisticsRecordsCountsPerMetric() throws Exception {
		Case nuixCase = newCase(Map.of("a.txt", "alpha", "b.txt", "beta"), Map.of());
		// a.txt gets the Hot tag before the scan, so the TAG metric should count one item.
		utilities.getBulkAnnotater().addTag("Hot", Set.of(item(nuixCase, "a.txt")));
		ScanCaseStatisticsOperation scan = new ScanCaseStatisticsOperation();
		scan.scanHistory = true;
		WorkflowExecution execution = run(nuixCase, null, null, scan);

		assertFinished(execution);
		// Stats are keyed as metric type and value joined by a colon, such as TAG:Hot; the
		// case-wide entry must have an empty value to match CASE:.
		Map<String, Long> counts = new LinkedHashMap<>();
		for (NuixCaseStat stat : operation(execution, 0).getUtilizationRecords().getNuixCaseStats()) {
			counts.put(stat.getMetricType() + ":" + stat.getMetricValue(), stat.getItemsCount());
		}
		assertEquals(1L, counts.get("TAG:Hot"));
		assertEquals(nuixCase.count(""), counts.get("CASE:"));
		// The scan must record exactly one case.
		assertEquals(1, operation(execution, 0).getUtilizationRecords().getNuixCases().size());
		// The evidence load is the one session in the case history.
		assertEquals(1, operation(execution, 0).getUtilizationRecords().getSessions().size());
	}

	@Test
	void brainspaceItemsThatCannotBeSentAreTaggedAsFailed() throws Exception {
		Case nuixCase = newCase(Map.of("a.txt", "alpha"), Map.of());
		BrainspaceUseDatasetOperation useDataset = new BrainspaceUseDatasetOperation();
		useDataset.apiUrl = "http://localhost:1";
		useDataset.apiKey = "test-key";
		useDataset.datasetIdentifier = "Dataset";
		// This step and the retrieve step have softFail set, and the test expects the retrieve
		// step to report a soft error instead of stopping the workflow.
		useDataset.softFail = true;
		BrainspaceLoadItemsOperation load = new BrainspaceLoadItemsOperation();
		load.scope = "flag:audited";
		BrainspaceRetrieveMetadataOperation retrieve = new BrainspaceRetrieveMetadataOperation();
		retrieve.softFail = true;
		Parameters parameters = new Parameters();
		// Passed as session parameters, so run uses them instead of an empty Parameters.
		parameters.put(new StaticParameter("{brainspace_dataset_id}", "7"));
		WorkflowExecution execution = run(nuixCase, parameters, null, useDataset, load, retrieve);

		// Nothing listens on localhost:1, so the batch fails and its items are tagged.
		assertEquals(ExecutionState.FINISHED, operation(execution, 1).executionState);
		// Load is operation 1; it finishes even though its batch fails, and the failure shows as
		// the tag named by its failedItemTagName field.
		assertTrue(item(nuixCase, "a.txt").getTags().contains(load.failedItemTagName));
		assertTrue(operation(execution, 2).getEncounteredSoftError());
	}

	@Test
	void relativityOperationsNeedAConnectionFirst() throws Exception {
		Case nuixCase = newCase(Map.of("a.txt", "alpha"), Map.of());
		RelativityManageUsersOperation users = new RelativityManageUsersOperation();
		// Each settings row is a string array; here each row has one column.
		users.userSettings.add(new String[] {"jane@example.com"});
		RelativityManageGroupUsersOperation groupUsers = new RelativityManageGroupUsersOperation();
		groupUsers.groupIdentifier = "Reviewers";
		groupUsers.userSettings.add(new String[] {"jane@example.com"});
		RelativityManageWorkspaceGroupsOperation workspaceGroups = new RelativityManageWorkspaceGroupsOperation();
		workspaceGroups.groupSettings.add(new String[] {"Reviewers"});
		// No connection operation precedes these three, and that missing prerequisite is what each
		// one must report.
		WorkflowExecution execution = run(nuixCase, null, null, users, groupUsers, workspaceGroups);

		String missing = users.iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing");
		// Positions 0 to 2 are checked, so all three operations must carry the message.
		for (int i = 0; i < 3; i++) {
			assertTrue(operation(execution, i).getErrorMessage().contains(missing));
		}
		// Only the first operation's state is checked; it must not be FINISHED.
		assertFalse(operation(execution, 0).executionState == ExecutionState.FINISHED);
	}

	/**
	 * Starts a private PostgreSQL server (Debian's postgresql package) on a free port for the
	 * duration of the test; the test is skipped when the package is not installed.
	 */
	@Test
	void queryFromSqlWritesRowsToCsvAndCustomMetadata() throws Exception {
		// Looks for initdb first in /usr/local/bin, then in the first entry listed under
		// /usr/lib/postgresql, the versioned layout Debian uses.
		File initdb = new File("/usr/local/bin/initdb");
		File[] installed = new File("/usr/lib/postgresql").listFiles();
		if (!initdb.exists() && installed != null && installed.length > 0) {
			initdb = new File(installed[0], "bin/initdb");
		}
		// Skips the test, rather than failing it, when neither place has initdb.
		Assumptions.assumeTrue(initdb.exists(), "PostgreSQL is not installed");
		Path pgRoot = Files.createTempDirectory("pg");
		// A new temp directory is readable only by its owner on POSIX systems, so it is opened up
		// for the postgres user when the test runs as root.
		Files.setPosixFilePermissions(pgRoot, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path data = pgRoot.resolve("data");
		List<String> asUser = new ArrayList<>();
		// When run as root, the folders are handed to the postgres user and every command is
		// prefixed with runuser so that it runs as that user.
		if ("root".equals(System.getProperty("user.name"))) {
			// PostgreSQL refuses to run as root.
			Files.createDirectories(data);
			Files.setOwner(pgRoot, pgRoot.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
			Files.setOwner(data, pgRoot.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
			asUser.addAll(List.of("runuser", "-u", "postgres", "--"));
		}
		int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Resolving symlinks takes pg_ctl from the same bin folder as the initdb actually found.
		String bin = initdb.getCanonicalFile().getParent();
		// Trust authentication with the postgres superuser allows connecting without a password;
		// --no-sync skips flushing the new cluster to disk.
		exec(asUser, bin + "/initdb", "-D", data.toString(), "-A", "trust", "-U", "postgres", "--no-sync");
		// -w waits until the server accepts connections; -o passes the port, a socket folder
		// inside pgRoot and a listen address limited to localhost.
		exec(asUser, bin + "/pg_ctl", "-D", data.toString(), "-l", pgRoot.resolve("log").toString(), "-w", "-o",
				"-p " + port + " -k " + pgRoot + " -c listen_addresses=localhost", "start");
		// Everything after start runs in this try, so the server is stopped and its folder removed
		// even when an assertion fails.
		try {
			Case nuixCase = newCase(Map.of("a.txt", "alpha", "b.txt", "beta"), Map.of());
			String guid = item(nuixCase, "a.txt").getGuid();
			try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/postgres", "postgres", "");
					Statement statement = connection.createStatement()) {
				statement.execute("create table items (guid text, department text)");
				// One row carries a.txt's GUID and one carries a value no item has.
				statement.execute("insert into items values ('" + guid + "', 'Legal'), ('missing', 'HR')");
			}
			QueryFromSqlOperation query = new QueryFromSqlOperation();
			query.sqlPlatform = SqlPlatform.POSTGRES_SQL;
			query.port = port;
			query.databaseName = "postgres";
			query.username = "postgres";
			// The server trusts local connections; credentials are only sent when both are set.
			query.password = "unused";
			// The column aliases become the CSV header and the field name; descending order puts
			// Legal before HR, so CSV row 1 is the matched item.
			query.sqlQuery = "select guid as \"GUID\", department as \"Department\" from items order by department desc";
			query.resultsOutputCustomMetadata = true;
			query.scope = "flag:audited";
			query.resultsCsvPath = tmp.resolve("sql.csv").toString();
			WorkflowExecution execution = run(nuixCase, null, null, query);

			assertFinished(execution);
			assertEquals("Legal", item(nuixCase, "a.txt").getCustomMetadata().get("Department"));
			assertNull(item(nuixCase, "b.txt").getCustomMetadata().get("Department"));
			List<String[]> rows = readCsv(tmp.resolve("sql.csv"));
			assertEquals(List.of("GUID", "Department"), List.of(rows.get(0)));
			assertEquals(List.of(guid, "Legal"), List.of(rows.get(1)));
			// Header plus both rows: the unmatched row is still written to the CSV although no
			// item got its value.
			assertEquals(3, rows.size());
		} finally {
			// Immediate mode stops the server without waiting for clients to disconnect.
			exec(asUser, bin + "/pg_ctl", "-D", data.toString(), "-m", "immediate", "stop");
			try (Stream<Path> paths = Files.walk(pgRoot)) {
				// Reverse order deletes the entries inside a folder before the folder itself,
				// which must be empty to be deleted.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Runs the prefix followed by the command, with stderr merged into stdout; all output is read
	 * before waitFor, and a non-zero exit fails the test with that output as the message.
	 */
	static void exec(List<String> prefix, String... command) throws Exception {
		List<String> commandLine = new ArrayList<>(prefix);
		commandLine.addAll(List.of(command));
		Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}
}
