package com.selmevik.automate.utils.models.internal.user;

/**
 * Implemented by entities that are associated with a User Service.
 */
public interface UserServiceUser {

	String getUserServiceId();
}
