package com.selmevik.automate.utils.models.api.filelibrary;

import java.io.Serializable;

/**
 * Schema of a file library file as submitted (documentation only).
 */
public class FileLibraryFileSubmission implements Serializable {
}
