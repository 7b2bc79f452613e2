/*
 * Runs a case-subset export. Parameter evaluation and folder creation happen on the calling
 * thread, so failures there reach the caller. The rest runs on a background thread: it searches
 * the case with the scope query, optionally expands hits to their families, passes the options to
 * the Nuix case-subset exporter and records {last_export_folder}. The exporter reports item events
 * to itemProcessed, which counts failures and stores the current stage count. The two progress
 * methods read that count against stageTotal. Any throwable in the thread is stored in exception
 * and sets the state to ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemEventInfo;
import nuix.MultipleItemExporter;

public class CaseSubsetExportOperationImplementation extends CaseSubsetExportOperation {
	private transient static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CaseSubsetExportOperation.class);

	transient Map<String, Integer> stageNameToId;

	private transient String stageName;
	/**
	 * stageCount holds the latest count reported by the exporter's events; stageTotal is the
	 * effective item count, fixed before the export starts.
	 */
	private transient long stageCount;
	private transient long stageTotal;
	/**
	 * Recreated on each start, so failures from an earlier run are not carried over.
	 */
	private transient AtomicLong failedCount;
	private transient long itemsInOriginalScope;

	@Override
	public void startTriggered() throws Exception {
		// Each text field is replaced by its resolved value, which the worker thread and the log
		// lines later use.
		scope = executionContext.evalParameters(scope, this);
		exportFolder = executionContext.evalParameters(exportFolder, this);
		name = executionContext.evalParameters(name, this);
		description = executionContext.evalParameters(description, this);
		investigator = executionContext.evalParameters(investigator, this);

		failedCount = new AtomicLong(0L);

		File exportFolderFile = new File(exportFolder);
		// Missing folders, including parents, are created before the path is canonicalized.
		if(!exportFolderFile.exists()) {
			exportFolderFile.mkdirs();
		}

		exportFolder = exportFolderFile.getCanonicalPath(); // Normalize the export path
		LOGGER.info("Canonical export folder: " + exportFolder);

		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				MultipleItemExporter exporter = executionContext.nuixUtilities.getCaseSubsetExporter();

				addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ScopeQuery", scope));
				String scopeQuery = scope;
				LOGGER.info("Searching for " + scopeQuery);

				// The search returns a Set, so itemsInOriginalScope counts each distinct item
				// once.
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);
				itemsInOriginalScope = items.size();
				addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.ScopeCount", itemsInOriginalScope));

				// With no hits, no callback is registered and nothing is exported. A warning is
				// added instead, and the operation still finishes normally.
				if(items.size() > 0) {
					// The callback is registered before exportItems so that the export's item
					// events reach itemProcessed.
					exporter.whenItemEventOccurs(this::itemProcessed);

					// Option keys are passed to the exporter as they stand, with case metadata and
					// processing settings nested as maps.
					Map<String, Object> options = new HashMap<>();
					options.put("evidenceStoreCount", evidenceStoreCount);
					options.put("includeFamilies", includeFamilies);
					options.put("copyTags", copyTags);
					options.put("copyComments", copyComments);
					options.put("copyCustodians", copyCustodians);
					options.put("copyItemSets", copyItemSets);
					options.put("copyClassifiers", copyClassifiers);
					options.put("copyMarkupSets", copyMarkupSets);
					options.put("copyProductionSets", copyProductionSets);
					options.put("copyClusters", copyClusters);
					options.put("copyCustomMetadata", copyCustomMetadata);
					options.put("copyGraphDatabase", copyGraphDatabase);
					options.put("exportBinary", exportBinary);
					options.put("maximumBinarySize", maximumBinarySize);

					Map<String, Object> caseMetadata = new HashMap<>();
					caseMetadata.put("name", name);
					caseMetadata.put("description", description);
					caseMetadata.put("investigator", investigator);

					options.put("caseMetadata", caseMetadata);

					Map<String, Object> processingSettings = new HashMap<>();
					// The language is converted with toNuixString for the exporter but logged
					// below in its default string form.
					processingSettings.put("analysisLanguage", analysisLanguage.toNuixString());
					processingSettings.put("stopWords", stopWords);
					processingSettings.put("stemming", stemming);
					processingSettings.put("enableExactQueries", enableExactQueries);

					options.put("processingSettings", processingSettings);

					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.CaseName", name));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportFolder", exportFolder));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Investigator", investigator));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Description", description));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Indexes", evidenceStoreCount));

					Set<Item> effectiveItems;
					if(includeFamilies) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.IncludeFamilyMembers"));
						LOGGER.info("Finding families of " + items.size() + " items");
						effectiveItems = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
					} else {
						effectiveItems = items;
					}

					// stageTotal is the progress denominator; with families included it is the
					// expanded count, so 10 hits that expand to 15 items give 15.
					stageTotal = effectiveItems.size();

					if(exportBinary) {
						addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportBinaryMaxSize", FormattingUtils.sizeToDisplaySize(maximumBinarySize)));
					}

					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.AnalysisLanguage", analysisLanguage));

					if(stopWords) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStopWords"));
					}

					if(stemming) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStemming"));
					}

					if(enableExactQueries) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.EnableExactQueries"));
					}

					if(copyTags) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyTags"));
					}

					if(copyComments) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyComments"));
					}

					if(copyCustodians) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustodians"));
					}

					if(copyItemSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyItemSets"));
					}

					if(copyClassifiers) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyAutomaticClassifications"));
					}

					if(copyProductionSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyProductionSets"));
					}

					if(copyGraphDatabase) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyGraphDatabase"));
					}

					if(copyClusters) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyClusters"));
					}

					if(copyCustomMetadata) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustomMetadata"));
					}

					if(copyMarkupSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyMarkupSets"));
					}

					LOGGER.info("Exporting case subset with " + effectiveItems.size() + " items");
					exporter.exportItems(items, exportFolder, options);

					// Set only after exportItems returns, so an export that throws leaves
					// {last_export_folder} unchanged.
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));

					// Per-item failures are summed into one warning and do not fail the operation.
					if(failedCount.longValue() != 0L) {
						addWarning(iu.getNumeralString("CaseSubsetExportOperation.Warning.EncounteredErrors", failedCount.longValue()));
					}

					// The logged effective count is the last stage count the exporter reported,
					// not the size of an item set.
					addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.EffectiveCount", stageCount));
				} else {
					addWarning(iu.getString("CaseSubsetExportOperation.Warning.NoItemsMatchedSearchQuery"));
					LOGGER.warn("No items matched search query");
				}

				trackFinished();
			} catch(Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Progress is stageCount / stageTotal; with a stageTotal of 0, it stays 0 before the
		// clamps below.
		double stagePercentageComplete = 0.0;

		if(stageTotal > 0) {
			stagePercentageComplete = (double)stageCount / (double)stageTotal;
		}

		// Enforce upper bounds for percentage complete, so that we'll not report 100% complete if export hasn't finished
		double percentageComplete = stagePercentageComplete;

		// For example, 500 of 500 reported while the state is not yet FINISHED gives 0.9999, and 0
		// of 500 after the start gives 0.0001.
		if(executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if(executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();

		// A NaN from getNormalizedPercentageComplete leaves out the percentage text, such as
		// "45.00%", and the " / " separator after it.
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if(result.length() > 0) {
			result += " / ";
		}

		// Until the exporter reports a non-zero stage count, the text shows the initializing
		// label; after that it shows the exporting label followed by the processed-item count.
		if(stageCount == 0) {
			String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Initializing");
			result += exportStage;
		} else {
			String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Exporting");
			result += exportStage;
			result += iu.getNumeralString("CaseSubsetExportOperation.Progress.ItemsProcessed", stageCount);
		}

		return result;
	}

	/**
	 * Called by the exporter for each item event. A non-null failure increments failedCount, and
	 * every event overwrites stageName and stageCount with the exporter's current stage and its
	 * running count.
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		if(itemEventInfo.getFailure() != null) {
			failedCount.incrementAndGet();
		}

		stageName = itemEventInfo.getStage();
		stageCount = itemEventInfo.getStageCount();
	}
}
