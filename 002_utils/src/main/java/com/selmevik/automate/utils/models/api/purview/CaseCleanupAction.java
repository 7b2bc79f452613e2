/*
 * Choices for what happens to a case when work ends, held in EDiscoveryCaseOptions cleanupAction.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum CaseCleanupAction {
  DELETE_ON_FINISH,
  DELETE_ON_DELETE,
  LEAVE_IN_PLACE,
}
