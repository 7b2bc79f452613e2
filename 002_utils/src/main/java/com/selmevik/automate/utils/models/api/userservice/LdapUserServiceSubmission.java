package com.selmevik.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of an LDAP user service as submitted (documentation only).
 */
public class LdapUserServiceSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Enabled")
    private Boolean enabled;

    @Schema(description = "Service Account Name")
    private String serviceAccountName;

    @Schema(description = "Service Account Password")
    private String serviceAccountPassword;

    @Schema(description = "Ldap Host")
    private String ldapHost;

    @Schema(description = "Ldap Port")
    private Integer ldapPort;

    @Schema(description = "Secure Ldap")
    private Boolean secureLdap;

    @Schema(description = "Domain Dn")
    private String domainDn;

    @Schema(description = "User Base Dn")
    private String userBaseDn;

    @Schema(description = "Computer Base Dn")
    private String computerBaseDn;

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

    public String getLdapHost() {
        return ldapHost;
    }

    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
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

    public String getDomainDn() {
        return domainDn;
    }

    public void setDomainDn(String domainDn) {
        this.domainDn = domainDn;
    }

    public String getUserBaseDn() {
        return userBaseDn;
    }

    public void setUserBaseDn(String userBaseDn) {
        this.userBaseDn = userBaseDn;
    }

    public String getComputerBaseDn() {
        return computerBaseDn;
    }

    public void setComputerBaseDn(String computerBaseDn) {
        this.computerBaseDn = computerBaseDn;
    }
}
