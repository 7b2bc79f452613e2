/*
 * Holds the settings for internal credentials in a plain bean and turns the configured credential
 * list into user account records. Only getUserAccounts and the display-name fallback do more than
 * store and return values.
 */
package com.selmevik.scheduler.security.internal;

import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.utils.general.UUIDUtils;

import java.util.ArrayList;
import java.util.List;

public class InternalCredentialsConfiguration {
    
    private String displayName;
    private List<Credential> credentials;
    private boolean restrictToLocalhost;
    private boolean usersEligibleLegalHoldAdministrator;
    private boolean usersEligibleLegalHoldCustodian;
    

    public boolean getRestrictToLocalhost() {
        return restrictToLocalhost;
    }

    public void setRestrictToLocalhost(boolean restrictToLocalhost) {
        this.restrictToLocalhost = restrictToLocalhost;
    }
    
    /**
     * A null name, including one never set, yields "Internal-Testing"; an empty string is returned
     * as is.
     */
    public String getDisplayName() {
        if (this.displayName == null) {
            return "Internal-Testing";
        }
        
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Credential> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<Credential> credentials) {
        this.credentials = credentials;
    }
    
    public boolean getUsersEligibleLegalHoldAdministrator() {
        return usersEligibleLegalHoldAdministrator;
    }

    public void setUsersEligibleLegalHoldAdministrator(boolean usersEligibleLegalHoldAdministrator) {
        this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
    }

    public boolean getUsersEligibleLegalHoldCustodian() {
        return usersEligibleLegalHoldCustodian;
    }

    public void setUsersEligibleLegalHoldCustodian(boolean usersEligibleLegalHoldCustodian) {
        this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
    }

    /**
     * Gets a list of user accounts representing the internal credentials
     * that have an email address.
     * 
     * @return list of internal user accounts
     */
    public List<UserAccount> getUserAccounts() {
        // A null credential list gives an empty list rather than null. Credentials without an
        // email are skipped. Nothing is deduplicated, so two credentials sharing one email give
        // two accounts.
        List<UserAccount> userAccounts = new ArrayList<>();
        if (this.credentials != null) {
            for (Credential cred : this.credentials) {
                if (cred.getEmail() != null) {
                    // The credential's username becomes the account name, and its id becomes the
                    // account id unchanged.
                    UserAccount ua = new UserAccount();
                    ua.setEmail(cred.getEmail());
                    ua.setName(cred.getUsername());
                    ua.setPlatform(UserAccountPlatform.INTERNAL);
                    ua.setUserAccountState(UserAccountState.ACTIVE);
                    
                    // Add the service id to the user account metadata
                    ua.setUserServiceId(UUIDUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString());
                    
                    // Add the user id to the user account metadata
                    ua.setId(cred.getId());
                    // The user service id is built from the INTERNAL platform name alone, never
                    // from the credential, so every account gets the same service id; the state is
                    // always ACTIVE.
                    userAccounts.add(ua);
                }
            }
        }
        
        return userAccounts;
    }
    
}
