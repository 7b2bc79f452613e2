/*
 * Filters case items by a date range and then tags or excludes them, doing all the work on its own
 * thread. It searches the global scope first. It can replace the configured before and after dates
 * with values from the {filter_before_date} and {filter_after_date} parameters. It then builds a
 * range query on item date, top-level item date or named date properties and combines that query
 * with the scope. The hits are widened or narrowed by the action scope, cut back to the scope
 * items and handed to the bulk annotater, while the stage and stageId fields drive the progress
 * methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.selmevik.workflow.core.execution.options.daterangefilter.FilterActionType;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ItemEventInfo;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Runtime side of DateRangeFilterOperation: startTriggered reads the inherited settings and
 * overwrites scope, actionName, dateBefore and dateAfter with their resolved values.
 */
public class DateRangeFilterOperationImplementation extends DateRangeFilterOperation {

    /**
     * Logs under the base operation's class, not this subclass.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DateRangeFilterOperation.class);

    @Override
    protected void startTriggered() throws Exception {
        // startTriggered returns at once because the run happens here. A successful run ends in
        // trackFinished, and any failure is stored in exception with state ERROR instead of
        // propagating.
        startTriggerThread = new Thread(() -> {
            try {
                stage = iu.getString("DateRangeFilterOperation.Stage.FindingItems");
                // stageId counts finished phases out of 3 for getPercentageComplete, and 0 means
                // the scope search is under way.
                stageId = 0;
                executionContext.closeAllTabs();
                // Eval global scope
                scope = executionContext.evalParameters(scope, this);
                // Scope and action name are evaluated in place, so after the run the fields hold
                // the resolved text.
                actionName = executionContext.evalParameters(actionName, this);
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ScopeQuery", scope));
                // The full scope set is kept for the final intersection, so expanding the action
                // scope cannot reach items outside it.
                Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeCount", scopeItems.size()));
                // An empty scope is only a warning: the operation finishes with nothing tagged or
                // excluded.
                if (scopeItems.size() == 0) {
                    addWarning(iu.getString("DateRangeFilterOperation.Warning.NoItemsFoundInScope"));
                    trackFinished();
                    return;
                }
                // Parse given parameter date value with Nuix formatting
                String filterBeforeDateParameter = "{filter_before_date}";
                // If evaluation leaves the text equal to the placeholder, the configured
                // dateBefore is kept, and only a changed value is parsed.
                String evaluatedFilterBeforeDateParameter = executionContext.evalParameters(filterBeforeDateParameter,
                        this);

                try {
                    if (! filterBeforeDateParameter.equals(evaluatedFilterBeforeDateParameter)) {
                        // Parser for text such as 20200115. Text it cannot read throws and is
                        // handled by the catch below.
                        DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder().appendOptional(
                                DateTimeFormat.forPattern("YYYYMMdd").getParser()).toFormatter();
                        // Moves to the last millisecond of that day so the before bound covers the
                        // whole day: 20200115 parses to 2020-01-15 00:00:00.000 and becomes
                        // 2020-01-15 23:59:59.999.
                        DateTime dateTime = DateTime.parse(evaluatedFilterBeforeDateParameter, nuixDateTimeFormat).
                                plusDays(1).minusMillis(1);
                        dateBefore = dateTime.toDate();
                        LOGGER.info("Parsed specified filter before date " + dateBefore.toString() + " from " +
                                filterBeforeDateParameter + " with Nuix format");
                        addExecutionLog(iu.getFormattedString(
                                "DateRangeFilterOperation.Log.FilterBeforeDateFromParameter",
                                "{filter_before_date}", dateBefore.toString()));
                    }
                } catch (Exception e) {
                    // A bad value only warns, and the run continues with whatever dateBefore
                    // already held.
                    LOGGER.error("Failed to parse before date: ", e);
                    addWarning(iu.getFormattedString(
                            "DateRangeFilterOperation.Log.InvalidFilterBeforeDateParameter",
                            "{filter_before_date}", evaluatedFilterBeforeDateParameter));
                }

                String filterAfterDateParameter = "{filter_after_date}";
                String evaluatedFilterAfterDateParameter = executionContext.evalParameters(filterAfterDateParameter,
                        this);

                try {
                    if (! filterAfterDateParameter.equals(evaluatedFilterAfterDateParameter)) {
                        DateTimeFormatter nuixDateTimeFormat = new DateTimeFormatterBuilder().appendOptional(
                                DateTimeFormat.forPattern("YYYYMMdd").getParser()).toFormatter();
                        // No day shift is applied here: the after bound is midnight at the start
                        // of the given day, so that whole day is included.
                        DateTime dateTime = DateTime.parse(evaluatedFilterAfterDateParameter, nuixDateTimeFormat);
                        dateAfter = dateTime.toDate();
                        LOGGER.info("Parsed specified filter after date " + dateAfter.toString() + " from " +
                                filterAfterDateParameter + " with Nuix format");
                        addExecutionLog(iu.getFormattedString(
                                "DateRangeFilterOperation.Log.FilterAfterDateFromParameter",
                                "{filter_after_date}", dateAfter.toString()));
                    }
                } catch (Exception e) {
                    // As with the before date, a bad value warns and the previous dateAfter stays
                    // in use.
                    LOGGER.error("Failed to parse after date: ", e);
                    addWarning(iu.getFormattedString(
                            "DateRangeFilterOperation.Log.InvalidFilterAfterDateParameter",
                            "{filter_after_date}", evaluatedFilterAfterDateParameter));
                }

                LOGGER.info("Searching for items in date range: " + getDateIntervalToString() + " with criteria " +
                        dateCriteria);
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateRange",
                        getDateIntervalToString()));
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.DateCriteria", dateCriteria));
                // Creating query string
                String dateRangeQuery = getDateRangeQuery();
                LOGGER.info("Built date range query: " + dateRangeQuery);
                String dateQuery = "";
                // Prefixes the range with the search field for the chosen criteria, e.g.
                // item-date:[20200101T000000.000 TO 20200131T235959.999].
                switch (dateCriteria) {
                    case ITEM_DATE: {
                        dateQuery = "item-date:" + dateRangeQuery;
                        break;
                    }
                    case TOP_LEVEL_ITEM_DATE: {
                        dateQuery = "top-level-item-date:" + dateRangeQuery;
                        break;
                    }
                    case DATE_PROPERTIES: {
                        // The set drops duplicate clauses when two names resolve to the same
                        // property. Each name gets its own date-properties clause and the clauses
                        // are ORed, so an item matches if any listed property is in range.
                        Set<String> datePropertyQueries = new HashSet<>();
                        for (String datePropertyName : datePropertyNames) {
                            // Each property name may contain parameters and is evaluated
                            // separately.
                            datePropertyName = executionContext.evalParameters(datePropertyName, this);
                            String datePropertyQuery =
                                    "date-properties:\"" + datePropertyName + "\":" + dateRangeQuery;
                            datePropertyQueries.add(datePropertyQuery);
                        }
                        dateQuery = String.join(" OR ", datePropertyQueries);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // NOT_BETWEEN reuses the BETWEEN range and negates the whole field clause. With
                // several date properties it therefore matches only items where none of them is in
                // range.
                if (dateFilterIntervalType == DateFilterIntervalType.NOT_BETWEEN) {
                    dateQuery = "NOT (" + dateQuery + ")";
                }
                LOGGER.info("Built final date query: " + dateQuery);
                // Restricts the date query to the global scope, so filterItems are the scope items
                // whose dates satisfy the interval.
                String filterQuery = NuixUtils.addAndQuery(scope, dateQuery);
                LOGGER.info("Searching for items in scope within date range, filterQuery = " + filterQuery);
                Set<Item> filterItems = executionContext.nuixCase.searchUnsorted(filterQuery);
                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ScopeItemsWithinDateRangeCount",
                        filterItems.size()));
                stage = iu.getString("DateRangeFilterOperation.Stage.ApplyingActionScope");
                stageId = 1;
                LOGGER.info("Matching items using action scope " + filterActionScope);
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionScope", filterActionScope));
                Set<Item> matchedItems = null;
                // Turns the hits into the items to act on through the item utility: whole
                // families, descendants only, hits plus descendants, or their top-level items.
                // MATCHES uses the hits unchanged.
                switch (filterActionScope) {
                    case MATCHES: {
                        matchedItems = filterItems;
                        break;
                    }
                    case ALL_FAMILIES: {
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findFamilies(filterItems);
                        break;
                    }
                    case ALL_DESCENDANTS: {
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findDescendants(filterItems);
                        break;
                    }
                    case MATCHES_DESCENDANTS: {
                        matchedItems = executionContext.nuixUtilities.getItemUtility().
                                findItemsAndDescendants(filterItems);
                        break;
                    }
                    case TOP_LEVEL: {
                        matchedItems = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(filterItems);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Only an action scope that the switch does not handle leaves null here. It
                // becomes an error so that nothing is annotated.
                if (matchedItems == null) {
                    throw new Exception(iu.getFormattedString(
                            "DateRangeFilterOperation.Exception.FailedToMatchScopeItems", filterActionScope));
                }
                addExecutionLog(iu.getNumeralString("DateRangeFilterOperation.Log.ActionScopeCount",
                        matchedItems.size()));
                LOGGER.info("Intersecting action scope matched items with global scope: " + scope);
                // The intersection keeps the result inside the global scope: for example, family
                // members found for a hit are dropped unless they are themselves in scopeItems.
                Set<Item> actionItems = executionContext.nuixUtilities.getItemUtility().intersection(scopeItems,
                        matchedItems);
                // The stage label here is fixed text, not a localized string.
                stage = filterActionType == FilterActionType.TAG ? "Tag" : "Exclusion";
                stageId = 2;
                String action = getActionName();
                LOGGER.info("Applying action " + filterActionType + " to matched items");
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.Action", filterActionType));
                addExecutionLog(iu.getFormattedString("DateRangeFilterOperation.Log.ActionName", action, actionName));

                // AtomicLong gives the callback lambda a counter it can increment even though it
                // cannot reassign a local. It also stays correct if callbacks arrive on other
                // threads.
                AtomicLong countItemsFailedToAction = new AtomicLong(0);
                // With no action items the annotater is not called, and the counts below report
                // zero applied.
                if (actionItems.size() > 0) {
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    // The bulk annotater calls this for each item; only events that carry a
                    // failure are logged and counted.
                    ItemEventCallback itemEventCallback = (ItemEventInfo itemEventInfo) -> {
                        if (itemEventInfo.getFailure() != null) {
                            LOGGER.error("Failed to apply action to item " + itemEventInfo.getItem().getGuid(),
                                    itemEventInfo.getFailure());
                            countItemsFailedToAction.getAndIncrement();
                        }
                    };
                    switch (filterActionType) {
                        case TAG: {
                            bulkAnnotater.addTag(actionName, actionItems, itemEventCallback);
                            break;
                        }
                        case EXCLUDE: {
                            bulkAnnotater.exclude(actionName, actionItems, itemEventCallback);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                stageId = 3;
                long countItemsActionFailed = countItemsFailedToAction.get();
                // The applied count is derived, not counted: 100 action items with 3 failed
                // callbacks log 97 applied and warn about 3.
                long countItemsActionApplied = actionItems.size() - countItemsActionFailed;
                addExecutionLog(iu.getNumeralFormattedString("DateRangeFilterOperation.Log.ActionCount",
                        countItemsActionApplied, action));
                if (countItemsActionFailed > 0) {
                    addWarning(iu.getNumeralFormattedString("DateRangeFilterOperation.Warning.FailedToApply",
                            countItemsActionFailed, action));
                }
                trackFinished();
            } catch (ParameterException e) {
                // Parameter errors are logged separately but end the same way as other failures:
                // the exception is stored, the state is set to ERROR and trackFinished is not
                // called.
                LOGGER.error("Error evaluating parameters", e);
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

    /**
     * Builds the bracketed range, formatting each bound as yyyyMMdd-HHmmss.SSS and using * for an
     * open side. The replaceAll turns the only dash into T, so 15 Jan 2020 at midnight becomes
     * 20200115T000000.000, and an unlisted interval type gives [* TO *].
     */
    private String getDateRangeQuery() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        String dateRangeQuery = "";
        switch (dateFilterIntervalType) {
            case AFTER: {
                dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO *]";
                break;
            }
            case BEFORE: {
                dateRangeQuery = "[* TO " + simpleDateFormat.format(dateBefore) + "]";
                break;
            }
            case BETWEEN:
            case NOT_BETWEEN: {
                dateRangeQuery = "[" + simpleDateFormat.format(dateAfter) + " TO " + simpleDateFormat.format(dateBefore)
                        + "]";
                break;
            }
            default: {
                dateRangeQuery = "[* TO *]";
                break;
            }
        }
        return dateRangeQuery.replaceAll("-", "T");
    }

    /**
     * Readable form of the interval for logs, built from FormattingUtils local date strings; an
     * unlisted interval type gives an empty string.
     */
    private String getDateIntervalToString() {
        String dateIntervalString = "";
        switch (dateFilterIntervalType) {
            case AFTER: {
                dateIntervalString = "After " + FormattingUtils.dateToLocalString(dateAfter);
                break;
            }
            case BEFORE: {
                dateIntervalString = "Before " + FormattingUtils.dateToLocalString(dateBefore);
                break;
            }
            case BETWEEN: {
                dateIntervalString = "Between " + FormattingUtils.dateToLocalString(dateAfter) + " and " +
                        FormattingUtils.dateToLocalString(dateBefore);
                break;
            }
            case NOT_BETWEEN: {
                dateIntervalString = "Not between " + FormattingUtils.dateToLocalString(dateAfter) + " and " +
                        FormattingUtils.dateToLocalString(dateBefore);
                break;
            }
            default: {
                break;
            }
        }
        return dateIntervalString;
    }

    /**
     * Label that getPrintablePercentageComplete shows after the percentage. It is transient, so
     * default Java serialization skips it.
     */
    private transient String stage;

    /**
     * Phase counter from 0 to 3, written by the worker thread and read by getPercentageComplete.
     */
    private transient int stageId;

    @Override
    protected double getPercentageComplete() {
        // The three phases map to thirds, so stageId 1 gives 0.3333. The clamps below hold an
        // unfinished run under 100% (stageId 3 before trackFinished shows 99.99%) and keep a
        // started run above 0%.
        double percentageComplete = stageId / 3.0;
        // If not finished, not complete (0.9999)
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        // If not the initial state, not 0% complete (0.0001)
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Produces text such as "66.67% / Tag". The percentage is left out when NaN, the stage
        // when null or empty, and the separator unless both parts are present.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (! Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if (stage != null && stage.length() > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stage;
        }
        return result;
    }
}
