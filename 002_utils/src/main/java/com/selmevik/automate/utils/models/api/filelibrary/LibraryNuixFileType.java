/*
 * Classifies library files for FileLibraryFile.nuixFileType; each bare @JsonProperty makes Jackson
 * use the constant's own name.
 */
package com.selmevik.automate.utils.models.api.filelibrary;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum LibraryNuixFileType implements Serializable {
	@JsonProperty CONFIGURATION_PROFILE,
	@JsonProperty METADATA_PROFILE,
	@JsonProperty IMAGING_PROFILE,
	@JsonProperty OCR_PROFILE,
	@JsonProperty PROCESSING_PROFILE,
	@JsonProperty PRODUCTION_PROFILE,
	@JsonProperty NOT_NUIX_PROFILE,
	@JsonProperty CUSTOM_FILE
}
