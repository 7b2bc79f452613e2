/*
 * Abstract base for a worker that drives one collection job on its own timer. The constructor
 * schedules the instance on a daemon timer. Each tick runs the subclass hooks
 * onBeforeCollectionInitialized and manageWork. Once isCollectionFinished reports true, the tick
 * runs onCollectionFinished and then cleanup, which records the end and cancels the timer. All
 * methods share the Collection model, whose per-computer progress and status are rolled up and
 * saved by updateState. Helper methods move evidence and logs from disk into a dataset's folders,
 * register files in batches and finalize datasets; stop and abort end the job early.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetCommand;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.CollectionResource;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.DatasetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The instance is both the TimerTask and the owner of its timer, and a TimerTask can be scheduled
 * only once, so every collection run needs a new worker object.
 */
public abstract class CollectionWorker extends TimerTask implements DatasetFactory {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionWorker.class);
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  protected SchedulerApplication schedulerApplication;
  protected CollectionResource collectionResource;
  protected Timer timer;
  protected Collection model;
  /**
   * Fetched once here and reused by moveEvidence and handleComputerLogs; generateDirectoryFileInfo
   * fetches its own.
   */
  protected DatasetUtils datasetUtils;

  public CollectionWorker(SchedulerApplication schedulerApplication, CollectionResource collectionResource, Collection collection) {
    this.schedulerApplication = schedulerApplication;
    this.collectionResource = collectionResource;
    this.model = collection;
    this.datasetUtils = DatasetUtils.getDatasetUtils(this.schedulerApplication);
    // The argument true makes this a daemon timer, so it does not keep the JVM alive.
    this.timer = new Timer(true);
    // The first run is due at once (delay 0). Later runs start about 1000 ms after the previous
    // one ends, so a slow manageWork never overlaps itself.
    this.timer.schedule(this, 0, 1000);
  }

  protected abstract void onBeforeCollectionInitialized();

  @Override
  public void run() {
    // Both hooks run on every tick, not just the first, so subclasses must tolerate repeated
    // calls.
    onBeforeCollectionInitialized();
    manageWork();

    // cleanup cancels the timer, so the finish path runs on this tick and no further ticks start.
    if (isCollectionFinished()) {
      onCollectionFinished();
      cleanup();
    }
  }

  protected abstract void initializeCollection();

  protected abstract void onCollectionComputerAdded(ComputerDetails computer);

  protected abstract void onCollectionComputerStart(ComputerDetails computer);

  protected abstract void onCollectionComputerFinish(ComputerDetails computer);

  protected abstract void onCollectionComputerError(ComputerDetails computer);

  public abstract void updateComputerStatus(String computerId, JobStatus status);

  /**
   * Builds an id to name map from the model's computers. It is empty when the model or its list is
   * null, and a repeated id keeps the last name seen.
   */
  public Map<String, String> getCollectionComputers() {
    Map<String, String> computers = new HashMap<>();
    if (this.model != null && this.model.getComputers() != null) {
      for (ComputerDetails computer : this.model.getComputers()) {
        computers.put(computer.getId(), computer.getName());
      }
    }
    return computers;
  }

  @Override
  public void createDataset(ComputerDetails computer, Dataset dataset, String remoteAddress) {
    SystemBearerUser user = new SystemBearerUser();
    Response response = this.schedulerApplication.getDatasetResource().addDataSetInternal(user, dataset, remoteAddress);
    if (Response.Status.OK.getStatusCode() != response.getStatus()) {
      String errorMessage = "";
      try {
        // Any failure while reading the error body is only logged. This includes a body that is
        // not JSON or a missing values map. The computer error is still appended, just without the
        // detail.
        TranslationResponseStatus errorResponse = SerializationUtils.fromJson(response.readEntity(String.class), TranslationResponseStatus.class);
        Map<String, String> values = errorResponse.getValues();
        if (values.containsKey("exception")) {
          errorMessage = " " + values.get("exception");
        }
      } catch (Exception e) {
        LOGGER.error("Unable to parse error response");
      }
      computer.appendError("Unable to create dataset for computer" + errorMessage);
    }
  }

  /**
   * The order matters: progress and status are computed from the current computers first, then the
   * whole model is saved through collectionResource.
   */
  public void updateState() {
    this.model.setPercentageComplete(calculateTotalProgress());
    this.model.setStatus(getCollectionStatus());
    this.collectionResource.updateCollectionDetails(this.model);
  }

  protected abstract void manageWork();

  /**
   * Returns the mean of the computers' percentages, rounded to the nearest whole number. For 50
   * and 75 the sum is 125, and 125 / 2 = 62.5 rounds to 63. An empty list divides 0 by 0 as
   * doubles, giving NaN, which Math.round turns into 0. A null list also yields 0.
   */
  public double calculateTotalProgress() {
    if (this.model.getComputers() != null) {
      int totalComputers = this.model.getComputers().size();
      double sum = 0;
      for (ComputerDetails computer : this.model.getComputers()) {
        sum += computer.getPercentageComplete();
      }
      return Math.round(sum / totalComputers);
    }
    return 0;
  }

  protected abstract JobStatus updateCollectionStatus();

  /**
   * A non-null status from the subclass always wins. Otherwise the status is derived by counting
   * the computers' statuses, with null statuses counted in the total but in no bucket.
   */
  public JobStatus getCollectionStatus() {
    JobStatus workerDefinedStatus = updateCollectionStatus();
    if (workerDefinedStatus != null) {
      return workerDefinedStatus;
    }

    if (this.model.getComputers() != null) {
      Map<JobStatus, Integer> collectionStatus = new HashMap<>();
      for (ComputerDetails computer : this.model.getComputers()) {
        if (computer.getStatus() != null) {
          if (!collectionStatus.containsKey(computer.getStatus())) {
            collectionStatus.put(computer.getStatus(), 1);
          } else {
            // increase count
            Integer statusCount = collectionStatus.get(computer.getStatus());
            statusCount++;
            collectionStatus.put(computer.getStatus(), statusCount);
          }
        }
      }

      int notStartedJobs = 0;
      int size = this.model.getComputers().size();
      boolean collectionHasFailures = false;
      // Client install and uninstall states never become the collection status, even when every
      // computer shares them. An all-INSTALLING_CLIENT collection falls through to RUNNING.
      EnumSet<JobStatus> nonCollectionStatus = EnumSet.of(JobStatus.INSTALLING_CLIENT, JobStatus.UNINSTALLING_CLIENT);
      if (collectionStatus.containsKey(JobStatus.FAILED)) {
        collectionHasFailures = true;
      }
      for (Map.Entry<JobStatus, Integer> entry : collectionStatus.entrySet()) {
        // A status held by every computer is returned as is. With three computers all COMPLETED,
        // the result is COMPLETED. Because of the early return, the not-started sum is only needed
        // when the statuses are mixed.
        if (entry.getValue() == size && !nonCollectionStatus.contains(entry.getKey())) {
          // all the jobs have the same status
          return entry.getKey();
        } else if (EnumSet.of(JobStatus.AWAITING_RESOURCE, JobStatus.WAITING, JobStatus.PICKED_UP).contains(entry.getKey())) {
          notStartedJobs += entry.getValue();
        }
      }

      // For example, two WAITING and one PICKED_UP give a not-started count of 3, equal to the
      // size, so the result is WAITING. With zero computers both values are 0, which also yields
      // WAITING.
      if (notStartedJobs == size) {
        return JobStatus.WAITING;
      }

      // For example, FAILED, FAILED and COMPLETED match no rule above, so any FAILED among them
      // gives RUNNING_WITH_WARNINGS. Two WAITING plus one null status give 2 against a size of 3,
      // so the result is RUNNING.
      if (collectionHasFailures) {
        return JobStatus.RUNNING_WITH_WARNINGS;
      } else {
        return JobStatus.RUNNING;
      }
    }
    return JobStatus.WAITING;
  }

  /**
   * Registers every regular file under directory as a FileInfo for the computer's dataset. Then it
   * saves the model through updateState, which runs even when the directory does not exist.
   */
  public void generateDirectoryFileInfo(File directory, String destinationFolderName, ComputerDetails computer) {
    if (directory.exists()) {
      // The list also contains subdirectories, which the loop skips, so only files become entries.
      List<File> fileList = getFileList(directory);
      List<BatchFileInfoModel> batchFileInfoModels = new ArrayList<>();
      for(File file: fileList) {
        if (file.isDirectory()) {
          continue;
        }
        // Swaps the scanned directory's absolute path for destinationFolderName. For a directory
        // /d/Logs-9 with destination Logs-9, the file /d/Logs-9/host/a.log becomes
        // Logs-9/host/a.log.
        String relativePath = file.getAbsolutePath().replace(directory.getAbsolutePath(), destinationFolderName);
        String filename = file.getName();
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(filename);
        fileInfo.setDatasetId(computer.getDatasetId());
        fileInfo.setRelativePath(relativePath, true);
        fileInfo.computeId();
        fileInfo.setMetadata(null);
        fileInfo.setSize(file.length());
        fileInfo.incrementFileCount();
        fileInfo.setAddedDate(new DateTime(DateTimeZone.UTC).getMillis());
        fileInfo.setUploadDuration(0);
        fileInfo.setHashes(null);

        if (!fileInfo.isRoot()) {
          DatasetUtils.getDatasetUtils(this.schedulerApplication).createOrUpdateRootFileInfo(fileInfo);
        }

        batchFileInfoModels.add(new BatchFileInfoModel(fileInfo));

        // Entries are saved in batches of 256. For 600 files, two batches of 256 are written
        // inside the loop and the remaining 88 after it.
        if (batchFileInfoModels.size() >= 256) {
          this.schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batchFileInfoModels);
          batchFileInfoModels.clear();
        }
      }

      if (batchFileInfoModels.size() > 0) {
        this.schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batchFileInfoModels);
        batchFileInfoModels.clear();
      }
    }
    updateState();
  }

  /**
   * Moves a computer's evidence into its dataset's draft folder under folderName. A null or
   * missing path, or a draft path that cannot be resolved, returns without moving anything.
   */
  public void moveEvidence(Path evidencePath, ComputerDetails computer, int taskNum, String folderName) {
    if (evidencePath == null || !evidencePath.toFile().exists()) {
      return;
    }

    Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());
    Path datasetPath = null;
    try {
      datasetPath = this.datasetUtils.getDatasetDraftPath(dataset);
      // A successful draft-path lookup clears a warning left by an earlier failed lookup.
      if (computer.getHasWarning()) {
        computer.setHasWarning(false);
      }
    } catch (Exception e) {
      computer.setHasWarning(true);
      computer.appendWarning("Unable to get dataset for collection");
    }

    if (datasetPath == null) {
      return;
    }

    try {
      // A non-empty directory is moved whole to the name folderName, replacing the target.
      // Files.move still throws if an existing target directory is not empty, and that ends up as
      // an error below.
      if (evidencePath.toFile().isDirectory()) {
        File[] files = evidencePath.toFile().listFiles();
        boolean hasEvidence = (files != null && files.length > 0);
        if (hasEvidence) {
          Files.move(evidencePath, datasetPath.resolve(folderName), StandardCopyOption.REPLACE_EXISTING);
        } else {
          // An empty directory is not moved. Instead, taskNum is recorded on the matching computer
          // in the model's list, located with indexOf.
          this.model.getComputers().get(this.model.getComputers().indexOf(computer)).setTaskStatus(taskNum);
        }
      } else {
        // Create directory
        if (!datasetPath.resolve(folderName).toFile().exists()) {
          // A single file goes inside the folderName folder, which is created on first use.
          Files.createDirectory(datasetPath.resolve(folderName));
        }
        Path datasetDraftEvidenceFile = datasetPath.resolve(Paths.get(folderName, evidencePath.getFileName().toString()));
        // No REPLACE_EXISTING here, so a file already at the target makes Files.move throw. That
        // is recorded as an error below.
        Files.move(evidencePath, datasetDraftEvidenceFile);
      }
    } catch (Exception e) {
      // Any failure in the moves is logged and marks the computer with both a warning and an
      // error. It is never rethrown.
      LOGGER.error("Unable to move evidence into dataset directory", e);
      computer.setHasWarning(true);
      computer.appendError("Unable to move evidence into dataset directory: " + e.getMessage());
    }
  }

  /**
   * Handles the computer's local and remote logs according to the collection's log strategy. I/O
   * failures are logged only, and the rest of the chosen branch is skipped.
   */
  public void handleComputerLogs(Path logFolder, ComputerDetails computer, String folderName) {
    Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());
    if (logFolder == null || !logFolder.toFile().exists()) {
      LOGGER.error("Log folder does not exist");
      return;
    }

    switch (this.model.getLogStrategy()) {
      case INCLUDE:
        // Move the logs into the dataset under a special folder Logs-{TimeStamp}
        String logFolderName = "Logs-" + DateTime.now(DateTimeZone.UTC).getMillis();
        try {
          Path timestampedLogFolder = this.datasetUtils.getDatasetDraftPath(dataset).resolve(logFolderName);
          if (!timestampedLogFolder.toFile().exists()) {
            Files.createDirectory(timestampedLogFolder);
          }

          Files.move(logFolder, timestampedLogFolder.resolve(folderName), StandardCopyOption.REPLACE_EXISTING);
          // The stored log folder is the timestamped parent, not the folderName folder inside it.
          computer.setLogFolder(timestampedLogFolder.toFile().getAbsolutePath());
          if (computer.getRemoteLogs() != null && computer.getRemoteLogs().size() > 0) {
            if (!timestampedLogFolder.resolve("Remote Logs").toFile().exists()) {
              Files.createDirectory(timestampedLogFolder.resolve("Remote Logs"));
            }
            for (String remoteLog : computer.getRemoteLogs()) {
              Path remoteLogPath = timestampedLogFolder.resolve(Paths.get("Remote Logs"))
                      .resolve(Paths.get(remoteLog).getFileName().toString());
              // A remote log that is already gone is skipped silently. Other I/O errors are
              // logged, and the loop continues with the next file.
              try {
                Files.move(Paths.get(remoteLog), remoteLogPath, StandardCopyOption.REPLACE_EXISTING);
              } catch (FileNotFoundException | NoSuchFileException e) {
                // do nothing
              } catch (IOException e) {
                LOGGER.error("Unexpected error " + e.getMessage());
              }
            }
          }
          // Only this strategy registers the moved logs as dataset files. Their relative paths
          // start with logFolderName, and this call also saves the model.
          generateDirectoryFileInfo(timestampedLogFolder.toFile(), logFolderName, computer);
          this.model.addLog("Included logs for computer " + computer.getName() + " in dataset");
        } catch (IOException e) {
          LOGGER.error("Unable to move log files to dataset directory", e);
        }
        break;
      case MOVE:
        Path logsDir = null;
        try {
          // Unlike INCLUDE, this strategy uses the dataset's own path rather than the draft path,
          // and it does not register the files.
          Path datasetDir = this.datasetUtils.getDatasetPath(dataset);
          logsDir = datasetDir.resolve("Logs");
          if (!logsDir.toFile().exists()) {
            logsDir = Files.createDirectory(datasetDir.resolve("Logs"));
          }

          Files.move(logFolder, logsDir.resolve(folderName), StandardCopyOption.REPLACE_EXISTING);
          computer.setLogFolder(logsDir.toFile().getAbsolutePath());
          // The Remote Logs folder is created here even when the computer has no remote logs.
          if (!logsDir.resolve("Remote Logs").toFile().exists()) {
            Files.createDirectory(logsDir.resolve("Remote Logs"));
          }
          if (computer.getRemoteLogs() != null && computer.getRemoteLogs().size() > 0) {
            for (String remoteLog : computer.getRemoteLogs()) {
              Path remoteLogPath = logsDir.resolve(Paths.get("Remote Logs"))
                      .resolve(Paths.get(remoteLog).getFileName().toString());
              try {
                Files.move(Paths.get(remoteLog), remoteLogPath, StandardCopyOption.REPLACE_EXISTING);
              } catch (FileNotFoundException | NoSuchFileException e) {
                // do nothing
              } catch (IOException e) {
                LOGGER.error("Unexpected error " + e.getMessage());
              }
            }
          }
          LOGGER.info("Moved logs from " + logFolder.toString() + " to " + logsDir.toString());
          this.model.addLog("Moved logs from " + logFolder.toString() + " to " + logsDir.toString() + " for computer " + computer.getName());
        } catch (IOException e) {
          // logsDir is still null in this message when resolving the dataset path itself failed.
          LOGGER.error("Unable to move logs folder " + logFolder.toString() + " to " + logsDir, e);
        }
        break;
      case DELETE:
        try {
          // The local folder is deleted first; if that fails, the remote logs are left in place.
          FileUtils.deleteDirectory(logFolder.toFile());
          if (computer.getRemoteLogs() != null && computer.getRemoteLogs().size() > 0) {
            for (String remoteLogPath : computer.getRemoteLogs()) {
              try {
                FileUtils.forceDelete(new File(remoteLogPath));
              } catch (FileNotFoundException e) {
                // do nothing
              } catch (IOException e) {
                LOGGER.error("Unexpected error " + e.getMessage());
              }
            }
          }

          this.model.addLog("Deleted logs for computer " + computer.getName());
        } catch (IOException e) {
          LOGGER.error("Unable to delete logs folder " + logFolder.toString(), e);
        }
        break;
      default:
        // A strategy not handled above ends with an unchecked exception that the caller must
        // handle.
        throw new NotImplementedException("Log strategy " + this.model.getLogStrategy() + " not supported");
    }
  }

  /**
   * Recursively lists everything under logDirectory, including subdirectories themselves. All
   * direct entries come first, then the contents of each subdirectory in turn. A path that cannot
   * be listed yields an empty list.
   */
  public List<File> getFileList(File logDirectory) {
    File[] files = logDirectory.listFiles();
    List<File> resultList = new ArrayList<>();

    if (files != null) {
      resultList.addAll(Arrays.asList(files));

      for(File file : files) {
        if (file.isDirectory()) {
          resultList.addAll(getFileList(file.getAbsoluteFile()));
        }
      }
    }

    return resultList;
  }

  /**
   * Sends a FINALIZE command as the system user, but only for a dataset that exists and is an
   * active collection. Every other case, including a failed call, ends as an error on the computer
   * rather than an exception.
   */
  public void finalizeDataset(ComputerDetails computer, String remoteAddress) throws IOException {
    String datasetId = computer.getDatasetId();
    Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(datasetId);
    SystemBearerUser user = new SystemBearerUser();

    if (dataset != null && dataset.isActiveCollection()) {
      DatasetCommand datasetCommand = new DatasetCommand();
      datasetCommand.setCommand(DatasetCommand.Command.FINALIZE);
      try {
        Response response = this.schedulerApplication.getDatasetResource().sendDatasetCommand(user, null, datasetId, true, datasetCommand);
        if (Response.Status.OK.getStatusCode() != response.getStatus()) {
          String errorMessage = "";
          try {
            TranslationResponseStatus errorResponse = SerializationUtils.fromJson(response.readEntity(String.class), TranslationResponseStatus.class);
            Map<String, String> values = errorResponse.getValues();
            if (values.containsKey("exception")) {
              errorMessage = " " + values.get("exception");
            }
          } catch (Exception e) {
            LOGGER.error("Unable to parse error response", e);
          }
          computer.appendError("Unable to finalize dataset for computer" + errorMessage);
        }
      } catch (Exception e) {
        LOGGER.error("Failed to finalize dataset " + dataset.getName() + " for computer " + computer.getName(), e);
        computer.appendError("Unable to finalize dataset " + e.getMessage());
      }
    } else {
      // This message is also used for a dataset that exists but is not an active collection.
      computer.appendError("Dataset " + datasetId + " does not exists");
    }
  }

  protected abstract void onCollectionFinished();

  /**
   * Records the collection's end. A FAILED status adds an error audit event and a
   * COLLECTION_JOB_ERROR webhook. The COLLECTION_JOB_ENDED webhook fires in every case, so a
   * failed collection sends both webhooks.
   */
  public void cleanup() {
    // The event payload is built for the system user before the end date and final log are set.
    Collection eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), this.model);
    if (this.model.getStatus() == JobStatus.FAILED) {
      this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), this.model.getId(),
          new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.COLLECTION_JOB_ERROR, "", "N/A"));
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ERROR, eventResult);
    } else {
      this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), this.model.getId(),
          new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.COLLECTION_JOB_ENDED, "", "N/A"));
    }
    this.model.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ENDED, eventResult);
    this.model.addLog("Finished collection " + this.model.getName());
    // Cancelling from inside run lets the current tick finish but stops all later ones.
    this.timer.cancel();

    // Runs last so the saved model includes the end date and the final log line.
    updateState();
  }

  protected abstract void onStopRequested();

  /**
   * A user-requested cancel. It always records an error audit event with the user's name and
   * remote address, or N/A when these are absent. Unlike abort, it does not change computer
   * statuses, set an end date or call updateState.
   */
  public void stop(BearerUser user, HttpServletRequest request) {
    onStopRequested();

    String name = user == null ? "N/A" : user.getName();
    this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), this.model.getId(),
        new DateTime(DateTimeZone.UTC).getMillis(), name, EventType.Type.COLLECTION_JOB_ERROR, "Collection Cancelled",
        request != null ? request.getRemoteAddr() : "N/A"));
    BearerUser eventUser = (user == null) ? new SystemBearerUser() : user;
    Collection eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(eventUser, this.model);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ERROR, eventResult);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ENDED, eventResult);
    this.model.addLog("Collection Cancelled " + this.model.getName());
    this.timer.cancel();
  }

  /**
   * Ends the collection immediately and marks every computer FAILED, each with an error and an
   * onCollectionComputerError call.
   */
  public void abort(String abortMessage) {
    onStopRequested();

    SystemBearerUser user = new SystemBearerUser();
    this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), this.model.getId(),
        new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.COLLECTION_JOB_ERROR, abortMessage, "N/A"));

    for (ComputerDetails computer : this.model.getComputers()) {
      computer.setStatus(JobStatus.FAILED);
      if (this.model.getCollectionType() == CollectionType.ECC) {
        // ECC collections are expected to run under EccCollectionWorker; any other worker type
        // fails this cast.
        EccCollectionWorker eccCollectionWorker = (EccCollectionWorker) this;
        eccCollectionWorker.trackCollectionTargetUtilization(computer);
      }
      computer.appendError("Collection aborted");
      onCollectionComputerError(computer);
    }
    this.model.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
    Collection eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, this.model);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ERROR, eventResult);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ENDED, eventResult);
    if (this.model.getCollectionType() == CollectionType.ECC) {
      ((EccCollection) this.model).setFinished(true);
    }
    // With every computer now FAILED, the derived status is FAILED unless the subclass returns its
    // own status.
    updateState();
    this.model.addLog(abortMessage);
    this.timer.cancel();
  }

  /**
   * Allows the worker to determine if the collection should finish.
   *
   * @return true if the collection should finish; false otherwise
   */
  protected abstract boolean isCollectionFinished();
}
