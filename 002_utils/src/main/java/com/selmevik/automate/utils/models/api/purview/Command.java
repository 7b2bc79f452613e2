/*
 * Four control commands with no attached values or behaviour.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum Command {
  STOP,
  PAUSE,
  RESUME,
  RETRY,
}
