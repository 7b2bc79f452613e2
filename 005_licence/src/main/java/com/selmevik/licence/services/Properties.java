/*
 * Enum with the single constant ALLOWED_USERS and no fields or methods.
 */
package com.selmevik.licence.services;

public enum Properties {
	ALLOWED_USERS
}
