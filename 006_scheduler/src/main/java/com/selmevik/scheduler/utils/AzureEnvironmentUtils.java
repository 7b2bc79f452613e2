/*
 * Turns user-entered names into Azure SDK region names or AzureEnv constants, and builds sorted
 * name lists for choosing either.
 */
package com.selmevik.scheduler.utils;

import com.azure.core.management.Region;
import com.selmevik.scheduler.SchedulerApplication;

import java.util.ArrayList;
import java.util.List;

public class AzureEnvironmentUtils {

	/**
	 * Matches the SDK region name or label case-insensitively; input matching neither comes back
	 * unchanged.
	 */
	public static String getRegionIdFromNameOrLabel(String name) {
		for (Region r : Region.values()) {
			if (r.name().equalsIgnoreCase(name) || r.label().equalsIgnoreCase(name)) {
				return r.name();
			}
		}
		return name;
	}

	public static String[] getAzureLocations() {
		List<String> locationNames = new ArrayList<String>();
		for (Region r : Region.values()) {
			locationNames.add(r.label());
		}
		locationNames.sort(String::compareTo);
		return locationNames.toArray(new String[0]);
	}

	/**
	 * Sorts the localized display names, so the order follows the current bundle's text, not the
	 * enum order.
	 */
	public static String[] getAzureEnvironments() {
		List<String> locationNames = new ArrayList<String>();
		for (AzureEnv r : AzureEnv.values()) {
			locationNames.add(r.toString());
		}
		locationNames.sort(String::compareTo);
		return locationNames.toArray(new String[0]);
	}

	/**
	 * Tries the localized name, then the enum name, both ignoring case; unknown or null input
	 * falls back to AZURE_COMMERCIAL.
	 */
	public static AzureEnv resolveEnvironmentFromName(String name) {
		for (AzureEnv r : AzureEnv.values()) {
			// Friendly Name
			if (r.toString().equalsIgnoreCase(name)) {
				return r;
			}
			// Enum Name
			if (r.name().equalsIgnoreCase(name)) {
				return r;
			}
		}
		return AzureEnv.AZURE_COMMERCIAL;
	}

	/**
	 * The scheduler setting microsoftUrl, when set, takes the place of the environment's fixed
	 * Graph or authority host.
	 */
	public static String getUrl(String fixedUrl) {
		// An empty setting counts as unset, same as null.
		String microsoftUrl = SchedulerApplication.getInstance().getConfiguration().getMicrosoftUrl();
		return microsoftUrl == null || microsoftUrl.isEmpty() ? fixedUrl : microsoftUrl;
	}

}
