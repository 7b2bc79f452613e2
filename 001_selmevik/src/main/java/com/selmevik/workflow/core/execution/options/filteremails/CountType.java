/*
 * Five count conditions with no toString override, so their text is the constant name.
 */
package com.selmevik.workflow.core.execution.options.filteremails;

public enum CountType {
	ANY, ALL, AT_LEAST, AT_MOST, NONE;
}
