/*
 * Runs the add-to-compound-case step on a background thread. It first checks that the open case is
 * compound and resolves an optional investigation time zone from the {case_timezone_id} parameter.
 * It then opens each configured child case and adds it unless a child with the same GUID is
 * already present. By default it finally closes and reopens the compound case. The transient
 * stageName and stageProgress fields are written by that thread and read by the progress methods,
 * which report the fraction of locations handled plus the current stage. Any error ends the thread
 * early in the ERROR state instead of calling trackFinished.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.ArrayList;

import nuix.Case;
import nuix.CaseFactory;
import nuix.CompoundCase;
import nuix.DuplicateCaseException;

import org.joda.time.DateTimeZone;

public class AddToCompoundCaseOperationImplementation extends AddToCompoundCaseOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToCompoundCaseOperation.class);
    /**
     * transient keeps these per-run progress values out of serialization; startTriggered resets
     * both at the start of every run.
     */
    private transient String stageName;
    private transient long stageProgress;

    public AddToCompoundCaseOperationImplementation() {
        childCaseLocations = new ArrayList<>();
    }

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");
        executionContext.closeAllTabs();

        stageName = "";
        stageProgress = 0;

        // The work runs on this thread, so startTriggered returns at once. Completion is signalled
        // only through trackFinished or through the ERROR state set in the catch block.
        startTriggerThread = new Thread(() -> {
            try {
                if (!executionContext.nuixCase.isCompound()) {
                    throw new Exception(iu.getFormattedString("AddToCompoundCaseOperation.Exception.CannotAddSubCases", executionContext.nuixCase.getLocation()));
                }

                CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();

                String timeZoneId = null;

                String timezoneIdParameter = "{case_timezone_id}";
                String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);

                // If evalParameters returns the placeholder unchanged, the parameter counts as
                // undefined and timeZoneId stays null. An empty value yields "", and any other
                // value is normalized through DateTimeZone.forID and getID.
                if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
                    if (evaluatedTimezoneIdParameter.length() > 0) {
                        try {
                            DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);

                            timeZoneId = dateTimeZone.getID();

                            LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + evaluatedTimezoneIdParameter);
                        } catch (Exception e) {
                            LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                        }
                    } else {
                        // An empty string fails the length checks below just as null does, so no
                        // time zone is set.
                        timeZoneId = "";
                    }
                }

                for (String caseLocation : childCaseLocations) {
                    // Each location is parameter-evaluated and trimmed before it becomes a
                    // directory.
                    File caseDirectory = new File(executionContext.evalParameters(caseLocation, this).trim());

                    addExecutionLog(iu.getFormattedString("AddToCompoundCaseOperation.Log.AddingCase", caseDirectory.getAbsolutePath()));

                    stageName = iu.getFormattedString("AddToCompoundCaseOperation.Stage.AddingCase", caseDirectory.getName());

                    Case childCase = null;
                    boolean childCaseAdded = false;

                    try {
                        childCase = caseFactory.open(caseDirectory);

                        // The time zone is applied to the compound case, not the child, once for
                        // every child case that opens.
                        if (timeZoneId != null && timeZoneId.length() > 0) {
                            executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                        }

                        boolean childCaseAlreadyExists = false;

                        // Duplicates are detected by GUID, so the same case reached through a
                        // different path is still skipped.
                        for (Case existingChildCase : ((CompoundCase) executionContext.nuixCase).getChildCases()) {
                            if (existingChildCase.getGuid().equals(childCase.getGuid())) {
                                childCaseAlreadyExists = true;
                                break;
                            }
                        }

                        if (childCaseAlreadyExists) {
                            LOGGER.info("Child case exists in compound case: " + caseDirectory.getPath());
                            addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ChildCaseExistsInCompoundCase"));

                            // Closing and nulling the child here keeps the finally block from
                            // closing it again. Progress is counted here because continue skips
                            // the increment at the end of the loop.
                            childCase.close();
                            childCase = null;

                            stageProgress += 1;

                            continue;
                        }

                        // Both queue checks run on the child's directory before it is attached,
                        // and a true result from either is reported as an incomplete-queue
                        // warning.
                        if (NuixUtils.disablePreviousProcessingQueue(caseDirectory.getAbsolutePath())) {
                            addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue", caseDirectory.getAbsolutePath()));
                        }

                        if (NuixUtils.disablePreviousPersistentQueue(caseDirectory.getAbsolutePath())) {
                            addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", caseDirectory.getAbsolutePath()));
                        }

                        ((CompoundCase) executionContext.nuixCase).addChildCase(childCase);
                        // Marks success so the finally block leaves this child case open; on every
                        // other path an opened child is closed.
                        childCaseAdded = true;
                    } catch (DuplicateCaseException e) {
                        addWarning(e.getLocalizedMessage());
                    } finally {
                        if (!childCaseAdded && childCase != null) {
                            childCase.close();
                        }
                    }

                    stageProgress += 1;
                }

                // Reloading closes the compound case and runs the same two queue checks on its
                // directory. It then reopens the case from the same location, replacing
                // executionContext.nuixCase, and reapplies the time zone, if any, to the new
                // instance.
                if (!skipReloadingCompoundCase) {
                    addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ReloadingCompoundCase"));

                    // The location is captured before closing so the case can be reopened from the
                    // same place.
                    File compoundCaseLocation = executionContext.nuixCase.getLocation();

                    executionContext.closeNuixCase();

                    if (NuixUtils.disablePreviousProcessingQueue(compoundCaseLocation.getAbsolutePath())) {
                        addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue", compoundCaseLocation.getAbsolutePath()));
                    }

                    if (NuixUtils.disablePreviousPersistentQueue(compoundCaseLocation.getAbsolutePath())) {
                        addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", compoundCaseLocation.getAbsolutePath()));
                    }

                    executionContext.nuixCase = caseFactory.open(compoundCaseLocation);

                    if (timeZoneId != null && timeZoneId.length() > 0) {
                        executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);

                        addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                    }
                } else {
                    addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.SkippingReloadingCompoundCase"));
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);

                exception = e;
                executionState = ExecutionState.ERROR;

                addWarning(e.getLocalizedMessage());

                LOGGER.info("Done processing error");

                return;
            }

            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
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
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (childCaseLocations != null && childCaseLocations.size() > 0) {
            // Fraction of locations processed: 3 of 4 gives 0.75, and an empty or null list gives
            // 0 instead of dividing by zero.
            percentageComplete = (double) stageProgress / (double) childCaseLocations.size();
        }

        return percentageComplete;
    }
}
