/*
 * Deletes the items matched by the scope query from the open case on a background thread and
 * reports progress while it runs. startTriggered resolves parameters in the scope, searches the
 * case, and then, under write access, removes each hit together with its descendants. The hits are
 * split into chunks that are handled in parallel. The processed count is an AtomicLong because the
 * worker threads write it while the progress methods read it during the run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Implementation class for @see DeleteItemsOperation
 */
public class DeleteItemsOperationImplementation extends DeleteItemsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(
		DeleteItemsOperation.class);

	private transient long countTotalItems;
	/**
	 * Null until the run starts, so both progress methods check for null before reading it.
	 */
	private transient AtomicLong countItemsProcessed;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				this.executionContext.closeAllTabs();

				this.scope = this.executionContext.evalParameters(this.scope, this);

				this.countItemsProcessed = new AtomicLong(0);
				// Kept local because it is only read after the parallel loop has returned.
				AtomicLong countItemsFailed = new AtomicLong(0);

				this.addExecutionLog(this.iu.getFormattedString(
					"DeleteItemsOperation.Log.ScopeQuery", this.scope));

				Set<Item> items = this.executionContext.nuixCase.searchUnsorted(this.scope);
				// Sets the denominator for getPercentageComplete before any deletion begins.
				this.countTotalItems = items.size();

				this.addExecutionLog(this.iu.getNumeralString("DeleteItemsOperation.Log.ScopeCount",
					items.size()));

				this.executionContext.nuixCase.withWriteAccess(() -> {
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(
						items, 1000);

					// Chunks of up to 1000 items run in parallel. A stop request ends each chunk
					// at its next item, so items already removed stay removed; trackFinished then
					// records the run as stopped.
					Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
						while (iterator.hasNext()) {
							if (this.stopRequested) {
								return;
							}

							Item item = iterator.next();

							try {
								LOGGER.info("Deleting item " + item.getGuid() + "\t" + item
									.getName());

								item.removeItemAndDescendants();
							} catch (Exception e) {
								LOGGER.error("Cannot remove item " + item.getGuid(), e);
								countItemsFailed.getAndIncrement();
							}

							// Failed items are counted too, so the deleted total is processed
							// minus failed: for example, 1000 processed with 3 failures logs 997.
							this.countItemsProcessed.getAndIncrement();
						}
					});
				});

				if (countItemsFailed.get() > 0) {
					this.addWarning(this.iu.getNumeralString(
						"DeleteItemsOperation.Warning.FailedToDelete", countItemsFailed.get()));
				}

				this.addExecutionLog(this.iu.getNumeralString("DeleteItemsOperation.Log.Deleted",
					this.countItemsProcessed.get() - countItemsFailed.get()));

				// Not reached after a throwable, so a failed run ends in ERROR rather than
				// finished.
				this.trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});

		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;

		// Guards against dividing by zero when the search found nothing, and against reading the
		// counter before the run has started.
		if (this.countTotalItems != 0 && this.countItemsProcessed != null) {
			// For example, 250 processed out of 1000 gives 0.25.
			percentageComplete = (double) this.countItemsProcessed.get() / (double) this.countTotalItems;
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = this.getNormalizedPercentageComplete();

		// A NaN percentage leaves the result empty, so no count is appended below either.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// The count is appended only when a percentage string exists, and the current text is
		// passed to the formatter as an argument.
		if (result.length() > 0 && this.countItemsProcessed != null) {
			result += this.iu.getNumeralFormattedString(
				"DeleteItemsOperation.Progress.DeletedItems", this.countItemsProcessed.get(),
				result);
		}

		return result;
	}
}
