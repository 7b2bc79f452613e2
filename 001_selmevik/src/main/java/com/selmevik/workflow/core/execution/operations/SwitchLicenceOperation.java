/*
 * Holds the settings for switching the engine's licence: source type, licence filter, requested
 * worker count, the management-server host, port and credentials, and a timeout. The constructor
 * sets the defaults and marks the operation as not needing a case, and getPrerequisites allows the
 * operation only in the two unattended modes.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;

import java.util.ArrayList;
import java.util.List;

public class SwitchLicenceOperation extends Operation {
	
	public LicenceSourceType licenceSourceType;
	public String filter;
	public int workers;
	
	public String nmsName;
	public String nmsUsername;
	
	@ExcludeFromPrintableOptions
	public String nmsPassword;
	
	public int nmsPort;
	public int timeout;
	
	public SwitchLicenceOperation() {
		requiresCase=false;

		filter = "enterprise-workstation";
		licenceSourceType = LicenceSourceType.NMS;
		workers = 2;
		
		nmsName = "127.0.0.1";
		nmsPort = 27443;
		nmsUsername = "";
		nmsPassword = "";

		// The implementation reads this value as seconds when it computes progress.
		timeout = 300;
	}

	@Override
	public String getName() {
		return iu.getString("SwitchLicenceOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		
		// Every other activity gets a message, so only RUN_UNATTENDED and SUBMIT_UNATTENDED pass
		// with no prerequisites.
		if (activity != Operation.PrerequisitesActivity.RUN_UNATTENDED && activity != Operation.PrerequisitesActivity.SUBMIT_UNATTENDED) {
			prerequisites.add(iu.getString("SwitchLicenceOperation.Prerequisites.OperationOnlySupportsUnattendedMode"));
		}

		return prerequisites;
	}
}
