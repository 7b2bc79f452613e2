/*
 * Holds the runtime for the untag operation: it strips tags from items in an evaluated scope query
 * and can then delete tags from the case. startTriggered does all the work on a new worker thread
 * and returns at once. The worker resolves the scope and prefix, then makes an untag pass over
 * every case tag and, in UNTAG_AND_DELETE mode, a second pass that deletes matching tags that no
 * longer have items. Both passes write the transient progress fields. getPercentageComplete and
 * getPrintablePercentageComplete read those fields to report progress while the worker runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflow.core.execution.options.untagitems.UntagItemsMethod;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class UntagItemsOperationImplementation extends UntagItemsOperation {
    /**
     * The logger is registered under the parent UntagItemsOperation class, so log lines appear
     * under that class name and not under this one.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UntagItemsOperation.class);

    /**
     * Progress state is shared between the worker thread and the progress getters. It is marked
     * transient so serialization skips it.
     */
    private transient String stageName;
    private transient int stageCount;
    /**
     * countTagsToProcess is the number of all tags in the case, not only the matching ones.
     * countTagsProcessed counts the matching tags handled in the current pass.
     */
    private transient long countTagsToProcess;
    private transient long countTagsProcessed;

    @Override
    public void startTriggered() throws Exception {
        executionContext.closeAllTabs();

        // The worker reports how it ended in one of three ways: trackFinished, trackStopped, or
        // the exception and executionState fields. No result is returned to the caller of
        // startTriggered.
        startTriggerThread =
                new Thread(
                        () -> {
                            try {
                                // A stop requested before the thread runs ends the operation
                                // before any case query is made.
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                // The evaluated scope is written back into the field, so every
                                // query below and any later read use the resolved text.
                                scope = executionContext.evalParameters(scope, this);
                                long scopeCount = executionContext.nuixCase.count(scope);
                                addExecutionLog(
                                        iu.getFormattedString("UntagItemsOperation.Log.ScopeQuery", scope));
                                addExecutionLog(
                                        iu.getNumeralString("UntagItemsOperation.Log.ScopeCount", scopeCount));

                                // The prefix is trimmed and a single trailing pipe is removed. For
                                // example, " Review| " becomes "Review", but "Review||" only
                                // becomes "Review|".
                                String effectiveTagPrefix =
                                        executionContext.evalParameters(tagPrefix, this).trim();
                                if (effectiveTagPrefix.endsWith("|")) {
                                    effectiveTagPrefix =
                                            effectiveTagPrefix.substring(0, effectiveTagPrefix.length() - 1);
                                }
                                Set<String> caseTags = executionContext.nuixCase.getAllTags();
                                countTagsToProcess = caseTags.size();
                                countTagsProcessed = 0;

                                boolean removeAllTags = tagsToRemove == TagsToRemove.ALL;
                                boolean removeByPrefix = tagsToRemove == TagsToRemove.BY_PREFIX;

                                // Work is done only when the case has tags and there is either a
                                // non-blank prefix or ALL mode. Otherwise one of the two warnings
                                // below explains why nothing ran.
                                if ((effectiveTagPrefix.length() > 0 || removeAllTags)
                                        && countTagsToProcess > 0) {
                                    BulkAnnotater bulkAnnotater =
                                            executionContext.nuixUtilities.getBulkAnnotater();

                                    stageName = iu.getString("UntagItemsOperation.Stage.RemovingTags");
                                    // stageCount stays 1 for the delete pass as well, because that
                                    // pass reuses the same counters after they are reset.
                                    stageCount = 1;

                                    addExecutionLog(
                                            iu.getFormattedString("UntagItemsOperation.Log.TagsToRemove", tagsToRemove));
                                    if (removeByPrefix) {
                                        addExecutionLog(
                                                iu.getFormattedString(
                                                        "UntagItemsOperation.Log.TagsPrefix", effectiveTagPrefix));
                                    }
                                    addExecutionLog(
                                            iu.getFormattedString(
                                                    "UntagItemsOperation.Log.RemoveTagMethod", untagItemsMethod));

                                    String escapedTagPrefix = escapeLucene(effectiveTagPrefix);

                                    long countItemsUntagged = 0;
                                    // This count is taken only to decide whether the untag pass
                                    // runs and to log a total. For a tagsToRemove value other than
                                    // ALL or BY_PREFIX it stays 0.
                                    if (removeAllTags) {
                                        String rightQuery = "has-tag:1";
                                        String query = NuixUtils.addAndQuery(scope, rightQuery);
                                        countItemsUntagged = executionContext.nuixCase.count(query);
                                    } else if (removeByPrefix) {
                                        // For the prefix "Review", this builds tag:("Review" OR
                                        // "Review|*"). The prefix's own wildcard characters are
                                        // escaped, so only the appended * acts as a wildcard and
                                        // matches nested tags.
                                        String rightQuery =
                                                "tag:(\""
                                                        + escapedTagPrefix
                                                        + "\" OR \""
                                                        + escapedTagPrefix
                                                        + "|*\")";
                                        String query = NuixUtils.addAndQuery(scope, rightQuery);
                                        countItemsUntagged = executionContext.nuixCase.count(query);
                                    }

                                    if (countItemsUntagged > 0) {
                                        LOGGER.info("Removing previous tags");
                                        addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsRemoved"));
                                        // The loop walks the tag set read before any change, so
                                        // tags deleted or emptied during the run are still
                                        // visited.
                                        for (String caseTag : caseTags) {
                                            // The stop check runs once per tag. When it fires,
                                            // trackStopped replaces trackFinished and the rest of
                                            // the run is skipped.
                                            if (stopRequested) {
                                                trackStopped();
                                                return;
                                            }

                                            if (removeByPrefix) {
                                                LOGGER.info("Checking tag " + caseTag + " vs prefix " + effectiveTagPrefix);
                                            }

                                            // A tag matches when it equals the prefix or sits
                                            // below it in the pipe hierarchy. With the prefix
                                            // "Review", the tags "Review" and "Review|Hot" match
                                            // but "Reviewed" does not. In ALL mode every tag
                                            // matches.
                                            if (caseTag.equals(effectiveTagPrefix)
                                                    || caseTag.startsWith(effectiveTagPrefix + "|")
                                                    || removeAllTags) {
                                                // Remove the tag.
                                                LOGGER.info("Removing tag: " + caseTag);

                                                stageName =
                                                        iu.getFormattedString(
                                                                "UntagItemsOperation.Stage.UntaggingItems", caseTag);

                                                // Escape the tag so the query matches it literally
                                                String tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
                                                // ANDing with the scope limits the removal to items
                                                // in scope. The same tag stays on items outside it.
                                                String query = NuixUtils.addAndQuery(scope, tagQuery);
                                                LOGGER.info("- Searching for " + tagQuery);
                                                Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted(query);

                                                if (!taggedItems.isEmpty()) {
                                                    LOGGER.info("- Untagging " + taggedItems.size() + " items");
                                                    // The bulk annotater removes the tag from the whole
                                                    // found set in one call, instead of item by item.
                                                    bulkAnnotater.removeTag(caseTag, taggedItems);

                                                    addExecutionLog(
                                                            "\t"
                                                                    + iu.getFormattedString(
                                                                    "UntagItemsOperation.Log.CaseTag", caseTag));
                                                }

                                                // Every matching tag is counted, even when no item
                                                // in scope carried it, so progress moves through
                                                // tags and not through items.
                                                countTagsProcessed++;
                                            }
                                        }

                                        addExecutionLog(
                                                iu.getNumeralString(
                                                        "UntagItemsOperation.Log.TagsRemovedFrom", countItemsUntagged));
                                        // The counter is reset so the delete pass starts its
                                        // progress from zero.
                                        countTagsProcessed = 0;
                                    } else {
                                        addExecutionLog(iu.getString("UntagItemsOperation.Log.NoItemsToUntag"));
                                    }

                                    // The delete pass runs even when the untag pass found no
                                    // items, so tags that are already empty can still be deleted.
                                    if (untagItemsMethod == UntagItemsMethod.UNTAG_AND_DELETE) {
                                        stageName = iu.getString("UntagItemsOperation.Stage.DeletingTags");
                                        addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsDeleted"));
                                        for (String caseTag : caseTags) {
                                            if (stopRequested) {
                                                trackStopped();
                                                return;
                                            }

                                            String tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
                                            // This count has no scope, so it covers the whole
                                            // case. A matching tag that is still on any item
                                            // outside the scope is therefore kept. For example,
                                            // one remaining item makes the count 1 and skips the
                                            // deletion.
                                            boolean isTagEmpty = executionContext.nuixCase.count(tagQuery) == 0;

                                            if ((caseTag.equals(effectiveTagPrefix)
                                                    || caseTag.startsWith(effectiveTagPrefix + "|")
                                                    || removeAllTags) && isTagEmpty) {
                                                LOGGER.info("Delete tag " + caseTag);
                                                // Delete the tag.
                                                stageName =
                                                        iu.getFormattedString(
                                                                "UntagItemsOperation.Stage.DeletingTag", caseTag);
                                                // Only a deletion that returns true is counted and
                                                // logged.
                                                if (executionContext.nuixCase.deleteTag(caseTag)) {
                                                    countTagsProcessed++;

                                                    addExecutionLog(
                                                            "\t"
                                                                    + iu.getFormattedString(
                                                                    "UntagItemsOperation.Log.CaseTag", caseTag));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // If the case has no tags, the warning says so. Otherwise the
                                    // guard failed because the prefix was blank outside ALL mode.
                                    if (countTagsToProcess <= 0) {
                                        addWarning(iu.getString("UntagItemsOperation.Warning.NoTagsInCase"));
                                    } else {
                                        addWarning(iu.getString("UntagItemsOperation.Warning.TagNullOrBlank"));
                                    }
                                }

                                trackFinished();
                            } catch (Exception ex) {
                                LOGGER.error("Operation unchecked exception", ex);
                                exception = ex;
                                executionState = ExecutionState.ERROR;
                            }
                        });

        // The thread name includes the operation name, which makes the worker identifiable in
        // thread dumps and logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Puts a backslash before each backslash, double quote, * and ? so the text matches literally
     * inside a quoted tag term. For example, a"b* becomes a\"b\*. Any other character is copied as
     * is.
     */
    private String escapeLucene(String query) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);
            if (ch == '\\' || ch == '"' || ch == '*' || ch == '?') {
                sb.append('\\');
            }
            sb.append(ch);
        }

        return sb.toString();
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        double percentProcessed = 0;
        if (countTagsToProcess > 0) {
            percentProcessed = (double) countTagsProcessed / countTagsToProcess;
        }
        if (stageCount > 0) {
            percentageComplete = percentProcessed / stageCount;
        }

        // The result is kept below 1 until FINISHED and above 0 once started, so a running
        // operation never shows 0% or 100%.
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
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;

            result += " / ";
            result +=
                    iu.getNumeralString(
                            "UntagItemsOperation.Progress.TagsProcessed", countTagsProcessed);
        }

        return result;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (tagPrefix.trim().length() == 0 && tagsToRemove == TagsToRemove.BY_PREFIX) {
            prerequisites.add(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank"));
        }

        return prerequisites;
    }
}
