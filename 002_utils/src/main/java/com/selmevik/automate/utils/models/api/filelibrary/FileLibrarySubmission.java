package com.selmevik.automate.utils.models.api.filelibrary;

import java.io.Serializable;

/**
 * Schema of a file library as submitted (documentation only).
 */
public class FileLibrarySubmission implements Serializable {
}
