/*
 * Two workflow file formats with fixed integer codes, XML 0 and OPAQUE 1; toString returns
 * localized text, so use name() for a stable identifier.
 */
package com.selmevik.automate.utils.workflow;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum WorkflowFileFormat {

	XML {
		@Override
		public int toInt() {
			return 0;
		}
	},

	OPAQUE {
		@Override
		public int toInt() {
			return 1;
		}
	};

	private WorkflowFileFormat() {
	}

	public abstract int toInt();
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}
