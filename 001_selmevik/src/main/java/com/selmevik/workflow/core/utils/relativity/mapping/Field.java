/*
 * Plain bean pairing a load-file column name with a workspace column name, plus an identifier
 * flag, with no validation in its setters.
 */
package com.selmevik.workflow.core.utils.relativity.mapping;

public class Field {
	/**
	 * A boxed Boolean, so it is null until set, and unboxing null throws NullPointerException.
	 */
	private Boolean identifier;
	private String loadfileColumn;
	private String workspaceColumn;

	public Boolean getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Boolean identifier) {
		this.identifier = identifier;
	}

	public String getLoadfileColumn() {
		return loadfileColumn;
	}

	public void setLoadfileColumn(String loadfileColumn) {
		this.loadfileColumn = loadfileColumn;
	}

	public String getWorkspaceColumn() {
		return workspaceColumn;
	}

	public void setWorkspaceColumn(String workspaceColumn) {
		this.workspaceColumn = workspaceColumn;
	}
}
