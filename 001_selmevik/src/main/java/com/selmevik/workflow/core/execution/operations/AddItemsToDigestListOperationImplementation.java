/*
 * Computes MD5 digests for the items in an evaluated scope and adds them to a named digest list,
 * creating the list when allowed, all on a worker thread. The work has two phases: hashing through
 * the static DigestHelperUtils, then writing through a per-run DigestHelper. stageName and
 * inDigestHelperUtils tell the progress methods which phase is active, and the two helpers'
 * progress values are averaged. A stop request is passed to the DigestHelper and checked after
 * each phase.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.digestlist.DigestHelper;
import com.selmevik.workflow.core.utils.digestlist.DigestHelperUtils;
import com.selmevik.workflow.core.utils.digestlist.MD5Hash;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Set;

import nuix.Item;

public class AddItemsToDigestListOperationImplementation extends AddItemsToDigestListOperation {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToDigestListOperation.class);

    private transient DigestHelper digestHelper;

    private transient String stageName;

    /**
     * This flag is true only while hashing, and it tells getPrintablePercentageComplete to read
     * the static counter instead of the helper's counter.
     */
    private transient boolean inDigestHelperUtils;

    @Override
    protected void startTriggered() throws Exception {

        startTriggerThread = new Thread(() -> {
            try {

                executionContext.closeAllTabs();

                digestHelper = new DigestHelper(executionContext.nuixCase);

                // Reset the shared digest helper utils state before starting
                DigestHelperUtils.resetState();

                scope = executionContext.evalParameters(scope, this);

                digestListName = executionContext.evalParameters(digestListName, this);

                addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.DigestListName", digestListName));
                addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.CreateDigestListIfDoesNotExist", createIfDoesntExist));

                // Retrieve MD5 values from the specified items
                stageName = iu.getString("AddItemsToDigestListOperation.Stage.GettingMDValues");
                addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.ScopeQuery", scope));
                final Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.ScopeCount", items.size()));

                inDigestHelperUtils = true;
                final Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
                inDigestHelperUtils = false;

                // The stop request is checked only after hashing has returned, and a stop ends the
                // run with trackStopped instead of trackFinished.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                final int md5ValuesCount = md5HashSet.size();
                addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.MDListSize", md5ValuesCount));
                // The invalid count comes from the same static state filled by
                // getMd5HashSetFromItems above, which is why resetState must run first.
                int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
                if(invalidMd5sCount > 0) {
                    addWarning(iu.getNumeralString("AddItemsToDigestListOperation.Warning.Found", invalidMd5sCount));
                }

                stageName = iu.getString("AddItemsToDigestListOperation.Stage.AddingMDToDigestList");

                try {
                    final int addedCount = digestHelper.addToDigestList(digestListName, md5HashSet);
                    addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.Added", addedCount));
                } catch (final NoSuchFileException e) {
                    if (!createIfDoesntExist) {
                        throw e;
                    }
                    // A new list receives the whole hash set, so the logged count is the number of
                    // distinct hashes rather than a value returned by the helper.
                    digestHelper.createDigestList(digestListName, digestLocation, md5HashSet);
                    addExecutionLog(iu.getNumeralFormattedString("AddItemsToDigestListOperation.Log.CreatedNewDigestListInLocation", md5ValuesCount, digestLocation));
                }

                if (stopRequested) {
                    trackStopped();
                    return;
                }
                trackFinished();
            } catch ( final ParameterException e ) {
                LOGGER.error( "Error evaluating parameters", e );

                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (final IllegalArgumentException | IOException e) {
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (final Throwable e ) {
                LOGGER.error("Operation unchecked exception", e);

                exception = e;
                executionState = ExecutionState.ERROR;
            }

        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected void resumeTriggered() {

    }

    @Override
    protected void pauseTriggered() {

    }

    @Override
    protected void stopTriggered() {
        // The field is copied to a local so the null check and the call use the same object. A
        // stop that arrives before the worker has created the helper is ignored.
        final DigestHelper helper = digestHelper;
        if (helper != null) {
            helper.requestStop();
        }
    }

    @Override
    public void updateState() {

    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        final double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }

        long itemsProcessed = 0;

        // While hashing runs, the static counter is used; after that, the helper's counter is
        // used. Nothing is appended until the count is above zero.
        if (inDigestHelperUtils) {
            itemsProcessed = DigestHelperUtils.getItemsProcessed();
        } else if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        if (itemsProcessed > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + iu.getNumeralString("AddItemsToDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if (digestHelper != null) {
            // Each phase counts for half. For example, hashing done (1.0) and writing halfway
            // (0.5) gives 0.75.
            percentageComplete = (digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress()) / 2.0;
        }

        // Progress is capped at 0.9999 until the run finishes and floored at 0.0001 once it has
        // started, so a running operation never shows exactly 0 or 100 percent.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }
}
