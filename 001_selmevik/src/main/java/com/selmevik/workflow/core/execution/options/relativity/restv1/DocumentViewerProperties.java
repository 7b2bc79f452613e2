/*
 * Gson model of document viewer settings: six fields mapped to capitalized JSON keys by
 * @SerializedName, read and written through plain getters and setters with no checks. Instances
 * are Serializable, and every field is a String or boxed Boolean, so serializing one only needs
 * those values to be written.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Boolean fields are boxed, so a key missing from the JSON leaves null and callers can tell an
 * unset flag from false; by default Gson also leaves null fields out when writing JSON.
 */
public class DocumentViewerProperties implements Serializable
{
	@SerializedName("AllowDocumentSkipPreferenceChange")
	@Expose
	private Boolean allowDocumentSkipPreferenceChange;
	@SerializedName("AllowDocumentViewerChange")
	@Expose
	private Boolean allowDocumentViewerChange;
	@SerializedName("AllowKeyboardShortcuts")
	@Expose
	private Boolean allowKeyboardShortcuts;
	@SerializedName("DefaultSelectedFileType")
	@Expose
	private String defaultSelectedFileType;
	@SerializedName("DocumentViewer")
	@Expose
	private String documentViewer;
	@SerializedName("SkipDefaultPreference")
	@Expose
	private Boolean skipDefaultPreference;

	public Boolean getAllowDocumentSkipPreferenceChange()
	{
		return allowDocumentSkipPreferenceChange;
	}

	public void setAllowDocumentSkipPreferenceChange(final Boolean allowDocumentSkipPreferenceChange)
	{
		this.allowDocumentSkipPreferenceChange = allowDocumentSkipPreferenceChange;
	}

	public Boolean getAllowDocumentViewerChange()
	{
		return allowDocumentViewerChange;
	}

	public void setAllowDocumentViewerChange(final Boolean allowDocumentViewerChange)
	{
		this.allowDocumentViewerChange = allowDocumentViewerChange;
	}

	public Boolean getAllowKeyboardShortcuts()
	{
		return allowKeyboardShortcuts;
	}

	public void setAllowKeyboardShortcuts(final Boolean allowKeyboardShortcuts)
	{
		this.allowKeyboardShortcuts = allowKeyboardShortcuts;
	}

	public String getDefaultSelectedFileType()
	{
		return defaultSelectedFileType;
	}

	public void setDefaultSelectedFileType(final String defaultSelectedFileType)
	{
		this.defaultSelectedFileType = defaultSelectedFileType;
	}

	public String getDocumentViewer()
	{
		return documentViewer;
	}

	public void setDocumentViewer(final String documentViewer)
	{
		this.documentViewer = documentViewer;
	}

	public Boolean getSkipDefaultPreference()
	{
		return skipDefaultPreference;
	}

	public void setSkipDefaultPreference(final Boolean skipDefaultPreference)
	{
		this.skipDefaultPreference = skipDefaultPreference;
	}
}
