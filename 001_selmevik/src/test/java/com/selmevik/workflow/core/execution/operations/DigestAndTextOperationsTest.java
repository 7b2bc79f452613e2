/*
 * Runs the digest list operations and two text operations through the inherited run on the same
 * two files, then checks the result on disk or in the reopened case. Digest lists are read back
 * from the case's Stores/User Data/Digest Lists folder as <name>.hash files and compared as sets
 * of MD5Hash, with expected values computed by md5 from the file contents. Several tests put an
 * add step ahead of the operation under test, since a workflow runs its operations in order.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selmevik.workflow.core.utils.digestlist.DigestHelperUtils;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.core.utils.digestlist.DigestOperation;
import com.selmevik.workflow.core.utils.digestlist.MD5Hash;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Case;

import org.junit.jupiter.api.Test;

/**
 * The digest list and text operations, each run in a workflow on a stand-in case.
 */
class DigestAndTextOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * Two files with different content, so each has its own MD5.
	 */
	static final Map<String, String> FILES = Map.of("a.txt", "alpha", "b.txt", "beta");

	static String md5(String text) throws Exception {
		// Signum 1 reads the digest as a positive number; %032x prints lowercase hex padded to 32
		// digits, keeping leading zeros that BigInteger would otherwise drop.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	Set<MD5Hash> digestList(String name) throws Exception {
		// The list name maps to <name>.hash in the case folder's digest list store.
		return DigestHelperUtils.getMd5HashSetFromFile(caseFolder.resolve("Stores/User Data/Digest Lists/" + name + ".hash").toString());
	}

	static AddItemsToDigestListOperation add(String scope, String name) {
		AddItemsToDigestListOperation add = new AddItemsToDigestListOperation();
		add.scope = scope;
		add.digestListName = name;
		// Set so that the first add step also creates the list.
		add.createIfDoesntExist = true;
		return add;
	}

	@Test
	void addItemsToDigestListWritesTheItemsMd5s() throws Exception {
		assertFinished(run(FILES, add("name:*.txt", "Hashes")));
		assertEquals(Set.of(new MD5Hash(md5("alpha")), new MD5Hash(md5("beta"))), digestList("Hashes"));
	}

	@Test
	void removeItemsFromDigestListDropsTheirMd5s() throws Exception {
		RemoveItemsFromDigestListOperation remove = new RemoveItemsFromDigestListOperation();
		remove.scope = "name:a.txt";
		remove.digestListName = "Hashes";
		// The remove step runs after the add in the same workflow, so the list holds both MD5s
		// when a.txt's is dropped.
		assertFinished(run(FILES, add("name:*.txt", "Hashes"), remove));
		assertEquals(Set.of(new MD5Hash(md5("beta"))), digestList("Hashes"));
	}

	@Test
	void manageDigestListsSubtractsOneListFromAnother() throws Exception {
		ManageDigestListsOperation manage = new ManageDigestListsOperation();
		manage.digestListA = "All";
		manage.digestListB = "B";
		manage.digestOperation = DigestOperation.SUBTRACT;
		manage.resultName = "Result";
		// All gets both MD5s and B only beta's; subtracting B from All leaves alpha's alone in
		// Result.
		assertFinished(run(FILES, add("name:*.txt", "All"), add("name:b.txt", "B"), manage));
		assertEquals(Set.of(new MD5Hash(md5("alpha"))), digestList("Result"));
	}

	@Test
	void deleteDigestListRemovesTheFile() throws Exception {
		DeleteDigestListOperation delete = new DeleteDigestListOperation();
		delete.digestListName = "Hashes";
		// The computer location is offered on Windows only.
		delete.digestLocations = new HashSet<>(Set.of(DigestLocation.CASE));
		assertFinished(run(FILES, add("name:*.txt", "Hashes"), delete));
		// Only the copy in the case folder is checked.
		assertFalse(Files.exists(caseFolder.resolve("Stores/User Data/Digest Lists/Hashes.hash")));
	}

	@Test
	void digestListExportWritesOneMd5PerLine() throws Exception {
		DigestListExportOperation export = new DigestListExportOperation();
		export.digestListName = "Hashes";
		export.exportLocation = tmp.resolve("export.txt").toString();
		assertFinished(run(FILES, add("name:a.txt", "Hashes"), export));
		// Lines are lowercased before comparing, so the case of the exported hex digits does not
		// matter.
		assertEquals(List.of(md5("alpha")), Files.readAllLines(tmp.resolve("export.txt")).stream().map(String::toLowerCase).toList());
	}

	@Test
	void digestListImportReadsMd5sFromATextFile() throws Exception {
		// The line that is not a hash is expected to be skipped, leaving the two valid MD5s.
		Path md5s = Files.writeString(tmp.resolve("import.txt"), md5("one") + "\n" + md5("two") + "\nnot-a-hash\n");
		assertEquals(Set.of(new MD5Hash(md5("one")), new MD5Hash(md5("two"))), importDigestList(md5s));
	}

	@Test
	void digestListImportReadsTheMd5ColumnOfATsvFile() throws Exception {
		// The header names the MD5 column; only that column's values end up in the list.
		Path md5s = Files.writeString(tmp.resolve("import.tsv"), "Name\tMD5\none.txt\t" + md5("one") + "\ntwo.txt\t" + md5("two") + "\n");
		assertEquals(Set.of(new MD5Hash(md5("one")), new MD5Hash(md5("two"))), importDigestList(md5s));
	}

	@Test
	void digestListImportOfAnEmptyFileMakesAnEmptyList() throws Exception {
		Path md5s = Files.writeString(tmp.resolve("empty.csv"), "");
		// An empty file must still finish and leave an empty list, not an absent one.
		assertEquals(Set.of(), importDigestList(md5s));
	}

	/** Imports the file into the digest list "Imported", which must finish, and returns the list. */
	private Set<MD5Hash> importDigestList(Path md5s) throws Exception {
		DigestListImportOperation importList = new DigestListImportOperation();
		importList.digestListName = "Imported";
		importList.importFromLocation = md5s.toString();
		assertFinished(run(FILES, importList));
		return digestList("Imported");
	}

	@Test
	void removeTextEmptiesTheTextOfScopedItems() throws Exception {
		RemoveTextOperation remove = new RemoveTextOperation();
		remove.scope = "name:a.txt";
		assertFinished(run(FILES, remove));
		// The case is opened again after the run to read the stored text, and closed at the end of
		// the test.
		Case nuixCase = openCase();
		assertEquals("", item(nuixCase, "a.txt").getTextObject().toString());
		assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		nuixCase.close();
	}

	@Test
	void replaceTextTakesTheTextFileNamedByMd5() throws Exception {
		Path texts = Files.createDirectories(tmp.resolve("texts"));
		// The text file is named by the uppercase MD5 of alpha plus .txt; no file exists for beta,
		// so b.txt keeps its own text.
		Files.writeString(texts.resolve(md5("alpha").toUpperCase() + ".txt"), "replaced text");
		ReplaceTextOperation replace = new ReplaceTextOperation();
		replace.scope = "name:*.txt";
		replace.sourceTextFilesFolder = texts.toString();
		assertFinished(run(FILES, replace));
		Case nuixCase = openCase();
		assertEquals("replaced text", item(nuixCase, "a.txt").getTextObject().toString());
		assertEquals("beta", item(nuixCase, "b.txt").getTextObject().toString());
		nuixCase.close();
	}
}
