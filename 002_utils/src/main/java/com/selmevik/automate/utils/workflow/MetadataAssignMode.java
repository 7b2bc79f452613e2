/*
 * Two-value choice stored in DatasetMetadata's metadataAssignMode field.
 */
package com.selmevik.automate.utils.workflow;

public enum MetadataAssignMode {
	  SELF, SELF_AND_DESCENDANTS
}
