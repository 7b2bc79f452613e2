/*
 * Holds the settings for a review set export and prepares them in two passes. isInvalid checks
 * fields in the order mode, scope, query ID, structure, formats, storage repository, and returns
 * the first failure as a localized SchedulerText message or null. normalizeFields clears whatever
 * the chosen scope, structure and storage choice make irrelevant. Because normalizeFields edits
 * formatOptions in place, clone gives a copy its own set first. Running isInvalid after
 * normalizeFields catches a format set that normalization has emptied.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

public class EDiscoveryExportOptions implements Cloneable {

	/**
	 * One bundle is shared by all instances for every validation message.
	 */
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Export Mode", example = "CREATE_NEW")
	private ExportOptionMode mode;

	@Schema(description = "Export Scope", example = "ENTIRE_REVIEW_SET")
	private ExportOptionScope scope;

	@Schema(description = "Export Structure", example = "LOOSE_FILES_AND_PST")
	private ExportStructure exportStructure;

	/**
	 * Each format can appear at most once. normalizeFields removes entries from this very set, so
	 * it must be modifiable.
	 */
	@Schema(description = "Export Options", example = "TAGS, TEXT, FILE_INFO")
	private Set<ExportFormatOption> formatOptions;

	@Schema(description = "Review Set Query ID", example = "11111111-1111-1111-1111-111111111111")
	private String reviewSetQueryId;

	@Schema(description = "Review Set Query Name", example = "Sample Query 01")
	private String reviewSetQueryName;

	@Schema(description = "Review Set Query Value", example = "author:(\"John Smith\" \"Jane Smith\")")
	private String reviewSetQueryValue;

	@Schema(description = "Wait for Add To Review Set Operations", example = "True")
	private Boolean waitForAddToReviewSetOperations;

	/**
	 * Compared to Boolean.TRUE by identity, so null and FALSE both mean no own storage, in
	 * isInvalid and in normalizeFields alike.
	 */
	@Schema(description = "Use Own Azure Storage Container", example = "False")
	private Boolean useOwnAzureStorage;

	@Schema(description = "Azure Storage Account Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
	private String azureStorageAccountDataRepositoryId;

	/**
	 * This field and the SAS token are always cleared by normalizeFields, so they keep a value
	 * only on an instance that has not been normalized.
	 */
	@Schema(description = "Azure Storage Container URL", example = "https://myaccount.blob.core.windows.net/mycontainer")
	private String azureStorageContainerUrl;

	@Schema(description = "Azure Storage Account SAS Token", example = "sv-2015-07-08&sr=b&sig-39Up9zHkxhUlhFEJEH9594DJxe7w6cIRCg0V6ICGSo%3D&se-2016-10-18T21%3A51 %34372&sp=rcw")
	private String azureStorageAccountSasToken;

	@Schema(description = "Delete Azure Storage Container On Finish", example = "True")
	private Boolean deleteAzureStorageContainerOnFinish;

	@Schema(description = "Delete Azure Storage Container On Finish Warning", example = "False")
	private Boolean deleteAzureStorageContainerOnFinishWarning;

	@Schema(description = "Delete Azure Storage Container On Error", example = "False")
	private Boolean deleteAzureStorageContainerOnError;

	@Schema(description = "Delete Azure Storage Container On Stop", example = "False")
	private Boolean deleteAzureStorageContainerOnStop;

	@JsonIgnore
	public String isInvalid() {
		// Mode is checked first, and without it no other field is examined.
		if (mode == null) {
			return iu.getString("ExportOptions.MissingMode");
		}

		switch (mode) {
			case CREATE_NEW:
				if (scope == null) {
					return iu.getString("ExportOptions.MissingScope");
				}

				// SELECTED_QUERY requires a query ID, while ENTIRE_REVIEW_SET needs nothing extra.
				// The query name and value are never checked.
				switch (scope) {
					case SELECTED_QUERY:
						if (reviewSetQueryId == null) {
							return iu.getString("ExportOptions.MissingReviewSetQueryId");
						}
						break;
					default:
						break;
				}

				// Structure and formats are required for every scope, and an empty format set
				// fails just like a null one.
				if (exportStructure == null) {
					return iu.getString("ExportOptions.MissingExportStructure");
				}

				if (formatOptions == null || formatOptions.size() == 0) {
					return iu.getString("ExportOptions.MissingFormatOptions");
				}

				// The repository ID is demanded only when own storage is on. The container URL and
				// token are not checked here.
				if (useOwnAzureStorage == Boolean.TRUE) {
					if (azureStorageAccountDataRepositoryId == null) {
						return iu.getString("ExportOptions.MissingAzureStorageAccountDataRepository");
					}
				}
				break;
			// USE_EXISTING always fails with the invalid-mode message, so only CREATE_NEW can pass
			// validation.
			case USE_EXISTING:
				return iu.getString("ExportOptions.InvalidMode");
			default:
				break;
		}

		return null;
	}

	/**
	 * Only nulls fields or removes set entries and never assigns new values, so it accepts any
	 * state and a second call changes nothing.
	 */
	public void normalizeFields() {
		// An export of the whole review set has no query, so the query ID, name and value are
		// dropped.
		if (scope == ExportOptionScope.ENTIRE_REVIEW_SET) {
			reviewSetQueryId = null;
			reviewSetQueryName = null;
			reviewSetQueryValue = null;
		}

		if (formatOptions != null) {
			// Any structure except CONDENSED_DIRECTORY, null included, loses TEXT and
			// PDF_REPLACEMENT. For example, LOOSE_FILES_AND_PST with {TAGS, TEXT, FILE_INFO}
			// becomes {TAGS, FILE_INFO}, while {TEXT} alone becomes empty and would then fail
			// isInvalid.
			if (exportStructure != ExportStructure.CONDENSED_DIRECTORY) {
				formatOptions.remove(ExportFormatOption.TEXT);
				formatOptions.remove(ExportFormatOption.PDF_REPLACEMENT);
			}
		}

		// A null or FALSE own-storage flag drops the repository ID.
		if (useOwnAzureStorage != Boolean.TRUE) {
			azureStorageAccountDataRepositoryId = null;
		}

		// These two are cleared whatever the other fields hold.
		azureStorageContainerUrl = null;
		azureStorageAccountSasToken = null;
	}

	/**
	 * super.clone() copies field references only; the copy gets its own formatOptions set, so
	 * normalizeFields on either one leaves the other's formats alone. A null set stays null.
	 */
	@Override
	protected EDiscoveryExportOptions clone() throws CloneNotSupportedException {
		final var copy = (EDiscoveryExportOptions) super.clone();

		if (formatOptions != null) {
			copy.setFormatOptions(new HashSet<>(formatOptions));
		}

		return copy;
	}

	public ExportOptionMode getMode() {
		return mode;
	}

	public void setMode(final ExportOptionMode mode) {
		this.mode = mode;
	}

	public ExportOptionScope getScope() {
		return scope;
	}

	public void setScope(final ExportOptionScope scope) {
		this.scope = scope;
	}

	public ExportStructure getExportStructure() {
		return exportStructure;
	}

	public void setExportStructure(final ExportStructure exportStructure) {
		this.exportStructure = exportStructure;
	}

	public Set<ExportFormatOption> getFormatOptions() {
		return formatOptions;
	}

	/**
	 * Keeps the caller's set itself, so normalizeFields later removes entries from that same set.
	 */
	public void setFormatOptions(final Set<ExportFormatOption> formatOptions) {
		this.formatOptions = formatOptions;
	}

	public String getReviewSetQueryId() {
		return reviewSetQueryId;
	}

	public void setReviewSetQueryId(final String reviewSetQueryId) {
		this.reviewSetQueryId = reviewSetQueryId;
	}

	public String getReviewSetQueryName() {
		return reviewSetQueryName;
	}

	public void setReviewSetQueryName(final String reviewSetQueryName) {
		this.reviewSetQueryName = reviewSetQueryName;
	}

	public String getReviewSetQueryValue() {
		return reviewSetQueryValue;
	}

	public void setReviewSetQueryValue(final String reviewSetQueryValue) {
		this.reviewSetQueryValue = reviewSetQueryValue;
	}

	public Boolean getWaitForAddToReviewSetOperations() {
		return waitForAddToReviewSetOperations;
	}

	public void setWaitForAddToReviewSetOperations(final Boolean waitForAddToReviewSetOperations) {
		this.waitForAddToReviewSetOperations = waitForAddToReviewSetOperations;
	}

	public Boolean getUseOwnAzureStorage() {
		return useOwnAzureStorage;
	}

	public void setUseOwnAzureStorage(final Boolean useOwnAzureStorage) {
		this.useOwnAzureStorage = useOwnAzureStorage;
	}

	public String getAzureStorageAccountDataRepositoryId() {
		return azureStorageAccountDataRepositoryId;
	}

	public void setAzureStorageAccountDataRepositoryId(final String azureStorageAccountDataRepositoryId) {
		this.azureStorageAccountDataRepositoryId = azureStorageAccountDataRepositoryId;
	}

	public String getAzureStorageContainerUrl() {
		return azureStorageContainerUrl;
	}

	public void setAzureStorageContainerUrl(final String azureStorageContainerUrl) {
		this.azureStorageContainerUrl = azureStorageContainerUrl;
	}

	public String getAzureStorageAccountSasToken() {
		return azureStorageAccountSasToken;
	}

	public void setAzureStorageAccountSasToken(final String azureStorageAccountSasToken) {
		this.azureStorageAccountSasToken = azureStorageAccountSasToken;
	}

	public Boolean getDeleteAzureStorageContainerOnFinish() {
		return deleteAzureStorageContainerOnFinish;
	}

	public void setDeleteAzureStorageContainerOnFinish(final Boolean deleteAzureStorageContainerOnFinish) {
		this.deleteAzureStorageContainerOnFinish = deleteAzureStorageContainerOnFinish;
	}

	public Boolean getDeleteAzureStorageContainerOnFinishWarning() {
		return deleteAzureStorageContainerOnFinishWarning;
	}

	public void setDeleteAzureStorageContainerOnFinishWarning(final Boolean deleteAzureStorageContainerOnFinishWarning) {
		this.deleteAzureStorageContainerOnFinishWarning = deleteAzureStorageContainerOnFinishWarning;
	}

	public Boolean getDeleteAzureStorageContainerOnError() {
		return deleteAzureStorageContainerOnError;
	}

	public void setDeleteAzureStorageContainerOnError(final Boolean deleteAzureStorageContainerOnError) {
		this.deleteAzureStorageContainerOnError = deleteAzureStorageContainerOnError;
	}

	public Boolean getDeleteAzureStorageContainerOnStop() {
		return deleteAzureStorageContainerOnStop;
	}

	public void setDeleteAzureStorageContainerOnStop(final Boolean deleteAzureStorageContainerOnStop) {
		this.deleteAzureStorageContainerOnStop = deleteAzureStorageContainerOnStop;
	}

}
