/*
 * Holds two flags reporting whether all datasets of a collection may be archived and whether all
 * may be deleted.
 */
package com.selmevik.automate.utils.models.api.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class CollectionDatasetInfo implements Serializable {

	/**
	 * Primitive fields default to false, so an instance that is never set reports that neither
	 * operation is allowed.
	 */
	@Schema(description="Can archive all datasets?")
	private boolean archiveAllDatasets;

	@Schema(description="Can delete all datasets?")
	private boolean deleteAllDatasets;

	public boolean isArchiveAllDatasets() {
		return archiveAllDatasets;
	}

	public void setArchiveAllDatasets(boolean archiveAllDatasets) {
		this.archiveAllDatasets = archiveAllDatasets;
	}

	public boolean isDeleteAllDatasets() {
		return deleteAllDatasets;
	}

	public void setDeleteAllDatasets(boolean deleteAllDatasets) {
		this.deleteAllDatasets = deleteAllDatasets;
	}
}
