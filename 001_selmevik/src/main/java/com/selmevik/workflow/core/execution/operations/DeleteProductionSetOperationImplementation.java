/*
 * Deletes production sets from the open case on a background thread, either every set or the named
 * ones, keeping only those whose frozen state matches productionSetState. startTriggered logs the
 * names and the state, walks the sets through deleteProductionSet, and logs the number deleted.
 * That number is the drop in the case's set count between before and after the run. The stage
 * name, the current set name and the processed/total counters are written by the worker thread and
 * read by the progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.general.ToInclude;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.ProductionSet;

/**
 * Implementation class for @see DeleteProductionSetOperation
 */
public class DeleteProductionSetOperationImplementation extends DeleteProductionSetOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(
		DeleteProductionSetOperation.class);

	private transient String stageName;
	private transient String stageDeleting;
	/**
	 * In SPECIFIC mode this counts every name row, blank ones included.
	 */
	private transient int productionSetsToProcess;
	private transient int productionSetsProcessed;

	@Override
	protected void startTriggered() throws Exception {
		this.startTriggerThread = new Thread(() -> {
			try {
				this.executionContext.closeAllTabs();

				this.addExecutionLog(this.iu.getFormattedString(
					"DeleteProductionSetOperation.Log.ProductionSets",
					this.getJoinedProductionSetNames(true)));

				this.addExecutionLog(this.iu.getFormattedString(
					"DeleteProductionSetOperation.Log.ProductionSetState", this.productionSetState));

				this.stageName =
					this.iu.getString("DeleteProductionSetOperation.Stage.DeletingProductionSets");
				this.productionSetsProcessed = 0;

				// For example, 5 sets before the run and 3 after logs 2 deleted; sets that were
				// skipped by state or not found add nothing.
				int productionSetCountBefore = this.executionContext.nuixCase.getProductionSets().size();

				if (this.productionSetsToDelete == ToInclude.ALL) {
					List<ProductionSet> productionSets = this.executionContext.nuixCase.getProductionSets();
					this.productionSetsToProcess = productionSets.size();

					for (ProductionSet productionSet : productionSets) {
						// Checked before each set, so a set already deleted stays deleted when a
						// stop ends the run.
						if (this.stopRequested) {
							this.trackStopped();
							return;
						}

						this.deleteProductionSet(productionSet);

						this.productionSetsProcessed++;
					}
				} else {
					this.productionSetsToProcess = this.productionSetNames.size();

					for (Object[] productionSetName : this.productionSetNames) {
						if (this.stopRequested) {
							this.trackStopped();
							return;
						}

						String name = (String) productionSetName[0];
						// A ParameterException raised here falls through to the Throwable handler
						// and puts the operation in ERROR.
						name = this.executionContext.evalParameters(name, this);

						if (name.trim().length() > 0) {
							ProductionSet productionSet = this.executionContext.nuixCase.findProductionSetByName(
								name);

							if (productionSet != null) {
								this.deleteProductionSet(productionSet);
							} else {
								this.addWarning(this.iu.getFormattedString(
									"DeleteProductionSetOperation.Warning.CouldNotFindProductionSetWithName",
									name));
							}
						}

						// Blank and unfound names still advance the counter, so progress reaches
						// the row total.
						this.productionSetsProcessed++;
					}
				}

				int productionSetCountAfter = this.executionContext.nuixCase.getProductionSets().size();
				int productionSetsDeleted = productionSetCountBefore - productionSetCountAfter;

				this.addExecutionLog(this.iu.getNumeralString(
					"DeleteProductionSetOperation.Log.DeletedProductionSets", productionSetsDeleted));

				this.trackFinished();
			} catch (IOException e) {
				LOGGER.error("Error finding Production Set by name", e);

				// Handled the same way as other failures; only the log message differs.
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});

		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}

	private void deleteProductionSet(ProductionSet productionSet) {
		// Set before the state filter, so progress shows the set's name even when it is skipped.
		this.stageDeleting = productionSet.getName();
		boolean toDelete = false;

		// For example, with UNFROZEN selected a frozen set is left in place and nothing is logged
		// for it.
		switch (this.productionSetState) {
			case FROZEN:
				if (productionSet.isFrozen()) {
					toDelete = true;
				}
				break;
			case UNFROZEN:
				if (!productionSet.isFrozen()) {
					toDelete = true;
				}
				break;
			case FROZEN_AND_UNFROZEN:
				toDelete = true;
				break;
		}

		if (toDelete) {
			productionSet.delete();

			this.addExecutionLog(this.iu.getFormattedString(
				"DeleteProductionSetOperation.Log.DeletedProductionSet", productionSet.getName()));
		}
	}

	/**
	 * Builds the "; "-joined list of non-blank names for the log; ALL mode returns "All" instead,
	 * though the names are still evaluated.
	 */
	private String getJoinedProductionSetNames(boolean evalParameters) {
		List<String> names = new ArrayList<>();

		for (Object[] productionSetName : this.productionSetNames) {
			String name = (String) productionSetName[0];

			if (evalParameters) {
				try {
					name = this.executionContext.evalParameters(name, this);
				} catch (ParameterException e) {
					// On failure the operation is marked ERROR, but the loop continues and keeps
					// the unevaluated name.
					LOGGER.error("Error evaluating parameter", e);

					this.exception = e;
					this.executionState = ExecutionState.ERROR;
				}
			}

			if (name.trim().length() > 0) {
				names.add(name);
			}
		}

		return this.productionSetsToDelete == ToInclude.ALL ? "All" : String.join("; ", names);
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;

		if (this.productionSetsToProcess > 0) {
			percentageComplete = (double) this.productionSetsProcessed / (double) this.productionSetsToProcess;
		}

		// Keeps the value below 100% until FINISHED, so 3 of 3 processed still shows 0.9999 until
		// the run is tracked as finished.
		if (this.executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		// Once started, the value shows as above zero, so 0 of 3 processed gives 0.0001.
		if (this.executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		double percentageComplete = this.getNormalizedPercentageComplete();

		// Produces text such as "50.00% / stage / set name", where the set name is added only
		// after one has been reached.
		String result = String.format("%.2f%%", percentageComplete * 100);

		if (this.stageName != null) {
			result += " / " + FormattingUtils.stageToString(this.stageName);

			if (this.stageDeleting != null) {
				result += " / " + FormattingUtils.stageToString(this.stageDeleting);
			}
		}

		return result;
	}
}
