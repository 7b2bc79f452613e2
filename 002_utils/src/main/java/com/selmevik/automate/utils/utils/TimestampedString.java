package com.selmevik.automate.utils.utils;

import java.io.Serializable;

/**
 * A log line with the UTC time (epoch millis) it was written at
 */
public class TimestampedString implements Serializable {

  private long timestamp;
  private String value;

  public TimestampedString() {
  }

  public TimestampedString(long timestamp, String value) {
    this.timestamp = timestamp;
    this.value = value;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
