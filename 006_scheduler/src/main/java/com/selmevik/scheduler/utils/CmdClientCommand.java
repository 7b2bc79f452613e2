/*
 * Runs a client install or uninstall on a remote computer as a local OS command and returns the
 * computer's details when it finishes. `call` builds the command, opens the output log and fills
 * in missing start and timeout times. For install and uninstall it also records the new status. It
 * then launches the process and attaches readers to its output and error streams. The inherited
 * `handleThreads` and `waitForClient` then manage the run until the client responds or times out.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CmdClientCommand extends RemoteClientCommand {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CmdClientCommand.class);

    public CmdClientCommand(SchedulerApplication schedulerApplication, EccCollection collection, EccComputerDetails computer, ClientCommandMethod method, String dataRepositoryId) {
        super(schedulerApplication, collection, computer, method, dataRepositoryId);
    }

    @Override
    public EccComputerDetails call() throws Exception {
        // The time taken here marks this attempt's start, whereas the computer's own start time
        // below is set only once and kept across attempts.
        commandStart = DateTime.now(DateTimeZone.UTC).getMillis();
        // The string built with false is the one executed; the string built with true is only
        // written to the log.
        String formattedCommand = getFormattedCommand(false);

        // The log must exist before `write` is called and before its path is added to the remote
        // logs.
        createOutputLog();

        long currentEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        if (computer.getCommandStartTime() == 0) {
            computer.setCommandStartTime(currentEpoch);
        }

        // A zero timeout means none was set, so the default is ten days after now: currentEpoch +
        // 864,000,000 ms.
        if (computer.getCommandTimeout() == 0) {
            computer.setCommandTimeout(Instant.ofEpochMilli(currentEpoch).plus(10, ChronoUnit.DAYS).toEpochMilli());
        }

        write("Running command " + getFormattedCommand(true), 1);
        computer.getRemoteLogs().add(outputLog.getAbsolutePath());
        // Only INSTALL and UNINSTALL change the status, both on the in-memory computer and through
        // `updateComputerStatus`; other methods keep the current status.
        if (method == ClientCommandMethod.INSTALL) {
            computer.setStatus(JobStatus.INSTALLING_CLIENT);
            updateComputerStatus(computer.getId(), JobStatus.INSTALLING_CLIENT);
        } else if (method == ClientCommandMethod.UNINSTALL) {
            computer.setStatus(JobStatus.UNINSTALLING_CLIENT);
            updateComputerStatus(computer.getId(), JobStatus.UNINSTALLING_CLIENT);
        }

        // A launch failure is written to the output log, which is then closed, and flags a warning;
        // the computer is returned without thread handling or waiting for the client.
        try {
            remoteProcess = Runtime.getRuntime().exec(formattedCommand);
            // Both streams are read so the process's output reaches the log and its pipes are
            // drained while it runs.
            readOutputStream();
            readErrorStream();
        } catch (Exception e) {
            write("Failed to launch command: " + e, 2);
            computer.setHasWarning(true);
            if (outputStream != null) {
                outputStream.close();
            }
            return computer;
        }

        handleThreads();
        return waitForClient(computer);
    }
}
