/*
 * HTTP verbs for an API call; toString returns name(), e.g. "POST".
 */
package com.selmevik.workflow.core.execution.options.callapi;

public enum Verb {
	GET, POST, PUT, DELETE, HEAD, OPTIONS;
	
	@Override
	public String toString() {
		return name();
	}
}
