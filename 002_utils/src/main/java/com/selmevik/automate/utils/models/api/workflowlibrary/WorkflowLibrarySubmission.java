package com.selmevik.automate.utils.models.api.workflowlibrary;

import java.io.Serializable;

/**
 * Schema of a workflow library as submitted (documentation only).
 */
public class WorkflowLibrarySubmission implements Serializable {
}
