/*
 * Builds duplicate-based fields for each item in the update scope. startTriggered evaluates the
 * parameters and, when a metadata profile is chosen, fails early if that profile is not found. It
 * builds an ordered map from field label to a function that reads one property of an item,
 * multiplies it by the chosen inclusiveness into field names, and opens a FieldsOutput. A
 * background thread collects the search-scope candidates, then either indexes them by duplicate
 * key or searches per item by MD5. For each update item it writes one value per field name, in the
 * same order. stageName, stageTotalItems and stageItems carry progress to the reporting methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.EvaluationMethod;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.core.nuix.CustomDeduplicationField;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * For each item of the update scope, finds its duplicates among the items of the search scope and
 * writes the chosen properties of those duplicates as fields, to a CSV file and/or as custom
 * metadata. With FAMILY or TOP_LEVEL_ITEM, top-level items are compared and their values apply to
 * their families (FAMILY) or only to themselves (TOP_LEVEL_ITEM).
 */
public class GenerateDuplicateFieldsOperationImplementation extends GenerateDuplicateFieldsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateFieldsOperationImplementation.class);

	/**
	 * Label of the current phase, shown next to the percentage. stageTotalItems stays zero while
	 * searching, so progress reads 0 until the update items are counted.
	 */
	private transient String stageName;
	private transient long stageTotalItems;
	private transient AtomicLong stageItems = new AtomicLong(0);

	/**
	 * Writes one row per item to a CSV file (GUID and DocID columns first, as chosen) and/or sets
	 * the fields as custom metadata on the item. Shared with GenerateDomainFields.
	 */
	static class FieldsOutput {
		private final Operation operation;
		private final boolean guidColumn;
		private final boolean docIdsColumn;
		private final boolean customMetadata;
		private final boolean append;
		private final String separator;
		private final int maxFieldsLength;
		private final List<String> fieldNames;
		/**
		 * Null when no CSV path is given; write then only sets custom metadata, and close does
		 * nothing.
		 */
		private BufferedWriter writer;

		FieldsOutput(Operation operation, boolean guidColumn, boolean docIdsColumn, String csvPath, boolean customMetadata,
				boolean append, String separator, int maxFieldsLength, List<String> fieldNames) throws IOException {
			this.operation = operation;
			this.guidColumn = guidColumn;
			this.docIdsColumn = docIdsColumn;
			this.customMetadata = customMetadata;
			this.append = append;
			this.separator = separator;
			this.maxFieldsLength = maxFieldsLength;
			this.fieldNames = fieldNames;
			// Parent folders are created first. Files.newOutputStream with no options creates the
			// file, or truncates an existing one.
			if (csvPath != null) {
				File outputFile = new File(csvPath);
				if (outputFile.getParentFile() != null) {
					outputFile.getParentFile().mkdirs();
				}
				writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8));
				// A UTF-8 byte order mark lets spreadsheet programs detect the encoding.
				writer.write("\ufeff");
				List<String> header = new ArrayList<>();
				// DocID always comes before GUID in the header, whatever the order of the
				// constructor parameters; write builds rows in the same order.
				if (docIdsColumn) {
					header.add(operation.iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.ItemDocID"));
				}
				if (guidColumn) {
					header.add(operation.iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.ItemGUID"));
				}
				header.addAll(fieldNames);
				writeLine(header);
			}
		}

		private void writeLine(List<String> values) throws IOException {
			List<String> encoded = new ArrayList<>();
			for (String value : values) {
				// Null cells are written as empty text before CSV encoding.
				encoded.add(FormattingUtils.encodeForCsv(value == null ? "" : value));
			}
			writer.write(String.join(",", encoded));
			writer.write("\n");
		}

		/** Values are joined with the separator and cut to maxFieldsLength; null values are left out. */
		String join(Collection<String> values) {
			String value = String.join(separator, values);
			// Example: [a.com, b.com] with separator "; " gives "a.com; b.com"; with
			// maxFieldsLength 5 that is cut to "a.com".
			return value.length() > maxFieldsLength ? value.substring(0, maxFieldsLength) : value;
		}

		/**
		 * Synchronized on the output, so concurrent callers cannot interleave rows.
		 */
		synchronized void write(Item item, List<String> values) throws IOException {
			if (writer != null) {
				List<String> docIds = new ArrayList<>(docIds(item));
				// One row per document number, as with the duplicate custodians field; an item
				// without one gets a single row with an empty DocID.
				if (!docIdsColumn || docIds.isEmpty()) {
					docIds.clear();
					docIds.add("");
				}
				for (String docId : docIds) {
					// Example: with DocID on and GUID off, an item without document numbers has
					// only the empty DocID and gets no row at all. With GUID on, it gets one row
					// with an empty DocID.
					if (docIdsColumn && docId.isEmpty() && !guidColumn) {
						continue;
					}
					List<String> row = new ArrayList<>();
					if (docIdsColumn) {
						row.add(docId);
					}
					if (guidColumn) {
						row.add(item.getGuid());
					}
					// values must be in fieldNames order; every row of the item repeats the same
					// values.
					row.addAll(values);
					writeLine(row);
				}
			}
			if (customMetadata) {
				// values.get(i) belongs to fieldNames.get(i), so values needs at least as many
				// entries as fieldNames. A null value leaves that field untouched.
				for (int i = 0; i < fieldNames.size(); i++) {
					if (values.get(i) != null) {
						AssignCustomMetadataOperationImplementation.putCustomMetadata(item, fieldNames.get(i), values.get(i), append, separator, maxFieldsLength);
					}
				}
			}
		}

		void close() throws IOException {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/** The sorted document numbers of an item across all production sets. */
	static Set<String> docIds(Item item) {
		// The TreeSet sorts as text, so DOC10 comes before DOC9, and a number shared by several
		// production sets appears once.
		Set<String> docIds = new TreeSet<>();
		for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
			docIds.add(productionSetItem.getDocumentNumber().toString());
		}
		return docIds;
	}

	private String getKey(Item item) {
		// Message-ID and MAPI search key go through the item key helper; every other method uses
		// the MD5 digest.
		if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID || deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
			return ItemsUtils.getItemKeyOrGuid(item, CustomDeduplicationField.getFromDeduplicationMethod(deduplicationMethod));
		}
		String md5 = item.getDigests().getMd5();
		// An item without MD5 is only a duplicate of itself.
		if (md5 == null || md5.length() == 0) {
			return item.getGuid();
		}
		// Example: custodian X and MD5 m give the key "X|m", so the same content under another
		// custodian is not a duplicate. A null custodian gives "null|m".
		if (deduplicationMethod == DeduplicationMethod.MD5_PER_CUSTODIAN) {
			return item.getCustodian() + "|" + md5;
		}
		return md5;
	}

	private Item getComparedItem(Item item) {
		// With FAMILY or TOP_LEVEL_ITEM the top-level item is compared; an item without a
		// top-level item stands for itself.
		if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
			return item;
		}
		Item topLevelItem = item.getTopLevelItem();
		return topLevelItem == null ? item : topLevelItem;
	}

	@Override
	protected void startTriggered() throws Exception {
		searchScope = executionContext.evalParameters(searchScope, this);
		updateItemsScope = executionContext.evalParameters(updateItemsScope, this);
		String effectiveCsvPath = resultsOutputCsv ? new File(executionContext.evalParameters(resultsCsvPath, this)).getAbsolutePath() : null;
		String subTagsPrefix = executionContext.evalParameters(fieldSubTagsPrefix, this);
		// The date pattern is parsed here, so an invalid pattern fails before the thread starts.
		DateTimeFormatter dateFormatter = fieldItemDates ? DateTimeFormat.forPattern(executionContext.evalParameters(fieldItemDatesFormat, this)) : null;
		MetadataProfile metadataProfile = null;
		if (fieldMetadataProfile) {
			String profileName = executionContext.evalParameters(fieldMetadataProfileName, this);
			metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, profileName);
			// A missing profile stops the operation before the output file is created.
			if (metadataProfile == null) {
				throw new IllegalArgumentException(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile", profileName));
			}
		}
		executionContext.closeAllTabs();
		// Reset so that a rerun starts its progress at zero.
		stageItems.set(0);

		// Each chosen property gives one field per inclusiveness, e.g. "Alternate Custodians".
		Map<String, Function<Item, Collection<String>>> properties = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, which fixes the order of both field names and
		// values. A later profile field with an existing name replaces that function but keeps its
		// position.
		if (fieldGuids) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.Guids"), item -> List.of(item.getGuid()));
		}
		if (fieldDocIds) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.DocIds"), item -> docIds(item));
		}
		if (fieldLowestFamilyDocId) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.LowestFamilyDocIds"), item -> {
				TreeSet<String> familyDocIds = new TreeSet<>();
				for (Item familyItem : item.getFamily()) {
					familyDocIds.addAll(docIds(familyItem));
				}
				// Takes the smallest DocID of the whole family as text; for example, of DOC3 and
				// DOC12 it returns DOC12. A family without DocIDs gives no value.
				return familyDocIds.isEmpty() ? List.of() : List.of(familyDocIds.first());
			});
		}
		if (fieldCustodians) {
			// Null custodians, dates and parents give no value rather than a null, which the
			// TreeSet that collects values would reject.
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.Custodians"), item -> item.getCustodian() == null ? List.of() : List.of(item.getCustodian()));
		}
		if (fieldItemNames) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.ItemNames"), item -> List.of(item.getName()));
		}
		if (fieldItemDates) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.ItemDates"), item -> item.getDate() == null ? List.of() : List.of(dateFormatter.print(item.getDate())));
		}
		if (fieldPaths) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.Paths"), item -> List.of(omitEvidenceNameFromPaths ? ItemsUtils.getItemPathWithoutEvidenceName(item) : ItemsUtils.getItemPath(item)));
		}
		if (fieldTags) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.Tags"), item -> item.getTags());
		}
		if (fieldSubTags) {
			// Example: prefix "Review" becomes "Review|", and the tag "Review|Hot|A" yields
			// "Hot|A", while "Review|" itself yields nothing. An empty prefix takes every
			// non-empty tag whole.
			String prefix = subTagsPrefix.isEmpty() || subTagsPrefix.endsWith("|") ? subTagsPrefix : subTagsPrefix + "|";
			properties.put(iu.getFormattedString("GenerateDuplicateFieldsOperation.Field.SubTags", subTagsPrefix), item -> {
				List<String> subTags = new ArrayList<>();
				for (String tag : item.getTags()) {
					if (tag.startsWith(prefix) && tag.length() > prefix.length()) {
						subTags.add(tag.substring(prefix.length()));
					}
				}
				return subTags;
			});
		}
		if (fieldParentGuids) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.ParentGuids"), item -> item.getParent() == null ? List.of() : List.of(item.getParent().getGuid()));
		}
		if (fieldTopLevelParentGuids) {
			properties.put(iu.getString("GenerateDuplicateFieldsOperation.Field.TopLevelParentGuids"), item -> item.getTopLevelItem() == null ? List.of() : List.of(item.getTopLevelItem().getGuid()));
		}
		if (metadataProfile != null) {
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				properties.put(metadataItem.getName(), item -> {
					try {
						String value = metadataItem.evaluate(item);
						// Empty or failed evaluations add no value; a failure is only logged, so
						// one bad item does not stop the run.
						return value == null || value.isEmpty() ? List.of() : List.of(value);
					} catch (Exception e) {
						LOGGER.warn("Cannot evaluate " + metadataItem.getName() + " for item " + item.getGuid(), e);
						return List.of();
					}
				});
			}
		}

		// ALTERNATE gives [false] and ALL gives [true]; any other setting gives both, alternate
		// first.
		List<Boolean> inclusiveOfItself = new ArrayList<>();
		if (fieldsInclusiveness != FieldsInclusiveness.ALL) {
			inclusiveOfItself.add(false);
		}
		if (fieldsInclusiveness != FieldsInclusiveness.ALTERNATE) {
			inclusiveOfItself.add(true);
		}
		List<String> fieldNames = new ArrayList<>();
		// Example: two properties with both inclusivenesses give four names, the two Alternate
		// ones and then the two All ones. The value loop below uses the same nesting.
		for (boolean inclusive : inclusiveOfItself) {
			for (String property : properties.keySet()) {
				fieldNames.add(inclusive ? iu.getFormattedString("GenerateDuplicateFieldsOperation.Field.All", property)
						: iu.getFormattedString("GenerateDuplicateFieldsOperation.Field.Alternate", property));
			}
		}

		FieldsOutput output = new FieldsOutput(this, originalFieldGuid, originalFieldDocIds, effectiveCsvPath, resultsOutputCustomMetadata,
				appendToPreviousMetadata, separator, maxFieldsLength, fieldNames);

		startTriggerThread = new Thread(() -> {
			try {
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.SearchingItems");
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.SearchScope", searchScope));
				// Candidates are replaced by their compared item, so under FAMILY or
				// TOP_LEVEL_ITEM the children of one top-level item collapse into one entry.
				Set<Item> candidates = executionContext.nuixCase.searchUnsorted(searchScope);
				Set<Item> comparedCandidates = new HashSet<>();
				for (Item candidate : candidates) {
					comparedCandidates.add(getComparedItem(candidate));
				}
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.UpdateItemsScope", updateItemsScope));
				Set<Item> updateItems = executionContext.nuixCase.searchUnsorted(updateItemsScope);
				stageTotalItems = updateItems.size();
				addExecutionLog(iu.getNumeralString("GenerateDuplicateFieldsOperation.Log.UpdateItemsCount", stageTotalItems));

				// The memory-intensive method groups all candidates by key up front; the
				// compute-intensive one searches the MD5 duplicates of each item as it goes.
				boolean searchPerItem = evaluationMethod == EvaluationMethod.COMPUTE_INTENSIVE
						&& (deduplicationMethod == DeduplicationMethod.MD5 || deduplicationMethod == DeduplicationMethod.MD5_PER_CUSTODIAN);
				// Filled only in the memory-intensive path; it maps each key to the compared
				// candidates sharing it.
				Map<String, Set<Item>> keyToItems = new HashMap<>();
				if (!searchPerItem) {
					for (Item candidate : comparedCandidates) {
						keyToItems.computeIfAbsent(getKey(candidate), k -> new HashSet<>()).add(candidate);
					}
				}

				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.OutputtingFields");
				for (Item item : updateItems) {
					if (stopRequested) {
						output.close();
						trackStopped();
						return;
					}
					Item comparedItem = getComparedItem(item);
					// With TOP_LEVEL_ITEM, items that are not top-level get no output but still
					// count for progress. With FAMILY they go on and get their top-level item's
					// values.
					if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM && comparedItem != item) {
						stageItems.incrementAndGet();
						continue;
					}
					String key = getKey(comparedItem);
					Set<Item> duplicates;
					if (searchPerItem) {
						duplicates = new HashSet<>();
						String md5 = comparedItem.getDigests().getMd5();
						if (md5 != null && md5.length() > 0) {
							// Hits are mapped to their compared item and kept only if the key
							// matches. This drops other custodians under MD5_PER_CUSTODIAN, and
							// top-level items whose own MD5 differs from the hit's. An item
							// without MD5 finds no duplicates in this path.
							for (Item duplicate : executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(searchScope, "md5:" + md5))) {
								Item comparedDuplicate = getComparedItem(duplicate);
								if (getKey(comparedDuplicate).equals(key)) {
									duplicates.add(comparedDuplicate);
								}
							}
						}
					} else {
						// Copied because the passes below add or remove the item itself.
						duplicates = new HashSet<>(keyToItems.getOrDefault(key, Set.of()));
					}

					List<String> values = new ArrayList<>();
					for (boolean inclusive : inclusiveOfItself) {
						// Alternate removes the compared item even when it is in the search scope;
						// All adds it even when it is not.
						Set<Item> fieldItems = new HashSet<>(duplicates);
						if (inclusive) {
							fieldItems.add(comparedItem);
						} else {
							fieldItems.remove(comparedItem);
						}
						for (Function<Item, Collection<String>> property : properties.values()) {
							// Values from all field items are merged, sorted and de-duplicated
							// before joining; for example, custodians A, B, A with separator "; "
							// give "A; B".
							Set<String> propertyValues = new TreeSet<>();
							for (Item fieldItem : fieldItems) {
								propertyValues.addAll(property.apply(fieldItem));
							}
							values.add(output.join(propertyValues));
						}
					}
					// Writes for the update item, not the compared item, so under FAMILY every
					// family member receives its top-level item's values.
					output.write(item, values);
					stageItems.incrementAndGet();
				}
				output.close();

				if (effectiveCsvPath != null) {
					addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.OutputCSV", effectiveCsvPath));
				}
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				try {
					output.close();
				} catch (IOException closeException) {
					LOGGER.warn("Cannot close output", closeException);
				}
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Example: 50 of 200 items gives 0.25. Before FINISHED, the value is capped at 0.9999.
		double percentageComplete = stageTotalItems > 0 ? stageItems.get() / (double) stageTotalItems : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + FormattingUtils.stageToString(stageName);
		}
		return result;
	}
}
