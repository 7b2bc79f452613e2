/*
 * Kinds of eDiscovery resources, as plain constants with no string values.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum EDiscoveryResourceType {

	CASES,
	REVIEW_SETS,
	QUERIES,
	USERS,
	UNIFIED_GROUPS,
	SHARE_POINT_SITES,
	CUSTODIANS,
	CUSTODIAN_DATA_SOURCES,
	NON_CUSTODIAL_DATA_SOURCES

}
