/*
 * Carries an export request as plain strings: an output name, a description, the export options
 * and structure, and an Azure blob container address with its SAS token. There are no checks or
 * conversions, so each value is read back exactly as it was set.
 */
package com.selmevik.automate.utils.models.api.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryExport {

	@Schema(description = "Export Output Name", example = "Sample Export Name")
	private String outputName;

	@Schema(description = "Export Description", example = "Sample Description")
	private String description;

	/**
	 * A single string here, written in the schema example as a comma-separated list, unlike the
	 * typed set in EDiscoveryExportOptions.
	 */
	@Schema(description = "Export Description", example = "originalFiles,fileInfo,tags")
	private String exportOptions;

	/**
	 * Kept as text; ExportStructure.forValue can turn a value such as "directory" into
	 * CONDENSED_DIRECTORY.
	 */
	@Schema(description = "Export Description", example = "directory")
	private String exportStructure;

	/**
	 * Stored as given, with no format check; the token in the next field is held separately from
	 * the container address.
	 */
	@Schema(description = "Azure Blob Container", example = "https://storagesample.blob.core.windows.net/sample-container")
	private String azureBlobContainer;

	@Schema(description = "Azure Blob SAS Token", example = "sv-2015-07-08&sr=b&sig-39Up9zHkxhUlhFEJEH9594DJxe7w6cIRCg0V6ICGSo%3D&se-2016-10-18T21%3A51%34372&sp=rcw")
	private String azureBlobToken;

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(final String outputName) {
		this.outputName = outputName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getExportOptions() {
		return exportOptions;
	}

	public void setExportOptions(final String exportOptions) {
		this.exportOptions = exportOptions;
	}

	public String getExportStructure() {
		return exportStructure;
	}

	public void setExportStructure(final String exportStructure) {
		this.exportStructure = exportStructure;
	}

	public String getAzureBlobContainer() {
		return azureBlobContainer;
	}

	public void setAzureBlobContainer(final String azureBlobContainer) {
		this.azureBlobContainer = azureBlobContainer;
	}

	public String getAzureBlobToken() {
		return azureBlobToken;
	}

	public void setAzureBlobToken(final String azureBlobToken) {
		this.azureBlobToken = azureBlobToken;
	}

}
