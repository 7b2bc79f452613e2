/*
 * Runs case set-up and loading operations in the order a workflow lists them, mostly through
 * runOnly, so each test chooses whether the case is created or opened and whether evidence is
 * added. Several tests run two or three workflows in turn on the same case folder. Between runs
 * they change files on disk to see what a later run picks up when it reopens, reloads, replaces or
 * rescans. Results are read through check, or by opening a case with the case factory and closing
 * everything that was opened.
 */
package com.selmevik.workflow.core.execution.operations;

import static com.selmevik.workflow.core.execution.operations.OperationRun.item;
import static com.selmevik.workflow.core.execution.operations.OperationRun.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Case;
import nuix.CompoundCase;
import nuix.Item;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operations that open, close, configure and load cases, each run in a workflow as the designer builds it. */
class LoadOperationsTest {

	/**
	 * JUnit supplies a fresh folder to each test; evidence, repositories and cases are written
	 * beneath it.
	 */
	@TempDir
	Path tmp;

	/**
	 * Creates any missing parent folders first, so nested repository trees can be laid out in one
	 * call.
	 */
	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void useCaseCreatesTheCaseThenOpensItWithItsTimeZone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		// Taken before the case exists, so the creation time read later cannot be earlier than
		// this, apart from the one-second leeway below.
		long created = System.currentTimeMillis();
		run.runOnly(run.useCase(Method.CREATE), run.addEvidence());
		// The second workflow opens the case the first one created and sets a time zone the case
		// must keep.
		UseCaseOperation open = run.useCase(Method.OPEN);
		open.timeZoneId = "Europe/Oslo";
		run.runOnly(open, ItemOperationsTest.tag("name:a.txt", "Seen"));

		// An opened case's creation time is read from the case file.
		long creationEpoch = ((UseCaseOperationImplementation) run.operation(0)).getCaseCreationEpoch();
		// Operation 0 of the second run is the open. Its epoch must lie between this test's start,
		// less one second, and now.
		assertTrue(creationEpoch >= created - 1000 && creationEpoch <= System.currentTimeMillis(), String.valueOf(creationEpoch));
		run.check(nuixCase -> {
			assertEquals("Europe/Oslo", nuixCase.getInvestigationTimeZone());
			assertEquals(Set.of("a.txt"), names(nuixCase, "tag:Seen"));
		});
	}

	@Test
	void closeCaseReleasesTheCaseBeforeTheWorkflowEnds() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		List<String> openedAfterClose = new ArrayList<>();
		// This hook is called before each operation. At the placeholder, which comes after
		// CloseCase, it opens the case through check and records either the case name or the
		// exception message.
		run.beforeOperation = operation -> {
			if (operation instanceof PlaceholderOperation) {
				try {
					run.check(nuixCase -> openedAfterClose.add(nuixCase.getName()));
				} catch (Exception e) {
					openedAfterClose.add(e.getMessage());
				}
			}
		};
		run.run(new CloseCaseOperation(), new PlaceholderOperation());

		// A single name recorded means check could open the case after CloseCase ran. A message in
		// its place would mean the open failed.
		assertEquals(List.of("case"), openedAfterClose);
		// Operation 2 is CloseCase, following useCase and addEvidence.
		assertFalse(run.operation(2).getEncounteredWarnings());
	}

	@Test
	void configurationParametersReachLaterOperations() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		ConfigurationOperation configuration = new ConfigurationOperation();
		// A protected value is checked against its regex as entered, not as its starred mask.
		configuration.parameters = new ArrayList<>(List.of(new StaticParameter("{department}", "Legal", "Department", "", ""),
				new StaticParameter("{db_password}", "s3cret", "Password", "", "[a-z0-9]+")));
		// Configuration runs first, so {department} in the tag name is replaced with Legal before
		// tagging.
		run.runOnly(configuration, run.useCase(Method.CREATE), run.addEvidence(), ItemOperationsTest.tag("name:a.txt", "Dept|{department}"));
		// The resolved tag contains a bar, so the query quotes it.
		run.check(nuixCase -> assertEquals(Set.of("a.txt"), names(nuixCase, "tag:\"Dept|Legal\"")));
	}

	@Test
	void addEvidenceLoadsTheFolderAsANamedContainerWithItsMetadata() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "sub/b.txt", "beta"));
		AddEvidenceOperation addEvidence = run.addEvidence();
		addEvidence.evidenceName = "Laptop";
		addEvidence.customMetadata = new ArrayList<>(List.<Object[]>of(new String[] {"Source", "USB"}));
		run.runOnly(run.useCase(Method.CREATE), addEvidence);
		run.check(nuixCase -> {
			// The first root item is the container, and b.txt's path runs through the container
			// name, then sub.
			Item root = nuixCase.getRootItems().get(0);
			assertEquals("Laptop", root.getName());
			assertEquals("USB", root.getEvidenceMetadata().get("Source"));
			assertEquals(List.of("Laptop", "sub", "b.txt"), item(nuixCase, "b.txt").getPathNames());
			assertEquals("alpha", item(nuixCase, "a.txt").getTextObject().toString());
		});
	}

	@Test
	void addEvidenceFromANetworkSourceHandsItsSettingsToTheEngine() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of());
		ConfigurationOperation configuration = new ConfigurationOperation();
		configuration.parameters = new ArrayList<>(List.of(new StaticParameter("{s3_bucket}", "evidence-bucket", "Bucket", "", "")));
		AddEvidenceOperation addEvidence = run.addEvidence();
		// With the S3 scope, no local folder is loaded. The bucket from the {s3_bucket} parameter
		// appears as the bucket property of an item named S3 bucket.
		addEvidence.sourceScope = SourceScope.S3;
		run.runOnly(configuration, run.useCase(Method.CREATE), addEvidence);
		run.check(nuixCase -> assertEquals("evidence-bucket", item(nuixCase, "S3 bucket").getProperties().get("bucket")));
	}

	/**
	 * Builds a repository operation over the given folder with the given custodian mode.
	 */
	static AddEvidenceRepositoryOperation repository(Path folder, CustodianMode custodianMode) {
		AddEvidenceRepositoryOperation repository = new AddEvidenceRepositoryOperation();
		repository.source = folder.toString();
		repository.custodianMode = custodianMode;
		return repository;
	}

	@Test
	void addEvidenceRepositoryLetsARescanLoadEachFolderWithItsCustodian() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of());
		// Each subfolder of repo holds one file and names that file's custodian.
		write(tmp.resolve("repo/Ann/a.txt"), "alpha");
		write(tmp.resolve("repo/Bob/b.txt"), "beta");
		// The repository operation is followed by a rescan in the same workflow, and the files are
		// found in the case afterwards.
		run.runOnly(run.useCase(Method.CREATE), repository(tmp.resolve("repo"), CustodianMode.CUSTODIAN_PER_FILE), new RescanEvidenceRepositoriesOperation());
		run.check(nuixCase -> {
			// The subfolder name appears twice: once as the evidence container and once as the
			// folder inside it.
			assertEquals(List.of("Ann", "Ann", "a.txt"), item(nuixCase, "a.txt").getPathNames());
			assertEquals("Ann", item(nuixCase, "a.txt").getCustodian());
			assertEquals("Bob", item(nuixCase, "b.txt").getCustodian());
		});
	}

	@Test
	void rescanEvidenceRepositoriesLoadsOnlyNewEvidenceAndStopsWhenThereIsNone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of());
		write(tmp.resolve("repo/Ann/a.txt"), "alpha");
		run.runOnly(run.useCase(Method.CREATE), repository(tmp.resolve("repo"), CustodianMode.NO_CUSTODIANS), new RescanEvidenceRepositoriesOperation());
		// A second folder appears between runs, so the second rescan has exactly one new folder to
		// load.
		write(tmp.resolve("repo/Bob/b.txt"), "beta");
		run.runOnly(run.useCase(Method.OPEN), new RescanEvidenceRepositoriesOperation());
		// A third rescan finds nothing new, and this run is expected not to finish.
		run.start(run.useCase(Method.OPEN), new RescanEvidenceRepositoriesOperation());

		// Operation 1 of the last run is the rescan, and it ends in ERROR.
		assertEquals(ExecutionState.ERROR, run.operation(1).executionState);
		// Each file is in the case once, so the second rescan did not load the first folder again.
		run.check(nuixCase -> assertEquals(List.of(1L, 1L), List.of(nuixCase.count("name:a.txt"), nuixCase.count("name:b.txt"))));
	}

	@Test
	void addToCompoundCaseAttachesTheChildCases() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		// The first workflow builds the child case in the case folder.
		run.run();
		UseCaseOperation compound = run.useCase(Method.CREATE);
		// The compound case gets its own folder, apart from the child at tmp/case.
		compound.caseLocation = tmp.resolve("compound").toString();
		compound.caseType = CaseType.COMPOUND;
		AddToCompoundCaseOperation add = new AddToCompoundCaseOperation();
		add.childCaseLocations = new ArrayList<>(List.of(tmp.resolve("case").toString()));
		run.runOnly(compound, add);

		Case nuixCase = run.utilities.getCaseFactory().open(tmp.resolve("compound").toFile());
		List<Case> children = ((CompoundCase) nuixCase).getChildCases();
		// The expected path is made absolute because it is compared with the child's location.
		assertEquals(tmp.resolve("case").toFile().getAbsoluteFile(), children.get(0).getLocation());
		// The child cases are closed as well as the compound case that returned them.
		children.forEach(Case::close);
		nuixCase.close();
	}

	@Test
	void reloadItemsReadsTheSourceDataAgain() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		run.run();
		// Both source files change after loading, but only a.txt is in the reload scope.
		Files.writeString(tmp.resolve("evidence/a.txt"), "alpha decrypted");
		Files.writeString(tmp.resolve("evidence/b.txt"), "beta changed");
		ReloadItemsOperation reload = new ReloadItemsOperation();
		reload.scope = "name:a.txt";
		run.runOnly(run.useCase(Method.OPEN), reload);
		run.check(nuixCase -> {
			// a.txt shows its new text while b.txt keeps the text loaded the first time.
			assertEquals("alpha decrypted", item(nuixCase, "a.txt").getTextObject().toString());
			assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		});
	}

	@Test
	void replaceItemsReplacesItemsNamedByTheirMd5() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		// The replacement is named by the MD5 of a.txt's text plus .txt. b.txt has no such file,
		// so it keeps its text.
		write(tmp.resolve("replacements/" + ItemOperationsTest.md5("alpha") + ".txt"), "alpha redacted");
		ReplaceItemsOperation replace = new ReplaceItemsOperation();
		replace.sourceFolder = tmp.resolve("replacements").toString();
		run.run(replace);
		run.check(nuixCase -> {
			assertEquals("alpha redacted", item(nuixCase, "a.txt").getTextObject().toString());
			assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		});
	}

	@Test
	void populateBinaryStoreKeepsTheBinariesOnceTheSourceIsGone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		PopulateBinaryStoreOperation populate = new PopulateBinaryStoreOperation();
		// Only a.txt's binary is stored.
		populate.scope = "name:a.txt";
		run.run(populate);
		// Deleting both sources afterwards shows which item still has its data.
		Files.delete(tmp.resolve("evidence/a.txt"));
		Files.delete(tmp.resolve("evidence/b.txt"));
		run.check(nuixCase -> {
			assertTrue(item(nuixCase, "a.txt").getBinary().isStored());
			assertEquals("alpha", new String(item(nuixCase, "a.txt").getBinary().getBinaryData().getInputStream().readAllBytes()));
			assertFalse(item(nuixCase, "b.txt").getBinary().isStored());
		});
	}
}
