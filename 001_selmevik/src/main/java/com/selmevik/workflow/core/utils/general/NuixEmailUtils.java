package com.selmevik.workflow.core.utils.general;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import nuix.Address;

/**
 * E-mail address helpers for Nuix communications.
 */
public class NuixEmailUtils {

    /**
     * The distinct domains (lower case, sorted) of the addresses; addresses without an '@' give no
     * domain.
     */
    public static Set<String> getDomains(Collection<Address> addresses) {
        Set<String> domains = new TreeSet<>();
        for (Address address : addresses) {
            String emailAddress = address.getAddress();
            if (emailAddress != null) {
                int at = emailAddress.lastIndexOf('@');
                if (at >= 0 && at < emailAddress.length() - 1) {
                    domains.add(emailAddress.substring(at + 1).toLowerCase());
                }
            }
        }
        return domains;
    }
}
