/*
 * Lets an operation be given dataset metadata, keyed by string, through one setter.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.workflow.DatasetMetadata;

import java.util.Map;

public interface DatasetOperation {

  void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata);

}
