/*
 * Queues processing jobs for schedules, either when a schedule's time trigger matches the current
 * minute or when a job, data set or legal hold event matches a schedule's event trigger and
 * filter. A daemon Timer started by the constructor calls run about once a minute, and run sends
 * every schedule through evaluateTimeEvent; the three public trigger methods are called from
 * outside with the event and the object it happened to. A matching schedule must also pass
 * scheduleConditionsMet before one of four queueJob methods builds a JobModel, checks the licence
 * edition, submits the job through the job resource as a ScheduleBearerUser and records a Run.
 * Each queue method then fires a schedule-triggered webhook event and stores the Run through the
 * jobs DAO, whether or not the submission succeeded.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.schedule.EventFilter;
import com.selmevik.automate.utils.models.api.schedule.EventTrigger;
import com.selmevik.automate.utils.models.api.schedule.Run;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.schedule.SubmissionMechanism;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.dataset.DatasetEvent;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LegalHoldCustodian;
import com.selmevik.automate.utils.workflow.LegalHoldScheduleEvent;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.ScheduleBearerUser;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * Timer task that queues jobs from schedules.
 */
public class ScheduleWorker extends TimerTask {

    /**
     * Shared by all instances. The debug messages below are guarded by isDebugEnabled, so the
     * string building with each schedule's toString runs only when debug logging is on.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleWorker.class);

    // worker that queues jobs on schedule or events is reading text from SchedulerText only
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Source of every collaborator used here: the schedule, job, client, library, data repository
     * and user resources, licence checks, configuration, the webhook worker and the jobs DAO. It
     * is set once in the constructor.
     */
    private SchedulerApplication schedulerApplication;

    /**
     * Timer that queues jobs on schedule.
     */
    private Timer timer;

    /**
     * Constructor.
     *
     * @param schedulerApplication Application.
     */
    public ScheduleWorker(SchedulerApplication schedulerApplication) {
        // The constructor also starts the timer, so this instance is registered with the Timer
        // before the constructor returns. A TimerTask can be scheduled only once, so each worker
        // owns its own Timer. Timer(true) makes the timer thread a daemon, so it does not keep the
        // JVM alive. The first delay is in milliseconds despite its name: at second 45 it is (60 -
        // 45) * 1000 = 15000, and at second 0 it is a full 60000. Runs therefore start near the
        // top of a minute. Timer.schedule repeats with a fixed delay of 60000 ms, so a late
        // execution shifts the later runs too.
        this.schedulerApplication = schedulerApplication;
        // create timer
        timer = new Timer(true);

        // launch at the start of the next minute (milliseconds)
        long remainingSeconds = (60 - DateTime.now().getSecondOfMinute()) * 1000;

        // run every minute
        timer.schedule(this, remainingSeconds, 60 * 1000);
    }

    /**
     * Evaluate on every time trigger.
     *
     * @param currentDate Time.
     */
    private synchronized void evaluateTimeEvent(DateTime currentDate) {
        // check every enabled schedule
        for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedules()) {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Testing " + schedule);
                }

                if (!schedule.getEnabled()) {
                    // schedule not enabled
                    continue;
                }

                // A null schedule trigger marks an event-driven schedule, which the
                // trigger...Event methods handle instead. Every later getScheduleTrigger() call in
                // this loop relies on this check.
                if (schedule.getScheduleTrigger() == null) {
                    // if this schedule is being executed by an event trigger, skip time-based triggers
                    continue;
                }

                // Built fresh on every pass from the trigger's start value. Its year, day, hour
                // and minute are compared with currentDate below.
                DateTime startDate = new DateTime(schedule.getScheduleTrigger().getStartDate());

                // test date - time parts only
                long currentDay = currentDate.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()
                    / DateTimeConstants.MILLIS_PER_DAY;
                // Both dates are reduced to whole day numbers. The local calendar date is placed
                // at UTC midnight and divided by the milliseconds in a day, which gives a count of
                // days with no time-of-day part. Example: start on day 90 and now on day 100 give
                // daysPast 10 and weeksPast 1. With recurEvery 5, daysReminder is 0, so a DAILY
                // schedule matches that day.
                long startDay = startDate.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()
                    / DateTimeConstants.MILLIS_PER_DAY;
                long daysPast = currentDay - startDay;
                // Whole weeks are counted from the start day rather than from a calendar week
                // boundary: days 0 to 6 after the start are week 0, days 7 to 13 are week 1.
                long weeksPast = daysPast / 7;
                // Like the other counts here, this remainder is computed for every frequency,
                // including ONE_TIME, before the switch picks the one it needs. Only DAILY uses
                // daysReminder.
                long daysReminder = daysPast % schedule.getScheduleTrigger().getRecurEvery();

                // Hours between the start hour and now, with each full day counted as 24 hours.
                // Minutes are ignored here and checked separately. Example: start at hour 9 and
                // now at hour 15 two days later give (15 - 9) + 2 * 24 = 54. With recurEvery 6,
                // the remainder is 0.
                long hoursPast = ((long) currentDate.getHourOfDay() - startDate.getHourOfDay())
                    + daysPast * 24;
                long hoursReminder = hoursPast % schedule.getScheduleTrigger().getRecurEvery();

                // In each case, continue skips to the next schedule and break falls through to the
                // condition checks. The continue statements act on the enclosing for loop, not on
                // the switch.
                switch (schedule.getScheduleTrigger().getFrequency()) {
                    case ONE_TIME:
                        // Matches only in the one minute whose year, day of year and minute of day
                        // equal the start date's. Seconds are not compared, which fits the
                        // once-a-minute timer. If a pass misses that minute, no other branch
                        // queues the job later.
                        if (startDate.getYear() != currentDate.getYear()
                                || startDate.getDayOfYear() != currentDate.getDayOfYear()
                                || startDate.getMinuteOfDay() != currentDate.getMinuteOfDay()) {
                            // currently not running
                            continue;
                        }
                        break;
                    case HOURLY:
                        // Keeps runs before the start instant out. Without this check, a negative
                        // hoursPast that is a multiple of recurEvery, such as -6 % 6 = 0, would
                        // match before the schedule starts.
                        if (currentDate.getMillis() < startDate.getMillis()) {
                            // schedule not started
                            continue;
                        }

                        // Fires every recurEvery hours from the start hour. With recurEvery 3 and
                        // start hour 9, hours 9, 12, 15, 18 and 21 match, and so does hour 0 of
                        // the next day, because hoursPast keeps counting past midnight: (0 - 9) +
                        // 24 = 15.
                        if (hoursReminder != 0) {
                            // currently not running
                            continue;
                        }

                        // Within a matching hour, only the start date's minute of the hour fires.
                        if (startDate.getMinuteOfHour() != currentDate.getMinuteOfHour()) {
                            // currently not running
                            continue;
                        }
                        break;
                    case DAILY:
                        if (currentDate.getMillis() < startDate.getMillis()) {
                            // schedule not started
                            continue;
                        }

                        // Fires every recurEvery days counted from the start day. With recurEvery
                        // 2 and a start on day 90, days 90, 92 and 94 match.
                        if (daysReminder != 0) {
                            // currently not running
                            continue;
                        }

                        // The time of day must equal the start date's to the minute.
                        if (startDate.getMinuteOfDay() != currentDate.getMinuteOfDay()) {
                            // currently not running
                            continue;
                        }
                        break;
                    case WEEKLY:
                        if (currentDate.getMillis() < startDate.getMillis()) {
                            // schedule not started
                            continue;
                        }

                        // Repeats every recurEvery blocks of seven days from the start day. With
                        // recurEvery 2, days 0 to 6 after the start qualify, days 7 to 13 do not,
                        // and days 14 to 20 do again.
                        if (weeksPast % schedule.getScheduleTrigger().getRecurEvery() != 0) {
                            // currently not running
                            continue;
                        }

                        if (startDate.getMinuteOfDay() != currentDate.getMinuteOfDay()) {
                            // currently not running
                            continue;
                        }

                        // test if current day of week specified
                        boolean daySelected = false;
                        // java.time DayOfWeek.getValue() and Joda getDayOfWeek() both number
                        // Monday as 1 through Sunday as 7, so the values can be compared directly.
                        // A null recurOnDays list throws here, and the catch below logs it for
                        // this schedule.
                        for (DayOfWeek dayOfWeek : schedule.getScheduleTrigger().getRecurOnDays()) {
                            if (dayOfWeek.getValue() == currentDate.getDayOfWeek()) {
                                daySelected = true;
                                break;
                            }
                        }

                        // Within a qualifying seven-day block, only the listed weekdays fire, each
                        // at the start date's minute of the day.
                        if (!daySelected) {
                            // currently not running
                            continue;
                        }
                        break;
                    // Any other frequency is not filtered by time here and goes straight to the
                    // condition checks.
                    default:
                        break;
                }

                // Conditions are checked after the time match, so their job-count lookups run only
                // for schedules that would fire in this minute.
                if (!scheduleConditionsMet(schedule)) {
                    // schedule not enabled at this date, expired or not commenced yet, skip over
                    continue;
                }

                // currentDate is logged as epoch milliseconds.
                LOGGER.info(schedule + " matches time trigger " + currentDate.getMillis());
                // queueJobFromTimeTrigger catches its own build and submission failures. Only
                // failures after its try, such as in the webhook call or the run storage, reach
                // the catch below.
                queueJobFromTimeTrigger(schedule);
            } catch (Exception e) {
                // catch exception for all schedule evaluation because some of them can fail internally
                // we do not want that to prevent the rest of the schedules from evaluating properly
                // if an exception is thrown below, the check for this schedule fails, but the worker should continue to check
                // the rest of the schedules
                LOGGER.error("Cannot evaluate " + schedule + " for timer " + currentDate.getMillis(), e);
            }
        }
    }

    /**
     * Evaluate schedule conditions and constraints.
     *
     * @param schedule Schedule.
     * @return true if schedule conditions allows job to be queued, false otherwise.
     */
    private boolean scheduleConditionsMet(Schedule schedule) {
        // check the validity bounds; if out of bounds, skip over
        if (schedule.getConditions() != null) {
            // With no conditions object, every schedule passes. The checks run in a fixed order,
            // and the first one that fails returns false: expiry, then commencement, then the
            // queued backlog, then the running jobs.
            if (schedule.getConditions().getExpireAfter() != null) {
                // Expiry and commencement are compared with the current UTC epoch milliseconds,
                // read afresh for each check. A call exactly at expireAfter still passes, because
                // the test is strictly greater.
                if (DateTime.now(DateTimeZone.UTC).getMillis() > schedule.getConditions().getExpireAfter()) {
                    // schedule already expired
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " expired");
                    }
                    return false;
                }
            }

            if (schedule.getConditions().getCommenceAfter() != null) {
                // Likewise, a call exactly at commenceAfter passes, because the test is strictly
                // less.
                if (DateTime.now(DateTimeZone.UTC).getMillis() < schedule.getConditions().getCommenceAfter()) {
                    // schedule will start at a future date
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " not yet commenced");
                    }
                    return false;
                }
            }

            // The threshold is inclusive. With skipIfJobsQueued 2, two jobs from this schedule
            // already waiting cause a skip, while one lets the schedule fire. A value of 0 skips
            // whenever the count is 0 or more.
            if (schedule.getConditions().getSkipIfJobsQueued() != null) {
                // find all queued but not yet executed jobs from the current schedule
                long queuedCount = schedulerApplication.getJobResource().getBacklogJobsFromSchedule(schedule.getId());
                if (queuedCount >= schedule.getConditions().getSkipIfJobsQueued()) {
                    // schedule not triggering as sufficient number of jobs already queued
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " skipping because " + queuedCount + " jobs already queued");
                    }
                    return false;
                }
            }

            // The same inclusive rule applies to running jobs. The variable reuses the name
            // queuedCount but holds the running count.
            if (schedule.getConditions().getSkipIfJobsRunning() != null) {
                // find all running but not yet completed jobs from the current schedule
                long queuedCount = schedulerApplication.getJobResource().getRunningJobsFromSchedule(schedule.getId());
                if (queuedCount >= schedule.getConditions().getSkipIfJobsRunning()) {
                    // schedule not triggering as sufficient number of jobs already executing
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " skipping because " + queuedCount + " jobs already running");
                    }
                    return false;
                }
            }
        }

        // Reached when there is no conditions object or every condition that is set has passed.
        return true;
    }

    /**
     * Evaluate all job-related events.
     *
     * @param jobDetailsModel Job.
     * @param event           Job event to execute.
     */
    public void triggerJobEvent(JobDetailsModel jobDetailsModel, JobEvent event) {
        // Every schedule whose event trigger lists this job event, whose filter matches and whose
        // conditions pass gets one new job. A single job event can therefore queue jobs for
        // several schedules in one call.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Evaluating event " + event + " on " + jobDetailsModel);
        }

        // check every enabled schedule
        for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedules()) {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Testing " + schedule);
                }

                if (!schedule.getEnabled()) {
                    // schedule not enabled
                    continue;
                }

                // Schedules without an event trigger are time-driven. A schedule that has both a
                // schedule trigger and an event trigger passes this check and is also evaluated by
                // evaluateTimeEvent.
                if (schedule.getEventTrigger() == null) {
                    // if this schedule is being executed by a date trigger, skip event triggers
                    continue;
                }

                // test if this schedule has proper event trigger
                if (schedule.getEventTrigger().getJobEvents() == null
                        || !schedule.getEventTrigger().getJobEvents().contains(event)) {
                    // job event not found
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " does not apply to event " + event);
                    }
                    continue;
                }

                // A null filter lets every event of a listed type match. Each non-null filter
                // field narrows the match, the fields are combined with AND, and every text test
                // is a case-sensitive String.contains.
                if (schedule.getEventTrigger().getTriggerFilter() != null) {
                    EventFilter filter = schedule.getEventTrigger().getTriggerFilter();
                    Client client = null;
                    Matter matter = null;

                    // test filter on matter - can apply partial filter
                    String matterId = jobDetailsModel.getSettings().getMatterId();
                    // Client and matter are found only through the job's matter id. If the job has
                    // no matter or the matter is not found, both stay null, and any client or
                    // matter name filter then rejects the job. These lookups run for each schedule
                    // that has a filter, even when it sets no client or matter name field.
                    if (matterId != null) {
                        matter = schedulerApplication.getClientResource().getMatter(matterId);
                        if (matter != null) {
                            client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                        }
                    }

                    if (filter.getClientNameContains() != null) {
                        if (client == null || !client.getName().contains(filter.getClientNameContains())) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to client " + client);
                            }
                            continue;
                        }
                    }

                    if (filter.getMatterNameContains() != null) {
                        if (matter == null || !matter.getName().contains(filter.getMatterNameContains())) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to matter " + matter);
                            }
                            continue;
                        }
                    }

                    // test filter on library and workflow
                    WorkflowLibrary workflowLibrary = null;
                    Workflow workflow = null;
                    String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                    // The library is found only through the workflow's library id. A missing
                    // workflow therefore leaves the library null too, and a library name filter
                    // rejects the job.
                    if (workflowId != null) {
                        workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
                        if (workflow != null) {
                            workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflow.getLibraryId());
                        }
                    }

                    if (filter.getLibraryNameContains() != null) {
                        if (workflowLibrary == null || !workflowLibrary.getName().contains(filter.getLibraryNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to library " + workflowLibrary);
                            }
                            continue;
                        }
                    }

                    if (filter.getWorkflowNameContains() != null) {
                        if (workflow == null || !workflow.getName().contains(filter.getWorkflowNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to workflow " + workflow);
                            }
                            continue;
                        }
                    }

                    // test filter on error
                    if (filter.getErrorTextContains() != null) {
                        // A job with no error text fails any error filter, so an error filter also
                        // requires that the job recorded an error.
                        String errorText = jobDetailsModel.getSettings().getError();
                        if (errorText == null || !errorText.contains(filter.getErrorTextContains())) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to error " + errorText);
                            }
                            continue;
                        }
                    }

                    // test filter on job notes
                    if (filter.getJobDescriptionContains() != null) {
                        // The description filter is tested against the job's notes field.
                        String jobNotes = jobDetailsModel.getSettings().getNotes();
                        if (jobNotes == null || !jobNotes.contains(filter.getJobDescriptionContains())) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to job description");
                            }
                            continue;
                        }
                    }

                    // test filter on name
                    if (filter.getJobNameContains() != null) {
                        String jobName = jobDetailsModel.getSettings().getName();
                        if (jobName == null || !jobName.contains(filter.getJobNameContains())) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to job name");
                            }
                            continue;
                        }
                    }

                    // test filter on priority
                    if (filter.getPriorityAnyOf() != null) {
                        // Priority is matched by list membership rather than by substring. An
                        // empty list rejects every job.
                        if (!filter.getPriorityAnyOf().contains(jobDetailsModel.getSettings().getPriority())) {
                            // does not match
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to priority " + jobDetailsModel.getSettings().getPriority());
                            }
                            continue;
                        }
                    }

                    // test filter on submission mechanism (scheduled or queued)
                    if (filter.getSubmissionMechanisms() != null) {
                        SubmissionMechanism submissionMechanism;
                        // A job counts as SCHEDULED whenever it carries any schedule id, whether
                        // from this schedule or another, and as QUEUED otherwise.
                        if (jobDetailsModel.getSettings().getScheduleId() == null) {
                            // not from schedule
                            submissionMechanism = SubmissionMechanism.QUEUED;
                        } else {
                            // from schedule
                            submissionMechanism = SubmissionMechanism.SCHEDULED;
                        }

                        if (!filter.getSubmissionMechanisms().contains(submissionMechanism)) {
                            // does not contain
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to mechanism " + submissionMechanism);
                            }
                            continue;
                        }
                    }
                }

                // Conditions run after all the filters, so their job-count queries happen only for
                // schedules whose filter already matched.
                if (!scheduleConditionsMet(schedule)) {
                    // schedule not enabled at this date, expired, or not commenced yet, skip over
                    continue;
                }

                // make sure that if scheduled, we detect a loop
                if (jobDetailsModel.getSettings().getScheduleId() != null
                        && jobDetailsModel.getSettings().getScheduleId().equals(schedule.getId())) {
                    // find all queued but not yet executed jobs from the current schedule
                    long queuedCount = schedulerApplication.getJobResource().getBacklogJobsFromSchedule(schedule.getId());
                    // This check applies only when the triggering job was itself queued by this
                    // schedule, so a schedule that reacts to its own jobs' events cannot keep
                    // adding jobs without limit. The configured loop-detection value caps how many
                    // of this schedule's jobs may wait in the backlog. Example: with a limit of 3
                    // and 3 already queued, nothing is queued and an error is logged; with 2
                    // queued, one more is added. Jobs from other schedules are not counted.
                    if (queuedCount >= schedulerApplication.getConfiguration().getJobSchedulingLoopDetection()) {
                        // already allowed maximum events in backlog
                        LOGGER.error(schedule + " skipping because " + queuedCount + " jobs already queued from the same schedule - potential loop");
                        continue;
                    }
                }

                LOGGER.info(schedule + " matches " + jobDetailsModel);
                // The triggering job's settings are passed on, so the schedule's same* flags can
                // copy its matter, workflow, priority, resource pool and execution profile.
                queueJobFromEventTrigger(schedule, jobDetailsModel.getSettings(), event);
            } catch (Exception e) {
                // catch exception for all schedule evaluation because some of them can fail internally
                // we do not want that to prevent the rest of the schedules from evaluating properly
                // if an exception is thrown below, the check for this schedule fails, but the worker should continue to check
                // the rest of the schedules
                LOGGER.error("Cannot evaluate " + schedule + " for " + event + " on " + jobDetailsModel, e);
            }
        }
    }

    /**
     * Evaluate all data set-related events.
     *
     * @param dataset Data set.
     * @param event   Data set event to execute.
     */
    public void triggerDatasetEvent(Dataset dataset, DatasetEvent event) {
        // This loop has no per-schedule try. An exception thrown while testing or queueing for one
        // schedule ends the loop and reaches the caller, so later schedules are not evaluated for
        // this event.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Evaluating event " + event + " on " + dataset);
        }

        // check every enabled schedule
        for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedules()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Testing " + schedule);
            }

            EventTrigger eventTrigger = schedule.getEventTrigger();
            // A single test rejects disabled schedules, schedules without an event trigger and
            // triggers that do not list this data set event. All of them get the same debug
            // message.
            if (!schedule.getEnabled()
                    || eventTrigger == null
                    || eventTrigger.getDatasetEvents() == null
                    || !eventTrigger.getDatasetEvents().contains(event)) {
                // schedule not enabled, or not triggered by this event
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(schedule + " does not apply to event " + event);
                }
                continue;
            }

            // test filter
            EventFilter filter = eventTrigger.getTriggerFilter();
            // When a filter is present, the data set's matter and data repository must both be
            // found, even if the filter has no matter or repository name field. The two lookups
            // are repeated for each schedule that has a filter.
            if (filter != null) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource()
                    .getDataRepository(dataset.getDataRepositoryId());
                Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
                if (matter == null || dataRepository == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " does not apply to null matter or data repository");
                    }
                    continue;
                }

                // The name tests are case-sensitive substring checks, run in the order data set,
                // matter, repository, client. The first one that fails skips the schedule.
                String datasetNameContains = filter.getDatasetNameContains();
                if (datasetNameContains != null) {
                    if (!dataset.getName().contains(datasetNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to dataset " + dataset);
                        }
                        continue;
                    }
                }

                String matterNameContains = filter.getMatterNameContains();
                if (matterNameContains != null) {
                    if (!matter.getName().contains(matterNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to matter " + matter);
                        }
                        continue;
                    }
                }

                String dataRepositoryNameContains = filter.getDataRepositoryNameContains();
                if (dataRepositoryNameContains != null) {
                    if (!dataRepository.getName().contains(dataRepositoryNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to data repository " + dataRepository);
                        }
                        continue;
                    }
                }

                String clientNameContains = filter.getClientNameContains();
                if (clientNameContains != null) {
                    // The client is looked up only when a client name field is set, whereas the
                    // job-event path looks it up whenever the job has a matter.
                    Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                    if (client == null || !client.getName().contains(clientNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to client " + client);
                        }
                        continue;
                    }
                }
            }

            if (!scheduleConditionsMet(schedule)) {
                // schedule not enabled at this date, expired or not commenced yet, skip over
                continue;
            }

            LOGGER.info(schedule + " matches " + dataset);
            // The data set and the event are passed on so the queued job can take the data set's
            // matter and id.
            queueJobFromDatasetEventTrigger(schedule, dataset, event);
        }
    }

    /**
     * Evaluate all legal hold-related events.
     *
     * @param event              Legal hold event to execute.
     * @param legalHold          Legal hold.
     * @param affectedCustodians Custodians affected by event.
     */
    public void triggerLegalHoldEvent(LegalHoldEvent event, LegalHold legalHold, List<LegalHoldParticipation> affectedCustodians) {
        // This loop also has no per-schedule try, so an exception ends the loop for this event.
        // The affected custodians list is handed unchanged to every matching schedule's job.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Evaluating event " + event + " on " + legalHold);
        }

        // check every enabled schedule
        for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedules()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Testing " + schedule);
            }

            EventTrigger eventTrigger = schedule.getEventTrigger();
            if (!schedule.getEnabled()
                    || eventTrigger == null
                    || eventTrigger.getLegalHoldEvents() == null
                    || !eventTrigger.getLegalHoldEvents().contains(event)) {
                // schedule not enabled, or not triggered by this event
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(schedule + " does not apply to event " + event);
                }
                continue;
            }

            // test filter
            EventFilter filter = eventTrigger.getTriggerFilter();
            if (filter != null) {
                // The legal hold name is tested directly. A null description fails a description
                // filter.
                String legalHoldNameContains = filter.getLegalHoldNameContains();
                if (legalHoldNameContains != null) {
                    if (!legalHold.getName().contains(legalHoldNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to legal hold " + legalHold);
                        }
                        continue;
                    }
                }

                String legalHoldDescriptionContains = filter.getLegalHoldDescriptionContains();
                if (legalHoldDescriptionContains != null) {
                    if (legalHold.getDescription() == null || !legalHold.getDescription().contains(legalHoldDescriptionContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to legal hold " + legalHold);
                        }
                        continue;
                    }
                }

                // The matter is looked up for every schedule that has a filter, even one without a
                // matter or client name field. A missing matter is accepted here and rejects the
                // hold only when one of those two fields is set.
                Matter matter = schedulerApplication.getClientResource().getMatter(legalHold.getMatterId());
                String matterNameContains = filter.getMatterNameContains();
                if (matterNameContains != null) {
                    if (matter == null || !matter.getName().contains(matterNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to matter " + matter);
                        }
                        continue;
                    }
                }

                String clientNameContains = filter.getClientNameContains();
                // If the legal hold's matter is not found, a client-name filter rejects it, as does
                // a matter-name filter.
                if (clientNameContains != null) {
                    Client client = matter == null ? null
                        : schedulerApplication.getClientResource().getClient(matter.getClientId());
                    if (client == null || !client.getName().contains(clientNameContains)) {
                        // does not contain
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(schedule + " does not apply to client " + client);
                        }
                        continue;
                    }
                }
            }

            if (!scheduleConditionsMet(schedule)) {
                // schedule not enabled at this date, expired or not commenced yet, skip over
                continue;
            }

            LOGGER.info(schedule + " matches " + legalHold);
            // affectedCustodians may be null, and the queue method checks for that before using
            // it.
            queueJobFromLegalHoldEventTrigger(schedule, event, legalHold, affectedCustodians);
        }
    }

    /**
     * Queue a new job from a time-based trigger.
     *
     * @param schedule Schedule to run.
     */
    private void queueJobFromTimeTrigger(Schedule schedule) {
        // The job and run objects are created before the try so the run can still be filled in and
        // stored when building or submitting the job fails.
        JobModel queueJob = new JobModel();
        Run run = new Run();

        try {
            // Every job setting comes straight from the schedule, since a time trigger has no
            // triggering object to copy from.
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());

            queueJob.setMatterId(schedule.getMatterId());
            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            queueJob.setSessionParameters(schedule.getSessionParameters());

            queueJob.setPriority(schedule.getPriority());

            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());

            // The licence check runs after the job is built and before it is submitted. If it
            // fails, the catch records an ERROR run and no job is submitted. Time triggers need
            // BUSINESS, while the event paths need PREMIUM.
            schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);

            LOGGER.info(schedule + " queuing job");
            // The job is submitted as a ScheduleBearerUser with a null second argument. Any status
            // other than HTTP 200 counts as a failure, and the response is turned into the run's
            // error text.
            Response response = schedulerApplication.getJobResource().addProcessingJob(new ScheduleBearerUser(), null, queueJob);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Cannot queue job from schedule, " + response);
                run.setJobState(ExecutionState.ERROR);
                run.setError(ExceptionUtils.fromResponse(response));
            }
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }

        // The run date is the UTC epoch milliseconds at the moment of recording, not the matched
        // trigger minute.
        run.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        // A run gets a job id only when no error was recorded. The id is whatever queueJob carries
        // after submission.
        if (run.getJobState() != ExecutionState.ERROR) {
            run.setJobId(queueJob.getId());
        }
        run.setScheduleId(schedule.getId());
        // Each run gets a random UUID as its id, separate from the job id.
        run.setId(UUID.randomUUID().toString());

        // Time-triggered runs use a fixed localized text that takes no values from the schedule.
        String description = iu.getString("ScheduleResource.SubmissionDescriptionTimer");
        run.setTriggerDescription(description);

        // always send event, even if job is in "ERROR" state
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_TRIGGERED, run, BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE.toString());

        // The run is stored after the webhook call. If that call throws, the run is not stored and
        // the exception reaches the per-schedule catch in evaluateTimeEvent.
        schedulerApplication.getJobsDao().addScheduleRun(run);
    }

    /**
     * Queue a new job from an event-based trigger.
     *
     * @param schedule      Schedule to queue.
     * @param triggeringJob Job that triggered this event.
     * @param event         Event.
     */
    private void queueJobFromEventTrigger(Schedule schedule, JobModel triggeringJob, JobEvent event) {
        JobModel queueJob = new JobModel();
        Run run = new Run();

        try {
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());

            // Each same* flag is a nullable Boolean. Null and false both take the schedule's own
            // value, and true takes the triggering job's. Example: sameMatter true and
            // samePriority null give the triggering job's matter with the schedule's priority.
            if (schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter()) {
                queueJob.setMatterId(triggeringJob.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }

            // The workflow and the session parameters switch together, so the triggering job's
            // parameters are never paired with the schedule's workflow, or the other way round.
            if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter()) {
                queueJob.setLibraryWorkflowId(triggeringJob.getLibraryWorkflowId());
                queueJob.setSessionParameters(triggeringJob.getSessionParameters());
            } else {
                queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
                queueJob.setSessionParameters(schedule.getSessionParameters());
            }

            if (schedule.getSamePriorityAsTriggerMatter() != null && schedule.getSamePriorityAsTriggerMatter()) {
                queueJob.setPriority(triggeringJob.getPriority());
            } else {
                queueJob.setPriority(schedule.getPriority());
            }

            if (schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter()) {
                queueJob.setResourcePoolId(triggeringJob.getResourcePoolId());
            } else {
                queueJob.setResourcePoolId(schedule.getResourcePoolId());
            }

            if (schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter()) {
                queueJob.setExecutionProfileId(triggeringJob.getExecutionProfileId());
            } else {
                queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
            }

            // Queueing from job events requires PREMIUM. A failure here is caught below and
            // recorded as an ERROR run.
            schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

            LOGGER.info(schedule + " queuing job");
            Response response = schedulerApplication.getJobResource().addProcessingJob(new ScheduleBearerUser(), null, queueJob);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Cannot queue job from schedule, " + response);
                // The job id is cleared on a rejected submission. Together with the ERROR state,
                // this means the run does not point at any job.
                queueJob.setId(null);
                run.setJobState(ExecutionState.ERROR);
                run.setError(ExceptionUtils.fromResponse(response));
            }
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }

        run.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        if (run.getJobState() != ExecutionState.ERROR) {
            run.setJobId(queueJob.getId());
        }
        run.setScheduleId(schedule.getId());
        run.setId(UUID.randomUUID().toString());

        // The description is a formatted text filled with the localized event name and the
        // triggering job's name.
        String description = iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent",
            new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), triggeringJob.getName()});
        run.setTriggerDescription(description);

        // always send event, even if job is in "ERROR" state
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_TRIGGERED, run, BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE.toString());

        // The order matches the time path: the webhook fires first, then the run is stored.
        schedulerApplication.getJobsDao().addScheduleRun(run);
    }

    /**
     * Queue a new job from a data set event-based trigger.
     *
     * @param schedule Schedule to queue.
     * @param dataset  Data set that triggered this event.
     * @param event    Event.
     */
    private void queueJobFromDatasetEventTrigger(Schedule schedule, Dataset dataset, DatasetEvent event) {
        JobModel queueJob = new JobModel();
        Run run = new Run();

        try {
            // Here the licence is checked before any job field is set, so a failed check leaves
            // the job empty. The run is still recorded and stored after the catch.
            schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());

            // Boolean.TRUE.equals treats a null flag as false. Only the matter can follow the
            // trigger; the workflow, priority, pool and profile always come from the schedule.
            if (Boolean.TRUE.equals(schedule.getSameMatterAsTriggerMatter())) {
                queueJob.setMatterId(dataset.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }

            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());

            // replace placeholder parameter values with the triggering data set
            List<Parameter> normalizedParameters = new ArrayList<>();
            // Each parameter whose value is exactly the marker text is replaced by a new Parameter
            // built from it, with the data set id as its value. setValue is called on that new
            // object, not on the schedule's entry. Other parameters are added as the same objects.
            // A null parameter list or a null value makes this loop throw, and the catch records
            // the run as ERROR.
            for (Parameter parameterModel : schedule.getSessionParameters()) {
                if (parameterModel.getValue().equals("SAME_AS_TRIGGERING_DATASET")) {
                    Parameter datasetParameterModel = new Parameter(parameterModel);
                    datasetParameterModel.setValue(dataset.getId());
                    normalizedParameters.add(datasetParameterModel);
                } else {
                    normalizedParameters.add(parameterModel);
                }
            }
            queueJob.setSessionParameters(normalizedParameters);

            queueJob.setPriority(schedule.getPriority());

            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());

            LOGGER.info(schedule + " queuing job");
            Response response = schedulerApplication.getJobResource().addProcessingJob(new ScheduleBearerUser(), null, queueJob);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Cannot queue job from schedule, " + response);
                queueJob.setId(null);
                run.setJobState(ExecutionState.ERROR);
                run.setError(ExceptionUtils.fromResponse(response));
            }
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }

        run.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        if (run.getJobState() != ExecutionState.ERROR) {
            run.setJobId(queueJob.getId());
        }
        run.setScheduleId(schedule.getId());
        run.setId(UUID.randomUUID().toString());

        // The formatted description names the localized event and the data set.
        String description = iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent",
            new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), dataset.getName()});
        run.setTriggerDescription(description);

        // always send event, even if job is in "ERROR" state
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_TRIGGERED, run, BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE.toString());

        schedulerApplication.getJobsDao().addScheduleRun(run);
    }

    /**
     * Queue a new job from a legal hold event-based trigger.
     *
     * @param schedule           Schedule to queue.
     * @param event              Triggering event.
     * @param legalHold          Legal hold that triggered this event.
     * @param affectedCustodians Custodians affected by trigger.
     */
    private void queueJobFromLegalHoldEventTrigger(Schedule schedule, LegalHoldEvent event,
                                                   LegalHold legalHold, List<LegalHoldParticipation> affectedCustodians) {
        JobModel queueJob = new JobModel();
        Run run = new Run();

        try {
            // As in the data set path, the licence is checked before any job field is set. A
            // failure leaves the job empty and is recorded as an ERROR run.
            schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());

            // The matter follows the legal hold when the flag holds Boolean.TRUE. Otherwise the
            // schedule's own matter is used.
            if (schedule.getSameMatterAsTriggerMatter() == Boolean.TRUE) {
                queueJob.setMatterId(legalHold.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }

            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());

            // replace placeholder parameter values with the triggering legal hold
            List<Parameter> normalizedParameters = new ArrayList<>();
            for (Parameter parameterModel : schedule.getSessionParameters()) {
                // Works like the data set placeholder replacement, but with this marker text and
                // the legal hold id. A data set marker is passed through unchanged here.
                if (parameterModel.getValue().equals("SAME_AS_TRIGGERING_LEGAL_HOLD")) {
                    Parameter legalHoldParameterModel = new Parameter(parameterModel);
                    legalHoldParameterModel.setValue(legalHold.getId());
                    normalizedParameters.add(legalHoldParameterModel);
                } else {
                    normalizedParameters.add(parameterModel);
                }
            }
            queueJob.setSessionParameters(normalizedParameters);

            queueJob.setPriority(schedule.getPriority());

            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());

            // The event name, hold id and hold name go into an event object attached to the job,
            // along with one custodian entry for each affected participation.
            LegalHoldScheduleEvent legalHoldScheduleEvent = new LegalHoldScheduleEvent(event.toString(), legalHold.getId(), legalHold.getName());
            // A null custodian list leaves the event with no custodians added. Otherwise the
            // entries are added in the order given.
            if (affectedCustodians != null) {
                for (LegalHoldParticipation custodianParticipation : affectedCustodians) {
                    LegalHoldCustodian legalHoldCustodian = new LegalHoldCustodian();
                    legalHoldCustodian.setUserId(custodianParticipation.getUserId());
                    legalHoldCustodian.setStatus(custodianParticipation.getCustodianState().toString());
                    legalHoldCustodian.setHoldIssuedDate(custodianParticipation.getHoldIssuedDate());

                    // Each custodian costs one user lookup. If the user is not found, only the id,
                    // status and issued date are set, and name, email, platform and attributes
                    // stay unset.
                    UserAccount custodianUserAccount = schedulerApplication.getUsersResource().getUser(custodianParticipation.getUserId());
                    if (custodianUserAccount != null) {
                        legalHoldCustodian.setName(custodianUserAccount.getName());
                        legalHoldCustodian.setEmail(custodianUserAccount.getEmail());
                        legalHoldCustodian.setPlatform(custodianUserAccount.getPlatform().toString());
                        legalHoldCustodian.setPlatformId(custodianUserAccount.getUserServiceId());
                        legalHoldCustodian.setAttributes(custodianUserAccount.getAttributes());
                    }

                    legalHoldScheduleEvent.getCustodians().add(legalHoldCustodian);
                }
            }

            // The event is attached before submission so it is part of the job that
            // addProcessingJob receives.
            queueJob.setScheduleEvent(legalHoldScheduleEvent);

            LOGGER.info(schedule + " queuing job");
            Response response = schedulerApplication.getJobResource().addProcessingJob(new ScheduleBearerUser(), null, queueJob);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Cannot queue job from schedule, " + response);
                queueJob.setId(null);
                run.setJobState(ExecutionState.ERROR);
                run.setError(ExceptionUtils.fromResponse(response));
            }
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }

        run.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        if (run.getJobState() != ExecutionState.ERROR) {
            run.setJobId(queueJob.getId());
        }
        run.setScheduleId(schedule.getId());
        run.setId(UUID.randomUUID().toString());

        // The formatted description names the localized event and the legal hold.
        String description = iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent",
            new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), legalHold.getName()});
        run.setTriggerDescription(description);

        // always send event, even if job is in "ERROR" state
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_TRIGGERED, run, BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE.toString());

        schedulerApplication.getJobsDao().addScheduleRun(run);
    }

    /**
     * Task to be executed.
     */
    @Override
    public void run() {
        // Runs on the timer's single background thread about once a minute. Because
        // evaluateTimeEvent is synchronized, a pass cannot overlap another call to it on this
        // worker.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Scheduler Timer Event");
        }

        // DateTime.now() uses the JVM default time zone, so the current hour, minute and day are
        // read in that zone.
        evaluateTimeEvent(DateTime.now());
    }
}
