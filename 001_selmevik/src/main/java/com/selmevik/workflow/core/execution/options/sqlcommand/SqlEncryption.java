package com.selmevik.workflow.core.execution.options.sqlcommand;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SqlEncryption {
	OFF {
		@Override
		public String toAppendConnectionString() { return ""; }
	},
	REQUESTED {
		@Override
		public String toAppendConnectionString() { return ";ssl=requested"; }
	},
	REQUIRED {
		@Override
		public String toAppendConnectionString() { return ";ssl=required"; }
	},
	SIGNED {
		@Override
		public String toAppendConnectionString() { return ";ssl=authenticate"; }
	};

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Suffix appended to a connection string; each non-empty value brings its own ';' separator.
	 */
	public abstract String toAppendConnectionString();

}
