/*
 * Encryption levels for a SQL connection. Each level supplies the text to append to a connection
 * string and a localized display name from toString.
 */
package com.selmevik.workflow.core.execution.options.sqlcommand;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SqlEncryption {
	OFF {
		@Override
		public String toAppendConnectionString() { return ""; }
	},
	REQUESTED {
		@Override
		public String toAppendConnectionString() { return ";ssl=request"; }
	},
	REQUIRED {
		@Override
		public String toAppendConnectionString() { return ";ssl=require"; }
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
	 * OFF appends nothing. The others add an ssl setting; for example, REQUIRED turns "...;user=x"
	 * into "...;user=x;ssl=require".
	 */
	public abstract String toAppendConnectionString();

}
