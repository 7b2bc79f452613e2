/*
 * Holds the settings for a script step, which runs either inline code or code from a file,
 * together with a script type. The two getDisplay methods are complementary, so exactly one of the
 * file name and the code field is shown. getPrerequisites checks only the file name, and only when
 * useScriptFile is set.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.script.ScriptType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScriptOperation extends Operation {

	public boolean useScriptFile;

	public ScriptType scriptType;

	public String scriptFileName;

	public String scriptCode;

	public boolean getDisplayScriptFileName() {
		return useScriptFile == true;
	}

	public boolean getDisplayScriptCode() {
		return useScriptFile == false;
	}

	/**
	 * By default no case is needed and the step holds empty inline ECMAScript code.
	 */
	public ScriptOperation() {
		this.requiresCase = false;
		this.scriptType = ScriptType.ECMA_SCRIPT;
		this.useScriptFile = false;
		this.scriptCode = "";
		this.scriptFileName = "";
	}

	@Override
	public String getName() {
		return iu.getString("ScriptOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		if (useScriptFile) {
			// Trimming makes a whitespace-only file name count as missing; empty inline code
			// produces no prerequisite message.
			if (scriptFileName.trim().length() == 0) {
				prerequisites.add(iu.getString("ScriptOperation.Prerequisites.ScriptMustBeSpecified"));
			}
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// The returned set is always empty, so this operation needs no features.
		Set<Feature> features = new HashSet<>();
		return features;
	}

}
