package com.selmevik.workflow.core.utils.sql;

import java.util.Map;

/**
 * One row of a metadata batch: values keyed by their bind parameter name (col0, col1...).
 */
public class MetadataPayload {
	private Map<String, Object> columnData;

	public Map<String, Object> getColumnData() {
		return columnData;
	}

	public void setColumnData(Map<String, Object> columnData) {
		this.columnData = columnData;
	}
}
