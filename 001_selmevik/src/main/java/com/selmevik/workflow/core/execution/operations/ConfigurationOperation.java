/*
 * Holds the settings of a workflow configuration step: profile choices, user-defined parameters,
 * password and keystore settings, and parallel-processing worker settings. The constructor fills
 * in defaults, and normalize() turns older saved forms (the legacy settings enum and the
 * placeholder pairs) into the current fields, then cleans parameter names and drops the ones that
 * are too short. getPrerequisites collects problems as message strings: bad regexes, clashes with
 * built-in names, Nuix version limits, missing processing profiles, zero workers and invalid
 * values. The getDisplay* methods decide which option fields apply, based on the chosen toggles,
 * password type and parallel-processing source.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.configuration.KeystoreFile;
import com.selmevik.workflow.core.execution.options.configuration.NuixSettingsType;
import com.selmevik.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigurationOperation extends Operation implements Serializable {
	/**
	 * Used only by normalizeParameterNames, which logs each rename.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationOperation.class);

	/**
	 * Legacy field. The constructor sets it to null, and normalize() folds it into
	 * useConfigurationProfile and clears it, so it is null once normalize() has run.
	 */
	@ExcludeFromPrintableOptions public NuixSettingsType nuixSettingsType;

	public boolean useConfigurationProfile;

	public String profileFilePath;

	public boolean useProcessingProfile;

	public String processingProfileName;

	/**
	 * The profile path and processing profile name are shown only while their matching toggle is
	 * on.
	 */
	public boolean getDisplayProfileFilePath() { return useConfigurationProfile; }
	public boolean getDisplayProcessingProfileName() { return useProcessingProfile; }

	/**
	 * Legacy name/value pairs. normalize() reads element 0 as the name and element 1 as the value,
	 * both cast to String, and then sets this list to null.
	 */
	public List<Object[]> placeholders = new ArrayList<Object[]>();
	public List<StaticParameter> parameters = new ArrayList<StaticParameter>();

	public boolean persistParameters;

	@ExcludeFromPrintableOptions public List<Object[]> passwordList = new ArrayList<Object[]>();
	/**
	 * Calling equals on the constant means a null passwordSettingsType gives false instead of
	 * throwing.
	 */
	public boolean getDisplayPasswordList() { return PasswordSettingsType.PASSWORD_LIST.equals(passwordSettingsType); }

	@ExcludeFromPrintableOptions public List<KeystoreFile> keystoreList = new ArrayList<KeystoreFile>();
	@ExcludeFromPrintableOptions public String keyStoreFilePath;
	@ExcludeFromPrintableOptions public String passwordFilePath;
	@ExcludeFromPrintableOptions public PasswordSettingsType passwordSettingsType;

	public ParallelProcessingSettingsSource parallelProcessingSettingsSource;
	public boolean promptAtExecution;
	public boolean requireFilesInExecutionProfile;
	@ExcludeFromPrintableOptions public int workflowLocalWorkersCount;
	@ExcludeFromPrintableOptions public int workflowLocalWorkersMemoryMb;
	@ExcludeFromPrintableOptions public String workflowLocalWorkersTempFolder;
	@ExcludeFromPrintableOptions public String workflowBrokerIp;
	@ExcludeFromPrintableOptions public int workflowBrokerPort;
	@ExcludeFromPrintableOptions public int workflowBrokerWorkersCount;

	public boolean getDisplayPasswordFilePath() { return PasswordSettingsType.PASSWORDS_FILE.equals(passwordSettingsType); }

	public boolean getDisplayWorkflowLocalWorkersCount() {return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);}
	public boolean getDisplayWorkflowLocalWorkersMemoryMb() { return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource); }
	public boolean getDisplayWorkflowLocalWorkersTempFolder() {return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);}
	/**
	 * The broker settings are shown only when the source is WORKFLOW and the broker worker count
	 * is positive. With the count at its default of 0, even the count field is hidden.
	 */
	public boolean getDisplayWorkflowBrokerIp() { return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && workflowBrokerWorkersCount > 0; }
	public boolean getDisplayWorkflowBrokerPort() { return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && workflowBrokerWorkersCount > 0; }
	public boolean getDisplayWorkflowBrokerWorkersCount() { return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && workflowBrokerWorkersCount > 0; }

	public ConfigurationOperation() {
		super();
		requiresCase = false;
		// Below line just for backward compatibility
		nuixSettingsType = null;
		useConfigurationProfile = false;
		useProcessingProfile = false;
		processingProfileName = "Default";
		profileFilePath = "";
		// Each new operation starts with one sample parameter. If normalize() finds legacy
		// placeholders, it discards this parameter along with the whole list.
		parameters.add(new StaticParameter("{sample_parameter_name}", "Sample Value 123", "Sample Parameter", "This is a sample parameter", ""));

		promptAtExecution = false;
		requireFilesInExecutionProfile = false;

		passwordFilePath = "";
		passwordSettingsType = PasswordSettingsType.NONE;
		keyStoreFilePath = "";

		// With PROFILE as the source, the zero-worker prerequisite below does not fire, even
		// though both worker counts default to 0.
		parallelProcessingSettingsSource = ParallelProcessingSettingsSource.PROFILE;
		workflowLocalWorkersCount = 0;
		workflowLocalWorkersMemoryMb = 768;
		workflowLocalWorkersTempFolder = "C:\\Temp";
		workflowBrokerIp = "";
		workflowBrokerPort = 0;
		workflowBrokerWorkersCount = 0;

		persistParameters = false;
	}

	@Override
	public String getName() {
		return iu.getString("ConfigurationOperation.Property.Name");
	}

	@Override
	public void normalize() {
		// If previous version of configuration operation used NUIX settings, convert that into corresponding profile setting
		if (nuixSettingsType == NuixSettingsType.FROM_FILE) {
			// FROM_FILE maps to true and NUIX_DEFAULT maps to false. Any other value, null
			// included, leaves useConfigurationProfile as it was.
			useConfigurationProfile = true;
		} else if (nuixSettingsType == NuixSettingsType.NUIX_DEFAULT) {
			useConfigurationProfile = false;
		}
		nuixSettingsType = null;

		// Unpack deprecated placeholders into parameters
		if (placeholders != null && placeholders.size() > 0) {
			// The parameter list is replaced, not appended to, so only the converted placeholders
			// remain.
			parameters = new ArrayList<StaticParameter>();
			for (Object[] placeholder : placeholders) {
				String placeholderName = (String)placeholder[0];
				String placeholderValue = (String)placeholder[1];
				parameters.add(new StaticParameter(placeholderName, placeholderValue));
			}
			placeholders = null;
		}

		// Friendly names are filled in before normalizeParameterNamesStrict runs, so a missing
		// friendly name comes from the raw, unnormalized name.
		for (Parameter parameter : parameters) {
			if (parameter.getFriendlyName() == null) {
				parameter.setFriendlyNameFromName();
			}
		}

		normalizeParameterNamesStrict();
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		for (Parameter p : parameters) {
			if (p.getRegex() != null) {
				if (!FormattingUtils.safeIsRegexValid(p.getRegex())) {
					prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.ParameterRegexInvalid", p.getFriendlyNameAndName(), p.getRegex()));
				}
			}
			// The built-in whitelist check runs only when the execution context provides built-in
			// parameters.
			if (executionContext.getExecutionBuiltInParameters() != null) {
				if (executionContext.getExecutionBuiltInParameters().isWhiteListed(p.getName())) {
					prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.CantBeUsedAsCustomParameter", p.getFriendlyNameAndName()));
				}
			}
		}

		// The version and profile checks run only for interactive or unattended runs. Other
		// activities skip them.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			if (passwordSettingsType != PasswordSettingsType.NONE) {
				Version requiredNuixVersion = new Version("7.2.0");
				// A negative comparison means the running version is older than the required one.
				// For example, 7.1 against 7.2.0 adds the message.
				int nuixVersionCompared = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				int requiredVersionSatisfied = nuixVersionCompared;
				if (requiredVersionSatisfied < 0) {
					prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.CannotUsePasswordSettings"));
				}
			}
			if (useProcessingProfile) {
				Version requiredNuixVersion = new Version("7.6.0");
				int nuixVersionCompared = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				int requiredVersionSatisfied = nuixVersionCompared;
				if (requiredVersionSatisfied < 0) {
					prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.CannotUseConfigurationProfile"));
				} else {
					// Accepted names come from the local processing profile store. For unattended
					// runs, the profiles carried by the workflow execution are added as well.
					Set<String> existingProcessingProfileNames = new HashSet<String>();
					existingProcessingProfileNames.addAll(executionContext.nuixUtilities.getProcessingProfileStore().getProfileNames());
					if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
						existingProcessingProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.PROCESSING));
					}
					if (!existingProcessingProfileNames.contains(processingProfileName)) {
						prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.ProcessingProfileDoesNotExist", processingProfileName));
					}
				}
			}
		}

		// The two counts are summed. For example, 0 local and 0 broker workers adds the message,
		// while 2 local and 0 broker workers passes.
		if (parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW && workflowLocalWorkersCount + workflowBrokerWorkersCount <= 0) {
			prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.WorkerCountCantBeZero"));
		}

		// Value checks are skipped when promptAtExecution is set. Only IllegalArgumentException is
		// caught, and it is turned into a message with its localized text.
		if (!promptAtExecution) {
			for (Parameter parameter : parameters) {
				try {
					parameter.checkIfValueIsValid();
				} catch (IllegalArgumentException e) {
					prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.InvalidParameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
				}
			}
		}

		return prerequisites;
	}

	// Normalizes parameter names and returns a list of string describing changes
	public List<String> normalizeParameterNames() {
		// A null list is replaced with an empty one so the loop below cannot fail.
		if (parameters == null) {
			parameters = new ArrayList<StaticParameter>();
		}

		List<String> changeLog = new ArrayList<String>();

		for (Parameter parameter : parameters) {
			String parameterName = parameter.getName();
			String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);

			// Use _user suffix if has a conflict with built-in parameter
			if (executionContext.checkIfBuiltInParameter(normalizedParameterName)) {
				normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName + "_user");
			}

			// Only actual changes mark the workflow as modified and add a tab-indented change-log
			// entry. Unlike the strict variant, this method never drops a parameter.
			if (!normalizedParameterName.equals(parameterName)) {
				modifiedSinceWorkflowSaved = true;
				LOGGER.info("Changed " + parameterName + " to " + normalizedParameterName);
				changeLog.add("\t" + iu.getFormattedString("ConfigurationOperation.ChangeLog.Changed", parameterName, normalizedParameterName));
				parameter.setName(normalizedParameterName);
			}
		}

		return changeLog;
	}

	/**
	 * Remove parameters whose name ended up being empty
	 */
	private void normalizeParameterNamesStrict() {
		ArrayList<StaticParameter> normalizedParameters = new ArrayList<StaticParameter>();

		if (parameters == null) {
			parameters = new ArrayList<StaticParameter>();
		}

		for (StaticParameter parameter : parameters) {
			String parameterName = parameter.getName();
			String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
			// Every parameter is renamed in place, including the ones that are then left out.
			parameter.setName(normalizedParameterName);

			// Only names longer than two characters are kept. A name that normalizes to two
			// characters or fewer is dropped.
			if (normalizedParameterName.length() > 2) {
				normalizedParameters.add(parameter);
			}
		}

		// The filtered list replaces the field, so any other code still holding the old list keeps
		// the dropped entries.
		parameters = normalizedParameters;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set is returned on each call, so this operation needs no features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}

	/**
	 * Throws IllegalArgumentException if parameter is not valid
	 * @param row
	 */
	public void checkIfParameterIsValid(int row) throws IllegalArgumentException {
		// An out-of-range row makes get throw before the null check. That check only handles a
		// null element stored in the list.
		Parameter parameter = parameters.get(row);

		if (parameter == null) {
			throw new IllegalArgumentException(iu.getString("ConfigurationOperation.Exception.InvalidParameter"));
		}

		parameter.checkIfValueIsValid();
	}

	public boolean isParamProtectedOrMasked(int row) {
		Parameter parameter = parameters.get(row);

		// A null element counts as neither protected nor masked.
		if (parameter == null) {
			return false;
		} else {
			return parameter.isProtected() || parameter.isMasked();
		}
	}

	/**
	 * The loop stops at the first invalid value. An empty list gives true.
	 */
	public boolean areParamValuesValid() {
		boolean allValid = true;
		for (Parameter parameter : parameters) {
			try {
				parameter.checkIfValueIsValid();
			} catch (IllegalArgumentException e) {
				allValid = false;
				break;
			}
		}
		return allValid;
	}
}
