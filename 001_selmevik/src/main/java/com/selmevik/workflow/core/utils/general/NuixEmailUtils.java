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
     * The distinct domains (lower case, sorted) of the addresses' internet addresses; addresses
     * without an '@' give no domain.
     */
    public static Set<String> getDomains(Collection<Address> addresses) {
        Set<String> domains = new TreeSet<>();
        for (Address address : addresses) {
            String internetAddress = address.getInternetAddress();
            if (internetAddress != null) {
                int at = internetAddress.lastIndexOf('@');
                if (at >= 0 && at < internetAddress.length() - 1) {
                    domains.add(internetAddress.substring(at + 1).toLowerCase());
                }
            }
        }
        return domains;
    }
}
