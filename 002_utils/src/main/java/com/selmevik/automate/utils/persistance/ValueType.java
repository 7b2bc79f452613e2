/*
 * Wraps a single String. valueOf returns null for null input rather than a wrapper, so any
 * ValueType it creates holds a non-null value.
 */
package com.selmevik.automate.utils.persistance;

public class ValueType {

  private final String value;

  public static ValueType valueOf(String value) {
    return value == null ? null : new ValueType(value);
  }

  private ValueType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
