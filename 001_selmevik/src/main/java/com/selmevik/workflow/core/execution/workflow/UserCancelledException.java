/*
 * Checked exception that the listener prompt callbacks may throw on user cancellation.
 */
package com.selmevik.workflow.core.execution.workflow;

public class UserCancelledException extends Exception {

	public UserCancelledException(String message) {
		super(message);
	}
}
