/*
 * Tests item set, production set and cluster run operations. Each test builds an OperationRun over
 * a fresh temporary folder holding the named files, runs the operations under test through it, and
 * checks the resulting case in a callback. Two helpers build preset item set and production set
 * operations, and individual tests adjust their fields before running them in sequence.
 */
package com.selmevik.workflow.core.execution.operations;

import static com.selmevik.workflow.core.execution.operations.OperationRun.item;
import static com.selmevik.workflow.core.execution.operations.OperationRun.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nuix.ClusterRun;
import nuix.Item;
import nuix.ProductionSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operations on cluster runs, item sets and production sets, each run in a workflow after useCase and addEvidence. */
class SetOperationsTest {

	/**
	 * A new folder per test, so each test builds its own evidence and case.
	 */
	@TempDir
	Path tmp;

	/**
	 * Every set built here starts in batch "First"; a test wanting another batch renames it
	 * afterwards.
	 */
	static AddToItemSetOperation addToItemSet(String name, String scope) {
		AddToItemSetOperation add = new AddToItemSetOperation();
		add.itemSetName = name;
		add.batchName = "First";
		add.scope = scope;
		return add;
	}

	@Test
	void addItemsToClusterRunCreatesTheRunWithTheScope() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		AddItemsToClusterRunOperation cluster = new AddItemsToClusterRunOperation();
		cluster.clusterRunName = "Threads";
		cluster.scope = "name:a.txt";
		run.run(cluster);
		run.check(nuixCase -> {
			ClusterRun clusterRun = nuixCase.getClusterRuns().get(0);
			assertEquals("Threads", clusterRun.getName());
			// Cluster run items wrap case items, so names are read through getItem.
			assertEquals(Set.of("a.txt"), clusterRun.getItems().stream().map(i -> i.getItem().getName()).collect(Collectors.toSet()));
		});
	}

	@Test
	void addToItemSetKeepsOneOriginalPerMd5() throws Exception {
		// a.txt and b/c.txt share content and so share an MD5. That gives 2 originals (one of the
		// pair plus d.txt) and 1 duplicate, while the batch still holds all 3 items.
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "same", "b/c.txt", "same", "d.txt", "other"));
		run.run(addToItemSet("Review", "name:*.txt"));
		run.check(nuixCase -> {
			assertEquals(2, nuixCase.count("item-set-originals:Review"));
			assertEquals(1, nuixCase.count("item-set-duplicates:Review"));
			assertEquals(3, nuixCase.findItemSetByName("Review").getItems("First").size());
		});
	}

	// The set's stored per-item deduplication decides how keys are made, not the operation's family setting.
	@Test
	void addToAnIndividualMessageIdSetKeepsEachItemOfAFamily() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("other.txt", "other"));
		// A zip archive saved as family.nli beside the other evidence; its two entries hold
		// different bytes, so neither is a content duplicate of the other.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmp.resolve("evidence/family.nli")))) {
			for (String name : List.of("a.txt", "b.txt")) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		// The set is created with per-item message-ID deduplication.
		AddToItemSetOperation create = addToItemSet("Mail", "name:other.txt");
		create.deduplicationMethod = DeduplicationMethod.MESSAGE_ID;
		create.deduplicateBy = DeduplicateBy.INDIVIDUAL;
		// Leaves deduplicateBy at its default, so only the setting stored with the set can keep
		// both family members as originals.
		AddToItemSetOperation add = addToItemSet("Mail", "name:(a.txt OR b.txt)");
		add.batchName = "Second";
		add.deduplicationMethod = DeduplicationMethod.MESSAGE_ID;
		run.run(create, add);
		run.check(nuixCase -> assertEquals(Set.of("a.txt", "b.txt"), names(nuixCase, "item-set-originals:Mail AND name:(a.txt OR b.txt)")));
	}

	@Test
	void removeFromItemSetRemovesTheScope() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		RemoveFromItemSetOperation remove = new RemoveFromItemSetOperation();
		remove.itemSetName = "Review";
		remove.scope = "name:b.txt";
		// The set is first filled with both items, then b.txt is removed by the second operation.
		run.run(addToItemSet("Review", "name:*.txt"), remove);
		run.check(nuixCase -> assertEquals(Set.of("a.txt"), names(nuixCase, "item-set:Review")));
	}

	@Test
	void deleteItemSetDeletesTheNamedSet() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		DeleteItemSetOperation delete = new DeleteItemSetOperation();
		delete.itemSetName = "Review";
		// Both sets get the same scope, so only the name decides which one is deleted.
		run.run(addToItemSet("Review", "flag:audited"), addToItemSet("Keep", "flag:audited"), delete);
		run.check(nuixCase -> {
			assertNull(nuixCase.findItemSetByName("Review"));
			assertNotNull(nuixCase.findItemSetByName("Keep"));
		});
	}

	static AddToProductionSetOperation addToProductionSet(String name, boolean freeze) {
		AddToProductionSetOperation add = new AddToProductionSetOperation();
		add.productionSetName = name;
		add.scope = "name:*.txt";
		add.documentIdPrefix = "ABC";
		// Prefix ABC with 4 digits gives numbers such as ABC0001.
		add.documentIdDigits = 4;
		add.freezeProductionSet = freeze;
		return add;
	}

	static String documentNumber(Item item) {
		// Takes the first production set entry; each item here belongs to one set only.
		return item.getProductionSetItems().iterator().next().getDocumentNumber().toString();
	}

	@Test
	void addToProductionSetNumbersItemsByDate() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("late.txt", "alpha", "early.txt", "beta"));
		// early.txt gets an older modification time, so date order numbers it ABC0001 and late.txt
		// ABC0002.
		Files.setLastModifiedTime(tmp.resolve("evidence/early.txt"), FileTime.from(Instant.parse("2020-01-01T00:00:00Z")));
		run.run(addToProductionSet("Production 1", true));
		run.check(nuixCase -> {
			assertTrue(nuixCase.findProductionSetByName("Production 1").isFrozen());
			assertEquals("ABC0001", documentNumber(item(nuixCase, "early.txt")));
			assertEquals("ABC0002", documentNumber(item(nuixCase, "late.txt")));
		});
	}

	@Test
	void deleteProductionSetDeletesOnlyNamedSetsInTheChosenState() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		DeleteProductionSetOperation delete = new DeleteProductionSetOperation();
		delete.productionSetsToDelete = ToInclude.SPECIFIC;
		delete.productionSetState = ProductionSetState.UNFROZEN;
		// Each name is an array whose first cell is the set name, followed by an empty cell.
		// "Frozen" is named but frozen, so it stays; "Open" is named and unfrozen, so it goes;
		// "Other" is not named, so it stays.
		delete.productionSetNames = new ArrayList<>(List.<Object[]>of(new String[] {"Frozen", ""}, new String[] {"Open", ""}));
		run.run(addToProductionSet("Frozen", true), addToProductionSet("Open", false), addToProductionSet("Other", false), delete);
		run.check(nuixCase -> assertEquals(List.of("Frozen", "Other"),
				nuixCase.getProductionSets().stream().map(ProductionSet::getName).collect(Collectors.toList())));
	}

	// Faults of the core group m1 (mends of AddToProductionSetOperationImplementation).

	@Test
	void addToProductionSetWithFamilyNumberingKeepsThePrefixWhenAddingToTheSet() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		AddToProductionSetOperation first = addToProductionSet("Production", false);
		first.familyNumbering = true;
		first.continuedNumbering = false;
		first.scope = "name:a.txt";
		AddToProductionSetOperation second = addToProductionSet("Production", false);
		second.familyNumbering = true;
		second.continuedNumbering = false;
		second.scope = "name:b.txt";
		// The second batch starts at 2 without continued numbering, so b.txt is expected to get
		// ABC0002, keeping the ABC prefix.
		second.startNumberingAt = 2;
		run.run(first, second);
		run.check(nuixCase -> assertEquals("ABC0002", item(nuixCase, "b.txt").getCustomMetadata().get("Item Number")));
	}
}
