/*
 * Message-only subtype of ParameterException, so a catch of ParameterException also catches it.
 */
package com.selmevik.automate.utils.exceptions;

public class ParameterNotDefinedException extends ParameterException {
  public ParameterNotDefinedException(String message) {
    super(message);
  }
}
