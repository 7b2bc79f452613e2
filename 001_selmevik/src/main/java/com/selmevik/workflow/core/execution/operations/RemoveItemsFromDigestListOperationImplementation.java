/*
 * Removes the MD5 digests of the items found by a scope query from a named digest list, on a
 * background thread. The hashes are first gathered through the static DigestHelperUtils and then
 * handed to a per-run DigestHelper that edits the list. DigestHelperUtils keeps static state, so
 * it is reset at the start of each run. The inDigestHelperUtils flag tells the progress text which
 * of the two helpers to read. Stop requests are checked after hashing and again after removal.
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
import java.util.Set;

import nuix.Item;

public class RemoveItemsFromDigestListOperationImplementation extends RemoveItemsFromDigestListOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveItemsFromDigestListOperation.class);

    /**
     * Created fresh on the worker thread for each run and null before that, which the stop and
     * progress methods check for.
     */
    private transient DigestHelper digestHelper;
    private transient String stageName;
    /**
     * True only while the hashes are being collected, so the progress text reads its item count
     * from DigestHelperUtils then and from digestHelper otherwise.
     */
    private transient boolean inDigestHelperUtils;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                digestHelper = new DigestHelper(executionContext.nuixCase);
                // Resets the shared static state before this run's hashing, because the progress
                // and invalid-MD5 counts read later come from it.
                DigestHelperUtils.resetState();

                scope = executionContext.evalParameters(scope, this);
                digestListName = executionContext.evalParameters(digestListName, this);

                addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.DigestListName", digestListName));

                stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.GettingMD5Values");

                addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.ScopeQuery", scope));
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
                int itemCount = items.size();
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.ScopeCount", itemCount));

                inDigestHelperUtils = true;
                Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
                inDigestHelperUtils = false;

                // A stop during hashing is acted on only once the collection returns; the removal
                // is then skipped and the operation is marked stopped.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                int md5ValuesCount = md5HashSet.size();
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.MD5ListSize", md5ValuesCount));
                int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
                // Invalid MD5 values do not fail the run; a positive count is reported as a single
                // warning.
                if (invalidMd5sCount > 0) {
                    addWarning(iu.getNumeralString("RemoveItemsFromDigestListOperation.Warning.InvalidMD5sFound", invalidMd5sCount));
                }

                stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.RemovingMD5ValuesFromDigestList");

                // stopTriggered can ask this helper to stop while it runs, and the check after it
                // then marks the run as stopped rather than finished.
                int removedCount = digestHelper.removeFromDigestList(digestListName, md5HashSet);
                addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.RemovedFromDigestList", removedCount));

                if (stopRequested) {
                    trackStopped();
                    return;
                }

                trackFinished();
            } catch (ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (IllegalArgumentException | IOException e) {
                exception = e;
                executionState = ExecutionState.ERROR;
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
        if (digestHelper != null) {
            digestHelper.requestStop();
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }

            result += stageName;
        }

        long itemsProcessed = 0;
        if (inDigestHelperUtils) {
            itemsProcessed = DigestHelperUtils.getItemsProcessed();
        } else if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        if (itemsProcessed > 0) {
            if (result.length() > 0) {
                result += " / ";
            }

            result += iu.getNumeralString("RemoveItemsFromDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if (digestHelper != null) {
            percentageComplete = (digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress()) / 2.0;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }
}
