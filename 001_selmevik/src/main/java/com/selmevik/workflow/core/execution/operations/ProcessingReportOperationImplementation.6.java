package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.report.ReportMeasure;
import com.selmevik.workflow.core.execution.options.report.ReportStats;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Item;

/**
 * Computes per-view report statistics over case items and reports progress across a fixed number
 * of stages.
 */
public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

	private transient int stageCount;
	private transient int stageId;
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;
	private transient String stageName;
	private transient boolean stopRequested = false;
	private transient Map<String, ReportStats> reportsStats;
	private transient double reportViewProgress;
	private transient String customDigestSizeMetadataFieldName;
	private transient boolean logCustomDigestSizeWarnings;

	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		// Fraction of the current stage, with reportViewProgress added to the processed item
		// count. With 50 of 200 items and no view progress this is 0.25.
		double stagePercentageComplete = 0.;
		if (stageTotalItems > 0) {
			stagePercentageComplete = (stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		}

		double percentageComplete = 0;
		if (stageCount > 0) {
			// Finished stages count as whole units. With stageCount 4, stageId 1 and a stage
			// fraction of 0.25 this gives (1 + 0.25) / 4 = 0.3125.
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		}

		if (executionState != ExecutionState.FINISHED) {
			// Keeps the value below 100% until the state is FINISHED.
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (executionState != ExecutionState.NOT_STARTED) {
			// Once started, the value never shows as exactly 0.
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		// Add overall percentage complete
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// Add stage name
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;
		}

		// Add items count
		if (stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null && stageProcessedItems.get() > 0) {
			result += iu.getNumeralString("ProcessingReportOperation.Progress.ItemsProcessed",
					stageProcessedItems.get());
		}

		return result;
	}

	private void processItems(boolean computeAuditedSize, boolean computeAttachmentSize, boolean computeTextSize,
			boolean computeDigestSize, AtomicLong itemsWithFailedCustomDigestSize, boolean computeFileSize,
			Map processingStagesItems, Map irregularItems, Iterator iterator) {
		// Checked before the loop as well, so a stop throws even when the iterator is empty.
		if (stopRequested) {
			throw new WorkflowExecutionStopRequested();
		}

		while (iterator.hasNext()) {
			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			Item item = (Item) iterator.next();

			long itemAuditedSize = 0;
			long itemAttachedAuditedSize = 0;
			if (computeAuditedSize) {
				itemAuditedSize = getItemAuditedSize(item);

				if (computeAttachmentSize) {
					// Attachment size depends on the audited size, so it stays 0 when audited size
					// is not computed.
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
				}
			}

			long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}

			long itemDigestSize = 0;
			if (computeDigestSize) {
				try {
					itemDigestSize = NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName);
				} catch (InvalidCustomDigestSizeException e) {
					if (logCustomDigestSizeWarnings) {
						LOGGER.warn("Cannot compute digest for item " + item.getGuid() + ", "
								+ ExceptionUtils.getExceptionPrintableMessage(e));
						itemsWithFailedCustomDigestSize.incrementAndGet();
					}
				}
			}

			long itemFileSize = 0;
			if (computeFileSize) {
				itemFileSize = getItemFileSize(item);
			}

			for (Object[] reportViewDetails : reportViews) {
				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView) reportViewDetails[1];

				boolean itemInScope = true;
				// An item is out of scope only when the view names a stage, a set exists for that
				// stage and the set lacks the item. A missing set leaves the item in scope.
				if (reportView.processingStage != null && reportView.processingStage.length() > 0) {
					Set<Item> processingStageItems = (Set<Item>) processingStagesItems.get(reportView.processingStage);
					if (processingStageItems != null && !processingStageItems.contains(item)) {
						itemInScope = false;
					}
				}

				if (itemInScope) {
					// Process one-dimension categories
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
						List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType,
								reportView.verticalFieldProperties, reportView.verticalFieldDateProperties,
								processingStagesItems, irregularItems);

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = categories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2,
									reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2,
									processingStagesItems, irregularItems);
							categories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									categories.add(category1 + "\u001f" + category2);
								}
							}
						}

						SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats
								.get(reportViewName);

						// Totals count the item once, while each category below adds it again.
						// Category sums can therefore exceed the totals when an item falls into
						// several categories.
						if (categories.size() > 0) {
							reportStats.totals.count.incrementAndGet();

							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						for (String category : categories) {
							// putIfAbsent returns null when the new measure was inserted, so the
							// map is read again to get the instance that holds the counts.
							ReportMeasure previousMeasure = reportStats.stats.putIfAbsent(category,
									new ReportMeasure());
							if (previousMeasure == null) {
								previousMeasure = reportStats.stats.get(category);
							}

							previousMeasure.count.incrementAndGet();

							previousMeasure.auditedSize.addAndGet(itemAuditedSize);
							previousMeasure.fileSize.addAndGet(itemFileSize);
							previousMeasure.digestSize.addAndGet(itemDigestSize);
							previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							previousMeasure.textSize.addAndGet(itemTextSize);
						}
					} else {
						// Process two-dimension categories
						List<String> verticalCategories = getItemStatsCategories(item, reportView.verticalFieldType,
								reportView.verticalFieldProperties, reportView.verticalFieldDateProperties,
								processingStagesItems, irregularItems);

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = verticalCategories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2,
									reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2,
									processingStagesItems, irregularItems);
							verticalCategories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									verticalCategories.add(category1 + "\u001f" + category2);
								}
							}
						}

						List<String> horizontalCategories = getItemStatsCategories(item,
								reportView.horizontalFieldType, reportView.horizontalFieldProperties,
								reportView.horizontalFieldDateProperties, processingStagesItems, irregularItems);

						TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats
								.get(reportViewName);

						// Totals need both axes to be non-empty, matching the condition under
						// which grid cells are filled.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();

							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						// Vertical totals are only updated when the item has a horizontal
						// category, so they match the sum of the filled grid cells in that row.
						if (horizontalCategories.size() > 0) {
							for (String category : verticalCategories) {
								ReportMeasure previousMeasure = reportStats.verticalTotals.putIfAbsent(category,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = reportStats.verticalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						// Horizontal totals likewise require a vertical category.
						if (verticalCategories.size() > 0) {
							for (String category : horizontalCategories) {
								ReportMeasure previousMeasure = reportStats.horizontalTotals.putIfAbsent(category,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = reportStats.horizontalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						for (String verticalCategory : verticalCategories) {
							Map<String, ReportMeasure> previousCategoryRecord = reportStats.stats.putIfAbsent(
									verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());
							if (previousCategoryRecord == null) {
								previousCategoryRecord = reportStats.stats.get(verticalCategory);
							}

							for (String horizontalCategory : horizontalCategories) {
								ReportMeasure previousMeasure = previousCategoryRecord.putIfAbsent(horizontalCategory,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = previousCategoryRecord.get(horizontalCategory);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}
					}
				}
			}

			// itemProcessed is called once for each stage whose item set contains this item.
			for (Object[] processingStageDetails : processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				if (((Set<Item>) processingStagesItems.get(processingStageName)).contains(item)) {
					itemProcessed(item, processingStageName);
				}
			}

			// Incremented after all views for the item, so getPercentageComplete counts only fully
			// processed items.
			stageProcessedItems.incrementAndGet();
		}
	}

}
