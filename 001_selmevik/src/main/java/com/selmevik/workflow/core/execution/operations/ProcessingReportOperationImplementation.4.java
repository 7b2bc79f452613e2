package com.selmevik.workflow.core.execution.operations;

import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.BuiltInDocumentPropertyCollection;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.ConditionalFormattingCollection;
import com.aspose.cells.FindOptions;
import com.aspose.cells.FormatConditionCollection;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.report.ReportMeasure;
import com.selmevik.workflow.core.execution.options.report.ReportStats;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.persistance.ProcessingReportLinePersistence;
import com.selmevik.workflow.core.persistance.ProcessingReportPersistence;
import com.selmevik.workflow.core.persistance.ProcessingReportViewPersistence;
import com.selmevik.workflow.core.utils.general.AsposeUtils;
import com.selmevik.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.selmevik.workflow.core.utils.nuix.MetadataItemUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Writes the processing report workbook. It copies a template sheet per view, fills it from the
 * gathered stats or a metadata search, saves it as XLSX or PDF and stores a JSON copy of the
 * figures.
 */
public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);
	
	/**
	 * Raised once per report view, after all of that view's sheets are written.
	 */
	private transient AtomicLong stageProcessedItems;
	
	/**
	 * Checked before each sheet pass and each inventory row. A row reached after a stop is filled
	 * with "[...]" and ends the sheet.
	 */
	private transient boolean stopRequested = false;

	/**
	 * Keyed by view name. Views without a horizontal field hold SingleDimensionReportStats; grid
	 * views hold TwoDimensionReportStats.
	 */
	private transient Map<String, ReportStats> reportsStats;
	
	private transient String caseNames;
	private transient String caseFolders;
	
	/**
	 * The inventory loop resets this to 0 for each sheet and raises it row by row.
	 */
	private transient double reportViewProgress;
	
	/**
	 * Item dates are converted into this zone before use.
	 */
	private transient DateTimeZone caseDateTimeZone;

	private transient ProcessingReportPersistence reportPersistence;
	
	/**
	 * This set is replaced for every metadata view and passed to each field evaluation.
	 */
	private transient Set<String> rubyFieldNames;

	/**
	 * Returns the first tag level below tagName, plus "[root]" when the item carries tagName
	 * itself. Tags {"A", "A|B|C", "A|D", "AB"} with tagName "A" give {"[root]", "B", "D"}. A
	 * suffix that begins with the delimiter is kept whole.
	 */
	private Set<String> getSubTags(final Item item, final String tagName) {
		final Set<String> subTags = new HashSet<>();
		
		final Set<String> tags = item.getTags();
		
		if (tags.contains(tagName)) {
			subTags.add("[root]");
		}
		final String tagPrefix = tagName + "|";
		
		for (final String tag : tags) {
			if (tag.startsWith(tagPrefix)) {
				final String tagSuffix = tag.substring(tagPrefix.length());
				
				final int indexOfDelimiter = tagSuffix.indexOf('|');
				String subTag;
				if (indexOfDelimiter <= 0) {
					subTag = tagSuffix;
				} else {
					subTag = tagSuffix.substring(0, indexOfDelimiter);
				}
				subTags.add(subTag);
			}
		}
		
		return subTags;
	}
	
	/**
	 * Returns the top-level item date in the case time zone, or null when the item has none. Any
	 * Throwable also yields null and is logged only at debug level.
	 */
	private DateTime getTopLevelDateTime(final Item item) {
		try {
			final DateTime date = item.getTopLevelItemDate();
			if (date == null) {
				return date;
			} else {
				return new DateTime(date, caseDateTimeZone);
			}
		} catch (final Throwable e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get date for item " + item.getGuid());
			}
			return null;
		}
	}
	
	/**
	 * Returns the item date in the case time zone, or null when absent. Any Throwable also yields
	 * null and is logged only at debug level.
	 */
	private DateTime getItemDateTime(final Item item) {
		try {
			final DateTime date = item.getDate();
			if (date == null) {
				return date;
			} else {
				return new DateTime(date, caseDateTimeZone);
			}
		} catch (final Throwable e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get date for item " + item.getGuid());
			}
			return null;
		}
	}

	/**
	 * Builds and saves the report in this order: load the template, substitute placeholders, write
	 * each view, remove template sheets, save, write the JSON copy, and publish the output paths.
	 */
	private void writeReport() throws Exception {
		boolean cellMaxSizeExceeded = false;

		AsposeUtils.applyAsposeLicense();
		final LoadOptions loadOptions = new LoadOptions(6);
		
		File templateFile = null;
		// An empty path means no custom template. A path that does not exist only adds a warning,
		// and the default template is used instead.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (templateFile.exists() == false) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
			}
		}
		
		// Without a usable custom template, the bundled one is copied over the file at
		// getReportTemplate(), replacing any earlier copy, and the workbook is loaded from there.
		if (templateFile == null || templateFile.exists() == false) {
			/**
			 * We need to create the file as a template file
			 */
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
					
			final File templateFolder = templateFile.getParentFile();
			if (templateFolder.exists() == false) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
			
			InputStream templateStream;
			
			try {
				final String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
				// The resource name combines language and country, for example
				// "/reports/template_fr_CA.xlsx". A missing resource gives null, which the check
				// below turns into the en_US template.
				templateStream = this.getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
			} catch (Exception e) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			if (templateStream == null) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			final OutputStream outputStream = Files.newOutputStream(templateFile.toPath());

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = templateStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			templateStream.close();
			outputStream.flush();
			outputStream.close();
		}
		
		@SuppressWarnings("resource")
		final Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

		// These are added so template cells can use {case_name} and {case_folder}. They are
		// removed again once the sheets are built.
		executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_name}", caseNames));
		executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_folder}", caseFolders));

		// Placeholders are replaced on every sheet, template sheets included, before any view
		// sheet is copied, so each copy inherits the substituted values.
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			final Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			// Each parameter name is searched repeatedly, starting after the previous match, until
			// none is left. The whole cell text is evaluated, so a cell holding several parameters
			// is completed at its first match. A parameter that fails is only logged, and the rest
			// still run.
			for (final String placeholder : executionContext.getParameterNames()) {
				try {
					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					while (true) {
						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);

						if (matchingCell == null) {
							break;
						}

						final String unpackedPlaceholder = executionContext.evalParameters(matchingCell.getStringValue(), this);

						// These placeholders replace the whole cell with a date or time value
						// rather than text, discarding any other text in the cell.
						if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}
				} catch (final Exception e) {
					LOGGER.info("Cannot evaluate parameter " + placeholder, e);
				}
			}
		}
		
		// The JSON record is filled while the sheets are built, and the report time is stored as
		// UTC milliseconds.
		reportPersistence = new ProcessingReportPersistence();
		reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
		reportPersistence.setCaseName(executionContext.nuixCase.getName());
		reportPersistence.setGlobalFilter(scope);
		reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
		reportPersistence.setViews(new HashMap<String, ProcessingReportViewPersistence>());
		
		final Set<String> cellSizeWarnings = new HashSet<>();

		/**
		 * Process report views
		 */
		for (final Object[] reportViewDetails : reportViews) {

			int sheetCopy = 0;
			int itemsOffset = 0;

			boolean moreItemsOffset = true;
			List<Item> sortedItems = null;

			while (moreItemsOffset && stopRequested == false) {

				moreItemsOffset = false;

				sheetCopy++;

				// Each reportViews entry holds the view name at index 0 and its ReportView at
				// index 1.
				final String reportViewName = reportViewDetails[0].toString();
				final ReportView reportView = (ReportView) reportViewDetails[1];
				final ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
				viewPersistence.setLines(new ArrayList<ProcessingReportLinePersistence>());
				// Each pass stores a fresh entry under the view name, replacing any entry from an
				// earlier pass.
				reportPersistence.getViews().put(reportViewName, viewPersistence);

				LOGGER.info("Writing view " + reportViewName);

				// A view without a stage applies to all items. Otherwise its stage must match a
				// configured stage by raw or evaluated name.
				boolean processingStageNameValid = false;
				if (reportView.processingStage == null) {
					processingStageNameValid = true;
				} else {
					// Each processingStages entry holds the stage name at index 0, its query at
					// index 1 and its SizeMethod at index 2.
					for (final Object[] processingStageDetails : processingStages) {
						final String processingStageName = processingStageDetails[0].toString();

						final String evaluatedProcessingStageName = executionContext.evalParameters(processingStageName, this);
						if (processingStageName.equals(reportView.processingStage) || evaluatedProcessingStageName.equals(reportView.processingStage)) {
							processingStageNameValid = true;
						}
					}
				}

				if (processingStageNameValid == false) {
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ProcessingStage", reportView.processingStage, reportViewName));
					// moreItemsOffset is already false here, so this continue leaves the while
					// loop and the view is skipped. The same holds for every other continue inside
					// the loop.
					continue;
				}

				// Views without a horizontal field use the single-dimension layouts; all others
				// use the grid layout in the else branch.
				if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
					/**
					 * Inventory report
					 */
					int templateWorksheetIndex;

					final String templateWorksheetName = reportView.templateWorksheetName;
					try {
						// The view sheet is a copy of its template sheet, and the templates
						// themselves are removed before saving. If the workbook has no sheet with
						// that name, the view is skipped with a warning.
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString(
								"ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					final Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					// The "__START__" cell anchors the table, and every row and column below is an
					// offset from it. Without the marker, the anchor is row 0, column 0. The
					// marker is cleared so it does not show in the report.
					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();

						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					
					// The second and later sheets of the same view get " 2", " 3" and so on
					// appended to the name.
					String sheetName = reportViewName;
					if (sheetCopy > 1) {
						sheetName += " " + sheetCopy;
					}

					/**
					 * Setting the sheet name may fail for names Aspose rejects
					 */
					try {
						worksheet.setName(sheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, e.getMessage()));
					}
					
					// Heights are recorded before any rows are inserted, so the charts can be set
					// back to them afterwards.
					final List<Integer> chartHeights = new ArrayList<>();
					final ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						final Chart chart = worksheetCharts.get(i);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						
						chartHeights.add(chart.getChartObject().getHeight());
					}

					if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
						// For metadata, we insert rows as needed
						String processingStageQuery = "";

						// The query comes from the stage whose raw name equals the view's stage.
						// Without a match it stays empty.
						for (final Object[] processingStageDetails : processingStages) {
							final String processingStageName = processingStageDetails[0].toString();

							if (processingStageName.equals(reportView.processingStage)) {
								processingStageQuery = processingStageDetails[1].toString();
							}
						}
						
						try {
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
						} catch (final ParameterException e) {
							LOGGER.error("Error evaluating processing stage query", e);
							// A stage query that cannot be evaluated marks the operation as failed
							// and returns without saving anything.
							exception = e;
							executionState = ExecutionState.ERROR;
							addWarning(iu.getFormattedString(
									"ProcessingReportOperation.Warning.CannotEvaluateProcessingStageQuery", processingStageQuery));
							return;
						}
						LOGGER.info("Processing stage query: " + processingStageQuery);

						// Get metadata profile
						final String metadataProfileName = reportView.verticalFieldProperties.get("Profile");
						MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities,
								metadataProfileName);

						if (metadataProfile == null) {
							addWarning(iu.getFormattedString(
									"ProcessingReportOperation.Warning.CannotFindMetadataProfile",
									metadataProfileName));
							continue;
						}

						// This set is rebuilt for each metadata view and passed to every
						// evaluation. The names are also listed together in one warning.
						rubyFieldNames = new TreeSet<>();
						for (MetadataItem metadataItem: metadataProfile.getMetadata()) {
							if (MetadataItemUtils.isRubyScript(metadataItem)) {
								rubyFieldNames.add(metadataItem.getName());
								LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
							}
						}
						
						if (rubyFieldNames.size() > 0) {
							addWarning(iu.getFormattedString(
									"MetadataExportOperation.Warning.RubyFields",
									String.join(", ", rubyFieldNames)));
						}
						
						int rowId = 0;
						int columnId = 0;
						int columnsCount = 0;

						final List<MetadataItem> metadata = metadataProfile.getMetadata();
						
						// count cols
						for (final MetadataItem metadataItem : metadata) {
							columnsCount += 1;
						}
						
						// The template has three field columns starting at sc. More fields insert
						// copies of column sc+1 at sc+2, and fewer fields delete columns from
						// sc+1. With 5 fields, two columns are inserted.
						if (columnsCount > 3) {
							for (int i = 0; i < columnsCount - 3; i++) {
								worksheet.getCells().insertColumn(sc + 2);

								// copy 'copy' column to new column
								worksheet.getCells().copyColumn(worksheet.getCells(), sc + 1, sc + 2);
							}

						} else if (columnsCount == 2) {
							//Field profile has 2 columns. The third (extra) column to be deleted
							worksheet.getCells().deleteColumn(sc + 1);
							
						} else if (columnsCount == 1) {
							//Field profile has 1 column. The second and third (extra) columns to be deleted
							worksheet.getCells().deleteColumn(sc + 1);
							worksheet.getCells().deleteColumn(sc + 1);

						}

						for (final MetadataItem metadataItem : metadata) {
							/**
							 * Write field name headers
							 */
							String metadataItemRepresentation = null;
							worksheet.getCells()
								.get(sr, sc + columnId)
								.setValue(metadataItem.getLocalisedName());

							columnId++;
						}

						// Date sort orders ask the search for top-level item date, ascending or
						// descending, with top-level GUID ascending as a tie-breaker. POSITION is
						// sorted afterwards with ItemSortablePathNameExpression.
						final SortOrder sortOrder = SortOrder
								.fromString(reportView.verticalFieldProperties.get("Sort order"));
						List<Item> items = null;
						final String effectiveScopeQuery = NuixUtils.addAndQuery(scope, processingStageQuery);
						
						reportViewProgress = 0;
						
						try {
							executionContext.closeAllTabs();
							final Map<String, String> searchOptions = new HashMap<String, String>();
							LOGGER.info("Searching for " + effectiveScopeQuery);
							// Later passes reuse the list from the first pass. This lets the
							// offset slice the same order, and nothing is searched or sorted
							// twice.
							if (sortedItems == null) {
								if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
									searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
									searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								}  else {
									items = executionContext.nuixCase.search(effectiveScopeQuery);
								}
								if (sortOrder == SortOrder.POSITION) {
									LOGGER.info("Sorting items");
									items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
								}
							} else {
								items = sortedItems;
							}
						} catch (final IOException e) {
							LOGGER.error("Error searching scope items: " + effectiveScopeQuery, e);
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ErrorSearchingScopeItems",
									effectiveScopeQuery, e));
							continue;
						}
						
						// One sheet holds at most 1,000,000 rows, and the rest spill onto further
						// copies of the view sheet through the outer while loop. For 2,500,000
						// items the sheets get 1,000,000, 1,000,000 and 500,000 rows, and the
						// execution log entry is written only on the first pass.
						int maxReportSize = 1000000;
						if (items.size() > maxReportSize && sheetCopy == 1) {
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
						}
						
						final int reportCount = Math.min(maxReportSize, items.size() - itemsOffset);
						// The template holds three sample data rows below the header at sr. When
						// fewer than three items fall on this sheet, the spare rows are removed
						// from the bottom up. A sheet with no items keeps only the header.
						if (reportCount == 2) {
							worksheet.getCells().deleteRow(sr + 3);
						} else if (reportCount == 1) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
						} else if (reportCount == 0) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
							worksheet.getCells().deleteRow(sr + 1);
						}

						for (int i = itemsOffset; i < itemsOffset+reportCount; i++) {
							final Item item = items.get(i);

							rowId++;

							// Rows 1 and 2 reuse the first two sample rows. Each later row is
							// inserted where the last sample row sits, which pushes that row down.
							// The final row is written into the pushed-down sample row, so it
							// keeps that row's format. With 5 items, rows 3 and 4 are inserted and
							// row 5 lands on the third sample row.
							if (rowId > 2 && rowId != reportCount) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							columnId = 0;

							if (stopRequested) {
								for (final MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									metadataItemRepresentation = "[...]";

									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);

									columnId++;
								}
								break;
							}
							
							try {
								if (stopRequested) {
									continue;
								}
								
								for (final MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									try {
										metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
									} catch (Exception e) {
										metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
									}

									// 32,767 characters is the Excel cell limit, and longer values
									// are cut to 32,766. The warning is added only once per
									// report, because the flag lives for the whole method.
									if (metadataItemRepresentation.length() > 32767) {
										LOGGER.error("CellsException: Row "
										+ FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId)
										+ " cell size is " + metadataItemRepresentation.length()
										+ ", stripping to "
										+ 32767);
										
										if (cellMaxSizeExceeded == false) {
											cellMaxSizeExceeded = true;
											addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId)));
										}
										metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
									}

									// A cell that Aspose rejects is only logged, and the row
									// continues with the next field.
									try {
										worksheet.getCells().get(sr + rowId, sc + columnId)
												.setValue(metadataItemRepresentation);
									} catch (final CellsException e) {
										LOGGER.error("Row " + (sr + rowId) + ", column " + (sc + columnId)
												+ " cell size " + metadataItemRepresentation.length(), e);
									}

									columnId++;
								}
							} catch (final Exception e) {
								LOGGER.warn("Generator thread interrupted", e);
								addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
								return;
							}
							
							// Progress is the row index on this sheet divided by the total item
							// count, so it restarts from 0 on each extra sheet.
							reportViewProgress = ((double) rowId / (double) items.size());
						}
						
						// Leftover items trigger another pass of the while loop, which resumes at
						// the new offset.
						if (itemsOffset + reportCount < items.size()) {
							moreItemsOffset = true;
							sortedItems = items;
							
							itemsOffset += reportCount;
						}
					} else {
						// These are reports where there is a top level category (single column)
						final SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

						int rowId = 0;
						
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}

							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
								viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType2.toString());
								viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
						}
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
							worksheet.getCells().get(sr + rowId, sc + 3).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " ("+reportView.sizeUnit+")");
						}
						
						String previousMainCategory = null;
						// 4 is the first data row, because rowId starts at 3 and is raised before
						// use.
						int previousMainCategoryStart = 4;

						List<String> categories = new ArrayList<>(reportStats.stats.keySet());
						categories.sort(String.CASE_INSENSITIVE_ORDER);

						Set<String> verticalCategories1 = new HashSet<>();
						for (final String category : categories) {
							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {

								final String[] categorySplits = StringUtils.split(category, "\u001f");
								verticalCategories1.add(categorySplits[0]);
							} else {
								verticalCategories1.add(category);
							}
						}

						final List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, verticalCategories1);

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							// Each main category gets its own normalized sub-categories. One with
							// none still gets a "[n/a]" row, so it appears in the table.
							final List<String> normalizedVerticalCategories12 = new ArrayList<>();

							for (final String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
								Set<String> verticalCategories2 = new HashSet<>();
								for (final String category : categories) {
									String[] categorySplits = StringUtils.split(category, "\u001f");
									if (normalizedVerticalCategory1.equals(categorySplits[0])) {
										// We only want categories that apply to this normalized main category
										verticalCategories2.add(categorySplits[1]);
									}
								}

								List<String> normalizedVerticalCategories2;
								normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, verticalCategories2,
										reportView.verticalFieldType, normalizedVerticalCategory1);
								
								for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
									normalizedVerticalCategories12.add(
											normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
								}
								if (normalizedVerticalCategories2.size() == 0) {
									normalizedVerticalCategories12
											.add(normalizedVerticalCategory1 + "\u001f" + "[n/a]");
								}
							}
							categories = normalizedVerticalCategories12;

						} else {
							// The order of this list sets the row order of the sheet.
							categories = normalizedVerticalCategories1;
						}

						// Data rows are inserted from sr+4 on, below the sample rows sr+1 to sr+3.
						// Those sample rows are deleted once the table is complete.
						rowId = 3;
						for (final String category : categories) {
							// Categories that no item matched get a zero measure, so the lookups
							// below always find one.
							reportStats.stats.putIfAbsent(category, new ReportMeasure());
							
							if (reportStats.stats.containsKey(category) == false && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
								reportStats.stats.put(category, new ReportMeasure());
							}

							ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
							viewPersistence.getLines().add(linePersistence);

							rowId++;
							if (rowId > 1) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								final String[] categorySplits = StringUtils.split(category, "\u001f");
								if (categorySplits.length < 2) {
									LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
								}

								// The first row, and any row that continues the same main
								// category, takes the format of sample row sr+2. A change takes
								// sample row sr+1 and merges column sc over the previous run. For
								// example, rows 4 and 5 under "A" followed by row 6 under "B"
								// merge rows 4 to 5.
								if (previousMainCategory == null || categorySplits[0].equals(previousMainCategory)) {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								} else {
									// Main category has changed
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);

									previousMainCategoryStart = rowId;
								}

								previousMainCategory = categorySplits[0];

								worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

								linePersistence.setCat1(categorySplits[0]);
								linePersistence.setCat2(categorySplits[1]);
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);

								worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(category);
								linePersistence.setCat1(category);
							}

							double size = 0;

							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								SizeMethod sizeMethod = null;

								// The size method comes from the view's stage. For a view without
								// a stage, it comes from the stage named by the category itself.
								if (reportView.processingStage != null) {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];

											break;
										}
									}
								} else {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (category.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];
											break;
										}
									}
								}

								final ReportMeasure reportMeasure = reportStats.stats.get(category);
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
							
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						
							// The JSON line keeps all raw measures, whatever the summary mode.
							linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
							linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
							linePersistence.setCount(reportStats.stats.get(category).count.get());
							linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
							linePersistence.setDigestSize(reportStats.stats.get(category).digestSize.get());
						}

						// This removes the row directly below the last data row; the totals are
						// then written to row rowId + 1.
						worksheet.getCells().deleteRow(sr + rowId + 1);

						worksheet.autoFitColumns(sc, sc + 3);
						
						/**
						 * Restore the original chart heights
						 */
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							final Chart chart = worksheetCharts.get(i);
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
							}
							chart.getChartObject().setHeight(chartHeights.get(i));
						}
						
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							// The last main-category run never meets a change, so it is merged
							// here, with its last row included.
							final int mergeCount = rowId - previousMainCategoryStart + 1;
							if (mergeCount > 1) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
											+ mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							}
						}
					
						rowId++;
					
						boolean includeTotals = true;
						double size = 0;
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE
								|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							SizeMethod sizeMethod = null;

							if (reportView.processingStage != null) {
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod) processingStageDetails[2];

										break;
									}
								}
							} else {
								// Last column fields have different size methods
								LOGGER.info("View " + reportViewName + " has different size methods. Skipping totals.");

								includeTotals = false;
							}

							if (sizeMethod != null) {
								ReportMeasure reportMeasure = reportStats.totals;
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						} 
						
						if (includeTotals) {
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						} else {
							worksheet.getCells().deleteRow(sr + rowId);
						}
							
						// With a single vertical field, column sc only holds "N/A", so it is
						// removed and the table shifts left.
						if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
							worksheet.getCells().deleteColumn(sc);
						}

						// This removes the three sample rows, sr+1 to sr+3, so the data sits right
						// under the header.
						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
					}
				} else {
					/**
					 * Simple graph report
					 */
					int templateWorksheetIndex;

					final String templateWorksheetName = reportView.templateWorksheetName;
					try {
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString(
								"ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					final Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();

						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					
					/**
					 * Setting the sheet name may fail for names Aspose rejects
					 */
					try {
						worksheet.setName(reportViewName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, e.getMessage()));
					}
					
                    final List<Integer> chartHeights = new ArrayList<>();
                    final ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						final Chart chart = worksheetCharts.get(i);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						
						chartHeights.add(chart.getChartObject().getHeight());
					}

					final TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats.get(reportViewName);

					String previousMainCategory = null;
					// Data rows here start at sr+5. This marks the first row of the current
					// main-category run for the merges below.
					int previousMainCategoryStart = 2;

					List<String> verticalCategories = new ArrayList<>(reportStats.stats.keySet());
					
					Set<String> verticalCategories1 = new HashSet<>();
					for (final String category : verticalCategories) {
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {

							final String[] categorySplits = StringUtils.split(category, "\u001f");
							verticalCategories1.add(categorySplits[0]);
						} else {
							verticalCategories1.add(category);
						}
					}

					final List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType,
							reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, verticalCategories1);

					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						final List<String> normalizedVerticalCategories12 = new ArrayList<>();

						for (final String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
							Set<String> verticalCategories2 = new HashSet<>();

							// We only want categories that apply to this normalized main category
							for (final String category : verticalCategories) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								if (normalizedVerticalCategory1.equals(categorySplits[0])) {
									verticalCategories2.add(categorySplits[1]);
								}
							}
							final List<String> normalizedVerticalCategories2 = normalizeCategories(
									reportView.verticalFieldType2, reportView.verticalFieldProperties2,
									reportView.verticalFieldDateProperties2, verticalCategories2);
							for (final String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
								normalizedVerticalCategories12
										.add(normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
							}
							if (normalizedVerticalCategories2.size() == 0) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f" + "[n/a]");
							}
						}
						verticalCategories = normalizedVerticalCategories12;

					} else {
						verticalCategories = normalizedVerticalCategories1;
					}

					// These are horizontal categories.
					final Set<String> horizontalCategoriesSet = new HashSet<>();
					// Column categories come only from the rows that remain after
					// normalizeCategories on the vertical categories.
					for (final String verticalCategory : verticalCategories) {
						final Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						if (reportLine != null) {
							horizontalCategoriesSet.addAll(reportLine.keySet());
						}
					}
					final List<String> horizontalCategories = normalizeCategories(reportView.horizontalFieldType,
							reportView.horizontalFieldProperties, reportView.horizontalFieldDateProperties,
							horizontalCategoriesSet);


					/*
					 * Initialise categories for all vertical categories
					 */
					for (final String verticalCategory : verticalCategories) {
						// Every vertical by horizontal cell gets a measure, so each grid cell is
						// written, with zeros where no item matched.
						reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
						final Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						for (final String horizontalCategory : horizontalCategories) {
							reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
						}
					}

					/**
					 * Horizontal categories
					 */
					String verticalFieldSuffix = "";
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT
							|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						verticalFieldSuffix += " - " + iu.getString("ReportViewSummarizeBy.COUNT");
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						verticalFieldSuffix += " - " + iu.getString("ReportViewSummarizeBy.SIZE") +  " (" + reportView.sizeUnit + ")";
					}
					
					// Starting at 3 puts the first horizontal category in column sc+4.
					int columnId = 3;

					viewPersistence.setCat3Name(reportView.horizontalFieldType.toString());
					String evaluatedHorizontalFieldPropertiesName = executionContext.evalParameters(reportView.horizontalFieldProperties.get("Name"), this);
					if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
						viewPersistence.setCat3Name(evaluatedHorizontalFieldPropertiesName);
					}

					for (final String horizontalCategory : horizontalCategories) {
						columnId++;

						// Each category column is inserted to the right of the previous one and
						// copies its format. The first one copies template column sc+3.
						worksheet.getCells().insertColumn(sc + columnId);

						worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);

						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - " ));
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - " ));
						worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
						if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
						}
					}

					/**
					 * Update charts
					 */
					if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							final Chart chart = worksheetCharts.get(i);
	
							final Title title = chart.getTitle();
							String text = title.getText();
							text = text.replace(" (GB)", " (" + reportView.sizeUnit + ")");
							text = text.replace("__UNIT__", reportView.sizeUnit.toString());
	
							title.setText(text);
						}
					}
					
					/*
					 * Add second section for size if summarise by count and size
					 */
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
						
						columnId++;								// Blank
						columnId++;								// Blank
						columnId++;								// Blank
						
						columnId++;								// Counts
						
						columnId++;								// Blank
						
						columnId++;								// Blank
						columnId++;								// Blank
	
						for (final String horizontalCategory : horizontalCategories) {
							columnId++;
	
							worksheet.getCells().insertColumn(sc + columnId);
	
							worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
	
							worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
							
							worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
							if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
							}
						}
					}

					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}

						String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
						if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
							viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType2.toString());
							viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
						}
					} else {
						worksheet.getCells().get(sr + 1, sc).setValue("N/A");
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
					}

					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
	
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
						}
					}

					// Starting at 4 puts the first data row at sr+5, below header rows sr and sr+1
					// and sample rows sr+2 and sr+3.
					int rowId = 4;
					for (final String verticalCategory : verticalCategories) {
						String persistanceCategory1 = null;
						String persistanceCategory2 = null; 

						if (reportStats.stats.containsKey(verticalCategory) == false && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
							reportStats.stats.put(verticalCategory, new ConcurrentHashMap<>());
						}

						// Two-level views of exclusion or irregular types give no row to a key
						// that is exactly "[n/a]".
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE && (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE || reportView.verticalFieldType == ReportViewFieldType.EXCLUSION || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR)
								&& verticalCategory.equals("[n/a]")) {
							continue;
						}

						rowId++;
						if (rowId > 1) {
							worksheet.getCells().insertRow(sr + rowId);
						}

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							final String[] categorySplits = StringUtils.split(verticalCategory, "\u001f");
							if (categorySplits.length < 2) {
								LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
							}

							// The first data row always takes the else path, since equals(null) is
							// false, so it gets the format of sample row sr+2.
							if (categorySplits[0].equals(previousMainCategory)) {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							} else {
								// Main category has changed
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								// On a change of main category, the run of rows for the previous
								// one becomes a single merged cell in column sc, and also in the
								// size block's label column.
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);

								if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, rowId - previousMainCategoryStart, 1);
								}

								previousMainCategoryStart = rowId;
							}

							previousMainCategory = categorySplits[0];

							worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);
							 persistanceCategory1 = categorySplits[0];
							 persistanceCategory2 = categorySplits[1];

							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(categorySplits[1]);
							}
						} else {
							worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);

							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(verticalCategory);
							persistanceCategory1 = verticalCategory;
							
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(verticalCategory);
							}
						}

						// sizeMethod is kept across the columns of a row, so the row total below
						// uses whatever method the last column found. When nothing matches it
						// stays null, and the sizes written stay 0.
						SizeMethod sizeMethod = null;
						columnId = 3;
						for (final String horizontalCategory : horizontalCategories) {
							final ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
							linePersistance.setCat1(persistanceCategory1);
							linePersistance.setCat2(persistanceCategory2);
							linePersistance.setCat3(horizontalCategory);
							viewPersistence.getLines().add(linePersistance);
							
							columnId += 1;

							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (reportView.processingStage != null) {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];

											break;
										}
									}
								} else {
									// Processing stages change for each field
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (verticalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod) processingStageDetails[2];
												break;
											}
										} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (horizontalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod) processingStageDetails[2];
												break;
											}
										}
									}
								}
							}
							
							long count = 0;
							double size = 0;

							// Rows were filled for every category above. A missing cell would
							// leave both count and size at 0.
							Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
							if (reportLine.containsKey(horizontalCategory)) {
								final ReportMeasure reportMeasure = reportLine.get(horizontalCategory);

								linePersistance.setFileSize(reportMeasure.fileSize.get());
								linePersistance.setAuditedSize(reportMeasure.auditedSize.get());
								linePersistance.setCount(reportMeasure.count.get());
								linePersistance.setTextSize(reportMeasure.textSize.get());
								linePersistance.setDigestSize(reportMeasure.digestSize.get());
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								// The size block mirrors the count block H + 7 columns to the
								// right, H being the number of horizontal categories. With 2
								// categories, the count in column sc+4 pairs with the size in
								// column sc+13.
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}

						/*
						 * Vertical total
						 */
						if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
							long count = 0;
							double size = 0;

							columnId++;
							columnId++;
							final ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
							if (reportMeasure != null) {
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}
					}

					worksheet.getCells().deleteRow(sr + rowId + 1);

					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						final int mergeCount = rowId - previousMainCategoryStart + 1;
						if (mergeCount > 1) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
										+ mergeCount);
							}
							worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);

							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
											+ mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, mergeCount, 1);
							}
						}
					}

					rowId++;

					// Column totals only look up a size method from the view's own stage or from a
					// horizontal stage. The grand total uses the method left by the last column,
					// and if none was found its size stays 0.
					SizeMethod sizeMethod = null;
					columnId = 3;
					for (final String horizontalCategory : horizontalCategories) {
						columnId++;
						long count = 0;
						double size = 0;

						if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE
								|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							if (reportView.processingStage != null) {
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod) processingStageDetails[2];

										break;
									}
								}
							} else {
								// Processing stages change for each field
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
										if (horizontalCategory.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];
											break;
										}
									}
								}
							}
						}

						final ReportMeasure reportMeasure = reportStats.horizontalTotals.get(horizontalCategory);
						if (reportMeasure != null) {
							count = reportMeasure.count.get();
							if (sizeMethod != null) {
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
						}
					}

					columnId++;
					columnId++;
					final ReportMeasure reportMeasure = reportStats.totals;
					long count = reportMeasure.count.get();
					double size = 0;

					if (sizeMethod != null) {
						size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
					}

					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
					}
					
					final ConditionalFormattingCollection conditionalFormattings = worksheet.getConditionalFormattings();
					for (int formattingId = 0; formattingId < conditionalFormattings.getCount(); formattingId++) {
						final FormatConditionCollection formatConditions = conditionalFormattings.get(formattingId);
						
						for (int formatRangeId = 0; formatRangeId < formatConditions.getRangeCount(); formatRangeId++) {
							CellArea cellArea = formatConditions.getCellArea(formatRangeId);
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
							}
							
							// Conditional formats covering template cell row 3, column 2 are
							// stretched over the count grid. These indices are absolute and do not
							// add sr or sc. With 4 horizontal and 10 vertical categories, the
							// range ends at column 9, row 15.
							if (cellArea.StartColumn <= 2 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 && cellArea.EndRow >= 3) {
								cellArea.EndColumn = 5 + horizontalCategories.size();
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
							
							// Formats covering the matching cell of the size block, H + 7 columns
							// further right, are stretched over that block in the same way.
							if (cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4 && cellArea.EndRow >= 3) {
								cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() +3 + 4;
								cellArea.EndRow = 5 + verticalCategories.size();
								
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
						}
					}
					
					// The two vertical label columns span both header rows.
					worksheet.getCells().merge(sr, sc, 2, 1);
					worksheet.getCells().merge(sr, sc + 1, 2, 1);
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + horizontalCategories.size() + 3 + 4, 2, 1);
						worksheet.getCells().merge(sr, sc + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
					}
					
					// The size block loses its columns before the count block does, so the
					// count-block deletions cannot shift the size-block indices first. The first
					// two deletions at the same index drop both template columns of the size
					// block. The third then falls on the column just after its categories.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4); // Size
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4); // Blank
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size()); // Total
					}
					
					// The count block follows the same pattern: two template columns go at sc+2,
					// then the column right after the H categories. This moves the row total next
					// to the last category, and the header merge below spans the H categories plus
					// that total.
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
					
					/**
					 * Merge the header cells above the horizontal categories
					 */
					worksheet.getCells().merge(sr, sc + 2, 1, horizontalCategories.size() + 1);
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// The size block has lost three columns to the count-block deletions, so
						// its header now starts at sc + H + 6.
						worksheet.getCells().merge(sr, sc + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
					}
					
					final AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
					autoFitterOptions.setAutoFitMergedCells(true);
					autoFitterOptions.setOnlyAuto(true);
					worksheet.autoFitColumns(sc, sc + 3 + horizontalCategories.size(), autoFitterOptions);
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.autoFitColumns(sc + 3 + horizontalCategories.size() + 1, sc + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
					}

					/*
					 * Cleanup worksheet
					 */
					int deletedTotals = 0;
					// Views split horizontally by processing stage get no row total. The total
					// column and its size twin are removed, and deletedTotals lowers a later
					// size-block index by one.
					if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
						
						deletedTotals++;
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + horizontalCategories.size()); // Size
						}
					}
					// Views split vertically by processing stage drop the totals row.
					if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteRow(sr + rowId);
					}
					// With a single vertical field, the "N/A" column is removed in both blocks.
					// The size block's index is lowered by one for each total column already
					// removed.
					if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
						worksheet.getCells().deleteColumn(sc);
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + horizontalCategories.size() + 3 - deletedTotals); // Size
						}
					}
					// This removes three rows starting at sr+2, the two sample rows and the row
					// after them, so the data follows the two header rows.
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
				}
			}
			
			stageProcessedItems.incrementAndGet();
		}

		// Template sheets are removed by their enum names, and a name the workbook lacks is only
		// logged.
		for (final TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (final Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		
		/**
		 * Remove internal sheets
		 */
		final Set<String> worksheetNames = new HashSet<>();
		// Names are collected first so that removing sheets cannot disturb this index loop.
		for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
			final Worksheet worksheet = workbook.getWorksheets().get(i);
			
			worksheetNames.add(worksheet.getName());
		}
		// Any sheet named like "__ABC_1__", upper-case letters, digits and underscores between
		// double underscores, is removed.
		final Pattern p = Pattern.compile("^__[A-Z0-9_]+__$");
		for (final String worksheetName : worksheetNames) {
			final Matcher m = p.matcher(worksheetName);
			if (m.matches()) {
				try {
					workbook.getWorksheets().removeAt(worksheetName.toString());
				} catch (final Exception e) {
					LOGGER.error("Cannot remove sheet " + worksheetName);
				}
			}
		}
		
		// Each view's own template sheet is removed too, and one already gone is only logged.
		for (final Object[] reportViewDetails : reportViews) {
			final ReportView reportView = (ReportView) reportViewDetails[1];

			try {
				workbook.getWorksheets().removeAt(reportView.templateWorksheetName);
			} catch (final Exception e) {
				LOGGER.error("Cannot remove sheet " + reportView.templateWorksheetName);
			}
		}
		
		executionContext.getExecutionCustomParameters().remove("{case_name}");
		executionContext.getExecutionCustomParameters().remove("{case_folder}");

		@SuppressWarnings("resource")
		final BuiltInDocumentPropertyCollection builtInDocumentProperties = workbook.getBuiltInDocumentProperties();
		builtInDocumentProperties.setAuthor("Selmevik Workflow");

		if (reportLocation == null) {
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
		}

		File reportFile;
		try {
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();

			final File reportFolder = reportFile.getParentFile();
			if (reportFolder.exists() == false) {
				reportFolder.mkdirs();
			}

			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

			// A name ending in ".pdf", in any case, saves as PDF with all columns of a sheet on
			// one page. Only other formats can get a password.
			if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
				final PdfSaveOptions saveOptions = new PdfSaveOptions();
				saveOptions.setAllColumnsInOnePagePerSheet(true);
				
				workbook.save(reportFile.getAbsolutePath(), saveOptions);
			} else {
				final String reportPasswordParameter = "{report_password}";
				final String reportPassword = executionContext.evalProtectedParameter(reportPasswordParameter);
				// A result equal to the literal token means no password. A defined but empty
				// password still encrypts the file and adds a warning.
				if (reportPassword.equals(reportPasswordParameter) == false) {
					addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
					
					if (reportPassword.length() == 0) {
						addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
					}
					
					workbook.setEncryptionOptions(3, 128);
					workbook.getSettings().setPassword(reportPassword);
				}
				
				workbook.save(reportFile.getAbsolutePath());
			}
		} catch (final Exception e) {
			// Any failure while evaluating the location or saving retries once at the default
			// location. A failure there propagates out of the method.
			LOGGER.error("Cannot create report folder", e);
			addWarning(e.getLocalizedMessage());
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
			
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			
			final File reportFolder = reportFile.getParentFile();
			if (reportFolder.exists() == false) {
				reportFolder.mkdirs();
			}
			
			final String reportPasswordParameter = "{report_password}";
			final String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			if (reportPassword.equals(reportPasswordParameter) == false) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
			workbook.save(reportFile.getAbsolutePath());
		}
			
		// The JSON copy goes under Stores/Reports in the case folder. Any failure, Errors
		// included, is only logged and the copy is skipped.
		try {
			String jsonLocation = "{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json";
			jsonLocation = executionContext.evalParameters(jsonLocation, this);
			final File jsonFile = new File(jsonLocation);
			File reportDirectory = jsonFile.getParentFile();
			if (reportDirectory.exists() == false) {
				reportDirectory.mkdirs();
			}
			
			final ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.writer().writeValue(jsonFile, reportPersistence);
		} catch (final Throwable t) {
			LOGGER.error("Cannot write Report Persistence", t);
			addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
		}
		
		// Later operations can read the saved file and its folder through these parameters. After
		// a failed first save, they point to the fallback location.
		executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
		executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath()));
	}
}
