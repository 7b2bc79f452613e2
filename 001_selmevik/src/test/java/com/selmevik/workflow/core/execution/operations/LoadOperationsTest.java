package com.selmevik.workflow.core.execution.operations;

import static com.selmevik.workflow.core.execution.operations.OperationRun.item;
import static com.selmevik.workflow.core.execution.operations.OperationRun.useCase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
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

	@TempDir
	Path tmp;

	static void assertFinished(OperationRun run) {
		assertEquals(ExecutionState.FINISHED, run.execution.getExecutionState(), run.execution::getExecutionLog);
	}

	static Set<String> names(Case nuixCase, String query) throws Exception {
		return ItemOperationsTest.names(nuixCase, query);
	}

	@Test
	void useCaseCreatesTheCaseThenOpensItWithItsTimeZone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		run.runOnly(useCase(tmp.resolve("case"), Method.CREATE), OperationRun.addEvidence(tmp.resolve("evidence")));
		assertFinished(run);
		UseCaseOperation open = useCase(tmp.resolve("case"), Method.OPEN);
		open.timeZoneId = "Europe/Oslo";
		run.runOnly(open, ItemOperationsTest.tag("name:a.txt", "Seen"));
		assertFinished(run);

		Case nuixCase = run.openCase();
		assertEquals("Europe/Oslo", nuixCase.getInvestigationTimeZone());
		assertEquals(Set.of("a.txt"), names(nuixCase, "tag:Seen"));
		nuixCase.close();
	}

	@Test
	void closeCaseReleasesTheCaseSoTheWorkflowCanOpenItAgain() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		run.runFinished(new CloseCaseOperation(), useCase(tmp.resolve("case"), Method.OPEN), ItemOperationsTest.tag("name:a.txt", "Seen"));

		assertFalse(run.operation(2).getEncounteredWarnings());
		Case nuixCase = run.openCase();
		assertEquals(Set.of("a.txt"), names(nuixCase, "tag:Seen"));
		nuixCase.close();
	}

	@Test
	void configurationParametersReachLaterOperations() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		ConfigurationOperation configuration = new ConfigurationOperation();
		configuration.parameters = new ArrayList<>(List.of(new StaticParameter("{department}", "Legal", "Department", "", "")));
		run.runOnly(configuration, useCase(tmp.resolve("case"), Method.OPEN_CREATE), OperationRun.addEvidence(tmp.resolve("evidence")),
				ItemOperationsTest.tag("name:a.txt", "Dept|{department}"));
		assertFinished(run);

		Case nuixCase = run.openCase();
		assertEquals(Set.of("a.txt"), names(nuixCase, "tag:\"Dept|Legal\""));
		nuixCase.close();
	}

	@Test
	void addEvidenceLoadsTheFolderAsANamedContainerWithItsMetadata() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "sub/b.txt", "beta"));
		AddEvidenceOperation addEvidence = OperationRun.addEvidence(tmp.resolve("evidence"));
		addEvidence.evidenceName = "Laptop";
		addEvidence.customMetadata = new ArrayList<>(List.<Object[]>of(new String[] {"Source", "USB"}));
		run.runOnly(useCase(tmp.resolve("case"), Method.CREATE), addEvidence);
		assertFinished(run);

		Case nuixCase = run.openCase();
		Item root = nuixCase.getRootItems().get(0);
		assertEquals("Laptop", root.getName());
		assertEquals("USB", root.getEvidenceMetadata().get("Source"));
		assertEquals(List.of("Laptop", "sub", "b.txt"), item(nuixCase, "b.txt").getPathNames());
		assertEquals("alpha", item(nuixCase, "a.txt").getTextObject().toString());
		nuixCase.close();
	}

	static AddEvidenceRepositoryOperation repository(Path folder) {
		AddEvidenceRepositoryOperation repository = new AddEvidenceRepositoryOperation();
		repository.source = folder.toString();
		repository.custodianMode = CustodianMode.NO_CUSTODIANS;
		return repository;
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void addEvidenceRepositoryLetsARescanLoadEachFolder() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of());
		write(tmp.resolve("repo/Ann/a.txt"), "alpha");
		write(tmp.resolve("repo/Bob/b.txt"), "beta");
		run.runOnly(useCase(tmp.resolve("case"), Method.CREATE), repository(tmp.resolve("repo")), new RescanEvidenceRepositoriesOperation());
		assertFinished(run);

		Case nuixCase = run.openCase();
		assertEquals(List.of("Ann", "Ann", "a.txt"), item(nuixCase, "a.txt").getPathNames());
		assertEquals(List.of("Bob", "Bob", "b.txt"), item(nuixCase, "b.txt").getPathNames());
		nuixCase.close();
	}

	@Test
	void rescanEvidenceRepositoriesLoadsOnlyNewEvidenceAndStopsWhenThereIsNone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of());
		write(tmp.resolve("repo/Ann/a.txt"), "alpha");
		run.runOnly(useCase(tmp.resolve("case"), Method.CREATE), repository(tmp.resolve("repo")), new RescanEvidenceRepositoriesOperation());
		assertFinished(run);
		write(tmp.resolve("repo/Bob/b.txt"), "beta");
		run.runOnly(useCase(tmp.resolve("case"), Method.OPEN), new RescanEvidenceRepositoriesOperation());
		assertFinished(run);
		run.runOnly(useCase(tmp.resolve("case"), Method.OPEN), new RescanEvidenceRepositoriesOperation());
		assertEquals(ExecutionState.ERROR, run.operation(1).executionState);

		Case nuixCase = run.openCase();
		assertEquals(1, nuixCase.count("name:a.txt"));
		assertEquals(1, nuixCase.count("name:b.txt"));
		nuixCase.close();
	}

	@Test
	void addToCompoundCaseAttachesTheChildCases() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		run.runFinished();
		UseCaseOperation compound = useCase(tmp.resolve("compound"), Method.CREATE);
		compound.caseType = CaseType.COMPOUND;
		AddToCompoundCaseOperation add = new AddToCompoundCaseOperation();
		add.childCaseLocations = new ArrayList<>(List.of(tmp.resolve("case").toString()));
		run.runOnly(compound, add);
		assertFinished(run);

		Case nuixCase = run.utilities.getCaseFactory().open(tmp.resolve("compound").toFile());
		List<Case> children = ((CompoundCase) nuixCase).getChildCases();
		assertEquals(tmp.resolve("case").toFile().getAbsoluteFile(), children.get(0).getLocation());
		children.forEach(Case::close);
		nuixCase.close();
	}

	@Test
	void reloadItemsReadsTheSourceDataAgain() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		run.runFinished();
		Files.writeString(tmp.resolve("evidence/a.txt"), "alpha decrypted");
		Files.writeString(tmp.resolve("evidence/b.txt"), "beta changed");
		ReloadItemsOperation reload = new ReloadItemsOperation();
		reload.scope = "name:a.txt";
		run.runOnly(useCase(tmp.resolve("case"), Method.OPEN), reload);
		assertFinished(run);

		Case nuixCase = run.openCase();
		assertEquals("alpha decrypted", item(nuixCase, "a.txt").getTextObject().toString());
		assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		nuixCase.close();
	}

	@Test
	void replaceItemsReplacesItemsNamedByTheirMd5() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("alpha".getBytes()));
		write(tmp.resolve("replacements/" + md5 + ".txt"), "alpha redacted");
		ReplaceItemsOperation replace = new ReplaceItemsOperation();
		replace.sourceFolder = tmp.resolve("replacements").toString();
		run.runFinished(replace);

		Case nuixCase = run.openCase();
		assertEquals("alpha redacted", item(nuixCase, "a.txt").getTextObject().toString());
		assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		nuixCase.close();
	}

	@Test
	void populateBinaryStoreKeepsTheBinariesOnceTheSourceIsGone() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		PopulateBinaryStoreOperation populate = new PopulateBinaryStoreOperation();
		populate.scope = "name:a.txt";
		run.runFinished(populate);
		Files.delete(tmp.resolve("evidence/a.txt"));
		Files.delete(tmp.resolve("evidence/b.txt"));

		Case nuixCase = run.openCase();
		assertTrue(item(nuixCase, "a.txt").getBinary().isStored());
		assertEquals("alpha", new String(item(nuixCase, "a.txt").getBinary().getBinaryData().getInputStream().readAllBytes()));
		assertFalse(item(nuixCase, "b.txt").getBinary().isStored());
		nuixCase.close();
	}
}
