package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nuix.Case;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemSet;
import nuix.ItemSetBatch;
import nuix.ProductionSet;

/**
 * Collects the statistics of the current case into utilization records: one NuixCaseStat per
 * value of each chosen metric (evidence container, custodian, language, tag, year, item set,
 * production set, exclusion, plus the whole case), and, with scanHistory, the sessions and
 * operations found in the case history through SessionStats.
 */
public class ScanCaseStatisticsOperationImplementation extends ScanCaseStatisticsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScanCaseStatisticsOperationImplementation.class);

	private transient String customDigestSizeMetadataFieldName;
	private transient String scanEventType;
	private transient String stageName;
	private transient long itemsCount;
	private transient long itemsProcessed;

	public String getCustomDigestSizeMetadataFieldName() {
		return customDigestSizeMetadataFieldName;
	}

	/** The kind of history event being scanned, shown with the progress. */
	public void setScanEventType(String scanEventType) {
		this.scanEventType = scanEventType;
	}

	/** The parameter's value, or null when it is not set. */
	private String getParameterIfSet(String parameter) throws ParameterException {
		return executionContext.evalStringParameter(parameter, this);
	}

	private void addToStat(Map<String, NuixCaseStat> stats, String metricType, String metricValue, Item item) {
		NuixCaseStat stat = stats.computeIfAbsent(metricType + "\u0000" + metricValue, k -> {
			NuixCaseStat newStat = new NuixCaseStat();
			newStat.setNuixCaseId(executionContext.nuixCase.getGuid());
			newStat.setMetricType(metricType);
			newStat.setMetricValue(metricValue);
			newStat.setItemsCount(0L);
			newStat.setPhysicalCount(0L);
			newStat.setPhysicalSize(0L);
			newStat.setAuditedCount(0L);
			newStat.setAuditedSize(0L);
			newStat.setDigestSize(0L);
			return newStat;
		});
		stat.setItemsCount(stat.getItemsCount() + 1);
		if (item.isPhysicalFile()) {
			stat.setPhysicalCount(stat.getPhysicalCount() + 1);
			stat.setPhysicalSize(stat.getPhysicalSize() + item.getFileSize());
		}
		if (item.isAudited()) {
			stat.setAuditedCount(stat.getAuditedCount() + 1);
			stat.setAuditedSize(stat.getAuditedSize() + item.getAuditedSize());
		}
		if (computeDigestSize) {
			try {
				stat.setDigestSize(stat.getDigestSize() + NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName));
			} catch (InvalidCustomDigestSizeException e) {
				LOGGER.debug("Cannot compute digest for item " + item.getGuid());
			}
		}
	}

	@Override
	protected void startTriggered() throws Exception {
		customDigestSizeMetadataFieldName = getParameterIfSet("{custom_digest_size_metadata_field_name}");
		String matterId = getParameterIfSet("{matter_id}");

		startTriggerThread = new Thread(() -> {
			try {
				long scanStart = System.currentTimeMillis();
				Case nuixCase = executionContext.nuixCase;

				NuixCase nuixCaseRecord = new NuixCase();
				nuixCaseRecord.setNuixCaseId(nuixCase.getGuid());
				nuixCaseRecord.setNuixCaseName(nuixCase.getName());
				nuixCaseRecord.setNuixCaseLocation(nuixCase.getLocation().getAbsolutePath());
				utilizationRecords.getNuixCases().add(nuixCaseRecord);

				stageName = iu.getString("ScanCaseStatisticsOperation.Stage.ScanningItems");
				Collection<Item> items = nuixCase.searchUnsorted("");
				itemsCount = items.size();
				// Sorted so that the records come out in a stable order.
				Map<String, NuixCaseStat> stats = new TreeMap<>();
				for (Item item : items) {
					if (stopRequested || System.currentTimeMillis() - scanStart > maxScanDuration * 1000) {
						break;
					}
					addToStat(stats, "CASE", "", item);
					// The first path name is the evidence container.
					if (scanEvidenceContainers && !item.getPathNames().isEmpty()) {
						addToStat(stats, "EVIDENCE_CONTAINER", item.getPathNames().get(0), item);
					}
					if (scanCustodians && item.getCustodian() != null) {
						addToStat(stats, "CUSTODIAN", item.getCustodian(), item);
					}
					if (scanLanguages && item.getLanguage() != null) {
						addToStat(stats, "LANGUAGE", item.getLanguage(), item);
					}
					if (scanTags) {
						for (String tag : item.getTags()) {
							addToStat(stats, "TAG", tag, item);
						}
					}
					if (scanDateRanges && item.getDate() != null) {
						addToStat(stats, "YEAR", String.valueOf(item.getDate().getYear()), item);
					}
					if (scanExclusions && item.getExclusion() != null) {
						addToStat(stats, "EXCLUSION", item.getExclusion(), item);
					}
					itemsProcessed++;
				}
				if (scanItemSets) {
					for (ItemSet itemSet : nuixCase.getAllItemSets()) {
						for (ItemSetBatch batch : itemSet.getBatches()) {
							for (Item item : itemSet.getItems(batch.getName())) {
								addToStat(stats, "ITEM_SET", itemSet.getName(), item);
							}
						}
					}
				}
				if (scanProductionSets) {
					for (ProductionSet productionSet : nuixCase.getProductionSets()) {
						for (Item item : productionSet.getItems()) {
							addToStat(stats, "PRODUCTION_SET", productionSet.getName(), item);
						}
					}
				}
				utilizationRecords.getNuixCaseStats().addAll(stats.values());
				addExecutionLog(iu.getNumeralString("ScanCaseStatisticsOperation.Log.CaseStatistics", stats.size()));

				if (scanHistory && !stopRequested) {
					stageName = iu.getString("ScanCaseStatisticsOperation.Stage.ScanningHistory");
					Map<String, Object> historyOptions = new HashMap<>();
					historyOptions.put("order", "start_date_ascending");
					List<SessionStats> sessions = new ArrayList<>();
					SessionStats sessionStats = new SessionStats(nuixCase, executionContext.nuixUtilities, matterId, this);
					for (HistoryEvent event : nuixCase.getHistory(historyOptions)) {
						if (stopRequested || System.currentTimeMillis() - scanStart > maxScanDuration * 1000) {
							break;
						}
						sessionStats.processEvent(event);
						if (sessionStats.sessionEnded()) {
							sessions.add(sessionStats);
							sessionStats = new SessionStats(nuixCase, executionContext.nuixUtilities, matterId, this);
						}
					}
					sessionStats.endSession();
					if (sessionStats.sessionEnded()) {
						sessions.add(sessionStats);
					}

					long sessionsCount = 0;
					for (SessionStats scannedSession : sessions) {
						if (skipSelmevikEngineSessions && scannedSession.getIsSelmevikSession()) {
							continue;
						}
						Session session = scannedSession.getSession();
						session.setSessionStartEpoch(scannedSession.getSessionStartDate().getMillis());
						session.setSessionEndEpoch(scannedSession.getSessionEndDate().getMillis());
						utilizationRecords.getSessions().add(session);
						for (com.selmevik.automate.utils.utilization.Operation operation : scannedSession.getOperations()) {
							operation.setSessionId(session.getSessionId());
							operation.setNuixCaseId(nuixCase.getGuid());
							utilizationRecords.getOperations().add(operation);
						}
						sessionsCount++;
					}
					addExecutionLog(iu.getNumeralString("ScanCaseStatisticsOperation.Log.Sessions", sessionsCount));
				}

				if (stopRequested) {
					trackStopped();
					return;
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

	@Override
	protected void stopTriggered() {
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = itemsCount > 0 ? itemsProcessed / (double) itemsCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + stageName;
		}
		if (scanEventType != null) {
			result += " / " + scanEventType;
		}
		return result;
	}
}
