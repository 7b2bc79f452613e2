/*
 * Jackson-bound folder record: setters annotated with capitalized JSON names such as ArtifactID
 * fill the fields, and the getters return them. The parent is itself a Folder, so a chain of
 * parents is read as nested JSON objects.
 */
package com.selmevik.workflow.core.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With ignoreUnknown set, JSON properties that match no annotated setter are skipped instead of
 * stopping the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Folder
{
	private Folder parentFolder;
	private boolean hasChildren;
	private long artifactId;
	private String name;

	public Folder getParentFolder()
	{
		return parentFolder;
	}

	@JsonProperty("ParentFolder")
	public void setParentFolder(Folder parentFolder)
	{
		this.parentFolder = parentFolder;
	}

	public boolean isHasChildren()
	{
		return hasChildren;
	}

	@JsonProperty("HasChildren")
	public void setHasChildren(boolean hasChildren)
	{
		this.hasChildren = hasChildren;
	}

	public long getArtifactId()
	{
		return artifactId;
	}

	@JsonProperty("ArtifactID")
	public void setArtifactId(long artifactId)
	{
		this.artifactId = artifactId;
	}

	public String getName()
	{
		return name;
	}

	@JsonProperty("Name")
	public void setName(String name)
	{
		this.name = name;
	}
}
