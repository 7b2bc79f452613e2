/*
 * User roles within a Discover case. Each role has a localized display name and a fixed camel-case
 * string for the Connect API.
 */
package com.selmevik.workflow.core.execution.options.usediscovercase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DiscoverUserCaseCategory {
	ADMINISTRATOR {
		@Override
		public String toConnectApiString() {
			return "Administrator";
		}
	},
	GROUP_LEADER {
		@Override
		public String toConnectApiString() {
			return "GroupLeader";
		}
	},
	GROUP_MEMBER {
		@Override
		public String toConnectApiString() {
			return "GroupMember";
		}
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Returns the API value, for example GroupLeader for GROUP_LEADER. It never depends on
	 * localization, unlike toString.
	 */
	public abstract String toConnectApiString();
}
