/*
 * Holds everything one workflow run needs to reach the Nuix case, window and version, and resolves
 * "{name}" tokens in operation settings into values. Values come from four parameter sources:
 * built-in, custom for this execution, session configuration, and user configuration read from
 * Options. evalParameters repeats evalParametersSingleStep until the text stops changing, so a
 * value that contains another token is expanded in a later pass. The typed evalXxxParameter
 * methods build on that and return null when nothing was substituted. initializeBuiltInParameters
 * must run before built-in tokens resolve to their dynamic values, and several of those read
 * workflowExecution and currentOperation, which are set on this shared instance.
 */
package com.selmevik.workflow.core.nuix;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.execution.exceptions.RecursiveParameterException;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.options.configuration.KeystoreFile;
import com.selmevik.workflow.core.execution.parameters.LastBatchLoadDateParameter;
import com.selmevik.workflow.core.execution.parameters.LastBatchLoadDateTimeLocalParameter;
import com.selmevik.workflow.core.execution.parameters.LastBatchLoadDateTimeParameter;
import com.selmevik.workflow.core.execution.parameters.LastBatchLoadGuidParameter;
import com.selmevik.workflow.core.execution.parameters.LastEvidenceGuidParameter;
import com.selmevik.workflow.core.execution.parameters.LastEvidenceNameParameter;
import com.selmevik.workflow.core.execution.parameters.LastItemSetBatchParameter;
import com.selmevik.workflow.core.execution.parameters.LastItemSetDuplicatesBatchParameter;
import com.selmevik.workflow.core.execution.parameters.LastItemSetNameParameter;
import com.selmevik.workflow.core.execution.parameters.LastItemSetOriginalsBatchParameter;
import com.selmevik.workflow.core.execution.parameters.LastProductionSetNameParameter;
import com.selmevik.workflow.core.execution.workflow.DynamicParameter;
import com.selmevik.workflow.core.execution.workflow.Engine;
import com.selmevik.workflow.core.execution.workflow.UndefinedParameter;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import nuix.Case;
import nuix.CaseNotesStore;
import nuix.Utilities;
import nuix.Window;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExecutionContext {
	
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionContext.class);
	
	//Maximum number of evaluation passes before a parameter is considered recursive
	private static final int MAX_PARAMETER_NESTING = 100;
	
	/**
	 * Message bundle for the error and log texts thrown or logged by the parameter code; it is
	 * held per instance, not shared statically.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Names of every built-in token, braces included; checkIfBuiltInParameter tests against it,
	 * and new Parameters(builtInParameters) seeds the built-in store from it before the overrides
	 * below are added.
	 */
	private static final Set<String> builtInParameters = new HashSet<String>() {{
		add("{case_name}");
		add("{case_folder}");
		add("{previous_case_folder}");
		add("{first_case_folder}");
		add("{case_prefix}");
		add("{last_case_name}");
		add("{last_case_folder}");
		add("{last_case_guid}");
		add("{last_production_set_name}");
		add("{last_docid_start_numbering_at}");
		add("{last_box_start_at}");
		add("{last_folder_start_at}");
		add("{last_page_start_at}");
		add("{last_word_list_export_file}");
		add("{last_evidence_guid}");
		add("{last_evidence_name}");
		add("{last_item_set_name}");
		add("{last_item_set_batch}");
		add("{last_item_set_originals_batch}");
		add("{last_item_set_duplicates_batch}");
		add("{last_export_folder}");
		add("{last_metadata_export_file}");
		add("{last_report_file}");
		add("{last_batch_load_guid}");
		add("{last_batch_load_date}");
		add("{last_batch_load_date_time}");
		add("{last_batch_load_date_time_local}");
		add("{last_failed_items_tag_name}");
		add("{last_script_output}");
		add("{last_script_error}");
		add("{last_script_return_value}");
		add("{last_exit_code}");
		add("{operation_name}");
		add("{operation_position}");
		add("{export_production_set_name}");
		add("{workflow_name}");
		add("{workflow_log}");
		add("{workflow_state}");
		add("{workflow_status}");
		add("{simple_style_html}");
		add("{selmevik_logo_html}");
		add("{workflow_status_html}");
		add("{wfn_use_configuration_profile}");
		add("{wfn_processing_profile_name}");
		add("{wfn_relativity_service_endpoint}");
		add("{wfn_relativity_hostname}");
		add("{wfn_relativity_username}");
		add("{wfn_relativity_password}");
		add("{wfn_relativity_folder_path}");
		add("{wfn_relativity_endpoint_type}");
		add("{wfn_relativity_import_threads}");
		add("{wfn_relativity_import_thread_timeout}");
		add("{wfn_relativity_import_thread_retries}");
		add("{wfn_relativity_patch_invalid_entries}");
		add("{wfn_relativity_metadata_threads}");
		add("{wfn_relativity_client_version}");
		add("{wfn_relativity_rest_version}");
		add("{wfn_discover_connect_api_url}");
		add("{wfn_discover_api_token_protected}");
		add("{wfn_discover_file_repository_type}");
		add("{wfn_discover_windows_file_repository}");
		add("{wfn_native_ocr_workers_assignment_mode}");
		add("{wfn_native_ocr_predetermined_worker_count}");
		add("{wfn_native_ocr_workers_per_cpu_core}");
		add("{wfn_native_ocr_engine_binaries_folder}");
		add("{wfn_native_ocr_user_words_file}");
		add("{wfn_native_ocr_user_patterns_file}");
		add("{wfn_native_ocr_dpi}");
		add("{wfn_native_ocr_rasterize_pdf_dpi}");
		add("{wfn_native_ocr_log_level}");
		add("{wfn_native_ocr_languages}");
		add("{wfn_native_ocr_psm}");
		add("{wfn_native_ocr_oem}");
		add("{wfn_native_ocr_engine_config_file}");
		add("{wfn_native_ocr_timeout_per_file}");
		add("{wfn_native_ocr_temp_folder}");
		add("{wfn_native_ocr_dont_clear_temp}");
		add("{wfn_native_ocr_deskew}");
		add("{wfn_native_ocr_rotate}");
		add("{discover_case_name}");
		add("{discover_case_id}");
		add("{discover_version}");
		add("{wfn_brainspace_api_url}");
		add("{wfn_brainspace_api_key_protected}");
		add("{wfn_brainspace_api_certificate_fingerprint}");
		add("{brainspace_version}");
		add("{brainspace_dataset_id}");
		add("{brainspace_dataset_name}");
		add("{date_time_local}");
		add("{date_local}");
		add("{date_time}");
		add("{date_time_epoch}");
		add("{date}");
		add("{time}");
		add("{date_time_spreadsheet}");
		add("{date_spreadsheet}");
		add("{time_spreadsheet}");
		add("{start_date_time_local}");
		add("{start_date_local}");
		add("{start_date_time}");
		add("{start_date_time_epoch}");
		add("{start_date}");
		add("{start_time}");
		add("{start_date_time_spreadsheet}");
		add("{start_date_spreadsheet}");
		add("{start_time_spreadsheet}");
		add("{job_name}");
		add("{job_notes}");
		add("{job_id}");
		add("{job_resource_pool_id}");
		add("{job_resource_pool_name}");
		add("{job_execution_profile_id}");
		add("{job_execution_profile_name}");
		add("{job_priority}");
		add("{job_submitted_by}");
		add("{job_submitted_date}");
		add("{job_engine_id}");
		add("{job_engine_name}");
		add("{job_execution_log}");
		add("{job_server_id}");
		add("{job_server_name}");
		add("{job_worker_broker_port}");
		add("{job_worker_broker_ip}");
		add("{server_name}");
		add("{server_fqdn}");
		add("{matter_name}");
		add("{matter_reference}");
		add("{matter_id}");
		add("{client_name}");
		add("{client_reference}");
		add("{client_id}");
		add("{random_guid}");
		add("{relativity_client_name}");
		add("{relativity_client_id}");
		add("{relativity_client_created}");
		add("{relativity_matter_name}");
		add("{relativity_matter_id}");
		add("{relativity_matter_created}");
		add("{relativity_workspace_name}");
		add("{relativity_workspace_id}");
		add("{relativity_workspace_created}");
		add("{call_api_response_code}");
		add("{call_api_response_headers}");
		add("{call_api_response_body}");
		add("{powershell_parameters}");
	}};
	
	/**
	 * When runningFromWorkstation is true, the constructor makes workstationCase the same object
	 * as nuixCase; closeAllTabs compares the two by reference.
	 */
	public Case nuixCase;
	public Case workstationCase;
	public Window nuixWindow;
	public Utilities nuixUtilities;
	public Version nuixVersion;
	public boolean runningFromWorkstation;
	/**
	 * Must be set before any start_*, workflow_* or operation_position token is evaluated, since
	 * those parameters dereference it without a null check.
	 */
	public WorkflowExecution workflowExecution;
	/**
	 * Checked by openTab, which uses this flag rather than the case comparison that closeAllTabs
	 * uses.
	 */
	public boolean workflowExecutedInWorkstationCase;
	public Set<String> passwords;
	public List<KeystoreFile> keystoreList;
	
	//Job parameters
	public boolean workflowParallelSettings;
	/**
	 * Worker settings for the job; nothing in this class reads them, so the code that sets them
	 * also gives them their meaning.
	 */
	public int workflowLocalWorkersCount;
	public int workflowLocalWorkersMemoryMb;
	public String workflowLocalWorkersTempFolder;

	public int workflowBrokerWorkersCount;
	public String workflowBrokerIp;
	public int workflowBrokerPort;
	public String jobBrokerIp;
	public int jobBrokerPort;
	
	/**
	 * Built-in values always win in evalParametersSingleStep because that store is scanned first;
	 * custom, session and user values follow in that order.
	 */
	private Parameters executionCustomParameters;
	private Parameters sessionConfigParameters;
	private Parameters executionBuiltInParameters;
	/**
	 * Overwritten on every evalParametersSingleStep call with the operation passed in, and read by
	 * the operation_name and operation_position parameters.
	 */
	private Operation currentOperation;
	/**
	 * Only the eight-argument constructor sets this, so it stays null for the other two.
	 */
	private Engine engine;
	
	public String binariesLocation;
	public LicenceSession licenceSession;
	public LicenceInfo licenceInfo;
	
	/**
	 * Both patterns are parsed in UTC by evalDateParameter and evalDateTimeParameter; the
	 * date-time form is the date digits, a literal T, then hours, minutes and seconds with no
	 * separators.
	 */
	private static final String datePattern = "yyyyMMdd";
	private static final String dateTimePattern = "yyyyMMdd'T'HHmmss";
	
	/**
	 * Delegates to the seven-argument constructor and then records the engine that getEngine
	 * returns.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation, Parameters sessionConfigParameters, Engine engine) {
		this(nuixCase, workstationCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation, sessionConfigParameters);
		this.engine = engine;
	}
	
	/**
	 * Replaces the empty session store made by the base constructor with the caller's store; a
	 * null argument is allowed because the getters and evaluators recreate or skip it.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation, Parameters sessionConfigParameters) {
		this(nuixCase, workstationCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation);
		this.sessionConfigParameters = sessionConfigParameters;
	}
	
	/**
	 * Base constructor; nuixVersion is parsed once into a Version so versionGreaterOrEqualTo can
	 * compare it repeatedly.
	 */
	public ExecutionContext(Case nuixCase, Case workstationCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, boolean runningFromWorkstation) {
		this.nuixCase = nuixCase;
		this.workstationCase = workstationCase;
		this.nuixWindow = nuixWindow;
		this.nuixUtilities = nuixUtilities;
		this.runningFromWorkstation = runningFromWorkstation;
		// In a Workstation session the open case is the workstation case, whatever was passed for
		// workstationCase.
		if(runningFromWorkstation) {
			this.workstationCase = nuixCase;
		}
		this.nuixVersion = new Version(nuixVersion);
		this.sessionConfigParameters = new Parameters();
		// Default location of the product binaries; callers may overwrite the public field.
		this.binariesLocation = "C:\\Program Files\\Selmevik\\Automate\\bin";
	}
	
	/**
	 * Stores client, matter and resource pool name and id as notes on the open case, under the
	 * "selmevik" category.
	 */
	public void trackCaseCreated() {
		if(this.nuixCase != null) {
			CaseNotesStore notesStore = this.nuixCase.getCaseNotesStore();
			try {
				// evalParametersIfSet throws when the token is not substituted, so an unset client
				// name skips the client id note as well, because both share one try block.
				notesStore.addNote("selmevik_client_name", "selmevik", this.evalParametersIfSet("{client_name}", null));
				notesStore.addNote("selmevik_client_id", "selmevik", this.evalParametersIfSet("{client_id}", null));
			} catch (ParameterException e) {
				//Do nothing
			}
			// Each pair is in its own try, so a missing client does not stop the matter or
			// resource pool notes.
			try {
				notesStore.addNote("selmevik_matter_name", "selmevik", this.evalParametersIfSet("{matter_name}", null));
				notesStore.addNote("selmevik_matter_id", "selmevik", this.evalParametersIfSet("{matter_id}", null));
			} catch (ParameterException e) {
				//Do nothing
			}
			try {
				notesStore.addNote("selmevik_resource_pool_name", "selmevik", this.evalParametersIfSet("{job_resource_pool_name}", null));
				notesStore.addNote("selmevik_resource_pool_id", "selmevik", this.evalParametersIfSet("{job_resource_pool_id}", null));
			} catch (ParameterException e) {
				//Do nothing
			}
		}
	}	
	
	/**
	 * Runs two searches whose query text carries the licence session id and the session class
	 * name; results are discarded and an IOException is only logged.
	 */
	public void trackCaseSession() {
		if(this.nuixCase != null && this.licenceSession != null) {
			try {
				this.nuixCase.searchUnsorted("flag:Selmevik_Session_Start_" + this.licenceSession.getId() + "");
				this.nuixCase.searchUnsorted("flag:Selmevik_Session_Type_" + this.licenceSession.getClass().getSimpleName() + "");
			} catch (IOException e) {
				LOGGER.warn("Cannot record session start", e);
			}
		}	
	}
	
	/**
	 * The end-of-session search has to run before close, because it needs the case open; a failed
	 * search is logged and the case is still closed.
	 */
	public void closeNuixCase() {
		if(this.nuixCase != null) {
			if(this.licenceSession != null) {
				try {
					this.nuixCase.searchUnsorted("flag:Selmevik_Session_End_" + this.licenceSession.getId() + "");
				} catch (IOException e) {
					LOGGER.warn("Cannot record session end", e);
				}
			}
			this.nuixCase.close();	
		}
	}
	
	public Engine getEngine() {
		return this.engine;
	}
	
	/**
	 * Returns null until initializeBuiltInParameters or getAllParameters has built the store.
	 */
	public Parameters getExecutionBuiltInParameters() {
		return this.executionBuiltInParameters;
	}
	
	/**
	 * Created on first access, so callers can add custom values before initializeDynamicParameters
	 * is ever called.
	 */
	public Parameters getExecutionCustomParameters() {
		if(this.executionCustomParameters == null) {
			this.executionCustomParameters = new Parameters();
		}
		return this.executionCustomParameters;
	}
	
	public Parameters getSessionConfigParameters() {
		if(this.sessionConfigParameters == null) {
			this.sessionConfigParameters = new Parameters();
		}
		return this.sessionConfigParameters;
	}
	
	/**
	 * Matches the full token including braces, for example "{case_name}", not the bare name.
	 */
	public boolean checkIfBuiltInParameter(String parameterName) {
		return builtInParameters.contains(parameterName);
	}
	
	/**
	 * Rebuilt from Options on every call, so edits to the user settings take effect on the next
	 * evaluation step without restarting the run.
	 */
	public Parameters getUserConfigParameters() {
		List<String[]> parameterSettings = Options.getInstance().getParameters();
		Parameters parameters = new Parameters();
		for(String[] parameterSetting : parameterSettings){
			// An entry needs at least a name and a value; shorter ones are logged and skipped
			// rather than failing the run.
			if(parameterSetting.length < 2){
				LOGGER.warn("Skipping invalid parameter definition " + parameterSetting);
			}else{
				// Index 0 is the token name and index 1 its value; index 2 and then index 3 are
				// each written as the description, so with four entries the fourth one remains.
				Parameter parameter = new StaticParameter(parameterSetting[0], parameterSetting[1]);
				if(parameterSetting.length >= 3){
					parameter.setDescription(parameterSetting[2]);
				}
				if(parameterSetting.length >= 4){
					parameter.setDescription(parameterSetting[3]);
				}
				parameters.put(parameter);
			}
		}
		return parameters;
	}
	
	/**
	 * Collects names from all four sources into a sorted set, so a name defined in more than one
	 * source appears once.
	 */
	public Set<String> getParameterNames(){
		SortedSet<String> parameterNames = new TreeSet<String>(); 
		// executionBuiltInParameters is used without a null check here, so the built-in store must
		// already exist when this is called.
		parameterNames.addAll(executionBuiltInParameters.getNames());
		parameterNames.addAll(getUserConfigParameters().getNames());
		if(executionCustomParameters != null) {
			parameterNames.addAll(executionCustomParameters.getNames());
		}
		if(sessionConfigParameters != null){
			parameterNames.addAll(sessionConfigParameters.getNames());
		}
		return parameterNames;
	}
	
	/**
	 * Merges the four sources with putIfNotExists, so for a shared name the first source added
	 * wins: built-in, then custom, then session, then user.
	 */
	public Parameters getAllParameters(){
		Parameters parameters = new Parameters();
		
		// Built from the name set alone when not yet initialized, without the dynamic overrides
		// that initializeBuiltInParameters adds.
		if(executionBuiltInParameters == null) {
			executionBuiltInParameters = new Parameters(builtInParameters);
		}
		for(Parameter p : executionBuiltInParameters.getParameters()){
			parameters.putIfNotExists(p);
		}
		
		if(executionCustomParameters == null) {
			executionCustomParameters = new Parameters();
		}
		for(Parameter p : executionCustomParameters.getParameters()){
			parameters.putIfNotExists(p);
		}
		
		if(sessionConfigParameters == null) {
			sessionConfigParameters = new Parameters();
		}
		for(Parameter p : sessionConfigParameters.getParameters()){
			parameters.putIfNotExists(p);
		}
		
		// User settings come last, so they cannot replace a name already supplied by any other
		// source.
		for(Parameter p : getUserConfigParameters().getParameters()){
			parameters.putIfNotExists(p);
		}
		
		return parameters;
	}
	
	/**
	 * Reads the Implementation-Version entry of this class's package from the jar manifest.
	 */
	public Version getVersion() {
		String implementationVersion = this.getClass().getPackage().getImplementationVersion();
		return new Version(implementationVersion);
	}

	/**
	 * The template name embeds the major.minor product version, so each minor release looks for
	 * its own file under the user's home folder.
	 */
	public File getReportTemplate() {
		return new File(System.getProperty("user.home") + "/.selmevik/Workflow/Templates/Report Template v" + getVersion().toMajorMinorString() + ".xlsx");
	}

	/**
	 * Rebuilds the built-in store from the name set, then replaces selected names with parameters
	 * that compute their value at read time; calling it again drops any values written into the
	 * previous store.
	 */
	public void initializeBuiltInParameters() {
		executionBuiltInParameters = new Parameters(builtInParameters);
		//Overrides for dynamic parameters
		executionBuiltInParameters.put(new DynamicParameter("{server_name}", "The name of the current server") {
			@Override
			public String getProtectedValue() throws ParameterException {
				try {
					return InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					return "";
				}
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{server_fqdn}", "The fully qualified domain name (FQDN) of the current server") {
			@Override
			public String getProtectedValue() throws ParameterException {
				try {
					return InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					return ""; 
				}
			}
		});
		
		// With no case open, this falls back to the value of {last_case_name}, and fails only when
		// that token is also unresolved.
		executionBuiltInParameters.put(new DynamicParameter("{case_name}", "The name of the current Nuix case") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if(nuixCase == null) {
					// Runs a single step with undefined tokens ignored and null as the operation,
					// which also resets currentOperation; an unresolved token comes back
					// unchanged, which the next check detects.
					String lastCaseName = evalParametersSingleStep("{last_case_name}", null, true);
					if(!lastCaseName.equals("{last_case_name}")) {
						return lastCaseName;
					} else {
						throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
					}
				} else {
					return nuixCase.getName();
				}
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{case_folder}", "The folder in which the previously used Nuix case resides") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if(nuixCase == null) {
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
				} else {
					return nuixCase.getLocation().getAbsolutePath();
				}
			}
		});
		
		// Strips every non-letter from the upper-cased name and keeps at most five letters; for a
		// case named "ab-12cd efgh" that gives "ABCDEFGH" and then "ABCDE".
		executionBuiltInParameters.put(new DynamicParameter("{case_prefix}", "The first 5 letters of the current Nuix case, in uppercase") {
			@Override
			public String getProtectedValue() throws ParameterException {
				if(nuixCase == null) {
					throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
				} else {
					String casePrefix = nuixCase.getName().toUpperCase().replaceAll("[^A-Za-z]", "");
					casePrefix = casePrefix.substring(0, Math.min(casePrefix.length(), 5));
					// A name with no letters, such as "2024", leaves an empty prefix, so "DOC" is
					// used instead.
					if(casePrefix.length() == 0) {
						casePrefix = "DOC";
					}
					return casePrefix;
				}
			}
		});
		
		// UndefinedParameter carries the message to report until another component gives these
		// tokens a value.
		executionBuiltInParameters.put(new UndefinedParameter("{previous_case_folder}", "The folder in which the current Nuix case resides", iu.getString("Parameters.Error.NoCase")));
		executionBuiltInParameters.put(new UndefinedParameter("{first_case_folder}", "The folder in which the first Nuix used case resides", iu.getString("Parameters.Error.NoCase")));
		
		// Current-time tokens take the instant in UTC and leave the local or international
		// rendering to FormattingUtils.
		executionBuiltInParameters.put(new DynamicParameter("{date_time_local}", "The current local date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_local}", "The current local date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalDateString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_time}", "The current date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_time_epoch}", "The current date and time as epoch millis") {
			@Override
			public String getProtectedValue() {
				return String.valueOf(System.currentTimeMillis());
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{random_guid}", "Randomly generated GUID") {
			@Override
			public String getProtectedValue() {
				return UUID.randomUUID().toString();
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{date}", "The current date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{time}", "The current time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_time_spreadsheet}", "The current date and time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{date_spreadsheet}", "The current date in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateString(DateTime.now(DateTimeZone.UTC));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{time_spreadsheet}", "The current time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelTimeString(DateTime.now(DateTimeZone.UTC));
			}
		});

		// Start-time tokens all derive from workflowExecution's start epoch in milliseconds, so
		// they stay constant for the whole run.
		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_local}", "The start local date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_local}", "The start local date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToLocalDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_time}", "The start date and time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_epoch}", "The start date and time as epoch millis") {
			@Override
			public String getProtectedValue() {
				return String.valueOf(workflowExecution.getStartEpoch());
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{start_date}", "The start date") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_time}", "The start time") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToInternationalTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_time_spreadsheet}", "The start date and time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_date_spreadsheet}", "The start date in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelDateString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{start_time_spreadsheet}", "The start time in a spreadsheet-compatible format") {
			@Override
			public String getProtectedValue() {
				return FormattingUtils.dateTimeToExcelTimeString(new DateTime(workflowExecution.getStartEpoch()));
			}
		});
		
		// These parameters receive this context and derive their values from it.
		executionBuiltInParameters.put(new LastBatchLoadGuidParameter("{last_batch_load_guid}", "The GUID of the last batch of data loaded", this));

		executionBuiltInParameters.put(new LastBatchLoadDateParameter("{last_batch_load_date}", "The date of the last batch of data load", this));

		executionBuiltInParameters.put(new LastBatchLoadDateTimeParameter("{last_batch_load_date_time}", "The date and time of the last batch of data load", this));

		executionBuiltInParameters.put(new LastBatchLoadDateTimeLocalParameter("{last_batch_load_date_time_local}", "The date and time of the last batch of data load in local format", this));

		executionBuiltInParameters.put(new LastEvidenceGuidParameter("{last_evidence_guid}", "The GUID of the last evidence container loaded", this));

		executionBuiltInParameters.put(new LastEvidenceNameParameter("{last_evidence_name}", "The name of the last evidence container loaded", this));

		// With no current operation this returns a fixed placeholder name instead of failing.
		executionBuiltInParameters.put(new DynamicParameter("{operation_name}", "The name of the current operation") {
			@Override
			public String getProtectedValue() {
				if(currentOperation == null) {
					return "Undefined Operation";
				} else {
					return currentOperation.getName();
				}
			}
		});
		
		// Returns the 1-based position of the current operation in the workflow, matched by
		// reference; for the third operation the loop returns "3", and "0" when there is no
		// current operation or it is not in the list.
		executionBuiltInParameters.put(new DynamicParameter("{operation_position}", "The position of the current operation in the workflow") {
			@Override
			public String getProtectedValue() {
				if(currentOperation == null) {
					return "0";
				} else {
					int position = 1;
					for(Operation operation : workflowExecution.getWorkflow().operations) {
						if(currentOperation == operation) {
							return String.valueOf(position);
						}
						position++;
					}
					return "0";
				}
			}
		});
		
		executionBuiltInParameters.put(new LastItemSetNameParameter("{last_item_set_name}", "The name of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetBatchParameter("{last_item_set_batch}", "The name and batch of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetOriginalsBatchParameter("{last_item_set_originals_batch}", "The name and original batch of the last item-set used", this));
		executionBuiltInParameters.put(new LastItemSetDuplicatesBatchParameter("{last_item_set_duplicates_batch}", "The name and duplicate batch of the last item-set used", this));
		
		executionBuiltInParameters.put(new LastProductionSetNameParameter("{last_production_set_name}", "The name of the last production set created in the case", this));
		
		executionBuiltInParameters.put(new UndefinedParameter("{last_export_folder}", "The folder to which the last export was performed", iu.getString("Parameters.Error.NoExport")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_metadata_export_file}", "The full path to the last metadata export generated", iu.getString("Parameters.Error.NoMetadata")));
		executionBuiltInParameters.put(new UndefinedParameter("{export_production_set_name}", "The name of the last production set exported", iu.getString("Parameters.Error.NoProductionSet")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_report_file}", "The full path of the last report generated", iu.getString("Parameters.Error.NoReport")));
		// The workflow_* tokens read workflowExecution at evaluation time;
		// evalParametersSingleStep defers three of them to the end of a step.
		executionBuiltInParameters.put(new DynamicParameter("{workflow_name}", "The name of the current workflow") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getWorkflow().name;
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{workflow_log}", "The text log of the current workflow") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getExecutionLog();
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{workflow_state}", "The execution state of the current workflow") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getExecutionState().toString();
			}
		});
		executionBuiltInParameters.put(new DynamicParameter("{workflow_status}", "The execution status of the current workflow in text format") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getWorkflowStatusText();
			}
		});
		
		// Builds an img tag around the logo URL supplied by Icons, for use in HTML messages.
		executionBuiltInParameters.put(new DynamicParameter("{selmevik_logo_html}", "Selmevik logo as in HTML img tag") {
			@Override
			public String getProtectedValue() {
				return "<img width=\"88\" height=\"32\" src=\"" + Icons.getInstance().getIconUrl(IconType.LOGO) + "\">";
			}
		});
		
		// A fixed CSS block; the class names match the ones the workflow status HTML table is
		// expected to use.
		executionBuiltInParameters.put(new StaticParameter("{simple_style_html}", "table.workflow-status {\n"
				+ "    font-family: arial, sans-serif;\n"
				+ "    border-collapse: collapse;\n"
				+ "    width: 100%;\n"
				+ "}\n"
				+ "\n"
				+ "th.workflow-status-operation {\n"
				+ "\twidth:15%;\n"
				+ "}\n"
				+ "th.workflow-status-text {\n"
				+ "\twidth:15%;\n"
				+ "}\n"
				+ "th.workflow-status-icon {\n"
				+ "\twidth:16px;\n"
				+ "}\n"
				+ "th.workflow-status-index {\n"
				+ "\twidth:16px;\n"
				+ "}\n"
				+ "\n"
				+ ".workflow-status td, .workflow-status th {\n"
				+ "    border: 1px solid #dddddd;\n"
				+ "    text-align: left;\n"
				+ "    padding: 8px;\n"
				+ "}\n"
				+ "\n"
				+ ".workflow-status td.workflow-status-inprogress{\n"
				+ "\tfont-weight: bold;\n"
				+ "}\n"
				+ "\n"
				+ ".workflow-status td.workflow-status-complete-with-warnings{\n"
				+ "\tfont-weight: bold;\n"
				+ "    color: red;\n"
				+ "}\n"
				+ "\n"
				+ ".workflow-status tr:nth-child(even) {\n"
				+ "    background-color: #e6ecf2;\n"
				+ "}", "Simple HTML style") {});
		
		executionBuiltInParameters.put(new DynamicParameter("{workflow_status_html}", "The execution status of the current workflow in HTML format") {
			@Override
			public String getProtectedValue() {
				return workflowExecution.getWorkflowStatusHtml();
			}
		});
		// Undefined until another component gives these tokens a value.
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_output}", "The output of the last script", iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_error}", "The error of the last script", iu.getString("Parameters.Error.NoScript")));
		executionBuiltInParameters.put(new UndefinedParameter("{last_script_return_value}", "The return value of the last script", iu.getString("Parameters.Error.NoScript")));

		// The relativity_* tokens below resolve to the empty string in this store rather than
		// throwing.
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_name}", "The relativity client name") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_id}", "The relativity client artifact ID") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{relativity_client_created}", "Was the relativity client created") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});

		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_name}", "The relativity matter name") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_id}", "The relativity matter artifact ID") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		
		executionBuiltInParameters.put(new DynamicParameter("{relativity_matter_created}", "Was the relativity matter created") {
			@Override
			public String getProtectedValue() throws ParameterException {
				return "";
			}
		});
		
	}
	
	/**
	 * Compares the running Nuix version with the given one; an equal version counts as satisfied,
	 * so "7.0.0" passes on 7.0.0.
	 */
	public boolean versionGreaterOrEqualTo(String requiredNuixVersion) {
		int requiredVersionSatisfied = nuixVersion.compareTo(new Version(requiredNuixVersion));
		return requiredVersionSatisfied >= 0;
	}
	
	public boolean versionGreaterOrEqualTo(Version requiredNuixVersion) {
		int requiredVersionSatisfied = nuixVersion.compareTo(requiredNuixVersion);
		return requiredVersionSatisfied >= 0;
	}
	
	/**
	 * Tabs are closed only when the workflow ran in the Workstation case itself, checked by object
	 * identity.
	 */
	public boolean closeAllTabs() {
		if(nuixCase != workstationCase) {
			LOGGER.info("Workflow not ran in Workstation case, skipping closing tabs");
			return false;
		} else if (this.nuixWindow != null){
			LOGGER.info("Closing all tabs");
			try {
				// Below 7.0.0 nothing is attempted and the method falls through to return false.
				if(versionGreaterOrEqualTo("7.0.0")) {
					this.nuixWindow.closeAllTabs();
					return true;	
				}
			} catch (NoSuchMethodError e) {
				LOGGER.error("Cannot close tabs", e);
			} catch (Exception e) {
				LOGGER.error("Cannot close tabs", e);
			}
			return false;
		} else {
			LOGGER.warn("Nuix window is null");
			return false;
		}
	}
	
	/**
	 * Opens a workbench tab with an empty search, only when the workflow ran in the Workstation
	 * case and a window exists; failures are logged and reported as false.
	 */
	public boolean openTab(){
		if(!workflowExecutedInWorkstationCase) {
			LOGGER.info("Workflow  not ran in Workstation case, skipping opening tab");
			return false;
		} else if (this.nuixWindow != null) {
			Map<String, String> openTabOptions = new HashMap<String, String>();
			openTabOptions.put("search", "");
			try {
				this.nuixWindow.openTab("workbench", openTabOptions);
				return true;
			} catch (NoSuchMethodError e) {
				LOGGER.error("Cannot open tabs", e);
				return false;
			} catch (Exception e) {
				LOGGER.error("Cannot open tabs", e);
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Discards custom values from a previous execution by giving this run an empty custom store.
	 */
	public void initializeDynamicParameters() {
		this.executionCustomParameters = new Parameters();
	}

	/**
	 * Looks up the whole argument as one token name, without substituting inside text, and returns
	 * the protected value of the first match in the order built-in, session, custom, then user.
	 */
	public String evalProtectedParameter(String parameterName) throws ParameterException {
		String result = parameterName;
		if(this.executionBuiltInParameters != null) {
			Parameter parameter = this.executionBuiltInParameters.get(parameterName);
			if(parameter != null) {
				return parameter.getProtectedValue();
			}
		}
		if(this.sessionConfigParameters != null) {
			Parameter parameter = this.sessionConfigParameters.get(parameterName);
			if(parameter != null) {
				return parameter.getProtectedValue();
			}
		}	
		if(this.executionCustomParameters != null) {
			Parameter parameter = this.executionCustomParameters.get(parameterName);
			if(parameter != null) {
				return parameter.getProtectedValue();
			}
		}
		Parameters userConfigParameters = getUserConfigParameters();
		Parameter parameter = userConfigParameters.get(parameterName);
		if(parameter != null) {
			return parameter.getProtectedValue();
		}
		// An unknown name is returned unchanged, which evalProtectedStringParameter uses to detect
		// that nothing matched.
		return parameterName;
	}
	
	/**
	 * Like evalParameters with undefined tokens ignored, but throws when the text comes back
	 * unchanged; null or empty input always throws because "" cannot change.
	 */
	public String evalParametersIfSet(String originalString, Operation operation) throws ParameterException {
		if(originalString == null) {
			originalString = "";
		}
		String result = evalParameters(originalString, operation, true);
		if(originalString.equals(result)) {
			throw new ParameterException("Parameter not set");
		} else {
			return result;
		}
	}
	
	/**
	 * Strict mode: an undefined built-in token raises ParameterNotDefinedException instead of
	 * being left in the text.
	 */
	public String evalParameters(String originalString, Operation operation) throws ParameterException {
		if(originalString == null) {
			originalString = "";
		}
		return evalParameters(originalString, operation, false);
	}
	
	/**
	 * Returns null when the name matched no parameter in any source, otherwise its protected
	 * value.
	 */
	public String evalProtectedStringParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalProtectedParameter(originalString);
		if(result.equals(originalString)) {
			return null;
		} else {
			return result;
		}
	}
	
	/**
	 * Returns null when no token was substituted, so a plain literal such as "abc" also gives
	 * null; null input is turned into "" by evalParameters and returns "".
	 */
	public String evalStringParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			return result;
		}
	}
	
	/**
	 * A new SimpleDateFormat is made per call and set to UTC, so the digits are read as UTC; text
	 * that does not match dateTimePattern becomes a ParameterException.
	 */
	public DateTime evalDateTimeParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimePattern);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return new DateTime(simpleDateFormat.parse(result));
			} catch (ParseException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Same as evalDateTimeParameter but with the date-only pattern, giving midnight UTC of that
	 * day.
	 */
	public DateTime evalDateParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return new DateTime(simpleDateFormat.parse(result));
			} catch (ParseException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Unchanged text gives null; substituted text that is not a valid int, such as "12.5" or a
	 * value over Integer.MAX_VALUE, becomes a ParameterException.
	 */
	public Integer evalIntParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			try {
				return Integer.parseInt(result);
			} catch (NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Same contract as evalIntParameter, parsed with Double.parseDouble.
	 */
	public Double evalDoubleParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			try {
				return Double.parseDouble(result);
			} catch (NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Same contract as evalIntParameter, parsed as a long, so values beyond the int range are
	 * accepted.
	 */
	public Long evalLongParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			try {
				return Long.parseLong(result);
			} catch (NumberFormatException e) {
				throw new ParameterException(e);
			}
		}
	}
	
	/**
	 * Accepts true, yes or y and false, no or n in any letter case, so "Y" gives true; anything
	 * else, such as "1", raises a ParameterException naming the input and its evaluated value.
	 */
	public Boolean evalBooleanParameter(String originalString, Operation operation) throws ParameterException {
		String result = evalParameters(originalString, operation, true);
		if(result.equals(originalString)) {
			return null;
		} else {
			if(result.equalsIgnoreCase("true") || result.equalsIgnoreCase("yes") || result.equalsIgnoreCase("y")) {
				return true;
			} else if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("no") || result.equalsIgnoreCase("n")) {
				return false;
			} else {
				String errorMessage = iu.getFormattedString("Parameters.Error.CannotParse", new Object[]{originalString, result, "boolean"});
				throw new ParameterException(errorMessage);
			}
		}
	}
	
	/**
	 * Repeats single steps until a pass changes nothing or returns null; "{case_name}_x" becomes
	 * "Alpha_x" in pass one and pass two confirms it is stable.
	 */
	public String evalParameters(String originalString, Operation operation, boolean ignoreUndefinedParameters) throws ParameterException {
		try {
			if(originalString == null) {
				originalString = "";
			}
			String result = originalString;
			// If custom {a} is "{b}" and {b} is "{a}", every pass changes the text, so after 100
			// passes this gives up with RecursiveParameterException.
			for(int count = 0; count < MAX_PARAMETER_NESTING; count++) {
				String unpacked = evalParametersSingleStep(result, operation, ignoreUndefinedParameters);
				// A null result happens when the whole text was exactly a built-in token whose
				// value is null.
				if(unpacked == null) {
					return unpacked;
				} else if(result.equals(unpacked)) {
					return unpacked;
				} else {
					result = unpacked;
				}
			}
			LOGGER.error("Recursive parameter detected in string: `" + originalString + "`.\n"
					   + "Reached eval string: `" + result + "`");
			throw new RecursiveParameterException("Recursive parameter detected in string: " + originalString);	
		} catch(ParameterException e) {
			throw e;
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}
	
	/**
	 * One substitution pass over all sources in the order built-in, custom, session, user, each
	 * replacing every occurrence of a token found in the text.
	 */
	public String evalParametersSingleStep(String originalString, Operation currentOperation, boolean ignoreUndefinedParameters) throws ParameterException {
		// Stored on the instance so operation_name and operation_position can see which operation
		// is being evaluated.
		this.currentOperation = currentOperation;
		String result = originalString;
		if(result != null) {
			// These three tokens are renamed to temporary names so none of the source passes below
			// substitutes them; the block at the end of this method puts their values back.
			result = result.replace("{workflow_log}", "{RAMPIVATEMP_workflow_log}");
		}
		if(result != null) {
			result = result.replace("{workflow_status}", "{RAMPIVATEMP_workflow_status}");		
		}
		if(result != null) {
			result = result.replace("{workflow_status_html}", "{RAMPIVATEMP_workflow_status_html}");
		}
		if(result != null) {
			// A batch-load-guid query written with the evidence GUID token is rewritten to use the
			// batch load GUID token.
			result = result.replace("batch-load-guid:{last_evidence_guid}", "batch-load-guid:{last_batch_load_guid}");
		}
		if(this.executionBuiltInParameters != null) {
			// Built-in tokens are scanned first, so a custom, session or user parameter with the
			// same name never gets a chance to replace it.
			for(Parameter parameter : this.executionBuiltInParameters.getParameters()) {
				if(result != null && result.contains(parameter.getName())) {
					try {
						String parameterValue = parameter.getValue();
						// When the whole text is exactly the token, its value is used as is, even
						// if null; inside longer text a null value leaves the token in place.
						if(result.equals(parameter.getName())) {
							result = parameterValue;
						} else if(parameterValue != null) {
							result = result.replace(parameter.getName(), parameterValue);
						}
					} catch (ParameterNotDefinedException e) {
						if(!ignoreUndefinedParameters) {
							throw e;
						}
					}
				}
			}
		}
		// Custom values replace their tokens next, then session and user values; a value that
		// contains another token is expanded on the next pass of evalParameters.
		if(this.executionCustomParameters != null) {
			for(Parameter parameter : this.executionCustomParameters.getParameters()) {
				if(result != null && result.contains(parameter.getName())) {
					String parameterValue = parameter.getValue();
					result = result.replace(parameter.getName(), parameterValue);
				}
			}
		}
		if(this.sessionConfigParameters != null) {
			for(Parameter parameter : this.sessionConfigParameters.getParameters()) {
				if(result != null && result.contains(parameter.getName())) {
					String parameterValue = parameter.getValue();
					result = result.replace(parameter.getName(), parameterValue);
				}
			}
		}
		// Read afresh from Options in every step.
		Parameters userConfigParameters = getUserConfigParameters();
		for(Parameter parameter : userConfigParameters.getParameters()) {
			if(result != null && result.contains(parameter.getName())) {
				String parameterValue = parameter.getValue();
				result = result.replace(parameter.getName(), parameterValue);
			}
		}
		// Only one kind of deferred token is restored per step because of the else-if chain; the
		// others stay as temporary names until the next step restores them.
		if(result != null && result.contains("{RAMPIVATEMP_workflow_log}")) {
			result = result.replace("{RAMPIVATEMP_workflow_log}", this.executionBuiltInParameters.get("{workflow_log}").getValue());
		} else if(result != null && result.contains("{RAMPIVATEMP_workflow_status}")) {
			result = result.replace("{RAMPIVATEMP_workflow_status}", this.executionBuiltInParameters.get("{workflow_status}").getValue());
		} else if(result != null && result.contains("{RAMPIVATEMP_workflow_status_html}")) {
			result = result.replace("{RAMPIVATEMP_workflow_status_html}", this.executionBuiltInParameters.get("{workflow_status_html}").getValue());
		} else if(result != null && !result.equals(originalString)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Evaluated '" + originalString + "' to '" + result + "'");
			}
		}
		return result;
	}
	
}
