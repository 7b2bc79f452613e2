// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.filetype;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.nuix.common.resources.GlobalisationPreferences;

import nuix.ItemType;

/**
 * The file types the stand-in engine knows: mime type, kind, name and file extensions. Items get
 * their type from their file extension through {@link #fromExtension(String)}.
 * d() is the preferred extension and e() the known extensions, under the host's names.
 */
public enum MimeType implements ItemType {
    EVIDENCE("application/vnd.nuix-evidence", MimeTypeKind.CONTAINER, "Nuix Evidence"),
    DIRECTORY("filesystem/directory", MimeTypeKind.CONTAINER, "File System Directory"),
    ZIP("application/zip", MimeTypeKind.CONTAINER, "ZIP Archive", "zip"),
    TEXT("text/plain", MimeTypeKind.DOCUMENT, "Plain Text Document", "txt", "text", "log", "md"),
    CSV("text/csv", MimeTypeKind.SPREADSHEET, "Comma Separated Values", "csv"),
    HTML("text/html", MimeTypeKind.DOCUMENT, "HTML Document", "html", "htm"),
    XML("application/xml", MimeTypeKind.DOCUMENT, "XML Document", "xml"),
    JSON("application/json", MimeTypeKind.DOCUMENT, "JSON Document", "json"),
    PDF("application/pdf", MimeTypeKind.DOCUMENT, "Portable Document Format", "pdf"),
    DOC("application/msword", MimeTypeKind.DOCUMENT, "Microsoft Word 97-2003 Document", "doc"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MimeTypeKind.DOCUMENT, "Microsoft Word Document", "docx"),
    XLS("application/vnd.ms-excel", MimeTypeKind.SPREADSHEET, "Microsoft Excel 97-2003 Spreadsheet", "xls"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MimeTypeKind.SPREADSHEET, "Microsoft Excel Spreadsheet", "xlsx"),
    PPT("application/vnd.ms-powerpoint", MimeTypeKind.PRESENTATION, "Microsoft PowerPoint 97-2003 Presentation", "ppt"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", MimeTypeKind.PRESENTATION, "Microsoft PowerPoint Presentation", "pptx"),
    EML("message/rfc822", MimeTypeKind.EMAIL, "Email Message", "eml"),
    MSG("application/vnd.ms-outlook-msg", MimeTypeKind.EMAIL, "Microsoft Outlook Message", "msg"),
    JPEG("image/jpeg", MimeTypeKind.IMAGE, "JPEG Image", "jpg", "jpeg"),
    PNG("image/png", MimeTypeKind.IMAGE, "PNG Image", "png"),
    GIF("image/gif", MimeTypeKind.IMAGE, "GIF Image", "gif"),
    TIFF("image/tiff", MimeTypeKind.IMAGE, "TIFF Image", "tif", "tiff"),
    BMP("image/bmp", MimeTypeKind.IMAGE, "Bitmap Image", "bmp"),
    MP3("audio/mpeg", MimeTypeKind.MULTIMEDIA, "MPEG Audio", "mp3"),
    MP4("video/mp4", MimeTypeKind.MULTIMEDIA, "MPEG-4 Video", "mp4"),
    UNKNOWN("application/octet-stream", MimeTypeKind.UNRECOGNISED, "Unknown Binary File");

    private final String name;
    private final MimeTypeKind kind;
    private final String localisedName;
    private final List<String> extensions;

    MimeType(String name, MimeTypeKind kind, String localisedName, String... extensions) {
        this.name = name;
        this.kind = kind;
        this.localisedName = localisedName;
        this.extensions = Arrays.asList(extensions);
    }

    @Override
    public MimeTypeKind getKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocalisedName() {
        return localisedName;
    }

    @Override
    public String getPreferredExtension() {
        return d();
    }

    /** Preferred file extension, null when the type has none. */
    public String d() {
        return extensions.isEmpty() ? null : extensions.get(0);
    }

    /** Known file extensions. */
    public Collection<String> e() {
        return extensions;
    }

    public String toLocalisedString(GlobalisationPreferences preferences) {
        return localisedName;
    }

    /** True for types whose content is read as text. */
    public boolean isText() {
        return name.startsWith("text/") || this == XML || this == JSON || this == EML;
    }

    @Override
    public String toString() {
        return name;
    }

    public static MimeType fromString(String name) {
        for (MimeType mimeType : values()) {
            if (mimeType.name.equals(name)) {
                return mimeType;
            }
        }
        return null;
    }

    public static MimeType fromExtension(String extension) {
        for (MimeType mimeType : values()) {
            if (mimeType.extensions.contains(extension.toLowerCase())) {
                return mimeType;
            }
        }
        return UNKNOWN;
    }
}
