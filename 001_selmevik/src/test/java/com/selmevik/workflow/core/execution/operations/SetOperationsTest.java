package com.selmevik.workflow.core.execution.operations;

import static com.selmevik.workflow.core.execution.operations.OperationRun.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.execution.options.productionset.ProductionSetState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.ClusterRun;
import nuix.Item;
import nuix.ProductionSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operations on cluster runs, item sets and production sets, each run in a workflow after useCase and addEvidence. */
class SetOperationsTest {

	@TempDir
	Path tmp;

	static Set<String> names(Case nuixCase, String query) throws Exception {
		return ItemOperationsTest.names(nuixCase, query);
	}

	static AddToItemSetOperation addToItemSet() {
		AddToItemSetOperation add = new AddToItemSetOperation();
		add.itemSetName = "Review";
		add.batchName = "First";
		return add;
	}

	@Test
	void addItemsToClusterRunCreatesTheRunWithTheScope() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
		cluster.clusterRunName = "Threads";
		cluster.scope = "name:a.txt";
		run.runFinished(cluster);

		Case nuixCase = run.openCase();
		ClusterRun clusterRun = nuixCase.getClusterRuns().get(0);
		assertEquals("Threads", clusterRun.getName());
		assertEquals(Set.of("a.txt"), clusterRun.getItems().stream().map(i -> i.getItem().getName()).collect(Collectors.toSet()));
		nuixCase.close();
	}

	@Test
	void addToItemSetKeepsOneOriginalPerMd5() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "same", "b/c.txt", "same", "d.txt", "other"));
		AddToItemSetOperation add = addToItemSet();
		add.scope = "name:*.txt";
		run.runFinished(add);

		Case nuixCase = run.openCase();
		assertEquals(2, nuixCase.count("item-set-originals:Review"));
		assertEquals(1, nuixCase.count("item-set-duplicates:Review"));
		assertEquals(3, nuixCase.findItemSetByName("Review").getItems("First").size());
		nuixCase.close();
	}

	@Test
	void removeFromItemSetRemovesTheScope() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		AddToItemSetOperation add = addToItemSet();
		add.scope = "name:*.txt";
		RemoveFromItemSetOperation remove = new RemoveFromItemSetOperation();
		remove.itemSetName = "Review";
		remove.scope = "name:b.txt";
		run.runFinished(add, remove);

		Case nuixCase = run.openCase();
		assertEquals(Set.of("a.txt"), names(nuixCase, "item-set:Review"));
		nuixCase.close();
	}

	@Test
	void deleteItemSetDeletesTheNamedSet() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		AddToItemSetOperation keep = addToItemSet();
		keep.itemSetName = "Keep";
		DeleteItemSetOperation delete = new DeleteItemSetOperation();
		delete.itemSetName = "Review";
		run.runFinished(addToItemSet(), keep, delete);

		Case nuixCase = run.openCase();
		assertNull(nuixCase.findItemSetByName("Review"));
		assertNotNull(nuixCase.findItemSetByName("Keep"));
		nuixCase.close();
	}

	static AddToProductionSetOperation addToProductionSet(String name) {
		AddToProductionSetOperation add = new AddToProductionSetOperation();
		add.productionSetName = name;
		add.scope = "name:*.txt";
		add.documentIdPrefix = "ABC";
		add.documentIdDigits = 4;
		return add;
	}

	@Test
	void addToProductionSetNumbersItemsByDate() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("late.txt", "alpha", "early.txt", "beta"));
		Files.setLastModifiedTime(tmp.resolve("evidence/early.txt"), FileTime.from(Instant.parse("2020-01-01T00:00:00Z")));
		AddToProductionSetOperation add = addToProductionSet("Production 1");
		add.freezeProductionSet = true;
		run.runFinished(add);

		Case nuixCase = run.openCase();
		ProductionSet productionSet = nuixCase.findProductionSetByName("Production 1");
		assertTrue(productionSet.isFrozen());
		assertEquals("ABC0001", documentNumber(item(nuixCase, "early.txt")));
		assertEquals("ABC0002", documentNumber(item(nuixCase, "late.txt")));
		nuixCase.close();
	}

	static String documentNumber(Item item) {
		return item.getProductionSetItems().iterator().next().getDocumentNumber().toString();
	}

	@Test
	void deleteProductionSetDeletesOnlyNamedSetsInTheChosenState() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		AddToProductionSetOperation frozen = addToProductionSet("Frozen");
		frozen.freezeProductionSet = true;
		DeleteProductionSetOperation delete = new DeleteProductionSetOperation();
		delete.productionSetsToDelete = ToInclude.SPECIFIC;
		delete.productionSetState = ProductionSetState.UNFROZEN;
		delete.productionSetNames = new ArrayList<>(List.<Object[]>of(new String[] {"Frozen", ""}, new String[] {"Open", ""}));
		run.runFinished(frozen, addToProductionSet("Open"), addToProductionSet("Other"), delete);

		Case nuixCase = run.openCase();
		assertEquals(List.of("Frozen", "Other"), nuixCase.getProductionSets().stream().map(ProductionSet::getName).collect(Collectors.toList()));
		nuixCase.close();
	}
}
