package com.selmevik.workflow.core.utils.relativity;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.mapping.Field;
import com.selmevik.workflow.core.utils.relativity.mapping.Mapping;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides utility methods useful for Relativity tasks
 *
 */
public class RelativityUtils {
	/**
	 * getInstance lazily creates one shared instance. The constructor is public, however, so
	 * separate instances can still be built.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityUtils.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * This holds the script states treated as terminal. It is filled once in the constructor.
	 */
	private Set<String> completedScriptStates = new HashSet<>();
	private static RelativityUtils instance;

	/**
	 * Return the singleton instance of RelativityUtils
	 *
	 * @return the singleton instance of RelativityUtils
	 */
	public static RelativityUtils getInstance() {
		if (instance == null) {
			instance = new RelativityUtils();
		}

		return instance;
	}

	/**
	 * Returns a Map of Fields from the given input path, keyed by workspace column.
	 *
	 * @param mappingPath a non-null path to a mapping json file
	 * @return a non-null map of Fields from the mappingPath
	 */
	public Map<String, Field> parseFieldMappingFile(Path mappingPath) throws IOException {
		LOGGER.info("Parsing mapping " + mappingPath.toString());
		String fileContent = FileUtils.readFileWithAutodetectEncoding(mappingPath.toFile());
		Mapping mapping = SerializationUtils.fromJson(fileContent, Mapping.class);
		Map<String, Field> fields = new HashMap<>();
		// Entries are keyed by workspace column. If two fields share a column, the later one in
		// the file replaces the earlier one.
		for (Field field : mapping.getFieldList()) {
			fields.put(field.getWorkspaceColumn(), field);
		}

		return fields;
	}

	/**
	 * "AgentHasNotCheckedIn" is counted as terminal alongside the failure states. Polling on
	 * hasScriptCompleted therefore stops in that case too.
	 */
	public RelativityUtils() {
		completedScriptStates.add("Completed");
		completedScriptStates.add("CompletedWithErrors");
		completedScriptStates.add("FailedToComplete");
		completedScriptStates.add("AgentHasNotCheckedIn");

	}

	/**
	 * Checks whether the provided script state string is terminal (i.e. the script
	 * has finished, possibly with errors)
	 *
	 * @param scriptState Relativity's current state for the script
	 * @return whether the script is in a terminal state
	 */
	public boolean hasScriptCompleted(String scriptState) {
		// This is an exact, case-sensitive match, and a null state returns false.
		return completedScriptStates.contains(scriptState);
	}

	/**
	 * Filter candidate objects using field type, filter type, and filter value
	 * Returns single object - null if there is a filter mismatch
	 *
	 * @param identifier       identifier used to match objects
	 * @param identifierType   how the filter value should be interpreted
	 * @param eligibleObjects  all eligible objects from which a subset is selected
	 * @param type             field type, used in error messages
	 * @return the single matching object that meets the filter, or null if
	 * none is found; an exception is thrown if multiple matches are found
	 */
	public EligibleObject filterEligibleObject(String identifier, RelativityIdentifierType identifierType,
			List<EligibleObject> eligibleObjects, RelativityFieldType type) throws IOException {

		// This list is shared by the NAME and NAME_REGEX branches. It collects every match so that
		// duplicates can be reported.
		List<EligibleObject> matches = new ArrayList<>();
		switch (identifierType) {
		// Names are compared exactly and case-sensitively. More than one match throws, and no
		// match returns null.
		case NAME:
			for (EligibleObject eligibleObject : eligibleObjects) {
				if (eligibleObject.getName().equals(identifier)) {
					matches.add(eligibleObject);
				}
			}
			if (matches.size() > 1) {
				throw new IOException(
						iu.getFormattedString("Relativity.Exception.MultipleNamesMatches", matches.size(), type.toString(), identifier));
			} else if (matches.size() == 1) {
				return matches.get(0);
			} else {
				return null;
			}
			// ID and ARTIFACT_ID are both matched numerically. The identifier is parsed inside the
			// loop, so an empty list returns null even for a non-numeric identifier. The first
			// object with the ID is returned, and duplicates are not detected.
			case ID:
			case ARTIFACT_ID:
				for (EligibleObject eligibleObject : eligibleObjects) {
					Long artifactId = 0L;
					try {
						artifactId = Long.parseLong(identifier);
					} catch (NumberFormatException e) {
						throw new IOException(iu.getFormattedString("Relativity.Exception.IncorrectArtifactId", type.toString()));
					}
					if (artifactId == eligibleObject.getArtifactId()) {
						return eligibleObject;
					}
				}
				return null;
			// String.matches requires the whole name to match the pattern. For example, "Case.*"
			// matches "Case 12", but "Case" alone does not.
			case NAME_REGEX:
				for (EligibleObject eligibleObject : eligibleObjects) {
					if (eligibleObject.getName().matches(identifier)) {
						matches.add(eligibleObject);
					}
				}
				if (matches.size() > 1) {
					throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleRegexMatches", matches.size(), type.toString(),
							identifier));
				} else if (matches.size() == 1) {
					return matches.get(0);
				} else {
					return null;
				}
			// Like matching cannot be done on a local list, so it is rejected.
			case NAME_LIKE:
				throw new IOException(iu.getFormattedString("Relativity.Exception.FieldDoesNotSupportLikeMatch", type.toString()));
			default:
				return null;
		}
	}

	/**
	 * Filter candidate objects using field type, filter type, and filter value
	 * Returns single object - null if there is a filter mismatch
	 *
	 * @param nameFilter             describes how to treat the nameFilterValue
	 * @param nameFilterValue        filter value used to match objects
	 * @param fullSetOfEligibleItems all eligible objects from which a subset is
	 *                               selected
	 * @param type                   field type, used in error messages
	 * @return the single matching object, or null if none is found; an exception is thrown if multiple matches are found
	 */
	public EligibleObject filterAllEligibleObject(String nameFilterValue, RelativityIdentifierType nameFilter,
												  List<EligibleObject> fullSetOfEligibleItems,
												  RelativityFieldType type) throws IOException  {
		// Except for ID, nameFilterValue is never compared against the objects; it only appears in error
		// messages. The list must therefore already contain only the matching objects, and this
		// method only enforces that there is at most one.
		switch (nameFilter) {
			case NAME:
				if (fullSetOfEligibleItems.size() > 1) {
					throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleNamesMatches", fullSetOfEligibleItems.size(),
							LocalizableEnumUtils.getLocalizedString(type), nameFilterValue));
				} else if (fullSetOfEligibleItems.size() == 1) {
					return fullSetOfEligibleItems.get(0);
				} else {
					return null;
				}

			// The query is not filtered by ID, so ID is matched numerically as in filterEligibleObject.
			case ID:
				return filterEligibleObject(nameFilterValue, nameFilter, fullSetOfEligibleItems, type);

			// Several objects sharing one artifact ID is not expected, and the message for it is
			// not localized.
			case ARTIFACT_ID:
				if (fullSetOfEligibleItems.size() > 1) {
					throw new IOException("Unexpected " + fullSetOfEligibleItems.size() + " objects returned with the same Artifact ID");
				} else if (fullSetOfEligibleItems.size() == 1) {
					return fullSetOfEligibleItems.get(0);
				} else {
					return null;
				}

			case NAME_REGEX:
				// RegEx matching is not supported here
				throw new IOException(iu.getFormattedString("Relativity.Exception.FieldDoesNotSupportRegexMatch",
						type.toString()));

			// Like matching is accepted here, unlike in filterEligibleObject, because the list is
			// already filtered.
			case NAME_LIKE:
				if (fullSetOfEligibleItems.size() > 1) {
					throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleLikeMatches", fullSetOfEligibleItems.size(),
							LocalizableEnumUtils.getLocalizedString(type), nameFilterValue));
				} else if (fullSetOfEligibleItems.size() == 1) {
					return fullSetOfEligibleItems.get(0);
				} else {
					return null;
				}

			// Any other identifier type returns null.
			default:
				return null;
		}
	}
}
