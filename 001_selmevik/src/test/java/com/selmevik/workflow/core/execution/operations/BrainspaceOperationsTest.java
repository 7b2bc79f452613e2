/*
 * Runs each Brainspace operation inside a workflow against a local Brainspace server object
 * started once for the class. Each test then checks the server's recorded datasets and the case
 * opened afterwards. All tests share the server, so each one uses its own dataset name to keep its
 * data apart. Static helpers build the operations, and the overridden run supplies the licence.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nuix.Case;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.brainspace.BrainspaceServer;

/**
 * The Brainspace operations, each run in a workflow on a stand-in case against the Brainspace stand-in
 * started in the test.
 */
class BrainspaceOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * Two text files, both matched by the name:*.txt scope that load, propagate and retrieve use.
	 */
	static final Map<String, String> FILES = Map.of("a.txt", "alpha", "b.txt", "beta");
	static BrainspaceServer brainspace;

	@BeforeAll
	static void startBrainspace() throws Exception {
		// The port is read back through getPort in useDataset rather than fixed here, and
		// "test-key" must match the apiKey given there.
		brainspace = new BrainspaceServer(0, tmp.resolve("brainspace"), "test-key");
	}

	@AfterAll
	static void stopBrainspace() {
		brainspace.stop();
	}

	@Override
	WorkflowExecution run(Map<String, String> files, Operation... operations) throws Exception {
		// Every run in this class goes through a licence with the advanced review module, whatever
		// the test.
		return run(licensed(ModuleType.REVIEW_ADVANCED), files, operations);
	}

	/** Uses the named dataset, cloned from the stand-in's first dataset with its groups when missing. */
	static BrainspaceUseDatasetOperation useDataset(String name) {
		BrainspaceUseDatasetOperation use = new BrainspaceUseDatasetOperation();
		use.apiUrl = "http://localhost:" + brainspace.getPort();
		use.apiKey = "test-key";
		use.datasetIdentifier = name;
		// Each test names a dataset that does not exist yet, so this flag is what creates it.
		use.cloneDatasetIfNotExists = true;
		return use;
	}

	static BrainspaceServer.Dataset dataset(String name) {
		// Throws NoSuchElementException, failing the test, when no dataset has that name.
		return brainspace.datasets.values().stream().filter(dataset -> dataset.name.equals(name)).findFirst().orElseThrow();
	}

	static BrainspaceLoadItemsOperation load() {
		BrainspaceLoadItemsOperation load = new BrainspaceLoadItemsOperation();
		load.scope = "name:*.txt";
		return load;
	}

	static BrainspacePropagateTagsOperation propagate() {
		BrainspacePropagateTagsOperation propagate = new BrainspacePropagateTagsOperation();
		propagate.scope = "name:*.txt";
		// The assertions below expect the applied tags "Review|Relevance|Yes" and
		// "Review|Relevance|No" to yield a Brainspace tag "Relevance" with the choices "Yes" and
		// "No".
		propagate.nuixRootTag = "Review|Relevance";
		return propagate;
	}

	@Test
	void useBrainspaceDatasetClonesTheMissingDatasetWithItsGroups() throws Exception {
		assertFinished(run(FILES, useDataset("Matter A")));
		BrainspaceServer.Dataset dataset = dataset("Matter A");
		assertEquals(1, dataset.clonedFrom);
		// The server's first group now lists the new dataset, which shows the clone carried the
		// groups over.
		assertTrue(brainspace.groups.values().iterator().next().datasetIds.contains(dataset.id));
		// A second run finds the dataset and clones no other.
		assertFinished(run(FILES, useDataset("Matter A")));
		// Counting by name, rather than just finding one, shows the second run reused the dataset.
		assertEquals(1, brainspace.datasets.values().stream().filter(d -> d.name.equals("Matter A")).count());
	}

	@Test
	void brainspaceBuildDatasetWaitsForTheBuildToComplete() throws Exception {
		BrainspaceManageBuildOperation build = new BrainspaceManageBuildOperation();
		build.buildDataset = true;
		build.waitForBuildToComplete = true;
		build.waitForBuildToCompleteTimeout = 1;
		assertFinished(run(FILES, useDataset("Matter B"), build));
		assertEquals("COMPLETED", dataset("Matter B").getStatus());
	}

	@Test
	void loadItemsToBrainspaceLoadsTheItemsUnderTheirGuid() throws Exception {
		assertFinished(run(FILES, useDataset("Matter C"), load()));
		Case nuixCase = openCase();
		Map<String, Map<String, Object>> documents = dataset("Matter C").documents;
		// The documents are keyed by item GUID and must be exactly these two, with each "Name"
		// field holding the file name.
		assertEquals(Set.of(item(nuixCase, "a.txt").getGuid(), item(nuixCase, "b.txt").getGuid()), documents.keySet());
		assertEquals("a.txt", documents.get(item(nuixCase, "a.txt").getGuid()).get("Name"));
		nuixCase.close();
	}

	@Test
	void propagateTagsToBrainspaceSetsTheChoiceOfEachTaggedItem() throws Exception {
		assertFinished(run(FILES, useDataset("Matter D"), load(), ItemOperationsTest.tag("name:a.txt", "Review|Relevance|Yes"),
				ItemOperationsTest.tag("name:b.txt", "Review|Relevance|No"), propagate()));
		BrainspaceServer.Dataset dataset = dataset("Matter D");
		BrainspaceServer.Tag tag = dataset.tags.values().iterator().next();
		assertEquals("Relevance", tag.name);
		// Maps each choice value to its id; Collectors.toMap throws IllegalStateException if two
		// choices share a value.
		Map<String, Long> choices = tag.choices.stream().collect(Collectors.toMap(choice -> choice.value, choice -> choice.id));
		Case nuixCase = openCase();
		// Each item must hold exactly the one choice matching its tag.
		assertEquals(Set.of(choices.get("Yes")), dataset.documentChoices.get(item(nuixCase, "a.txt").getGuid()));
		assertEquals(Set.of(choices.get("No")), dataset.documentChoices.get(item(nuixCase, "b.txt").getGuid()));
		nuixCase.close();
	}

	@Test
	void retrieveMetadataFromBrainspaceTagsTheItemsAndSetsTheFields() throws Exception {
		BrainspaceRetrieveMetadataOperation retrieve = new BrainspaceRetrieveMetadataOperation();
		retrieve.scope = "name:*.txt";
		retrieve.retrieveBrainspaceTagsAddPrefixName = "Brainspace|";
		// Each row of brainspaceFields is a String array naming one field; here the only row is
		// "Kind".
		retrieve.brainspaceFields = new ArrayList<>(List.<Object[]>of(new String[] {"Kind"}));
		assertFinished(run(FILES, useDataset("Matter E"), load(), ItemOperationsTest.tag("name:a.txt", "Review|Relevance|Yes"), propagate(),
				retrieve));
		Case nuixCase = openCase();
		// The prefix goes before the Brainspace tag and choice, which gives
		// "Brainspace|Relevance|Yes".
		assertTrue(item(nuixCase, "a.txt").getTags().contains("Brainspace|Relevance|Yes"));
		// b.txt has no tag here but still gets the Kind field, whose value must equal its item
		// type name.
		assertEquals(item(nuixCase, "b.txt").getType().getName(), item(nuixCase, "b.txt").getCustomMetadata().get("Kind"));
		nuixCase.close();
	}
}
