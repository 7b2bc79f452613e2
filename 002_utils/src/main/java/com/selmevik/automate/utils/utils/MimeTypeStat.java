/*
 * Counts the items of one mime type for each stage (column) name. The one-argument constructor
 * also looks up the file type through the shared mime type utility instance. incrementStageCount
 * adds one to a stage's count, and getProcessed sums the stages whose names end in processed.
 */
package com.selmevik.automate.utils.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item counts of one mime type, per column (stage) name
 */
public class MimeTypeStat implements Serializable {

  private String mimeType;
  private String fileType;
  /**
   * A ConcurrentHashMap, so counts from several threads merge without locks until
   * setColumnItemCount replaces the map. It rejects null keys, so incrementStageCount with a null
   * stage name throws.
   */
  private Map<String, Long> columnItemCount = new ConcurrentHashMap<>();

  public MimeTypeStat() {
  }

  public MimeTypeStat(String mimeType) {
    this.mimeType = mimeType;
    this.fileType = MimeTypeUtils.getInstance().getFileType(mimeType);
  }

  public void incrementStageCount(String stageName) {
    // merge stores 1 for a new stage and otherwise adds 1 atomically; for example, two calls for
    // "a_processed" leave 2.
    columnItemCount.merge(stageName, 1L, Long::sum);
  }

  /**
   * Sum of the columns that count processed items ("processed" and the "..._processed" stages)
   */
  public long getProcessed() {
    long processed = 0;
    for (Map.Entry<String, Long> entry : columnItemCount.entrySet()) {
      // This is a suffix match, so "processed" with 3 and "x_processed" with 2 give 5. Any other
      // name ending in processed, such as "unprocessed", is summed as well.
      if (entry.getKey().endsWith("processed")) {
        processed += entry.getValue();
      }
    }
    return processed;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public Map<String, Long> getColumnItemCount() {
    return columnItemCount;
  }

  public void setColumnItemCount(Map<String, Long> columnItemCount) {
    this.columnItemCount = columnItemCount;
  }
}
