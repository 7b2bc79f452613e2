/*
 * Keeps the execution profiles in an in-memory map keyed by id and mirrors each change into the
 * scheduler configuration store. It also serves list, add, update, delete, duplicate and
 * delete-duplicates endpoints over JAX-RS. initializeExecutionProfilesFromStore has to run before
 * the endpoints see any stored profiles. It reloads the map, turns UPDATE_V1 entries into file
 * library files, and decrypts the engine account password and the protected or masked workflow
 * parameters, so the map holds plaintext values. The endpoints write a clone to the store with
 * those values encrypted. After a change they reset the EXECUTION_PROFILES cache key, which
 * getExecutionProfiles reads its timestamp from, and they call resetVersion.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.executionprofile.AdditionalFile;
import com.selmevik.automate.utils.models.api.executionprofile.AdditionalFiles;
import com.selmevik.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.selmevik.automate.utils.models.api.executionprofile.ExecutionProfileSubmission;
import com.selmevik.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.selmevik.automate.utils.models.api.executionprofile.NuixProfiles;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.resources.Versionable;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FileLibraryUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * JAX-RS resource that produces and consumes JSON. All six endpoints first assert that the
 * scheduler module is licensed. The five endpoints that change profiles also require MODIFY
 * permission on either the built-in RESOURCES scope or the ALL_EXECUTION_PROFILES scope, and
 * answer 403 otherwise.
 */
@Path("/v1/scheduler/resources/executionProfiles")
@Produces("application/json")
@Consumes("application/json")
public class ExecutionProfileResource extends Versionable{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileResource.class);
    /**
     * Message bundle used for the status error texts set on profiles, such as the re-enter
     * password and re-enter parameter messages.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Shared application object that gives access to the configuration store DAO, the encryptor,
     * the file library resource, the security policy utilities, the webhook worker and the
     * configuration values.
     */
    private final SchedulerApplication schedulerApplication;

    /**
     * Profiles by id, in insertion order. Values are live models holding decrypted passwords and
     * parameters, and callers of getExecutionProfile and getExecutionProfiles receive these same
     * objects. initializeExecutionProfilesFromStore replaces the whole map.
     */
    private Map<String, ExecutionProfileModel> executionProfiles;

    /**
     * Starts with an empty map. Profiles appear only after initializeExecutionProfilesFromStore or
     * createDefaultExecutionProfile puts them there.
     */
    public ExecutionProfileResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.executionProfiles = new LinkedHashMap<String, ExecutionProfileModel>();
        this.resetVersion();
    }

    /**
     * Returns null for an unknown id. A non-null result is the live model with plaintext secrets,
     * so changes to it affect the map directly.
     */
    public ExecutionProfileModel getExecutionProfile(String id) {
        return executionProfiles.get(id);
    }

    /**
     * Builds a profile with fixed defaults and a fresh random id, puts it in the map and inserts
     * it into the store as it is, without going through encryptedCopy. No engine account username
     * or password is set.
     */
    public ExecutionProfileModel createDefaultExecutionProfile() {
        ExecutionProfileModel executionProfileModel = new ExecutionProfileModel();
        // Clears the status before the profile is first used, as the reload and update paths also
        // do.
        executionProfileModel.getStatus().reset();
        executionProfileModel.setId(UUID.randomUUID().toString());
        executionProfileModel.setName("Default Profile");
        executionProfileModel.setDescription("This profile allocates 16GB of memory to the Nuix Engine and redirects the logs to C:\\Temp\\logs.");
        // Engine JVM options: a 16 GB maximum heap, a log directory system property, and
        // English/US as the locale.
        executionProfileModel.setEngineCommandLineParameters("-Xmx16g -Dnuix.logdir=c:\\Temp\\logs -Duser.language=en -Duser.country=US");

        // A LinkedHashMap keeps the two base folder parameters in this order when they are
        // iterated or serialised.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("{base_data_folder}", "C:\\Data");
        parameters.put("{base_case_folder}", "C:\\Cases");
        executionProfileModel.setWorkflowParameters(parameters);

        executionProfileModel.setEngineLogFolder("C:\\Temp\\Logs");
        // The engine folder comes from the scheduler configuration, the same value
        // duplicateExecutionProfile uses to pick a folder to scan.
        executionProfileModel.setNuixEngineFolder(this.schedulerApplication.getConfiguration().getNuixEnginePath());
        // Minimum progress percentages of 1.0, with windows of 48, 24 and 12 hours for job,
        // operation and skip-operation progress respectively.
        JobTimeoutSettings jobTimeoutSettings = new JobTimeoutSettings();
        jobTimeoutSettings.setJobProgressMinPercentage(1.0);
        jobTimeoutSettings.setJobProgressTimeoutHours(48.0);
        jobTimeoutSettings.setOperationProgressMinPercentage(1.0);
        jobTimeoutSettings.setOperationProgressTimeoutHours(24.0);
        jobTimeoutSettings.setSkipOperationProgressMinPercentage(1.0);
        jobTimeoutSettings.setSkipOperationProgressTimeoutHours(12.0);
        executionProfileModel.setJobTimeoutSettings(jobTimeoutSettings);
        // Both maps start empty rather than null, so the profile has no engine profiles or
        // additional files attached.
        Map<String, String> nuixProfiles = new HashMap<String, String>();
        executionProfileModel.setNuixProfiles(nuixProfiles);
        Map<String, String> additionalFiles = new HashMap<String, String>();
        executionProfileModel.setAdditionalFiles(additionalFiles);

        // The map entry is added first, then the same model is inserted into the store.
        this.executionProfiles.put(executionProfileModel.getId(), executionProfileModel);
        this.schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(executionProfileModel);

        return executionProfileModel;
    }

    /**
     * Reloads every profile from the store and replaces the map. For each model it converts any
     * UPDATE_V1 entries into file library files, persists the converted model, and clears its
     * status. It then decrypts the password and the protected or masked parameters and flags those
     * that need re-entry. Finally it calls resetVersion once at the end.
     */
    public void initializeExecutionProfilesFromStore() {
        LOGGER.info("Initializing Execution Profiles from store");
        List<ExecutionProfileModel> executionProfiles = this.schedulerApplication.getSchedulerConfigurationDao().getExecutionProfiles();
        // A new map rather than clearing the old one, so profiles that are no longer in the store
        // do not remain.
        this.executionProfiles = new LinkedHashMap<String, ExecutionProfileModel>();
        for (ExecutionProfileModel executionProfileModel : executionProfiles) {
            // One library per profile, created lazily the first time a new file needs a home.
            // existingFiles collects the files added for this profile only, so identical content
            // is shared within a profile but not across profiles.
            FileLibrary library = null;
            boolean didUpdate = false;
            Map<String, FileLibraryFile> existingFiles = new HashMap<String, FileLibraryFile>();
            // An UPDATE_V1 key holds, as JSON, a NuixProfiles object with six name-to-content
            // maps. The whole map is rebuilt as profile name to library file id, and the UPDATE_V1
            // key itself is not carried over.
            if (executionProfileModel.getNuixProfiles() != null && executionProfileModel.getNuixProfiles().containsKey("UPDATE_V1")) {
                NuixProfiles nuixProfiles = SerializationUtils.fromJson(executionProfileModel.getNuixProfiles().get("UPDATE_V1"), NuixProfiles.class);
                Map<String, String> updatedNuixProfiles = new HashMap<String, String>();

                if (nuixProfiles.getConfigurationProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getConfigurationProfiles().entrySet()) {
                        // addLibraryFile returns either a file already in existingFiles with the
                        // same content, which keeps its library id, or a new unsaved file whose
                        // library id is null.
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.CONFIGURATION_PROFILE, existingFiles);
                        // A null library id marks a file that is not yet stored. Only then is the
                        // library created, if needed, and the file added. A reused file skips this
                        // and contributes its existing id.
                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                // The library is named after the profile with "-File Library"
                                // appended and gets "N/A" as remote address. The library == null
                                // test means all six profile types and the additional files share
                                // this single library.
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");

                            }
                            file.setFileLibraryId(library.getId());
                            // The file is stored under a SystemBearerUser. The returned file is
                            // remembered so that later entries with the same content reuse it
                            // instead of creating another copy.
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        // The key stays the profile name from the JSON, and the value becomes the
                        // library file id, so later lookups go through the file library.
                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }

                // Same steps as the configuration block, with IMAGING_PROFILE as type, which
                // decides the file extension and the type key used by
                // getExecutionProfileNuixProfiles.
                if (nuixProfiles.getImagingProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getImagingProfiles().entrySet()) {
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.IMAGING_PROFILE, existingFiles);

                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");
                            }
                            file.setFileLibraryId(library.getId());
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }

                // Same steps for OCR profiles, typed OCR_PROFILE.
                if (nuixProfiles.getOcrProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getOcrProfiles().entrySet()) {
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.OCR_PROFILE, existingFiles);

                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");
                            }
                            file.setFileLibraryId(library.getId());
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }

                // Same steps for processing profiles, typed PROCESSING_PROFILE.
                if (nuixProfiles.getProcessingProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getProcessingProfiles().entrySet()) {
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.PROCESSING_PROFILE, existingFiles);

                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");
                            }
                            file.setFileLibraryId(library.getId());
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }

                // Same steps for production profiles, typed PRODUCTION_PROFILE.
                if (nuixProfiles.getProductionProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getProductionProfiles().entrySet()) {
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.PRODUCTION_PROFILE, existingFiles);

                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");
                            }
                            file.setFileLibraryId(library.getId());
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }

                // Same steps for metadata profiles, typed METADATA_PROFILE. This is the last of
                // the six types.
                if (nuixProfiles.getMetadataProfiles() != null) {
                    for (Entry<String, String> entry : nuixProfiles.getMetadataProfiles().entrySet()) {
                        FileLibraryFile file = addLibraryFile(entry.getKey(), entry.getValue(), LibraryNuixFileType.METADATA_PROFILE, existingFiles);

                        if (file.getFileLibraryId() == null) {
                            if (library == null) {
                                library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                        "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");
                            }
                            file.setFileLibraryId(library.getId());
                            FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                            existingFiles.put(addedFile.getId(), addedFile);
                        }

                        updatedNuixProfiles.put(entry.getKey(), file.getId());
                    }
                }
                // The rebuilt map replaces the one that held UPDATE_V1, even when every type was
                // null and it is empty. didUpdate makes the model be written back below.
                executionProfileModel.setNuixProfiles(updatedNuixProfiles);
                didUpdate = true;
            }

            // The additional files map uses the same UPDATE_V1 convention, holding a JSON
            // AdditionalFiles object. Its keys become parameter names mapped to library file ids.
            if (executionProfileModel.getAdditionalFiles() != null && executionProfileModel.getAdditionalFiles().containsKey("UPDATE_V1")) {
                Map<String, String> updatedAdditionalFiles = new HashMap<String, String>();

                AdditionalFiles additionalFiles = SerializationUtils.fromJson(executionProfileModel.getAdditionalFiles().get("UPDATE_V1"), AdditionalFiles.class);

                // If the JSON yields null, this block leaves the UPDATE_V1 entry in place and does
                // not set didUpdate.
                if (additionalFiles != null) {
                    // getFiles is preferred. getFileParameters is read only when getFiles is null,
                    // so the two are never merged.
                    Map<String, AdditionalFile> existingAdditionalFiles = additionalFiles.getFiles();
                    if (existingAdditionalFiles == null) {
                        existingAdditionalFiles = additionalFiles.getFileParameters();
                    }

                    if (existingAdditionalFiles != null) {
                        for (Entry<String, AdditionalFile> entry : existingAdditionalFiles.entrySet()) {
                            // The stored file takes its name and content from the entry value and
                            // the CUSTOM_FILE type. The map key is the parameter name and plays no
                            // part in the file itself.
                            FileLibraryFile file = addLibraryFile(entry.getValue().getFileName(), entry.getValue().getFileData(), LibraryNuixFileType.CUSTOM_FILE, existingFiles);
                            if (file.getFileLibraryId() == null) {
                                if (library == null) {
                                    library = addFileLibrary(executionProfileModel.getName() + "-File Library", "The file library automatically " +
                                            "created during migration for the execution profile " + executionProfileModel.getName() + ".", "N/A");

                                }
                                file.setFileLibraryId(library.getId());
                                FileLibraryFile addedFile = this.schedulerApplication.getFileLibraryResource().addLibraryFileInternal(new SystemBearerUser(), file.getFileLibraryId(), file, "N/A");
                                existingFiles.put(addedFile.getId(), addedFile);
                            }

                            updatedAdditionalFiles.put(entry.getKey(), file.getId());
                        }
                    }
                    // Set even when both sources were null, which leaves an empty map in place of
                    // the UPDATE_V1 entry.
                    executionProfileModel.setAdditionalFiles(updatedAdditionalFiles);
                    didUpdate = true;
                }
            }

            // The write-back happens before decryption below, so the stored model keeps the
            // encrypted password and parameters it was loaded with. It happens only when one of
            // the two conversions ran.
            if (didUpdate) {
                this.schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(executionProfileModel);
            }

            // Clears errors from earlier state before the checks below may set new ones.
            executionProfileModel.getStatus().reset();

            // On decryption failure the password becomes null, which makes the check below set the
            // re-enter-password error whenever a username is present.
            String encryptedPassword = executionProfileModel.getEngineAccountPassword();
            String decryptedPassword = "";
            try {
                decryptedPassword = this.schedulerApplication.getEncryptor().decrypt(encryptedPassword);
            } catch (IOException e) {
                executionProfileModel.setEngineAccountPassword(null);
                decryptedPassword = null;
                LOGGER.error("Cannot decrypt Execution Profile password", e);
            }

            // If decryption succeeded the field still holds the stored ciphertext here, so the
            // error is set only when the stored password was empty or decryption failed. For
            // example, username "svc" with an unreadable stored password gives the error.
            if (executionProfileModel.getEngineAccountUsername() != null && executionProfileModel.getEngineAccountUsername().length() > 0 && (executionProfileModel.getEngineAccountPassword() == null || executionProfileModel.getEngineAccountPassword().length() == 0)) {
                executionProfileModel.getStatus().setError(this.iu.getString("ExecutionProfile.ReenterPassword"));
            }

            // Parameter values whose names a StaticParameter marks as protected or masked are
            // decrypted in place. The empty value passed to the constructor is only there to
            // classify the name. A value that fails keeps its stored ciphertext, and its name is
            // appended to the status error.
            Map<String, String> workflowParameters = executionProfileModel.getWorkflowParameters();
            for (String parameterName : workflowParameters.keySet()) {
                StaticParameter staticParameter = new StaticParameter(parameterName, "");
                if (staticParameter.isProtected() || staticParameter.isMasked()) {
                    try {
                        String decryptedParameterValue = this.schedulerApplication.getEncryptor().decrypt(workflowParameters.get(parameterName));
                        workflowParameters.put(parameterName, decryptedParameterValue);
                    } catch (IOException e) {
                        executionProfileModel.getStatus().setOrAppendError(this.iu.getFormattedString("ExecutionProfile.ReenterParameter", parameterName));
                        LOGGER.error("Cannot decrypt parameter " + parameterName, e);
                    }
                }
            }

            // From here the in-memory model holds the plaintext password, or null if decryption
            // failed.
            executionProfileModel.setEngineAccountPassword(decryptedPassword);

            this.executionProfiles.put(executionProfileModel.getId(), executionProfileModel);
        }
        // Called once after all profiles are loaded, not per profile.
        this.resetVersion();
    }

    /**
     * Creates an empty file library with the given name and description through the file library
     * resource under a SystemBearerUser. The returned library supplies the id that the migrated
     * files are stored under.
     */
    public FileLibrary addFileLibrary(String name, String description, String remoteAddress) {
        FileLibrary fileLibrary = new FileLibrary();
        fileLibrary.setName(name);
        fileLibrary.setDescription(description);
        return this.schedulerApplication.getFileLibraryResource().addFileLibraryInternal(new SystemBearerUser(), fileLibrary, remoteAddress);
    }

    /**
     * Builds an unsaved library file with the type's extension appended to the name, a fixed
     * migration description and the given content. It then scans existingFiles linearly and
     * returns the first file that FileLibraryUtils.isSameFile matches. Callers tell the two
     * outcomes apart by whether the library id is null.
     */
    public FileLibraryFile addLibraryFile(String name, String data, LibraryNuixFileType type, Map<String, FileLibraryFile> existingFiles) {
        FileLibraryUtils libraryUtils = FileLibraryUtils.getInstance();
        FileLibraryFile fileToAdd = new FileLibraryFile();
        String extension = libraryUtils.getExtension(type);
        fileToAdd.setName(name + extension);
        fileToAdd.setData(data);
        fileToAdd.setDescription("File created during migration of execution profile");
        fileToAdd.setNuixFileType(type);
        for (FileLibraryFile existingFile : existingFiles.values()) {
            if (libraryUtils.isSameFile(fileToAdd, existingFile)) {
                return existingFile;
            }
        }
        return fileToAdd;
    }

    /**
     * Live view of the map's values in insertion order. Later puts and removes show through it.
     */
    public Collection<ExecutionProfileModel> getExecutionProfiles() {
        return this.executionProfiles.values();
    }

    /**
     * Returns a map that always has the six profile-type keys, each with its own set, even for an
     * unknown id or a profile without engine profiles. Each attached file id is looked up among
     * all library files, and the file's name minus its last extension is added under the file's
     * own type.
     */
    public Map<LibraryNuixFileType, Set<String>> getExecutionProfileNuixProfiles(String executionProfileId) {
        ExecutionProfileModel executionProfileModel = this.executionProfiles.get(executionProfileId);
        Map<LibraryNuixFileType, Set<String>> executionProfileProfiles = new HashMap<LibraryNuixFileType, Set<String>>();
        executionProfileProfiles.put(LibraryNuixFileType.CONFIGURATION_PROFILE, new HashSet<String>());
        executionProfileProfiles.put(LibraryNuixFileType.PROCESSING_PROFILE, new HashSet<String>());
        executionProfileProfiles.put(LibraryNuixFileType.PRODUCTION_PROFILE, new HashSet<String>());
        executionProfileProfiles.put(LibraryNuixFileType.METADATA_PROFILE, new HashSet<String>());
        executionProfileProfiles.put(LibraryNuixFileType.IMAGING_PROFILE, new HashSet<String>());
        executionProfileProfiles.put(LibraryNuixFileType.OCR_PROFILE, new HashSet<String>());
        if (executionProfileModel != null && executionProfileModel.getNuixProfiles() != null && executionProfileModel.getNuixProfiles().size() > 0) {
            // Fetched only when there is something to resolve, because this collects every library
            // file.
            Map<String, FileLibraryFile> files = this.schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            for (String fileLibraryFileId : executionProfileModel.getNuixProfiles().values()) {
                FileLibraryFile executionProfileFile = files.get(fileLibraryFileId);
                String fileName = executionProfileFile.getName();
                // Only the final extension is removed. For example, "Standard.v2.xml" becomes
                // "Standard.v2" and "Standard" stays as it is.
                if (fileName.contains(".")) {
                    fileName = executionProfileFile.getName().substring(0, executionProfileFile.getName().lastIndexOf("."));
                }
                // The set is chosen by the file's stored type, not by the key it is attached under
                // in the profile.
                executionProfileProfiles.get(executionProfileFile.getNuixFileType()).add(fileName);
            }
        }
        return executionProfileProfiles;
    }

    /**
     * Marks which profiles a job needs that the execution profile lacks. Each input object has
     * missing set to true when its name is absent from the set for its type. The returned list
     * holds those same, now modified, objects in input order. Null or empty input gives a new
     * empty list.
     */
    public List<ProcessingJobRequiredProfile> getProcessingJobRequiredFiles(List<ProcessingJobRequiredProfile> requiredProfiles, String executionProfileId) {
        List<ProcessingJobRequiredProfile> updatedRequiredProfiles = new ArrayList<ProcessingJobRequiredProfile>();
        if (requiredProfiles == null || requiredProfiles.size() == 0) {
            return updatedRequiredProfiles;
        }

        // Names here have their last extension stripped, so the required profile names are
        // compared without extensions. For example, "Std" matches a file named "Std.xml".
        Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles = this.getExecutionProfileNuixProfiles(executionProfileId);
        for (ProcessingJobRequiredProfile requiredProfile : requiredProfiles) {
            Set<String> executionProfileTypeName = executionProfileNuixProfiles.get(requiredProfile.getProfileType());
            ProcessingJobRequiredProfile updatedProfile = requiredProfile;
            // The flag is set on the caller's object. updatedProfile is the same reference, not a
            // copy.
            requiredProfile.setMissing(!executionProfileTypeName.contains(requiredProfile.getName()));

            updatedRequiredProfiles.add(updatedProfile);
        }

        return updatedRequiredProfiles;
    }

    /**
     * Returns the first file name that occurs twice among the given ids' files of the given type,
     * or "" when there is none or either argument is null. Because list is a set of ids, only
     * distinct files sharing a name count. For example, ids a and b both named "Std.xml" with type
     * PROCESSING_PROFILE return "Std.xml".
     */
    public String isUnique(Set<String> list, Map<String, FileLibraryFile> existingFiles, LibraryNuixFileType type) {
        if (list != null && existingFiles != null) {
            Set<String> set = new HashSet<String>();
            for (String item : list) {
                FileLibraryFile file = existingFiles.get(item);
                if (file.getNuixFileType() == type) {
                    // Set.add returns false on the second occurrence of a name, and that name is
                    // returned at once.
                    if (!set.add(file.getName())) {
                        return file.getName();
                    }
                }
            }
        }

        // The empty string signals no duplicate. Callers test length() > 0.
        return "";
    }

    @Operation(
            tags = "Resources",
            operationId = "GetExecutionProfiles",
            summary = "Get Execution Profiles",
            description = "Get the list of execution profiles",
            responses = {
                    @ApiResponse(
                            description = "The list of execution profiles",
                            content = @Content(
                                    array = @ArraySchema(schema = @Schema(implementation = ExecutionProfile.class))))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getExecutionProfiles(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        // The timestamp for the EXECUTION_PROFILES key, reset by every successful change endpoint.
        // getResponse either answers from the cache for this timestamp, request and session, or
        // throws CacheException, which leads to building the list fresh.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.EXECUTION_PROFILES, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException ce) {
            List<ExecutionProfile> allowedExecutionProfiles = new ArrayList<ExecutionProfile>();
            for (ExecutionProfileModel executionProfile : executionProfiles.values()) {
                // Each profile is converted to the API form carrying this user's permissions. Only
                // those that grant VIEW are returned, so two users can receive different lists.
                ExecutionProfile result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedExecutionProfiles.add(result);
                }
            }
            // Sorted by name ignoring case, so "alpha" comes before "Beta".
            allowedExecutionProfiles.sort(Comparator.comparing(ExecutionProfile::getName, String.CASE_INSENSITIVE_ORDER));
            // The ETag joins the timestamp and the short session id. For example, 1200 and session
            // s1 give "1200-s1", so tags differ per session as well as per change.
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedExecutionProfiles).build();
        }
    }

    @Operation(
            tags = "Resources",
            operationId = "AddExecutionProfile",
            summary = "Add Execution Profile",
            description = "Add a new execution profile",
            responses = {
                    @ApiResponse(
                            description = "The execution profile that was added",
                            content = @Content(schema = @Schema(implementation = ExecutionProfile.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "An execution profile with the same name already exists")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addExecutionProfile(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(
                    description = "The execution profile to add",
                    schema = @Schema(implementation = ExecutionProfileSubmission.class))
            ExecutionProfileModel executionProfileModel
    ) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        // A user passes if any of their identifiers holds MODIFY on either of these two built-in
        // scopes. The same check opens update, delete, duplicate and delete-duplicates.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if(!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The id is always generated here, so any id in the request body is discarded. setDefaults
        // runs before any validation.
        executionProfileModel.setId(UUID.randomUUID().toString());
        executionProfileModel.setDefaults();

        // A name that is blank after trimming is rejected. The stored name itself is not trimmed.
        if (executionProfileModel.getName() == null || executionProfileModel.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingExecutionProfile", Response.Status.BAD_REQUEST);
        }

        //Don't allow Execution profiles with duplicate name
        for (ExecutionProfileModel existingExecutionProfileModel : this.executionProfiles.values()) {
            // Comparison is exact and case-sensitive, so "Alpha" and "alpha" can both exist.
            if (existingExecutionProfileModel.getName().equals(executionProfileModel.getName())) {
                return ExceptionUtils.toResponse("executionProfileSameNameExists", Response.Status.BAD_REQUEST);
            }
        }

        if (executionProfileModel.getEngineLogFolder() == null || executionProfileModel.getEngineLogFolder().length() == 0) {
            return ExceptionUtils.toResponse("executionProfileMissingLog", Response.Status.BAD_REQUEST);
        }

        // The trimmed value is used only for the absolute-path check. The model keeps the string
        // as submitted.
        String logFolder = executionProfileModel.getEngineLogFolder().trim();
        if (!FileUtils.isPathAbsolute(logFolder)) {
            // Message parameters are passed as an anonymous HashMap subclass initialised in a
            // block. logFolder is effectively final, which the inner class requires.
            return ExceptionUtils.toResponse("executionProfileInvalidLogFolder", new HashMap<String, String>() {{
                put("logFolder", logFolder);
            }});
        }

        // Keys are parameter names and values are library file ids, which resolveFileId turns into
        // files for the checks below.
        Map<String, String> fileParameters = executionProfileModel.getAdditionalFiles();

        if (fileParameters != null) {
            //Built in parameters cannot be used as names for additional files
            String[] builtInFileParameters = {"{last_metadata_export_file}", "{last_report_file}"};
            Set<String> fileNames = new HashSet<String>();
            for (String parameterName : fileParameters.keySet()) {
                final FileLibraryFile additionalFile = schedulerApplication.getFileLibraryResource().resolveFileId(fileParameters.get(parameterName));
                boolean isBuiltInParameter = Arrays.asList(builtInFileParameters).contains(parameterName);
                if (isBuiltInParameter) {
                    return ExceptionUtils.toResponse("parameterNameNotAllowed", new HashMap<String, String>() {{
                        put("existingParameter", parameterName);
                    }});
                }

                // Two parameters whose files share a name are rejected, including two parameters
                // that point at the same file id.
                if (!fileNames.add(additionalFile.getName())) {
                    return ExceptionUtils.toResponse("duplicateFileName", new HashMap<String, String>() {{
                        put("fileName", additionalFile.getName());
                    }});
                }

                // The size is the byte length of the content in the platform default charset,
                // compared with the configured maximum. For example, a limit of 100 rejects 101
                // bytes and accepts 100.
                long fileSize = additionalFile.getData().getBytes().length;
                if (fileSize > schedulerApplication.getConfiguration().getLibraryFileMaxSize()) {
                    return ExceptionUtils.toResponse("additionalFileTooLarge");
                }
            }
        }

        // duplicateReferenceId names the profile this one is copied from. That profile supplies
        // the password and the protected parameter values the client did not send. No reference
        // means no inheritance.
        ExecutionProfileModel referenceProfile = executionProfiles.get(executionProfileModel.getDuplicateReferenceId());

        String engineAccountUsername = executionProfileModel.getEngineAccountUsername();
        String decryptedPassword = executionProfileModel.getEngineAccountPassword();
        // When a username is given without a password (null, not empty), the password is taken
        // from the reference profile, but only if that profile has the same username. Otherwise
        // the request is rejected. An empty string password is kept as sent.
        if (engineAccountUsername != null && engineAccountUsername.trim().length() > 0) {
            if (decryptedPassword == null) {
                if (referenceProfile == null || !engineAccountUsername.equals(referenceProfile.getEngineAccountUsername())) {
                    return ExceptionUtils.toResponse("executionProfileMissingPassword");
                } else {
                    decryptedPassword = referenceProfile.getEngineAccountPassword();
                    executionProfileModel.setEngineAccountPassword(decryptedPassword);
                }
            }
        }

        // Protected or masked parameters left empty take their value from the reference profile
        Map<String, String> workflowParameters = executionProfileModel.getWorkflowParameters();
        for (String parameterName: workflowParameters.keySet()) {
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            String parameterValue = workflowParameters.get(parameterName);
            // A value is inherited only when it is null, its name is protected or masked, and the
            // reference profile defines the same name. An empty string counts as a value and is
            // kept.
            if ((staticParameter.isProtected() || staticParameter.isMasked()) && parameterValue == null && referenceProfile != null && referenceProfile.getWorkflowParameters().containsKey(parameterName)) {
                parameterValue = referenceProfile.getWorkflowParameters().get(parameterName);
                workflowParameters.put(parameterName, parameterValue);
            }
        }

        if (executionProfileModel.getNuixProfiles() != null) {
            Map<String, String> nuixProfiles = executionProfileModel.getNuixProfiles();
            Map<String, FileLibraryFile> existingFiles = this.schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            // A set of ids, so the same file attached under two names is counted once. Only
            // distinct files with the same name and type are rejected.
            Set<String> fileIds = new HashSet<String>(nuixProfiles.values());

            // The six checks run in a fixed order (configuration, production, processing,
            // metadata, imaging, OCR), and the first type with a clash decides the error message.
            String duplicateConfigurationProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.CONFIGURATION_PROFILE);
            if (duplicateConfigurationProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Configuration");
                    put("existingProfileName", duplicateConfigurationProfileName);
                }});
            }

            String duplicateProductionProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PRODUCTION_PROFILE);
            if (duplicateProductionProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Production");
                    put("existingProfileName", duplicateProductionProfileName);
                }});
            }

            String duplicateProcessingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PROCESSING_PROFILE);
            if (duplicateProcessingProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Processing");
                    put("existingProfileName", duplicateProcessingProfileName);
                }});
            }

            String duplicateMetadataProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_PROFILE);
            if (duplicateMetadataProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataProfileName);
                }});
            }

            String duplicateImagingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.IMAGING_PROFILE);
            if (duplicateImagingProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Imaging");
                    put("existingProfileName", duplicateImagingProfileName);
                }});
            }

            String duplicateOcrProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.OCR_PROFILE);
            if (duplicateOcrProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "OCR");
                    put("existingProfileName", duplicateOcrProfileName);
                }});
            }
        }

        // Memory keeps the plaintext model, and the store receives an encrypted clone.
        this.executionProfiles.put(executionProfileModel.getId(), executionProfileModel);
        ExecutionProfileModel encryptedExecutionProfileModel = encryptedCopy(executionProfileModel);

        // An update that touches no rows means the id is not stored yet, so an insert follows. A
        // new id normally takes the insert path.
        if (this.schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(encryptedExecutionProfileModel) == 0) {
            this.schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(encryptedExecutionProfileModel);
        }

        // The webhook receives the permission-annotated view and the user's name as the actor.
        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_ADDED, eventResult, user.getName());

        // Records the profile for utilization tracking, both in the utilization store and through
        // the licence session.
        this.trackExecutionProfileUtilization(executionProfileModel);
        // The next getExecutionProfiles call reads a new timestamp for this key.
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");

        ExecutionProfile result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel);
        this.resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Resources",
            operationId = "UpdateExecutionProfile",
            summary = "Update Execution Profile",
            description = "Update the execution profile with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated execution profile",
                            content = @Content(schema = @Schema(implementation = ExecutionProfile.class)))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}")
    @PUT
    public Response updateExecutionProfileId(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to update")
            @PathParam("executionProfileId") String executionProfileId,
            @Parameter(
                    description = "The information to update the execution profile with",
                    schema = @Schema(implementation = ExecutionProfileSubmission.class))
            ExecutionProfileModel executionProfileModel
    ) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if(!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // An unknown id answers 400 rather than the 404 that delete and duplicate use.
        ExecutionProfileModel originalExecutionProfile = this.executionProfiles.get(executionProfileId);
        if (originalExecutionProfile == null) {
            return ExceptionUtils.toResponse("invalidExecutionProfileId", Response.Status.BAD_REQUEST);
        }

        // The update is partial: each field changes only when the submission sets it to non-null.
        // The duplicate-name check skips the profile being updated, so keeping its own name is
        // allowed.
        if (executionProfileModel.getName() != null) {
            for (ExecutionProfileModel existingExecutionProfile : this.executionProfiles.values()) {
                if (!existingExecutionProfile.getId().equals(executionProfileId) && executionProfileModel.getName().equals(existingExecutionProfile.getName())) {
                    return ExceptionUtils.toResponse("executionProfileSameNameExists", Response.Status.BAD_REQUEST);
                }
            }

            originalExecutionProfile.setName(executionProfileModel.getName());
        }

        if (executionProfileModel.getDescription() != null) {
            originalExecutionProfile.setDescription(executionProfileModel.getDescription());
        }

        if (executionProfileModel.getEngineAccountUsername() != null) {
            originalExecutionProfile.setEngineAccountUsername(executionProfileModel.getEngineAccountUsername());
        }

        // Sending an empty string clears the stored password. With a username present, that leads
        // to the re-enter-password error set further below.
        if (executionProfileModel.getEngineAccountPassword() != null) {
            originalExecutionProfile.setEngineAccountPassword(executionProfileModel.getEngineAccountPassword());
        }
        if (executionProfileModel.getEngineCommandLineParameters() != null) {
            originalExecutionProfile.setEngineCommandLineParameters(executionProfileModel.getEngineCommandLineParameters());
        }

        if (executionProfileModel.getEngineLogFolder() != null) {
            // An empty log folder is rejected. A null one leaves the stored folder unchanged.
            if (executionProfileModel.getEngineLogFolder().length() == 0) {
                return ExceptionUtils.toResponse("executionProfileMissingLog", Response.Status.BAD_REQUEST);
            }

            String logFolder = executionProfileModel.getEngineLogFolder().trim();
            if (!FileUtils.isPathAbsolute(logFolder)) {
                return ExceptionUtils.toResponse("executionProfileInvalidLogFolder", new HashMap<String, String>() {{
                    put("logFolder", logFolder);
                }});
            }
            // Unlike the add endpoint, the trimmed folder is what gets stored.
            originalExecutionProfile.setEngineLogFolder(logFolder);
        }

        if (executionProfileModel.getJobTimeoutSettings() != null) {
            originalExecutionProfile.setJobTimeoutSettings(executionProfileModel.getJobTimeoutSettings());
        }

        if (executionProfileModel.getNuixProfiles() != null) {
            Map<String, String> originalNuixProfiles = originalExecutionProfile.getNuixProfiles();
            Map<String, String> updatedNuixProfiles = executionProfileModel.getNuixProfiles();
            Map<String, FileLibraryFile> existingFiles = this.schedulerApplication.getFileLibraryResource().getAllLibraryFiles();
            // The ids of the submitted map are checked per type, in the same way and order as in
            // the add endpoint.
            Set<String> fileIds = new HashSet<String>(updatedNuixProfiles.values());

            String duplicateConfigurationProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.CONFIGURATION_PROFILE);
            if (duplicateConfigurationProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Configuration");
                    put("existingProfileName", duplicateConfigurationProfileName);
                }});
            }

            String duplicateProductionProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PRODUCTION_PROFILE);
            if (duplicateProductionProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Production");
                    put("existingProfileName", duplicateProductionProfileName);
                }});
            }

            String duplicateProcessingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.PROCESSING_PROFILE);
            if (duplicateProcessingProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Processing");
                    put("existingProfileName", duplicateProcessingProfileName);
                }});
            }

            String duplicateMetadataProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.METADATA_PROFILE);
            if (duplicateMetadataProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Metadata");
                    put("existingProfileName", duplicateMetadataProfileName);
                }});
            }

            String duplicateImagingProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.IMAGING_PROFILE);
            if (duplicateImagingProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "Imaging");
                    put("existingProfileName", duplicateImagingProfileName);
                }});
            }

            String duplicateOcrProfileName = isUnique(fileIds, existingFiles, LibraryNuixFileType.OCR_PROFILE);
            if (duplicateOcrProfileName.length() > 0) {
                return ExceptionUtils.toResponse("duplicateNuixProfileName", new HashMap<String, String>() {{
                    put("existingProfileType", "OCR");
                    put("existingProfileName", duplicateOcrProfileName);
                }});
            }

            if (originalExecutionProfile.getNuixProfiles() != null) {
                // mergeProfiles fills, inside updatedNuixProfiles itself, every key sent with a
                // null value from the stored map. The map set on the line below therefore already
                // carries those values. Keys absent from the submission are not carried over.
                originalExecutionProfile.setNuixProfiles(this.mergeProfiles(originalNuixProfiles, updatedNuixProfiles));
            }

            originalExecutionProfile.setNuixProfiles(updatedNuixProfiles);
        }

        // Same built-in name, duplicate file name and size checks as the add endpoint, except that
        // a file with null data skips the size check.
        if (executionProfileModel.getAdditionalFiles() != null) {
            Map<String, String> originalAdditionalFiles = originalExecutionProfile.getAdditionalFiles();
            Map<String, String> updatedAdditionalFiles = executionProfileModel.getAdditionalFiles();

            //Built in parameters cannot be used as names for additional files
            String[] builtInFileParameters = {"{last_metadata_export_file}", "{last_report_file}"};
            Set<String> fileNames = new HashSet<String>();
            for (String parameterName : updatedAdditionalFiles.keySet()) {
                final FileLibraryFile additionalFile = this.schedulerApplication.getFileLibraryResource().resolveFileId(updatedAdditionalFiles.get(parameterName));
                boolean isBuiltInParameter = Arrays.asList(builtInFileParameters). contains(parameterName);
                if (isBuiltInParameter) {
                    return ExceptionUtils.toResponse("parameterNameNotAllowed", new HashMap<String, String>() {{
                        put("existingParameter", parameterName);
                    }});
                }

                if (!fileNames.add(additionalFile.getName())) {
                    return ExceptionUtils.toResponse("duplicateFileName", new HashMap<String, String>() {{
                        put("fileName", additionalFile.getName());
                    }});
                }
                if (additionalFile.getData() != null) {
                    long fileSize = additionalFile.getData().getBytes().length;
                    if (fileSize > this.schedulerApplication.getConfiguration().getLibraryFileMaxSize()) {
                        return ExceptionUtils.toResponse("additionalFileTooLarge");
                    }
                }
            }

            // Keys submitted with a null value keep their stored file id. Keys left out of the
            // submission are dropped from the profile.
            Map<String, String> merged = this.mergeProfiles(originalAdditionalFiles, updatedAdditionalFiles);
            originalExecutionProfile.setAdditionalFiles(merged);
        }

        // Cleared here so the password check near the end alone decides the resulting error.
        originalExecutionProfile.getStatus().reset();

        if (executionProfileModel.getNuixEngineFolder() != null) {
            originalExecutionProfile.setNuixEngineFolder(executionProfileModel.getNuixEngineFolder());
        }
        if (executionProfileModel.getJavaFolder() != null) {
            originalExecutionProfile.setJavaFolder(executionProfileModel.getJavaFolder());
        }

        // The submitted map replaces the stored one, so parameters left out of the request are
        // removed.
        if (executionProfileModel.getWorkflowParameters() != null) {
            Map<String, String> originalWorkflowParameters = originalExecutionProfile.getWorkflowParameters();
            Map<String, String> updatedWorkflowParameters = executionProfileModel.getWorkflowParameters();

            for (String parameterName: updatedWorkflowParameters.keySet()) {
                String parameterValue = updatedWorkflowParameters.get(parameterName);

                // Parameters sent without a value keep their stored value
                if (parameterValue == null) {
                    // For a name with no stored value this puts null, so the parameter stays
                    // present with no value.
                    updatedWorkflowParameters.put(parameterName, originalWorkflowParameters.get(parameterName));
                }
            }
            originalExecutionProfile.setWorkflowParameters(updatedWorkflowParameters);
        }

        if (executionProfileModel.getNotificationRuleIds() != null) {
            originalExecutionProfile.setNotificationRuleIds(executionProfileModel.getNotificationRuleIds());
        }

        // Checked on the merged model, so a username with a missing or empty password flags the
        // profile whichever fields this request changed.
        if ((originalExecutionProfile.getEngineAccountUsername() != null && originalExecutionProfile.getEngineAccountUsername().length() > 0) && (originalExecutionProfile.getEngineAccountPassword() == null || originalExecutionProfile.getEngineAccountPassword().length() == 0)) {
            originalExecutionProfile.getStatus().setError(this.iu.getString("ExecutionProfile.ReenterPassword"));
        }

        // The store gets encrypted values, while the live model keeps plaintext for later job use.
        ExecutionProfileModel encryptedExecutionProfileModel = encryptedCopy(originalExecutionProfile);

        // Same update-then-insert pattern as the add endpoint.
        if (this.schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(encryptedExecutionProfileModel) == 0) {
            this.schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(encryptedExecutionProfileModel);
        }

        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalExecutionProfile);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_MODIFIED, eventResult, user.getName());

        this.trackExecutionProfileUtilization(originalExecutionProfile);

        // The response entity has protected and masked parameter values set to null, so the reply
        // does not carry them. The empty StaticParameter value only classifies each name.
        ExecutionProfile result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalExecutionProfile);
        Map<String, String> workflowParameters = result.getWorkflowParameters();
        for (String workflowParameterName : workflowParameters.keySet()) {
            StaticParameter dummyParameter = new StaticParameter(workflowParameterName, "");
            if (dummyParameter.isProtected() || dummyParameter.isMasked()) {
                workflowParameters.put(workflowParameterName, null);
            }
        }

        // Reset after the store write and webhook event, so a list request reads the new
        // timestamp.
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        this.resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Resources",
            operationId = "DeleteExecutionProfile",
            summary = "Delete Execution Profile",
            description = "Delete the execution profile with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find the execution profile with the specified ID")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}")
    @DELETE
    public Response deleteExecutionProfile(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to delete")
            @PathParam("executionProfileId") String executionProfileId
    ) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if(!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Removed from memory first. A null result means the id was unknown and gives 404 with the
        // id in the message, and the store is not touched.
        ExecutionProfileModel deletedExecutionProfile = this.executionProfiles.remove(executionProfileId);
        if (deletedExecutionProfile == null) {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }
        // Copies whose reference is this id are left in place. deleteDuplicateExecutionProfiles
        // removes those.
        this.schedulerApplication.getSchedulerConfigurationDao().deleteExecutionProfile(executionProfileId);
        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedExecutionProfile);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_DELETED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");

        this.resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("executionProfileDeleted")).build();
    }

    @Operation(
            tags = "Resources",
            operationId = "DuplicateExecutionProfile",
            summary = "Duplicate Execution Profile",
            description = "Duplicate the execution profile with the specified ID for each Nuix version on system",
            responses = {
                    @ApiResponse(
                            description = "Duplication Status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find the execution profile with the specified ID")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}/duplicate")
    @PUT
    public Response duplicateExecutionProfile(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to duplicate")
            @PathParam("executionProfileId") String executionProfileId,
            @QueryParam("force") boolean force
    ) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if(!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The profile the request names. It may be a copy, in which case its reference is followed
        // below.
        ExecutionProfileModel baseProfile = executionProfiles.get(executionProfileId);
        if (baseProfile == null) {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }

        // The folder to scan is derived only from two known default engine paths, compared without
        // regard to case. Any other path leaves it empty. In that case listFiles on an empty path
        // returns null, and the request ends with cannotDuplicate after the existing copies have
        // been refreshed.
        String engineInstallScanPath = "";
        String engineInstallPath = this.schedulerApplication.getConfiguration().getNuixEnginePath();

        if (engineInstallPath.equalsIgnoreCase("C:\\Program Files\\Nuix\\Nuix Engine")) {
            engineInstallScanPath = "C:\\Program Files\\Nuix";
        }
        else if (engineInstallPath.equalsIgnoreCase("/opt/nuix-engine")) {
            engineInstallScanPath = "/opt/";
        }

        // Without force=true nothing changes: the reply is an OK message naming the folder that
        // would be scanned, so the client can ask for confirmation.
        if (!force) {
            Map<String, String> values = new HashMap<String, String>();
            values.put("folder", engineInstallScanPath);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("propagateAllNuixVersions", values)).build();
        }

        // Resolves the root profile. If the named profile is a copy whose reference still exists,
        // that referenced profile becomes the base. If the reference no longer exists, the copy
        // stays the base and referenceId keeps the old reference id.
        String referenceId = "";
        if (baseProfile.getReference() != null) {
            referenceId = baseProfile.getReference();
            ExecutionProfileModel referenceProfile = executionProfiles.get(referenceId);
            if (referenceProfile != null) {
                baseProfile = referenceProfile;
                referenceId = baseProfile.getId();
            }
        }
        else {
            referenceId = baseProfile.getId();
        }

        // Builds a name template with a {version} placeholder. A name with no digit gets "
        // {version}" appended, for example "Base" becomes "Base {version}". A name with a digit
        // has its version text replaced when a version can be found, and otherwise gets "
        // ({version})" appended.
        String cloneSafeProfileName = "";
        if (baseProfile.getName().matches(".*\\d.*")) {
            String engineVersion = null;
            if (baseProfile.getReferenceVersion() != null) {
                engineVersion = baseProfile.getReferenceVersion();
            } else if (baseProfile.getNuixEngineFolder() != null) {
                // The folder name is split on the case-insensitive engine-name pattern, and
                // exactly two parts means the pattern occurs once. For example, a split giving ""
                // and " 9.6" yields version " 9.6".
                String[] engineSplit = new File(baseProfile.getNuixEngineFolder()).getName().split("(?i)Nuix.?Engine");
                if (engineSplit.length == 2) {
                    engineVersion = engineSplit[1];
                }
            }

            if (engineVersion != null) {
                // One leading character that is neither a letter nor a digit is dropped when the
                // version has at least two characters. " 9.6" becomes "9.6", so a name "Processing
                // 9.6" yields "Processing {version}".
                if (!Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2) {
                    engineVersion = engineVersion.substring(1);
                }
                // If the version text does not occur in the name, the template has no placeholder.
                // Every new copy would then carry the base name and be skipped by the name check
                // below.
                cloneSafeProfileName =  baseProfile.getName().replace(engineVersion, "{version}");
            } else {
                cloneSafeProfileName = baseProfile.getName() + " ({version})";
            }
        }
        else {
            cloneSafeProfileName = baseProfile.getName() + " {version}";
        }

        // Existing copies of this root are rebuilt from a clone of the base, keeping their own id,
        // engine folder, reference and version, renamed from the template and stored encrypted.
        // Their raw versions are collected so the scan does not create them again.
        Set<String> existingProfileVersions = new HashSet<String>();
        for (ExecutionProfileModel model : this.executionProfiles.values()) {
            if (model.getReference() != null && model.getReference().equals(referenceId)) {
                existingProfileVersions.add(model.getReferenceVersion());
                ExecutionProfileModel clonedObject = baseProfile.clone();
                clonedObject.setId(model.getId());
                String engineVersion = model.getReferenceVersion();
                if (!Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2) {
                    engineVersion = engineVersion.substring(1);
                }
                clonedObject.setName(cloneSafeProfileName.replace("{version}", engineVersion));

                clonedObject.setNuixEngineFolder(model.getNuixEngineFolder());
                clonedObject.setReference(model.getReference());
                clonedObject.setReferenceVersion(model.getReferenceVersion());

                this.executionProfiles.put(clonedObject.getId(), clonedObject);
                this.schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(encryptedCopy(clonedObject));
            }
        }

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // answered with cannotDuplicate.
        File[] nuixInstallations = new File(engineInstallScanPath).listFiles();

        if (nuixInstallations == null) {
            return ExceptionUtils.toResponse("cannotDuplicate");
        }

        Set<String> profileVersionsAdded = new HashSet<String>();

        // A folder counts as an engine installation only if it contains all four of these entries.
        // Extra entries are allowed.
        Set<String> validSubFolders = new HashSet<String>(Arrays.asList("bin", "lib", "doc", "user-data"));
        for (File nuixFolder : nuixInstallations) {
            String[] engineFolder = nuixFolder.getName().split("(?i)Nuix.?Engine");
            if (engineFolder.length == 2) {
                // Trimmed but not stripped. referenceVersion stores this same form, which keeps it
                // comparable with existingProfileVersions on later runs.
                String engineVersion = engineFolder[1].trim();
                // Skips the base profile's own engine folder, folders that are not valid
                // installations, and versions that already have a copy.
                if ((baseProfile.getNuixEngineFolder() == null || !nuixFolder.getAbsolutePath().equals(baseProfile.getNuixEngineFolder()))
                        && isValidNuixEngineInstallation(nuixFolder, validSubFolders) && !existingProfileVersions.contains(engineVersion)) {

                    String encryptedPassword = "";
                    String decryptedPassword = baseProfile.getEngineAccountPassword();
                    try {
                        // If encryption fails the stored copy gets an empty password, and the
                        // error is only logged.
                        encryptedPassword = this.schedulerApplication.getEncryptor().encrypt(decryptedPassword);
                    } catch (IOException e) {
                        LOGGER.error("Cannot encrypt Execution Profile password", e);
                    }

                    //Clone Duplicate name able object here
                    ExecutionProfileModel encryptedExecutionProfileModel = baseProfile.clone();
                    // The stored copy gets the encrypted password, the raw version, a new id, the
                    // scanned folder and the root id as reference.
                    encryptedExecutionProfileModel.setEngineAccountPassword(encryptedPassword);
                    encryptedExecutionProfileModel.setReferenceVersion(engineVersion);
                    encryptedExecutionProfileModel.setId(UUID.randomUUID().toString());
                    encryptedExecutionProfileModel.setNuixEngineFolder(nuixFolder.getAbsolutePath());
                    encryptedExecutionProfileModel.setReference(referenceId);

                    // Stripped only for the display name. referenceVersion above keeps the
                    // unstripped text.
                    if (!Character.isAlphabetic(engineVersion.charAt(0)) && !Character.isDigit(engineVersion.charAt(0)) && engineVersion.length() >= 2) {
                        engineVersion = engineVersion.substring(1);
                    }
                    String versionedProfileName = cloneSafeProfileName.replace("{version}", engineVersion);

                    // A copy whose name would equal the base name is not created, so each new copy
                    // gets a distinct name from its version.
                    if (!baseProfile.getName().equals(versionedProfileName)) {
                        encryptedExecutionProfileModel.setName(versionedProfileName);
                        // The in-memory copy gets the plaintext password and is cloned before the
                        // loop below encrypts the stored copy's protected parameters.
                        ExecutionProfileModel clonedExecutionProfileModel = encryptedExecutionProfileModel.clone();
                        clonedExecutionProfileModel.setEngineAccountPassword(decryptedPassword);
                        Map<String, String> workflowParameters = encryptedExecutionProfileModel.getWorkflowParameters();
                        for (String parameterName : workflowParameters.keySet()) {
                            StaticParameter staticParameter = new StaticParameter(parameterName, "");
                            if (staticParameter.isProtected() || staticParameter.isMasked()) {
                                String encryptedParameter = "";
                                try {
                                    encryptedParameter = this.schedulerApplication.getEncryptor().encrypt(workflowParameters.get(parameterName));
                                } catch (IOException e) {
                                    LOGGER.error("Cannot encrypt parameter " + parameterName, e);
                                }
                                workflowParameters.put(parameterName, encryptedParameter);
                            }
                        }
                        this.executionProfiles.put(clonedExecutionProfileModel.getId(), clonedExecutionProfileModel);
                        this.schedulerApplication.getSchedulerConfigurationDao().addExecutionProfile(encryptedExecutionProfileModel);
                        ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, encryptedExecutionProfileModel);
                        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_ADDED, eventResult, user.getName());

                        // Holds the stripped version, used only for the message text.
                        profileVersionsAdded.add(engineVersion);
                    }
                }
            }
        }

        Map<String, String> executionProfilesAdded = new HashMap<String, String>();
        String translationKey = "";
        // The message key depends on the count of new copies: none, which covers refresh-only
        // runs, one, or several.
        if (profileVersionsAdded.size() == 0) {
            translationKey = "executionProfilesUpdated";
        } else if (profileVersionsAdded.size() == 1) {
            translationKey = "executionProfileDuplicatedSingle";
        } else  {
            translationKey = "executionProfileDuplicated";
        }

        // The versions are joined with ", " in HashSet order, which is not sorted. For example,
        // {"9.6", "9.8"} may appear as "9.8, 9.6".
        executionProfilesAdded.put("versionList", String.join(", ", profileVersionsAdded));

        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        this.resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(translationKey, executionProfilesAdded)).build();
    }

    @Operation(
            tags = "Resources",
            operationId = "DeleteDuplicateExecutionProfiles",
            summary = "Delete Duplicates of Execution Profile",
            description = "Delete duplicates of the execution profile with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find the execution profile with the specified ID")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{executionProfileId}/duplicate")
    @DELETE
    public Response deleteDuplicateExecutionProfiles(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the execution profile to duplicate")
            @PathParam("executionProfileId") String executionProfileId
    ) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        if(!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        ExecutionProfileModel baseProfile = executionProfiles.get(executionProfileId);
        if (baseProfile == null) {
            return ExceptionUtils.toResponse("executionProfileNotFound", new HashMap<String, String>() {{
                put("executionProfileId", executionProfileId);
            }}, Response.Status.NOT_FOUND);
        }

        String referenceId = "";
        Set<String> deletedVersions = new HashSet<String>();
        // A profile with neither reference field set is a root, and its own copies are deleted.
        // Otherwise its reference is used, so calling this on a copy deletes that copy and all its
        // siblings. A profile with only a reference version yields a null reference, which matches
        // nothing.
        if (baseProfile.getReference() == null && baseProfile.getReferenceVersion() == null) {
            referenceId = baseProfile.getId();
        }
        else {
            referenceId = baseProfile.getReference();
        }

        // Iterating a snapshot allows removing entries from executionProfiles inside the loop
        // without a ConcurrentModificationException.
        Map<String, ExecutionProfileModel> existingExecutionProfiles = new ConcurrentHashMap<String, ExecutionProfileModel>(executionProfiles);
        for (ExecutionProfileModel model : existingExecutionProfiles.values()) {
            // Each match is removed from memory and the store and reported through a deleted
            // event, one event per copy.
            if (model.getReference() != null && model.getReference().equals(referenceId)) {
                this.executionProfiles.remove(model.getId());
                this.schedulerApplication.getSchedulerConfigurationDao().deleteExecutionProfile(model.getId());
                ExecutionProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, model);
                this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.EXECUTION_PROFILE_DELETED, eventResult, user.getName());

                String version = model.getReferenceVersion();
                // Stripped the same way as in duplicateExecutionProfile, so the message shows
                // "9.6" for a stored " 9.6".
                if (!Character.isAlphabetic(version.charAt(0)) && !Character.isDigit(version.charAt(0)) && version.length() >= 2) {
                    version = version.substring(1);
                }
                deletedVersions.add(version);
            }
        }

        Map<String, String> executionProfileDuplicatesDeleted = new HashMap<String, String>();
        String translationKey = "";
        // With nothing deleted the request ends with an error response, and neither the cache key
        // nor the version is reset.
        if (deletedVersions.size() == 0) {
            return ExceptionUtils.toResponse("executionProfileNoDuplicates");
        } else if (deletedVersions.size() == 1) {
            translationKey = "executionProfileDuplicateDeletedSingle";
        } else  {
            translationKey = "executionProfileDuplicateDeleted";
        }

        executionProfileDuplicatesDeleted.put("deletedVersions", String.join(", ", deletedVersions));

        ResponseCache.getInstance().resetKeyId(CacheKey.EXECUTION_PROFILES, "");
        this.resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(translationKey, executionProfileDuplicatesDeleted)).build();
    }


    /**
     * Accepts a folder only if it is a directory whose direct children include every name in
     * validSubFolders. listFiles returning null, for instance on a read error, counts as invalid.
     */
    private boolean isValidNuixEngineInstallation(File nuixInstallationFolder, Set<String> validSubFolders) {
        if (!nuixInstallationFolder.isDirectory()) {
            return false;
        }
        File[] subFolders = nuixInstallationFolder.listFiles();
        Set<String> subFolderNames = new HashSet<String>();
        if (subFolders == null) {
            return false;
        }

        for (File subFolder : subFolders) {
            subFolderNames.add(subFolder.getName());
        }

        return subFolderNames.containsAll(validSubFolders);
    }

    /**
     * Returns a clone of the profile with the password and protected or masked parameters
     * encrypted for the store. Values that fail to encrypt are stored as empty strings.
     */
    private ExecutionProfileModel encryptedCopy(ExecutionProfileModel executionProfileModel) {
        // The password is replaced on the clone, so the live model keeps its plaintext password.
        ExecutionProfileModel encryptedExecutionProfileModel = executionProfileModel.clone();
        String encryptedPassword = "";
        try {
            encryptedPassword = this.schedulerApplication.getEncryptor().encrypt(executionProfileModel.getEngineAccountPassword());
        } catch (IOException e) {
            LOGGER.error("Cannot encrypt Execution Profile password", e);
        }
        encryptedExecutionProfileModel.setEngineAccountPassword(encryptedPassword);
        Map<String, String> workflowParameters = encryptedExecutionProfileModel.getWorkflowParameters();
        // Only protected or masked names are encrypted, and the other parameters are stored as
        // they are.
        for (String parameterName : workflowParameters.keySet()) {
            StaticParameter staticParameter = new StaticParameter(parameterName, "");
            if (staticParameter.isProtected() || staticParameter.isMasked()) {
                String encryptedParameter = "";
                try {
                    encryptedParameter = this.schedulerApplication.getEncryptor().encrypt(workflowParameters.get(parameterName));
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt parameter " + parameterName, e);
                }
                workflowParameters.put(parameterName, encryptedParameter);
            }
        }
        return encryptedExecutionProfileModel;
    }

    /**
     * Removes the rule id from every profile's list in memory. It then writes every profile to the
     * store as an encrypted copy, including profiles whose list was null or did not contain the
     * id.
     */
    public void removeNotificationRuleId(String notificationRuleId) {
        for (ExecutionProfileModel executionProfile : executionProfiles.values()) {
            List<String> notificationRuleIds = executionProfile.getNotificationRuleIds();
            if (notificationRuleIds != null) {
                notificationRuleIds.remove(notificationRuleId);
            }
            this.schedulerApplication.getSchedulerConfigurationDao().updateExecutionProfile(encryptedCopy(executionProfile));
        }
    }

    /**
     * Fills keys that updated maps to null with the original's value, and changes updated in
     * place. computeIfAbsent treats a null mapping as absent, and the lambda adds a value only
     * when the key is present. For example, original {a:1, b:2} and updated {a:null, c:3} give
     * {a:1, c:3}. b is not added, and updated itself now holds a=1.
     */
    public Map<String, String> mergeProfiles(Map<String, String> original, Map<String, String> updated) {
        if (original != null) {
            original.forEach((key, value) -> updated.computeIfAbsent(key, n -> updated.containsKey(n)? value : null));
            // The result is a LinkedHashMap copy in the updated map's iteration order. With a null
            // original, updated is returned as the same object.
            return new LinkedHashMap<String, String>(updated);
        }

        return updated;
    }

    /**
     * Records the profile's id and name for utilization. An insert that throws StatementException
     * is retried as an update of the same record.
     */
    private void trackExecutionProfileUtilization(ExecutionProfileModel executionProfileModel) {
        com.selmevik.automate.utils.utilization.ExecutionProfile executionProfile = new com.selmevik.automate.utils.utilization.ExecutionProfile();
        executionProfile.setExecutionProfileId(executionProfileModel.getId());
        executionProfile.setExecutionProfileName(executionProfileModel.getName());
        try {
            this.schedulerApplication.getUtilizationDaoV2().addExecutionProfile(executionProfile);
        } catch (StatementException se) {
            this.schedulerApplication.getUtilizationDaoV2().updateExecutionProfile(executionProfile);
        }

        // Each call sends a new record set with a random id holding just this one profile to the
        // licence session's asynchronous tracking call.
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<com.selmevik.automate.utils.utilization.ExecutionProfile> executionProfiles = new HashSet<com.selmevik.automate.utils.utilization.ExecutionProfile>();
        utilizationRecords.setExecutionProfiles(executionProfiles);
        executionProfiles.add(executionProfile);
        this.schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
