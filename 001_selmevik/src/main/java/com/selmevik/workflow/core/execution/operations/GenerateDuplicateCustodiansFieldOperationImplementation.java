/*
 * Writes a UTF-8 CSV that lists, for each audited, non-excluded family member of every top-level
 * item in a production set, the custodians of that item's top-level duplicates. startTriggered
 * opens the file and writes the header on the calling thread, then starts a worker thread that
 * counts, searches and processes items in parallel chunks. Every chunk writes rows through one
 * shared BufferedWriter under a lock. The shared stageItems counter drives the progress methods,
 * and the file is closed when the worker finishes, stops or fails.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;

public class GenerateDuplicateCustodiansFieldOperationImplementation extends GenerateDuplicateCustodiansFieldOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateCustodiansFieldOperation.class);

	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;

	private transient AtomicLong stageItems = new AtomicLong(0);
	private transient AtomicLong stageTotalItems = new AtomicLong(0);

	private transient String effectiveCsvPath;
	private transient BufferedWriter bufferedWriter;	

	/**
	 * Copies the collection into a new list and sorts it in natural order, so the input is left
	 * untouched.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}
	
	@Override
	public void startTriggered() throws Exception {
		// There is a single stage, so progress reduces to stageItems divided by stageTotalItems.
		this.stageCount = 1;
		this.stageId = 0;

		executionContext.closeAllTabs();
		
		// The counter is reset so that a rerun reports progress from zero.
		stageItems.set(0);
		
		LOGGER.info("Unpacking path: " + resultsCsvPath);
		// Parameter placeholders in the configured path are resolved first, and the result is made
		// absolute once the file has been opened.
		effectiveCsvPath = executionContext.evalParameters(resultsCsvPath,this);

		File outputFile = new File(effectiveCsvPath);
		try {
			// getParentFile is null for a bare file name, and in that case the file goes in the
			// working directory.
			if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}

			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8));
			// A byte order mark at the very start of the file lets readers detect UTF-8.
			bufferedWriter.write("\ufeff");
			effectiveCsvPath = outputFile.getAbsolutePath();
		} catch (IOException ioException) {
			LOGGER.error("Cannot create file at default location.", ioException);

			// When the file cannot be opened, the error is recorded and the worker thread is never
			// started.
			exception = ioException;
			executionState = ExecutionState.ERROR;
			return;
		}

		// The header columns must match the row layout: DocID only when originalFieldDocIds is
		// set, then GUID, then the custodians column.
		if (originalFieldDocIds) {
			bufferedWriter.write(FormattingUtils.encodeForCsv(
					iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemDocID")));
			bufferedWriter.write(",");
		}
		
		bufferedWriter.write(FormattingUtils.encodeForCsv(
				iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemGUID")));
		bufferedWriter.write(",");
		if (fieldsInclusiveness == FieldsInclusiveness.ALTERNATE) {
			bufferedWriter.write(FormattingUtils.encodeForCsv(
					iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AlternateCustodians")));
		} else if (fieldsInclusiveness == FieldsInclusiveness.ALL) {
			bufferedWriter.write(FormattingUtils.encodeForCsv(
					iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AllCustodians")));
		} else {
			// Any inclusiveness other than ALTERNATE or ALL throws before any item is processed.
			throw new NotImplementedException(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Exception.UnexpectedOption", fieldsInclusiveness));
		}
		bufferedWriter.write("\n");
		
		// The work runs on its own thread, so startTriggered returns at once, and completion is
		// reported through trackFinished, trackStopped or the ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
				stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.GettingItemsCount");
				
				String query = "has-production-set:1";
				// The total counts every item in a production set, while the search below returns
				// only top-level items. Rows are counted per family member, so the two figures can
				// be compared at the end.
				stageTotalItems.set(executionContext.nuixCase.count(query));
				
				query = "has-production-set:1 flag:top_level";
				// The set is unsorted, and with parallel chunks the row order in the CSV depends
				// on thread scheduling.
				Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
				
				LOGGER.info("Searching for (" + query + ") produced " + FormattingUtils.itemsCountToDisplay(items.size()));
				
				addExecutionLog(iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Log.UpdateItemsCount", stageTotalItems.get()));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.Inclusiveness", fieldsInclusiveness));
				
				stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.OutputtingField");

				// The items are split into chunks of 1000, and each call of the lambda walks one
				// chunk's iterator concurrently with the others.
				FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);
				Parallel.forEachPartitioned(partitioner, iterator -> {
					if (stopRequested) {
						trackStopped();
						return;
					}

					while (iterator.hasNext()) {
						Item item = iterator.next();

						try {
							if (stopRequested) {
								trackStopped();
								return;
							}

							// A TreeSet sorts the names and drops repeats. For example, duplicate
							// custodians B, A and B join to "A; B" with the default separator.
							Set<String> alternateCustodians = new TreeSet<String>();
							// Only top-level duplicates contribute, and duplicates with a null
							// custodian are skipped.
							for (Item duplicateItem : item.getDuplicates()) {
								if (duplicateItem.isTopLevel()) {
									String custodian = duplicateItem.getCustodian();
									if (custodian != null) {
										alternateCustodians.add(custodian);
									}
								}
							}

							
							// With ALTERNATE, an item whose custodian is A and whose duplicates
							// have A and B yields "B". With ALL, the same item yields "A; B".
							if (fieldsInclusiveness != FieldsInclusiveness.ALL) {
								String custodian = item.getCustodian();
								if (custodian != null) {
									alternateCustodians.remove(item.getCustodian());
								}
							} else /* fieldsInclusiveness == FieldsInclusiveness.ALL */ {
								String custodian = item.getCustodian();
								if (custodian != null) {
									alternateCustodians.add(item.getCustodian());
								}
							}

							// The field is computed once per top-level item and reused for every
							// family member row.
							String output = FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians));

							List<Item> familyItems = item.getFamily();
							if (originalFieldDocIds) {
								// Several chunks write at the same time, so the writer is locked,
								// and holding the lock for the whole family keeps that family's
								// rows together.
								synchronized (bufferedWriter) {
									for (Item familyItem : familyItems) {
										// The counter rises once per qualifying member, whether
										// that member produces zero, one or several rows.
										if (familyItem.isAudited() && !familyItem.isExcluded()) {
											stageItems.incrementAndGet();
											try {
												// Repeated document numbers collapse, so a member
												// gets one row per distinct number, and a member
												// with no production set items is counted but gets
												// no row.
												Set<String> docIds = new HashSet<String>();

												Set<ProductionSetItem> productionSetItems = familyItem.getProductionSetItems();

												for (ProductionSetItem productionSetItem : productionSetItems) {
													docIds.add(productionSetItem.getDocumentNumber().toString());
												}

												for (String docId : docIds) {
													bufferedWriter.write(docId);
													bufferedWriter.write(",");
													bufferedWriter.write(familyItem.getGuid());
													bufferedWriter.write(",");
													bufferedWriter.write(output);
													bufferedWriter.write("\n");
												}
											} catch (IOException ioException) {
												LOGGER.error("Cannot write to file", ioException);

												setErrorMessage(ioException.getLocalizedMessage());
												executionState = ExecutionState.ERROR;
												// The return ends only this chunk, and other chunks
												// keep running.
												return;
											}
										}
									}
								}
							} else {
								synchronized (bufferedWriter) {
									for (Item familyItem : familyItems) {
										if (familyItem.isAudited() && !familyItem.isExcluded()) {
											stageItems.incrementAndGet();
											try {												
												bufferedWriter.write(familyItem.getGuid());
												bufferedWriter.write(",");
												// This writes the same value as output, without the
												// DocID column.
												bufferedWriter.write(FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians)));
												bufferedWriter.write("\n");
											} catch (IOException ioException) {
												LOGGER.error("Cannot write to file", ioException);

												setErrorMessage(ioException.getLocalizedMessage());
												executionState = ExecutionState.ERROR;
												return;
											}
										}
									}
								}
							}
						} catch (Throwable throwable) {
							// Any failure on one item marks the whole operation as ERROR and
							// abandons the rest of the chunk.
							LOGGER.error("Cannot process item " + item.getGuid(), throwable);

							setErrorMessage(throwable.getLocalizedMessage());
							executionState = ExecutionState.ERROR;
							return;
						}
					}
				});

				// For example, a total of 120 against 118 processed members adds a warning that
				// carries both numbers.
				if (stageTotalItems.get() != stageItems.get()) {
					addWarning(iu.getNumeralFormattedString("GenerateDuplicateCustodiansFieldOperation.Warning.ProductionSetsContains",
							stageTotalItems.get(), iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Warning.ProcessedStageItems",
									stageItems.get())));
				}

				LOGGER.info("Done, wrote " + stageItems.get() + " lines");

				// On a stop, the file is closed but its path is neither published nor logged.
				if (stopRequested) {
					bufferedWriter.close();
					trackStopped();
					return;
				}

				// The absolute path is published as {last_metadata_export_file} for later steps in
				// the workflow.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_metadata_export_file}",effectiveCsvPath));
				
				addExecutionLog(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.OutputCSV", effectiveCsvPath));

				// Closing flushes the buffered rows.
				bufferedWriter.close();
				
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);

				try {
					// The writer is closed before the error is recorded so that buffered rows
					// reach the file.
					bufferedWriter.close();
				} catch (IOException closeException) {
					LOGGER.error("Cannot close file", closeException);
				}

				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
		// The worker loop watches stopRequested by itself, and this method only calls the
		// background-task stop.
		ItemsUtils.stopBackgroundTask();
	}

	@Override
	protected double getPercentageComplete() {
		// Progress is (stageProgress + stageId) / stageCount, so 250 of 1000 members gives 0.25. A
		// zero total leaves stageProgress at 0.
		double stageProgress = 0.0;
		if (stageTotalItems.get() != 0) {
			stageProgress = ((double) stageItems.get()) / stageTotalItems.get();
		}
		double percentageComplete = (stageProgress + stageId) / stageCount;
		// Progress stays below 1 until the operation has FINISHED and above 0 once it has started.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Builds a string such as "25.00% / stage / N items processed", leaving out the percentage
		// when it is NaN and any part that is empty or zero.
		String result = "";

		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			
			result += stageName;
		}
		
		if (stageItems.get() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			
			result += iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Progress.ItemsProcessed", stageItems.get());
		}

		return result;
	}
}
