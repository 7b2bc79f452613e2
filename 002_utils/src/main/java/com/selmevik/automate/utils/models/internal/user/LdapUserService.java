package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

public class LdapUserService extends UserService {

	/**
	 * Base DNs and search scopes take no part in isSameScope, so two services that differ only in
	 * these still match.
	 */
	private String userBaseDn;

	private Integer userSearchScope;

	private String computerBaseDn;

	private Integer computerSearchScope;

	private String ldapHost;

	private Integer ldapPort;

	private String domainDn;

	private Boolean secureLdap;

	private Set<String> whitelistedCertFingerprints;

	/**
	 * A field left null on this service matches any value on the other, while a set field must
	 * match exactly. The check is one-directional: with this host null and the other "dc1", the
	 * result is true, but swapped it is false. Fingerprints are compared as sets, so order is
	 * ignored and an empty set matches only an empty set.
	 */
	@Override
	@JsonIgnore
	public boolean isSameScope(UserService userService) {

		// If the base service account checks fail, not the same scope
		if (!super.isSameScope(userService)) {
			return false;
		}

		// If the other user service is not an LDAP user service, then not in the same scope
		if (!(userService instanceof LdapUserService)) {
			return false;
		}

		LdapUserService ldapUserService = (LdapUserService) userService;

		// If SECURE_LDAP is set and doesn't match, then they aren't the same scope
		if (secureLdap != null && secureLdap != ldapUserService.getSecureLdap()) {
			return false;
		}

		// If LDAP_HOST is set and doesn't match, then they aren't the same scope
		if (ldapHost != null && !ldapHost.equals(ldapUserService.getLdapHost())) {
			return false;
		}

		// If LDAP_PORT is set and doesn't match, then they aren't the same scope
		if (ldapPort != null && !ldapPort.equals(ldapUserService.getLdapPort())) {
			return false;
		}

		// If DOMAIN_DN is set and doesn't match, then they aren't the same scope
		if (domainDn != null && !domainDn.equals(ldapUserService.getDomainDn())) {
			return false;
		}

		// If WHITELISTED_CERT_FINGERPRINTS is set and doesn't match, then they aren't the same scope
		if (whitelistedCertFingerprints != null && !whitelistedCertFingerprints.equals(ldapUserService.getWhitelistedCertFingerprints())) {
			return false;
		}

		return true;
	}

	@Override
	public void update(UserService userServiceUpdate) {
		// Only the base fields are applied. Host, port, DNs, scopes, secure flag and fingerprints
		// are never changed by update.
		super.update(userServiceUpdate);
	}

	@Override
	public LdapUserService clone() {
		return (LdapUserService) super.clone();
	}

	@Override
	public void setEnableCollections(Boolean enableCollections) {
		// Unlike the base setter, which always stores false, this stores the given value as is,
		// including null.
		internalSetEnableCollections(enableCollections);
	}

	public String getUserBaseDn() {
		return userBaseDn;
	}

	public void setUserBaseDn(String userBaseDn) {
		this.userBaseDn = userBaseDn;
	}

	public Integer getUserSearchScope() {
		return userSearchScope;
	}

	public void setUserSearchScope(Integer userSearchScope) {
		this.userSearchScope = userSearchScope;
	}

	public String getComputerBaseDn() {
		return computerBaseDn;
	}

	public void setComputerBaseDn(String computerBaseDn) {
		this.computerBaseDn = computerBaseDn;
	}

	public Integer getComputerSearchScope() {
		return computerSearchScope;
	}

	public void setComputerSearchScope(Integer computerSearchScope) {
		this.computerSearchScope = computerSearchScope;
	}

	public String getLdapHost() {
		return ldapHost;
	}

	public void setLdapHost(String ldapHost) {
		this.ldapHost = ldapHost;
	}

	public String getDomainDn() {
		return domainDn;
	}

	public void setDomainDn(String domainDn) {
		this.domainDn = domainDn;
	}

	public Integer getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(Integer ldapPort) {
		this.ldapPort = ldapPort;
	}

	public Boolean getSecureLdap() {
		return secureLdap;
	}

	public void setSecureLdap(Boolean secureLdap) {
		this.secureLdap = secureLdap;
	}

	public Set<String> getWhitelistedCertFingerprints() {
		return whitelistedCertFingerprints;
	}

	public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
		this.whitelistedCertFingerprints = whitelistedCertFingerprints;
	}
}
