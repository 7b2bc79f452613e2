package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.utils.general.FileUtils;

public class FileNameUtils {

    /**
     * The lower-cased extension when the dictionary knows it, otherwise "Other".
     */
    public static String getFilenameKnownExtension(String fileName) {
        return FileUtils.getKnownFileExtension(fileName);
    }
}
