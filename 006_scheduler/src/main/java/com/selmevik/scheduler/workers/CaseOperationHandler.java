/*
 * Tracks successive polled states of one case operation for a single Purview collection and turns
 * them into collection log entries and errors. Each update first checks whether percent progress
 * has stalled, then skips operations equal to the last one seen, and reacts further only when the
 * status differs from the previous status. The stall timer, last percent, previous operation and
 * previous status are per-instance state shared across calls, so one handler follows one operation
 * stream.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperationStatus;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CaseOperationHandler {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollectionWorker.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Set from configuration by each constructor; being static, the value from the most recently
     * constructed handler applies to all handlers.
     */
    private static int DELAY_BEFORE_FROZEN_PROGRESS_WARNING_SECONDS;
    
    private final SchedulerApplication schedulerApplication;
    private final PurviewCollection purviewCollection;
    
    private CaseOperationStatus previousOperationStatus;
    private CaseOperation previousCaseOperation;
    /**
     * Epoch milliseconds (UTC) when lastPercent was last set or a stall error was last added; both
     * fields start null and are filled on the first update, because a non-null progress never
     * equals a null lastPercent.
     */
    private Long lastPercentChange;
    private Integer lastPercent;

    public CaseOperationHandler(SchedulerApplication schedulerApplication,
                                PurviewCollection purviewCollection) {
        this.schedulerApplication = schedulerApplication;
        this.purviewCollection = purviewCollection;
        
        DELAY_BEFORE_FROZEN_PROGRESS_WARNING_SECONDS = schedulerApplication
                .getConfiguration()
                .getPurviewCollectionFrozenProgressWarningDelaySeconds();
    }

    /**
     * Resets only change and status detection, so the next update is processed and its status
     * logged again; lastPercent and lastPercentChange are kept, so stall timing continues.
     */
    public void clear() {
        this.previousCaseOperation = null;
        this.previousOperationStatus = null;
    }

    public boolean update(CaseOperation caseOperation) {
        return update(caseOperation, false);
    }

    /**
     * Returns false when the operation equals the previous one, true otherwise; silent suppresses
     * only the generic state/status log line, not the per-status messages or errors.
     */
    public boolean update(CaseOperation caseOperation, boolean silent) {
        LOGGER.info(this.purviewCollection.getName() + ": " +
                caseOperation.getAction().toLocalizedString() + " - " +
                caseOperation.getStatus().toLocalizedString() + " " +
                caseOperation.getPercentProgress() + "%");

        long nowMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        
        // Report an error when the progress percentage has not changed for too long
        if (caseOperation.getPercentProgress().equals(this.lastPercent)) {
            // Whole seconds since the percent last changed or the last stall error. Example with a
            // 300-second delay: change at t=0, same percent at t=301s gives diff 301, so one error
            // is added and the timer restarts at 301s; at exactly 300 nothing is reported.
            long diff = (nowMillis - this.lastPercentChange) / 1000;
            if (diff > DELAY_BEFORE_FROZEN_PROGRESS_WARNING_SECONDS) {
                String errorMessage = iu.getFormattedString(
                        "PurviewCollectionWorker.DetectedFrozenOperationProgress",
                        caseOperation.getPercentProgress(),
                        diff);
                this.purviewCollection.addError(errorMessage);
                this.lastPercentChange = nowMillis;
            }
        } else {
            this.lastPercent = caseOperation.getPercentProgress();
            this.lastPercentChange = nowMillis;
        }

        // The stall check above runs before this skip, so unchanged operations still raise stall
        // errors.
        if (caseOperation.equals(this.previousCaseOperation)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Detected no change in case operation, skipping update purview collection");
            }
            return false;
        } else {
            this.previousCaseOperation = caseOperation;
        }

        // A progress-only change updates previousCaseOperation but logs nothing here.
        if (caseOperation.getStatus() != this.previousOperationStatus) {
            this.previousOperationStatus = caseOperation.getStatus();

            if (!silent) {
                this.purviewCollection.addLog(this.purviewCollection.getState().toLocalizedString() + " - " +
                        caseOperation.getStatus().toLocalizedString()); 
            }
            
            // Each terminal status stamps the completion time on the passed-in operation, the same
            // object just stored as previousCaseOperation; other statuses get only the log line
            // above.
            switch (caseOperation.getStatus()) {
                case STOPPED:
                    this.purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.OperationStopped",
                            caseOperation.getAction().toLocalizedString()));
                    caseOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    break;
                case SUCCEEDED:
                    this.purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.OperationFinished",
                            caseOperation.getAction().toLocalizedString()));
                    caseOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    break;
                case PARTIALLY_SUCCEEDED:
                    this.purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.OperationFinishedWithWarnings",
                            caseOperation.getAction().toLocalizedString()));
                    caseOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    break;
                case FAILED:
                case SUBMISSION_FAILED:
                    // Only failures pass this extra false argument to addError.
                    this.purviewCollection.addError(iu.getFormattedString("PurviewCollectionWorker.OperationFinishedWithErrors",
                            caseOperation.getAction().toLocalizedString()), false);
                    caseOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                break;
            }
        }
        return true;
    }
}
