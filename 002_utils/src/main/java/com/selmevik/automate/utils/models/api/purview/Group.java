/*
 * Adds a mail address, a web URL and a set of resource provisioning options to the fields
 * inherited from DirectoryObject, each set and read through plain accessors.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.DirectoryObject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

public class Group extends DirectoryObject {

	@Schema(description = "Resource Provisioning Options", example = "[Team]")
	private Set<ResourceProvisioningOption> resourceProvisioningOptions;

	@Schema(description = "Mail", example = "jsmith@example.com")
	private String mail;

	@Schema(description = "Web URL", example = "https://example.sharepoint.com/sites/Design")
	private String webUrl;

	public Set<ResourceProvisioningOption> getResourceProvisioningOptions() {
		return resourceProvisioningOptions;
	}

	/**
	 * Keeps the given set itself rather than a copy, so later changes the caller makes to that set
	 * show up through the getter.
	 */
	public void setResourceProvisioningOptions(final Set<ResourceProvisioningOption> resourceProvisioningOptions) {
		this.resourceProvisioningOptions = resourceProvisioningOptions;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(final String mail) {
		this.mail = mail;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(final String webUrl) {
		this.webUrl = webUrl;
	}

}
