/*
 * Holds a service name and version string that Jackson fills through setters bound to the
 * capitalized ServiceName and Version JSON properties. The getters return the stored strings.
 */
package com.selmevik.workflow.core.execution.options.relativity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RelativityServiceVersion
{
	private String serviceName;
	private String version;

	public String getServiceName()
	{
		return serviceName;
	}

	@JsonProperty("ServiceName")
	public void setServiceName(String ServiceName)
	{
		this.serviceName = ServiceName;
	}

	public String getVersion()
	{
		return version;
	}

	@JsonProperty("Version")
	public void setVersion(String Version)
	{
		this.version = Version;
	}
}
