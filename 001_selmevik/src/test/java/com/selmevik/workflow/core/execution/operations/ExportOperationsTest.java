/*
 * Runs each export or report operation in a workflow over the two files in FILES, then reads back
 * what it wrote under tmp. Text and load files are read as strings or lines, a subset case is
 * opened through the case factory, and report workbooks are read through sheet. Each test sets an
 * operation's public fields and passes it to run, and assertFinished checks the result. The last
 * test instead expects the ERROR state.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuix.Case;
import nuix.StandInUtilities;
import nuix.Utilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/**
 * The export and report operations, each run in a workflow on a stand-in case; their files are
 * read back.
 */
class ExportOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * a.txt holds two words in 11 bytes and b.txt one word in 4 bytes. The size rows therefore sum
	 * to 15 bytes, and the word list is alpha, beta and words.
	 */
	static final Map<String, String> FILES = Map.of("a.txt", "alpha words", "b.txt", "beta");

	@Test
	void legalExportWritesTheProductionSetWithALoadFile() throws Exception {
		// The operations run in the order given, so the production set is filled before the legal
		// export reads from it.
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "name:*.txt";
		production.productionSetName = "Production";
		LegalExportOperation export = new LegalExportOperation();
		export.exportFolder = tmp.resolve("legal").toString();
		assertFinished(run(FILES, production, export));
		String loadFile = Files.readString(tmp.resolve("legal/loadfile.dat"));
		// String.split drops a trailing empty piece, so a final CRLF adds no fourth element. Three
		// pieces means a header row plus one row per file.
		assertEquals(3, loadFile.split("\r\n").length, loadFile);
		// Checks that the first document number, CASE0000001, is followed by a next field that
		// begins a NATIVE/ path.
		assertTrue(loadFile.contains("\u00feCASE0000001\u00fe\u0014\u00feNATIVE/"), loadFile);
	}

	@Test
	void exportItemsCopiesTheItemsUnderTheirNames() throws Exception {
		ExportItemsOperation export = new ExportItemsOperation();
		export.scope = "name:*.txt";
		export.exportFolder = tmp.resolve("items").toString();
		assertFinished(run(FILES, export));
		// Each item lands in an Items subfolder of exportFolder under its own name, with its text
		// unchanged.
		assertEquals("alpha words", Files.readString(tmp.resolve("items/Items/a.txt")));
		assertEquals("beta", Files.readString(tmp.resolve("items/Items/b.txt")));
	}

	@Test
	void metadataExportWritesARowPerItem() throws Exception {
		MetadataExportOperation export = new MetadataExportOperation();
		export.exportLocation = tmp.resolve("metadata.csv").toString();
		assertFinished(run(FILES, export));
		List<String> rows = Files.readAllLines(tmp.resolve("metadata.csv"));
		// The first line is the header, with the quoted Name and GUID columns side by side.
		assertTrue(rows.get(0).contains("\"Name\",\"GUID\""), rows.get(0));
		assertEquals(List.of("\"a.txt\"", "\"b.txt\""), rows.subList(1, 3).stream().map(row -> row.split(",")[0]).sorted().toList());
	}

	// A load file named with an upper-case .DAT gets Concordance rows under its Concordance header.
	@Test
	void metadataExportToAnUpperCaseDatWritesConcordanceRows() throws Exception {
		MetadataExportOperation export = new MetadataExportOperation();
		export.exportLocation = tmp.resolve("metadata.DAT").toString();
		assertFinished(run(FILES, export));
		List<String> rows = Files.readAllLines(tmp.resolve("metadata.DAT"));
		// A header row plus one row per file.
		assertEquals(3, rows.size(), rows::toString);
		for (String row : rows) {
			// A byte-order mark that may lead the first line is stripped before the check that
			// every row opens and closes with the same delimiter character.
			assertTrue(row.replace("\uFEFF", "").startsWith("\u00fe") && row.endsWith("\u00fe"), row);
		}
	}

	@Test
	void caseSubsetExportMakesACaseOfTheScopedItems() throws Exception {
		CaseSubsetExportOperation export = new CaseSubsetExportOperation();
		export.scope = "name:a.txt";
		export.exportFolder = tmp.resolve("subset").toString();
		assertFinished(run(FILES, export));
		// The subset folder is itself a case, opened here through the same utilities so its
		// contents can be counted and read.
		Case subset = utilities.getCaseFactory().open(tmp.resolve("subset").toFile());
		// Only a.txt matched the scope, so one of the two .txt files is present, with its text
		// carried over.
		assertEquals(1, subset.count("name:*.txt"));
		assertEquals("alpha words", item(subset, "a.txt").getTextObject().toString());
		subset.close();
	}

	@Test
	void logicalImageExportCopiesTheFilesUnderTheirPaths() throws Exception {
		LogicalImageExportOperation export = new LogicalImageExportOperation();
		export.scope = "name:b.txt";
		export.exportFolder = tmp.resolve("image").toString();
		assertFinished(run(FILES, export));
		// Files.walk lists every entry below image, and filtering on regular files leaves only the
		// exported files.
		List<Path> files = Files.walk(tmp.resolve("image")).filter(Files::isRegularFile).toList();
		// The single file sits at its in-case path, under the evidence name, inside the
		// logical-image.nli folder.
		assertEquals(List.of(tmp.resolve("image/logical-image.nli/Evidence 1/b.txt")), files);
		assertEquals("beta", Files.readString(files.get(0)));
	}

	@Test
	void logicalImageExportHandsTheCaseAndEvidenceNumbersToTheExporter() throws Exception {
		Map<Object, Object> options = new HashMap<>();
		// A dynamic proxy forwards every Utilities call to the real utilities. As
		// createLogicalImageExporter passes through, it copies that call's third argument, the
		// options map.
		Utilities recording = (Utilities) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Utilities.class}, (proxy, method, args) -> {
			if (method.getName().equals("createLogicalImageExporter")) {
				options.putAll((Map<?, ?>) args[2]);
			}
			return method.invoke(utilities, args);
		});
		LogicalImageExportOperation export = new LogicalImageExportOperation();
		export.scope = "name:b.txt";
		export.exportFolder = tmp.resolve("numbered-image").toString();
		export.evidenceNumber = "E-7";
		// The context is built around the recording proxy, so the operation reaches the exporter
		// through it.
		assertFinished(run(new ExecutionContext(null, null, null, recording, StandInUtilities.VERSION, false), FILES, export));
		// The case number passed is the case folder's name, and the evidence number is the field
		// set above. Because the maps must be equal, no other option may be present.
		assertEquals(Map.of("caseNumber", caseFolder.getFileName().toString(), "evidenceNumber", "E-7"), options);
	}

	@Test
	void wordListExportWritesTheWordsOfTheItems() throws Exception {
		WordListExportOperation export = new WordListExportOperation();
		export.exportLocation = tmp.resolve("words.txt").toString();
		assertFinished(run(FILES, export));
		// Each word from the two files is on its own line, sorted because the write order is not
		// checked.
		assertEquals(List.of("alpha", "beta", "words"), Files.readAllLines(tmp.resolve("words.txt")).stream().sorted().toList());
	}

	/**
	 * Reads one named sheet into rows of cell strings, formatted by DataFormatter as a spreadsheet
	 * shows them, so numbers compare as text such as "15". The third argument opens the workbook
	 * read-only, and try-with-resources closes it. A row iterates only its defined cells, so a
	 * blank gap shifts later cells left. An unknown sheet name makes getSheet return null and the
	 * loop throw.
	 */
	static List<List<String>> sheet(Path workbookFile, String name) throws Exception {
		try (Workbook workbook = WorkbookFactory.create(workbookFile.toFile(), null, true)) {
			List<List<String>> rows = new ArrayList<>();
			for (Row row : workbook.getSheet(name)) {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
				rows.add(cells);
			}
			return rows;
		}
	}

	@Test
	void treeCountSizeReportListsTheFolderTree() throws Exception {
		TreeCountSizeReportOperation report = new TreeCountSizeReportOperation();
		report.reportLocation = tmp.resolve("tree.xlsx").toString();
		report.sizeUnit = SizeUnit.B;
		assertFinished(run(FILES, report));
		// The sheet is looked up by the string the report's iu gives for its key, the same title
		// the report writes.
		List<List<String>> rows = sheet(tmp.resolve("tree.xlsx"), report.iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));
		// Path, size, items and folders of the evidence and of the files lying in it.
		assertEquals(List.of("Evidence 1", "15", "2", "0"), rows.get(3).subList(1, 5));
		// Row 4 holds the files lying directly in Evidence 1. In bytes they total 15 (11 + 4) over
		// 2 items and no folders, matching the evidence row because both files sit at its top.
		// Column 0 is skipped in both rows.
		assertEquals(List.of("Evidence 1\\*.*", "15", "2", "0"), rows.get(4).subList(1, 5));
	}

	@Test
	void processingReportCountsTheItemsPerView() throws Exception {
		ProcessingReportOperation report = new ProcessingReportOperation();
		report.reportLocation = tmp.resolve("processing.xlsx").toString();
		assertFinished(run(FILES, report));
		List<List<String>> byType = sheet(tmp.resolve("processing.xlsx"), report.iu.getString("ProcessingReportOperation.Report.MaterialItemsByType"));
		// Row 3 of the by-type sheet counts both text files under Documents, Plain Text Document.
		assertEquals(List.of("Documents", "Plain Text Document", "2"), byType.get(3).subList(0, 3));
		// Evidence 1: source data, extracted, material, post exclusions, post deduplication, export.
		List<List<String>> overview = sheet(tmp.resolve("processing.xlsx"), report.iu.getString("ProcessingReportOperation.Report.ProcessingOverview"));
		assertEquals(List.of("Evidence 1", "2", "3", "2", "2", "0", "0"), overview.get(4).subList(0, 7));
	}

	@Test
	void legalExportOfAProductionSetMissingFromTheCaseFails() throws Exception {
		LegalExportOperation export = new LegalExportOperation();
		export.productionSetName = "Missing";
		export.exportFolder = tmp.resolve("legal-missing").toString();
		// No operation fills a set named Missing, so the workflow ends in ERROR rather than
		// finishing.
		assertEquals(ExecutionState.ERROR, run(FILES, export).getExecutionState());
	}
}
