package com.selmevik.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.utils.general.AsposeUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

/**
 * This class extracts the workflow thread from the core class to clearly
 * separate the user property accessibility from the implementation details. For
 * instance users should be able to inspect public fields in the work flow, but
 * should not be able to mess around with internal states and objects that
 * should be private.
 * 
 */
public class TreeCountSizeReportOperationImplementation extends TreeCountSizeReportOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TreeCountSizeReportOperation.class);

	private final transient String NA_VALUE = "[n/a]";
	private final transient String categorySeparator = "\u001F";

	private transient int stageCount, stageId, stageProgressWeight;
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;

	private transient long countItemsToProcess;

	private transient String stageName;
	private transient volatile boolean stopRequested = false;

	private transient ConcurrentHashMap<String, TreeCountSizeReportItemStats> itemsStats;
	private transient SortedMap<String, TreeCountSizeReportItemStats> sortedStatsItems;

	/**
	 * Checks if the passed item is an operable container. Note that, for instance,
	 * emails are not operable containers.
	 */
	private Boolean isContainer(Item item) {
		// Only items of kind "container" qualify, and the listed MIME types are excluded even
		// then. An excluded item ends the path walk just as a file does.
		if (!item.getKind().getName().equals("container")) // is a container
			return false;

		String itemMimeType = item.getType().getName();
		if (itemMimeType.equals("application/x-thumbs-db") // not an operable container type
				|| itemMimeType.equals("application/vnd.ms-outlook-msg")
				|| itemMimeType.equals("application/pdf-portfolio")
				|| itemMimeType.equals("application/vnd.ms-shell-scrap") || itemMimeType.equals("text/calendar")
				|| itemMimeType.equals("application/x-self-extracting-archive")
				|| itemMimeType.startsWith("application/vnd.openxmlformats-officedocument.")) // not an operable
																								// container type
			return false;

		return true;
	}

	@Override
	public void startTriggered() throws Exception {

		// Parameters are evaluated on the calling thread before the worker starts.
		scope = executionContext.evalParameters(scope, this);
		reportLocation = executionContext.evalParameters(reportLocation, this);
		customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath, this);

		// the work runs on a background thread; item statistics are computed on
		// multiple threads and the processed elements are tracked for progress
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				// A fresh map on each run keeps stats from an earlier run from carrying over.
				itemsStats = new ConcurrentHashMap<String, TreeCountSizeReportItemStats>();
				stageCount = 10; // for the moment we don't break down into too many stages
				stageId = 0;
				stageProgressWeight = 9;
				stageName = iu.getString("TreeCountSizeReportOperation.Stage.ComputingStats");
				stageProcessedItems = new AtomicLong(0L);

				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ScopeQuery", scope));
				Set<Item> allItems = executionContext.nuixCase.searchUnsorted(scope);
				stageTotalItems = allItems.size();
				countItemsToProcess = allItems.size();

				addExecutionLog(iu.getNumeralString("TreeCountSizeReportOperation.Log.ScopeCount", countItemsToProcess));
				if (omitPathPrefixes > 0)
					addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.OmitPathPrefixes",
							omitPathPrefixes));
				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.MaxPathDepth", maxPathDepth));

				// Items are processed in parallel, with shared state limited to the concurrent map
				// and the atomic counters. After a stop request, the remaining items return at
				// once.
				allItems.parallelStream().forEach((item) -> {
					if (stopRequested) {
						trackStopped();
						return;
					}

					boolean immediateParentIsInScope = true;
					Item immediateParent = null;

					try {
						boolean itemIsContainer = isContainer(item);

						// update both the stats for path parts (containers in the given scope) and of
						// the element
						List<Item> pathItems = item.getPath();

						// if all the parts of the path are containers, we also need to compute its
						// stats
						boolean itemPathIsOnlyContainers = itemIsContainer;

						// skip over all items in the omitted prefixes
						for (int pathItemId = omitPathPrefixes; pathItemId < pathItems.size() - 1; pathItemId++) {

							// The last path element is the item itself, so this loop covers only
							// its ancestors, starting at the first kept level.
							Item pathItem = pathItems.get(pathItemId);
							// Index omitPathPrefixes + maxPathDepth is the first level below the
							// report window. For example, with 1 omitted prefix and depth 2, only
							// path indexes 1 and 2 get rows. Past this point the item adds to no
							// level-1 figures.
							if (pathItemId == maxPathDepth + omitPathPrefixes) { // ignore items not on the tree report
																					// (e.g., folders deeper than
																					// maxPathDepth)
								immediateParentIsInScope = false;
								break;
							}

							// The first non-container ends the walk. Items inside a file therefore
							// add to the containers above that file, and the last container before
							// the file becomes the parent whose level-1 figures they join.
							if (!isContainer(pathItem)) { // ignore files
								itemPathIsOnlyContainers = false;

								// we need to keep track of who's the immediate ancestor of the processed item
								// (in order to properly compute the "level 1 size" and "level 1 item count")
								if (pathItemId > 0) {
									immediateParent = pathItems.get(pathItemId - 1);
								}
								break;
							}

							TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();
							TreeCountSizeReportItemStats pathItemStats;
							// putIfAbsent and initialize run under one lock, so no other thread
							// gets a stats object before it is initialized. The counter updates
							// below stay outside the lock because they are atomic.
							synchronized (itemsStats) {
								pathItemStats = itemsStats.putIfAbsent(pathItem.getGuid(), newPathItemStats);
								if (pathItemStats == null) {
									pathItemStats = newPathItemStats;
									pathItemStats.initialize(pathItem, omitPathPrefixes);
								}
							}

							// Each ancestor in the window is counted once per descendant.
							// Containers raise containersCount; other items add their audited size
							// and raise itemsCount.
							if (itemIsContainer)
								pathItemStats.containersCount.incrementAndGet(); // containers are only counted, their
																					// size is not added to the total
							else {
								pathItemStats.totalSize.addAndGet(item.getAuditedSize());
								pathItemStats.itemsCount.incrementAndGet();
							}
						}

						// if this (container) item is at the right depth, we also have to create an
						// entry for it
						if (itemPathIsOnlyContainers && pathItems.size() > omitPathPrefixes
								&& pathItems.size() - 1 < maxPathDepth + omitPathPrefixes) {
							// A container whose whole path is containers, and whose own index lies
							// in the window, gets a row even when it holds nothing. For example,
							// with no omitted prefix and depth 2, this applies to containers at
							// indexes 0 and 1.
							TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();
							synchronized (itemsStats) {
								TreeCountSizeReportItemStats pathItemStats = itemsStats.putIfAbsent(item.getGuid(),
										newPathItemStats);
								if (pathItemStats == null) {
									pathItemStats = newPathItemStats;
									pathItemStats.initialize(item, omitPathPrefixes);
								}
							}
						}

						// If the path held no file, the parent is the element just before the
						// item. If the walk was cut at the depth limit, no parent is recorded.
						if (!itemIsContainer) { // if it is not a container, we have to add its size to the parent
												// "level 1 size" and "level 1 item count"

							if (immediateParentIsInScope && immediateParent == null && pathItems.size() - 2 >= 0)
								immediateParent = pathItems.get(pathItems.size() - 2);

							if (immediateParent != null) {
								TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();
								TreeCountSizeReportItemStats pathItemStats;
								synchronized (itemsStats) {
									pathItemStats = itemsStats.putIfAbsent(immediateParent.getGuid(),
											newPathItemStats);
									if (pathItemStats == null) {
										pathItemStats = newPathItemStats;
										pathItemStats.initialize(immediateParent, omitPathPrefixes);
									}
								}
								pathItemStats.imediateDescendantsSize.addAndGet(item.getAuditedSize());
								pathItemStats.imediateDescendantsCount.incrementAndGet();
							}
						}

						// Only items processed without error advance progress. A failing item is
						// logged, reported as a warning and skipped, and the other items carry on.
						stageProcessedItems.incrementAndGet();
					} catch (Exception e1) {
						LOGGER.error("Cannot process item " + item.getGuid(), e1);
						addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.ErrorProcessingItem",
								item.getGuid()));
					}
				});

				// forEach cannot be broken off, so the stop request is checked again once it ends.
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Progress is (stageId + stage fraction) * weight / stageCount. The stats stage
				// spans (0 to 1) * 9 / 10 = 0 to 90%, and the report stage spans (9 to 10) * 1 /
				// 10 = 90 to 100%.
				stageId += stageProgressWeight;
				stageProgressWeight = 1;

				stageName = iu.getString("TreeCountSizeReportOperation.Stage.BuildingReport");
				// The counter is reused as the row index in writeReport, which uses it to detect
				// the first and last sorted entry.
				stageProcessedItems.set(0);
				stageTotalItems = itemsStats.size();
				addExecutionLog(iu.getNumeralString("TreeCountSizeReportOperation.Log.EffectiveCount", stageTotalItems));

				// sort the stats by path
				LOGGER.info("Sorting " + itemsStats.size() + " folders");
				sortedStatsItems = new TreeMap<String, TreeCountSizeReportItemStats>();
				for (String itemGuid : itemsStats.keySet()) {
					if (stopRequested) {
						trackStopped();
						return;
					}

					TreeCountSizeReportItemStats unsortedItemStats = itemsStats.get(itemGuid);

					String key;
					if (mergeIdenticalPaths) {
						key = unsortedItemStats.path;
					} else {
						key = unsortedItemStats.uniquePath;
					}

					// Keys end in "\" so that each folder's descendants sort directly after it.
					// "A\" sorts before "A\B\", while a sibling "A B\" sorts before "A\" because a
					// space precedes a backslash. Without the suffix, "A B" would fall between "A"
					// and "A\B". An existing entry under the same key is merged into the new one
					// first.
					TreeCountSizeReportItemStats previousSortedItemStats = sortedStatsItems.get(key + "\\");
					if (previousSortedItemStats != null)
						unsortedItemStats.merge(previousSortedItemStats);
					sortedStatsItems.put(key + "\\", unsortedItemStats);
				}

				if (customReportTemplatePath.length() > 0) {
					addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportTemplate",
							customReportTemplatePath));
				}

				writeReport();
				addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportLocation", reportLocation));

				// necessary to handle the case of the cancellation triggered while writing the
				// report
				if (stopRequested) {
					trackStopped();
					return;
				}

				stageId++;

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);

				exception = e;
				executionState = ExecutionState.ERROR;

				return;
			}
		});
		startTriggerThread.setName("Northwind - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Writes a tree report based on the details collected.
	 * 
	 * @throws Exception If the report can't be written.
	 */
	private void writeReport() throws Exception {

		AsposeUtils.applyAsposeLicense();

		// we generate a report from a template
		LoadOptions loadOptions = new LoadOptions(6);

		File templateFile = null;
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString(
						"TreeCountSizeReportOperation.Warning.CouldNotFindReportTemplateFile",
						templateFile.getAbsolutePath()));
			}
		}
		// A missing custom template falls back to the default path, which is rewritten from the
		// bundled resource every time.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = executionContext.getReportTemplate();

			// the default template is written out from the bundled resources
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();
			if (!templateFolder.exists()) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}

			InputStream templateStream;
			try {
				String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
				templateStream = getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
			} catch (Exception e) {
				// can't find "larger" localization (language only) as fallback
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			// getResourceAsStream returns null for a missing resource, so the en_US template is
			// the fallback for any locale without its own file.
			if (templateStream == null) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			OutputStream outputStream = Files.newOutputStream(templateFile.toPath());

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = templateStream.read(buffer)) != -1)
				outputStream.write(buffer, 0, bytesRead);

			templateStream.close();
			outputStream.flush();
			outputStream.close();
		}
		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

			LOGGER.info("Pre-processing worksheet " + worksheet.getName());
			// we must unpack the parameters here since we will need to know the exact
			// worksheet where to place the tree
			for (String placeholder : executionContext.getParameterNames()) {

				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(3);
					findOptions.setLookInType(1);

					Cell matchingCell = null;
					while (true) {
						// Each find starts after the previous match, and the loop ends when no
						// further cell holds the placeholder.
						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);
						if (matchingCell == null)
							break;

						String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);
						// Date placeholders are written as date values so the spreadsheet can
						// format them; all other placeholders are written as the evaluated text.
						if (placeholder.equals("{date_spreadsheet}")
								|| placeholder.equals("{date_time_spreadsheet}"))
							matchingCell.setValue(Calendar.getInstance());
						else if (placeholder.equals("{time_spreadsheet}"))
							matchingCell.setValue(new Date());
						else
							matchingCell.setValue(unpackedPlaceholder);

						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}
				} catch (Exception e) {
					LOGGER.info("Cannot unpack placeholder " + placeholder, e);
				}
			}
		}

		// here we copy the relevant template sheet from the report template and insert
		// the sheets on which the tree
		// will be generated, at the right index
		String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_TREE_SIZE.toString();
		int templateWorksheetIndex;
		try {
			// Without the template sheet, the method returns before saving, so no report is
			// written and {last_report_file} is not set.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
		} catch (CellsException e) {
			addWarning(iu.getFormattedString(
					"TreeCountSizeReportOperation.Warning.TemplateFileNotHaveWorksheetName",
					treeSizeWorksheetName));
			return;
		}

		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		// The copy is renamed so that removing all TemplateWorksheetName sheets before saving
		// leaves it in place.
		worksheet.setName(iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));

		// we'll start inserting to the right of this...
		int sr = 0, sc = 0;

		// find top left corner of the area...
		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);

		Cell matchingCell = null;
		// __START__ marks the header row at (sr, sc), and the three rows below it are style
		// templates for the first, middle and last data row. Without the marker, sr and sc both
		// stay 0.
		matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
		if (matchingCell != null) {
			sr = matchingCell.getRow();
			sc = matchingCell.getColumn();

			matchingCell.setValue(
					iu.getString("TreeCountSizeReportOperation.Report.GUID"));
		}

		matchingCell = null;
		matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
		if (matchingCell != null)
			matchingCell.setValue(
					iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));
		worksheet.getCells().get(sr, sc + 2).setValue(iu
				.getFormattedString("TreeCountSizeReportOperation.Report.Size", sizeUnit));

		// insert tree rows
		int rowId = 3;
		// rowId starts at 3 so the first data row lands below the three template rows. For
		// example, with sr = 5 the templates sit at rows 6 to 8 and the first data row at 9. After
		// the three deletions, data starts at row 6, so itemPaths index i ends up on row sr + i +
		// 1.
		List<String> itemPaths = new ArrayList<String>(); // paths that will be added in order (along with rows)

		LOGGER.info("Inserting folders in worksheet");
		for (String itemPath : sortedStatsItems.keySet()) {
			if (stopRequested) {
				trackStopped();
				return;
			}

			TreeCountSizeReportItemStats itemStats = sortedStatsItems.get(itemPath);

			itemPaths.add(itemStats.path);

			// add the row to the worksheet and and properly populate cells
			rowId++;
			worksheet.getCells().insertRow(sr + rowId);
			// The last-row style applies only to the final sorted entry, and only when no "*.*"
			// row follows it; otherwise that row takes the last style.
			Boolean isLastRow = stageProcessedItems.get() == sortedStatsItems.keySet().size() - 1
					&& itemStats.imediateDescendantsCount.get() == 0; // determine whether this row is the last row (is
																		// progress==100% and "*" row wasn't added)
			Boolean isFirstRow = stageProcessedItems.get() == 0; // determine whether this row is the first row
			if (isFirstRow) {
				// The very first row gets the first template style, even when it is also the last.
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
			} else if (!isLastRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
			} else {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
			}

			worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
			worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path);
			worksheet.getCells().get(sr + rowId, sc + 2).setValue(itemStats.totalSize.get() / sizeUnit.getValue());
			worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.itemsCount);
			worksheet.getCells().get(sr + rowId, sc + 4).setValue(itemStats.containersCount);

			// dates are written as date values for excel
			if (itemStats.createdTime != null)
				worksheet.getCells().get(sr + rowId, sc + 5).setValue(itemStats.createdTime.toDate());
			else
				worksheet.getCells().get(sr + rowId, sc + 5).setValue("");

			if (itemStats.lastModifiedTime != null)
				worksheet.getCells().get(sr + rowId, sc + 6).setValue(itemStats.lastModifiedTime.toDate());
			else
				worksheet.getCells().get(sr + rowId, sc + 6).setValue("");

			// add a row for files in this folder
			if (itemStats.imediateDescendantsCount.get() > 0) {
				// Files lying directly in the folder get a separate "*.*" row carrying the
				// folder's guid. Its path starts with the folder path plus "\", so groupRows nests
				// it under the folder.
				itemPaths.add(itemStats.path + "\\" + "*.*"); // adds a new virtual path for files, which need to be
																// on a new row

				rowId++;
				worksheet.getCells().insertRow(sr + rowId);
				isLastRow = stageProcessedItems.get() == sortedStatsItems.keySet().size() - 1; // determine whether this
																								// row is the last row
																								// (is progress==100%)
				if (!isLastRow) {
					worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
				} else {
					worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
				}

				worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
				worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path + "\\" + "*.*");
				worksheet.getCells().get(sr + rowId, sc + 2)
						.setValue(itemStats.imediateDescendantsSize.get() / sizeUnit.getValue());
				worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.imediateDescendantsCount);
				worksheet.getCells().get(sr + rowId, sc + 4).setValue(0); // does not contains any folder
				worksheet.getCells().get(sr + rowId, sc + 5).setValue("");
				worksheet.getCells().get(sr + rowId, sc + 6).setValue("");
			}

			stageProcessedItems.incrementAndGet();
		}

		// remove the three template rows
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);

		// report file properties
		workbook.getBuiltInDocumentProperties().setAuthor("Northwind Suite");

		// saves the report to disk
		reportLocation = executionContext.evalParameters(reportLocation, this);

		File reportFile = new File(reportLocation);
		// reportLocation becomes the absolute path, which the execution log reports afterwards.
		reportLocation = reportFile.getAbsolutePath();

		File reportFolder = reportFile.getParentFile();
		if (reportFolder != null && !reportFolder.exists())
			reportFolder.mkdirs();

		boolean reportIsPdf = false;
		// A ".pdf" extension in any letter case selects PDF output, which skips row grouping.
		reportIsPdf = reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf");

		if (!reportIsPdf) {
			LOGGER.info("Grouping rows");
			// outline the rows by their tree paths so they can be collapsed
			groupRows(0, itemPaths.size() - 1, worksheet, itemPaths, 1, sr);
			if (stopRequested)
				return;
		}

		// remove all template sheets that should never appear in the output
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}

		LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
		if (reportIsPdf) {
			PdfSaveOptions saveOptions = new PdfSaveOptions();
			saveOptions.setAllColumnsInOnePagePerSheet(true);
			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			// if "{report_password}" is returned unchanged, the parameter is not set and
			// no encryption is applied, otherwise we protect the file
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				// A defined but blank password still encrypts the file; it only adds a warning.
				if (reportPassword.length() == 0)
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			workbook.save(reportFile.getAbsolutePath());
		}

		// when the report is saved, we update a parameter that can be used to process
		// the report
		executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
	}

	/**
	 * Called to group rows based on paths in <code>itemPaths</code>.
	 * 
	 * @param startElementId First index of the items on where to group rows.
	 * @param endElementId   Last index of the items on where to group rows.
	 * @param worksheet      The worksheet on which to apply the grouping.
	 * @param itemPaths      The paths of the worksheet items.
	 * @param level          The current level in path.
	 * @param sr             The starting row in the worksheet.
	 */
	private void groupRows(int startElementId, int endElementId, Worksheet worksheet, List<String> itemPaths, int level,
			int sr) {
		if (stopRequested) {
			trackStopped();
			return;
		}

		// A single element has nothing to group under it. An empty itemPaths gives endElementId -1
		// and also ends here.
		if (endElementId <= startElementId) // empty range
			return;

		String commonPath = null; // rows are all aligned to the first element
		int groupStartId = 0, groupEndId = 0;
		Boolean lastElementWasPartOfGroup = false;

		// The first element of each run stays visible as the parent. The elements after it whose
		// path starts with its path plus "\" are grouped, then grouped again one level deeper. For
		// example, with [A, A\B, A\B\C, D], indexes 1 to 2 group under A, index 2 groups under
		// A\B, and D starts a new run.
		for (int i = startElementId; i <= endElementId; i++) {
			if (commonPath == null) { // it's the first row
				commonPath = itemPaths.get(i) + "\\";
				groupStartId = i + 1; // grouping lower than the next element due to the parent element that will
										// remain free

				continue;
			} else if (itemPaths.get(i) == null || !itemPaths.get(i).startsWith(commonPath)) { // end of this side
																								// group
				groupEndId = i - 1;

				// create the group
				if (groupEndId >= groupStartId)
					worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);

				// grouping "inside" the row
				groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);

				commonPath = itemPaths.get(i) + "\\";
				groupStartId = i + 1;
				lastElementWasPartOfGroup = false;
				continue;
			}

			// this is part of this group
			lastElementWasPartOfGroup = true;
		}

		// handle the last element in the list
		groupEndId = endElementId;

		// create the group
		if (groupEndId >= groupStartId && lastElementWasPartOfGroup)
			worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);

		// grouping "inside" the row
		groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);

	}

	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		double stagePercentageComplete = 0d; // [0-1]

		// An empty scope leaves stageTotalItems at 0, and the stage fraction then stays 0 instead
		// of dividing by zero.
		if (stageTotalItems > 0)
			stagePercentageComplete = stageProcessedItems.doubleValue() / ((double) stageTotalItems);

		double percentageComplete = 0d;

		if (stageCount > 0)
			percentageComplete = (((double) stageId) + stagePercentageComplete) * stageProgressWeight / stageCount;

		// normalize
		if (executionState != ExecutionState.FINISHED)
			percentageComplete = Math.min(percentageComplete, 0.9999d); // 100% is forbidden until the operation is
																		// really finished
		if (executionState != ExecutionState.NOT_STARTED)
			percentageComplete = Math.max(percentageComplete, 0.0001d); // 0% is forbidden once it is started

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1d;
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100d);

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0)
				result += " / ";

			result += stageName;
		}

		if (stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null
				&& stageProcessedItems.get() > 0) // if not in initial or final stage, stage has significance
			result += " / " + iu.getNumeralString(
					"TreeCountSizeReportOperation.Progress.ItemsProcessed", stageProcessedItems.get());

		return result;
	}
}
