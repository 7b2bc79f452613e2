/*
 * Configures a processing engine's Processor from workflow parameters, an optional configuration
 * profile, a named processing profile, keystores and passwords, and then tops up the running load
 * job with remote workers. When the engine version allows processing settings to be set as a
 * profile, a ProcessingProfileBuilder mirrors most processor changes and is later built and
 * applied as one profile. The builder and builderProcessingSettings fields carry state between the
 * setup steps, while worker counts, broker address and temp folder are shared through
 * executionContext. initializeProcessingProfileBuilder must run before any step that uses the
 * builder in profile mode, because builder stays null until it does. The remote-worker methods act
 * only while loadProcessingJob is non-null and not finished.
 */
package com.selmevik.workflow.core.execution.operations;

import com.nuix.filetype.MimeType;
import com.nuix.filetype.MimeTypeKind;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.configuration.KeystoreFile;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nuix.AddedWorkers;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.Processor;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;

import org.joda.time.DateTimeZone;

/**
 * Abstract base for operations that drive the processor; it keeps the per-run processor, job and
 * builder state in transient fields.
 */
public abstract class ProcessorMimeTypeVolumesUtilizationOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessorMimeTypeVolumesUtilizationOperation.class);

    /**
     * Stays null unless {data_timezone_id} resolves; it becomes an empty string when the parameter
     * resolves to empty text, and otherwise holds the zone ID returned by Joda-Time. It is the
     * only non-static field here not marked transient.
     */
    public String timeZoneId = null;

    /**
     * Polled by both remote-worker loops; while it is null they add nothing.
     */
    protected transient LoadProcessingJob loadProcessingJob;
    /**
     * Target of every settings call in this class, so it must be set before any of the setup
     * methods run.
     */
    protected transient Processor processor;

    /**
     * Null until initializeProcessingProfileBuilder sets it, and only when profile mode is
     * supported. Each with.../add... call's result is assigned back to this field.
     */
    protected transient ProcessingProfileBuilder builder = null;
    /**
     * Replaced by the named profile's processing settings in the profile-loading methods, and then
     * merged into the builder by the apply methods. Those apply methods check it for null because
     * its value then comes from the profile.
     */
    protected transient Map<String, Object> builderProcessingSettings = new HashMap<>();

    /**
     * Set by getWorkerParallelSettings. A value of zero makes addRemoteWorkersDuringProcessing
     * request remote workers at once instead of waiting for local progress.
     */
    protected transient int localWorkersCount;
    /**
     * Set when adding workers fails with a message that the broker URI is missing. No method here
     * clears it, so once set, the initial remote-worker loop never runs again for this object.
     */
    private transient boolean remoteWorkersPermanentError = false;


    /**
     * Copies worker overrides from workflow parameters into executionContext. Each parameter is
     * handled in its own try block, so a failure to evaluate or parse one, such as non-numeric
     * text, leaves that context field unchanged without affecting the others.
     */
    protected void setWorkerSettings() throws ParameterException {
        try {
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            // Any successful override sets workflowParallelSettings, which makes
            // getWorkerParallelSettings use the workflow values instead of the profile's worker
            // settings.
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        } catch(Exception ignored) {}
        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        } catch(Exception ignored) {}
        try {
            // Parsed before the broker block below, because that block checks this count.
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        } catch(Exception ignored) {}
        try {
            // The port is parsed first, so if it is not a number the IP is never read. When a
            // broker worker count is configured, both values are cleared, and a null jobBrokerIp
            // keeps addRemoteWorkersDuringProcessing from running.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
            if (executionContext.workflowBrokerWorkersCount > 0) {
                executionContext.jobBrokerPort = 0;
                executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        } catch(Exception ignored) {}
        // The temp folder setting may itself contain parameters. It is resolved here so that
        // getWorkerParallelSettings can create the folder and pass its path to the workers.
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
    }

    /**
     * If supported, Initialize the processor profile builder as a proxy for the processor
     */
    protected void initializeProcessingProfileBuilder() {
        // When this check fails, builder stays null, so later builder calls must sit behind the
        // same check or a null test.
        if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
            LOGGER.info("Nuix version supports setting Processing Settings as Profile");
            builder = executionContext.nuixUtilities.getProcessingProfileBuilder();
        } else {
            LOGGER.info("Nuix version does not support setting Processing Settings as Profile");
        }
    }

    /**
     * Sets timeZoneId from {data_timezone_id} in three cases: the parameter is unresolved, so the
     * field is left as it was; it resolves to empty, so the field becomes ""; or it holds a zone
     * ID, which is parsed. An ID that Joda-Time rejects adds a warning and leaves the field
     * unchanged.
     */
    protected void setTimeZoneSettings() throws ParameterException {
        final String timezoneIdParameter = "{data_timezone_id}";
        String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
        // An unresolved parameter comes back as the literal placeholder text, so comparing against
        // that text tells whether the parameter was set.
        if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
            if (evaluatedTimezoneIdParameter.length() > 0) {
                try {
                    // DateTimeZone.forID throws for an unknown ID, and the catch below turns that
                    // into a warning. For a known ID, getID gives the canonical form that is
                    // stored.
                    DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                    timeZoneId = dateTimeZone.getID();
                    LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DateTimezoneFromParameter", "{data_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                } catch (Exception e) {
                    LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                    addWarning(iu.getFormattedString("AddEvidenceOperation.Log.InvalidDateTimezoneParameter", "{data_timezone_id}", evaluatedTimezoneIdParameter));
                }
            } else {
                timeZoneId = "";
            }
        }
    }

    /**
     * Builds a processing-settings map and hands it to the processor in a single call at the end.
     * Along the way it may load a configuration profile, attach a worker-side script, apply
     * per-MIME-type settings to both processor and builder, and, in profile mode, turn the
     * disabled-type lists into sets of MimeType objects. It requires processor to be set, and
     * builder as well in profile mode.
     */
    protected void setConfigurationProfileSettings() throws ParameterException, IOException {
        Map<String, Object> processingSettings = new HashMap<>();
        ConfigurationParser configurationParser = new ConfigurationParser();
        // The flag matches "true" ignoring case. When it is set, the empty map is replaced by the
        // properties parsed for the current engine version, and the profile's parallel settings
        // are applied to the processor straight away.
        if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
            processingSettings = configurationParser.getProperties(executionContext.nuixVersion);
            processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
        }

        final String workerSideScriptParameterName = "{wfn_worker_side_script_file}";
        String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName, this);
        // The script file is read in full and its lines are joined with CRLF. The result replaces
        // any workerItemCallback from the configuration profile. A read failure leaves the method
        // as an IOException.
        if (!workerSideScriptParameterName.equals(workerSideScript)) {
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.WorkerSideScript", workerSideScript));
            processingSettings.put("workerItemCallback", String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript))));
        }

        // Mandatory settings required for successful operation
        processingSettings.put("reportProcessingStatus", "physical_files");
        // Both mandatory values are written after the configuration profile has been loaded, so
        // they override any values it held for these keys.
        processingSettings.put("calculateAuditedSize", true);

        if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
            Map<String, Map<String, Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();
            // Disabled MIME types
            try {
                // disabledMimeTypes may hold a String[] or a single String, and any other type
                // fails the cast and ends up in the catch below. Each entry is a MIME type name or
                // "kind:<id>", and each name it yields is mapped to {"enabled": false} in
                // mimeTypeSettings. For example, "kind:X" disables every known MIME type whose
                // kind ID is "X".
                if (processingSettings.containsKey("disabledMimeTypes")) {
                    LOGGER.info("Setting disabled mime-types");
                    final String KIND_PREFIX = "kind:";

                    Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
                    String[] disabledMimeTypes;
                    if (disabledMimeTypesSetting instanceof String[]) {
                        disabledMimeTypes = (String[]) disabledMimeTypesSetting;
                    } else {
                        disabledMimeTypes = new String[1];
                        disabledMimeTypes[0] = (String) disabledMimeTypesSetting;
                    }

                    for (String disabledMimeType : disabledMimeTypes) {
                        if (disabledMimeType.startsWith(KIND_PREFIX)) {
                            String disabledKindId = disabledMimeType.replace(KIND_PREFIX, "");
                            // Disabling by kind needs engine 7.2.0 or later. On older versions the
                            // entry only produces a warning and nothing is disabled for it.
                            if (executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0) {
                                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotDisableKind", disabledKindId, "7.2"));
                            } else {
                                LOGGER.info("Parsing disabled kind ID " + disabledKindId);
                                for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                    if (mimeType.getKind().getId().equals(disabledKindId)) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Handling child mime-type " + mimeType.toString());
                                        }
                                        // Remove in case there was an overriding setting for the mime-type
                                        if (mimeTypeSettings.containsKey(mimeType.toString())) {
                                            mimeTypeSettings.remove(mimeType.toString());
                                        }
                                        Map<String, Object> disabledSetting = new HashMap<>();
                                        disabledSetting.put("enabled", Boolean.FALSE);
                                        mimeTypeSettings.put(mimeType.toString(), disabledSetting);
                                    }
                                }
                            }
                        } else {
                            LOGGER.info("Parsing disabled mime-type " + disabledMimeType);
                            // Remove in case there was an overriding setting for the mime-type
                            if (mimeTypeSettings.containsKey(disabledMimeType)) {
                                mimeTypeSettings.remove(disabledMimeType);
                            }
                            Map<String, Object> disabledSetting = new HashMap<>();
                            disabledSetting.put("enabled", false);
                            mimeTypeSettings.put(disabledMimeType, disabledSetting);
                        }
                    }
                }
            } catch (Exception e) {
                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.ErrorHandlingDisabledMimeTypes", e.getLocalizedMessage()));
                LOGGER.error("Error handling disabled mime-types", e);
            }

            // MIME types
            LOGGER.info("Replacing processor mimeTypeProcessingSettings with those found in ConfigurationProfile");
            // Applies every entry, including those just disabled, to the processor and, in profile
            // mode, to the builder. A failure on one type is logged and the loop moves on to the
            // next. The reads before and after the set serve only for debug logging.
            for (String mimeType : mimeTypeSettings.keySet()) {
                try {
                    Map<?, ?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                    if (LOGGER.isDebugEnabled()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Setting mime-type " + mimeType + "  TO " + mimeTypeSettings.get(mimeType).toString());
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("      Current mime-type " + mimeType + "     " + currentProcessorSetting);
                        }
                    }
                    processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
                    if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
                        builder = builder.withMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
                    }
                    currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                    if (LOGGER.isDebugEnabled()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("      Updated mime-type " + mimeType + "  TO " + currentProcessorSetting);
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" ");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot set mime-type " + mimeType + " properties.", e);
                }
            }
        }


        LOGGER.info("Applying processing settings");
        // Only logs each key with its runtime class and value; nothing is applied here.
        for (String key : processingSettings.keySet()) {
            try {
                Object settingValue = processingSettings.get(key);
                String settingType;
                if (settingValue != null) {
                    settingType = settingValue.getClass().toString();
                } else {
                    settingType = "n/a";
                }
                LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);
            } catch (IllegalArgumentException e) {
                LOGGER.info("# Error setting key: " + key, e);
            }
        }
        LOGGER.info("# Finished setting keys");

        final String KIND_PREFIX = "kind:";
        // Only in profile mode are String[] lists turned into sets of MimeType objects before the
        // map reaches the processor. A single-String value is left unchanged, and names that
        // resolve to no type or kind are logged and dropped.
        if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {

            LOGGER.info("Patching disabled mime-types");
            Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
            if (disabledMimeTypesSetting instanceof String[]) {
                String[] disabledMimeTypes = (String[]) disabledMimeTypesSetting;

                Set<Object> disabledMimeTypesSet = new HashSet<>();
                for (String disabledMimeType : disabledMimeTypes) {
                    if (disabledMimeType.startsWith(KIND_PREFIX)) {
                        // Cuts off only the leading prefix; for example, "kind:abc" becomes "abc"
                        // before it is looked up as a kind.
                        disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());
                        // fromId returning null marks an unknown kind, which is logged and skipped
                        // rather than expanded.
                        MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
                        if (mimeTypeKind != null) {
                            for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                if (mimeType.getKind().getId().equals(mimeTypeKind.getId())) {
                                    disabledMimeTypesSet.add(mimeType);
                                }
                            }
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
                        }
                    } else {
                        MimeType mimeType = MimeType.fromString(disabledMimeType);
                        if (mimeType != null) {
                            disabledMimeTypesSet.add(mimeType);
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
                        }
                    }
                }
                // Swaps the String[] value for the resolved Set under the same key.
                processingSettings.remove("disabledMimeTypes");
                processingSettings.put("disabledMimeTypes", disabledMimeTypesSet);
            }

            // Same conversion as above, applied to the list of MIME types disabled for carving.
            Object disabledCarvingMimeTypesSetting = processingSettings.get("disabledCarvingMimeTypes");
            if (disabledCarvingMimeTypesSetting instanceof String[]) {
                String[] disabledMimeTypes = (String[]) disabledCarvingMimeTypesSetting;

                Set<Object> disabledMimeTypesSet = new HashSet<>();
                for (String disabledMimeType : disabledMimeTypes) {
                    if (disabledMimeType.startsWith(KIND_PREFIX)) {
                        disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());
                        MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
                        if (mimeTypeKind != null) {
                            for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                if (mimeType.getKind().getId().equals(mimeTypeKind.getId())) {
                                    disabledMimeTypesSet.add(mimeType);
                                }
                            }
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
                        }
                    } else {
                        MimeType mimeType = MimeType.fromString(disabledMimeType);
                        if (mimeType != null) {
                            disabledMimeTypesSet.add(mimeType);
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
                        }
                    }
                }
                processingSettings.remove("disabledCarvingMimeTypes");
                processingSettings.put("disabledCarvingMimeTypes", disabledMimeTypesSet);
            }
        }

        LOGGER.info("Updating processing settings types");
        // Second logging pass, showing the value types after conversion, so converted lists now
        // show as sets.
        for (String key : processingSettings.keySet()) {
            try {
                Object settingValue = processingSettings.get(key);
                String settingType;
                if (settingValue != null) {
                    settingType = settingValue.getClass().toString();
                } else {
                    settingType = "n/a";
                }

                LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);
            } catch (IllegalArgumentException e) {
                // Suppress error for now, already logged it
            }
        }
        LOGGER.info("# Finished updating keys");
        // Apart from the MIME-type and parallel settings applied earlier, this is the only point
        // where the assembled map reaches the processor.
        processor.setProcessingSettings(processingSettings);
    }

    /**
     * Copies key files for the given profile into the case's Stores/DecryptionKeys folder. A file
     * qualifies when its name starts with "<profile name>-", and it is saved without that prefix;
     * for example, profile "P" and file "P-keys.bin" give "keys.bin". It returns without doing
     * anything for a null profile, a null keys location or a missing folder.
     */
    private void copyProfileDecryptionKeys(ProcessingProfile processingProfile) throws IOException {
        if(processingProfile == null || processingProfile.getKeysLocation() == null) return;

        Path processingProfileKeysPath = Paths.get(processingProfile.getKeysLocation());
        if(!processingProfileKeysPath.toFile().exists()) return;
        try(DirectoryStream<Path> stream = Files.newDirectoryStream(processingProfileKeysPath)) {
            for (Path path : stream) {
                // Subfolders are skipped; only plain files are treated as keys.
                if(Files.isDirectory(path)) continue;
                if (!path.getFileName().toString().startsWith(processingProfile.getName() + "-")) continue;
                LOGGER.info("Detected profile decryption key " + path.toString());
                String trimmedFileName = path.getFileName().toString().substring(processingProfile.getName().length() + 1);
                Path destinationFolder = executionContext.nuixCase.getLocation().toPath().resolve("Stores").resolve("DecryptionKeys");
                // The destination folder is created on the first matching file. If that creation
                // or the directory listing fails, the IOException leaves the method.
                if (!Files.exists(destinationFolder)) {
                    Files.createDirectories(destinationFolder);
                }
                Path destinationPath = destinationFolder.resolve(trimmedFileName);
                try {
                    // An existing file with the same name is overwritten. A failed copy adds a
                    // warning and the loop continues with the remaining files.
                    Files.copy(path, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    LOGGER.error("Cannot copy decryption file", e);
                    addWarning(iu.getFormattedString("AddEvidence.Warning.CannotSetDecryptionFile", path.toString(), e.getMessage()));
                }
            }
        }
    }
    /**
     * Loads the named processing profile. In profile mode it is copied into the builder; otherwise
     * it is set on the processor by name. The profile's digests and fixed image-classification
     * values are then applied in both modes. If no profile name resolves, the method does nothing.
     */
    protected void setProcessingProfileSettings(Map<String, Object> overwritingParallelProcessingSettings) throws ParameterException {

        final String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
        try {
            // If {processing_profile_name} is set, it takes precedence over the workflow profile
            // name. When that call throws ParameterException, the first value is kept.
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
            addExecutionLog(iu.getFormattedString("AddEvidence.Log.SettingProcessingProfile", "{processing_profile_name}", processingProfileName));
        } catch(ParameterException ignored) {}
        if (!processingProfileParameterName.equals(processingProfileName)) {
            if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
                try {
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
                    // Any exception in this block is reduced to a warning, and the builder keeps
                    // whatever was applied to it before the failure.
                    ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);

                    builder.withName(existingProfile.getName());
                    LOGGER.info("Copying profile Decryption keys");
                    try {
                        copyProfileDecryptionKeys(existingProfile);
                    } catch (IOException ex) {
                        addWarning(FormattingUtils.getExceptionPrintableMessage(ex));
                    }


                    LOGGER.info("Copying user-supplied profile to memory");
                    // The processing settings are held in the field instead of going into the
                    // builder now; applyProcessingProfile later adds the mandatory keys and
                    // overrides to them before passing them to the builder. Per-MIME-type settings
                    // are copied for every known type.
                    this.builderProcessingSettings = existingProfile.getProcessingSettings();
                    for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                        builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
                    }

                    // Copies into a new map so that the putAll and remove calls below change this
                    // copy and not the map returned by the profile.
                    Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                    profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

                    // Alter only the local worker settings
                    Map<String, Object> workflowDefinedParallelProcessingSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, false, true);
                    profileParallelProcessingSettings.putAll(workflowDefinedParallelProcessingSettings);
                    // The profile given to the builder carries no broker address, even when the
                    // profile or the workflow supplied one.
                    profileParallelProcessingSettings.remove("workerBrokerAddress");
                    builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);
                    builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                } catch (Exception e) {
                    LOGGER.error("Cannot get profile settings", e);
                    addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                }
            } else {
                try {
                    // Without profile mode the profile is applied by name, and a failure here
                    // stops the operation with an IllegalStateException.
                    processor.setProcessingProfile(processingProfileName);
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
                } catch (Exception e) {
                    LOGGER.error("Cannot set profile", e);
                    throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            }

            // Digests are taken from the processing profile, image classification settings are fixed
            try {
                // Looks the profile up again in either mode, in order to copy its digests entry
                // into the processor's settings map. A failure here is only logged.
                ProcessingProfile profile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
                if(profile != null) {
                    Object digests = profile.getProcessingSettings().get("digests");
                    processor.getProcessingSettings().put("digests", digests);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot set digests from processing profile", e);
            }
            // The image-classification values are fixed no matter what the profile says. They are
            // mirrored into builderProcessingSettings so that a profile built later carries the
            // same values.
            processor.getProcessingSettings().remove("additionalDigests");
            processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
            processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
            processor.getProcessingSettings().put("imageClassificationLabels", "");

            builderProcessingSettings.put("imageClassificationImageWidth", 299);
            builderProcessingSettings.put("imageClassificationImageHeight", 299);
            builderProcessingSettings.put("imageClassificationLabels", "");
        }
    }

    /**
     * Creates and sets the worker settings for a processor
     * @throws IOException IOException
     */
    protected void setWorkerParallelSettings() throws IOException {
        // Same as the overload below, with no override entries.
        setWorkerParallelSettings(new HashMap<>());
    }

    /**
     * Returns parallel settings from one of two sources. When the workflow set worker parameters,
     * they are used; otherwise, and only if includeProfile is true, the values come from the
     * processor's profile. Either way, a broker address is added when remote broker workers are
     * configured, and the caller's overrides are applied last. localWorkersCount is updated along
     * the way, and executionContext may be changed.
     */
    protected Map<String, Object> getWorkerParallelSettings(Map<String, Object> overwritingParallelProcessingSettings, boolean includeProfile, boolean logWorkers) throws IOException {
        Map<String, Object> parallelSettings;
        if(includeProfile) {
            // With includeProfile true, this starts from the processor's current settings map;
            // with false, it starts from an empty map.
            parallelSettings = processor.getParallelProcessingSettings();
        } else {
            parallelSettings = new HashMap<>();
        }
        if (executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");
            localWorkersCount = executionContext.workflowLocalWorkersCount;
            // A count of zero turns local workers off and sets workerCount to null.
            if(executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers",false);
                parallelSettings.put("workerCount",null);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers",true);
                // The licence caps the request; for example, a licence for 8 workers and a request
                // for 12 gives 8.
                int effectiveWorkers = Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount);
                parallelSettings.put("workerCount", effectiveWorkers);
                parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
                if(logWorkers) {
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkers", effectiveWorkers));
                }
                try {
                    // createDirectories is a no-op when the folder already exists. Any failure to
                    // create it is rethrown as an IOException, so processing does not start with
                    // an unusable temp folder.
                    Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
                } catch (Throwable t) {
                    throw new IOException(iu.getString("AddEvidenceOperation.Exception.InvalidWorkerTempFolder"), t);
                }
                parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
            }
        } else {
            if(includeProfile) {
                try {
                    parallelSettings.put("runLocalWorkers", processor.getProcessingProfile().getParallelProcessingSettings().get("runLocalWorkers"));
                    parallelSettings.put("workerCount", processor.getProcessingProfile().getParallelProcessingSettings().get("workerCount"));
                } catch (Exception e) {
                    LOGGER.warn("Cannot get job profile worker count");
                }
                try {
                    // Unboxing a null or non-Integer workerCount throws. The exception is caught,
                    // and localWorkersCount keeps its earlier value.
                    localWorkersCount = (int) parallelSettings.get("workerCount");
                } catch(Exception e) {
                    LOGGER.warn("Cannot determine job profile worker count from parallel settings");
                }
                // Reads the processor's current settings, not the map being built, to decide
                // whether local workers are off.
                if (Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                    localWorkersCount = 0;
                    if (executionContext.jobBrokerIp == null) {
                        // With no local workers and no job broker, 10 broker workers are requested
                        // by default. Setting workflowParallelSettings lets addRemoteWorkersOnInit
                        // act on that count.
                        executionContext.workflowBrokerWorkersCount = 10;
                        if(logWorkers) {
                            addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoLocalWorkers", executionContext.workflowBrokerWorkersCount));
                        }
                        executionContext.workflowParallelSettings = true;
                    }
                } else {
                    if(logWorkers) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkers", localWorkersCount));
                    }
                }
            }
        }
        // The address is built as "ip:port" from the workflow broker fields in executionContext.
        if (executionContext.workflowBrokerWorkersCount > 0) {
            parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
        }
        // Applied last, so caller overrides win over every value set above.
        parallelSettings.putAll(overwritingParallelProcessingSettings);
        return parallelSettings;
    }
    /**
     * Starts from the processor's own parallel settings and does not log worker counts. An
     * IOException from building the map, such as an unusable temp folder, leaves the method, but a
     * failure to apply the map is caught by the outer handler and only logged.
     */
    protected void setWorkerParallelSettings(Map<String, Object> overwritingParallelProcessingSettings) throws IOException {
        Map<String, Object> parallelSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, true, false);
        try {
            try {
                processor.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable t) {
                throw new IOException(iu.getString("AddEvidenceOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        } catch(Throwable t) {
            LOGGER.warn("Cannot get job profile worker count");
        }
    }

    /**
     * Builds the password discovery settings, starting from the named profile's settings when that
     * profile has any, and otherwise from an empty map. It then registers every keystore and, on
     * engine 7.2.0 or later, the workflow passwords as a word list. The result is given to both
     * the builder, when there is one, and the processor.
     */
    protected void setDecryptionSettings() throws GeneralSecurityException, ParameterException {
        final String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
        try {
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
        } catch(ParameterException ignored) {}
        Map<String,Object> passwordDiscoverySettings = new HashMap<>();
        if (!processingProfileName.equals(processingProfileParameterName)) {
            ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
            if (existingProfile != null) {
                if(existingProfile.getPasswordDiscoverySettings() != null) {
                    passwordDiscoverySettings = existingProfile.getPasswordDiscoverySettings();
                }
            }
        }
        // Process keys
        if (executionContext.keystoreList != null) {
            for (KeystoreFile kf : executionContext.keystoreList) {
                File keyFile = new File(kf.getKeystoreFilePath());
                Map<String, Object> keyParameters = new HashMap<>();
                // A null or empty file password or target is left out of the key parameters.
                // getKeyPasswords must not return null, because size() is called on it.
                if (kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals("")) {
                    keyParameters.put("filePassword", kf.getKeystoreFilePassword());
                }
                if (kf.getKeyPasswords().size() > 0) {
                    keyParameters.put("keyPasswords", kf.getKeyPasswords());
                }
                if (kf.getTarget() != null && !kf.getTarget().equals("")) {
                    keyParameters.put("target", kf.getTarget());
                }
                processor.addKeyStore(keyFile, keyParameters);
                // A null builder means profile mode is not in use, so only the processor receives
                // the keystore.
                if (builder != null) {
                    builder = builder.addKeyStore(keyFile, keyParameters);
                }
            }
        }

        // Process passwords
        if (executionContext.passwords != null && executionContext.passwords.size() > 0) {
            Version requiredNuixVersion = new Version("7.2.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if(requiredVersionSatisfied < 0) {
                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotUsePasswordSettings", requiredNuixVersion.toString()));
            } else {

                // The processor receives the passwords as char arrays, while the builder receives
                // the original strings under the same list name.
                List<char[]> passwordList = new ArrayList<>();
                // Process passwords if available
                for (String password : executionContext.passwords) {
                    passwordList.add(password.toCharArray());
                }
                LOGGER.info("Added " + passwordList.size() + " passwords");
                processor.addPasswordList("SelmevikWorkflowPasswords", passwordList);
                if (builder != null) {
                    builder = builder.addPasswordList("SelmevikWorkflowPasswords", new ArrayList<>(executionContext.passwords));
                }
                // The word-list mode is set only when passwords were added. The list name is
                // written under both "word-list" and "wordList".
                passwordDiscoverySettings.put("mode", "word-list");
                passwordDiscoverySettings.put("word-list", "SelmevikWorkflowPasswords");
                passwordDiscoverySettings.put("wordList", "SelmevikWorkflowPasswords");
            }
        }

        if(builder != null) {
            builder = builder.withPasswordDiscoverySettings(passwordDiscoverySettings);
        }
        processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
    }

    /**
     * Blocks the calling thread until the broker worker count requested through the workflow has
     * been added, or until the job ends, a stop is requested, or a permanent broker error occurs.
     * For example, with 10 requested and 4 added on the first call, it waits 1 s and then asks for
     * 6.
     */
    protected void addRemoteWorkersOnInit() {
        try {
            if (executionContext.workflowParallelSettings && executionContext.workflowBrokerWorkersCount > 0) {
                int workersPendingCount = executionContext.workflowBrokerWorkersCount;
                int failedAttemptsToAddWorkers = 0;
                while (workersPendingCount > 0 && !remoteWorkersPermanentError) {
                    try {
                        // A null or finished job, or a stop request, ends the loop through the
                        // break below.
                        if (loadProcessingJob != null && !loadProcessingJob.hasFinished() && !stopRequested) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException("Aborting");
                            }
                            LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                            AddedWorkers addedWorkers = loadProcessingJob.addWorkers(workersPendingCount);
                            int addedWorkersCount = addedWorkers.getCount();
                            InetAddress addedWorkersAddress = addedWorkers.getAddress();
                            LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                            if (addedWorkersCount > 0) {
                                if (addedWorkersAddress != null) {
                                    addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                }
                                workersPendingCount -= addedWorkersCount;
                            } else {
                                // A call that adds no workers counts as a failed attempt. The
                                // tenth such attempt adds a single warning showing how many
                                // workers were available at that point.
                                if (++failedAttemptsToAddWorkers == 10) {
                                    // Available means requested minus still pending; for example,
                                    // 10 requested with 7 pending gives 3.
                                    int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                    addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                                            iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                                            iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkersInitially", countAvailable)));
                                }
                            }
                            LOGGER.info(workersPendingCount + " remote workers remain to be added");
                            if (workersPendingCount > 0) {
                                // The retry pause is 1 s for the first 60 failed attempts and 60 s
                                // after that.
                                if (failedAttemptsToAddWorkers < 60) {
                                    Thread.sleep(1000);
                                } else {
                                    Thread.sleep(60000);
                                }
                            }
                        } else {
                            break;
                        }
                    } catch (LicenceException e) {
                        // A licence error is treated as temporary; the loop waits 5 s and tries
                        // again.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        if (!ExceptionUtils.isCausedByInterrupt(e)) {
                            LOGGER.warn("Cannot add remote workers", e);
                            // A broker URI that is not configured cannot be fixed by retrying, so
                            // the flag ends the loop after the 5 s pause.
                            if(e.getMessage() != null && e.getMessage().contains("workerBrokerUri was not configured")) {
                                remoteWorkersPermanentError = true;
                            }
                            Thread.sleep(5000);
                        } else {
                            // Interrupt-caused failures are turned into InterruptedException so
                            // that the outer handler ends the method.
                            throw new InterruptedException("Aborting");
                        }
                    }
                }
                // The final warning is skipped when the user stopped the run.
                if (!stopRequested && workersPendingCount > 0) {
                    int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                    addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                            iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                            iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkers", countAvailable)));
                }

            }
        } catch(InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            LOGGER.info("Adding remote workers interrupted");
        }
    }

    /**
     * Runs only when a job broker IP is set. It keeps asking for up to 16 more workers at a time
     * until the job finishes or a stop is requested. If local workers exist, it first waits until
     * the job reports at least one processed item.
     */
    protected void addRemoteWorkersDuringProcessing() {
        try {
            if (executionContext.jobBrokerIp != null) {
                boolean eligibleForRemoteWork = false;
                LOGGER.info("Worker-based operation configured with " + localWorkersCount + " local workers");
                if (localWorkersCount == 0) {
                    LOGGER.info("Adding remote workers");
                    eligibleForRemoteWork = true;
                } else {
                    LOGGER.info("Waiting for local worker progress before adding remote workers");
                }
                while (loadProcessingJob != null && !loadProcessingJob.hasFinished() && !stopRequested) {
                    try {
                        // Until work is eligible, each pass only checks progress and then grows
                        // the delay and sleeps for it.
                        if (!eligibleForRemoteWork) {
                            long itemsProcessed = loadProcessingJob.getItemsProcessed();
                            if (itemsProcessed > 0) {
                                LOGGER.info("Processed " + itemsProcessed + " items with local workers, adding remote workers");
                                eligibleForRemoteWork = true;
                            }
                        }
                        if (eligibleForRemoteWork) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException("Aborting");
                            }
                            // Asks for a fixed 16 each time instead of a remaining count, so
                            // workers keep being added for as long as the job runs.
                            AddedWorkers addedWorkers = loadProcessingJob.addWorkers(16);
                            int addedWorkersCount = addedWorkers.getCount();
                            InetAddress addedWorkersAddress = addedWorkers.getAddress();
                            if (addedWorkersCount > 0) {
                                LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                                if (addedWorkersAddress != null) {
                                    addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                }
                                // After a successful add, the delay is reset and the next request
                                // follows without a pause; an empty result grows the delay first.
                                resetCurrentWorkerDelay();
                            } else {
                                increaseCurrentWorkerDelay();
                                Thread.sleep(currentRemoteWorkerDelay);
                            }
                        } else {
                            increaseCurrentWorkerDelay();
                            Thread.sleep(currentRemoteWorkerDelay);
                        }
                    } catch (LicenceException e) {
                        // On a licence error the loop sleeps first and grows the delay afterwards,
                        // the reverse of the other retry paths.
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    } catch (Exception e) {
                        if (!ExceptionUtils.isCausedByInterrupt(e)) {
                            LOGGER.warn("Cannot add remote workers", e);
                            // A missing broker URI sets the permanent flag and ends this loop at
                            // once.
                            if(e.getMessage() != null && e.getMessage().contains("workerBrokerUri was not configured")) {
                                remoteWorkersPermanentError = true;
                                break;
                            }
                            increaseCurrentWorkerDelay();
                            Thread.sleep(currentRemoteWorkerDelay);
                        } else {
                            throw new InterruptedException("Aborting");
                        }
                    }
                }
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.info("Adding remote workers interrupted");
        }
    }

    /**
     * Same as the overload below, with no override entries.
     */
    protected void applyProcessingProfile() {
        applyProcessingProfile(new HashMap<>());
    }

    /**
     * Final step of setup. It applies decryption settings, logging any failure and carrying on. In
     * profile mode it merges the mandatory keys and the caller's overrides into
     * builderProcessingSettings, builds the profile and sets it on the processor; otherwise the
     * overrides go straight into the processor's settings. builder must be non-null in profile
     * mode.
     */
    protected void applyProcessingProfile(Map<String, Object> processorOverwritingSettings) {
        try {
            setDecryptionSettings();
        } catch (Exception e) {
            LOGGER.error("Unable to set password settings", e);
        }

        if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
            LOGGER.info("Setting profile");
            if(builderProcessingSettings != null) {
                builderProcessingSettings.put("reportProcessingStatus", "physical_files");
                builderProcessingSettings.put("calculateAuditedSize", true);
                // Overrides are written after the mandatory keys, so an override can replace them
                // in the built profile. The puts at the end of this method still reset them in the
                // processor's settings map.
                for (String settingKey : processorOverwritingSettings.keySet()) {
                    builderProcessingSettings.put(settingKey, processorOverwritingSettings.get(settingKey));
                }
                builder = builder.withProcessingSettings(builderProcessingSettings);
            }
            // The profile is built even when builderProcessingSettings is null; in that case the
            // builder keeps whatever processing settings it already had.
            ProcessingProfile profile = builder.build();
            processor.setProcessingProfileObject(profile);
        } else {
            for (String settingKey : processorOverwritingSettings.keySet()) {
                processor.getProcessingSettings().put(settingKey, processorOverwritingSettings.get(settingKey));
            }
        }

        // Mandatory settings required for successful operation
        processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
        processor.getProcessingSettings().put("calculateAuditedSize", true);

    }

    /**
     * Like setProcessingProfileSettings, but it does nothing when the named profile cannot be
     * found, and without profile mode it copies each part of the profile onto the processor
     * instead of setting the profile by name. It keeps any broker address in the parallel settings
     * and copies no decryption keys.
     */
    protected void setProcessingProfileSettingsToProcessor(Map<String, Object> overwritingParallelProcessingSettings) throws ParameterException {
        final String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
        try {
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
        } catch(ParameterException ignored) {}
        if (!processingProfileParameterName.equals(processingProfileName)) {
            ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
            // A null profile skips everything below, including the digest and image-classification
            // updates.
            if (existingProfile != null) {
                if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
                    try {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));


                        LOGGER.info("Copying user-supplied profile to memory");
                        this.builderProcessingSettings = existingProfile.getProcessingSettings();
                        for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                            builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
                        }

                        Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                        profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

                        Map<String, Object> workflowDefinedParallelProcessingSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, false, true);
                        profileParallelProcessingSettings.putAll(workflowDefinedParallelProcessingSettings);
                        builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);
                        builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                    } catch (Exception e) {
                        LOGGER.error("Cannot get profile settings", e);
                        addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                    }
                } else {
                    try {
                        // Processing, per-MIME-type, password discovery and parallel settings are
                        // copied one by one; a failure in any of them stops the operation with an
                        // IllegalStateException.
                        processor.setProcessingSettings(existingProfile.getProcessingSettings());
                        for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                            processor.setMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
                        }
                        processor.setPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                        Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                        profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());
                        processor.setParallelProcessingSettings(profileParallelProcessingSettings);
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.PartialProcessingProfile", processingProfileName));
                    } catch (Exception e) {
                        LOGGER.error("Cannot set profile", e);
                        throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e)));
                    }
                }

                // Uses the profile already loaded instead of looking it up again. This sits
                // outside any try block, so an exception here leaves the method.
                Object digests = existingProfile.getProcessingSettings().get("digests");
                processor.getProcessingSettings().put("digests", digests);
                processor.getProcessingSettings().remove("additionalDigests");
                processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
                processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
                processor.getProcessingSettings().put("imageClassificationLabels", "");

                builderProcessingSettings.put("imageClassificationImageWidth", 299);
                builderProcessingSettings.put("imageClassificationImageHeight", 299);
                builderProcessingSettings.put("imageClassificationLabels", "");
            }
        }
    }
    /**
     * In profile mode it builds the profile and copies its processing, per-MIME-type, password
     * discovery and parallel settings onto the processor one by one, instead of setting the
     * profile object. Unlike applyProcessingProfile, it applies neither decryption settings nor
     * overrides. The mandatory keys are written to the processor in both modes.
     */
    protected void applyProcessingProfileAsProcessorSettings() {
        if (NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
            LOGGER.info("Setting profile as processor settings");
            if(builderProcessingSettings != null) {
                builderProcessingSettings.put("reportProcessingStatus", "physical_files");
                builderProcessingSettings.put("calculateAuditedSize", true);
                builder = builder.withProcessingSettings(builderProcessingSettings);
            }
            // Requires builder to be non-null, so initializeProcessingProfileBuilder must have run
            // beforehand in profile mode.
            ProcessingProfile profile = builder.build();
            try {
                // A failure while copying any part stops the operation with an
                // IllegalStateException.
                processor.setProcessingSettings(profile.getProcessingSettings());
                for(MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                    processor.setMimeTypeProcessingSettings(mimeType.toString(), profile.getMimeTypeProcessingSettings(mimeType.toString()));
                }
                processor.setPasswordDiscoverySettings(profile.getPasswordDiscoverySettings());
                processor.setParallelProcessingSettings(profile.getParallelProcessingSettings());
            } catch (Exception e) {
                LOGGER.error("Cannot set profile", e);
                throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", "Example-Internal", ExceptionUtils.getExceptionPrintableMessage(e)));
            }
        }

        // Mandatory settings required for successful operation
        processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
        // Written last, so the mandatory values replace anything the built profile set for these
        // keys.
        processor.getProcessingSettings().put("calculateAuditedSize", true);

    }

}
