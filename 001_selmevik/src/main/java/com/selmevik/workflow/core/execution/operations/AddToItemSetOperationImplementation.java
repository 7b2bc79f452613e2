/*
 * Adds the items matched by a scope query to a named item set, creating the set when it is missing
 * and creation is allowed, and deduplicates either through Nuix's own item set logic or through
 * keys computed per item. startTriggered resolves parameters, runs the search and reconciles the
 * set's settings. It then hands off to one of three add routines, each of which does its work on a
 * new background thread and returns at once. Those threads write the stage fields and progress
 * counters and report the outcome through trackFinished, or by setting exception and
 * executionState to ERROR. getPercentageComplete and getPrintablePercentageComplete read the same
 * fields to report progress while the thread runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.core.nuix.CustomDeduplicationField;
import com.selmevik.workflow.core.nuix.CustomItemExpression;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ItemEventInfo;
import nuix.ItemSet;
import nuix.ItemSetBatch;

/**
 * The settings this class acts on (scope, itemSetName, deduplicationMethod, inclusionStrategy,
 * batchName and others) are inherited, while the transient fields below hold state for one run
 * only.
 */
public class AddToItemSetOperationImplementation extends AddToItemSetOperation {
	/**
	 * Logs under the parent operation's class rather than this one.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToItemSetOperation.class);

	/**
	 * Target set, found by name or created in startTriggered; every add routine writes to it.
	 */
	private transient ItemSet itemSet;
	/**
	 * Scope search result; the inclusion strategy may replace it with a widened or narrowed set
	 * before the add, and it sets the size used for progress totals.
	 */
	private transient Set<Item> items;
	/**
	 * Deduplication method the set actually uses, read from its stored settings and refined by the
	 * description markers; this, not the requested method, chooses the add routine.
	 */
	private transient DeduplicationMethod itemSetDeduplicationMethod;
	/**
	 * Either the map built for a new set or the set's own stored settings; it stays null for an
	 * existing set when the version is too old to read settings.
	 */
	private transient Map itemSetSettings;
	/**
	 * Filled only on the legacy family path, by a search separate from the one that fills
	 * nonTopLevelItems.
	 */
	private transient Set<Item> topLevelItems;
	private transient Set<Item> nonTopLevelItems;

	/** Current major execution stage */
	private transient int stageId;

	/** Number of major stages of execution */
	private transient int stageCount;
	
	/** Number of items processed while adding to item set */
	private transient long addToItemSetItemsProcessed;
	
	/** Number of total items expected to process while adding to item set */
	private transient long addToItemSetItemsTotal;
	
	/** Name of stage while adding to item set */
	private transient String addToItemSetItemsStageName;
	
	/** Sub name of stage */
	private transient String stageName;

	/** Type of the current execution stage */
	private transient StageType stageType;

	/** Progress in range [0-1] for the stage only */
	private transient double stageProgress;

	/** Number of items processed while generating items keys */
	private transient AtomicLong itemsProcessed = new AtomicLong(0);

	/** Maximum number of items to process in the whole stage */
	private transient long stageTotalCount;

	/**
	 * True when the running version is below 7.4.0; the family routine then splits the scope into
	 * top-level and non-top-level batches.
	 */
	public boolean usingLegacyWorkaround() {
		return executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0;
	}

	/**
	 * Linear scan of the set's batches for an exact, case-sensitive name match; used only by
	 * getUniqueBatchName.
	 */
	private Boolean batchExists(String batchName, ItemSet itemSet){
		Collection<ItemSetBatch> batches = itemSet.getBatches();
		for(ItemSetBatch batch : batches){
			if (batch.getName().equals(batchName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the caller's thread only up to the choice of add routine, so returning from here
	 * does not mean the items are in the set. Throws when the set is missing and may not be
	 * created, or when it is still null after creation.
	 */
	@Override
	public void startTriggered() throws Exception {
		executionContext.closeAllTabs();
		scope = executionContext.evalParameters(this.scope, this);
		// has-exclusion:0 is ANDed onto the scope so excluded items never reach any of the add
		// paths.
		items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));
		itemSetName = executionContext.evalParameters(this.itemSetName, this);
		itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
		// Captured before any creation, so the log reports whether the set existed at the start.
		boolean itemSetExisted = itemSet != null;
		long itemsInOriginalScope = items.size();
		addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ItemSetName", itemSetName));
		addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ItemSetExistedBefore",
				itemSetExisted ? iu.getString("General.Yes") : iu.getString("General.No")));
		addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ScopeQuery", scope));
		addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.ScopeCount", itemsInOriginalScope));
		LOGGER.info("Scope count: " + itemsInOriginalScope);

		if (!itemSetExisted) {
			LOGGER.info("Itemset '" + itemSetName + "' does not exist");
			if (createIfNotExists) {
				LOGGER.info("Building itemset properties");
				// A new set takes the requested deduplication and deduplicateBy values in their
				// platform string form.
				this.itemSetSettings = new HashMap<>();
				LOGGER.info("Setting property 'deduplication' to '" + deduplicationMethod.toNuixString() + "'");
				this.itemSetSettings.put("deduplication", deduplicationMethod.toNuixString());
				LOGGER.info("Setting property 'deduplicateBy' to '" + deduplicateBy.toNuixString() + "'");
				this.itemSetSettings.put("deduplicateBy", deduplicateBy.toNuixString());
				LOGGER.info("Creating itemset '" + itemSetName + "'");
				this.itemSet = this.executionContext.nuixCase.createItemSet(this.itemSetName, this.itemSetSettings);
				// For the two scripted methods a marker line is appended to the description; later
				// runs read it back when the stored method is MESSAGE_ID, to tell the two apart.
				String scriptedDeduplicationSuffix = "";
				if (this.deduplicationMethod == DeduplicationMethod.MESSAGE_ID) {
					scriptedDeduplicationSuffix =
							"Enter description here...\n" +
							"[DO NOT MODIFY - Selmevik Custom Deduplication Method: Message ID]\n";
				} else if (this.deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
					scriptedDeduplicationSuffix =
							"Enter description here...\n" +
							"[DO NOT MODIFY - Selmevik Custom Deduplication Method: Mapi Search Key]\n";
				}
				// A failed evaluation only adds a warning; itemSetDescription then keeps its
				// unevaluated value and still gets the marker appended.
				try {
					itemSetDescription = executionContext.evalParameters(this.itemSetDescription, this);
				} catch (ParameterException e) {
					addWarning(e.getLocalizedMessage());
				}
				this.itemSet.setDescription(itemSetDescription + scriptedDeduplicationSuffix);
			} else {
				// Without createIfNotExists a missing set stops the operation before any item is
				// added.
				throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
			}
		} else {
			// Settings can be read only from 7.0.0 on; below that, conflicts with an existing set
			// go unchecked.
			Version requiredNuixVersion = new Version("7.0.0");
			int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);

			if (requiredVersionSatisfied >= 0) {
				Map itemSetSettings = this.itemSet.getSettings();
				// The existing set's settings are never changed; a mismatch only adds a warning
				// naming the stored value, in enum form when it maps to one.
				if (!itemSetSettings.get("deduplicateBy").equals(deduplicateBy.toNuixString())) {
					DeduplicateBy conflictingDeduplicateBy = DeduplicateBy.getDeduplicateBy(itemSetSettings.get("deduplicateBy").toString());
					String warning = "Existing item set conflicting setting took precedence - Deduplicate items: ";
					if (conflictingDeduplicateBy == null) {
						warning = warning + itemSetSettings.get("deduplicateBy");
					} else {
						warning = warning + conflictingDeduplicateBy;
					}
					addWarning(warning);
				}
				String nuixDeduplicationMethod = itemSetSettings.get("deduplication").toString().toLowerCase();
				// The stored method passes if it equals either the platform string or the enum
				// name, both compared lowercase, so either spelling raises no warning.
				if (!nuixDeduplicationMethod.equals(deduplicationMethod.toNuixString().toLowerCase()) &&
						!nuixDeduplicationMethod.equals(deduplicationMethod.name().toLowerCase())) {
					DeduplicationMethod conflictingDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSetSettings.get("deduplication").toString());
					String warning = iu.getString("AddToItemSetOperation.Warning.ConflictingSetting");
					if (conflictingDeduplicationMethod == null) {
						warning = warning + itemSetSettings.get("deduplication");
					} else {
						warning = warning + conflictingDeduplicationMethod;
					}
					addWarning(warning);
				}
			}
		}

		// Reached for found and newly created sets alike; null here means createItemSet gave
		// nothing back.
		if (this.itemSet != null) {
			LOGGER.info("Itemset '" + itemSetName + "' found");
			Version requiredNuixVersion = new Version("7.0.0");
			int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied >= 0) {
				//noinspection unchecked
				this.itemSetSettings = this.itemSet.getSettings();
				for (Object itemSetSettingKey : this.itemSetSettings.keySet()) {
					LOGGER.info("ItemSet property '" + itemSetSettingKey + "' has value '" + this.itemSetSettings.get(itemSetSettingKey) + "'");
				}
			}

			if (this.itemSetSettings != null) {
				// The stored value wins over the requested deduplicationMethod when the two
				// differ.
				itemSetDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(this.itemSetSettings.get("deduplication").toString());
				if (itemSetDeduplicationMethod == DeduplicationMethod.MESSAGE_ID) {
					// The Mapi Search Key marker is checked first; a description with neither
					// marker keeps MESSAGE_ID and logs a warning.
					if (this.itemSet.getDescription().contains("Selmevik Custom Deduplication Method: Mapi Search Key")) {
						itemSetDeduplicationMethod = DeduplicationMethod.MAPI_SEARCH_KEY;
						LOGGER.info("Detected custom scripted deduplication method: " + itemSetDeduplicationMethod);
					} else if (this.itemSet.getDescription().contains("Selmevik Custom Deduplication Method: Message ID")) {
						itemSetDeduplicationMethod = DeduplicationMethod.MESSAGE_ID;
						LOGGER.info("Detected custom scripted deduplication method: " + itemSetDeduplicationMethod);
					} else {
						LOGGER.warn("Cannot detect custom scripted deduplication method, defaulting to: " + itemSetDeduplicationMethod);
					}
				}
			}

			addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.InclusionStrategy", inclusionStrategy));

			// A non-null field means keys are computed here and passed to the add; otherwise Nuix
			// deduplicates on its own.
			CustomDeduplicationField customDeduplicationField = CustomDeduplicationField.getFromDeduplicationMethod(itemSetDeduplicationMethod);
			if (customDeduplicationField != null) {
				LOGGER.info("Custom " + customDeduplicationField + " Deduplication");
				addToItemSetWithCustomFieldDeduplication(customDeduplicationField);
			} else {
				addToItemSetWithNuixDeduplication();
			}
		} else {
			// Only reached when creation was allowed but produced no set.
			throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetCreationFailed", itemSetName));
		}
	}

	/**
	 * Two stages: inclusion strategy, then the add. SELECTED_ITEMS lowers stageCount to 1, so the
	 * add alone spans 0 to 1; the other strategies move stageId to 1 once items has been replaced.
	 */
	private void addToItemSetWithNuixDeduplication() throws IOException {
		this.stageCount = 2;
		this.stageId = 0;
		this.stageType = StageType.QUERY;
		this.stageProgress = 0;

		// Any exception on this thread is stored in exception with state ERROR instead of reaching
		// the caller.
		new Thread(() -> {
			try {
				LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
				switch (inclusionStrategy) {
					case SELECTED_ITEMS:
						stageCount--;
						break;
					case SELECTED_ITEMS_AND_DESCENDANTS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						// Each helper's result replaces items, so the logged count, the progress
						// total and the add all use the adjusted set.
						items = ItemsUtils.findItemsAndMaterialDescendants(items);
						LOGGER.info("Scope items and descendants :" + items.size());
						stageId++;
						break;
					case TOP_LEVEL_ITEMS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
						LOGGER.info("Scope top-level items: " + items.size());
						stageId++;
						break;
					case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
						LOGGER.info("Scope top-level items and descendants: " + items.size());
						stageId++;
						break;
				}

				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));


				// Denominator that getAddToItemSetProgress uses for the counts the callback
				// reports.
				this.addToItemSetItemsTotal = items.size();
				this.addToItemSetItemsProcessed = 0;
				this.stageType = StageType.DEDUPLICATE;
				this.stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));

				Map itemSetBatchSettings = new Hashtable<>();
				// A batch name that fails evaluation ends the thread with state ERROR before
				// anything is added.
				try {
					getUniqueBatchName();
				} catch (ParameterException e) {
					LOGGER.error("Cannot get valid batch name", e);
					executionState = ExecutionState.ERROR;
					exception = e;
					return;
				}
				itemSetBatchSettings.put("batch", this.batchName);
				// Nuix calls this during addItems with its current stage name and count;
				// getAddToItemSetProgress turns those into a fraction.
				ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
					addToItemSetItemsStageName = itemEventInfo.getStage();
					addToItemSetItemsProcessed = itemEventInfo.getStageCount();
				};
				itemSetBatchSettings.put("progress", callback);
				LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
				// Goes through addItemsToItemSet so an empty scope is still passed through one
				// addItems call.
				addItemsToItemSet(items, itemSetBatchSettings);
				// Counts target only the batch just written, as
				// item-set-batch:"<set>;originals;<batch>" and the same with duplicates.
				if (deduplicationMethod != DeduplicationMethod.NONE) {
					long countOriginals = executionContext.nuixCase.count("item-set-batch:\"" + itemSet.getName() + ";originals;" + batchName + "\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
					long countDuplicates = executionContext.nuixCase.count("item-set-batch:\"" + itemSet.getName() + ";duplicates;" + batchName + "\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
				}
				// Reached only when every step above completed without throwing.
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception");
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		}).start();
	}

	/**
	 * Chooses by the set's stored deduplicateBy, so an existing set keeps its own grouping; any
	 * value other than INDIVIDUAL, null included, takes the family route.
	 */
	private void addToItemSetWithCustomFieldDeduplication(CustomDeduplicationField customDeduplicationField) throws IOException {
		DeduplicateBy itemSetDeduplicateBy = DeduplicateBy.getDeduplicateBy(itemSetSettings.get("deduplicateBy").toString());
		if (itemSetDeduplicateBy == DeduplicateBy.INDIVIDUAL) {
			LOGGER.info("Custom Deduplication by Individual");
			addToItemSetWithCustomDeduplicationByIndividual(customDeduplicationField);
		} else {
			LOGGER.info("Custom Deduplication by Family");
			addToItemSetWithCustomDeduplicationByFamily(customDeduplicationField);
		}
	}

	/**
	 * Three stages: inclusion strategy, key dictionary, then the add; SELECTED_ITEMS lowers
	 * stageCount to 2. The GUID-to-key map reaches the add through a CustomItemExpression stored
	 * in the batch settings.
	 */
	private void addToItemSetWithCustomDeduplicationByIndividual(CustomDeduplicationField customDeduplicationField) throws IOException {
		this.stageCount = 3;
		this.stageId = 0;
		this.stageType = StageType.QUERY;
		this.stageProgress = 0;

		new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
				switch (inclusionStrategy) {
					case SELECTED_ITEMS:
						stageCount--;
						break;
					case SELECTED_ITEMS_AND_DESCENDANTS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = ItemsUtils.findItemsAndMaterialDescendants(items);
						LOGGER.info("Scope items and descendants :" + items.size());
						stageId++;
						break;
					case TOP_LEVEL_ITEMS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
						LOGGER.info("Scope top-level items: " + items.size());
						stageId++;
						break;
					case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
						LOGGER.info("Scope top-level items and descendants: " + items.size());
						stageId++;
						break;
				}

				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));
				stageName = iu.getString("AddToItemSetOperation.Stage.BuildingDictionary");
				stageType = StageType.BUILD_DICTIONARY;
				LOGGER.info("Computing deduplication key");
				// Reset before guidToKey so BUILD_DICTIONARY progress is itemsProcessed over
				// stageTotalCount; e.g. 250 of 1,000 items with stageId 1 of 3 gives (0.25 + 1) /
				// 3, about 41.7%.
				itemsProcessed.set(0);
				stageTotalCount = items.size();
				Map<String, String> guidToKey =
						ItemsUtils.guidToKey(items, customDeduplicationField, itemsProcessed);
				stageId++;

				Map itemSetBatchSettings = new Hashtable<>();
				try {
					getUniqueBatchName();
				} catch (ParameterException e) {
					LOGGER.error("Cannot get valid batch name", e);
					executionState = ExecutionState.ERROR;
					exception = e;
					return;
				}
				itemSetBatchSettings.put("batch", this.batchName);
				ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
					addToItemSetItemsStageName = itemEventInfo.getStage();
					addToItemSetItemsProcessed = itemEventInfo.getStageCount();
				};
				itemSetBatchSettings.put("progress", callback);
				// The expression gets the deduplicateBy mode, the map and the field, and is passed
				// under the expression key of the batch settings.
				CustomItemExpression customItemExpression = new CustomItemExpression(DeduplicateBy.INDIVIDUAL, guidToKey, customDeduplicationField);
				itemSetBatchSettings.put("expression", customItemExpression);
				this.addToItemSetItemsTotal = items.size();
				this.addToItemSetItemsProcessed = 0;
				this.stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
				this.stageType = StageType.DEDUPLICATE;
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));

				LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
				// Unlike the Nuix path, an empty items set goes straight to addItems without the
				// root-item placeholder.
				itemSet.addItems(items, itemSetBatchSettings);
				if (deduplicationMethod != DeduplicationMethod.NONE) {

					long countOriginals = executionContext.nuixCase.count("item-set-batch:\"" + itemSet.getName() + ";originals;" + batchName + "\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
					long countDuplicates = executionContext.nuixCase.count("item-set-batch:\"" + itemSet.getName() + ";duplicates;" + batchName + "\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
				}
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception");
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		}).start();
	}

	/**
	 * Works on the scope as searched in startTriggered, and below 7.4.0 on two fresh searches
	 * split by the top_level flag, with no inclusion strategy step.
	 */
	private void addToItemSetWithCustomDeduplicationByFamily(CustomDeduplicationField customDeduplicationField) throws IOException {
		new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				// Both searches keep has-exclusion:0, and their results are later added as
				// separate batches.
				if (usingLegacyWorkaround()) {
					nonTopLevelItems = new HashSet<>();
					topLevelItems = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "flag:top_level has-exclusion:0"));
					LOGGER.info("Scope TL items: " + topLevelItems.size());
					nonTopLevelItems = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "!flag:top_level has-exclusion:0"));
					LOGGER.info("Scope nonTL items: " + nonTopLevelItems.size());
				} else {
					LOGGER.info("Scope items: " + items.size());
				}
			} catch (IOException e) {
				LOGGER.error("Error while searching for items", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			try {
				// Four stage slots: stageId moves to 1 after the dictionary, 2 after the first add
				// and 3 after the second, which is counted even when it does not run.
				this.stageCount = 4;
				this.stageId = 0;
				this.stageType = StageType.QUERY;
				this.stageProgress = 0;

				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));

				LOGGER.info("Building dictionary");
				this.stageName = iu.getString("AddToItemSetOperation.Stage.BuildingDictionary");
				this.stageType = StageType.BUILD_DICTIONARY;
				LOGGER.info("Computing deduplication key");
				itemsProcessed.set(0);
				stageTotalCount = items.size();
				Map<String, String> guidToKey =
						ItemsUtils.guidToKey(items, customDeduplicationField, itemsProcessed);
				stageId++;


				Map itemSetBatchSettings = new Hashtable<>();
				try {
					if (usingLegacyWorkaround()) {
						// Legacy mode needs both suffixed names free, e.g. "Run TL" and "Run
						// NonTL", and numbers the shared prefix until they are.
						getUniqueBatchName(new String[]{" TL", " NonTL"});
					} else {
						getUniqueBatchName();
					}
				} catch (ParameterException e) {
					LOGGER.error("Cannot get valid batch name", e);
					executionState = ExecutionState.ERROR;
					exception = e;
					return;
				}
				ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
					addToItemSetItemsStageName = itemEventInfo.getStage();
					addToItemSetItemsProcessed = itemEventInfo.getStageCount();
				};
				itemSetBatchSettings.put("progress", callback);

				CustomItemExpression customItemExpression = new CustomItemExpression(DeduplicateBy.FAMILY, guidToKey, customDeduplicationField);
				itemSetBatchSettings.put("expression", customItemExpression);
				// The top-level batch goes first; the same settings map is reused for the second
				// batch with only its batch name changed.
				if (usingLegacyWorkaround()) {
					itemSetBatchSettings.put("batch", this.batchName + " TL");
					LOGGER.info("Adding topLevelItems " + FormattingUtils.itemsCountToDisplay(topLevelItems.size()) + " to itemSet");
					this.addToItemSetItemsTotal = topLevelItems.size();
				} else {
					itemSetBatchSettings.put("batch", this.batchName);
					LOGGER.info("Adding items " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
					this.addToItemSetItemsTotal = items.size();
				}
				this.addToItemSetItemsProcessed = 0;
				this.stageType = StageType.DEDUPLICATE;
				this.stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));

				if (usingLegacyWorkaround()) {
					itemSet.addItems(topLevelItems, itemSetBatchSettings);
					LOGGER.info("Finished adding topLevelItems " + FormattingUtils.itemsCountToDisplay(topLevelItems.size()) + " to itemSet");
				} else {
					itemSet.addItems(items, itemSetBatchSettings);
					LOGGER.info("Finished adding items " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
				}
				stageId++;

				// Cleared so deduplication progress reads 0 until the callback reports a stage for
				// the second add.
				addToItemSetItemsStageName = null;
				if (usingLegacyWorkaround() && nonTopLevelItems != null) {
					this.addToItemSetItemsTotal = nonTopLevelItems.size();
					this.addToItemSetItemsProcessed = 0;
					this.stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
					this.stageType = StageType.DEDUPLICATE;
					itemSetBatchSettings.put("batch", this.batchName + " NonTL");
					LOGGER.info("Adding nonTopLevelItems " + FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size()) + " to itemSet");
					itemSet.addItems(nonTopLevelItems, itemSetBatchSettings);
					LOGGER.info("Finished nonTopLevelItems " + FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size()) + " to itemSet");
				}
				stageId++;

				if (deduplicationMethod != DeduplicationMethod.NONE) {
					// Legacy counts cover the base name and its TL and NonTL forms, joined with OR
					// in one query.
					String lastItemSetOriginalsBatch = itemSet.getName() + ";originals;" + batchName;
					String lastItemSetDuplicatesBatch = itemSet.getName() + ";duplicates;" + batchName;
					if (usingLegacyWorkaround()) {
						long countOriginals = executionContext.nuixCase.count("item-set-batch:(\"" + lastItemSetOriginalsBatch + "\" OR \"" + lastItemSetOriginalsBatch + " TL\" OR \"" + lastItemSetOriginalsBatch + " NonTL\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
						long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\"" + lastItemSetDuplicatesBatch + "\" OR \"" + lastItemSetDuplicatesBatch + " TL\" OR \"" + lastItemSetDuplicatesBatch + " NonTL\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
					} else {
						long countOriginals = executionContext.nuixCase.count("item-set-batch:(\"" + lastItemSetOriginalsBatch + "\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
						long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\"" + lastItemSetDuplicatesBatch + "\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
					}
				}
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception");
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		}).start();
	}

	/**
	 * With no items, the first root item is added as a placeholder so addItems still runs once
	 * with these settings. Afterwards it is removed with removeDuplicates false, unless some batch
	 * already held it before.
	 */
	private void addItemsToItemSet(Set<Item> items, Map itemSetBatchSettings) throws IOException {
		if (items.size() == 0) {
			Set<Item> dummyItems = new HashSet<>();
			addExecutionLog(iu.getString("AddToItemSetOperation.Log.RootItemAddedAsDummy"));
			Item rootItem =this.executionContext.nuixCase.getRootItems().get(0);
			dummyItems.add(rootItem);
			// Checked before the add, because afterwards the new batch holds the root item as
			// well.
			boolean itemSetContainsRootItem = this.itemSet.getBatches().stream().anyMatch(batch -> {
				Collection<Item> batchItems = this.itemSet.getItems(batch.getName());
				return batchItems.contains(rootItem);
			});
			this.itemSet.addItems(dummyItems, itemSetBatchSettings);
			if (!itemSetContainsRootItem) {
				Map<String, Object> options = new HashMap<>();
				options.put("removeDuplicates", false);
				this.itemSet.removeItems(dummyItems, options);
			}
		} else {
			this.itemSet.addItems(items, itemSetBatchSettings);
		}
	}

	/**
	 * An empty name falls back to the {date_time_local} placeholder, and the evaluated name
	 * becomes the prefix. A name is taken when any prefix plus suffix batch exists. The counter
	 * starts at 1 and is raised before use, so the retries are "Import 2", then "Import 3". The
	 * result is written to batchName, not returned.
	 */
	private void getUniqueBatchName(String[] suffixes) throws ParameterException {

		if (this.batchName.length() == 0) {
			this.batchName = "{date_time_local}";
		}
		this.batchName = executionContext.evalParameters(this.batchName, this);
		String batchNamePrefix = this.batchName;
		boolean batchNameUnique = true;
		for (String suffix : suffixes) {
			batchNameUnique = batchNameUnique && !batchExists(this.batchName + suffix, this.itemSet);
		}
		int evidenceNameCounter = 1;
		while (!batchNameUnique) {
			LOGGER.warn("Batch name '" + this.batchName + "' is not unique in item set '" + itemSetName + "'");
			evidenceNameCounter++;
			this.batchName = batchNamePrefix + " " + evidenceNameCounter;
			batchNameUnique = true;
			for (String suffix : suffixes) {
				batchNameUnique = batchNameUnique && !batchExists(this.batchName + suffix, this.itemSet);
			}
		}
	}

	/**
	 * A single empty suffix means only the plain name is checked.
	 */
	private void getUniqueBatchName() throws ParameterException {
		getUniqueBatchName(new String[]{""});
	}

	/**
	 * Joins up to three parts with " / ": the percentage to two decimals, the stage name, and the
	 * processed count when above zero. During DEDUPLICATE the callback's stage replaces stageName,
	 * and that change persists for later calls.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		long stageItems = 0;
		if (stageType == StageType.DEDUPLICATE) {
			if (addToItemSetItemsStageName != null) {
				stageName = FormattingUtils.stageToString(addToItemSetItemsStageName);
			}
			stageItems = addToItemSetItemsProcessed;
		} else if (this.stageType == StageType.BUILD_DICTIONARY) {
			stageItems = itemsProcessed.get();
		}
		double percentageComplete = this.getNormalizedPercentageComplete();
		// The percentage part is left out when the normalized value is NaN, keeping the other
		// parts.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result + stageName;
		}

		if (stageItems > 0){
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result + iu.getNumeralString("AddToItemSetOperation.Progress.ItemsProcessed", stageItems);
		}
		return result;
	}
	
	/**
	 * Splits the callback's two stages into halves: deduplicating covers 0 to 0.5 and assigning
	 * 0.5 to 1. For example, assigning with 300 of 1,000 gives 0.5 + 0.15 = 0.65. No stage yet, or
	 * any other name, gives 0.
	 */
	private double getAddToItemSetProgress() {
		if (addToItemSetItemsStageName == null) {
			return 0;
		}
		
		double percentage = 0;

		double stagePercentage = (double) addToItemSetItemsProcessed / addToItemSetItemsTotal;

		switch (addToItemSetItemsStageName) {
			case "item_set_deduplicating":
				percentage = stagePercentage / 2;
				break;
			case "item_set_assigning":
				percentage = 0.5 + (stagePercentage / 2);
				break;
		}
		return percentage;
	}
	
	/**
	 * Overall fraction is (stageProgress + stageId) / stageCount. On the Nuix path at 0.65 stage
	 * progress, SELECTED_ITEMS (count 1, id 0) gives 0.65, while TOP_LEVEL_ITEMS (count 2, id 1)
	 * gives 0.825. stageProgress is written as a side effect.
	 */
	@Override
	protected double getPercentageComplete() {

		stageProgress = 0;
		if (this.stageType == StageType.DEDUPLICATE) {
			stageProgress = getAddToItemSetProgress();
		} else if (this.stageType == StageType.BUILD_DICTIONARY) {
			stageProgress = (double) itemsProcessed.get() / stageTotalCount;
		}
		double percentageComplete = (stageProgress + stageId) / stageCount;

		// With a cap of 0.9999, a full 100% appears only in the FINISHED state.
		if (executionState != ExecutionState.FINISHED) {
			// The operation may still be running
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		// With a floor of 0.0001, a QUERY stage that has no fractional progress still shows a
		// nonzero value.
		if (executionState != ExecutionState.NOT_STARTED) {
			// The operation may have already started
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	/**
	 * Execution stage
	 */
	enum StageType {
		/**
		 * Adds no fractional progress; only whole stageId steps count while it is current.
		 */
		QUERY,
		/**
		 * Progress comes from the counts reported by the addItems callback.
		 */
		DEDUPLICATE,
		/**
		 * Progress comes from itemsProcessed over stageTotalCount.
		 */
		BUILD_DICTIONARY
	}
}
