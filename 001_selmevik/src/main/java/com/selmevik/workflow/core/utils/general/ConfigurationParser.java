package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Reads the Nuix configuration profile that the Configuration operation imports into the user
 * preferences (nodes com/nuix/investigator/wizard for processing and com/nuix/investigator/export
 * for exports) and turns it into the settings maps of the Nuix API. Values "true"/"false" become
 * Booleans and whole numbers Integers; everything else stays text.
 */
public class ConfigurationParser {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationParser.class);

    private static final String WIZARD_NODE = "com/nuix/investigator/wizard";
    private static final String EXPORT_NODE = "com/nuix/investigator/export";
    private static final String LEGAL_EXPORT_NODE = EXPORT_NODE + "/legal/";
    private static final String PARALLEL_PROCESSING_NODE = "parallelProcessing";
    private static final String MIME_TYPES_NODE = "mimeTypes";

    /**
     * The processing settings of the profile. disabledMimeTypes, saved as a comma separated list,
     * is given as a String[]. All keys are handed on as saved, whatever the engine version.
     */
    public Map<String, Object> getProperties(Version nuixVersion) {
        Map<String, Object> properties = readNode(WIZARD_NODE);
        Object disabledMimeTypes = properties.get("disabledMimeTypes");
        if (disabledMimeTypes instanceof String) {
            properties.put("disabledMimeTypes", ((String) disabledMimeTypes).split("\\s*,\\s*"));
        }
        LOGGER.info("Processing settings from configuration profile for Nuix " + nuixVersion + ": " + properties.keySet());
        return properties;
    }

    public Map<String, Object> getParallelProcessingSettings() {
        return readNode(WIZARD_NODE + "/" + PARALLEL_PROCESSING_NODE);
    }

    public Map<String, Object> getParallelProcessingLegalExportSettings() {
        return readNode(EXPORT_NODE + "/" + PARALLEL_PROCESSING_NODE);
    }

    /**
     * Settings per MIME type; each is a child node named after the URL-encoded MIME type
     * ("application%2Fpdf").
     */
    public Map<String, Map<String, Object>> getMimeTypeSettings() {
        Map<String, Map<String, Object>> mimeTypeSettings = new HashMap<>();
        String path = WIZARD_NODE + "/" + MIME_TYPES_NODE;
        try {
            if (Preferences.userRoot().nodeExists(path)) {
                for (String child : Preferences.userRoot().node(path).childrenNames()) {
                    mimeTypeSettings.put(URLDecoder.decode(child, StandardCharsets.UTF_8), readNode(path + "/" + child));
                }
            }
        } catch (BackingStoreException e) {
            LOGGER.warn("Cannot read MIME type settings", e);
        }
        return mimeTypeSettings;
    }

    /**
     * The options of one product (native, text, image, pdf, thumbnail, xhtmlItem) of a legal
     * export type: the keys of node legal/&lt;exportType&gt; that start with the product name,
     * without it ("nativePath" gives "path"); the file naming strategy gives "naming".
     */
    public Map<String, Object> getExportProductProperties(String exportType, String product) {
        Map<String, Object> productProperties = new HashMap<>();
        for (Map.Entry<String, Object> entry : readNode(LEGAL_EXPORT_NODE + exportType).entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(product) && key.length() > product.length()) {
                String option = key.substring(product.length());
                if (option.equals("FileNamingStrategy")) {
                    productProperties.put("naming", getNamingStrategyFromType(String.valueOf(entry.getValue())));
                } else {
                    productProperties.put(Character.toLowerCase(option.charAt(0)) + option.substring(1), entry.getValue());
                }
            }
        }
        return productProperties;
    }

    public Map<String, Object> getRingtailExportSettings() {
        return readNode(LEGAL_EXPORT_NODE + "Ringtail");
    }

    /**
     * The metadata profile chosen for exports in the profile, or null when it names none.
     */
    public String getDefaultMetadataProfileName() {
        return Preferences.userRoot().node(EXPORT_NODE).get("metadataProfile", null);
    }

    /**
     * A Nuix file naming type ("FULL_WITH_PERIODS", "Document ID") as the export option value
     * ("full_with_periods", "document_id").
     */
    public String getNamingStrategyFromType(String namingType) {
        return namingType.trim().toLowerCase().replaceAll("[\\s-]+", "_");
    }

    private Map<String, Object> readNode(String path) {
        Map<String, Object> values = new HashMap<>();
        try {
            if (!Preferences.userRoot().nodeExists(path)) {
                return values;
            }
            Preferences node = Preferences.userRoot().node(path);
            for (String key : node.keys()) {
                values.put(key, toValue(node.get(key, "")));
            }
        } catch (BackingStoreException e) {
            LOGGER.warn("Cannot read preferences " + path, e);
        }
        return values;
    }

    private static Object toValue(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        }
        if (value.matches("-?\\d{1,9}")) {
            return Integer.valueOf(value);
        }
        return value;
    }
}
