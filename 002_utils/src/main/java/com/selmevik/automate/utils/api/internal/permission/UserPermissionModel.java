/*
 * Base for models that carry a set of user permissions; clone gives each copy its own permission
 * set.
 */
package com.selmevik.automate.utils.api.internal.permission;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public abstract class UserPermissionModel implements Serializable, Cloneable{
	@Schema(description = "User Permissions")
	Set<Permission> userPermissions;
	
    public Set<Permission> getUserPermissions() {
		return userPermissions;
	}
    
	public void setUserPermissions(Set<Permission> userPermissions) {
		this.userPermissions = userPermissions;
	}
	
	@Override
	public UserPermissionModel clone() {
		UserPermissionModel clonedObject=null;
		try {
			clonedObject = (UserPermissionModel)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		// A new set is always made, so a null set in the original becomes an empty set in the
		// copy, and later edits to either set don't affect the other.
		clonedObject.userPermissions=new HashSet<Permission>();
		if(userPermissions!=null) {
			clonedObject.userPermissions.addAll(userPermissions);
		}
		return clonedObject;
	}
}
