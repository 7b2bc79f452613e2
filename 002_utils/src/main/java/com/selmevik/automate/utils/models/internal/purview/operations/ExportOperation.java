/*
 * Case operation model for an export. It adds the output name and folder, export options and
 * structure, and a blob storage container location and token. Each value is kept as an opaque
 * string with no parsing or checking, and all six take part in equals and hashCode along with the
 * inherited fields.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class ExportOperation extends CaseOperation {
    @Schema(description = "Export Output Name", example = "Sample Output Name")
    private String outputName;
    @Schema(description = "Export Output Folder ID", example = "11111111-1111-1111-1111-111111111111")
    private String outputFolderId;
    /**
     * Options arrive as one comma-separated string such as "tags,text" and are stored without
     * being split.
     */
    @Schema(description = "Export Options", example = "tags,text")
    private String exportOptions;
    @Schema(description = "Export Structure", example = "pst")
    private String exportStructure;
    /**
     * Stores the container location as given, as a full URL string.
     */
    @Schema(description = "Azure Blob Container", example = "https://storagesample.blob.core.windows.net/sample-container")
    private String azureBlobContainer;
    @Schema(description = "Azure Blob SAS Token", example = "sv-2015-07-08&sr=b&sig-39Up9zHkxhUlhFEJEH9594DJxe7w6cIRCg0V6ICGSo%3D&se-2016-10-18T21%3A51%34372&sp=rcw")
    private String azureBlobToken;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ExportOperation)) {
            return false;
        }

        ExportOperation other = (ExportOperation) o;

        // Compares these after the inherited fields, so a change to any one string, the token
        // included, makes two exports unequal.
        return super.equals(other)
                && Objects.equals(outputName, other.outputName)
                && Objects.equals(outputFolderId, other.outputFolderId)
                && Objects.equals(exportOptions, other.exportOptions)
                && Objects.equals(exportStructure, other.exportStructure)
                && Objects.equals(azureBlobContainer, other.azureBlobContainer)
                && Objects.equals(azureBlobToken, other.azureBlobToken);
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with the six export strings, in step with equals.
        return Objects.hash(super.hashCode(), outputName, outputFolderId, exportOptions, exportStructure, azureBlobContainer, azureBlobToken);
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getOutputFolderId() {
        return outputFolderId;
    }

    public void setOutputFolderId(String outputFolderId) {
        this.outputFolderId = outputFolderId;
    }

    public String getExportOptions() {
        return exportOptions;
    }

    public void setExportOptions(String exportOptions) {
        this.exportOptions = exportOptions;
    }

    public String getExportStructure() {
        return exportStructure;
    }

    public void setExportStructure(String exportStructure) {
        this.exportStructure = exportStructure;
    }

    public String getAzureBlobContainer() {
        return azureBlobContainer;
    }

    public void setAzureBlobContainer(String azureBlobContainer) {
        this.azureBlobContainer = azureBlobContainer;
    }

    public String getAzureBlobToken() {
        return azureBlobToken;
    }

    public void setAzureBlobToken(String azureBlobToken) {
        this.azureBlobToken = azureBlobToken;
    }
}
