/*
 * Lists the Azure clouds the scheduler supports. Each constant supplies a Microsoft Graph host, a
 * sign-in authority host and the matching Azure SDK environment. GCC shares every value with
 * commercial. GCCH and DoD share the US authority and the government SDK environment but use
 * different Graph hosts.
 */
package com.selmevik.scheduler.utils;

import com.azure.core.management.AzureEnvironment;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum AzureEnv {
	AZURE_COMMERCIAL {
		@Override
		public String getGraphUrl() {
			return "https://graph.microsoft.com";
		}

		@Override
		public String getAuthorityUrl() {
			return "https://login.microsoftonline.com";
		}

		@Override
		public AzureEnvironment getAzureEnvironment() {
			return AzureEnvironment.AZURE;
		}
	},
	AZURE_GOV_GCC {
		@Override
		public String getGraphUrl() {
			return "https://graph.microsoft.com";
		}

		@Override
		public String getAuthorityUrl() {
			return "https://login.microsoftonline.com";
		}

		@Override
		public AzureEnvironment getAzureEnvironment() {
			return AzureEnvironment.AZURE;
		}

	},
	AZURE_GOV_GCCH {
		@Override
		public String getGraphUrl() {
			return "https://graph.microsoft.us";
		}

		@Override
		public String getAuthorityUrl() {
			return "https://login.microsoftonline.us/";
		}

		@Override
		public AzureEnvironment getAzureEnvironment() {
			return AzureEnvironment.AZURE_US_GOVERNMENT;
		}
	},
	AZURE_GOV_DOD {
		@Override
		public String getGraphUrl() {
			return "https://dod-graph.microsoft.us";
		}

		@Override
		public String getAuthorityUrl() {
			return "https://login.microsoftonline.us/";
		}

		@Override
		public AzureEnvironment getAzureEnvironment() {
			return AzureEnvironment.AZURE_US_GOVERNMENT;
		}
	};

	/**
	 * Returns the localized name from the SchedulerText bundle, so the text can change with
	 * locale; name() is the stable identifier, and resolveEnvironmentFromName accepts either.
	 */
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
	}

	public abstract String getGraphUrl();

	public abstract String getAuthorityUrl();

	public abstract AzureEnvironment getAzureEnvironment();
}
