/*
 * Chooses between creating a new case and reusing an existing one; EDiscoveryCaseOptions
 * validation and normalizeFields branch on it.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum CaseOptionMode {
  CREATE_NEW,
  USE_EXISTING,
}
