/*
 * Three actions a caller may request: stop, delete all, archive all.
 */
package com.selmevik.automate.utils.models.api.collection;

public enum Command {
	STOP,
	
	DELETE_ALL, 
	
	ARCHIVE_ALL
}
