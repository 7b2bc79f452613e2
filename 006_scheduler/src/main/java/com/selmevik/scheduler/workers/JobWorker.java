/*
 * A timer task that, on each run, asks the job resource to archive finished jobs, passing the
 * fixed argument "N/A".
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.JobResource;

import java.util.TimerTask;

// Worker to run periodic job maintenance
public class JobWorker extends TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobWorker.class);

    private SchedulerApplication schedulerApplication;
    /**
     * Supplied by the constructor. run() does all its work through this resource with no checks of
     * its own, so anything archiveFinishedJobs throws escapes run().
     */
    private JobResource jobResource;

    public JobWorker(SchedulerApplication schedulerApplication, JobResource jobResource) {
        this.schedulerApplication = schedulerApplication;
        this.jobResource = jobResource;
    }

    @Override
    public void run() {
        this.jobResource.archiveFinishedJobs("N/A");
    }
}
