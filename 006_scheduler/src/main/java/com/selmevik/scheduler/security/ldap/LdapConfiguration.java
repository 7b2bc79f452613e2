/*
 * Holds LDAP connection settings as a plain bean: display name, domain DN, secure-mode flag with
 * its certificate fingerprint whitelist, and host and port pairs. Only getDisplayName adds logic,
 * falling back to "LDAP" when no name is set.
 */
package com.selmevik.scheduler.security.ldap;

import java.util.List;
import java.util.Set;

public class LdapConfiguration {

    private String displayName;
    private String domainDn;
    private boolean secureLdap;
    private Set<String> whitelistedCertFingerprints;
    /**
     * Several server sets may be listed, each with its own bind host and port.
     */
    private List<LdapServerSet> serverSets;

    public String getDomainDn() {
        return domainDn;
    }

    public void setDomainDn(String domainDn) {
        this.domainDn = domainDn;
    }

    public boolean getSecureLdap() {
        return secureLdap;
    }

    public void setSecureLdap(boolean secureLdap) {
        this.secureLdap = secureLdap;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public List<LdapServerSet> getServerSets() {
        return serverSets;
    }

    public void setServerSets(List<LdapServerSet> serverSets) {
        this.serverSets = serverSets;
    }

    /**
     * One server entry with a bind host and a port; as an int field, the port is 0 until it is
     * set.
     */
    public static class LdapServerSet {

        private String bindHost;
        private int port;

        public String getBindHost() {
            return bindHost;
        }

        public void setBindHost(String bindHost) {
            this.bindHost = bindHost;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

    }
    
    /**
     * A null name, including one never set, gives "LDAP"; an empty string is returned unchanged.
     */
    public String getDisplayName() {
        if (this.displayName == null) {
            return "LDAP";
        }
        
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
