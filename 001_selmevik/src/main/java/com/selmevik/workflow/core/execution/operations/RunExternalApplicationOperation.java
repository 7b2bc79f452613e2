/*
 * Holds the settings for running an external application: its location, arguments and working
 * directory, all empty by default. The operation does not require an open case. Its only
 * prerequisite check reports a missing location, and it declares no required features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This operation is used to run an external application.
 *
 */
public class RunExternalApplicationOperation extends Operation {

	public String applicationLocation;
	public String applicationArguments;
	public String applicationWorkingDirectory;

	public RunExternalApplicationOperation() {
		applicationLocation = "";
		applicationArguments = "";
		applicationWorkingDirectory = "";

		requiresCase = false;
	}

	@Override
	public String getName() {
		return iu.getString("RunExternalApplicationOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// Treats null, the empty string and a single space as an unset location; any other value,
		// including two spaces, passes.
		if (applicationLocation == null || applicationLocation.equals("") || applicationLocation.equals(" ")) {
			prerequisites.add(iu.getString("RunExternalApplicationOperation.Prerequisites.ApplicationLocationMustBeSpecified"));
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set each time, so the operation depends on no features.
		final Set<Feature> features = new HashSet<>();
		return features;
	}
}
