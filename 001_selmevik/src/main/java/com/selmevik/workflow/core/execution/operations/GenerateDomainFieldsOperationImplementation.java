/*
 * Fills e-mail domain fields for the communications found by the search scope. startTriggered
 * evaluates the scope and CSV path on the caller's thread and builds the enabled field names in a
 * fixed order. It then opens a shared FieldsOutput and runs the search and per-item loop on a
 * background thread. Each item's values are appended in the same order as the names, because
 * FieldsOutput pairs names and values by position. itemsCount and itemsProcessed are written by
 * that thread and read by the progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.general.NuixEmailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.Communication;
import nuix.Item;

/**
 * Writes the e-mail domains of each communication in scope (all, from, to, cc, bcc) and its
 * recipients count as fields, to a CSV file and/or as custom metadata.
 */
public class GenerateDomainFieldsOperationImplementation extends GenerateDomainFieldsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDomainFieldsOperationImplementation.class);

	/**
	 * Set only once the search returns; until then it is zero, so progress reports 0.
	 */
	private transient long itemsCount;
	private transient AtomicLong itemsProcessed = new AtomicLong(0);

	@Override
	protected void startTriggered() throws Exception {
		searchScope = executionContext.evalParameters(searchScope, this);
		String effectiveCsvPath = resultsOutputCsv ? new File(executionContext.evalParameters(resultsCsvPath, this)).getAbsolutePath() : null;
		executionContext.closeAllTabs();
		// Reset so that a second run of the same operation starts its progress at zero.
		itemsProcessed.set(0);

		List<String> fieldNames = new ArrayList<>();
		if (fieldDomainsAll) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.DomainsAll"));
		}
		if (fieldDomainsFrom) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.DomainsFrom"));
		}
		if (fieldDomainsTo) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.DomainsTo"));
		}
		if (fieldDomainsCc) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.DomainsCc"));
		}
		if (fieldDomainsBcc) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.DomainsBcc"));
		}
		if (fieldRecipientsCount) {
			fieldNames.add(iu.getString("GenerateDomainFieldsOperation.Field.RecipientsCount"));
		}
		// The output is opened before the thread starts, so the CSV file and header are written
		// here. A bad path therefore throws from startTriggered rather than inside the thread.
		GenerateDuplicateFieldsOperationImplementation.FieldsOutput output = new GenerateDuplicateFieldsOperationImplementation.FieldsOutput(
				this, originalFieldGuid, originalFieldDocIds, effectiveCsvPath, resultsOutputCustomMetadata,
				appendToPreviousMetadata, separator, maxFieldsLength, fieldNames);

		startTriggerThread = new Thread(() -> {
			try {
				addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.ScopeQuery", searchScope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(searchScope);
				itemsCount = items.size();
				addExecutionLog(iu.getNumeralString("GenerateDomainFieldsOperation.Log.ScopeCount", itemsCount));

				for (Item item : items) {
					// Stop is checked once per item; the output is closed so that the rows written
					// so far are kept.
					if (stopRequested) {
						output.close();
						trackStopped();
						return;
					}
					Communication communication = item.getCommunication();
					// Items without a communication get no row and no metadata, but they still
					// count as processed.
					if (communication != null) {
						List<Address> recipients = new ArrayList<>();
						recipients.addAll(communication.getTo());
						recipients.addAll(communication.getCc());
						recipients.addAll(communication.getBcc());
						// all holds From, then To, Cc and Bcc. The TreeSet sorts the domains and
						// drops repeats, so a domain used by the sender and a recipient is listed
						// once.
						List<Address> all = new ArrayList<>(communication.getFrom());
						all.addAll(recipients);

						List<String> values = new ArrayList<>();
						if (fieldDomainsAll) {
							values.add(output.join(new TreeSet<>(NuixEmailUtils.getDomains(all))));
						}
						if (fieldDomainsFrom) {
							values.add(output.join(new TreeSet<>(NuixEmailUtils.getDomains(communication.getFrom()))));
						}
						if (fieldDomainsTo) {
							values.add(output.join(new TreeSet<>(NuixEmailUtils.getDomains(communication.getTo()))));
						}
						if (fieldDomainsCc) {
							values.add(output.join(new TreeSet<>(NuixEmailUtils.getDomains(communication.getCc()))));
						}
						if (fieldDomainsBcc) {
							values.add(output.join(new TreeSet<>(NuixEmailUtils.getDomains(communication.getBcc()))));
						}
						if (fieldRecipientsCount) {
							// Counts To, Cc and Bcc entries, not distinct addresses, and leaves
							// out senders; an address in both To and Cc counts twice.
							values.add(String.valueOf(recipients.size()));
						}
						output.write(item, values);
					}
					itemsProcessed.incrementAndGet();
				}
				output.close();

				if (effectiveCsvPath != null) {
					addExecutionLog(iu.getFormattedString("GenerateDomainFieldsOperation.Log.OutputCSV", effectiveCsvPath));
				}
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				try {
					output.close();
				} catch (Throwable closeException) {
					LOGGER.error("Error closing output", closeException);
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
		// Example: 250 of 1000 items gives 0.25. Before the state is FINISHED the value is capped
		// at 0.9999, so a completed loop still shows below 100%.
		double percentageComplete = itemsCount > 0 ? itemsProcessed.get() / (double) itemsCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		// The item count is appended only once at least one item has been processed.
		if (itemsProcessed.get() > 0) {
			result += " / " + iu.getNumeralString("GenerateDomainFieldsOperation.Progress.ItemsProcessed", itemsProcessed.get());
		}
		return result;
	}
}
