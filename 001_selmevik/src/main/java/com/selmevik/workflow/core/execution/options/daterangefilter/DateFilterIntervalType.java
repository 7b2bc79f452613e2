/*
 * Interval kinds for a date filter; unlike the sibling enums, each constant overrides toString
 * with fixed English text, so NOT_BETWEEN shows "Not between" and LocalizableEnumUtils is never
 * consulted.
 */
package com.selmevik.workflow.core.execution.options.daterangefilter;

import java.io.Serializable;

public enum DateFilterIntervalType implements Serializable {
	NONE {
		@Override
		public String toString() {
			return "No filter";
		}
	}, 
	
	BETWEEN {
		@Override
		public String toString() {
			return "Between";
		}
	},
	
	NOT_BETWEEN {
		@Override
		public String toString() {
			return "Not between";
		}
	},
	
	AFTER {
		@Override
		public String toString() {
			return "After";
		}
	}, 
	
	BEFORE {
		@Override
		public String toString() {
			return "Before";
		}
	}
}
