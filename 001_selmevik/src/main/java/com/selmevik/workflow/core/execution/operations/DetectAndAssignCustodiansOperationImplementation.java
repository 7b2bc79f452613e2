/*
 * Picks a custodian for each item in scope and then assigns custodians in groups. For each item,
 * the worker thread runs the enabled detection steps in a fixed order, and each step that finds a
 * value replaces the earlier one. The order is mail store name, person-like folder name, folder at
 * a set depth, then getDatasetCustodian, so the last of these that finds a value wins. Items are
 * then grouped by custodian name, and each group is passed to assignCustodian, after an optional
 * dialog. setDatasetsMetadata must be called before start for the data set step to run; otherwise
 * that step is skipped.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.workflow.DatasetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * Works out a custodian for the items in scope, then assigns it. In increasing precedence: the
 * name of the PST/OST file holding the item, the first folder within the maximum depth named like
 * a person ("First Last" or "Last, First"), the folder name at the set depth, and the data set's
 * custodian (a "custodian" metadata column, else the data set custodian). With interactive
 * assignment the user can rename or skip each custodian found.
 */
public class DetectAndAssignCustodiansOperationImplementation extends DetectAndAssignCustodiansOperation implements DatasetOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectAndAssignCustodiansOperation.class);

	/**
	 * The pattern needs two capitalized words of letters, apostrophes or hyphens, separated by a
	 * space or ", ". "John Smith", "Smith, John" and "Mary O'Neil" match; "Mary Ann Smith" and
	 * "john smith" do not.
	 */
	private static final Pattern PERSON_NAME = Pattern.compile("^\\p{Lu}[\\p{L}'-]+(, | )\\p{Lu}[\\p{L}'-]+$");

	private transient Map<String, DatasetMetadata> datasetsMetadata;
	private transient long itemsCount;
	/**
	 * This counts the detection loop only, so progress stays at 0.9999 through the assignment
	 * phase until the state is FINISHED.
	 */
	private transient long itemsProcessed;

	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
		this.datasetsMetadata = datasetsMetadata;
	}

	private static boolean isMailStore(Item item) {
		String name = item.getName().toLowerCase();
		return name.endsWith(".pst") || name.endsWith(".ost");
	}

	private static String withoutExtension(String name) {
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character marks an extension: "John Smith.pst" gives "John
		// Smith", while ".pst" stays as it is.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The custodian the data sets give an item, from the item itself or its nearest ancestor. */
	private String getDatasetCustodian(Item item) {
		DatasetMetadata datasetMetadata = DatasetUtils.getFileDataSet(datasetsMetadata, item);
		if (datasetMetadata == null) {
			return null;
		}
		List<String> fieldNames = datasetMetadata.getMetadataFieldNames();
		int custodianColumn = -1;
		for (int i = 0; fieldNames != null && i < fieldNames.size(); i++) {
			if (fieldNames.get(i).equalsIgnoreCase("custodian")) {
				// If several columns are named custodian, the last one is used.
				custodianColumn = i;
			}
		}
		if (custodianColumn >= 0 && datasetMetadata.getFilesMetadata() != null) {
			// The walk goes from the item up through its ancestors and stops before the evidence
			// container, which has one path name. The first non-blank value found, from the
			// nearest item, wins.
			for (Item ancestor = item; ancestor != null && ancestor.getPathNames().size() > 1; ancestor = ancestor.getParent()) {
				List<String> values = datasetMetadata.getFilesMetadata().get(DatasetUtils.getRelativePathForDatasetItem(ancestor));
				if (values != null && values.size() > custodianColumn && values.get(custodianColumn) != null
						&& values.get(custodianColumn).trim().length() > 0) {
					return values.get(custodianColumn).trim();
				}
			}
		}
		String datasetCustodian = datasetMetadata.getDatasetCustodian();
		return datasetCustodian == null || datasetCustodian.trim().isEmpty() ? null : datasetCustodian.trim();
	}

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		executionContext.closeAllTabs();

		startTriggerThread = new Thread(() -> {
			try {
				addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery", scope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				itemsCount = items.size();
				addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount", items.size()));

				Map<Item, String> custodians = new HashMap<>();
				for (Item item : items) {
					if (stopRequested) {
						trackStopped();
						return;
					}
					List<String> pathNames = item.getPathNames();
					String custodian = null;
					// Path names start with the evidence container and end with the item itself.
					List<Item> ancestors = new ArrayList<>();
					for (Item ancestor = item; ancestor != null; ancestor = ancestor.getParent()) {
						ancestors.add(0, ancestor);
					}
					if (automaticDetectionFromPST) {
						// Ancestors run from the container down to the item, so the innermost PST
						// or OST gives the name, including the item itself.
						for (Item ancestor : ancestors) {
							if (isMailStore(ancestor)) {
								custodian = withoutExtension(ancestor.getName());
							}
						}
					}
					if (automaticDetectionFromFolderName) {
						// Depth 0 is the evidence container and is skipped, and the first matching
						// depth wins. The name must be a folder: either not the item's own last
						// path name, or the item has children. Example: path Evidence / Smith,
						// John / a.msg with maximum depth 2 gives "Smith, John".
						for (int depth = 1; depth < pathNames.size() && depth <= automaticDetectionFromFolderNameMaxDepth; depth++) {
							if (PERSON_NAME.matcher(pathNames.get(depth)).matches() && (depth < pathNames.size() - 1 || !item.getChildren().isEmpty())) {
								custodian = pathNames.get(depth);
								break;
							}
						}
					}
					if (setCustodiansFromFolderName && pathNames.size() > setCustodiansFromFolderNameDepth
							&& (setCustodiansFromFolderNameDepth < pathNames.size() - 1 || !item.getChildren().isEmpty())) {
						// Example: depth 1 and path Evidence / Sales / a.doc give "Sales" for
						// a.doc; the Sales folder itself gets it only if it has children.
						custodian = pathNames.get(setCustodiansFromFolderNameDepth);
					}
					if (setCustodiansFromDataSetMetadata && datasetsMetadata != null) {
						String datasetCustodian = getDatasetCustodian(item);
						if (datasetCustodian != null) {
							custodian = datasetCustodian;
						}
					}
					if (custodian != null) {
						custodians.put(item, custodian);
					}
					itemsProcessed++;
				}

				// The tree map sorts custodian names case-sensitively, so groups and dialogs come
				// in alphabetical order.
				Map<String, Set<Item>> custodianItems = new TreeMap<>();
				for (Map.Entry<Item, String> entry : custodians.entrySet()) {
					custodianItems.computeIfAbsent(entry.getValue(), k -> new HashSet<>()).add(entry.getKey());
				}

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				for (Map.Entry<String, Set<Item>> entry : custodianItems.entrySet()) {
					String custodian = entry.getKey();
					if (interactiveAssignment) {
						custodian = JOptionPane.showInputDialog(executionUiFrame,
								iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Dialog.ConfirmCustodian", entry.getValue().size(), custodian), custodian);
						// Cancel or a blank answer skips the group and leaves its items unchanged;
						// otherwise the edited name is trimmed and used.
						if (custodian == null || custodian.trim().isEmpty()) {
							continue;
						}
					}
					bulkAnnotater.assignCustodian(custodian.trim(), entry.getValue());
					addExecutionLog(iu.getNumeralFormattedString("DetectAndAssignCustodiansOperation.Log.AssignedCustodian", entry.getValue().size(), custodian.trim()));
				}
				// No warning is given when groups exist but were all skipped in the dialog.
				if (custodianItems.isEmpty()) {
					addWarning(iu.getString("DetectAndAssignCustodiansOperation.Warning.NoCustodiansDetected"));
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
	protected double getPercentageComplete() {
		// Example: 500 of 2,000 items gives 0.25, and an empty scope gives 0.0.
		double percentageComplete = itemsCount > 0 ? itemsProcessed / (double) itemsCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}
}
