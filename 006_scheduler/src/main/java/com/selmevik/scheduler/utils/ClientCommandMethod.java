/*
 * Two client command kinds: install and uninstall.
 */
package com.selmevik.scheduler.utils;

public enum ClientCommandMethod {

	INSTALL, UNINSTALL
}
