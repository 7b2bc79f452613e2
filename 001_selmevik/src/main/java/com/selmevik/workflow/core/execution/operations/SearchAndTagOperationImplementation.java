/*
 * Runs each configured search against the Nuix case on a background thread in two passes: first
 * every search runs and a per-item count of matching searches is built, then each valid search's
 * hits are tagged and summarised, so exclusive hits are known before any tag is written. Tags left
 * by earlier runs can be removed first, and statistics can be broken down by custodian, totalled
 * and written to a workbook. The worker thread updates searchesProcessed and stageName, which the
 * progress methods read while it runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.FindOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.execution.options.searchandtag.RemoveTagsMethod;
import com.selmevik.workflow.core.utils.general.AsposeUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemUtility;

import org.joda.time.DateTime;

/**
 * Runs each search (tag and query) within the scope, tags the hits (and, as chosen, their
 * families, descendants and exclusive hits) under the tag prefix, collects one
 * SearchAndTagReportItemStats per search (and per custodian), and logs or writes them as a report.
 */
public class SearchAndTagOperationImplementation extends SearchAndTagOperation {
	/**
	 * Registered under the parent class, so messages share the parent operation's logger name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndTagOperation.class);

	/**
	 * Denominator of the progress fraction, taken from searches.size() when the run starts.
	 */
	private transient int searchesCount;
	/**
	 * Atomic because the worker thread increments it while getPercentageComplete reads it.
	 */
	private transient AtomicLong searchesProcessed = new AtomicLong(0);
	/**
	 * Null until the worker sets its first stage, and then appended to the printable progress.
	 */
	private transient String stageName;

	/**
	 * Backslash is escaped first so the backslashes added for quote, * and ? are not doubled
	 * again; for example a"b* becomes a\"b\* and can sit inside tag:"..." without ending the quote
	 * or acting as a wildcard.
	 */
	private static String escapeTag(String tag) {
		return tag.replace("\\", "\\\\").replace("\"", "\\\"").replace("*", "\\*").replace("?", "\\?");
	}

	/** The query searched for one keyword: the keyword itself, or limited to the chosen locations. */
	private String getLocationsQuery(String keyword) {
		if (defaultNuixSearchLocations) {
			return keyword;
		}
		// With only content and names selected, keyword foo gives (content:(foo) OR name:(foo));
		// with no location selected the result is "()".
		List<String> fields = new ArrayList<>();
		if (searchContent) fields.add("content");
		if (searchProperties) fields.add("properties");
		if (searchNames) fields.add("name");
		if (searchPathNames) fields.add("path-name");
		if (searchEvidenceMetadata) fields.add("evidence-metadata");
		if (searchCustomMetadata) fields.add("custom-metadata");
		if (searchCommunications) {
			fields.add("from");
			fields.add("to");
			fields.add("cc");
			fields.add("bcc");
		}
		List<String> parts = new ArrayList<>();
		for (String field : fields) {
			parts.add(field + ":(" + keyword + ")");
		}
		return "(" + String.join(" OR ", parts) + ")";
	}

	/**
	 * Only audited items add to the sum; an empty collection or one with no audited items gives 0.
	 */
	private long getSize(Collection<Item> items) {
		long size = 0;
		for (Item item : items) {
			if (item.isAudited()) {
				size += item.getAuditedSize();
			}
		}
		return size;
	}

	/**
	 * An empty set never reaches the annotater, but with alwaysCreateTags the tag is still created
	 * so it exists with zero items.
	 */
	private void tag(BulkAnnotater bulkAnnotater, String tag, Set<Item> items) throws Exception {
		if (!items.isEmpty()) {
			bulkAnnotater.addTag(tag, items);
		} else if (alwaysCreateTags) {
			executionContext.nuixCase.createTag(tag);
		}
	}

	/** Untags, deletes or renames the tags left under the prefix by earlier runs. */
	private void removePreviousTags(BulkAnnotater bulkAnnotater, String prefix) throws Exception {
		// One timestamp for the whole call, so every renamed tag from this run shares the same new
		// prefix.
		String renamedPrefix = iu.getFormattedString("SearchAndTagOperation.Tag.PreviousPrefix", prefix, DateTime.now().toString("yyyyMMdd-HHmmss"));
		// Iterates over a copy, so deleting tags inside the loop does not change the collection
		// being walked.
		for (String caseTag : new ArrayList<>(executionContext.nuixCase.getAllTags())) {
			// Matches the prefix or its children after "|": with prefix P, P and P|Key match but
			// PX does not.
			if (caseTag.equals(prefix) || caseTag.startsWith(prefix + "|")) {
				Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + escapeTag(caseTag) + "\"");
				if (removePreviousMethod == RemoveTagsMethod.RENAME) {
					// Re-tags the same items before the old tag is removed, keeping the suffix:
					// P|Key becomes renamedPrefix followed by |Key.
					tag(bulkAnnotater, renamedPrefix + caseTag.substring(prefix.length()), taggedItems);
				}
				if (!taggedItems.isEmpty()) {
					bulkAnnotater.removeTag(caseTag, taggedItems);
				}
				// UNTAG leaves the now-empty tag in the case; any other method deletes it.
				if (removePreviousMethod != RemoveTagsMethod.UNTAG) {
					executionContext.nuixCase.deleteTag(caseTag);
				}
				addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.RemovedPreviousTag", caseTag));
			}
		}
	}

	/**
	 * Passing null for hitsCountPerItem skips every exclusive statistic, which is how the totals
	 * row is built.
	 */
	private SearchAndTagReportItemStats getStats(String keyword, String query, String custodian, Set<Item> hits,
			Map<Item, Integer> hitsCountPerItem, ItemUtility itemUtility) {
		SearchAndTagReportItemStats stats = new SearchAndTagReportItemStats();
		stats.keyword = keyword;
		stats.searchQuery = query;
		stats.custodian = custodian;
		stats.hitsCount = hits.size();
		stats.topLevelCount = itemUtility.findTopLevelItems(hits).size();
		Set<Item> families = identifyFamilies ? itemUtility.findFamilies(hits) : Set.of();
		Set<Item> descendants = identifyDescendants ? itemUtility.findDescendants(hits) : Set.of();
		stats.familyCount = families.size();
		stats.descendantsCount = descendants.size();
		if (computeSize) {
			stats.hitsSize = getSize(hits);
			stats.familySize = getSize(families);
			stats.descendantsSize = getSize(descendants);
		}
		if (identifyExclusiveHits && hitsCountPerItem != null) {
			Set<Item> exclusiveHits = new HashSet<>();
			for (Item hit : hits) {
				// An item is exclusive when exactly one valid search hit it: an item found by
				// searches A and B has count 2 and is exclusive in neither.
				if (hitsCountPerItem.get(hit) == 1) {
					exclusiveHits.add(hit);
				}
			}
			stats.exclusiveHitsCount = exclusiveHits.size();
			stats.exclusiveTopLevelCount = itemUtility.findTopLevelItems(exclusiveHits).size();
			Set<Item> exclusiveFamilies = identifyFamilies ? itemUtility.findFamilies(exclusiveHits) : Set.of();
			stats.exclusiveFamilyCount = exclusiveFamilies.size();
			if (computeSize) {
				stats.exclusiveHitsSize = getSize(exclusiveHits);
				stats.exclusiveFamilySize = getSize(exclusiveFamilies);
			}
		}
		return stats;
	}

	@Override
	protected void startTriggered() throws Exception {
		// Parameters are evaluated on the calling thread before the worker starts.
		scope = executionContext.evalParameters(scope, this);
		tagPrefix = executionContext.evalParameters(tagPrefix, this).trim();
		// Dropping a trailing separator turns P| into P, so prefix + "|" never yields a doubled
		// separator.
		if (tagPrefix.endsWith("|")) {
			tagPrefix = tagPrefix.substring(0, tagPrefix.length() - 1);
		}
		if (useKeywordsFile) {
			keywordsFileName = executionContext.evalParameters(keywordsFileName, this);
			loadListFromFile(new File(keywordsFileName));
			addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.KeywordsFile", keywordsFileName));
		}
		executionContext.closeAllTabs();
		searchesCount = searches.size();
		// Reset so progress restarts at zero on each run.
		searchesProcessed.set(0);

		startTriggerThread = new Thread(() -> {
			try {
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				ItemUtility itemUtility = executionContext.nuixUtilities.getItemUtility();
				// Unless excluded items are wanted, has-exclusion:0 is ANDed into the scope, and
				// every search inherits it.
				String effectiveScope = searchExcludedItems ? scope : NuixUtils.addAndQuery(scope, "has-exclusion:0");
				addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ScopeQuery", effectiveScope));

				if (assignTags && removePreviousTags && tagPrefix.length() > 0) {
					stageName = iu.getString("SearchAndTagOperation.Stage.RemovingPreviousTags");
					removePreviousTags(bulkAnnotater, tagPrefix);
				}

				stageName = iu.getString("SearchAndTagOperation.Stage.Searching");
				// With an empty prefix, tags are created at the top level with no separator.
				String prefix = tagPrefix.length() > 0 ? tagPrefix + "|" : "";
				List<String[]> validSearches = new ArrayList<>();
				List<Set<Item>> searchHits = new ArrayList<>();
				List<SearchAndTagReportItemStats> reportStats = new ArrayList<>();
				// Filled completely during the search pass so exclusivity is final before tagging;
				// a search listed twice counts twice for each of its hits.
				Map<Item, Integer> hitsCountPerItem = new HashMap<>();
				for (Object[] search : searches) {
					// Stopping between searches returns at once; tags already written stay in the
					// case.
					if (stopRequested) {
						trackStopped();
						return;
					}
					String tag = executionContext.evalParameters((String) search[0], this).trim();
					String keyword = executionContext.evalParameters((String) search[1], this);
					String query = NuixUtils.addAndQuery(effectiveScope, getLocationsQuery(keyword));
					// A failed search gets an invalidQuery row right away and is left out of
					// validSearches, so invalid rows precede all valid ones in the report.
					// validSearches and searchHits stay parallel by index.
					try {
						Set<Item> hits = executionContext.nuixCase.searchUnsorted(query);
						validSearches.add(new String[] {tag, keyword, query});
						searchHits.add(hits);
						for (Item hit : hits) {
							hitsCountPerItem.merge(hit, 1, Integer::sum);
						}
					} catch (Exception e) {
						LOGGER.warn("Invalid query " + query, e);
						addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.InvalidQuery", tag, keyword));
						SearchAndTagReportItemStats stats = new SearchAndTagReportItemStats();
						stats.keyword = keyword;
						stats.searchQuery = query;
						stats.invalidQuery = true;
						reportStats.add(stats);
					}
					// Counted for valid and invalid searches alike, so the fraction reaches 1 at
					// the end of this pass and the tagging pass does not move it.
					searchesProcessed.incrementAndGet();
				}

				stageName = iu.getString("SearchAndTagOperation.Stage.Tagging");
				Set<Item> allHits = new HashSet<>();
				for (int i = 0; i < validSearches.size(); i++) {
					if (stopRequested) {
						trackStopped();
						return;
					}
					String tag = validSearches.get(i)[0];
					String keyword = validSearches.get(i)[1];
					String query = validSearches.get(i)[2];
					Set<Item> hits = searchHits.get(i);
					allHits.addAll(hits);

					// An empty custodian marks the search's overall row, which precedes its
					// custodian rows.
					SearchAndTagReportItemStats stats = getStats(keyword, query, "", hits, hitsCountPerItem, itemUtility);
					reportStats.add(stats);
					if (breakdownByCustodian) {
						// A TreeMap orders custodian rows by name; items without a custodian are
						// grouped under "", which sorts first.
						Map<String, Set<Item>> custodianHits = new TreeMap<>();
						for (Item hit : hits) {
							custodianHits.computeIfAbsent(hit.getCustodian() == null ? "" : hit.getCustodian(), k -> new HashSet<>()).add(hit);
						}
						for (Map.Entry<String, Set<Item>> entry : custodianHits.entrySet()) {
							reportStats.add(getStats(keyword, query, entry.getKey(), entry.getValue(), hitsCountPerItem, itemUtility));
						}
					}

					if (assignTags) {
						// A tag that is empty after trimming gets no tags at all and is flagged on
						// the overall row only.
						if (tag.length() == 0) {
							stats.invalidTag = true;
							addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.InvalidTag", keyword));
						} else {
							tag(bulkAnnotater, prefix + tag, hits);
							if (identifyFamilies) {
								// Family, descendant and exclusive tags are nested under their
								// localised label below the prefix, then the search's tag.
								tag(bulkAnnotater, prefix + iu.getString("SearchAndTagOperation.Tag.Families") + "|" + tag, itemUtility.findFamilies(hits));
							}
							if (identifyDescendants) {
								tag(bulkAnnotater, prefix + iu.getString("SearchAndTagOperation.Tag.Descendants") + "|" + tag, itemUtility.findDescendants(hits));
							}
							if (identifyExclusiveHits) {
								Set<Item> exclusiveHits = new HashSet<>();
								for (Item hit : hits) {
									// Same exclusivity rule as in getStats, so the tagged set
									// matches the reported count.
									if (hitsCountPerItem.get(hit) == 1) {
										exclusiveHits.add(hit);
									}
								}
								tag(bulkAnnotater, prefix + iu.getString("SearchAndTagOperation.Tag.ExclusiveHits") + "|" + tag, exclusiveHits);
							}
						}
					}
					if (logResults) {
						addExecutionLog(iu.getNumeralFormattedString("SearchAndTagOperation.Log.SearchHits", hits.size(), tag, keyword));
					}
				}

				if (computeTotals) {
					// Built over the union of all valid hits with null counts, so the totals row
					// has no exclusive columns.
					SearchAndTagReportItemStats totals = getStats(iu.getString("SearchAndTagOperation.Report.Total"), "", "", allHits, null, itemUtility);
					reportStats.add(totals);
					if (logResults) {
						addExecutionLog(iu.getNumeralString("SearchAndTagOperation.Log.TotalHits", totals.hitsCount));
					}
				}

				if (writeReport) {
					stageName = iu.getString("SearchAndTagOperation.Stage.WritingReport");
					writeReport(reportStats);
				}
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Fills the __SEARCH_AND_TAG__ sheet of the custom template from its __START__ cell, or the
	 * first sheet of a new workbook from A1, with one row per statistic, and saves it as xlsx or pdf.
	 */
	private void writeReport(List<SearchAndTagReportItemStats> reportStats) throws Exception {
		AsposeUtils.applyAsposeLicense();
		String templatePath = executionContext.evalParameters(customReportTemplatePath, this);
		// The template is used only when the path is non-empty and the file exists; a missing file
		// is warned about and a blank workbook is used.
		Workbook workbook = templatePath.length() > 0 && new File(templatePath).exists() ? new Workbook(templatePath) : new Workbook();
		if (templatePath.length() > 0 && !new File(templatePath).exists()) {
			addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.CouldNotFindReportTemplateFile", templatePath));
		}
		// Without the template sheet, writing starts at A1 (row 0, column 0) of the first sheet.
		Worksheet worksheet = workbook.getWorksheets().get(0);
		int sr = 0;
		int sc = 0;
		if (workbook.getWorksheets().get(TemplateWorksheetName.TEMPLATE_SEARCH_AND_TAG.toString()) != null) {
			// Writes into a copy of the template sheet; the originals are removed before saving.
			worksheet = workbook.getWorksheets().get(workbook.getWorksheets().addCopy(TemplateWorksheetName.TEMPLATE_SEARCH_AND_TAG.toString()));
			FindOptions findOptions = new FindOptions();
			findOptions.setLookAtType(0);
			findOptions.setLookInType(1);
			// The __START__ cell becomes the header position; if it is not found, the copy is
			// filled from row 0, column 0.
			Cell startCell = worksheet.getCells().find("__START__", null, findOptions);
			if (startCell != null) {
				sr = startCell.getRow();
				sc = startCell.getColumn();
			}
		}
		worksheet.setName(iu.getString("SearchAndTagOperation.Report.SheetName"));

		String[] headers = {iu.getString("SearchAndTagOperation.Report.Keyword"), iu.getString("SearchAndTagOperation.Report.Query"),
				iu.getString("SearchAndTagOperation.Report.Custodian"), iu.getString("SearchAndTagOperation.Report.Hits"),
				iu.getString("SearchAndTagOperation.Report.HitsSize"), iu.getString("SearchAndTagOperation.Report.TopLevel"),
				iu.getString("SearchAndTagOperation.Report.Families"), iu.getString("SearchAndTagOperation.Report.FamiliesSize"),
				iu.getString("SearchAndTagOperation.Report.Descendants"), iu.getString("SearchAndTagOperation.Report.DescendantsSize"),
				iu.getString("SearchAndTagOperation.Report.ExclusiveHits"), iu.getString("SearchAndTagOperation.Report.ExclusiveHitsSize"),
				iu.getString("SearchAndTagOperation.Report.ExclusiveTopLevel"), iu.getString("SearchAndTagOperation.Report.ExclusiveFamilies"),
				iu.getString("SearchAndTagOperation.Report.ExclusiveFamiliesSize"), iu.getString("SearchAndTagOperation.Report.InvalidQuery"),
				iu.getString("SearchAndTagOperation.Report.InvalidTag")};
		for (int c = 0; c < headers.length; c++) {
			worksheet.getCells().get(sr, sc + c).setValue(headers[c]);
		}
		int row = sr;
		for (SearchAndTagReportItemStats stats : reportStats) {
			row++;
			// The order must match headers; adding a column means changing both arrays.
			Object[] values = {stats.keyword, stats.searchQuery, stats.custodian, stats.hitsCount, stats.hitsSize, stats.topLevelCount,
					stats.familyCount, stats.familySize, stats.descendantsCount, stats.descendantsSize, stats.exclusiveHitsCount,
					stats.exclusiveHitsSize, stats.exclusiveTopLevelCount, stats.exclusiveFamilyCount, stats.exclusiveFamilySize,
					stats.invalidQuery, stats.invalidTag};
			for (int c = 0; c < values.length; c++) {
				worksheet.getCells().get(row, sc + c).setValue(values[c]);
			}
		}
		// Removes every template-named sheet so none appears in the saved report.
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			if (workbook.getWorksheets().get(templateWorksheetName.toString()) != null) {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			}
		}

		// Made absolute so getParentFile is not null, and mkdirs creates any missing folders.
		File reportFile = new File(executionContext.evalParameters(reportLocation, this)).getAbsoluteFile();
		reportFile.getParentFile().mkdirs();
		// A .pdf name in any case is saved as PDF; any other name uses the default save.
		if (reportFile.getName().toLowerCase().endsWith(".pdf")) {
			workbook.save(reportFile.getAbsolutePath(), new PdfSaveOptions());
		} else {
			workbook.save(reportFile.getAbsolutePath());
		}
		addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ReportFile", reportFile.getAbsolutePath()));
		// Publishes the report path as {last_report_file} for later operations to use.
		executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
	}

	@Override
	protected double getPercentageComplete() {
		// The fraction of searches done, 0 when there are none: 3 of 4 gives 0.75, and 4 of 4
		// still shows 0.9999 until the state is FINISHED.
		double percentageComplete = searchesCount > 0 ? searchesProcessed.get() / (double) searchesCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// The normalised fraction times 100 with two decimals, followed by the current stage when
		// there is one, such as 75.00% / Searching.
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + stageName;
		}
		return result;
	}
}
