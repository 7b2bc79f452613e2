/*
 * Holds the settings for a processing report: where the report is written, a scope, a list of
 * processing stages and a list of report views. The constructor fills in default stages and views,
 * then calls validateNamesUnique so that view names are distinct and at most 31 characters long.
 * Stage rows are Object arrays of name, query, SizeMethod and a Boolean flag, and view rows pair a
 * name with a ReportView. normalize upgrades stored data to the current layout by padding stage
 * rows to four entries and splitting combined vertical field types into a primary and a secondary
 * field. getPrerequisites checks only that a report location is set.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.report.ExcludeDates;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessingReportOperation extends Operation
{
	// Editable members
	
	public static final String SORT_ORDER = "Sort order";
	public static final String METADATA_PROFILE = "Profile";
	/**
	 * Marked transient, so Java serialization skips it; the constructor copies it into
	 * reportLocation, and the brace-delimited placeholders are left unresolved here.
	 */
	protected final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
	
	public String reportLocation;
	public String scope;
	/**
	 * Each row holds the display name, a query string, a SizeMethod and a Boolean; normalize pads
	 * rows that have only three entries.
	 */
	public List<Object[]> processingStages;
	/**
	 * Each row holds the view name at index 0 and a ReportView at index 1; validateNamesUnique may
	 * rewrite index 0 in place.
	 */
	public List<Object[]> reportViews;
	public List<Object[]> additionalCasesLocations = new ArrayList<>();
	public String customReportTemplatePath;
	
	public ProcessingReportOperation()
	{
		reportLocation = defaultReportLocation;
		
		scope = "";
		
		processingStages = new ArrayList<Object[]>();
		// All six default stages set the fourth entry to false, which matches the value normalize
		// gives to three-entry rows.
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.SourceData"),"flag:physical_file", SizeMethod.FILE_SISE, Boolean.valueOf(false)});
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Extracted"),"flag:( NOT physical_file OR audited )", SizeMethod.AUDITED_SIZE, Boolean.valueOf(false)});
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Material"),"flag:audited", SizeMethod.AUDITED_SIZE, Boolean.valueOf(false)});
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostExclusions"),"flag:audited has-exclusion:0", SizeMethod.AUDITED_SIZE, Boolean.valueOf(false)});
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.PostDeduplication"),"is-item-original:1", SizeMethod.AUDITED_SIZE, Boolean.valueOf(false)});
		processingStages.add(new Object[]{iu.getString("ProcessingReportOperation.ProcessingStage.Export"),"has-production-set:1", SizeMethod.AUDITED_ATTACHMENTS_2X, Boolean.valueOf(false)});
		
		reportViews = new ArrayList<Object[]>();
		// Here the first ReportView argument is null, while most later views pass the name of the
		// Material or Export stage.
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ProcessingOverview"), new ReportView(null, ReportViewFieldType.EVIDENCE_CONTAINER, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART.toString())});
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		// These properties bound the year views from 2000 up to the current calendar year; the
		// same map instance is passed to both year views below.
		Map<String,String> yearProperties =new HashMap<>();
		yearProperties.put("Start", "2000");
		yearProperties.put("End", String.valueOf(year));
		yearProperties.put("Exclude", ExcludeDates.EDGE_DATES_WITH_NO_VALUES.toString());
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByCustodian"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByCustodian"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.CATEGORY, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT_AND_SIZE, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_SIZE_CHART_PIE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByYear"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByYear"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.CUSTODIAN, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.TOP_LEVEL_YEAR, yearProperties, ReportViewSummarizeBy.COUNT, false, TemplateWorksheetName.TEMPLATE_2D_COUNT_CHART.toString())});
		// Views whose horizontal field type is NONE pass null instead of a property map.
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByType"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByType"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialItemsByExtension"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportItemsByExtension"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.KIND_AND_FILE_EXTENSION, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.MaterialImagesByDimensions"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExportImagesByDimensions"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Export"), ReportViewFieldType.IMAGE_HEIGHT, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.IMAGE_WIDTH, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.IrregularItems"), new ReportView(null, ReportViewFieldType.IRREGULAR_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.PROCESSING_STAGE, new HashMap<String, String>(), ReportViewSummarizeBy.COUNT, true, TemplateWorksheetName.TEMPLATE_2D_COUNT.toString())});
		reportViews.add(new Object[]{iu.getString("ProcessingReportOperation.Report.ExclusionByType"), new ReportView(iu.getString("ProcessingReportOperation.ProcessingStage.Material"), ReportViewFieldType.EXCLUSION_AND_TYPE, new HashMap<String, String>(), ReportViewFieldType.NONE, new HashMap<String, String>(), ReportViewFieldType.NONE, null, ReportViewSummarizeBy.COUNT_AND_SIZE, true, TemplateWorksheetName.TEMPLATE_SINGLE_COUNT_SIZE.toString())});
		// Run on the defaults too, because the view names come from resource strings and are not
		// known to be unique or short enough.
		validateNamesUnique(reportViews, "Custom view");

		customReportTemplatePath = "";
		
		modifiesNuixCase=false;
	}
	
	/**
	 * Walks the rows in order and makes each name at index 0 distinct and at most 31 characters,
	 * writing the result back into the row; it returns false if any name was changed. Example:
	 * names "Summary", "Summary", "Summary" become "Summary", "Summary 2", "Summary 3". A null row
	 * or a null name throws NullPointerException.
	 */
	public boolean validateNamesUnique(List<Object[]> list, String defaultValue)
	{
		boolean originalDataValid = true;
		Set<String> usedProcessingStagesNames = new HashSet<>();
		for(Object[] objects : list)
		{
			String name = objects[0].toString();
			
			// An empty or blank name takes defaultValue and the data counts as changed. If
			// defaultValue is also empty, the loop below yields " 2".
			if (name.trim().length() == 0)
			{
				name = defaultValue;
				originalDataValid = false;
				objects[0] = name;
			}
			
			int maxNameLength = 31;
			// Truncation happens before the trim, so a name whose 31st character is a space ends
			// up shorter than 31.
			String correctedName = name.substring(0, Math.min(name.length(), maxNameLength)).trim();
			if (usedProcessingStagesNames.contains(correctedName) || name.length() == 0)
			{
				int counter = 2;
				do
				{
					// The prefix leaves room for a space and the counter: with counter 2 it keeps
					// 29 characters, so a 40-character duplicate becomes 29 characters plus " 2",
					// 31 in total; from counter 10 it keeps 28.
					correctedName = name.substring(0, Math.min(name.length(), maxNameLength - String.valueOf(counter).length() - 1)) + " " + counter;
					++counter;
				} while (usedProcessingStagesNames.contains(correctedName));
			}
			usedProcessingStagesNames.add(correctedName);
			// The comparison is against the name after any default substitution, so trimming alone
			// counts as a change: "Stage " becomes "Stage" and the method returns false.
			if (!correctedName.equals(name))
			{
				originalDataValid = false;
				objects[0] = correctedName;
			}
		}
		return originalDataValid;
	}

	@Override
	public String getName() {
		return iu.getString("ProcessingReportOperation.Property.Name");
	}
	
	/**
	 * Rebuilds the stage list with fresh four-entry arrays, copying the first three entries and
	 * giving rows with exactly three entries a false flag. Rows with more than four entries keep
	 * only the first four, and rows with fewer than three make System.arraycopy throw. Report
	 * views are updated in place.
	 */
	@Override
	public void normalize()
	{
		List<Object[]> normalizedProcessingStages = new ArrayList<Object[]>();
		for(Object[] processingStage : processingStages)
		{
			Object[] normalized = new Object[4];
			System.arraycopy(processingStage, 0, normalized, 0, 3);
			if (processingStage.length == 3)
			{
				normalized[3] = false;
			}
			else
			{
				normalized[3] = processingStage[3];
			}
			normalizedProcessingStages.add(normalized);
		}
		processingStages = normalizedProcessingStages;
		
		// normalise report views to the latest data structure
		for(Object[] reportViewDetails: reportViews)
		{
			// Assumes index 1 of every row holds a ReportView; any other value throws
			// ClassCastException.
			ReportView reportView = (ReportView)reportViewDetails[1];
			
			// Data that has no secondary vertical field gets NONE with empty property maps, so
			// later code can read these fields without null checks.
			if (reportView.verticalFieldType2 == null)
			{
				reportView.verticalFieldType2 = ReportViewFieldType.NONE;
				reportView.verticalFieldProperties2 = new HashMap<String, String>();
				reportView.verticalFieldDateProperties2 = new HashMap<>();
			}
			
			// Each check below tests the value left by the earlier ones; none of the replacement
			// types matches a later condition, so each view is rewritten at most once. The split
			// sets verticalFieldType2 and overwrites any value it already had.
			if (reportView.verticalFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER)
			{
				reportView.verticalFieldType = ReportViewFieldType.CASE_NAME;
				reportView.verticalFieldType2 = ReportViewFieldType.EVIDENCE_CONTAINER;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN)
			{
				reportView.verticalFieldType = ReportViewFieldType.EVIDENCE_CONTAINER;
				reportView.verticalFieldType2 = ReportViewFieldType.CUSTODIAN;
			}
			
			// Only a rename: the secondary field is left as it was.
			if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)
			{
				reportView.verticalFieldType = ReportViewFieldType.TOP_LEVEL_YEAR_MONTH;
			}
			
			// The constructor's own default views use KIND_AND_TYPE, KIND_AND_FILE_EXTENSION,
			// IRREGULAR_AND_TYPE and EXCLUSION_AND_TYPE, so normalize rewrites those defaults as
			// well.
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE)
			{
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_FILE_EXTENSION)
			{
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.FILE_EXTENSION;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.KIND_AND_TYPE_FILE_EXTENSION)
			{
				reportView.verticalFieldType = ReportViewFieldType.KIND;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE)
			{
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE_FILE_EXTENSION)
			{
				reportView.verticalFieldType = ReportViewFieldType.IRREGULAR;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES)
			{
				reportView.verticalFieldType = ReportViewFieldType.ITEMSET;
				reportView.verticalFieldType2 = ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE)
			{
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE;
			}
			
			if (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE_FILE_EXTENSION)
			{
				reportView.verticalFieldType = ReportViewFieldType.EXCLUSION;
				reportView.verticalFieldType2 = ReportViewFieldType.TYPE_FILE_EXTENSION;
			}
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		// The activity is not checked, so this rule applies to every kind of check; a null
		// reportLocation throws NullPointerException.
		if (reportLocation.trim().length() == 0)
			prerequisites.add(iu.getString("ProcessingReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		
		return prerequisites;
	}
}
