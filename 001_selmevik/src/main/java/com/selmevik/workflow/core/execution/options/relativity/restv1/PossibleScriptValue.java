/*
 * Holds an identifier and its display value, read by Gson, and renders them through
 * toDisplayString, which toString also uses.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PossibleScriptValue implements Serializable
{
	@SerializedName("DisplayValue")
	private String displayValue;

	@SerializedName("Identifier")
	private String identifier;

	public String getDisplayValue()
	{
		return displayValue;
	}

	public void setDisplayValue(final String displayValue)
	{
		this.displayValue = displayValue;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(final String identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * Adds the display value in parentheses only when it differs: ("x","x") gives 'x', ("x","Y")
	 * gives 'x' (Y). A null displayValue throws NullPointerException.
	 */
	public String toDisplayString()
	{
		if (displayValue.equals(identifier))
			return "'" + identifier + "'";
		return "'" + identifier + "' (" + displayValue + ")";
	}

	@Override
	public String toString()
	{
		return toDisplayString();
	}
}
