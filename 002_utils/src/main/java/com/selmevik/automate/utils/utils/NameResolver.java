/*
 * Resolves host names and addresses by running each lookup on its own thread and waiting for it
 * only up to a configured timeout. getRemoteName labels a servlet client as "host (address)".
 * resolveName and namesNetworkEquivalent decide whether two socket addresses share any lowercase
 * name:port or address:port form. A lookup that has not finished yields null or an empty or
 * partial set rather than an error, and its thread is interrupted or left running instead of being
 * awaited.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class NameResolver {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NameResolver.class);

    /**
     * Milliseconds per lookup; because Thread.join(0) waits forever, a value of zero removes the
     * bound.
     */
    private long nameResolutionTimeout;

    /**
     * Resolves names and addresses with a bounded wait.
     * @param nameResolutionTimeout is the timeout in milliseconds for resolving a name from the system
     */
    public NameResolver(long nameResolutionTimeout) {
        this.nameResolutionTimeout = nameResolutionTimeout;
    }

    public String getRemoteName(HttpServletRequest request) {
        String name = request.getRemoteAddr();
        // Two bounded lookups run one after the other, so this call can take up to twice the
        // timeout; when either fails, or the reverse lookup only returns the address text, the
        // plain address is returned.
        InetAddress address = getByName(request.getRemoteAddr());
        if(address != null) {
            String canonicalName = getCanonicalHostName(address);
            // Only include both if they are different
            if (canonicalName != null && !canonicalName.equals(name)) {
                name = canonicalName + " (" + name + ")";
            }
        }
        return name;
    }

    private String getCanonicalHostName(InetAddress address) {
        // A synchronized list is used because the lookup thread writes to it while the caller
        // reads it after the join.
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                names.add(address.getCanonicalHostName());
            }
        });
        thread.setName("Name Resolver");
        thread.start();
        try {
            thread.join(nameResolutionTimeout);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag; the result then depends only on whether the
            // lookup had already finished.
            Thread.currentThread().interrupt();
        }
        // Null means the reverse lookup did not complete within the timeout.
        return names.isEmpty() ? null : names.get(0);
    }

    public boolean namesNetworkEquivalent(InetSocketAddress address1, InetSocketAddress address2) {
        Set<String> names1 = resolveName(address1);
        Set<String> names2 = resolveName(address2);

        return namesNetworkEquivalent(names1, names2);
    }

    /**
     * True when at least one string appears in both sets; the inputs are copied first and are
     * never modified, and two empty sets give false.
     */
    public boolean namesNetworkEquivalent(Set<String> names1, Set<String> names2) {
        Set<String> commonNames = new TreeSet<>();
        commonNames.addAll(names1);
        commonNames.retainAll(names2);
        if(commonNames.size() > 0) {
            return true;
        }
        return false;
    }

    public Set<String> resolveName(InetSocketAddress address) {
        Set<String> names = Collections.synchronizedSet(new TreeSet<>());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InetSocketAddress resolvedAddress = address;
                // An unresolved address is rebuilt from its text form split on colons: the host is
                // the part before any slash in the first field, the second field is the port, and
                // the new InetSocketAddress tries resolution again.
                if(resolvedAddress.getAddress() == null) {
                    String[] locationSplits = resolvedAddress.toString().split(":");
                    String hostname = locationSplits[0];
                    if(hostname.contains("/")) {
                        hostname = hostname.substring(0, hostname.indexOf("/"));
                    }
                    resolvedAddress = new InetSocketAddress(hostname, Integer.parseInt(locationSplits[1]));
                }

                // Resolve the IP from names, add all to the list
                // Whether we get the host name or IP from the original string, its hardly accurate
                // This will normalize IP and hosts
                if(resolvedAddress.getAddress() != null) {
                    // Up to three forms, each lowercased and joined to the port, are added: the
                    // numeric address, the canonical name and the host name; the TreeSet merges
                    // duplicates.
                    if(resolvedAddress.getAddress().getHostAddress() != null) {
                        names.add(resolvedAddress.getAddress().getHostAddress().toLowerCase() + ":" + resolvedAddress.getPort());
                    }
                    if(resolvedAddress.getAddress().getCanonicalHostName() != null) {
                        names.add(resolvedAddress.getAddress().getCanonicalHostName().toLowerCase() + ":" + resolvedAddress.getPort());
                    }
                    if(resolvedAddress.getAddress().getHostName() != null) {
                        names.add(resolvedAddress.getAddress().getHostName().toLowerCase() + ":" + resolvedAddress.getPort());
                    }
                } else {
                    LOGGER.warn("Could not resolve address " + resolvedAddress);
                }
            }
        });
        thread.setName("Name Resolver");
        thread.start();
        try {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Waiting " + nameResolutionTimeout * 2L + " ms for resolution");
            }
            thread.join(nameResolutionTimeout);
            // A lookup still running is interrupted, and whatever names it had already added are
            // returned, possibly none.
            if(thread.isAlive()){
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Resolution did not complete during timeout");
                }
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Resolution did not complete during timeout");
            }
            thread.interrupt();
            Thread.currentThread().interrupt();
        }
        LOGGER.info("Resolve Name Done");
        // The set is copied under its own lock, as iterating a synchronized set requires, so the
        // caller gets a snapshot that later additions cannot change.
        synchronized (names) {
            return new TreeSet<>(names);
        }
    }

    public InetAddress getByName(String ip) {
        List<InetAddress> addresses = new ArrayList<>();
        String result = null;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Accepts either an address literal or a host name; an unknown host leaves the
                    // list empty.
                    addresses.add(InetAddress.getByName(ip));
                } catch (UnknownHostException e) {
                    // Unresolvable names leave the list empty
                }
            }
        });
        thread.setName("Name Resolver");
        thread.start();
        try {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Waiting " + nameResolutionTimeout + " ms for " + ip + " resolution");
            }
            thread.join(nameResolutionTimeout);
            if(thread.isAlive()){
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug("Resolution did not complete during timeout");
                }
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Resolution did not complete during timeout");
            }
            thread.interrupt();
        }
        // The result is null when the lookup failed, timed out or was interrupted.
        if(addresses.size() > 0) {
            return addresses.get(0);
        } else {
            return null;
        }
    }
}
