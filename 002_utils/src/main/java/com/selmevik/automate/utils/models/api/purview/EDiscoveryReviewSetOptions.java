/*
 * Holds the choice between creating a review set and reusing an existing one, together with the
 * search inputs a new set uses. isInvalid returns the first missing required field as a localized
 * SchedulerText message, or null. normalizeFields clears what the mode leaves unused and empties
 * the scope and option sets in place. For that reason clone gives the copy its own sets, so
 * normalizing one instance leaves the other's sets intact.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

public class EDiscoveryReviewSetOptions implements Cloneable {

	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Mode", example = "USE_EXISTING")
	private ReviewSetOptionMode mode;

	@Schema(description = "Review Set ID", example = "11111111-1111-1111-1111-111111111111")
	private String reviewSetId;

	@Schema(description = "Review Set Name", example = "Sample Review Set 01")
	private String reviewSetName;

	@Schema(description = "Review Set Search ID", example = "11111111-1111-1111-1111-111111111111")
	private String searchId;

	@Schema(description = "Review Set Search Name", example = "11111111-1111-1111-1111-111111111111")
	private String searchName;

	@Schema(description = "KQL Content Query", example = "created=2022-07-05..2022-08-05")
	private String kqlContentQuery;

	@Schema(description = "Data Source Scopes", example = "ALL_CASE_CUSTODIANS, ALL_CASE_NON_CUSTODIAL_DATA_SOURCES")
	private Set<DataSourceScope> dataSourceScopes;

	@Schema(description = "Data Source Scopes", example = "ALL_VERSIONS, LINKED_FILES")
	private Set<SearchDataOption> dataOptions;

	@JsonIgnore
	public String isInvalid() {
		// Without a mode nothing else is checked.
		if (mode == null) {
			return iu.getString("ReviewSetOptions.MissingMode");
		}

		switch (mode) {
			// CREATE_NEW needs at least one data source scope, and an empty set fails like null.
			// The KQL query and data options may be absent.
			case CREATE_NEW:
				if (dataSourceScopes == null || dataSourceScopes.size() == 0) {
					return iu.getString("ReviewSetOptions.MissingDataSourceScopes");
				}
				break;
			// USE_EXISTING needs only the review set ID; its name is not checked.
			case USE_EXISTING:
				if (reviewSetId == null) {
					return iu.getString("ReviewSetOptions.MissingReviewSetId");
				}
				break;
			default:
				break;
		}

		return null;
	}

	public void normalizeFields() {
		// Search ID and name are cleared for every mode, null included. With a null mode they are
		// the only fields touched.
		searchId = null;
		searchName = null;

		if (mode == ReviewSetOptionMode.CREATE_NEW) {
			// A new set has no existing ID or name to keep.
			reviewSetId = null;
			reviewSetName = null;
		} else if (mode == ReviewSetOptionMode.USE_EXISTING) {
			// When an existing set is reused, the search inputs go unused. The sets are emptied
			// rather than set to null, so any other holder of the same set sees it become empty
			// too.
			kqlContentQuery = null;

			if (dataSourceScopes != null) {
				dataSourceScopes.clear();
			}

			if (dataOptions != null) {
				dataOptions.clear();
			}
		}
	}

	@Override
	protected EDiscoveryReviewSetOptions clone() throws CloneNotSupportedException {
		// The shallow copy still shares both sets; each non-null set is then replaced by a new
		// HashSet holding the same elements.
		final var copy = (EDiscoveryReviewSetOptions) super.clone();

		if (dataSourceScopes != null) {
			copy.setDataSourceScopes(new HashSet<>(dataSourceScopes));
		}

		if (dataOptions != null) {
			copy.setDataOptions(new HashSet<>(dataOptions));
		}

		return copy;
	}

	public ReviewSetOptionMode getMode() {
		return mode;
	}

	public void setMode(final ReviewSetOptionMode mode) {
		this.mode = mode;
	}

	public String getReviewSetId() {
		return reviewSetId;
	}

	public void setReviewSetId(final String reviewSetId) {
		this.reviewSetId = reviewSetId;
	}

	public String getReviewSetName() {
		return reviewSetName;
	}

	public void setReviewSetName(final String reviewSetName) {
		this.reviewSetName = reviewSetName;
	}

	public String getSearchId() {
		return searchId;
	}

	public void setSearchId(final String searchId) {
		this.searchId = searchId;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(final String searchName) {
		this.searchName = searchName;
	}

	public String getKqlContentQuery() {
		return kqlContentQuery;
	}

	public void setKqlContentQuery(final String kqlContentQuery) {
		this.kqlContentQuery = kqlContentQuery;
	}

	public Set<DataSourceScope> getDataSourceScopes() {
		return dataSourceScopes;
	}

	public void setDataSourceScopes(final Set<DataSourceScope> dataSourceScopes) {
		this.dataSourceScopes = dataSourceScopes;
	}

	public Set<SearchDataOption> getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(final Set<SearchDataOption> dataOptions) {
		this.dataOptions = dataOptions;
	}

}
