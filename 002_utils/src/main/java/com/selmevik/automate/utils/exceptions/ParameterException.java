/*
 * Checked base exception built from either a message or a cause. ParameterNotDefinedException
 * extends it.
 */
package com.selmevik.automate.utils.exceptions;

public class ParameterException extends Exception {
  public ParameterException(String message) {
    super(message);
  }
  public ParameterException (Throwable cause) {
    super(cause);
  }
}
