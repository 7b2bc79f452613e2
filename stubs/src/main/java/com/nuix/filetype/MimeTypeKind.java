// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.filetype;

import java.util.LinkedHashSet;
import java.util.Set;

import nuix.ItemKind;
import nuix.ItemType;

/** The kinds of the stand-in's known file types. */
public enum MimeTypeKind implements ItemKind {
    CONTAINER("container", "Containers"),
    DOCUMENT("document", "Documents"),
    SPREADSHEET("spreadsheet", "Spreadsheets"),
    PRESENTATION("presentation", "Presentations"),
    EMAIL("email", "Emails"),
    IMAGE("image", "Images"),
    MULTIMEDIA("multimedia", "Multimedia"),
    UNRECOGNISED("unrecognised", "Unrecognised");

    private final String id;
    private final String localisedName;

    MimeTypeKind(String id, String localisedName) {
        this.id = id;
        this.localisedName = localisedName;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getLocalisedName() {
        return localisedName;
    }

    @Override
    public Set<ItemType> getTypes() {
        Set<ItemType> types = new LinkedHashSet<>();
        for (MimeType type : MimeType.values()) {
            if (type.getKind() == this) {
                types.add(type);
            }
        }
        return types;
    }

    public static MimeTypeKind fromId(String id) {
        for (MimeTypeKind kind : values()) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }
}
