package com.selmevik.workflow.core.utils.relativity.mapping;

import java.util.List;

/**
 * A load file field mapping file (JSON): one Field per mapped column.
 */
public class Mapping {
	private List<Field> fieldList;

	public List<Field> getFieldList() {
		return fieldList;
	}
}
