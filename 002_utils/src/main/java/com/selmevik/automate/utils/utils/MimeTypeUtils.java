package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Lazily created singleton. The dictionary is read once from the bundled JSON.
 */
public class MimeTypeUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MimeTypeUtils.class);
    private static MimeTypeUtils instance = null;

    private Map<String, MimeTypeInfo> mimeTypeToInfo;
    private Map<String, MimeTypeInfo> extensionToInfo;

    public static synchronized MimeTypeUtils getInstance() {
        if(instance == null) {
            instance = new MimeTypeUtils();
        }

        return instance;
    }

    private MimeTypeUtils() {
        // Build order matters. Preferred extensions go in first, then other known extensions only
        // where still absent, then fixed overrides that win over both.
        try (InputStream stream = getClass().getResourceAsStream("/dictionary/mimeTypes.json")) {
            String mappingText = IOUtils.toString(stream, StandardCharsets.UTF_8);
            MimeTypeInfos mimeTypeInfos = SerializationUtils.fromJson(mappingText, MimeTypeInfos.class);

            mimeTypeToInfo = new HashMap<>();
            extensionToInfo = new HashMap<>();

            for (MimeTypeInfo mimeTypeInfo : mimeTypeInfos.getMimeTypeInfos()) {
                // If the dictionary lists a mime type twice, the later entry replaces the earlier
                // one.
                mimeTypeToInfo.put(mimeTypeInfo.getMimeType(), mimeTypeInfo);
                if (mimeTypeInfo.getPreferredExtension() != null) {
                    extensionToInfo.put(mimeTypeInfo.getPreferredExtension(), mimeTypeInfo);
                }
            }

            // For reverse mapping (extension -> mimetype)
            // Second-pass to put in items that aren't part of the preferred extension we can't get default
            for (MimeTypeInfo mimeTypeInfo : mimeTypeInfos.getMimeTypeInfos()) {
                for (String extension : mimeTypeInfo.getKnownExtensions()) {
                    // putIfAbsent keeps the preferred mapping. For an extension shared by several
                    // types, the first type listed wins.
                    extensionToInfo.putIfAbsent(extension, mimeTypeInfo);
                }
            }

            // Special handling for application items
            extensionToInfo.put("txt", mimeTypeToInfo.get("text/plain"));
            // These put calls override the earlier passes. A mime type missing from the dictionary
            // maps the extension to null, which getMimeType answers with octet-stream.
            extensionToInfo.put("doc", mimeTypeToInfo.get("application/vnd.ms-word"));
            extensionToInfo.put("pdf", mimeTypeToInfo.get("application/pdf"));
            extensionToInfo.put("jpg", mimeTypeToInfo.get("image/jpeg"));
            extensionToInfo.put("jpeg", mimeTypeToInfo.get("image/jpeg"));
            extensionToInfo.put("xml", mimeTypeToInfo.get("application/xml"));
            extensionToInfo.put("bin", mimeTypeToInfo.get("application/octet-stream"));
            // The empty extension also serves null input, which getMimeType turns into "".
            extensionToInfo.put("", mimeTypeToInfo.get("application/octet-stream"));
            extensionToInfo.put("msg", mimeTypeToInfo.get("application/vnd.ms-outlook-item"));
            extensionToInfo.put("html", mimeTypeToInfo.get("text/html"));
            extensionToInfo.put("htm", mimeTypeToInfo.get("text/html"));
            extensionToInfo.put("csv", mimeTypeToInfo.get("text/csv"));

        } catch (IOException e) {
            LOGGER.error("Cannot load mime types dictionary", e);
        }
    }

    /**
     * Get the default (preferred) extension for a mime-type, may be null
     * @param mimeType - the input mime type
     * @return the preferred extension
     */
    public String getDefaultExtension(String mimeType) {
        MimeTypeInfo mimeTypeInfo = mimeTypeToInfo.get(mimeType);

        if(mimeTypeInfo == null) {
            return null;
        }

        return mimeTypeInfo.getPreferredExtension();
    }

    /**
     * Get the mime-type for a given extension. Can match any of the known extensions.
     * If no match is found then will fall back to 'application/octet-stream'
     * @param extension - the extension of the item
     * @return the matching mime type
     */
    public String getMimeType(String extension) {
        // Lookup is case-sensitive and only surrounding whitespace is trimmed. " pdf " matches,
        // but "PDF" matches only if the dictionary lists it.
        String effectiveExtension = extension;
        if(effectiveExtension == null) {
            effectiveExtension = "";
        }
        effectiveExtension = effectiveExtension.trim();

        MimeTypeInfo mimeTypeInfo = extensionToInfo.get(effectiveExtension);
        if(mimeTypeInfo == null) {
            return "application/octet-stream";
        }

        return mimeTypeInfo.getMimeType();
    }

    /**
     * Get the nuix file type (file type detector) for the given mime type
     * @param mimeType - input mime type
     * @return nuix file type, or the input mime type if no match
     */
    public String getFileType(String mimeType) {
        MimeTypeInfo mimeTypeInfo = mimeTypeToInfo.get(mimeType);

        if(mimeTypeInfo == null) {
            return mimeType;
        }

        return mimeTypeInfo.getFileType();
    }

    /**
     * Returns the map's live values, one entry per mime type.
     */
    public Collection<MimeTypeInfo> getAllMimeTypes() {
        return mimeTypeToInfo.values();
    }
}
