/*
 * Discover file repository kinds, each with a localized display name and the exact string used for
 * the Connect API.
 */
package com.selmevik.workflow.core.execution.options.usediscovercase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DiscoverFileRepositoryType {
	AMAZON_S3 {
		@Override
		public String toConnectApiString() {
			return "AmazonS3";
		}
	},
	WINDOWS {
		@Override
		public String toConnectApiString() {
			return "Windows";
		}
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Returns the API spelling, such as AmazonS3 for AMAZON_S3. It is independent of the localized
	 * toString text.
	 */
	public abstract String toConnectApiString();
}
