/*
 * Session used for the workflow UI. It differs from its base only in how the session start event
 * names the Nuix worker count.
 */
package com.selmevik.workflow.core.licence;

import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.util.Map;

import nuix.Licence;

public class WorkflowUiLicenceSession extends WorkflowLicenceSession {

	public WorkflowUiLicenceSession(ExecutionContext executionContext, Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicence,
			Product product, String productVersion, String nuixVersion, Key key, DiagnosticLevel diagnosticLevel) {

		super(executionContext, credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);
	}

	@Override
	public EventInfo getSessionStartEvent() {

		EventInfo event = super.getSessionStartEvent();
		
		Map<String, Object> properties = event.getProperties();
		
		// The count is moved, not copied: "nuixWorkersCount" is removed and, if it held a value,
		// stored again as "supportingNuixWorkersCount". If the key was absent, nothing is added.
		Object nuixLicenseWorkerCount = properties.remove("nuixWorkersCount");
		if (nuixLicenseWorkerCount != null) {
			properties.put("supportingNuixWorkersCount", nuixLicenseWorkerCount);
		}

		return event;
	}
}
