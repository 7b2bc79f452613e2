// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A profile of any kind. Stores list the "*.profile" files of a user data subfolder (for example
 * "Processing Profiles") by file name; a loaded or built profile keeps the settings given to its
 * builder, and a profile read from a file starts with empty settings.
 */
public class StandInProfile implements ImagingProfile, OcrProfile, ProcessingProfile, ProductionProfile {
    private String name;
    private String outputDirectory;
    private Map<String, Object> processingSettings = new HashMap<>();
    private Map<String, Object> parallelSettings = new HashMap<>();
    private Map<String, Object> passwordSettings = new HashMap<>();
    private final Map<String, Map<String, Object>> mimeTypeSettings = new HashMap<>();

    StandInProfile(String name) {
        this.name = name;
    }

    public static Store store(File userData, String kind) {
        return new Store(userData == null ? null : new File(userData, kind));
    }

    private static Map<String, Object> settings(Map<?, ?> map) {
        Map<String, Object> result = new HashMap<>();
        if (map != null) {
            map.forEach((key, value) -> result.put(key.toString(), value));
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOutputDirectory() {
        return outputDirectory;
    }

    @Override
    public boolean isUseOutputDirectory() {
        return outputDirectory != null;
    }

    @Override
    public Map<String, Object> getProcessingSettings() {
        return processingSettings;
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelSettings;
    }

    @Override
    public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
        return mimeTypeSettings.get(mimeType);
    }

    @Override
    public Map<String, Object> getPasswordDiscoverySettings() {
        return passwordSettings;
    }

    @Override
    public Object getDisabledMimeTypes() {
        Set<String> disabled = new HashSet<>();
        mimeTypeSettings.forEach((type, settings) -> {
            if (Boolean.FALSE.equals(settings.get("enabled"))) {
                disabled.add(type);
            }
        });
        return disabled;
    }

    /** The stand-in reads no encrypted files, so profiles keep no key stores. */
    @Override
    public String getKeysLocation() {
        return null;
    }

    /** Production profiles of the stand-in set no export output of their own. */
    @Override
    public String getExportType() {
        return null;
    }

    @Override
    public boolean isExportOutputEnabled() {
        return false;
    }

    @Override
    public Map<String, Object> getFileNamingMap() {
        return new HashMap<>();
    }

    public static class Store implements ImagingProfileStore, OcrProfileStore, ProcessingProfileStore, ProductionProfileStore {
        private final File folder;

        Store(File folder) {
            this.folder = folder;
        }

        @Override
        public Set<String> getProfileNames() {
            Set<String> names = new TreeSet<>();
            File[] files = folder == null ? null : folder.listFiles((dir, file) -> file.endsWith(".profile"));
            if (files != null) {
                for (File file : files) {
                    names.add(file.getName().substring(0, file.getName().length() - ".profile".length()));
                }
            }
            return names;
        }

        @Override
        public Profile getProfile(String profileName) {
            // Gives a new profile with empty settings whatever the file holds, where the Nuix
            // stores return the profile with the settings saved in it.
            return getProfileNames().contains(profileName) ? new StandInProfile(profileName) : null;
        }
    }

    public static class Builder implements ImagingProfileBuilder, OcrProfileBuilder, ProcessingProfileBuilder {
        private final StandInProfile profile = new StandInProfile(null);

        @Override
        public StandInProfile load(String file) {
            // The file is never read: only its name, less any ".profile" ending, is kept, while
            // the Nuix builder loads the settings the file holds.
            String fileName = new File(file).getName();
            return new StandInProfile(fileName.endsWith(".profile") ? fileName.substring(0, fileName.length() - ".profile".length()) : fileName);
        }

        @Override
        public Object copy(OcrProfile source) {
            profile.name = source.getName();
            profile.outputDirectory = source.getOutputDirectory();
            return this;
        }

        @Override
        public Builder withOutputDirectory(String outputDirectory) {
            profile.outputDirectory = outputDirectory;
            return this;
        }

        @Override
        public Builder withName(String name) {
            profile.name = name;
            return this;
        }

        @Override
        public Builder withProcessingSettings(Map<?, ?> settings) {
            profile.processingSettings = settings(settings);
            return this;
        }

        @Override
        public Builder withParallelProcessingSettings(Map<?, ?> settings) {
            profile.parallelSettings = settings(settings);
            return this;
        }

        @Override
        public Builder withMimeTypeProcessingSettings(String mimeType, Map<?, ?> settings) {
            profile.mimeTypeSettings.put(mimeType, settings(settings));
            return this;
        }

        @Override
        public Builder withPasswordDiscoverySettings(Map<?, ?> settings) {
            profile.passwordSettings = settings(settings);
            return this;
        }

        @Override
        public Builder addKeyStore(File keyStore, Map<?, ?> options) {
            // Both arguments are ignored, so no key store reaches the built profile, unlike the
            // Nuix builder, which adds it.
            return this;
        }

        @Override
        public Builder addPasswordList(String name, List<String> passwords) {
            // The password list is dropped in the same way.
            return this;
        }

        @Override
        public StandInProfile build() {
            StandInProfile built = new StandInProfile(profile.name);
            built.outputDirectory = profile.outputDirectory;
            built.processingSettings = settings(profile.processingSettings);
            built.parallelSettings = settings(profile.parallelSettings);
            built.passwordSettings = settings(profile.passwordSettings);
            built.mimeTypeSettings.putAll(profile.mimeTypeSettings);
            return built;
        }
    }
}
