/*
 * Holds a list of MimeTypeInfo entries that starts empty; the setter replaces the list reference,
 * and addMimeTypeInfo appends to whichever list is current at the time.
 */
package com.selmevik.automate.utils.utils;

import java.util.ArrayList;
import java.util.List;

public class MimeTypeInfos {
    private List<MimeTypeInfo> mimeTypeInfos;

    public MimeTypeInfos() {
        this.mimeTypeInfos = new ArrayList<>();
    }

    public List<MimeTypeInfo> getMimeTypeInfos() {
        return mimeTypeInfos;
    }

    public void setMimeTypeInfos(List<MimeTypeInfo> mimeTypeInfos) {
        this.mimeTypeInfos = mimeTypeInfos;
    }

    public void addMimeTypeInfo(MimeTypeInfo mimeTypeInfo) {
        this.mimeTypeInfos.add(mimeTypeInfo);
    }
}
