/*
 * Applies a workflow's configuration step at run time. It fills the step's parameters from session
 * values, can prompt the user, publishes the parameters into the execution's shared custom
 * parameters, checks them, and can save them to the global options. It then resolves file paths
 * through the execution context and loads a preferences profile, a password list or file, and
 * keystores from a TSV file and from single-keystore parameters. Passwords, keystores and
 * parallel-processing settings are then copied onto the execution context. Most problems become
 * warnings so the step carries on; a cancelled prompt or an unreadable profile ends it in the
 * error state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.configuration.KeystoreFile;
import com.selmevik.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * Reads its settings from inherited fields (flags, paths, password and keystore lists, worker
 * settings) and writes its results into executionContext, so later steps of the execution see what
 * this step resolved.
 */
public class ConfigurationOperationImplementation extends ConfigurationOperation implements Serializable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationOperation.class);

	/**
	 * Holds the values of protected or masked parameters while they are blanked. It is transient,
	 * so values held here are not written when the operation is serialized.
	 */
	private transient Map<String,String> sensitiveParameters=new HashMap<>();
	
	
	/**
	 * Runs the whole configuration step in a fixed order: seeding, prompting, publishing,
	 * checking, persisting, then resolving files, keystores, passwords and worker settings. It
	 * returns early, without trackFinished, in two cases: when the prompt is cancelled or when the
	 * profile file cannot be read or imported.
	 */
	@Override
	public void startTriggered() {
		
		//Add log entries
		if (useConfigurationProfile) {
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.NuixConfigurationProfile",profileFilePath));
		}
		if (useProcessingProfile) {
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ProcessingProfile",processingProfileName));
		}
		if (promptAtExecution) {
			addExecutionLog(iu.getString("ConfigurationOperation.Log.PromptForConfigurationSettingsAtExecution"));
		}
		if (persistParameters) {
			addExecutionLog(iu.getString("ConfigurationOperation.Log.PersistParameters"));
		}
		
		// Session values win over the step's stored values, but only for names the session
		// defines. If a session value cannot be evaluated, a warning is added and the local value
		// is kept.
		Parameters sessionParameters=executionContext.getSessionConfigParameters();
		//pre-set values from session
		for (StaticParameter localParameter:parameters) {
			Parameter sessionParameter=sessionParameters.get(localParameter.getName());
			if (sessionParameter!=null) {
				try {
					localParameter.setValue(sessionParameter.getProtectedValue());
				} catch (ParameterException e) {
					LOGGER.error("Cannot evaluate session parameter "+sessionParameter.getFriendlyNameAndName()+" value",e);
					addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateJobParameter",sessionParameter.getFriendlyNameAndName(),e.getLocalizedMessage()));
				}
			}
		}
		
		Parameters executionCustomParameters=executionContext.getExecutionCustomParameters();
		
		//Prompt
		if (promptAtExecution) {
			// The prompt receives this operation, so it can edit the parameters before they are
			// published. A cancel records the exception and the ERROR state, and skips every step
			// below.
			try {
				executionContext.workflowExecution.fireOnConfigurationPrompt(this);
			} catch (UserCancelledException e) {
				//ignore local parameters
				executionState=ExecutionState.ERROR;
				exception=e;
				return;
			}
		} 
		
		//put local parameters into the common parameters which we can modify
		for (Parameter parameter:parameters) {
			// Runs after the prompt, so whatever values the parameters hold once the prompt
			// returns are the ones put into the shared custom parameters.
			executionCustomParameters.put(parameter);
		}			
		
		//Test parameters values
		for (Parameter parameter:parameters) {
			// Each parameter is evaluated by name through the execution context, then validated.
			// Both an evaluation failure and an invalid value only add a warning, so a bad
			// parameter never stops the step.
			try {
				String value = executionContext.evalParameters(parameter.getName(), this);
				try {
					parameter.checkIfValueIsValid(value);
				} catch (IllegalArgumentException e) {
					addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",parameter.getFriendlyNameAndName(),e.getLocalizedMessage()));
				}
			} catch (ParameterException e) {
				LOGGER.error("Parameter "+parameter.getName()+" cannot be evaluated"+e);
				addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateParameter",parameter.getFriendlyNameAndName(),e.getLocalizedMessage()));
			}
		}			
		
		//Update persisted parameters
        if (persistParameters) {
            LOGGER.info("Persisting parameters");
            // Copies the stored option pairs into a LinkedHashMap keyed by name, so existing order
            // is kept and later puts replace values in place.
            List<String[]> optionsParameters = Options.getInstance().getParameters();
            Map<String, String> optionsParametersValues = new LinkedHashMap<>();
            for (String[] optionsParameter : optionsParameters) {
                optionsParametersValues.put(optionsParameter[0],optionsParameter[1]);
            }

            for (StaticParameter parameter : parameters) {
                // An empty value deletes the stored entry instead of saving a blank. For example,
                // stored [a=1, b=2] with parameters b="" and c="3" ends as [a=1, c=3].
                if (parameter.getProtectedValue().length() == 0) {
                    optionsParametersValues.remove(parameter.getName());
                } else {
                	optionsParametersValues.put(parameter.getName(),parameter.getProtectedValue());
                }
            }

            List<String[]> optionsPlaceholders = new ArrayList<>();
            for (String parameterName : optionsParametersValues.keySet()) {
                optionsPlaceholders.add(new String[]{parameterName, optionsParametersValues.get(parameterName)});
            }

            // The merged map is written back as a whole list, replacing what the options held
            // before.
            Options.getInstance().setPlaceholders(optionsPlaceholders);
        }
        
        //make sure passwords file is populated with actual value
        try {
			// On failure the path keeps its unevaluated text and only a warning is added. The
			// password file load further down then uses that text as is.
			passwordFilePath=executionContext.evalParameters(passwordFilePath,this);
		} catch (ParameterException e) {
			LOGGER.error("Could not evaluate passwords file path");
			addWarning(iu.getString("ConfigurationOperation.Warning.CouldNotEvaluatePasswordsFilePath"));
		}
        
        //UpdateLog with information about password list
        if(passwordSettingsType == PasswordSettingsType.PASSWORD_LIST) {
			addExecutionLog(iu.getNumeralString("ConfigurationOperation.Log.UsingPasswordListWith",passwordList.size()));
		}else if(passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.UsingPasswordsFile",passwordFilePath));
		}
        
        //make sure Keystore tsv file is populated with actual value
        try {
			// Evaluated here so the emptiness check and file lookup further down work on the
			// resolved path; a failure leaves the raw text.
			keyStoreFilePath=executionContext.evalParameters(keyStoreFilePath,this);
		} catch (ParameterException e) {
			LOGGER.warn("Could not evaluate keystore tsv file path",e);
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateKeystore",e.getLocalizedMessage()));
		}
        
		//profile
		if (useConfigurationProfile) {
			
			//profile path
			try {
				profileFilePath=executionContext.evalParameters(profileFilePath,this);
			} catch (ParameterException e) {
				addWarning(e.getLocalizedMessage());
			}			
			// The built-in flag is set before the profile file is opened, so it is present even
			// when the import below fails and the step ends in error.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_use_configuration_profile}","true"));
			
            // A failed path evaluation leaves the raw text, which then usually fails to open and
            // ends the step with an error.
            File preferencesFile = new File(profileFilePath);
				try (InputStream is = new BufferedInputStream(Files.newInputStream(preferencesFile.toPath()))) {
	                try {
	                    // The two existing preference nodes under the user root are cleared before
	                    // the import, so keys absent from the profile do not survive from an
	                    // earlier run. If the clear fails, that is only logged and the import
	                    // still goes ahead.
	                    Preferences.userRoot().node("com/nuix/investigator/export").removeNode();
	                    Preferences.userRoot().node("com/nuix/investigator/wizard").removeNode();
	                } catch (BackingStoreException e) {
	                    LOGGER.warn("Cannot remove user preferences");
	                }
	                Preferences.importPreferences(is);
	            }catch (InvalidPreferencesFormatException | IOException e) {
					LOGGER.error("Preferences file "+preferencesFile.getAbsolutePath()+" could not be opened.",e);
					exception=new IOException(iu.getFormattedString("ConfigurationOperation.Exception.PreferencesFileCouldNotBeOpened",preferencesFile.getAbsoluteFile(), e.getLocalizedMessage()));
	                executionState=ExecutionState.ERROR;
	                return;
				}
				LOGGER.info("Preferences file "+preferencesFile.getAbsolutePath()+" loaded successfully.");
        }		
		
		//add processing profile
		if (useProcessingProfile) {
			// Exposes the chosen processing profile name to later steps as a built-in parameter.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_processing_profile_name}",processingProfileName));
		}				
		
		//add parameters to the log
		for (StaticParameter parameter:parameters) {
			// Values go to the log masked, never as their plain value.
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.Parameter",parameter.getFriendlyNameAndName(),parameter.getMaskedValue()));
		}			
		
		if(passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE) {
			try {
				// Each row of the file becomes one password. Only the first column is used when
				// passwords are copied to the context below. A load failure adds a warning and
				// leaves passwordList as it was.
				passwordList = FileUtils.loadNoColumnTsv(new File(passwordFilePath));
			} catch (IOException e1) {
				addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadPasswordFile",e1.getLocalizedMessage()));
				LOGGER.warn("Cannot load password file",e1);
			}
		}

		// Guarantees the context holds a non-null keystore list even when no keystore is
		// configured.
		if(executionContext.keystoreList==null) {
			executionContext.keystoreList=new ArrayList<>();
		}

		//check keystore path 
		String keystoreTsvParameter="{keystore_tsv}";
		// An unresolved placeholder evaluates to its own text. So an unchanged result means the
		// {keystore_tsv} parameter is not defined, and the configured keystore path is kept.
		try {
				String evaluatedKeystoreTsvParameter=executionContext.evalParameters(keystoreTsvParameter, this);

				if (!evaluatedKeystoreTsvParameter.equals(keystoreTsvParameter)) {
					//load keystore records from provided file
					File keystoreTsv = new File(evaluatedKeystoreTsvParameter);
					if(!keystoreTsv.exists()) {
						//log warning and ignore
						addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists",evaluatedKeystoreTsvParameter));
					}else {
						// A defined and existing {keystore_tsv} file overrides the configured
						// keystore path; a missing one only warns and keeps the configured path.
						keyStoreFilePath=evaluatedKeystoreTsvParameter;
						
						//update log with information
						addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath",keystoreTsvParameter,evaluatedKeystoreTsvParameter));
					}
				}
		} catch (ParameterException e) {
			LOGGER.warn("Could not evaluate parameter",e);
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keystoreTsvParameter,e.getLocalizedMessage()));
		}	
		
		// An empty path means no keystore TSV is configured, and this whole block is skipped.
		if (!keyStoreFilePath.equals("")){
			File keystoreFile = new File(keyStoreFilePath);
			if (keystoreFile.exists()) {	
				try {
					List<Object[]> storeList = FileUtils.loadVariableColumnDetectFormatFile(keystoreFile);
					// Row 0 is the header. An empty file gives an empty header, so every
					// required-column check below fails with a "column not found" warning.
					String[] header=storeList.isEmpty() ? new String[0] : (String[]) storeList.get(0);
					int pathPos=-1;
					int passwordPos=-1;
					int aliasPos=-1;
					int aliasPasswordPos=-1;
					int targetPos=-1;
					for(int index=0;index<header.length;index++) {
						// Header names match regardless of case, e.g. "PATH" or "path". Unknown
						// columns are ignored, and a repeated known column throws, which the catch
						// below turns into a warning.
						switch (header[index].toLowerCase()) {
						case "path":
							if(pathPos==-1) {
								pathPos=index;
								LOGGER.info("Detected Path column at: "+(pathPos+1));
							}else {
								throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Path"));
							}
							break;
						case "password":
							if(passwordPos==-1) {
								passwordPos=index;
								LOGGER.info("Detected Password column at: "+(passwordPos+1));
							}else {
								throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Password"));
							}				
							break;
						case "alias":
							if(aliasPos==-1) {
								aliasPos=index;
								LOGGER.info("Detected Alias column at: "+(aliasPos+1));
							}else {
								throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Alias"));
							}				
							break;
						case "aliaspassword":
							if(aliasPasswordPos==-1) {
								aliasPasswordPos=index;
								LOGGER.info("Detected Alias Password column at: "+(aliasPasswordPos+1));
							}else {
								throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","AliasPassword"));
							}				
							break;
						case "target":
							if(targetPos==-1) {
								targetPos=index;
								LOGGER.info("Detected Target column at: "+(targetPos+1));
							}else {
								throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Target"));
							}				
							break;
						}
					}
					
					// All five columns must be present. The first missing one aborts the load, and
					// no row is read.
					if (pathPos==-1) {throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Path"));}
					if (passwordPos==-1) {throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Password"));}
					if (aliasPos==-1) {throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Alias"));}
					if (aliasPasswordPos==-1) {throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","AliasPassword"));}
					if (targetPos==-1) {throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Target"));}
					
					//keystore path -> index in keystoreList
					Map<String,Integer> keystoreFilePaths=new HashMap<>();
					// Rows start at 1 to skip the header, so the row number in the log counts data
					// rows from 1.
					for(int i=1;i<storeList.size();i++) {
						String[] values=(String[]) storeList.get(i);
						String path=values[pathPos];
						// A missing path throws IllegalArgumentException, not IOException, so the
						// catch below does not handle it and it leaves startTriggered.
						if (path==null || path.equals("")) {
							LOGGER.error("Keystore path at row: "+i+" is not defined.");
							throw new IllegalArgumentException(iu.getString("ConfigurationOperation.Exception.KeystorePathNotDefined"));
						}
						String password=values[passwordPos];
						String alias=values[aliasPos];
						String aliasPassword=values[aliasPasswordPos];
						String target=values[targetPos];
						
						// Rows sharing a path are merged into one keystore. Later rows only add
						// aliases; their password and target values are not used.
						if (keystoreFilePaths.containsKey(values[pathPos])) {
							LOGGER.info("Existing keystore: "+path+", adding aliases");
							addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ExistingKeystore",alias,path));
							int existingKeystoreIndex=keystoreFilePaths.get(path);
							// The alias map is copied, extended, then set back. A repeated alias
							// overwrites the earlier alias password.
							Map<String, Object> keyPasswords=new HashMap<>(keystoreList.get(existingKeystoreIndex).getKeyPasswords());
							if (alias!=null && !alias.equals("")) {
								keyPasswords.put(alias, aliasPassword);
							}
							keystoreList.get(existingKeystoreIndex).setKeyPasswords(keyPasswords);
							
						}else {
							LOGGER.info("Adding keystore from: "+path);
							addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.AddingKeystore",path));
							Map<String, Object> keyPasswords=new HashMap<>();
							if (alias!=null && !alias.equals("")) {
								keyPasswords.put(alias, aliasPassword);
							}
							
							// Records the index the new keystore is about to take, since add
							// appends at the end of the list. For example, with two keystores
							// already present, the new one is at index 2.
							keystoreFilePaths.put(path,keystoreList.size());
							
							keystoreList.add(
								new KeystoreFile(
										path,
										password,
										keyPasswords,
										target								
									)
							);
						}										
					}	
				}catch (IOException e) {
					addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadKeystore",e.getLocalizedMessage()));
					LOGGER.warn("Cannot load password file",e);
				}
			}else {
				addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists",keyStoreFilePath));
				LOGGER.warn("Keystore file does not exist");
			}													
		}
		
		//load single keystore if defined as parameter
		try {
			
			String keystorePath="{keystore_file_path}";
            // Same placeholder test as above: an unchanged result means no single keystore is
            // defined and nothing is added.
            String evaluatedKeystorePath=executionContext.evalParameters(keystorePath, this);
            
            if (!evaluatedKeystorePath.equals(keystorePath)) {
            	
            	addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath",keystorePath,evaluatedKeystorePath));
            	
    			String evaluatedKeystorePassword=executionContext.evalParameters("{keystore_file_password}", this);
    			String evaluatedKeystoreAlias=executionContext.evalParameters("{keystore_file_alias}", this);
    			String evaluatedKeystoreAliasPassword=executionContext.evalParameters("{keystore_file_alias_password}", this);
    			String evaluatedKeystoreTarget=executionContext.evalParameters("{keystore_file_target}", this);
    			
    			
    			// Each optional setting that is still an unresolved placeholder becomes null.
    			// Passwords are logged only as asterisks.
    			if(evaluatedKeystorePassword.equals("{keystore_file_password}")) {
    				evaluatedKeystorePassword=null;
    			}else {
    				//update log
    				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePassword","{keystore_file_password}","**********"));
    			}
    			if(evaluatedKeystoreAlias.equals("{keystore_file_alias}")) {
    				evaluatedKeystoreAlias=null;
    			}else {
    				//update log
    				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAlias","{keystore_file_alias}",evaluatedKeystoreAlias));
    			}
    			if(evaluatedKeystoreAliasPassword.equals("{keystore_file_alias_password}")) {
    				evaluatedKeystoreAliasPassword=null;
    			}else {
    				//update log
    				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAliasPassword","{keystore_file_alias_password}","**********"));
    				
    			}
    			if(evaluatedKeystoreTarget.equals("{keystore_file_target}")) {
    				evaluatedKeystoreTarget=null;
    			}else {
    				//update log
    				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreTarget","{keystore_file_target}",evaluatedKeystoreTarget));
    			}
    			
    			
    			// An alias is recorded only when one is defined; its password may still be null.
    			HashMap<String, Object> keyPasswords=new HashMap<>();
    			if(evaluatedKeystoreAlias!=null) {
    				keyPasswords.put(evaluatedKeystoreAlias, evaluatedKeystoreAliasPassword);
    			}
    			
    			// Appended after any keystores from the TSV file. No check is made against paths
    			// already loaded.
    			keystoreList.add(
    				new KeystoreFile(
    					evaluatedKeystorePath,
    					evaluatedKeystorePassword,
    					keyPasswords,
    					evaluatedKeystoreTarget
    				)
    			);            	
            }
            
		} catch (ParameterException e3) {
			LOGGER.warn("Could not evaluate parameter",e3);
			addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keyStoreFilePath,e3.getLocalizedMessage()));
		}			
				
		//Add additional keystores to execution context
		if (keystoreList!=null && keystoreList.size()>0) {
			executionContext.keystoreList=new ArrayList<>(keystoreList);
		}		
		
		//populate password list to the execution context
		if(passwordSettingsType == PasswordSettingsType.PASSWORD_LIST || passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE) {
			executionContext.passwords=new HashSet<String>();
			if (passwordList!=null) {
				for (Object[] password : passwordList) {
					executionContext.passwords.add((String) password[0]);
				}
			}else {
				LOGGER.warn("Password list is null");
			}
		}
		
		//parallel processing settings
		executionContext.workflowParallelSettings = parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW;
		// The flag on the line above is true only when the source is WORKFLOW. The counts and
		// memory are copied as configured, while the temp folder and broker address go through
		// parameter evaluation first.
		executionContext.workflowLocalWorkersCount = workflowLocalWorkersCount;
		executionContext.workflowLocalWorkersMemoryMb = workflowLocalWorkersMemoryMb;
		// A failed evaluation only warns and keeps the raw text, which is still copied to the
		// context.
		try {
			workflowLocalWorkersTempFolder = executionContext.evalParameters(workflowLocalWorkersTempFolder,this);
		} catch (ParameterException e2) {
			addWarning(e2.getLocalizedMessage());
		}			
		executionContext.workflowLocalWorkersTempFolder = workflowLocalWorkersTempFolder;
		executionContext.workflowBrokerWorkersCount = workflowBrokerWorkersCount;
		try {
			workflowBrokerIp= executionContext.evalParameters(workflowBrokerIp,this);
		} catch (ParameterException e1) {
			addWarning(e1.getLocalizedMessage());
		}			
		executionContext.workflowBrokerIp = workflowBrokerIp;
		executionContext.workflowBrokerPort = workflowBrokerPort;

		// Worker details are logged only for workflow-sourced settings. Memory, folder and broker
		// lines appear only when the matching count is above zero.
		if(executionContext.workflowParallelSettings) {
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersCount",workflowLocalWorkersCount));
			if(workflowLocalWorkersCount > 0) {
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersMemory",String.valueOf(workflowLocalWorkersMemoryMb)));
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersTempFolder",workflowLocalWorkersTempFolder));
			}
			addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersCount",workflowBrokerWorkersCount));
			if(workflowBrokerWorkersCount > 0) {
				addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersBroker",String.valueOf(workflowBrokerIp),String.valueOf(workflowBrokerPort)));
			}
		}
		
		// Reached only when neither early return was taken; warnings added above do not prevent
		// it.
		trackFinished();
	}
	
	/**
	 * Moves every protected or masked value into sensitiveParameters and clears it on the
	 * parameter. If a name occurs twice, the later value replaces the earlier one in the map.
	 */
	public void protectSensitiveParameters() {
    	for (StaticParameter localParameter:parameters) {
    		if (localParameter.isProtected() || localParameter.isMasked()) {
    			sensitiveParameters.put(localParameter.getName(), localParameter.getProtectedValue());
    			localParameter.setValue(null);
    		}
    	}						
	}
	
	/**
	 * Puts back only the values that were stored for a name; parameters with no stored value keep
	 * their current value. The map is not cleared, so it can be called again.
	 */
	public void unProtectSensitiveParameters() {
    	for (StaticParameter localParameter:parameters) {
    		if (localParameter.isProtected() || localParameter.isMasked()) {
				String value = sensitiveParameters.get(localParameter.getName());
				if(value!=null) {
					localParameter.setValue(value);
				}
    		}
    	}
	}	

}
