/*
 * Pairs an artifact ID with a map from field name to string value, built per object by
 * EligibleSearchResultDeserializer. The no-arg constructor starts with an empty HashMap; the other
 * stores the given map itself, which getFieldValues then returns.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import java.util.HashMap;
import java.util.Map;

public class EligibleResult
{
	private long artifactId;

	private Map<String, String> fieldValues;

	public EligibleResult(final long artifactId, final Map<String, String> fieldValues)
	{
		this.artifactId = artifactId;
		this.fieldValues = fieldValues;
	}

	public EligibleResult()
	{
		fieldValues = new HashMap<>();
	}

	public long getArtifactId()
	{
		return artifactId;
	}

	public void setArtifactId(final long artifactId)
	{
		this.artifactId = artifactId;
	}

	public Map<String, String> getFieldValues()
	{
		return fieldValues;
	}

	public void setFieldValues(final Map<String, String> fieldValues)
	{
		this.fieldValues = fieldValues;
	}
}
