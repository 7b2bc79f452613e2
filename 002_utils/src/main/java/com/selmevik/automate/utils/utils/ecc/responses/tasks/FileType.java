package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * File type filter of an ECC collect task.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileType {


}
