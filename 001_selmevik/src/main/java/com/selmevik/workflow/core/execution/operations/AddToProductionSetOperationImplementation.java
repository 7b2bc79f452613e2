/*
 * Adds the items matched by a search scope to a Nuix production set and chooses how their document
 * numbers are assigned. startTriggered resolves parameters on the caller's thread, then starts a
 * worker thread that finds, reuses or creates the set, searches and optionally sorts the items,
 * applies one numbering scheme and adds the items. Progress is shared through fields that the
 * worker thread and the Nuix progress callback write and that getPercentageComplete and
 * getPrintablePercentageComplete read. stopTriggered raises a volatile flag that the numbering
 * loops check between items.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.selmevik.workflow.core.utils.general.StringCleaner;
import com.selmevik.workflow.core.utils.nuix.CustomFieldsItemExpression;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.DocumentNumber;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemEventCallback;
import nuix.ProductionSet;

import org.apache.commons.lang3.NotImplementedException;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Runs the add-to-production-set step on its own thread; the configuration fields it reads and the
 * executionContext come from AddToProductionSetOperation.
 */
public class AddToProductionSetOperationImplementation extends AddToProductionSetOperation {
	/**
	 * Logs under the parent class's name, so this class's messages show up under that logger.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);

	/**
	 * This is set when a new set is created or an existing set with an imported scheme is reused,
	 * and it is compared against the prefixes of other
	 * sets when numbering continues.
	 */
	public transient String effectiveDocumentIdPrefix;

	/**
	 * Set only by family numbering (first DocID built) or by the prefix/folder/page and
	 * prefix/box/folder/page schemes (a sample of the first number); when it stays null, the log
	 * falls back to the set's own first document number.
	 */
	private transient String effectiveFirstDocumentId;

	/**
	 * Set only by family numbering, to the DocID of the last item in scope order.
	 */
	private transient String effectiveLastDocumentId;

	/**
	 * The set that items are finally added to; replaced by getNextProductionSetName or
	 * newProductionSet when the requested set is frozen or missing.
	 */
	private transient ProductionSet productionSet;

	/**
	 * True when a set with the requested name was found before any renaming or creation.
	 */
	private transient boolean productionSetExisted;

	/**
	 * True when the requested set existed but was frozen, which forces the search for a numbered
	 * alternative name.
	 */
	private transient boolean productionSetFrozen;

	/**
	 * Name actually used, which differs from productionSetName only when the requested set was
	 * frozen.
	 */
	private transient String effectiveProductionSetName;

	/**
	 * Current stage label, written by the worker thread and by the Nuix progress callback;
	 * getPercentageComplete switches on it.
	 */
	private transient String addToProductionSetItemsStageName;

	/**
	 * Replaced with a fresh counter at the start of each stage, so the progress counts of one
	 * stage never carry into the next.
	 */
	private transient AtomicLong countItemsProcessed = new AtomicLong(0);

	/**
	 * Scope size, the denominator for the per-stage fraction; stays zero until the items are
	 * found, which keeps progress at the stage boundary.
	 */
	private transient long countTotalItems;

	/**
	 * Number of progress stages before the extra ones added in getPercentageComplete: 3, plus 1
	 * when items are sorted, minus 2 for the plain document ID scheme.
	 */
	private transient int stageCount;

	/**
	 * Index of the current stage, advanced by the worker thread as each stage starts.
	 */
	private transient int stageId;

	/**
	 * Volatile so the flag set by stopTriggered on another thread is seen by the worker thread and
	 * the parallel numbering tasks.
	 */
	private transient volatile boolean stopRequested = false;


	private transient boolean promptedForNumberingAtExecution;

	private transient String lastStageName;

	private transient long lastAddToProductionSetItemsProcessed;

	/**
	 * Finds the first usable name by counting up from the requested one and returns the existing
	 * non-frozen set with that name, or null when none exists. For example, if "Batch 3" and
	 * "Batch 4" are frozen, the result is the name "Batch 5". effectiveProductionSetName is left
	 * holding the chosen name.
	 */
	private ProductionSet getNextProductionSetName() throws IOException, ParameterException {
		// Initialize default Production Set name prefix
		if (productionSetName.length() == 0) {
			// Used when no name is configured; the trailing 1 lets the counter below continue as
			// 2, 3, and so on.
			effectiveProductionSetName = "Production {date} 1";
		} else {
			effectiveProductionSetName = productionSetName;
		}
		// Placeholders such as {date} are resolved before the lookup, so uniqueness is checked on
		// the final text.
		effectiveProductionSetName = executionContext.evalParameters(effectiveProductionSetName, this);
		String productionSetNamePrefix = effectiveProductionSetName;
		ProductionSet existingProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);
		// A name is usable when no set has it or the set that has it can still take items.
		boolean productionSetNameValid = (existingProductionSet == null) || (existingProductionSet.isFrozen() == false);
		int productionSetNameCounter = 1;
		// Splits on single spaces, so only the text after the last space is tried as a counter; a
		// one-word name such as "Batch" keeps counter 1 and becomes "Batch 2" when taken.
		String[] splits = effectiveProductionSetName.split(" ");
		if (splits.length > 1) {
			String lastSplit = splits[splits.length - 1];
			try {
				// If the name ends with a number, such as "Cool stuff 42", continue counting from that number
				String tempProductionSetNamePrefix = effectiveProductionSetName.substring(0, effectiveProductionSetName.length() - lastSplit.length() - 1);
				// Parsing runs after the prefix is cut but before it is stored, so a non-numeric
				// last word leaves both prefix and counter unchanged.
				productionSetNameCounter = Integer.parseInt(lastSplit);

				productionSetNamePrefix = tempProductionSetNamePrefix;
			} catch (Exception exc) {
				// Last word is not a number, keep the whole name as prefix
			}
		}
		// The first pass checks the name as given; each later pass adds one to the counter and
		// rebuilds "prefix counter" until a free or unfrozen name is found.
		while (productionSetNameValid == false) {
			LOGGER.warn("Production Set name '" + effectiveProductionSetName + "' is not unique");
			productionSetNameCounter++;
			effectiveProductionSetName = productionSetNamePrefix + " " + productionSetNameCounter;
			existingProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);
			productionSetNameValid = (existingProductionSet == null) || (existingProductionSet.isFrozen() == false);
		}
		// Null means the caller must create a set under effectiveProductionSetName.
		return existingProductionSet;
	}

	/**
	 * Returns null unless continuedNumbering is on. Otherwise it scans every other set in the case
	 * and keeps those whose next number has the same PREFIX as effectiveDocumentIdPrefix, none of
	 * the forbidden components and all of the required ones. Among these it returns the set with
	 * the highest next number. A set that throws while being checked is logged and skipped, and a
	 * failure to list the sets gives null.
	 */
	private ProductionSet findHighestNumberProductionSet(Set<String> requiredComponents, Set<String> forbiddenComponents) {
		ProductionSet candidate = null;

		// Callers only read from the result when it is not null, so they keep their configured
		// start values when numbering is not continued.
		if (continuedNumbering) {
			LOGGER.info("Attempting to extract previous DocumentID");
			List<ProductionSet> existingProductionSets = null;
			try {
				existingProductionSets = executionContext.nuixCase.getProductionSets();
				for (ProductionSet existingProductionSet : existingProductionSets) {
					try {
						// The target set is skipped so that numbering never continues from itself.
						if (existingProductionSet.getName().equals(productionSet.getName())) {
							continue;
						}
						DocumentNumber documentNumber = null;
						documentNumber = existingProductionSet.getNextDocumentNumber();
						LOGGER.info("Testing " + existingProductionSet.getName() + " next number " + documentNumber);

						boolean eligible = true;

						// Check prefix
						String existingPrefix = (String)documentNumber.getComponent("PREFIX");
						// Requires effectiveDocumentIdPrefix to be set first; a null component
						// prefix throws here and is handled by the per-set catch.
						if (!existingPrefix.equals(this.effectiveDocumentIdPrefix)) {
							LOGGER.info("\tPrefix mismatch, got " + existingPrefix + " vs. expected " + this.effectiveDocumentIdPrefix
							+ "");
							eligible = false;
						}

						// Check components
						Set<String> componentNames = new HashSet<>(documentNumber.getComponentNames());
						// The forbidden check keeps, for example, a box/folder/page set from
						// seeding a folder/page scheme that has no BOX component.
						if (eligible) {
							for (String componentName : componentNames) {
								if (forbiddenComponents.contains(componentName)) {
									eligible = false;
									LOGGER.info("\tUnexpected component " + componentName);
									break;
								}
							}
						}
						// Every required component must be present, or the cast of that component
						// in the caller would fail.
						if (eligible) {
							for (String componentName : requiredComponents) {
								if (componentNames.contains(componentName) == false) {
									LOGGER.info("\tMissing required component " + componentName);
									eligible = false;
									break;
								}
							}
						}

						// The first match is taken as is; later matches replace it only when their
						// next number is greater.
						if (eligible) {
							LOGGER.info("\tMatch");
							if (candidate == null) {
								LOGGER.info("\tTracking number");
								candidate = existingProductionSet;
								continue;
							}

							// Compares the formatted numbers as text, character by character, so
							// numbers of equal width and zero padding order as numbers, for
							// example "ABC0100" after "ABC0099".
							if (existingProductionSet.getNextDocumentNumber().toString().compareTo(
									candidate.getNextDocumentNumber().toString()) > 0) {
								LOGGER.info("\tTracking number");
								candidate = existingProductionSet;
							} else {
								LOGGER.info("\tNumber lower than previous highest");
							}
						}
					} catch (Exception exc) {
						LOGGER.warn("Could not extract next Document ID number from Production Set "
								+ existingProductionSet.getName(), exc);
					}
				}
			} catch (IOException e) {
				LOGGER.warn("Could not get Production Sets", e);
			}
		}
		// The caller reads the start values from this set's next document number components.
		return candidate;
	}

	/**
	 * The three values resolved before the thread starts are the ones that fail early; a
	 * description that cannot be resolved only adds a warning and the run goes on.
	 */
	@Override
	public void startTriggered() throws Exception {
		// Run the first parameter substitutions on the calling thread
		scope = executionContext.evalParameters(scope, this);
		// Unlike the description, a failure to resolve scope or name propagates to the caller and
		// the thread is never started.
		productionSetName = executionContext.evalParameters(productionSetName, this);
		try {
			productionSetDescription = executionContext.evalParameters(productionSetDescription, this);
		} catch (ParameterException e) {
			addWarning(e.getLocalizedMessage());
		}

		AddToProductionSetOperationImplementation currentOperation = this;
		// All remaining work runs on this thread; any Throwable ends in the catch at the bottom,
		// which records it and sets the ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
				// Initialize custom parameters
				try {
					// Each numeric parameter is optional: a value that is not an integer,
					// including placeholder text that did not resolve, leaves the configured field
					// unchanged.
					startNumberingAt = Integer
							.parseInt(executionContext.evalParameters("{docid_start_numbering_at}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}
				// The start values actually used are published as {last_...} parameters for later
				// operations; only the numbering, box, folder and page starts are published.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter(
						"{last_docid_start_numbering_at}", String.valueOf(
								startNumberingAt)));

				try {
					documentIdDigits = Integer
							.parseInt(executionContext.evalParameters("{docid_digits}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					familyDigits = Integer
							.parseInt(executionContext.evalParameters("{docid_family_digits}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdBoxStart = Integer
							.parseInt(executionContext.evalParameters("{box_start_at}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{last_box_start_at}", String.valueOf(documentIdBoxStart)));

				try {
					documentIdBoxCycleFrom = Integer
							.parseInt(executionContext.evalParameters("{box_cycle_from}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdBoxCycleTo = Integer
							.parseInt(executionContext.evalParameters("{box_cycle_to}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdFolderStart = Integer
							.parseInt(executionContext.evalParameters("{folder_start_at}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{last_folder_start_at}", String.valueOf(documentIdFolderStart)));

				try {
					documentIdFolderCycleFrom = Integer
							.parseInt(executionContext.evalParameters("{folder_cycle_from}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdFolderCycleTo = Integer
							.parseInt(executionContext.evalParameters("{folder_cycle_to}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdPageStart = Integer
							.parseInt(executionContext.evalParameters("{page_start_at}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{last_page_start_at}", String.valueOf(documentIdPageStart)));

				try {
					documentIdPageCycleFrom = Integer
							.parseInt(executionContext.evalParameters("{page_cycle_from}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				try {
					documentIdPageCycleTo = Integer
							.parseInt(executionContext.evalParameters("{page_cycle_to}", currentOperation));
				} catch (Exception exc) {
					// We didn't evaluate a number
				}

				// Compared to its own placeholder text, so the configured pageDelimiter is
				// replaced only when the parameter resolved to something, even an empty string.
				String pageDelimiterParameterValue = executionContext.evalParameters("{numbering_delimiter}",
						currentOperation);
				if (!pageDelimiterParameterValue.equals("{numbering_delimiter}")) {
					pageDelimiter = pageDelimiterParameterValue;
				}

				// Close all open items in tabs
				executionContext.closeAllTabs();

				try {
					// Looks up the name as resolved in the lines above, before any renaming.
					productionSet = executionContext.nuixCase.findProductionSetByName(productionSetName);
				} catch (IOException exc) {
					LOGGER.error("Error finding Production Set by name", exc);
					exception = exc;
					executionState = ExecutionState.ERROR;
					return;
				}
				// An I/O failure in the lookup ends the run above, so this flag is only set after
				// a lookup that succeeded.
				productionSetExisted = (productionSet != null);
				LOGGER.info("Production Set existed: " + productionSetExisted);
				// A frozen set cannot take items, so a numbered alternative name is sought and a
				// warning names both the requested and the chosen name.
				if (productionSetExisted && productionSet.isFrozen()) {
					LOGGER.info("ProductionSet '" + productionSetName + "' exists but it's frozen");
					productionSetFrozen = true;
					try {
						// May return an existing unfrozen set under the new name, or null, in
						// which case the set is created further down.
						productionSet = getNextProductionSetName();
						addWarning(iu.getFormattedString("AddToProductionSetOperation.Warning.RequestedProductionSet",
								productionSetName, effectiveProductionSetName));
					} catch (IOException exc) {
						LOGGER.error("Error getting next production set name", exc);
						exception = exc;
						executionState = ExecutionState.ERROR;
						return;
					} catch (ParameterException exc) {
						LOGGER.error("Cannot get valid production set name", exc);
						executionState = ExecutionState.ERROR;
						exception = exc;
						return;
					}
				} else {
					// For a set that is missing or usable, the effective name is the requested
					// one.
					effectiveProductionSetName = productionSetName;
				}

				LOGGER.info("Effective Production Set name: " + effectiveProductionSetName);
				addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetName",
						effectiveProductionSetName));
				addExecutionLog(
						iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetExistedBefore",
								productionSetExisted));

				// True only when this run created the set; numbering options are written only to
				// such a set, and an existing set keeps its own.
				boolean createdProductionSet = false;
				if (productionSetExisted && (productionSetFrozen == false)) {
					// Use family numbering when the existing production set has an imported numbering scheme
					Map<?, ?> productionSetNumberingOptions = productionSet.getNumberingOptions();
					// The presence of the "imported" key alone decides the scheme: an existing set
					// that was numbered from item numbers by an earlier run is numbered the same
					// way again, whatever the configured familyNumbering.
					Object importedNumberingOption = productionSetNumberingOptions.get("imported");
					if (importedNumberingOption != null) {
						LOGGER.info("Existing production set has imported numbering scheme");
						// The prefix must be resolved here too, because family numbering builds
						// DocIDs from it and a reused set skips the creation path that normally
						// sets it.
						familyNumbering = true;
						effectiveDocumentIdPrefix = StringCleaner.cleanDocumentIdPrefix(
								executionContext.evalParameters(documentIdPrefix, currentOperation));
					} else {
						LOGGER.info("Existing production does not have imported numbering scheme");
						familyNumbering = false;
					}
				} else {
					// With creation disabled, a missing or frozen set ends the run with an error
					// instead of creating a new set.
					if (createIfNotExistsOrFrozen == false) {
						if (!productionSetExisted) {
							LOGGER.error("Production Set " + productionSetName + " does not exist");
							exception = new Exception(iu.getFormattedString(
									"AddToProductionSetOperation.Exception.ProductionSetNameDoesNotExist",
									productionSetName));

							executionState = ExecutionState.ERROR;
							return;
						} else {
							LOGGER.error("Production Set " + productionSetName + " was frozen");
							exception = new Exception(iu.getFormattedString(
									"AddToProductionSetOperation.Exception.ProductionSetNameWasFrozen",
									productionSetName));
							executionState = ExecutionState.ERROR;
							return;
						}
					}

					// The Production Set is either frozen or does not exist
					ProductionSet effectiveProductionSet = executionContext.nuixCase
							.findProductionSetByName(effectiveProductionSetName);
					// A renamed set returned by getNextProductionSetName may already exist; then
					// it is reused without new numbering options and effectiveDocumentIdPrefix is
					// not set here.
					if (effectiveProductionSet == null) {
						LOGGER.info("Creating Production Set");
						// Make production set
						Map<String, String> productionSetOptions = new HashMap<String, String>();
						// The description is the only option given at creation; numbering options
						// are set later, once the scheme is known.
						productionSetOptions.put("description", productionSetDescription);

						try {
							productionSet = executionContext.nuixCase.newProductionSet(effectiveProductionSetName,
									productionSetOptions);
							createdProductionSet = true;
						} catch (IOException exc) {
							LOGGER.error("Error creating new Production Set", exc);
							exception = exc;
							executionState = ExecutionState.ERROR;
							return;
						}

						LOGGER.info("Unpacking DocumentID prefix: " + documentIdPrefix);
						try {
							// Resolution failure is fatal here, because every numbering scheme
							// below puts this prefix into the numbers.
							effectiveDocumentIdPrefix = executionContext.evalParameters(documentIdPrefix, currentOperation);
						} catch (ParameterException exc) {
							LOGGER.error("Cannot get valid document ID prefix", exc);
							executionState = ExecutionState.ERROR;
							exception = exc;
							return;
						}

						LOGGER.info("Cleaning DocumentID prefix: " + effectiveDocumentIdPrefix);
						// The cleaned prefix is the value compared against other sets' PREFIX
						// components when numbering continues.
						effectiveDocumentIdPrefix = StringCleaner.cleanDocumentIdPrefix(effectiveDocumentIdPrefix);

						LOGGER.info("Cleaned DocumentID prefix: " + effectiveDocumentIdPrefix);
					}
				}

				// Three base stages: searching, building the numbers and assigning them; sorting
				// by position or custom fields adds one.
				stageCount = 3;
				if ((sortOrder == SortOrder.POSITION) || (sortOrder == SortOrder.CUSTOM)) {
					stageCount++;
				}
				stageId = 0;

				// Number widths derived from the upper bounds of the cycles
				int documentIdFolderNumberPadding = 1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo));
				// Widths come from the cycle upper bounds: a bound of 999 gives 1 + floor(2.9996)
				// = 3 digits and 1000 gives 4.
				int documentIdPageNumberPadding = 1 + (int) Math.floor(Math.log10(documentIdPageCycleTo));
				int documentIdBoxNumberPadding = 1 + (int) Math.floor(Math.log10(documentIdBoxCycleTo));

				addToProductionSetItemsStageName = iu
						.getString("AddToProductionSetOperation.Stage.SearchingForItemsInScope");
				// Assigned inside the try; every failure path in the try returns, so items is not
				// null after it.
				List<Item> items = null;
				try {
					Map<String, String> searchOptions = new HashMap<String, String>();
					if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
						// Date ordering is done by the search itself, with the top-level GUID as a
						// tie-breaker so that each family's items stay together in the result.
						searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
					} else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
						searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
					}

					addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ScopeQuery", scope));
					// Excluded items are removed from every scope by adding the has-exclusion:0
					// clause.
					String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
					LOGGER.info("Searching for " + scopeQuery);
					// The count logged next is the scope size after the exclusion filter.
					items = executionContext.nuixCase.search(scopeQuery, searchOptions);
					addExecutionLog(iu.getNumeralString("AddToProductionSetOperation.Log.ScopeCount", items.size()));

					if (sortOrder == SortOrder.CUSTOM) {
						String sortOrderRepresentation = "";
						// Each sort field entry is read as [field name, direction], giving a log
						// line such as "name (ascending), date (descending)".
						for (Object[] sortFieldDetails : sortFields) {
							if (sortOrderRepresentation.length() > 0) {
								sortOrderRepresentation += ", ";
							}
							sortOrderRepresentation += sortFieldDetails[0] + " ("
									+ sortFieldDetails[1].toString().toLowerCase() + ")";
						}
						addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder",
								sortOrderRepresentation));
					} else {
						addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sortOrder));
					}

					// Position and custom sorts run after the search and each count as one
					// progress stage.
					if (sortOrder == SortOrder.POSITION) {
						stageId++;
						LOGGER.info("Sorting items");
						addToProductionSetItemsStageName = iu.getString(
								"AddToProductionSetOperation.Stage.SortingItems");
						// Replaces the list with the sorted one, so the numbering loops see items
						// in this order.
						items = executionContext.nuixUtilities.getItemSorter()
								.sortItems(items, new ItemSortablePathNameExpression());
					}

					if (sortOrder == SortOrder.CUSTOM) {
						stageId++;
						LOGGER.info("Sorting items");
						addToProductionSetItemsStageName = iu.getString(
								"AddToProductionSetOperation.Stage.SortingItems");
						items = executionContext.nuixUtilities.getItemSorter()
								.sortItems(items, new CustomFieldsItemExpression(sortFields));
					}
				} catch (IOException exc) {
					LOGGER.error("Error searching scope items: " + scope, exc);
					exception = exc;
					executionState = ExecutionState.ERROR;
					return;
				}

				LOGGER.info("Scope items: " + items.size());
				Map<String, Object> addOptions = new HashMap<String, Object>();
				// Nuix progress events overwrite both the stage label and the processed count,
				// which lets getPercentageComplete react to Nuix's own stage names during
				// addItems.
				ItemEventCallback callback = itemEventInfo -> {
					addToProductionSetItemsStageName = itemEventInfo.getStage();
					countItemsProcessed.set(itemEventInfo.getStageCount());
				};
				// Passed to addItems below along with any import option added by the numbering
				// branch.
				addOptions.put("progress", callback);

				addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.InclusionStrategy",
						inclusionStrategy));
				// The numbering schemes below run only in the default branch; the three strategies
				// listed throw before anything is added.
				switch (inclusionStrategy) {
				case SELECTED_ITEMS_AND_DESCENDANTS:
					throw new NotImplementedException(iu.getString(
							"AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
				case TOP_LEVEL_ITEMS:
					throw new NotImplementedException(iu.getString(
							"AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
				case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
					throw new NotImplementedException(iu.getString(
							"AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
				default:

					// Enters the numbering stage with a zeroed counter and the scope size as the
					// total.
					stageId++;
					// A new counter is created and not reset, so the callback and later stages all
					// see the current field.
					countItemsProcessed = new AtomicLong();
					countTotalItems = items.size();
					addToProductionSetItemsStageName = "";

					boolean detectedProductionSetsWithIncompatibleNames = false;
					// These two schemes compute every DocID here and store it on each item; the
					// other schemes leave numbering to the production set's options.
					if (familyNumbering || filenameNumbering) {
						addToProductionSetItemsStageName = iu.getString(
								"AddToProductionSetOperation.Stage.BuildingNumberingScheme");
						// Map to hold our document IDs
						Map<String, String> itemGuidToDocID = new HashMap<String, String>();
						// Populate map with the final DocID corresponding to each GUID
						long docIdNumber = startNumberingAt - 1;
						// Starting one below startNumberingAt lets the first family's increment
						// land exactly on startNumberingAt.
						String previousTopLevelGuid = "";
						// Families are assumed to be contiguous in the sorted scope items
						if (familyNumbering) {
							addExecutionLog(iu.getString(
									"AddToProductionSetOperation.Log.FamilyDocumentIDNumberingScheme"));
							int familyCount = 1;
							// Example with prefix ABC, 4 document digits, 3 family digits,
							// separator "_" and a start of 1: the top-level item gets ABC0001 and
							// its two descendants ABC0001_001 and ABC0001_002; the next family
							// starts at ABC0002.
							for (Item item : items) {
								if (stopRequested) {
									trackStopped();
									return;
								}
								// A new family is detected only when the top-level GUID changes
								// from the previous item, so a family split by sorting would take
								// two numbers.
								if (!item.getTopLevelItem().getGuid().equals(previousTopLevelGuid)) {
									// Encountered first of a new family
									previousTopLevelGuid = item.getTopLevelItem().getGuid();
									docIdNumber++;
									familyCount = 1;
								}
								String docId = "";
								// Top-level items get the bare family number, descendants get a
								// separator and a running count that restarts at 1 with each
								// family.
								if (item.isTopLevel()) {
									docId = effectiveDocumentIdPrefix + String.format(
											"%0" + documentIdDigits + "d", docIdNumber);
								} else {
									// The family count goes up only for descendants, so the first
									// descendant is always 001.
									docId = effectiveDocumentIdPrefix + String.format(
											"%0" + documentIdDigits + "d", docIdNumber) + familySeparator
											+ String.format("%0" + familyDigits + "d", familyCount);
									familyCount++;
								}
								// Records the first DocID in scope order and keeps overwriting the
								// last, for the summary log lines.
								if (effectiveFirstDocumentId == null) {
									effectiveFirstDocumentId = docId;
								}
								effectiveLastDocumentId = docId;
								itemGuidToDocID.put(item.getGuid(), docId);
								countItemsProcessed.incrementAndGet();
							}
						} else {
							// Filename numbering derives each DocID from the item's file name
							// minus its extension and adds .001, .002, ... suffixes to keep DocIDs
							// unique.
							if (filenameNumbering) {
								addExecutionLog(iu.getString(
										"AddToProductionSetOperation.Log.FilenameNumberingScheme"));
								boolean duplicateDocIdsDetected = false;
								boolean docIdsWithoutNumberDetected = false;
								Map<String, String> docIdToGuid = new HashMap<>();
								for (Item item : items) {
									if (stopRequested) {
										trackStopped();
										return;
									}
									// The item's own name is the default; a child of an MSG item
									// takes the MSG's name, so the message and its attachments
									// share a base name.
									String fileName = item.getName();

									// Items inside an MSG use the name of the parent MSG
									try {
										// A top-level item may have no parent or type, so any
										// failure here is logged and the item keeps its own name.
										Item parent = item.getParent();
										if (parent.getType().getName().equals(
												"application/vnd.ms-outlook-msg")) {
											fileName = parent.getName();
										}
									} catch (Exception exc) {
										LOGGER.warn("Cannot get MSG name from parent");
									}
									String docId;
									// Only a dot after the first character marks an extension:
									// "report.pdf" becomes "report", while ".hidden" is kept
									// whole.
									int extensionIndex = fileName.lastIndexOf('.');
									if (extensionIndex > 0) {
										docId = fileName.substring(0, extensionIndex);
									} else {
										docId = fileName;
									}

									// docId can become empty when filename is equal only to extension
									if (docId.length() == 0) {
										// An empty name still yields a DocID.
										docId = "DOC";
									}
									// number and prefix are filled in below, but the DocID is
									// built only from docId and originalDocId.
									int number = 1;
									String prefix = "DOC";
									String originalDocId = docId;
									// The greedy ".*" leaves only the last digit to the group: for
									// "Report12", group(1) is "2", giving number 2 and prefix
									// "Report1".
									Pattern pattern = Pattern.compile(".*(\\d+)");
									Matcher matcher = pattern.matcher(docId);
									// A name with no digit at all always gets the .001 suffix, for
									// example "Memo" becomes "Memo.001"; a second "Memo" then
									// becomes "Memo.002" through the loop below.
									if (matcher.matches() == false) {
										docIdsWithoutNumberDetected = true;
										// No number in DocID, default to a 3-zero-padded number
										docId = originalDocId + ".001";
										// This prefix is not read afterwards.
										prefix = docId;
									} else {
										// Only names that contain a digit reach this branch.
										String sNumber = matcher.group(1);
										number = Integer.parseInt(sNumber);
										// The prefix is the name up to the matched digit.
										prefix = docId.substring(0, docId.length() - sNumber.length());
									}

									if (LOGGER.isDebugEnabled()) {
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("GUID:: " + item.getGuid());
										}
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("fileName: " + fileName);
										}
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("DocID: " + docId);
										}
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("DocID with number: " + originalDocId);
										}
									}
									// Duplicates of a numbered name are keyed by the bare name:
									// the first "Doc5" keeps that key, and its mapping remains
									// after the first item is renamed.
									boolean duplicateDocId = false;
									// Example: the first "Doc5" item gets "Doc5"; when a second
									// arrives, the first is changed to "Doc5.001" and the second
									// becomes "Doc5.002"; a third finds .001 and .002 taken and
									// gets "Doc5.003".
									if (docIdToGuid.containsKey(originalDocId)) {
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("Unique: No");
										}
										duplicateDocId = true;
										String previousDocId = originalDocId;
										String previousGuid = docIdToGuid.get(previousDocId);
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("Previous GUID: " + previousGuid);
										}
										// Duplicate found: give the previous item the trailing .001
										// in docIdToGuid and itemGuidToDocID
										docIdToGuid.put(previousDocId + ".001", previousGuid);
										// The earlier item's DocID is replaced so that it no
										// longer conflicts with later items.
										itemGuidToDocID.remove(previousGuid);
										itemGuidToDocID.put(previousGuid, previousDocId + ".001");
									} else {
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("Unique: Yes");
										}
									}
									// Suffix numbering starts at 2 because .001 is kept for the
									// first item of a duplicated name.
									int counter = 2;
									// The loop runs at least once for a duplicate and then keeps
									// counting until the formatted suffix is free; "%03d" grows
									// past three digits after 999.
									while (duplicateDocId || docIdToGuid.containsKey(docId)) {
										duplicateDocId = false;
										duplicateDocIdsDetected = true;
										docId = originalDocId + "." + String.format("%03d", counter);
										counter++;
									}
									// Records the final DocID so that later items see it as taken.
									docIdToGuid.put(docId, item.getGuid());
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("Final DocID: " + docId);
									}
									itemGuidToDocID.put(item.getGuid(), docId);
									countItemsProcessed.incrementAndGet();
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("---");
									}
								}
								// The warnings are added once after the loop, however many items
								// were affected.
								if (duplicateDocIdsDetected) {
									addWarning(iu.getString(
											"AddToProductionSetOperation.Warning.DuplicateDocIDsDetected"));
								}
								if (docIdsWithoutNumberDetected) {
									addWarning(iu.getString(
											"AddToProductionSetOperation.Warning.DocIDsWithNoNumbersDetected"));
								}
							} else {
								throw new NotImplementedException(
										iu.getString(
												"AddToProductionSetOperation.Exception.UnexpectedNumberingScheme"));
							}
						}
						// The assigning stage writes the DocIDs onto the items; the map is
						// complete before the stage starts and is only read during it.
						stageId++;
						countItemsProcessed = new AtomicLong();
						addToProductionSetItemsStageName = iu.getString(
								"AddToProductionSetOperation.Stage.AssigningNumbers");
						// Splits the scope into chunks of 1000 items that are processed in
						// parallel.
						Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
						// A stop request is checked once per chunk before its items are processed;
						// the return leaves only that chunk's task.
						Parallel.forEachPartitioned(partitioner, iterator -> {
							if (stopRequested) {
								trackStopped();
								return;
							}
							while (iterator.hasNext()) {
								Item item = iterator.next();
								ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();
								// The DocID is stored as "Item Number" custom metadata, the field
								// that the import option below reads the numbers from.
								itemCustomMetadataMap.put("Item Number", itemGuidToDocID.get(item.getGuid()));
								countItemsProcessed.incrementAndGet();
							}
						});
						// A stop during the parallel pass is handled once all chunks have
						// returned, before any item is added to the set.
						if (stopRequested) {
							trackStopped();
							return;
						}
						stageId++;
						addToProductionSetItemsStageName = "";
						countItemsProcessed = new AtomicLong();
						// Only a set created in this run is switched to imported numbering; a
						// reused set already has it, because reuse forces familyNumbering on only
						// when "imported" is present.
						if (createdProductionSet) {
							Map<String, Object> numberingOptions = new HashMap<String, Object>();
							// The empty "imported" map marks the scheme, and on a later run the
							// same set is detected as imported and numbered by family again.
							numberingOptions.put("imported", new HashMap<String, Object>());
							productionSet.setNumberingOptions(numberingOptions);
							// Asks addItems to take each item's number from its stored item
							// number.
							addOptions.put("importFromItemNumber", true);
						}
					} else if (prefixFolderPageNumbering) {
						addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixFolder"));
						// Numbering options can only be set on a new set; for a reused set the log
						// line is written and numbering follows its existing options.
						if (createdProductionSet) {
							effectiveFirstDocumentId = "";
							int nextFolderStart = documentIdFolderStart;
							int nextPageStart = documentIdPageStart;
							// Only sets with PREFIX, FOLDER and PAGE and no BOX are candidates, so
							// the counters match this scheme's components.
							if (continuedNumbering) {
								ProductionSet previousProductionSet = findHighestNumberProductionSet(
										new HashSet<>(Arrays.asList("PREFIX", "FOLDER", "PAGE")),
										new HashSet<>(Arrays.asList("BOX")));
								if (previousProductionSet != null) {
									addExecutionLog(iu.getFormattedString(
											"AddToProductionSetOperation.Log.ContinuingNumberingFrom",
											previousProductionSet.getName()));
									// Continues from the previous set's next number, so the new
									// set starts where that set would have gone on.
									nextFolderStart = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("FOLDER");
									nextPageStart = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("PAGE");
								}
							}
							// Set prefix folder page numbering on production set
							String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
							// Builds the expected first number for the log; with prefix ABC,
							// delimiter ".", folder bound 999 and page bound 9999, both starting
							// at 1, it reads "ABC.001.0001".
							sampleOutcomeTopLevel += pageDelimiter;
							sampleOutcomeTopLevel += String.format(
									"%0" + documentIdFolderNumberPadding + "d", nextFolderStart);
							sampleOutcomeTopLevel += pageDelimiter;
							sampleOutcomeTopLevel += String.format(
									"%0" + documentIdPageNumberPadding + "d", nextPageStart);

							// Replaces the empty string set above with the sample, so the first
							// document number is logged from this value and not read from the set.
							effectiveFirstDocumentId = sampleOutcomeTopLevel;

							Map<String, Object> numberingOptions = new HashMap<String, Object>();
							numberingOptions.put("prefix", effectiveDocumentIdPrefix);
							numberingOptions.put("delimiter", pageDelimiter);
							// Both grouping flags default to true and may be overridden by
							// parameters in handleGroupFamilyItemsParameter.
							numberingOptions.put("groupDocumentPages", true);
							numberingOptions.put("groupFamilyItems", true);

							Map<String, Object> folderOptions = new HashMap<String, Object>();
							// Same width rule as the padding above, so the sample and the set's
							// numbers have the same width.
							folderOptions.put("minWidth", 1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo)));
							folderOptions.put("from", documentIdFolderCycleFrom);
							folderOptions.put("to", documentIdFolderCycleTo);
							folderOptions.put("startAt", nextFolderStart);
							numberingOptions.put("folder", folderOptions);

							Map<String, Object> pageOptions = new HashMap<String, Object>();
							pageOptions.put("minWidth", 1 + (int) Math.floor(Math.log10(documentIdPageCycleTo)));
							pageOptions.put("from", documentIdPageCycleFrom);
							pageOptions.put("to", documentIdPageCycleTo);
							pageOptions.put("startAt", nextPageStart);
							numberingOptions.put("page", pageOptions);
							// Runs after the defaults are set so that parameter values replace
							// them, and before the options are written to the set.
							handleGroupFamilyItemsParameter(numberingOptions);
							productionSet.setNumberingOptions(numberingOptions);
						}
					} else if (prefixBoxFolderPageNumbering) {
						addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixMultiple"));
						// Same as the folder/page scheme, with an extra BOX counter ahead of
						// folder in both the sample and the options.
						if (createdProductionSet) {
							effectiveFirstDocumentId = "";
							int nextBoxStart = documentIdBoxStart;
							int nextFolderStart = documentIdFolderStart;
							int nextPageStart = documentIdPageStart;
							// Candidates must have all four components; the forbidden set is empty
							// because no component is excluded for this scheme.
							if (continuedNumbering) {
								ProductionSet previousProductionSet = findHighestNumberProductionSet(
										new HashSet<>(Arrays.asList("PREFIX", "BOX", "FOLDER", "PAGE")),
										new HashSet<>(Arrays.asList(new String[0])));
								if (previousProductionSet != null) {
									addExecutionLog(iu.getFormattedString(
											"AddToProductionSetOperation.Log.ContinuingNumberingFrom",
											previousProductionSet.getName()));
									// All three counters come from the same previous set, so box,
									// folder and page continue together.
									nextBoxStart = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("BOX");
									nextFolderStart = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("FOLDER");
									nextPageStart = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("PAGE");
								}
							}
							// Set prefix box folder page numbering on production set
							String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
							sampleOutcomeTopLevel += pageDelimiter;
							sampleOutcomeTopLevel += String.format(
									"%0" + documentIdBoxNumberPadding + "d", nextBoxStart);

							sampleOutcomeTopLevel += pageDelimiter;
							sampleOutcomeTopLevel += String.format(
									"%0" + documentIdFolderNumberPadding + "d", nextFolderStart);
							sampleOutcomeTopLevel += pageDelimiter;
							sampleOutcomeTopLevel += String.format(
									"%0" + documentIdPageNumberPadding + "d", nextPageStart);

							// Example: prefix ABC, delimiter "-", box bound 99, folder 999, page
							// 9999, all starting at 1, gives "ABC-01-001-0001".
							effectiveFirstDocumentId = sampleOutcomeTopLevel;

							Map<String, Object> numberingOptions = new HashMap<String, Object>();
							numberingOptions.put("prefix", effectiveDocumentIdPrefix);
							numberingOptions.put("delimiter", pageDelimiter);
							numberingOptions.put("groupDocumentPages", true);
							numberingOptions.put("groupFamilyItems", true);

							Map<String, Object> boxOptions = new HashMap<String, Object>();
							// Each counter cycles between its from and to bounds; the minimum
							// width comes from the upper bound.
							boxOptions.put("minWidth", 1 + (int) Math.floor(Math.log10(documentIdBoxCycleTo)));
							boxOptions.put("from", documentIdBoxCycleFrom);
							boxOptions.put("to", documentIdBoxCycleTo);
							boxOptions.put("startAt", nextBoxStart);
							numberingOptions.put("box", boxOptions);

							Map<String, Object> folderOptions = new HashMap<String, Object>();
							folderOptions.put("minWidth", 1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo)));
							folderOptions.put("from", documentIdFolderCycleFrom);
							folderOptions.put("to", documentIdFolderCycleTo);
							folderOptions.put("startAt", nextFolderStart);
							numberingOptions.put("folder", folderOptions);

							Map<String, Object> pageOptions = new HashMap<String, Object>();
							pageOptions.put("minWidth", 1 + (int) Math.floor(Math.log10(documentIdPageCycleTo)));
							pageOptions.put("from", documentIdPageCycleFrom);
							pageOptions.put("to", documentIdPageCycleTo);
							pageOptions.put("startAt", nextPageStart);

							numberingOptions.put("page", pageOptions);
							// Grouping overrides apply to this scheme in the same way as to the
							// others.
							handleGroupFamilyItemsParameter(numberingOptions);
							productionSet.setNumberingOptions(numberingOptions);
						}
					} else if (prefixPageNumbering) {
						addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixBase"));
						// A single page counter with no box or folder, set only on a newly created
						// set.
						if (createdProductionSet) {
							// startNumberingAt may have been replaced above by
							// {docid_start_numbering_at}.
							int nextStartNumberingAt = startNumberingAt;
							if (continuedNumbering) {
								// Excludes sets with BOX or FOLDER so that only plain prefix/page
								// sets can seed this counter.
								ProductionSet previousProductionSet = findHighestNumberProductionSet(
										new HashSet<>(Arrays.asList("PREFIX", "PAGE")),
										new HashSet<>(Arrays.asList("BOX", "FOLDER")));
								if (previousProductionSet != null) {
									addExecutionLog(iu.getFormattedString(
											"AddToProductionSetOperation.Log.ContinuingNumberingFrom",
											previousProductionSet.getName()));
									// The cast needs PAGE to be held as an Integer.
									nextStartNumberingAt = (Integer) previousProductionSet.getNextDocumentNumber()
											.getComponent("PAGE");
								}
							}
							Map<String, Object> numberingOptions = new HashMap<String, Object>();
							// An empty delimiter gives numbers such as ABC000001 with nothing
							// between prefix and page.
							numberingOptions.put("delimiter", ""); // Delimiter doesn't apply to a single document ID
							numberingOptions.put("prefix", effectiveDocumentIdPrefix);
							// The upper bound is the largest value that fits the digit count: 6
							// digits give 10^6 - 1 = 999999.
							long maxDocId = (long) (Math.pow(10, documentIdDigits) - 1);
							Map<String, Object> pageOptions = new HashMap<String, Object>();

							// "from" and "startAt" both take the continued start, so a wrapped
							// counter returns to it and not to 1.
							pageOptions.put("minWidth", documentIdDigits);
							pageOptions.put("from", nextStartNumberingAt);
							pageOptions.put("to", maxDocId);
							pageOptions.put("startAt", nextStartNumberingAt);
							numberingOptions.put("page", pageOptions);

							// The grouping keys are not set by default here, so they appear only
							// when a parameter resolves.
							handleGroupFamilyItemsParameter(numberingOptions);
							productionSet.setNumberingOptions(numberingOptions);
						}
					} else {
						addExecutionLog(iu.getString("AddToProductionSetOperation.Log.DocumentIDNumberingScheme"));
						// Numbering options are only set on a newly created production set
						if (createdProductionSet) {
							// The padding is the configured digit count, not one derived from a
							// bound.
							int documentIdNumberPadding = documentIdDigits;
							int nextStartNumberingAt = startNumberingAt;
							// Only sets with PREFIX and DOCUMENT_ID and none of PAGE, BOX or
							// FOLDER are candidates.
							if (continuedNumbering) {
								ProductionSet previousProductionSet = findHighestNumberProductionSet(
										new HashSet<>(Arrays.asList("PREFIX", "DOCUMENT_ID")),
										new HashSet<>(Arrays.asList("PAGE", "BOX", "FOLDER")));
								if (previousProductionSet != null) {
									addExecutionLog(iu.getFormattedString(
											"AddToProductionSetOperation.Log.ContinuingNumberingFrom",
											previousProductionSet.getName()));
									// DOCUMENT_ID is read as a Long and narrowed to int to match
									// startAt.
									nextStartNumberingAt = ((Long) previousProductionSet.getNextDocumentNumber()
											.getComponent("DOCUMENT_ID")).intValue();
								}
							}
							LOGGER.info("promptForNumberingAtExecution: " + promptForNumberingAtExecution);
							Map<String, Object> numberingOptions = new HashMap<String, Object>();
							Map<String, Object> documentId = new HashMap<String, Object>();
							numberingOptions.put("prefix", effectiveDocumentIdPrefix);
							// Holds the formatted first number; with 6 digits and a start of 42 it
							// is "000042".
							documentId.put("documentId", String.format("%0" + documentIdNumberPadding + "d",
									nextStartNumberingAt));
							documentId.put("minWidth", documentIdNumberPadding);
							documentId.put("startAt", nextStartNumberingAt);
							numberingOptions.put("documentId", documentId);
							LOGGER.info("Setting numbering options " + numberingOptions);
							productionSet.setNumberingOptions(numberingOptions);
						}
						// With the set's own numbering, no numbering or assigning stage runs, so 3
						// stages become 1 (or 4 become 2 when sorted).
						stageCount -= 2; // Don't need two of the stages if nothing to do
					}
					// Logs that the user was prompted, when promptedForNumberingAtExecution is
					// true.
					if (promptedForNumberingAtExecution) {
						addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PromptedUserForNumbering"));
					}
					// Adds the warning about another production set when
					// detectedProductionSetsWithIncompatibleNames is true.
					if (detectedProductionSetsWithIncompatibleNames) {
						addWarning(iu.getString(
								"AddToProductionSetOperation.Warning.DetectedAtLeastOneProductionSet"));
					}
					// An empty scope only warns; the set is neither given items nor frozen, but
					// the summary lines below are still logged.
					if (items.size() == 0) {
						addWarning(iu.getString(
								"AddToProductionSetOperation.Warning.NoItemsMatchedSearchQuery"));
					} else {
						// Adds the whole scope in one call; addOptions carries the progress
						// callback and, for a new family- or filename-numbered set, the import
						// flag.
						productionSet.addItems(items, addOptions);
						// Freezing happens only after a successful add, so the set can no longer
						// take items in later runs and those runs look for a new name.
						if (freezeProductionSet) {
							LOGGER.info("Freezing production set");
							productionSet.freeze();
						}
					}

					// The computed first DocID or sample takes priority; the set is queried only
					// when none was computed.
					String firstDocument = effectiveFirstDocumentId;
					if (firstDocument == null) {
						try {
							// A failure here only drops the log line.
							firstDocument = productionSet.getFirstDocumentNumber().toString();
						} catch (Exception exc) {
						}
					}

					if (firstDocument != null) {
						addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.FirstDocumentID", firstDocument));
					}

					// "N/A" is not logged; the next number appears only when it can be read.
					String nextDocument = "N/A";
					try {
						nextDocument = productionSet.getNextDocumentNumber().toString();
						addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.NextDocumentID",
								nextDocument));
					} catch (Exception exc) {
					}

					// Only family numbering sets a last DocID, so other schemes log no last line.
					if (effectiveLastDocumentId != null) {
						addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.LastDocumentID",
								effectiveLastDocumentId));
					}
					// The set's name is published for later operations as
					// {selmevik_add_to_production_set}.
					if (productionSet != null) {
						// Publishes the final set name, which may differ from the requested one,
						// for later operations.
						executionContext.getExecutionCustomParameters().put(
								new StaticParameter("{selmevik_add_to_production_set}",
										productionSet.getName()));
					}
					// Reached only on the default branch and only when no stop was requested
					// during numbering.
					trackFinished();
				}
			} catch (Throwable exc) {
				// Errors from the library calls and the NotImplementedException of the unsupported
				// strategies all end here, marking the operation as failed.
				LOGGER.error("Operation unchecked exception", exc);
				exception = exc;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread is named after the operation so that its work can be told apart in thread
		// dumps and logs.
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Overrides the groupFamilyItems and groupDocumentPages options from the {group_family_items}
	 * and {group_document_pages} parameters, each only when its placeholder resolves to other
	 * text.
	 */
	private void handleGroupFamilyItemsParameter(Map<String, Object> numberingOptions) throws ParameterException {
		String groupFamilyItemsParameter = "{group_family_items}";
		String evaluatedGroupFamilyItemsParameter = executionContext.evalParameters(groupFamilyItemsParameter, this);
		// An unresolved placeholder evaluates to itself, in which case the defaults set by the
		// caller are kept.
		if (!groupFamilyItemsParameter.equals(evaluatedGroupFamilyItemsParameter)) {
			try {
				// Boolean.parseBoolean accepts only "true" in any letter case; any other value,
				// such as "yes" or "1", sets the option to false.
				boolean groupFamilyItems = Boolean.parseBoolean(evaluatedGroupFamilyItemsParameter);
				numberingOptions.put("groupFamilyItems", groupFamilyItems);
				addExecutionLog(iu.getFormattedString("ProductionSetOperation.Log.CustomGroupFamilyItems",
						groupFamilyItemsParameter, groupFamilyItems));
			} catch (Exception exc) {
				LOGGER.warn(
						"Parameter " + groupFamilyItemsParameter + " value " + evaluatedGroupFamilyItemsParameter
								+ " cannot be parsed as boolean");
			}
		}
		String groupDocumentPagesParameter = "{group_document_pages}";
		// Handled the same way as the family flag above, independently of it.
		String evaluatedGroupDocumentPagesParameter = executionContext.evalParameters(groupDocumentPagesParameter, this);
		if (!groupDocumentPagesParameter.equals(evaluatedGroupDocumentPagesParameter)) {
			try {
				boolean groupDocumentPages = Boolean.parseBoolean(evaluatedGroupDocumentPagesParameter);
				numberingOptions.put("groupDocumentPages", groupDocumentPages);
				addExecutionLog(iu.getFormattedString("ProductionSetOperation.Log.CustomGroupDocumentPages",
						groupDocumentPagesParameter, groupDocumentPages));
			} catch (Exception exc) {
				LOGGER.warn(
						"Parameter " + groupDocumentPagesParameter + " value " + evaluatedGroupDocumentPagesParameter
								+ " cannot be parsed as boolean");
			}
		}
	}

	@Override
	public void stopTriggered() {
		// Only raises the flag; the worker thread stops at its next check, and the Nuix calls
		// already running, such as addItems, are not interrupted.
		stopRequested = true;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Result reads like "42.50% / <stage> / <items processed>", with the stage and item parts
		// left out when empty or zero.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		result = String.format("%.2f%%", percentageComplete * 100);
		// The stage label may be a Nuix stage name from the callback or a localized label set in
		// startTriggered, and either is passed through FormattingUtils.stageToString.
		if ((addToProductionSetItemsStageName != null) && (addToProductionSetItemsStageName.length() > 0)) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += FormattingUtils.stageToString(addToProductionSetItemsStageName);
		}
		// The processed count is shown for whatever stage is current, since the counter is reset
		// when each stage starts.
		if ((countItemsProcessed != null) && (countItemsProcessed.get() > 0)) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("AddToProductionSetOperation.Progress.ItemsProcessed",
					countItemsProcessed.get());
		}
		return result;
	}

	@Override
	protected double getPercentageComplete() {
		// Stays zero when the stage label is null.
		double percentage = 0;

		double stagePercentage = 0;
		// Without a known total the stage counts as not started.
		if ((countTotalItems > 0) && (countItemsProcessed != null)) {
			stagePercentage = (double) countItemsProcessed.get() / (double) countTotalItems;
			// Capped just below 1 so that a stage shows as complete only when stageId moves on.
			stagePercentage = Math.min(stagePercentage, 0.9999);
		}

		double addToProductionSetStageCount;
		// One extra stage is counted for the work inside addItems, two when the set does its own
		// numbering.
		if (familyNumbering) {
			addToProductionSetStageCount = stageCount + 1;
		} else {
			addToProductionSetStageCount = stageCount + 2;
		}
		// Example: stageId 2, denominator 5 and 500 of 1000 items done in
		// "export_item_discovering" give 2/5 + 0.5/5 = 0.5.
		if (addToProductionSetItemsStageName != null) {
			switch (addToProductionSetItemsStageName) {
			case "export_item_discovering":
				// The item discovery stage of addItems counts from the current stageId.
				percentage = (stageId + 0.0) / addToProductionSetStageCount + (stagePercentage
						/ addToProductionSetStageCount);
				break;
			// The assigning stage of addItems counts one stage further on.
			case "item_set_assigning":
				// Example: stageId 1, denominator 4 and 250 of 1000 items assigned give 2/4 +
				// 0.25/4 = 0.5625.
				percentage = (stageId + 1.0) / addToProductionSetStageCount + (stagePercentage
						/ addToProductionSetStageCount);
				break;
			default:
				// Every other label, including the empty and localized labels set during
				// numbering, counts from the current stageId.
				percentage = (stageId + 0.0) / addToProductionSetStageCount + (stagePercentage
						/ addToProductionSetStageCount);
			}
		}
		return percentage;
	}
}
