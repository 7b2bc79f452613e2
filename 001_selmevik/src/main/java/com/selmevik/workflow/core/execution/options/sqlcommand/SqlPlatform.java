/*
 * SQL platforms with localized display names. Each platform reports the SqlDatabase kind it
 * belongs to through getDatabaseType.
 */
package com.selmevik.workflow.core.execution.options.sqlcommand;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SqlPlatform {
	MICROSOFT_SQL_SERVER {
		@Override
		public SqlDatabase getDatabaseType() {
			return SqlDatabase.MICROSOFT_SQL;
		}
	},
	MICROSOFT_SQL_SERVER_NATIVE {
		@Override
		public SqlDatabase getDatabaseType() {
			return SqlDatabase.MICROSOFT_SQL;
		}
	},
	POSTGRES_SQL {
		@Override
		public SqlDatabase getDatabaseType() {
			return SqlDatabase.POSTGRES;
		}
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Both Microsoft constants return MICROSOFT_SQL, so the database type alone cannot tell those
	 * two platforms apart.
	 */
	public abstract SqlDatabase getDatabaseType();
}
