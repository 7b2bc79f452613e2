/*
 * Provides static helpers for working with a Nuix case. Leftover queue and store folders under the
 * case's Stores directory are renamed aside with a UTC timestamp, and compound cases are resolved
 * to a simple case. Profile lookups try the case first and fall back to the global Utilities
 * stores; imaging, OCR and processing lookups first rebuild the static caseProfiles map from files
 * in the case and then search it through getProfile. The mime type collection and the
 * processing-settings format flag are computed once and kept in static fields, while caseProfiles
 * is replaced on every such lookup. getDigestSize adds up getItemDigestSize over the items a
 * search returns.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.nuix.common.resources.GlobalisationPreferences;
import com.nuix.filetype.MimeType;
import com.selmevik.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.MimeTypeInfo;
import com.selmevik.automate.utils.utils.MimeTypeInfos;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.CompoundCase;
import nuix.DigestCollection;
import nuix.Item;
import nuix.MetadataProfile;
import nuix.ProcessingJob;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.SimpleCase;
import nuix.Utilities;
import nuix.profile.ImagingProfile;
import nuix.profile.ImagingProfileBuilder;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfile;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfile;
import nuix.profile.ProductionProfileStore;
import nuix.profile.Profile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NuixUtils {

    /**
     * One logger shared by every static method here; the warnings and errors it records are the
     * only trace of failures that the disable* and lookup methods swallow.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixUtils.class);

    /**
     * Lazily filled by getAllMimeTypes on its first call and then returned as the same instance to
     * every later caller.
     */
    private static Collection<MimeType> mimeTypes;

    /**
     * Three-state cache: null means not yet decided, and once getProcessingSettingsSetAsProfile
     * sets true or false it keeps that value for the life of the class.
     */
    private static Boolean processingSettingsSetAsProfile = null;

    /**
     * Keyed by profile type and rebuilt from disk by buildCaseProfiles on each imaging, OCR or
     * processing lookup; null when the case or its User Data folder is absent.
     */
    private static Map<ProfileTypeNuix, Set<Profile>> caseProfiles = null;

    /**
     * Scans every production-set entry of the item and matches on the production set's GUID;
     * returns null when the item is not in that set.
     */
    public static ProductionSetItem getProductionSetItem(Item item, ProductionSet productionSet) {
        for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
            if (productionSetItem.getProductionSetGuid().equals(productionSet.getGuid())) {
                return productionSetItem;
            }
        }
        return null;
    }

    /**
     * Renames Stores/PersistentQueue/processing to the same path with ".disabled-" plus a UTC
     * timestamp appended. Returns true only when the move succeeded. Returns false when the entry
     * is missing, and also on any error, which is logged rather than thrown.
     */
    public static boolean disablePreviousProcessingQueue(String caseLocation) throws IOException {
        try {
            Path processingQueuePath = Paths.get(caseLocation, "Stores", "PersistentQueue", "processing");
            File processingQueueFile = processingQueuePath.toFile();

            if (!processingQueueFile.exists()) {
                return false;
            }

            // The timestamp suffix gives each renamed copy a distinct name beside the original, so
            // earlier disabled copies stay in place next to it.
            File renameToFile = new File(processingQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
            LOGGER.warn("Remaining previous processing queue " + processingQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
            Files.move(processingQueuePath, renameToFile.toPath());
            return true;
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
        }
        return false;
    }

    /**
     * Renames the whole Stores/PersistentQueue folder, but only when it holds exactly one entry
     * whose name starts with "evidence-queue-". For example, a folder holding only
     * "evidence-queue-1" is moved, while one that also holds "processing" is left alone and false
     * is returned.
     */
    public static boolean disablePreviousPersistentQueue(String caseLocation)  {
        try {
            Path persistentQueuePath = Paths.get(caseLocation, "Stores", "PersistentQueue");
            File persistentQueueFile = persistentQueuePath.toFile();

            if (!persistentQueueFile.exists()) {
                return false;
            }

            // listFiles returns null when the path is not a directory; the length check then
            // throws, and the catch below turns that into a logged false.
            File[] persistentQueueFiles = persistentQueueFile.listFiles();
            if (persistentQueueFiles.length != 1 || !persistentQueueFiles[0].getName().startsWith("evidence-queue-")) {
                return false;
            }

            File renameToFile = new File(persistentQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
            LOGGER.warn("Remaining previous persistent queue folder " + persistentQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
            Files.move(persistentQueuePath, renameToFile.toPath());
            return true;
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous persistent queue folder", e);
        }
        return false;
    }

    /**
     * Moves each subfolder of Stores whose lower-cased name starts with "remote-" to
     * "Disabled-<UTC timestamp>-<original name>" inside Stores. The match is case-insensitive, so
     * "Remote-1" is also moved.
     */
    public static boolean disableUnfinalizedRemoteStores(String caseLocation) throws IOException {
        boolean detectedRemoteStores = false;

        try {
            Path storesPath = Paths.get(caseLocation, "Stores");
            File[] storesFolders = new File(storesPath.toAbsolutePath().toString()).listFiles(File::isDirectory);
            if (storesFolders != null) {
                for (File storeFolder : storesFolders) {
                    // The new name begins with "Disabled-", so a renamed folder never matches this
                    // prefix on a later call.
                    if (storeFolder.getName().toLowerCase().startsWith("remote-")) {
                        String renameName = "Disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)) + "-" + storeFolder.getName();
                        File renameFile = storesPath.resolve(renameName).toFile();
                        LOGGER.warn("Remaining previous remote store " + storeFolder.getAbsolutePath() + " to " + renameFile.getAbsolutePath());
                        Files.move(storeFolder.toPath(), renameFile.toPath());
                        // Set after each successful move. If a later move fails, the loop stops,
                        // but earlier renames stay done and the method still returns true.
                        detectedRemoteStores = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
        }

        return detectedRemoteStores;
    }

    /**
     * For each subfolder of Stores whose lower-cased name starts with "store-", moves its
     * "processing" entry to "processing.disabled-<UTC timestamp>". Returns true if at least one
     * was moved before any error stopped the loop.
     */
    public static boolean disableLocalStoresProcessingQueue(String caseLocation) throws IOException {
        boolean detectedUnfinalizedLocalStores = false;

        try {
            Path storesPath = Paths.get(caseLocation, "Stores");
            File[] storesFolders = new File(storesPath.toAbsolutePath().toString()).listFiles(File::isDirectory);
            if (storesFolders != null) {
                for (File storeFolder : storesFolders) {
                    if (storeFolder.getName().toLowerCase().startsWith("store-")) {
                        Path processingQueuePath = storeFolder.toPath().resolve("processing");
                        File processingQueueFile = processingQueuePath.toFile();

                        if (processingQueueFile.exists()) {
                            File renameToFile = new File(processingQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
                            LOGGER.warn("Remaining previous processing queue " + processingQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
                            Files.move(processingQueuePath, renameToFile.toPath());
                            detectedUnfinalizedLocalStores = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
        }

        return detectedUnfinalizedLocalStores;
    }

    /**
     * Returns a SimpleCase unchanged; for a CompoundCase it recurses into the first child, so
     * nested compound cases are resolved by following the first child at each level. Throws when a
     * compound case has no children or the case is of another type.
     */
    public static SimpleCase getSimpleCase(Case nuixCase) throws Exception {
        LOGGER.info("Attempting to get simple case from " + nuixCase.getClass().toString() + " " + nuixCase.getName());

        if (nuixCase instanceof SimpleCase) {
            return (SimpleCase) nuixCase;
        } else if (nuixCase instanceof CompoundCase) {
            List<Case> cases = ((CompoundCase) nuixCase).getChildCases();
            if (cases.size() == 0) {
                LOGGER.error("Compound case " + nuixCase.getName() + " does not contain any child cases");
                throw new Exception("Compound case " + nuixCase.getName() + " does not contain any child cases");
            }
            return getSimpleCase(cases.get(0));
        } else {
            LOGGER.error("Case " + nuixCase + " is neither a Simple case nor a Complex case");
            throw new Exception("Case " + nuixCase + " is neither a Simple case nor a Complex case");
        }
    }

    /**
     * Loads the OCR, imaging and processing profile files found under the case's Stores/User Data
     * folder. A new map replaces caseProfiles when that folder exists. When the folder is
     * missing or the case is null, the map is cleared. Files that fail to
     * load are logged and skipped.
     */
    private static void buildCaseProfiles(Case nuixCase) {
        // Cleared first so that a map left over from a previous case is never searched when this
        // case has no User Data folder.
        caseProfiles = null;
        if (nuixCase != null) {
            // The three profile folders below are read in the same way: each file is loaded with
            // the case's builder for that type, and the set is stored even when some files fail to
            // load.
            Path userDataFolder = nuixCase.getLocation().toPath().resolve("Stores/User Data/");
            if (userDataFolder.toFile().exists()) {
                caseProfiles = new HashMap<>();

                OcrProfileBuilder ocrProfileBuilder = nuixCase.getOcrProfileBuilder();
                Path ocrProfileFolder = userDataFolder.resolve("OCR Profiles/");
                if (ocrProfileFolder.toFile().exists()) {
                    File[] ocrProfileFiles = ocrProfileFolder.toFile().listFiles();
                    if (ocrProfileFiles != null) {
                        Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.OCR);
                        if (currentProfiles == null) {
                            currentProfiles = new HashSet<>();
                        }
                        for (File ocrProfileFile : ocrProfileFiles) {
                            try {
                                currentProfiles.add(ocrProfileBuilder.load(ocrProfileFile.getAbsolutePath()));
                            } catch (Exception e) {
                                LOGGER.error("Failed to load OCR profile " + ocrProfileFile.getName() + " from case", e);
                            }
                        }
                        caseProfiles.put(ProfileTypeNuix.OCR, currentProfiles);
                    }
                }

                ImagingProfileBuilder imagingProfileBuilder = nuixCase.getImagingProfileBuilder();
                Path imagingProfileFolder = userDataFolder.resolve("Imaging Profiles/");
                if (imagingProfileFolder.toFile().exists()) {
                    File[] imagingProfileFiles = imagingProfileFolder.toFile().listFiles();
                    if (imagingProfileFiles != null) {
                        Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.IMAGING);
                        if (currentProfiles == null) {
                            currentProfiles = new HashSet<>();
                        }
                        for (File imagingProfileFile : imagingProfileFiles) {
                            try {
                                currentProfiles.add(imagingProfileBuilder.load(imagingProfileFile.getAbsolutePath()));
                            } catch (Exception e) {
                                LOGGER.error("Failed to load imaging profile " + imagingProfileFile.getName() + " from case", e);
                            }
                        }
                        caseProfiles.put(ProfileTypeNuix.IMAGING, currentProfiles);
                    }
                }

                ProcessingProfileBuilder processingProfileBuilder = nuixCase.getProcessingProfileBuilder();
                Path processingProfileFolder = userDataFolder.resolve("Processing Profiles/");
                if (processingProfileFolder.toFile().exists()) {
                    File[] processingProfileFiles = processingProfileFolder.toFile().listFiles();
                    if (processingProfileFiles != null) {
                        Set<Profile> currentProfiles = caseProfiles.get(ProfileTypeNuix.PROCESSING);
                        if (currentProfiles == null) {
                            currentProfiles = new HashSet<>();
                        }
                        for (File processingProfileFile : processingProfileFiles) {
                            try {
                                currentProfiles.add(processingProfileBuilder.load(processingProfileFile.getAbsolutePath()));
                            } catch (Exception e) {
                                LOGGER.error("Failed to load processing profile " + processingProfileFile.getName() + " from case", e);
                            }
                        }
                        caseProfiles.put(ProfileTypeNuix.PROCESSING, currentProfiles);
                    }
                }
            }
        } else {
            LOGGER.warn("Nuix case is not initialized");
        }
    }

    /**
     * Exact, case-sensitive name match against the profiles last loaded by buildCaseProfiles.
     * Returns null when nothing was loaded for that type, so callers fall back to the global
     * stores.
     */
    private static Profile getProfile(ProfileTypeNuix profileType, String profileName) {
        if (caseProfiles != null && caseProfiles.get(profileType) != null) {
            for (Profile caseProfile : caseProfiles.get(profileType)) {
                if (caseProfile.getName().equals(profileName)) {
                    return caseProfile;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the case's production profile store first and then in the global store from
     * Utilities. Failures during the case lookup are logged and fall through to the global store,
     * but failures in the global store propagate. Returns null when the name is in neither store.
     */
    public static ProductionProfile getProductionProfile(Case nuixCase, Utilities nuixUtilities, String productionProfileName) {
        try {
            if (nuixCase != null) {
                ProductionProfileStore productionProfileStore = nuixCase.getProductionProfileStore();
                boolean profileFound = productionProfileStore.getProfileNames().contains(productionProfileName);
                if (profileFound) {
                    return (ProductionProfile)productionProfileStore.getProfile(productionProfileName);
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ProductionProfileStore productionProfileStore = nuixUtilities.getProductionProfileStore();
            boolean profileFound = productionProfileStore.getProfileNames().contains(productionProfileName);
            if (profileFound) {
                return (ProductionProfile)productionProfileStore.getProfile(productionProfileName);
            }
        }

        LOGGER.warn("Cannot find production profile " + productionProfileName);
        return null;
    }

    /**
     * Returns the union of metadata profile names from the case store and the global store, with
     * duplicates collapsed by the set. If both yield nothing, the result is {"Default"}. Case-side
     * failures are only logged, while global-store failures propagate.
     */
    public static Set<String> getMetadataProfileNames(Case nuixCase, Utilities nuixUtilities) {
        Set<String> metadataProfilesNames = new HashSet<>();

        LOGGER.info("Available metadata profiles:");

        try {
            if (nuixCase != null) {
                List<MetadataProfile> metadataProfiles = nuixCase.getMetadataProfileStore().getMetadataProfiles();
                for (MetadataProfile metadataProfile : metadataProfiles) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("# " + metadataProfile.getName());
                    }
                    metadataProfilesNames.add(metadataProfile.getName());
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            List<MetadataProfile> metadataProfiles = nuixUtilities.getMetadataProfileStore().getMetadataProfiles();
            for (MetadataProfile metadataProfile : metadataProfiles) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("# " + metadataProfile.getName());
                }
                metadataProfilesNames.add(metadataProfile.getName());
            }
        } else {
            LOGGER.warn("# Nuix utilities not available");
        }

        if (metadataProfilesNames.size() == 0) {
            metadataProfilesNames.add("Default");
        }

        return metadataProfilesNames;
    }

    /**
     * Exact name match, so a case profile shadows a global profile with the same name. Returns
     * null, with a warning, when neither store has the name.
     */
    public static MetadataProfile getMetadataProfile(Case nuixCase, Utilities nuixUtilities, String metadataProfileName) {
        try {
            if (nuixCase != null) {
                List<MetadataProfile> metadataProfiles = nuixCase.getMetadataProfileStore().getMetadataProfiles();
                for (MetadataProfile metadataProfile : metadataProfiles) {
                    if (metadataProfile.getName().equals(metadataProfileName)) {
                        return metadataProfile;
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            List<MetadataProfile> metadataProfiles = nuixUtilities.getMetadataProfileStore().getMetadataProfiles();
            for (MetadataProfile metadataProfile : metadataProfiles) {
                if (metadataProfile.getName().equals(metadataProfileName)) {
                    return metadataProfile;
                }
            }
        } else {
            LOGGER.warn("# Nuix utilities not available");
        }

        LOGGER.warn("Cannot find metadata profile " + metadataProfileName);
        return null;
    }

    /**
     * Reads the configured default each call through a new ConfigurationParser and falls back to
     * "Default" when none is set.
     */
    public static String getDefaultMetadataProfileName() {
        ConfigurationParser configurationParser = new ConfigurationParser();
        String defaultMetadataProfileName = configurationParser.getDefaultMetadataProfileName();
        if (defaultMetadataProfileName == null) {
            return "Default";
        } else {
            return defaultMetadataProfileName;
        }
    }

    /**
     * Rebuilds caseProfiles from the case's Imaging Profiles folder on every call, so files edited
     * on disk are picked up. Case profiles come from those files, not from the case's profile
     * store. If no case profile matches, the global imaging store is searched.
     */
    public static ImagingProfile getImagingProfile(Case nuixCase, Utilities nuixUtilities, String imagingProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.IMAGING, imagingProfileName);
            if (profile != null) {
                return (ImagingProfile)profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ImagingProfileStore imagingProfileStore = nuixUtilities.getImagingProfileStore();
            boolean profileFound = imagingProfileStore.getProfileNames().contains(imagingProfileName);
            if (profileFound) {
                return (ImagingProfile) imagingProfileStore.getProfile(imagingProfileName);
            }
        }

        LOGGER.warn("Cannot find imaging profile " + imagingProfileName);
        return null;
    }

    /**
     * Follows the same two-step order as getImagingProfile: OCR profile files in the case folder
     * first, then the global OCR store, with null when neither has the name.
     */
    public static OcrProfile getOcrProfile(Case nuixCase, Utilities nuixUtilities, String ocrProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.OCR, ocrProfileName);
            if (profile != null) {
                return (OcrProfile)profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            OcrProfileStore ocrProfileStore = nuixUtilities.getOcrProfileStore();
            boolean profileFound = ocrProfileStore.getProfileNames().contains(ocrProfileName);
            if (profileFound) {
                return (OcrProfile)ocrProfileStore.getProfile(ocrProfileName);
            }
        }

        LOGGER.warn("Cannot find ocr profile " + ocrProfileName);
        return null;
    }

    /**
     * Copies the given profile into a builder from Utilities and appends the suffix directly to
     * its output directory with no separator. For example, "D:\ocr" with "_run2" becomes
     * "D:\ocr_run2".
     */
    public static OcrProfile differentiateOcrProfile(OcrProfile ocrProfile, String suffix, Utilities nuixUtilities) {
        OcrProfileBuilder profileBuilder = nuixUtilities.getOcrProfileBuilder();
        profileBuilder = (OcrProfileBuilder)profileBuilder.copy(ocrProfile);
        profileBuilder = profileBuilder.withOutputDirectory(ocrProfile.getOutputDirectory() + suffix);
        return (OcrProfile)profileBuilder.build();
    }

    /**
     * Follows the same order as the imaging and OCR lookups: processing profile files in the case
     * folder first, then the global processing store.
     */
    public static ProcessingProfile getProcessingProfile(Case nuixCase, Utilities nuixUtilities, String processingProfileName) {
        try {
            buildCaseProfiles(nuixCase);

            Profile profile = getProfile(ProfileTypeNuix.PROCESSING, processingProfileName);
            if (profile != null) {
                return (ProcessingProfile)profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        if (nuixUtilities != null) {
            ProcessingProfileStore processingProfileStore = nuixUtilities.getProcessingProfileStore();
            boolean profileFound = processingProfileStore.getProfileNames().contains(processingProfileName);
            if (profileFound) {
                return (ProcessingProfile)processingProfileStore.getProfile(processingProfileName);
            }
        }
        LOGGER.warn("Cannot find processing profile " + processingProfileName);
        return null;
    }

    /**
     * Compares the name against the case's root items only, with an exact match. Any error while
     * reading them is logged and reported as false.
     */
    public static boolean caseContainsEvidenceContainer(Case nuixCase, String evidenceContainer) {
        LOGGER.info("Checking if case " + nuixCase + " contains evidence container " + evidenceContainer);
        try {
            List<Item> items = nuixCase.getRootItems();
            for (Item item : items) {
                if (item.getName().equals(evidenceContainer)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error during caseContainsEvidenceContainer() ", e);
        }
        return false;
    }

    /**
     * When one side is null or blank, the other side is returned unchanged. Otherwise both are
     * wrapped in parentheses, so ("a OR b", "c") gives "(a OR b) AND (c)" and operator precedence
     * is kept.
     */
    public static String addAndQuery(String queryLeft, String queryRight) {
        if (queryLeft == null || queryLeft.trim().length() == 0) {
            return queryRight;
        }
        if (queryRight == null || queryRight.trim().length() == 0) {
            return queryLeft;
        }
        return "(" + queryLeft + ") AND (" + queryRight + ")";
    }

    /**
     * Returns an empty string when either side is null or blank; only when both have text is
     * "(left) OR (right)" built, e.g. ("a", "b") gives "(a) OR (b)".
     */
    public static String addOrQueryString(String queryLeft, String queryRight) {
        if (queryLeft == null || queryLeft.trim().length() == 0) {
            return "";
        }
        if (queryRight == null || queryRight.trim().length() == 0) {
            return "";
        }
        return "(" + queryLeft + ") OR (" + queryRight + ")";
    }

    /**
     * Synchronized so that concurrent first calls build the set once. Types are collected from the
     * enum constants of MimeType and then from public fields of classes loaded by name for each
     * lowercase letter. Because they go into a HashSet, a type reached by both routes is kept
     * once, by MimeType equality.
     */
    public synchronized static Collection<MimeType> getAllMimeTypes()  {
        if (mimeTypes == null) {
            mimeTypes = new HashSet<>();
            // Mime types exposed as enum constants
            try {
                // Loaded by name so that a missing class or a non-enum class only skips this
                // source instead of failing the method.
                Class c = Class.forName("com.nuix.filetype.MimeType");
                if (c.isEnum()) {
                    for (Object enumConstant : c.getEnumConstants()) {
                        if (enumConstant instanceof MimeType) {
                            mimeTypes.add((MimeType)enumConstant);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot find class com.nuix.filetype.MimeType");
                }
            }
            LOGGER.info("Discovered " + mimeTypes.size() + " mime types from enums");

            // Mime types exposed as static fields of single-letter classes
            for (char letter = 'a'; letter <= 'z'; letter++) {
                try {
                    Class c = Class.forName("com.nuix.filetype.mimetype." + letter);
                    for (Field field : c.getFields()) {
                        try {
                            // Fields whose value is null are skipped before the cast to MimeType.
                            if (field.get(null) != null) {
                                MimeType mimeType = (MimeType) field.get(null);
                                mimeTypes.add(mimeType);
                            }
                        } catch (IllegalAccessException e) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Cannot get field " + field.getName());
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot find class com.selmevik.workflowfornuix.ui.operations." + letter, e);
                    }
                }
            }
            LOGGER.info("Discovered " + mimeTypes.size() + " mime types from enums and subclasses");
        }
        return mimeTypes;
    }

    /**
     * Builds one MimeTypeInfo per type from getAllMimeTypes and writes the collection to
     * exportPath as JSON; an IOException from writing propagates.
     */
    public static void exportMimeTypes(Path exportPath) throws IOException {
        Collection<MimeType> mimeTypes = NuixUtils.getAllMimeTypes();

        MimeTypeInfos mimeTypeInfos = new MimeTypeInfos();

        for (MimeType mimeType : mimeTypes) {
            String preferredExtension = mimeType.d();
            Set<String> knownExtensions = new HashSet<>();
            // A null, empty or literal "null" value is stored as a null preferred extension, and
            // in that case the known-extensions set is left empty.
            if (preferredExtension == null || preferredExtension.length() == 0 || preferredExtension.equals("null")) {
                preferredExtension = null;
            } else {
                Collection<String> knownFileExtensions = mimeType.e();
                knownExtensions.addAll(knownFileExtensions);
            }

            String fileType = mimeType.toLocalisedString(GlobalisationPreferences.j());

            MimeTypeInfo mimeTypeInfo = new MimeTypeInfo();
            mimeTypeInfo.setMimeType(mimeType.toString());
            mimeTypeInfo.setFileType(fileType);
            mimeTypeInfo.setPreferredExtension(preferredExtension);
            mimeTypeInfo.setKnownExtensions(knownExtensions);

            mimeTypeInfos.addMimeTypeInfo(mimeTypeInfo);
        }

        FileUtils.writeToFile(SerializationUtils.toJson(mimeTypeInfos, true), exportPath);
    }

    /**
     * Lists the case's Metadata Profiles folder and keeps each file name up to its first dot, so
     * "Review.profile" gives "Review" and "a.b.profile" gives "a". Files.newDirectoryStream throws
     * an IOException when the folder does not exist. A null case gives an empty set.
     */
    public static Set<String> getCaseMetadataProfileNamesFromFolder(Case nuixCase) throws IOException {
        Set<String> metadataProfileNames = new HashSet<>();

        if (nuixCase != null) {
            Path metadataProfilesPath = nuixCase.getLocation().toPath().resolve("Stores/User Data/Metadata Profiles");
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(metadataProfilesPath)) {
                for (Path metadataProfilePath : stream) {
                    metadataProfileNames.add(metadataProfilePath.getFileName().toString().split("\\.")[0]);
                }
            }
        }

        return metadataProfileNames;
    }

    /**
     * Decides once per class lifetime and then returns the cached value. Nuix 9.0.0 or later
     * always gives true. Earlier versions take the answer from the first case processing profile
     * whose disabled mime types are non-null: true if that value is a Set. With no such profile,
     * or on any error, the answer is false, and that false is cached as well.
     */
    public static boolean getProcessingSettingsSetAsProfile(ExecutionContext executionContext) {
        if (processingSettingsSetAsProfile != null) {
            return processingSettingsSetAsProfile;
        }

        // For example, version 9.1.0 compares greater than or equal to 9.0.0 and yields true
        // without reading any profiles, while 8.4.0 goes on to inspect profiles.
        if (executionContext.nuixVersion.compareTo(new Version("9.0.0")) >= 0) {
            processingSettingsSetAsProfile = true;
            return processingSettingsSetAsProfile;
        }

        // The first profile reporting disabled mime types decides whether they are returned as a Set
        try {
            for (String profileName : executionContext.nuixCase.getProcessingProfileStore().getProfileNames()) {
                ProcessingProfile profile = (ProcessingProfile) executionContext.nuixCase.getProcessingProfileStore().getProfile(profileName);
                Object disabledMimeTypes = profile.getDisabledMimeTypes();
                if (disabledMimeTypes != null) {
                    processingSettingsSetAsProfile = disabledMimeTypes instanceof Set;
                    return processingSettingsSetAsProfile;
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot determine disabled mime-types required format", t);
        }
        processingSettingsSetAsProfile = false;
        return processingSettingsSetAsProfile;
    }

    /**
     * Blocks the caller until the job finishes, using two threads: one calls waitUntilFinished and
     * the other polls hasFinished every 100 ms. Whichever ends first interrupts the other. If the
     * job still has not finished after both threads end, for example because the caller was
     * interrupted, the job is aborted.
     */
    public static void waitForProcessingJobToComplete(ProcessingJob processingJob) {
        LOGGER.info("Waiting for Nuix Engine Job " + processingJob.getJobGuid() + " to finish (WaitToComplete1 and WaitToComplete2)");

        if (processingJob.hasFinished()) {
            LOGGER.info("Nuix Engine Job " + processingJob.getJobGuid() + " already finished");
            return;
        }

        Thread waitMethod1;
        Thread waitMethod2 = null;

        // The second thread is held in this array because waitMethod2 is assigned twice and so
        // cannot be captured by the first lambda. waitMethod1 is assigned once, so the second
        // lambda can use it directly.
        final Thread[] waitMethod2Array = new Thread[1];

        waitMethod1 = new Thread(() -> {
            try {
                processingJob.waitUntilFinished();
                LOGGER.info("WaitToComplete1 done");
            } catch (Exception e) {
                LOGGER.info("WaitToComplete1 interrupted", e);

            }
            if (waitMethod2Array[0] != null && waitMethod2Array[0].isAlive()) {
                LOGGER.info("WaitToComplete1 interrupting WaitToComplete2");
                waitMethod2Array[0].interrupt();
            }
        });
        waitMethod1.setName("Selmevik - ProcessingJob "+ processingJob.getJobGuid() + " WaitToComplete1");

        waitMethod2 = new Thread(() -> {
            while (true) {
                if (processingJob.hasFinished()) {
                    LOGGER.info("WaitToComplete2 done");
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOGGER.info("WaitToComplete2 interrupted", e);
                    break;
                }
            }
            if (waitMethod1.isAlive()) {
                LOGGER.info("WaitToComplete2 interrupting WaitToComplete1");
                waitMethod1.interrupt();
            }
        });
        waitMethod2.setName("Selmevik - ProcessingJob "+ processingJob.getJobGuid() + " WaitToComplete2");

        // Filled before either thread starts, so the first thread always sees the second one when
        // it tries to interrupt it.
        waitMethod2Array[0] = waitMethod2;

        waitMethod1.start();
        waitMethod2.start();

        try {
            waitMethod1.join();
            waitMethod2.join();
            LOGGER.info("Done waiting for Nuix Engine Job " + processingJob.getJobGuid() + " to finish (WaitToComplete1 and WaitToComplete2)");
        } catch (InterruptedException e) {
            LOGGER.info("Waiting for Nuix Engine Job " + processingJob.getJobGuid() + " interrupted", e);
            waitMethod1.interrupt();
            waitMethod2.interrupt();
        }

        if (processingJob != null && !processingJob.hasFinished()) {
            LOGGER.info("Aborting Nuix Engine Job " + processingJob.getJobGuid());
            processingJob.abort();
        }
    }

    /**
     * With no custom field, returns the digest input size when it is positive, otherwise the file
     * size for file data and the audited size for other items. With a custom field, a Long is
     * returned, an Integer is widened, and any other value is parsed from its string form: "1024"
     * gives 1024, while "1.5KB" throws InvalidCustomDigestSizeException. Any other failure is
     * logged and gives 0.
     */
    public static long getItemDigestSize(Item item, String customDigestSizeMetadataFieldName) throws InvalidCustomDigestSizeException {
        try {
            if (customDigestSizeMetadataFieldName == null) {
                DigestCollection digest = item.getDigests();
                if (digest != null) {
                    Long size = digest.getInputSize();
                    if (size != null && size > 0) {
                        return size;
                    }
                }
                if (item.isFileData()) {
                    return item.getFileSize();
                } else {
                    return item.getAuditedSize();
                }
            } else {
                // A missing value throws instead of returning 0, so callers can tell a missing
                // custom size apart from an item of size zero.
                Object customDigestValue = item.getCustomMetadata().get(customDigestSizeMetadataFieldName);
                if (customDigestValue == null) {
                    throw new InvalidCustomDigestSizeException("Item does not have custom metadata " + customDigestSizeMetadataFieldName);
                }
                if (customDigestValue instanceof Long) {
                    return (Long) customDigestValue;
                } else if (customDigestValue instanceof Integer) {
                    return (Integer) customDigestValue;
                } else {
                    try {
                        return Long.parseLong(customDigestValue.toString());
                    } catch (NumberFormatException e) {
                        throw new InvalidCustomDigestSizeException(e);
                    }
                }
            }
        } catch (InvalidCustomDigestSizeException e) {
            // Rethrown here so that the general catch below does not turn an invalid custom size
            // into a logged 0.
            throw e;
        } catch (Exception e) {
            LOGGER.warn("Cannot get digest size of item " + item.getGuid(), e);
        }

        return 0;
    }

    /**
     * Keeps the text before the first colon and replaces the rest with ":...", e.g. "name:secret
     * AND x" gives "name:...". A query with no colon keeps its whole text with ":..." appended, so
     * "abc" gives "abc:...". A null query throws.
     */
    public static String anonymizedQuery(String query) {
        String result = query;

        String[] splits = result.split(":");
        if (splits.length > 0) {
            result = splits[0] + ":...";
        }

        return result;
    }

    /**
     * Uses each item's digest or file size, because no custom metadata field is given.
     */
    public static long getDigestSize(Case nuixCase, String query) {
        return getDigestSize(nuixCase, query, null);
    }

    /**
     * Sums getItemDigestSize over the items the query returns; the HashSet counts an item returned
     * twice only once. Items whose custom size is missing or unparsable add nothing and are logged
     * at debug level. For example, items of 10 and 20 bytes plus one invalid item give 30. If the
     * search throws an IOException, the result is 0.
     */
    public static long getDigestSize(Case nuixCase, String query, String customDigestSizeMetadataFieldName) {
        // Atomic because the items are summed from a parallel stream; a plain long would lose
        // concurrent additions.
        AtomicLong digestSize = new AtomicLong(0);
        try {
            Set<Item> itemsInScope = new HashSet<>();
            itemsInScope.addAll(nuixCase.searchUnsorted(query));

            LOGGER.info("Getting digest for " + itemsInScope.size() + " items for query " + NuixUtils.anonymizedQuery(query));

            final long logInterval = 1_000;
            AtomicLong lastReportTime = new AtomicLong(new DateTime(DateTimeZone.UTC).getMillis());
            long startTime = new DateTime(DateTimeZone.UTC).getMillis();
            AtomicLong itemsProgress = new AtomicLong(0);
            itemsInScope.parallelStream().forEach(item -> {
                itemsProgress.incrementAndGet();
                long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
                // Progress is logged at most about once per second across all worker threads. The
                // time is checked again under the lock so that threads arriving together log only
                // once per interval.
                if (currentTime - lastReportTime.get() > logInterval) {
                    synchronized (itemsProgress) {
                        if (currentTime - lastReportTime.get() > logInterval) {
                            lastReportTime.set(DateTime.now(DateTimeZone.UTC).getMillis());
                            LOGGER.info("Progress " + itemsProgress.get() + " getting digest for " + itemsInScope.size() + " items");
                        }
                    }
                }

                try {
                    digestSize.addAndGet(NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName));
                } catch (InvalidCustomDigestSizeException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot compute digest for item " + item.getGuid() + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
                    }
                }
            });
            long endTime = new DateTime(DateTimeZone.UTC).getMillis();
            LOGGER.info("Getting digest for " + itemsInScope.size() + " items took " + (endTime - startTime)  + " ms");
        } catch (IOException e) {
            LOGGER.error("Cannot search for " + query, e);
        }
        // Unchecked exceptions from the parallel stream are not caught here and propagate to the
        // caller.
        return digestSize.get();
    }
}
