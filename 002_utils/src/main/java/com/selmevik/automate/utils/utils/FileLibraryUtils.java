/*
 * Classifies file-library entries. For names ending in .profile, .xml or .npf, it decodes the
 * Base64 data and reads the root element tag from the second line, mapping the tag to a
 * LibraryNuixFileType. Other names, tags that are not recognised and any failure give CUSTOM_FILE.
 * getExtension maps a type back to the file suffix it is saved under.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import java.util.Base64;
import java.util.Objects;

public class FileLibraryUtils {
    private static FileLibraryUtils instance;

    /**
     * The shared instance is created on first request.
     */
    public static FileLibraryUtils getInstance() {
        if (instance == null) {
            instance = new FileLibraryUtils();
        }
        return instance;
    }

    public LibraryNuixFileType getNuixFileType(FileLibraryFile libraryFile) {
        try {
            // Only these three extensions are decoded; any other name is CUSTOM_FILE without
            // reading the data.
            if (libraryFile.getName().endsWith(".profile") || libraryFile.getName().endsWith(".xml") || libraryFile.getName().endsWith(".npf")) {
                String fileData = new String(Base64.getDecoder().decode(libraryFile.getData()));
                String[] lines = fileData.split("\n");
                // The second line is read, so the root element must follow a first line such as an
                // XML declaration. For example, "<?xml ...?>\n<ocr-profile version=\"1\">" gives
                // "<ocr-profile" and OCR_PROFILE. A single-line file, or a tag written as
                // "<preferences>" with no following space, gives CUSTOM_FILE.
                if (lines.length > 1) {
                    String profileTagLine = lines[1].split(" ")[0];
                    return resolveXmlTag(profileTagLine);
                }
            }
        } catch (Exception e) {}
        return LibraryNuixFileType.CUSTOM_FILE;
    }

    /**
     * Both files must have equal names and identical Base64 data; two null values count as equal.
     */
    public boolean isSameFile(FileLibraryFile first, FileLibraryFile second) {
        return Objects.equals(first.getName(), second.getName())
            && Objects.equals(first.getData(), second.getData());
    }

    private LibraryNuixFileType resolveXmlTag(String tag) {
        switch (tag) {
            case "<processing-profile":
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case "<metadata-profile":
                return LibraryNuixFileType.METADATA_PROFILE;
            case "<ocr-profile":
                return LibraryNuixFileType.OCR_PROFILE;
            case "<production-profile":
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            case "<preferences":
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case "<imaging-profile":
                return LibraryNuixFileType.IMAGING_PROFILE;
            default:
                return LibraryNuixFileType.CUSTOM_FILE;
        }
    }

    /**
     * CUSTOM_FILE and any type not listed give an empty extension.
     */
    public String getExtension(LibraryNuixFileType type) {
        switch (type) {
            case CONFIGURATION_PROFILE:
                return ".npf";
            case OCR_PROFILE:
            case PROCESSING_PROFILE:
            case PRODUCTION_PROFILE:
            case IMAGING_PROFILE:
                return ".xml";
            case METADATA_PROFILE:
                return ".profile";
            default:
                return "";
        }
    }
}
