/*
 * Holds the options of the duplicate-fields operation, with defaults set in the constructor. The
 * getDisplay methods report whether a dependent option applies, based on its parent flag.
 * getPrerequisites checks the option values and returns one message per problem, and an empty list
 * means the options are usable.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.EvaluationMethod;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflow.core.execution.options.generateduplicatefields.ResultsOutput;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;

public class GenerateDuplicateFieldsOperation extends Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateFieldsOperationImplementation.class);

	public String searchScope;
	public String updateItemsScope;
	public DeduplicateBy deduplicateBy;
	public DeduplicationMethod deduplicationMethod;
	public FieldsInclusiveness fieldsInclusiveness;
	public boolean fieldGuids;
	public boolean fieldDocIds;
	public boolean fieldLowestFamilyDocId;
	public boolean fieldCustodians;
	public boolean fieldItemNames;
	public boolean fieldItemDates;
	
	/**
	 * Each getDisplay method returns the parent flag that governs the option declared after it, so
	 * that option applies only when the parent is on.
	 */
	public boolean getDisplayOmitEvidenceNameFromPaths() {
		return fieldPaths;
	}
	public boolean omitEvidenceNameFromPaths;
	
	public boolean getDisplayFieldItemDatesFormat()	{
		return fieldItemDates;
	}	
	public String fieldItemDatesFormat;
	
	public boolean getDisplayFieldMetadataProfileName() {
		return fieldMetadataProfile; 
	}

	@ExcludeFromPrintableOptions
	public String fieldMetadataProfileName;

	public boolean fieldPaths;
	public boolean fieldTags;
	
	public boolean fieldSubTags;
	
	@ExcludeFromPrintableOptions
	public String fieldSubTagsPrefix;

	public boolean fieldParentGuids;
	public boolean fieldTopLevelParentGuids;
	public boolean fieldMetadataProfile;

	
	public String separator;
	public int maxFieldsLength;

	public boolean originalFieldGuid;
	public boolean originalFieldDocIds;
	public boolean resultsOutputCsv;
	public boolean resultsOutputCustomMetadata;
	public ResultsOutput resultsOutput;

	public String resultsCsvPath;
	public boolean appendToPreviousMetadata;

	public EvaluationMethod evaluationMethod;

	public GenerateDuplicateFieldsOperation() {
		searchScope = "flag:audited";
		deduplicateBy = DeduplicateBy.FAMILY;
		deduplicationMethod = DeduplicationMethod.MD5;
		fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;

		fieldPaths = false;
		omitEvidenceNameFromPaths = false;
		fieldTags = false;
		fieldSubTags = false;
		fieldParentGuids = false;
		fieldTopLevelParentGuids = false;
		fieldMetadataProfile = false;
		fieldMetadataProfileName = "";

		fieldSubTagsPrefix = "";
		
		// The default date pattern comes from a default-locale SimpleDateFormat, and
		// getPrerequisites checks it against Joda-Time syntax.
		fieldItemDatesFormat = new SimpleDateFormat().toLocalizedPattern();
		
		// The separator joins several values inside one field, and getPrerequisites requires
		// maxFieldsLength to be above zero.
		separator = "; ";
		maxFieldsLength = 10000;

		fieldGuids = false;
		fieldDocIds = false;
		fieldLowestFamilyDocId = false;
		fieldCustodians = true;
		fieldItemNames = false;
		fieldItemDates = false;

		originalFieldGuid = true;
		originalFieldDocIds = true;
		resultsOutputCsv = true;
		resultsOutputCustomMetadata = false;
		// resultsOutput stays null, and output is chosen by the resultsOutputCsv and
		// resultsOutputCustomMetadata flags that getPrerequisites checks.
		resultsOutput = null;
		// The braces mark parameters resolved at run time, and getPrerequisites only rejects a
		// blank path.
		resultsCsvPath = "{case_folder}/Export/Duplicate Fields {date_time}.csv";
		appendToPreviousMetadata = false;
		updateItemsScope = "has-production-set:1";

		evaluationMethod = EvaluationMethod.MEMORY_INTENSIVE;
	}

	@Override
	public String getName() {
		return iu.getString("GenerateDuplicateFieldsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		// At least one original field, GUID or DocIDs, must be chosen.
		if (!(originalFieldGuid || originalFieldDocIds)) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.AtLeastOneOriginalFieldMustBeSelected"));
		}
		
		if (fieldItemDates && fieldItemDatesFormat.trim().length() > 0) {
			// A pattern starting with "{" is taken as a parameter, so it is not validated as a
			// date pattern, and a blank pattern is skipped as well.
			if (!fieldItemDatesFormat.startsWith("{")) {
				try {
					DateTimeFormat.forPattern(fieldItemDatesFormat);
				} catch (IllegalArgumentException illegalArgumentException) {
					prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.InvalidDateFormatPattern"));
				}
			}
		}

		if (!(resultsOutputCsv || resultsOutputCustomMetadata)) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.NoOutputMethodSelected"));
		}
		
		if (resultsOutputCsv && resultsCsvPath.trim().length() == 0) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.OutputCSVMustBeSelected"));
		}
		
		if (maxFieldsLength <= 0) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.MaxFieldLengthMustBeGreaterThanZero"));
		}

		// Profile names are looked up only for actual runs. Unattended runs also accept metadata
		// profiles known to the workflow execution.
		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && fieldMetadataProfile) {
			try {
				Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
				if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
					metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}
				if (!metadataProfileNames.contains(this.fieldMetadataProfileName)) {
					prerequisites.add(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile",
							this.fieldMetadataProfileName));
				}
			} catch (Exception exception) {
				// A failed lookup becomes a prerequisite message instead of propagating.
				LOGGER.error("Cannot check prerequisites.", exception);
				prerequisites.add(exception.getLocalizedMessage());
			}
		}

		return prerequisites;
	}
}
