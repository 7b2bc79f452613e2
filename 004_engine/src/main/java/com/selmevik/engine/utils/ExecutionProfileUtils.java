/*
 * Writes files held in a file library into a case directory: Nuix profiles go into per-type
 * profile folders, and additional files and file-typed session parameters go into the case's
 * workflow files folder. The constructors supply the execution profile, the library map and the
 * case path, which the create methods then share. Each create method picks its library entries and
 * hands them to createProfiles or createFiles. Those check each name with isSafePath, decode the
 * data, compare it with any existing file, and write only when the file is missing or different.
 * createFiles also publishes each written path as a static parameter on the workflow execution's
 * context.
 */
package com.selmevik.engine.utils;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.executionprofile.NuixProfileType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ExecutionProfileUtils {

    /**
     * Localized message source for the "SchedulerText" bundle, used both for workflow log lines
     * and for the text of thrown IOExceptions.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileUtils.class);

    private ExecutionProfileModel executionProfile;
    /**
     * Library contents keyed by library key; profile maps and parameter values are resolved
     * against these keys. It stays null with the two-argument constructor, in which case
     * filterProfiles and getAdditionalFiles yield empty maps.
     */
    private Map<String, FileLibraryFile> libraryFiles;
    private String casePath;


    public ExecutionProfileUtils(ExecutionProfileModel executionProfile, String casePath){
        this.executionProfile = executionProfile;
        this.casePath = casePath;
    }

    public ExecutionProfileUtils(ExecutionProfileModel executionProfile, Map<String, FileLibraryFile> libraryFiles, String casePath){
        this.executionProfile = executionProfile;
        this.libraryFiles = libraryFiles;
        this.casePath = casePath;
    }

    public ExecutionProfileUtils() {
    }

    /**
     * Walks the set and returns the first element that a fresh HashSet refuses to add, or "" when
     * the input is null or no element repeats.
     */
    public String isUnique(Set<String> list){
        if(list != null) {
            Set<String> set = new HashSet<>();
            for (String item : list) {
                if (!set.add(item)) {
                    return item;
                }
            }
        }

        return "";
    }

    /**
     * Looks up each key in existingFiles and keeps only files of the given type, then returns the
     * first file name seen twice among them. For example, keys a and b that both map to processing
     * profiles named "x.xml" return "x.xml". Returns "" when either argument is null or no name
     * repeats.
     */
    public String isUnique(Set<String> list, Map<String, FileLibraryFile> existingFiles, LibraryNuixFileType type){
        if(list != null && existingFiles != null) {
            Set<String> set = new HashSet<>();
            for (String item : list) {
                FileLibraryFile file = existingFiles.get(item);
                if (file.getNuixFileType() == type) {
                    if (!set.add(file.getName())) {
                        return file.getName();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Maps each known profile type to the library file type of the same meaning; any other value
     * falls to CUSTOM_FILE.
     */
    private LibraryNuixFileType convertType(NuixProfileType type) {
        switch(type) {
            case CONFIGURATION_PROFILE:
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case PRODUCTION_PROFILE:
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            case PROCESSING_PROFILE:
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case METADATA_PROFILE:
                return LibraryNuixFileType.METADATA_PROFILE;
            case IMAGING_PROFILE:
                return LibraryNuixFileType.IMAGING_PROFILE;
            case OCR_PROFILE:
                return LibraryNuixFileType.OCR_PROFILE;
            default:
                return LibraryNuixFileType.CUSTOM_FILE;
        }
    }

    /**
     * Scans every library file, not the profile's nuixProfiles map, and collects name to data for
     * files whose type matches. With removeExtension, the name is cut at its last dot:
     * "Default.xml" becomes "Default" and "a.b.xml" becomes "a.b"; names without a dot stay whole.
     * When two files end up with the same name, the one iterated later overwrites the earlier
     * entry.
     */
    private Map<String, String> filterProfiles(NuixProfileType typeFilter, boolean removeExtension){
        Map<String, String> filteredProfiles = new HashMap<>();
        LibraryNuixFileType type = convertType(typeFilter);

        if(libraryFiles != null) {
            for (FileLibraryFile file : libraryFiles.values()) {
                if (file.getNuixFileType() == type) {
                    String fileName = file.getName();
                    if(fileName.contains(".") && removeExtension) {
                        fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                    }
                    filteredProfiles.put(fileName, file.getData());
                }
            }
        }

        return filteredProfiles;
    }

    /**
     * Turns the profile's map of parameter name to library key into parameter name to library
     * file. A key absent from libraryFiles is stored with a null value.
     */
    private Map<String, FileLibraryFile> getAdditionalFiles(){
        Map<String, String> additionalFiles = executionProfile.getAdditionalFiles();
        Map<String, FileLibraryFile> files = new HashMap<>();

        if (libraryFiles != null) {
            for (Map.Entry<String, String> entry : additionalFiles.entrySet()) {
                files.put(entry.getKey(), libraryFiles.get(entry.getValue()));
            }
        }

        return files;
    }

    /**
     * The nuixProfiles map only gates the work; the profiles written come from filterProfiles.
     * Extensions are kept here so that files are written under their full names. Each type gets
     * its own createProfiles call, so an error in one type is logged and the remaining types still
     * run.
     */
    public void createNuixProfiles(WorkflowExecution workflowExecution){
        Map<String, String> nuixProfiles = executionProfile.getNuixProfiles();
        if(nuixProfiles != null) {
            createProfiles(casePath, filterProfiles(NuixProfileType.CONFIGURATION_PROFILE, false), NuixProfileType.CONFIGURATION_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.IMAGING_PROFILE, false), NuixProfileType.IMAGING_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.METADATA_PROFILE, false), NuixProfileType.METADATA_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.OCR_PROFILE, false), NuixProfileType.OCR_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.PROCESSING_PROFILE, false), NuixProfileType.PROCESSING_PROFILE, workflowExecution);
            createProfiles(casePath, filterProfiles(NuixProfileType.PRODUCTION_PROFILE, false), NuixProfileType.PRODUCTION_PROFILE, workflowExecution);
        }
    }

    /**
     * Always returns all six type keys. Names appear without extensions, and each type maps to an
     * empty set when no profile or profile map is present. Sets in the populated branch are
     * HashMap key-set views, so they support removal but reject add.
     */
    public Map<ProfileTypeNuix, Set<String>> getNuixProfileList(){

        Map<ProfileTypeNuix, Set<String>> profiles = new HashMap<>();
        Map<String, String> nuixProfiles = null;

        if(executionProfile != null && executionProfile.getNuixProfiles() != null){
            nuixProfiles = executionProfile.getNuixProfiles();

            if(nuixProfiles != null) {
                profiles.put(ProfileTypeNuix.CONFIGURATION, filterProfiles(NuixProfileType.CONFIGURATION_PROFILE, true).keySet());
                profiles.put(ProfileTypeNuix.OCR, filterProfiles(NuixProfileType.OCR_PROFILE, true).keySet());
                profiles.put(ProfileTypeNuix.IMAGING, filterProfiles(NuixProfileType.IMAGING_PROFILE, true).keySet());
                profiles.put(ProfileTypeNuix.PROCESSING, filterProfiles(NuixProfileType.PROCESSING_PROFILE, true).keySet());
                profiles.put(ProfileTypeNuix.METADATA, filterProfiles(NuixProfileType.METADATA_PROFILE, true).keySet());
                profiles.put(ProfileTypeNuix.PRODUCTION, filterProfiles(NuixProfileType.PRODUCTION_PROFILE, true).keySet());
            }
        }else{
            profiles.put(ProfileTypeNuix.CONFIGURATION, new HashSet<>());
            profiles.put(ProfileTypeNuix.OCR, new HashSet<>());
            profiles.put(ProfileTypeNuix.IMAGING, new HashSet<>());
            profiles.put(ProfileTypeNuix.PROCESSING, new HashSet<>());
            profiles.put(ProfileTypeNuix.METADATA, new HashSet<>());
            profiles.put(ProfileTypeNuix.PRODUCTION, new HashSet<>());
        }

        return profiles;
    }

    /**
     * Writes the profile's additional files under their own names and registers each path under
     * its parameter name.
     */
    public void createAdditionalFiles(WorkflowExecution workflowExecution) {
        createFiles(casePath, getAdditionalFiles(),workflowExecution);
    }

    /**
     * Treats the value of each file-flagged parameter as a library key. A failure on one parameter
     * is logged and skipped, so the others are still collected. createFiles runs only when at
     * least one parameter was gathered.
     */
    public void createFileParameters(WorkflowExecution workflowExecution, List<Parameter> sessionParameters) {

        Map<String, FileLibraryFile> fileParameters = new HashMap<>();

        for(Parameter parameter : sessionParameters) {
            try {
                if(parameter.isFile()) {
                    fileParameters.put(parameter.getName(), libraryFiles.get(parameter.getValue()));
                }
            } catch (Exception e) {
                LOGGER.error("Unable to write " + parameter.getName() + " to case", e);
            }
        }

        if(fileParameters.size() > 0) {
            createFiles(casePath, fileParameters, workflowExecution);
        }
    }

    /**
     * Each name in profiles becomes a file under the type's profile directory, with the data
     * written as-is once decoded. The loop sits inside a single try, so the first exception logs
     * an error to the execution and skips the remaining profiles of this type.
     */
    private void createProfiles(String casePath, Map<String, String> profiles, NuixProfileType profileType, WorkflowExecution workflowExecution) {

        if(profiles == null || profiles.size() == 0) {
            return;
        }

        // Plain string concatenation, so the directory returned by getProfileDirectory must carry
        // its own separators. casePath must be absolute, or isSafePath throws.
        String profilesDirectory = casePath + profileType.getProfileDirectory();

        try {
            for (String profileName : profiles.keySet()){
                File profilePath = new File(profilesDirectory + profileName);

                Path baseDirPath = Paths.get(profilesDirectory);
                Path userDirPath = Paths.get(profileName);

                // isSafePath either returns true or throws, so an escaping name ends this loop
                // through the catch rather than being skipped.
                if (isSafePath(baseDirPath, userDirPath)) {
                    byte[] fileData = decodeFileData(profiles.get(profileName));

                    boolean shouldCreateProfile;
                    // When the file exists, byte equality decides the outcome, which keeps an
                    // unchanged profile from being rewritten. A new profile first gets its parent
                    // folders created with mkdirs, which covers subfolders inside the name.
                    if (profilePath.exists()) {
                        if (shouldReplace(profilePath, fileData)) {
                            LOGGER.info("Replacing profile: " + profileName + " at: " + profilePath.getAbsolutePath());
                            workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.ReplacingProfile", new Object[]{profileType.getType(), profileName}));
                            shouldCreateProfile = true;
                        } else {
                            LOGGER.info("Existing Profile: " + profileName + " at: " + profilePath.getAbsolutePath() + " is the same");
                            shouldCreateProfile = false;
                        }
                    } else {
                        LOGGER.info("Creating profile: " + profileName + " at: " + profilePath.getAbsolutePath());
                        workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.CreatingProfile", new Object[]{profileType.getType(), profileName}));
                        shouldCreateProfile = true;
                        if (!profilePath.getParentFile().exists()) {
                            profilePath.getParentFile().mkdirs();
                        }
                    }
                    if (shouldCreateProfile) {
                        writeToCase(profilePath, fileData);
                    }

                }
            }
        } catch (Exception e) {
            workflowExecution.log(e.getMessage(), LogLevel.ERROR);
        }
    }


    /**
     * Keys are parameter names, but target file names come from each library file's own name. Two
     * parameters whose files share a name therefore resolve to the same path and are both set to
     * it. As with createProfiles, one exception stops the rest of the batch.
     */
    private void createFiles(String casePath, Map<String, FileLibraryFile> fileParameters, WorkflowExecution workflowExecution) {

        if(fileParameters == null || fileParameters.size() == 0) {
            return;
        }

        // Every additional file and file parameter lands in this fixed subfolder of the case.
        String additionalFilesDirectory = casePath + "/Stores/Workflow/Files/";

        try {
            for (String parameterName : fileParameters.keySet()){
                FileLibraryFile additionalFile = fileParameters.get(parameterName);
                File filePath = new File(additionalFilesDirectory + additionalFile.getName());

                Path baseDirPath = Paths.get(additionalFilesDirectory);
                Path userDirPath = Paths.get(additionalFile.getName());

                if (isSafePath(baseDirPath, userDirPath)) {
                    byte[] fileData = decodeFileData(additionalFile.getData());

                    boolean shouldCreateFile;
                    if (filePath.exists()) {
                        if (shouldReplace(filePath, fileData)) {
                            LOGGER.info("Replacing file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath());
                            workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.ReplacingFile", new Object[]{additionalFile.getName(), filePath.getAbsolutePath()}));
                            shouldCreateFile = true;
                        } else {
                            LOGGER.info("Existing file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath() + " is the same");
                            shouldCreateFile = false;
                        }
                    } else {
                        LOGGER.info("Creating file: " + additionalFile.getName() + " at: " + filePath.getAbsolutePath());
                        workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.CreatingFile", new Object[]{additionalFile.getName(), filePath.getAbsolutePath()}));
                        shouldCreateFile = true;
                        if (!filePath.getParentFile().exists()) {
                            // mkdir creates only the last missing folder level, unlike the mkdirs
                            // used for profiles.
                            filePath.getParentFile().mkdir();
                        }
                    }
                    if (shouldCreateFile) {
                        writeToCase(filePath, fileData);
                    }

                    // Registration happens whether the file was written or left unchanged. It puts
                    // the same absolute path into both the custom parameters and the session
                    // config parameters.
                    workflowExecution.log(iu.getFormattedString("ExecutionProfileUtils.SettingFileParameter", new Object[]{parameterName, filePath.getAbsolutePath()}));
                    workflowExecution.getExecutionContext().getExecutionCustomParameters().put(new StaticParameter(parameterName, filePath.getAbsolutePath()));
                    workflowExecution.getExecutionContext().getSessionConfigParameters().put(new StaticParameter(parameterName, filePath.getAbsolutePath()));
                }
            }
        } catch (Exception e) {
            workflowExecution.log(e.getMessage(), LogLevel.ERROR);
        }
    }

    /**
     * Tries the basic Base64 decoder first. If decoding throws, the raw string's bytes in the
     * platform default charset are used, so plain-text data is written verbatim. A null input
     * returns null.
     */
    private byte[] decodeFileData(String encodedFileData){
        if (encodedFileData == null) {
            return null;
        }

        byte[] fileData;
        try {
            fileData = Base64.getDecoder().decode(encodedFileData);
        } catch (Exception e) {
            fileData = encodedFileData.getBytes();
        }
        return fileData;
    }

    /**
     * Reads the whole existing file and returns true when its bytes differ from the new data. A
     * read failure is rethrown as an IOException with a localized message, which ends the caller's
     * loop.
     */
    private boolean shouldReplace(File existingFile, byte[] newFileData) throws IOException {
        try {
            byte[] existingFileData = FileUtils.readFileToByteArray(existingFile);
            return !Arrays.equals(existingFileData, newFileData);
        } catch (Exception e) {
            LOGGER.error("Failed to read existing file: " + existingFile.getAbsolutePath(), e);
            throw new IOException(iu.getFormattedString("ExecutionProfileUtils.FailedToReadExisting",
                    new Object[]{existingFile.getAbsolutePath(), e.getMessage()}
            ));
        }
    }

    /**
     * Delegates to Commons IO. A write failure is logged and rethrown with a localized message
     * that names the target path.
     */
    private void writeToCase(File safePath, byte[] fileData) throws IOException {
        try {
            FileUtils.writeByteArrayToFile(safePath, fileData);
        } catch (IOException e) {
            LOGGER.error("Failed to create file", e);
            throw new IOException(iu.getFormattedString("ExecutionProfileUtils.FailedToCreate",
                    new Object[]{safePath.getAbsolutePath(), e.getMessage()}
            ));
        }
    }

    /**
     * Returns true or throws; it never returns false. The base must be absolute and the user path
     * relative. The user path is resolved against the base and normalized, and the result must
     * still start with the base. For example, base "/c/Stores/Workflow/Files/" with "sub/a.txt"
     * resolves to "/c/Stores/Workflow/Files/sub/a.txt" and passes. With "../../x" it resolves to
     * "/c/Stores/x" and throws.
     */
    private boolean isSafePath(Path baseDirPath, Path userPath) throws IOException {
        if (!baseDirPath.isAbsolute()) {
            LOGGER.error("Base path must be absolute");
            throw new IOException(iu.getFormattedString("ExecutionProfileUtils.FailedToCreateBasePathNotAbsolute",
                    new Object[]{baseDirPath.toString()}
            ));

        }

        if (userPath.isAbsolute()) {
            LOGGER.error("Filename cannot be an absolute path");
            throw new IOException(iu.getFormattedString("ExecutionProfileUtils.FailedToCreateNameAbsolute",
                    new Object[]{userPath.toString()}
            ));
        }

        // normalize removes "." and ".." segments, so the startsWith check compares real locations
        // rather than raw text.
        Path resolvedPath = baseDirPath.resolve(userPath).normalize();

        if (!resolvedPath.startsWith(baseDirPath)) {
            LOGGER.error("Could not set file parameter, filename escapes base path");
            throw new IOException(iu.getFormattedString("ExecutionProfileUtils.FailedToCreateNameNotSafe",
                    new Object[]{userPath.toString()}
            ));
        }

        return true;
    }

}
