package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddEvidenceOperation extends Operation implements DatasetOperation, RemoteWorkerBasedOperation {

	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceOperation.class);

	/**
	 * Whether this is a predefined operation
	 */
	@ExcludeFromPrintableOptions
	public boolean predefined = true;

	/**
	 * The time zone id to use for processing
	 */
	public String timeZoneId;

	/**
	 * The name of the evidence to add 
	 */
	public String evidenceName = "Evidence 1"; // $NON-NLS-1$

	/**
	 * The data path of the evidence
	 */
	public String source = ""; //$NON-NLS-1$

	/**
	 * The custom metadata list wrapper for serialization
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> customMetadata;

	/**
	 * The optional evidence name prefix to use (OPTIONAL)
	 */
	public String evidenceNamePrefix;

	/**
	 * Whether we should omit the evidence container name
	 */
	@ExcludeFromPrintableOptions
	public boolean omitEvidenceFolderName;

	/**
	 * The source path scope
	 */
	public SourceScope sourceScope;

	/**
	 * The encoding name of the source (See {@link Charset#defaultCharset()}) from the jvm runtime.
	 * Default is the system default encoding.
	 */
	public String sourceEncoding;

	/**
	 * The encoding name of the zip file items (See {@link Charset#defaultCharset()}). Default is the
	 * system default encoding.
	 */
	public String zipEncoding;

	/**
	 * Encodings come from the JVM default charset, and the time zone from the shared Options. Both
	 * are captured once, when the object is constructed.
	 */
	public AddEvidenceOperation() {
		this.sourceScope = SourceScope.PATH_ITEM;
		this.sourceEncoding = Charset.defaultCharset().name();
		this.zipEncoding = Charset.defaultCharset().name();
		// We default to the timezone ID from the options
		this.timeZoneId = Options.getInstance().getTimeZoneId();
		customMetadata = new ArrayList<>();
	}

	@Override
	public String getName() {
		return iu.getString("AddEvidenceOperation.Property.Name");
	}

	@Override
	public void normalize() {
		// Map legacy encoding constant names to charset names
		Map<String, String> sourceEncodingMapping = new HashMap<>();
		sourceEncodingMapping.put("ADOBE_STANDARD_ENCODING", "Adobe-Standard-Encoding");
		sourceEncodingMapping.put("WINDOWS_1252", "windows-1252");
		sourceEncodingMapping.put("CP_850", "IBM850");
		sourceEncodingMapping.put("UTF_8", "UTF-8");
		// Only the four listed constants are rewritten. Unmapped values, including valid charset
		// names and null, pass through unchanged.
		String normalizedEncoding = sourceEncodingMapping.get(sourceEncoding);
		if (normalizedEncoding != null) {
			sourceEncoding = normalizedEncoding;
		}

		// During the operation, we need to make sure that we use the timezone set at this level
		if (predefined) {
			// This writes the shared Options instance, so later readers of Options see this
			// operation's time zone, not the one they had before.
			Options.getInstance().setTimeZoneId(timeZoneId);
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		if (predefined) {
			// Only these path-based scopes need a non-blank source. Network scopes are checked
			// separately below.
			if (source.trim().length() == 0
					&& (sourceScope == SourceScope.PATH_ITEM || sourceScope == SourceScope.PATH_CONTENTS
							|| sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE
							|| sourceScope == SourceScope.EVIDENCE_LISTING
							|| sourceScope == SourceScope.DATASET)) {
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.SourcePathRequired"));
			}
			// These three scopes are exempt from needing a single evidenceName.
			if (evidenceName.trim().length() == 0 && sourceScope != SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE && sourceScope != SourceScope.EVIDENCE_LISTING && sourceScope != SourceScope.DATASET) {
				prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.EvidenceNameRequired"));
			}
		}
		// Unattended runs require predefined settings, whatever the outcome of the checks above.
		if ((activity == PrerequisitesActivity.RUN_UNATTENDED
				|| activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && !predefined) {
			prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.PredefinedRequired"));
		}

		// MICROSOFT_GRAPH needs 9.0.0, and every other network scope needs 8.0.0. Because of the
		// else-if, Graph below 9.0.0 reports only the 9.0.0 requirement.
		if (networkScopes.contains(sourceScope)) {
			if (sourceScope == SourceScope.MICROSOFT_GRAPH &&
					!executionContext.versionGreaterOrEqualTo("9.0.0")) {
				prerequisites.add(iu.getFormattedString(
						"AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion",
						new Object[] { sourceScope, "9.0.0" }));
			} else if (!executionContext.versionGreaterOrEqualTo("8.0.0")) {
				prerequisites.add(iu.getFormattedString(
						"AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion",
						new Object[] { sourceScope, "8.0.0" }));
			}
		}
		return prerequisites;
	}

	/**
	 * Marked transient so this set is not serialized with the operation's options.
	 */
	private final transient Set<SourceScope> networkScopes = new HashSet<>(Arrays.asList(SourceScope.S3,
			SourceScope.MICROSOFT_GRAPH,
			SourceScope.SHAREPOINT,
			SourceScope.EXCHANGE,
			SourceScope.ENTERPRISE_VAULT,
			SourceScope.DOCUMENTUM,
			SourceScope.SQL_SERVER,
			SourceScope.ORACLE,
			SourceScope.DROPBOX,
			SourceScope.SSH,
			SourceScope.HISTORICAL_TWITTER));

	@Override
	public OperationType getOperationType() {
		return OperationType.LOAD;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();
		// Predefined runs need only NUIX. Otherwise NUIX_WORKSTATION is required.
		if (predefined) {
			features.add(Feature.NUIX);
		} else {
			features.add(Feature.NUIX_WORKSTATION);
		}
		return features;
	}

	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {

	}

	@Override
	public String getProcessingJobGuid() {
		return null;
	}
}
