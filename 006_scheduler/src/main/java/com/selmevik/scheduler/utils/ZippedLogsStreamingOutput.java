/*
 * Streams a ZIP archive of stored log records to a JAX-RS response, either for one job (when a
 * details model is given) or for a date range. In job mode, writeJobDetails first adds entries for
 * the workflow, parameters, library files, execution log, audit change log and per-operation
 * stats. write then appends one entry per log source, fetched from the logging DAO in pages and
 * de-duplicated by date and line number. Every logging DAO call in write is synchronized on the
 * shared DAO instance. write throws nothing: failures are logged, and a broken output stream ends
 * the method early.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.LogInfoModel;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponent;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.MimeTypeStat;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.SchedulerComponent;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.LoggingDao;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * write replaces logsInfo with DAO results in both modes before reading it, so the list handed to
 * the first constructor is not what gets iterated.
 */
public class ZippedLogsStreamingOutput implements StreamingOutput {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ZippedLogsStreamingOutput.class);
	/**
	 * Resource bundle used to translate log level labels that prefix warning and error lines in
	 * the job execution log.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private JobDetailsModel detailsModel;
	/**
	 * True only when a non-null details model was supplied; it makes write emit the job detail
	 * entries and list log sources by job id instead of by date range.
	 */
	private boolean requestedJobLogs = false;

	private final LoggingDao loggingDao;
	private List<LogInfoModel> logsInfo;
	/**
	 * Start of the window and initial cursor for every log source; each source's paging restarts
	 * from this value.
	 */
	private long afterDate;
	/**
	 * Upper bound used for range listing and for system log queries; job log queries are bounded
	 * only by the cursor.
	 */
	private long beforeDate;

	private boolean canViewSensitive = false;
	private SchedulerApplication schedulerApplication;

	public ZippedLogsStreamingOutput(
		LoggingDao loggingDao,
		JobDetailsModel detailsModel,
		List<LogInfoModel> logsInfo,
		long afterDate,
		long beforeDate,
		SchedulerApplication schedulerApplication
	){
		this.loggingDao = loggingDao;
		this.logsInfo = logsInfo;
		if(detailsModel != null){
			this.requestedJobLogs = true;
			this.detailsModel = detailsModel;
		}
		this.afterDate = afterDate;
		this.beforeDate = beforeDate;
		this.schedulerApplication = schedulerApplication;
	}

	/**
	 * Leaves logsInfo null until write fills it from the DAO.
	 */
	public ZippedLogsStreamingOutput(
		LoggingDao loggingDao,
		JobDetailsModel detailsModel,
		long afterDate,
		long beforeDate,
		SchedulerApplication schedulerApplication
	){
		this.loggingDao = loggingDao;
		if(detailsModel != null){
			this.requestedJobLogs = true;
			this.detailsModel = detailsModel;
		}
		this.afterDate = afterDate;
		this.beforeDate = beforeDate;
		this.schedulerApplication = schedulerApplication;
	}

	@Override
	public void write(OutputStream outputStream) {
		// Entry names are encoded as UTF-8, and the buffer sits between the zip stream and the
		// response stream.
		ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
		// Favours compression speed over archive size, since the archive is generated while the
		// client waits.
		zipOutputStream.setLevel(Deflater.BEST_SPEED);

		// Page size threshold: a page with fewer than 8192 rows ends the paging loop for a source,
		// while a page of 8192 or more triggers another fetch.
		final int listSize = 8 * 1024;
		long currentDate = afterDate;
		long creationDate = 0;
		long lastModifiedDate = 0;

		ZipEntry currentEntry = null;

		try {
			if(requestedJobLogs){
				// Job detail entries are written ahead of all log entries, and the flush pushes
				// them to the client before the slower log queries start.
				writeJobDetails(zipOutputStream);
				zipOutputStream.flush();

				synchronized (loggingDao) {
					// In job mode the sources are listed by job id alone, so the date range does
					// not limit which sources appear.
					logsInfo = loggingDao.getLogsForJobId(this.detailsModel.getSettings().getId());
				}
			}
			else {
				synchronized (loggingDao) {
					logsInfo = loggingDao.getLogsForRange(afterDate, beforeDate);
				}
			}

			for(LogInfoModel logInfo : logsInfo) {
				currentDate = afterDate;

				List<LogEventModel> logs = new ArrayList<>();

				synchronized (loggingDao) {
					// The first page of a job log is queried from the cursor only, while a system
					// log page is bounded by both the cursor and beforeDate.
					if (logInfo.getJobId() != null) {
						logs = loggingDao.getJobLogs(logInfo.getId(), logInfo.getJobId(), currentDate);
					}
					else {
						logs = loggingDao.getSystemLogs(logInfo.getId(), currentDate, beforeDate);
					}
				}

				// A source with no rows in range gets no entry at all, so empty files never appear
				// in the archive.
				if(logs.size() == 0){
					LOGGER.info("Log size is zero skipping");
					continue;
				}

				// The first row's date becomes the entry's creation time; the last row of the
				// final page supplies its modified time.
				creationDate = logs.get(0).getDate();

				// CreateEntry
				String component = logInfo.getComponent();
				String entryName = "";
				// Only ENGINE, ENGINE_SERVER and SCHEDULER sources get readable names from
				// getEntryName; every other source uses its raw id as the entry name.
				if(component.equals(SchedulerComponent.ENGINE.name()) || component.equals(SchedulerComponent.ENGINE_SERVER.name()) || component.equals(SchedulerComponent.SCHEDULER.name())) {
					entryName = getEntryName(logInfo.getId(), logInfo.getComponent(), logInfo.getJobId());
				}else{
					entryName = logInfo.getId();
				}
				currentEntry = new ZipEntry(entryName);

				// A ZipException, such as a duplicate entry name, skips just this source; any
				// other IOException is rethrown to the outer handler, which stops the whole
				// archive.
				try {
					zipOutputStream.putNextEntry(currentEntry);
					appendBOM(zipOutputStream);
				}
				catch(IOException ioe){
					if(ioe instanceof ZipException) {
						LOGGER.error("Error when adding new entry", ioe);
						continue;
					}
					else {
						throw ioe;
					}
				}

				// write the data
				Set<UUID> resultSetRowIds = new HashSet<>();
				try {
					boolean finished = false;
					do {
						for (LogEventModel log : logs) {
							// combine date and log line into a key so repeated rows can be skipped
							UUID uniqueRowId = new UUID(log.getDate(), log.getLogLine());

							// this set keeps track of the row ids - which we'll use to de-duplicate rows
							if(resultSetRowIds.add(uniqueRowId)) {
								zipOutputStream.write(log.getMessage());
							}
						}

						zipOutputStream.flush();

						// For example, a 500-row page sets finished, whereas an 8192-row page
						// leads to another query starting from its last date.
						if (logs.size() < listSize) {
							finished = true;
						}

						// The cursor advances to the last row's date, and the same value is kept
						// as the entry's last modified time.
						currentDate = logs.get(logs.size() - 1).getDate();
						lastModifiedDate = currentDate;

						if (!finished) {
							synchronized (loggingDao) {
								// Later pages use job logs only for these listed components when a
								// job id is present; any other combination pages through system
								// logs with the beforeDate bound.
								if ((logInfo.getComponent().equals(SchedulerComponent.ENGINE.name()) || logInfo.getComponent().equals(SchedulerComponent.NUIX_LOG.name()) || logInfo.getComponent().equals(SchedulerComponent.NUIX_STD_OUT_LOG.name())|| logInfo.getComponent().equals(SchedulerComponent.NUIX_STD_ERR_LOG.name())|| logInfo.getComponent().equals(SchedulerComponent.NUIX_DERBY_LOG.name())|| logInfo.getComponent().equals(SchedulerComponent.OTHER.name())) && logInfo.getJobId() != null) {
									logs = loggingDao.getJobLogs(logInfo.getId(), logInfo.getJobId(), currentDate);
								} else {
									logs = loggingDao.getSystemLogs(logInfo.getId(), currentDate, beforeDate);
								}
							}
						}
					} while (!finished);
				}
				catch(IOException ioe){
					throw ioe;
				}
				catch(Exception e){
					LOGGER.error("Failed to write to log stream", e);
				}

				// Set dates
				currentEntry.setCreationTime(FileTime.fromMillis(creationDate));
				currentEntry.setLastModifiedTime(FileTime.fromMillis(lastModifiedDate));
			}
		}
		catch (IOException ioe){
			// An IOException is taken as the client stream having closed, so the method returns
			// before the close step below.
			LOGGER.error("Output stream closed", ioe);
			return;
		} catch (Exception e) {
			LOGGER.error("Failed to generate logs", e);
		}

		try{
			// Closing finishes the archive by writing the central directory, and it closes the
			// underlying response stream.
			zipOutputStream.close();
		}catch (Exception e) {
			LOGGER.error("Failed to close output stream", e);
		}
	}

	/**
	 * Writes the job's own entries into the archive before the log entries. Workflow, parameter,
	 * library file and operation stats entries need the VIEW_SENSITIVE permission. The execution
	 * log is added whenever it is non-empty, and the change log whenever utilization tracking is
	 * on and audit events exist. Any exception propagates to write, which logs it and still closes
	 * the archive.
	 */
	private void writeJobDetails(ZipOutputStream out) throws Exception {
		final JobModel model = this.detailsModel.getSettings();

		// This local permission flag gates the sensitive sections below; the field with the same
		// name is not consulted here.
		boolean canViewSensitive = model.getUserPermissions().contains(Permission.VIEW_SENSITIVE);

		long lastModified = model.getLastStateChangedDate();
		long creationDate = model.getSubmittedDate();
		String sanitizedModelName = FormattingUtils.sanitizeFilename(model.getName());

		if(canViewSensitive){
			StringBuilder parameterString = new StringBuilder();
			parameterString.append("ParameterName\tValue");
			for(Parameter workflowParameter : model.getSessionParameters()){
				// Tab-separated rows joined by CRLF; a sensitive parameter keeps its name but gets
				// an empty value.
				String row = workflowParameter.getName() + "\t" + (!workflowParameter.isSensitive() ? workflowParameter.getValue() : "");
				parameterString.append("\r\n").append(row);
			}

			// add execution profile Parameters
			if (model.getExecutionProfileId() != null){
				ExecutionProfileModel executionProfile = SchedulerApplication.getInstance().getExecutionProfileResource().getExecutionProfile(model.getExecutionProfileId());
				if(executionProfile != null) {
					for (String executionParameter : executionProfile.getWorkflowParameters().keySet()) {
						// Execution profile values are wrapped in a Parameter so they go through
						// the same sensitivity blanking as session parameters, and they are listed
						// after them.
						Parameter parameter = new Parameter(executionParameter, executionProfile.getWorkflowParameters().get(executionParameter));
						String row = parameter.getName() + "\t" + (!parameter.isSensitive() ? parameter.getValue() : "");
						parameterString.append("\r\n").append(row);
					}
				}
			}

			String workflowXml = null;
			String wodklowDynamicUpdateXml = null;
			long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();
			List<HistoryComponent> jobHistory = this.schedulerApplication.getLoggingDao().getJobHistoryComponents(model.getId());

			for(HistoryComponent historyComponent : jobHistory) {
				// Each history component is passed to updateComponentHistory with one timestamp,
				// taken once before the loop.
				this.schedulerApplication.getLoggingDao().updateComponentHistory(historyComponent.getId(), historyComponent.getVersion(), historyComponent.getType(), currentTimeMillis);

				// Only the first WORKFLOW and the first WORKFLOW_DYNAMIC_UPDATE component are
				// kept. Components of any other type are read as library file JSON.
				if(historyComponent.getType() == HistoryComponentType.WORKFLOW && workflowXml == null){
					workflowXml = historyComponent.getData();
				}
				else if(historyComponent.getType() == HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE && wodklowDynamicUpdateXml == null){
					wodklowDynamicUpdateXml = historyComponent.getData();
				}
				else if(historyComponent.getType() != HistoryComponentType.WORKFLOW && historyComponent.getType() != HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE) {
					// Library file components are stored as JSON. The decoded file bytes are
					// written without a BOM into a folder chosen by file type.
					FileLibraryFile file = SerializationUtils.fromJson(historyComponent.getData(), FileLibraryFile.class);
					String sanitizedFileName = FormattingUtils.sanitizeFilename(file.getName());
					ZipEntry fileEntry = new ZipEntry(getFileDirectoryForType(file.getNuixFileType()) + sanitizedFileName);
					out.putNextEntry(fileEntry);
					fileEntry.setCreationTime(FileTime.fromMillis(file.getCreatedDate()));
					fileEntry.setLastModifiedTime(FileTime.fromMillis(file.getLastStateChangedDate()));
					out.write(decodeFileData(file.getData()));
				}
			}

			// a workflow from the library replaces the one recorded in the job history
			if(model.getLibraryWorkflowId() != null) {
				Workflow libraryWorkflow = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(model.getLibraryWorkflowId());
				if(libraryWorkflow != null) {
					workflowXml = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(model.getLibraryWorkflowId()).getOperationsXml();
				}
			}

			// The stored XML is parsed and serialized again, and each workflow yields a .rfn entry
			// and an HTML report entry with the job's submitted and last state change dates.
			if(workflowXml != null) {
				com.selmevik.workflow.core.execution.workflow.Workflow workflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflowXml);
				String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.name);
				if(wodklowDynamicUpdateXml != null){
					// The suffix keeps the two workflow entries apart. For example, "Ingest"
					// becomes "Ingest (Submitted).rfn" while the dynamic update stays
					// "Ingest.rfn", avoiding a duplicate-entry ZipException.
					sanitizedWorkflowName = sanitizedWorkflowName + " (Submitted)";
				}
				ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
				out.putNextEntry(rfnEntry);
				appendBOM(out);
				rfnEntry.setCreationTime(FileTime.fromMillis(creationDate));
				rfnEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				out.write(workflow.toXml().getBytes(StandardCharsets.UTF_8));

				ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
				out.putNextEntry(htmlEntry);
				appendBOM(out);
				htmlEntry.setCreationTime(FileTime.fromMillis(creationDate));
				htmlEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				long workflowLastModifiedDefaultDate = model.getSubmittedDate();
				out.write(WorkflowRenderer.getWorkflowHtmlReport(workflow, workflowLastModifiedDefaultDate).getBytes(StandardCharsets.UTF_8));
			}

			if(wodklowDynamicUpdateXml != null) {
				com.selmevik.workflow.core.execution.workflow.Workflow workflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(wodklowDynamicUpdateXml);
				String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.name);
				ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
				out.putNextEntry(rfnEntry);
				appendBOM(out);
				rfnEntry.setCreationTime(FileTime.fromMillis(creationDate));
				rfnEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				out.write(workflow.toXml().getBytes(StandardCharsets.UTF_8));

				ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
				out.putNextEntry(htmlEntry);
				appendBOM(out);
				htmlEntry.setCreationTime(FileTime.fromMillis(creationDate));
				htmlEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
				long workflowLastModifiedDefaultDate = model.getSubmittedDate();
				out.write(WorkflowRenderer.getWorkflowHtmlReport(workflow, workflowLastModifiedDefaultDate).getBytes(StandardCharsets.UTF_8));
			}

			// The parameters file is written whenever the permission holds, even if it holds only
			// the header row.
			ZipEntry parametersEntry = new ZipEntry(sanitizedModelName + "_parameters.tsv");
			out.putNextEntry(parametersEntry);
			appendBOM(out);
			parametersEntry.setCreationTime(FileTime.fromMillis(creationDate));
			parametersEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));
			out.write(parameterString.toString().getBytes(StandardCharsets.UTF_8));
		}

		// add job execution log
		List<LogEventModel> executionLogs = this.schedulerApplication.getJobsDao().getRawJobExecutionLog(model.getId());
		if(executionLogs == null){
			executionLogs = this.schedulerApplication.getJobsArchiveDao().getRawJobExecutionLog(model.getId());
		}

		if(executionLogs != null && executionLogs.size() > 0) {
			ZipEntry executionLogEntry = new ZipEntry(sanitizedModelName + ".log");
			out.putNextEntry(executionLogEntry);
			appendBOM(out);
			executionLogEntry.setCreationTime(FileTime.fromMillis(creationDate));
			executionLogEntry.setLastModifiedTime(FileTime.fromMillis(lastModified));

			// Only these levels get a translated label prefix; other lines are written as bare
			// messages. Each line's component must be a LogLevel constant name, otherwise valueOf
			// throws and the rest of the job details are abandoned.
			Set<LogLevel> levelsToPrint = new HashSet<>(Arrays.asList(LogLevel.WARNING, LogLevel.TRANSIENT_WARNING_TRIGGERED, LogLevel.TRANSIENT_WARNING_RESOLVED, LogLevel.ERROR, LogLevel.NON_CRITICAL_ERROR, LogLevel.SOFT_ERROR));
			for (LogEventModel executionLog : executionLogs) {
				LogLevel logLevel = LogLevel.valueOf(executionLog.getComponent());
				if (levelsToPrint.contains(logLevel)) {
					out.write((iu.getString("LogLevel." + logLevel.name()) + " ").getBytes(StandardCharsets.UTF_8));
				}
				out.write(executionLog.getMessage());
				out.write("\n".getBytes());
			}
		}

		// The change log is built only when utilization tracking is enabled in the configuration.
		if(this.schedulerApplication.getConfiguration().getTrackUtilization()) {
			StringBuilder changeLogString = new StringBuilder();
			changeLogString.append("Date,PerformedBy,EventType,Details\r\n");
			List<AuditEvent> changeLog = this.schedulerApplication.getAuditLogDao().getAuditEvents(model.getId());

			// TreeSets drop repeated dataset and legal hold ids, so each id's audit events are
			// fetched and merged once.
			Set<String> dataSetIds = new TreeSet<>();
			Set<String> legalHoldIds = new TreeSet<>();
			List<Parameter> sessionParameters = model.getSessionParameters();
			for (Parameter sessionParameter : sessionParameters) {
				if (sessionParameter.isDataSet()) {
					String datasetId = sessionParameter.getValue();
					dataSetIds.add(datasetId);
				} else if (sessionParameter.isLegalHold()) {
					legalHoldIds.add(sessionParameter.getValue());
				}
			}
			for (String dataSetId : dataSetIds) {
				changeLog.addAll(this.schedulerApplication.getAuditLogDao().getAuditEvents(dataSetId));
			}
			for (String legalHoldId : legalHoldIds) {
				changeLog.addAll(this.schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId));
			}

			// Events from the job, datasets and legal holds are merged by date. The first event
			// then gives the entry's creation time and the last gives lastAuditModified.
			changeLog.sort(Comparator.comparing(AuditEvent::getDate));
			long lastAuditModified = 0;
			for (AuditEvent event : changeLog) {
				changeLogString
						.append((com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv((com.selmevik.automate.utils.utils.FormattingUtils.dateTimeToExcelDateTimeString(new DateTime(event.getDate()))))))
						.append(",")
						.append((com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(event.getPerformedBy())))
						.append(",")
						.append((com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(event.getEventType().toString())))
						.append(",")
						.append((com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(event.getDetails())))
						.append("\r\n");
				lastAuditModified = event.getDate();
			}

			if (changeLog.size() > 0) {
				ZipEntry changeLogEntry = new ZipEntry(sanitizedModelName + "_changelog.csv");
				out.putNextEntry(changeLogEntry);
				appendBOM(out);
				changeLogEntry.setCreationTime(FileTime.fromMillis(changeLog.get(0).getDate()));
				changeLogEntry.setLastModifiedTime(FileTime.fromMillis(lastAuditModified));
				out.write(changeLogString.toString().getBytes(StandardCharsets.UTF_8));
			}
		}

		// Job operation stats
		if(canViewSensitive) {
			ProcessingJobOperationMimeTypeStats stats = this.schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(model.getId());
			if(stats != null && stats.getMimeTypeStats() != null){
				for(OperationMimeTypeStats stat : stats.getMimeTypeStats()){
					// Names use a one-based operation number. For example, index 0 with operation
					// "Load Data" becomes "Operation Stats/1. Load Data.csv". The index must be
					// valid in the details model's operation list.
					String sanitizedOperationName = "Operation Stats/" + FormattingUtils.sanitizeFilename((stat.getOperationIndex() + 1) + ". " + this.detailsModel.getOperations().get(stat.getOperationIndex()).getName());
					ZipEntry mimeTypeEntry = new ZipEntry(sanitizedOperationName + ".csv");
					out.putNextEntry(mimeTypeEntry);
					appendBOM(out);

					List<MimeTypeStat> sortedMimeTypeStats = new ArrayList<>(stat.getOperationMimeTypeStats().values());
					// Rows are ordered by processed count, largest first.
					sortedMimeTypeStats.sort(Comparator.comparing(MimeTypeStat::getProcessed).reversed());

					// Determine all column names from the counts in each mime type
					Set<String> columns = new LinkedHashSet<>();
					columns.add("mime_type");
					columns.add("file_type");

					// Stage names that no mime type has a count for are dropped afterwards. For
					// example, with stages A and B where only A has counts, B disappears. Extra
					// keys that are not stage names are never removed.
					Set<String> emptySortedColumns = new HashSet<>();
					emptySortedColumns.addAll(stat.getSortedStageNames());

					columns.addAll(stat.getSortedStageNames());
					for(MimeTypeStat mimeStat : sortedMimeTypeStats){
						columns.addAll(mimeStat.getColumnItemCount().keySet());
						emptySortedColumns.removeAll(mimeStat.getColumnItemCount().keySet());
					}

					columns.removeAll(emptySortedColumns);

					// Encode the headers
					List<String> encodedHeaders = new ArrayList<>();
					for(String header : columns){
						String translatedHeader = null;
						// For example, "export_processed" is translated as "export".
						if (header.endsWith("_processed")) {
							String updatedHeaderName = header.replace("_processed","");
							translatedHeader = com.selmevik.automate.utils.utils.FormattingUtils.getExportStageTranslation(updatedHeaderName);
						} else {
							translatedHeader = com.selmevik.automate.utils.utils.FormattingUtils.getExportStageTranslation(header);
						}
						String encodedHeader = com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(translatedHeader);
						encodedHeaders.add(encodedHeader);
					}

					StringBuilder mimeTypeStatsString = new StringBuilder();
					mimeTypeStatsString.append(String.join(",", encodedHeaders)).append("\r\n");
					for(MimeTypeStat mimeStat : sortedMimeTypeStats){
						List<String> row = new ArrayList<>();
						row.add(com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(mimeStat.getMimeType()));
						row.add(com.selmevik.automate.utils.utils.FormattingUtils.encodeForCsv(mimeStat.getFileType()));

						// Values follow the header order exactly, and a count missing for this
						// mime type is written as 0.
						for(String header : columns){
							if(!header.equals("mime_type") && !header.equals("file_type")) {
								Long value = mimeStat.getColumnItemCount().get(header);
								row.add(value == null ? "0" : "" + value);
							}
						}

						mimeTypeStatsString.append(String.join(",", row) + "\r\n");
					}

					out.write(mimeTypeStatsString.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	/**
	 * Maps each profile type to its folder inside the archive; every other type goes under
	 * "Additional Files/".
	 */
	private String getFileDirectoryForType(LibraryNuixFileType type){
		switch (type){
			case CONFIGURATION_PROFILE:
				return "Configuration Profiles/";
			case PROCESSING_PROFILE:
				return "Processing Profiles/";
			case PRODUCTION_PROFILE:
				return "Production Profiles/";
			case METADATA_PROFILE:
				return "Metadata Profiles/";
			case IMAGING_PROFILE:
				return "Imaging Profiles/";
			case OCR_PROFILE:
				return "OCR Profiles/";
			default:
				return "Additional Files/";
		}
	}

	/**
	 * Tries Base64 first. If decoding throws, the text's bytes in the platform default charset are
	 * used as they are. Null input gives null.
	 */
	private byte[] decodeFileData(String encodedFileData){
		if(encodedFileData == null){
			return null;
		}
		byte[] fileData;

		try {
			fileData = Base64.getDecoder().decode(encodedFileData);
		}
		catch(Exception e){
			fileData = encodedFileData.getBytes();
		}

		return fileData;
	}

	/**
	 * Each text entry starts with this byte order mark, so readers detect UTF-8.
	 */
	private void appendBOM(ZipOutputStream out) throws IOException {
		out.write(0xef); // UTF-8 BOM
		out.write(0xbb);
		out.write(0xbf);
	}

	/**
	 * A null component is named like an engine job log. ENGINE without a job id becomes an "-init"
	 * log. Any other component is lower-cased, has underscores replaced with dashes and is
	 * sanitized, so SCHEDULER gives "selmevik-scheduler.<shortId>.log".
	 */
	private String getEntryName(String id, String component, String jobId){
		if(component == null){
			return "selmevik-engine." + getShortId(id) + "-job." + getShortId(jobId) + ".log";
		}

		if(component.equals(SchedulerComponent.ENGINE.name())){
			if(jobId == null){
				return "selmevik-engine." + getShortId(id) + "-init.log";
			}

			return "selmevik-engine." + getShortId(id) + "-job." + getShortId(jobId) + ".log";
		}

		// For example, ENGINE_SERVER with id "0f1e2d3c-aaaa-bbbb-cccc-dddddddddddd" becomes
		// "selmevik-engine-server.0f1e2d3c.log".
		String componentName = component.toLowerCase().replace("_", "-");
		String sanitizedComponentName = FormattingUtils.sanitizeFilename(componentName);

		return "selmevik-" + sanitizedComponentName + "." + getShortId(id) + ".log";
	}

	/**
	 * Returns the first group of a five-part dash-separated id. Null or any other shape, such as
	 * "abc", yields "00000000".
	 */
	public String getShortId(String id){
		if(id != null) {
			String[] idSplit = id.split("-");
			if (idSplit.length == 5) {
				return idSplit[0];
			}
		}

		return "00000000";
	}
}
