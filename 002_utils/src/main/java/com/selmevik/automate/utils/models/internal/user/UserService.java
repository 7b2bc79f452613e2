package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.user.LoginLinkScope;
import com.selmevik.automate.utils.models.api.user.UserServiceType;

/**
 * Base model shared by all user service types. The Boolean and number fields may be null, and
 * update treats null as "leave unchanged".
 */
public class UserService extends UserPermissionModel implements Cloneable {

	/** The unique User Service Id. */
	private String id;

	/** The friendly name of this User Service. */
	private String name;

	/** The description of this User Service. */
	private String description;

	/** Whether this User Service is enabled for use. */
	private Boolean enabled;

	/** The service account name used to connect to this User Service. */
	private String serviceAccountName;

	/** The service account password used to connect to this User Service. */
	private String serviceAccountPassword;

	/** The search delay setting for this User Service. */
	private Integer searchDelay;

	/** The status of this User Service. */
	private Status status;

	/** The Collections status of this User Service. */
	private Status collectionStatus;

	/** The type of this User Service. */
	private UserServiceType userServiceType;

	/** Whether or not to synchronize Computers from this User Service. */
	private Boolean synchronizeComputers;

	/** Whether or not to synchronize Users from this User Service. */
	private Boolean synchronizeUsers;

	/** Whether to include Guest Users when synchronizing users of this User Service. */
	private Boolean includeGuestUsers;

	/** Whether Collections should be performed for Users and Computers from this User Service. */
	private Boolean enableCollections;

	/** Whether Users of this User Service can authenticate using this User Service. */
	private Boolean enableAuthentication;

	/** Whether Users of this User Service are eligible to be granted the Legal Hold Administrator role. */
	private Boolean usersEligibleLegalHoldAdministrator;

	/** Whether Users of this User Service are eligible to be custodians. */
	private Boolean usersEligibleLegalHoldCustodian;

	/** The number of Users associated to this User Service. */
	private Integer userCount;

	/** The number of Computers associated with this User Service. */
	private Integer computerCount;

	/** The last time that this User Service was synchronized. */
	private Long lastSynchronized;

	/** Whether Login Links are enabled for Users associated with this User Service. */
	private Boolean enableLoginLinks;

	/** The configured Scope of Login Links for this User Service. */
	private LoginLinkScope loginLinkScope;

	/** The interval after which created Login Links expire automatically. */
	private Integer loginLinkAutoExpireInterval;

	/**
	 * Returns false when userServiceType is null. ManagedUserService overrides this to always
	 * return false.
	 */
	@JsonIgnore
	public boolean requiresServiceAccount() {
		return userServiceType == UserServiceType.UMS || userServiceType == UserServiceType.LDAP;
	}

	/** Returns true if synchronize users and/or synchronize computers are enabled along with the parent enabled field. */
	@JsonIgnore
	public boolean isSynchronizeActive() {
		// Null counts as disabled. The identity check matches the cached Boolean.TRUE that
		// autoboxing and Boolean.valueOf produce.
		return this.getEnabled() == Boolean.TRUE &&
				(this.getSynchronizeUsers() == Boolean.TRUE || this.getSynchronizeComputers() == Boolean.TRUE);
	}

	/** Returns true if synchronize users is enabled along with the parent enabled field. */
	@JsonIgnore
	public boolean isUserSynchronizeActive() {
		return this.getEnabled() == Boolean.TRUE && this.getSynchronizeUsers() == Boolean.TRUE;
	}

	/**
	 * The check is one-directional. If this name is "svc" and the other's is null, the result is
	 * false; swapped, it is true. If both are null and the other has no password, the result is
	 * true.
	 */
	@JsonIgnore
	public boolean isSameScope(UserService userService) {
		// If the other user service provides a service account password, do not consider it to be in the same user scope.
		if (userService.getServiceAccountPassword() != null) {
			return false;
		}

		// If this user service has a service account name that differs from the other one, do not consider it to be in the same user scope.
		if (serviceAccountName != null && !serviceAccountName.equals(userService.getServiceAccountName())) {
			return false;
		}

		// If both user services are lacking any information that would indicate that they don't match up, allow the user services to match and merge automatically
		return true;
	}

	/**
	 * Null fields in the update are skipped, so an update can set a value but never clear it back
	 * to null. Id, status, collection status, type, counts and lastSynchronized are never copied.
	 */
	public void update(UserService userServiceUpdate) {

		// Update name
		if (userServiceUpdate.getName() != null) {
			// Trimming can leave an empty name, for example "  " becomes "", and that is stored as
			// is.
			setName(userServiceUpdate.getName().trim());
		}

		// Update description
		if (userServiceUpdate.getDescription() != null) {
			setDescription(userServiceUpdate.getDescription().trim());
		}

		// Update enabled
		if (userServiceUpdate.getEnabled() != null) {
			this.setEnabled(userServiceUpdate.getEnabled());
		}

		// Update service account name
		if (userServiceUpdate.getServiceAccountName() != null) {
			this.setServiceAccountName(userServiceUpdate.getServiceAccountName());
		}

		// Update service account password
		if (userServiceUpdate.getServiceAccountPassword() != null) {
			this.setServiceAccountPassword(userServiceUpdate.getServiceAccountPassword());
		}

		// Update search delay
		if (userServiceUpdate.getSearchDelay() != null) {
			this.setSearchDelay(userServiceUpdate.getSearchDelay());
		}

		// Update synchronize computers
		if (userServiceUpdate.getSynchronizeComputers() != null) {
			this.setSynchronizeComputers(userServiceUpdate.getSynchronizeComputers());
		}

		// Update enable authentication
		if (userServiceUpdate.getEnableAuthentication() != null) {
			// This goes through the public setter, which stores true whatever value the update
			// carries.
			this.setEnableAuthentication(userServiceUpdate.getEnableAuthentication());
		}

		// Update enable collections
		if (userServiceUpdate.getEnableCollections() != null) {
			// This goes through the overridable setter. The base class stores false, and
			// LdapUserService stores the given value.
			this.setEnableCollections(userServiceUpdate.getEnableCollections());
		}

		// Update Legal Hold Administrator Eligibility
		if (userServiceUpdate.getUsersEligibleLegalHoldAdministrator() != null) {
			this.setUsersEligibleLegalHoldAdministrator(userServiceUpdate.getUsersEligibleLegalHoldAdministrator());
		}

		// Update Legal Hold Custodian Eligibility
		if (userServiceUpdate.getUsersEligibleLegalHoldCustodian() != null) {
			this.setUsersEligibleLegalHoldCustodian(userServiceUpdate.getUsersEligibleLegalHoldCustodian());
		}

		// Update synchronize users
		if (userServiceUpdate.getSynchronizeUsers() != null) {
			this.setSynchronizeUsers(userServiceUpdate.getSynchronizeUsers());
		}

		// Update include guest users
		if (userServiceUpdate.getIncludeGuestUsers() != null) {
			this.setIncludeGuestUsers(userServiceUpdate.getIncludeGuestUsers());
		}

		// Update Login Links Enablement
		if (userServiceUpdate.getEnableLoginLinks() != null) {
			this.setEnableLoginLinks(userServiceUpdate.getEnableLoginLinks());
		}

		// Update Login Links Scope
		if (userServiceUpdate.getLoginLinkScope() != null) {
			this.setLoginLinkScope(userServiceUpdate.getLoginLinkScope());
		}

		// Update Login Link Auto Expire Interval
		if (userServiceUpdate.getLoginLinkAutoExpireInterval() != null) {
			this.setLoginLinkAutoExpireInterval(userServiceUpdate.getLoginLinkAutoExpireInterval());
		}
	}

	@Override
	public UserService clone() {
		return (UserService) super.clone();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getServiceAccountName() {
		return serviceAccountName;
	}

	public void setServiceAccountName(String serviceAccountName) {
		this.serviceAccountName = serviceAccountName;
	}

	public String getServiceAccountPassword() {
		return serviceAccountPassword;
	}

	public void setServiceAccountPassword(String serviceAccountPassword) {
		this.serviceAccountPassword = serviceAccountPassword;
	}

	public Integer getSearchDelay() {
		return searchDelay;
	}

	public void setSearchDelay(Integer searchDelay) {
		this.searchDelay = searchDelay;
	}

	/**
	 * Creates an empty Status on first read and never returns null. Reading it therefore changes
	 * the object, including when a serializer calls this getter.
	 */
	public Status getStatus() {
		if (status == null) {
			status = new Status();
		}
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Same lazy creation as getStatus, which addCollectionWarning and addCollectionError rely on.
	 */
	public Status getCollectionStatus() {
		if (collectionStatus == null) {
			collectionStatus = new Status();
		}
		return collectionStatus;
	}

	public void setCollectionStatus(Status collectionStatus) {
		this.collectionStatus = collectionStatus;
	}

	public UserServiceType getUserServiceType() {
		return userServiceType;
	}

	public void setUserServiceType(UserServiceType userServiceType) {
		this.userServiceType = userServiceType;
	}

	public Boolean getSynchronizeComputers() {
		return synchronizeComputers;
	}

	public void setSynchronizeComputers(Boolean synchronizeComputers) {
		this.synchronizeComputers = synchronizeComputers;
	}

	public Boolean getSynchronizeUsers() {
		return synchronizeUsers;
	}

	public void setSynchronizeUsers(Boolean synchronizeUsers) {
		this.synchronizeUsers = synchronizeUsers;
	}

	public Boolean getIncludeGuestUsers() {
		return includeGuestUsers;
	}

	public void setIncludeGuestUsers(Boolean includeGuestUsers) {
		this.includeGuestUsers = includeGuestUsers;
	}

	public Boolean getEnableAuthentication() {
		return enableAuthentication;
	}

	public void setEnableAuthentication(Boolean enableAuthentication) {
		// The public setter always enables authentication; use internalSetEnableAuthentication to set another value
		this.enableAuthentication = true;
	}

	/**
	 * This is the only method shown that can store false or null in enableAuthentication.
	 */
	@JsonIgnore
	public void internalSetEnableAuthentication(Boolean enableAuthentication) {
		this.enableAuthentication = enableAuthentication;
	}

	public Boolean getEnableCollections() {
		return enableCollections;
	}

	public void setEnableCollections(Boolean enableCollections) {
		// This public setter is overridden in LdapUserService

		// Otherwise, always disable collections
		this.enableCollections = false;
	}

	/**
	 * Used by LdapUserService's setter. It is the only way shown to store true or null in
	 * enableCollections.
	 */
	@JsonIgnore
	public void internalSetEnableCollections(Boolean enableCollections) {
		this.enableCollections = enableCollections;
	}

	public Boolean getUsersEligibleLegalHoldAdministrator() {
		return usersEligibleLegalHoldAdministrator;
	}

	public void setUsersEligibleLegalHoldAdministrator(Boolean usersEligibleLegalHoldAdministrator) {
		this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
	}

	public Boolean getUsersEligibleLegalHoldCustodian() {
		return usersEligibleLegalHoldCustodian;
	}

	public void setUsersEligibleLegalHoldCustodian(Boolean usersEligibleLegalHoldCustodian) {
		this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
	}

	public Integer getUserCount() {
		return userCount;
	}

	public void setUserCount(Integer userCount) {
		this.userCount = userCount;
	}

	public Integer getComputerCount() {
		return computerCount;
	}

	public void setComputerCount(Integer computerCount) {
		this.computerCount = computerCount;
	}

	public Long getLastSynchronized() {
		return lastSynchronized;
	}

	public void setLastSynchronized(Long lastSynchronized) {
		this.lastSynchronized = lastSynchronized;
	}

	public Boolean getEnableLoginLinks() {
		return enableLoginLinks;
	}

	public void setEnableLoginLinks(Boolean enableLoginLinks) {
		this.enableLoginLinks = enableLoginLinks;
	}

	public LoginLinkScope getLoginLinkScope() {
		return loginLinkScope;
	}

	public void setLoginLinkScope(LoginLinkScope loginLinkScope) {
		this.loginLinkScope = loginLinkScope;
	}

	public Integer getLoginLinkAutoExpireInterval() {
		return loginLinkAutoExpireInterval;
	}

	public void setLoginLinkAutoExpireInterval(Integer loginLinkAutoExpireInterval) {
		this.loginLinkAutoExpireInterval = loginLinkAutoExpireInterval;
	}
}
