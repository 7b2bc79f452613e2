/*
 * Tracks one computer's progress within a collection: its identifiers, platform, current task,
 * per-task upload flags, remote log names, job status, percent complete, warnings, errors and
 * epoch start and end times. Some getters change state as they read: getRemoteLogs and
 * getHasWarning replace a null field with an empty set or false, and getTrimmedError recomputes
 * its field from the error list. In contrast, getWarnings, getErrors and getTaskUploadStatus can
 * return null until appendWarning, appendError or setTaskStatus first create the collection. clone
 * gives the copy its own containers, so adding to the copy's lists, set or map leaves the
 * original's unchanged.
 */
package com.selmevik.automate.utils.models.api.computer;

import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComputerDetails implements Serializable, Cloneable {

  @Schema(description = "Computer ID", example = "11111111-1111-1111-1111-111111111111")
  private String id;
  @Schema(description = "Computer Name", example = "COMPUTER1")
  private String name;
  @Schema(description = "Collection ID", example = "11111111-1111-1111-1111-111111111111")
  private String collectionId;
  @Schema(description = "Computer Platform")
  private ComputerPlatform platform;
  @Schema(description = "Task Name", example = "Installing agent")
  private String taskName;
  @Schema(description = "Dataset ID", example = "11111111-1111-1111-1111-111111111111")
  private String datasetId;
  @Schema(description = "Transfer ID", example = "11111111-1111-1111-1111-111111111111")
  private String transferId;
  @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
  private String userId;
  /**
   * Maps a task number to whether its upload has been marked; setTaskStatus only ever stores TRUE,
   * and getTaskStatus reads a missing key as false.
   */
  @Schema(description = "Tasks Upload In Progress")
  private Map<Integer, Boolean> taskUploadStatus;
  /**
   * A primitive, so it starts as false and can never be null.
   */
  @Schema(description = "Is Collection Ready?", example = "true")
  private boolean collectionReady;
  @Schema(description = "Remote Log Files")
  private Set<String> remoteLogs;
  @Schema(description = "Computer Logs folder")
  private String logFolder;
  @Schema(description = "Status")
  private JobStatus status;
  /**
   * A primitive that starts at 0.0; the schema example shows a fractional value such as 17.25.
   */
  @Schema(description = "Execution Percentage Completion", example = "17.25")
  private double percentageComplete;
  /**
   * Boxed, but getHasWarning turns null into false and stores it, so callers of that getter never
   * see null.
   */
  @Schema(description = "Computer Has Warnings?", example = "false")
  private Boolean hasWarning;
  @Schema(description = "Warning Messages")
  private List<String> warnings;
  @Schema(description = "Error Messages")
  private List<String> errors;
  /**
   * Has no setter; each getTrimmedError call overwrites it from the current errors list.
   */
  @Schema(description = "Trimmed Error Messages")
  private String trimmedError;
  /**
   * Epoch milliseconds, going by the 13-digit schema example; null until set.
   */
  @Schema(description = "Computer Started Date (Epoch)", example = "1641034800000")
  private Long startDate;
  @Schema(description = "Computer Ended Date (Epoch)", example = "1641034800000")
  private Long endDate;

  /**
   * super.clone copies every field shallowly, so the four collection fields would still point at
   * the original's containers; each is replaced with a new HashMap, HashSet or ArrayList holding
   * the same elements. A null source collection becomes an empty one in the copy. The elements
   * themselves are shared, not copied. The catch cannot fire because the class implements
   * Cloneable.
   */
  @Override
  protected Object clone() {
    try {
      ComputerDetails clonedObject = (ComputerDetails) super.clone();
      clonedObject.taskUploadStatus = new HashMap<>();
      if(taskUploadStatus != null) {
        clonedObject.taskUploadStatus.putAll(taskUploadStatus);
      }
      clonedObject.remoteLogs = new HashSet<>();
      if(remoteLogs != null) {
        clonedObject.remoteLogs.addAll(remoteLogs);
      }
      clonedObject.warnings = new ArrayList<>();
      if(warnings != null) {
        clonedObject.warnings.addAll(warnings);
      }
      clonedObject.errors = new ArrayList<>();
      if(errors != null) {
        clonedObject.errors.addAll(errors);
      }
      return clonedObject;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public ComputerPlatform getPlatform() {
    return platform;
  }

  public void setPlatform(ComputerPlatform platform) {
    this.platform = platform;
  }

  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public String getDatasetId() {
    return datasetId;
  }

  public void setDatasetId(String datasetId) {
    this.datasetId = datasetId;
  }

  public JobStatus getStatus() {
    return status;
  }

  public void setStatus(JobStatus status) {
    this.status = status;
  }

  public double getPercentageComplete() {
    return percentageComplete;
  }

  public void setPercentageComplete(double percentageComplete) {
    this.percentageComplete = percentageComplete;
  }

  /**
   * Returns the same field as isCollectionReady; both accessor forms exist.
   */
  public boolean getCollectionReady() {
    return collectionReady;
  }

  public boolean isCollectionReady() {
    return collectionReady;
  }

  public void setCollectionReady(boolean collectionReady) {
    this.collectionReady = collectionReady;
  }

  public String getTransferId() {
    return transferId;
  }

  public void setTransferId(String transferId) {
    this.transferId = transferId;
  }

  /**
   * Creates and stores an empty set on first access when none is set, so callers can add to the
   * returned set and the additions remain on this object.
   */
  public Set<String> getRemoteLogs() {
    if(remoteLogs == null) {
      remoteLogs = new HashSet<>();
    }
    return remoteLogs;
  }

  public void setRemoteLogs(Set<String> remoteLogs) {
    this.remoteLogs = remoteLogs;
  }

  public String getLogFolder() {
    return logFolder;
  }

  public void setLogFolder(String logFolder) {
    this.logFolder = logFolder;
  }

  public Boolean getHasWarning() {
    if(hasWarning == null) {
      hasWarning = false;
    }
    return hasWarning;
  }

  public void setHasWarning(Boolean hasWarning) {
    this.hasWarning = hasWarning;
  }

  /**
   * Returns null until appendWarning or setWarnings supplies a list.
   */
  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  // Last error, cut to at most 140 characters
  public String getTrimmedError() {
    if(errors != null && errors.size() > 0) {
      String error = errors.get(errors.size() - 1);
      // Example: a 200-character error becomes its first 137 characters plus "...", 140 in all; an
      // error of exactly 140 characters is kept whole. A null last entry would throw a
      // NullPointerException at length().
      if (error.length() > 140) {
        trimmedError = error.substring(0, 137) + "...";
      } else {
        trimmedError = error;
      }
    } else {
      // An empty or null error list clears any earlier trimmed value.
      trimmedError = null;
    }
    return trimmedError;
  }

  public Map<Integer, Boolean> getTaskUploadStatus() {
    return taskUploadStatus;
  }

  public void setTaskUploadStatus(Map<Integer, Boolean> taskUploadStatus) {
    this.taskUploadStatus = taskUploadStatus;
  }

  /**
   * Falls back to false both when the map is null and when the task number has no entry, so an
   * unmarked task and a missing map look the same. Example: with {1=true}, task 1 gives true and
   * task 2 gives false.
   */
  public Boolean getTaskStatus(Integer taskNum) {
    if(taskUploadStatus != null && taskUploadStatus.get(taskNum) != null) {
      return taskUploadStatus.get(taskNum);
    }
    return false;
  }

  /**
   * Creates the map on first use; a task can only be marked true here, and clearing a mark
   * requires setTaskUploadStatus.
   */
  public void setTaskStatus(Integer taskNum) {
    if(taskUploadStatus == null) {
      taskUploadStatus = new HashMap<>();
    }
    taskUploadStatus.put(taskNum, Boolean.TRUE);
  }

  /**
   * Creates the list on first use; the entry appended last is the one getTrimmedError reports.
   */
  public void appendError(String error) {
    if(errors == null) {
      errors = new ArrayList<>();
    }
    errors.add(error);
  }

  /**
   * Swaps in a new list instead of emptying the old one, so a list obtained earlier from getErrors
   * keeps its old entries.
   */
  public void clearErrors() {
    errors = new ArrayList<>();
  }

  public void appendWarning(String warning) {
    if(warnings == null) {
      warnings = new ArrayList<>();
    }
    warnings.add(warning);
  }

  public Long getStartDate() {
    return startDate;
  }

  public void setStartDate(Long startDate) {
    this.startDate = startDate;
  }

  public Long getEndDate() {
    return endDate;
  }

  public void setEndDate(Long endDate) {
    this.endDate = endDate;
  }

  /**
   * Like clearErrors, replaces the list, so lists handed out earlier keep their entries;
   * hasWarning is left as it was.
   */
  public void clearWarnings() {
    warnings = new ArrayList<>();
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }
}
