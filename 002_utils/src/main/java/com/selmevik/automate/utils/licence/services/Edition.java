/*
 * Defines the licence editions, each giving its own display name, and builds two groupings of
 * them. The groupings do not overlap: BASELINE alone, and the other five editions.
 */
package com.selmevik.automate.utils.licence.services;

import java.util.HashSet;
import java.util.Set;

public enum Edition {
    LAB {
        @Override
        public String toLocalizedString() {
            return "Lab";
        }
    },
    BUSINESS {
        @Override
        public String toLocalizedString() {
            return "Business";
        }
    },
    PREMIUM {
        @Override
        public String toLocalizedString() {
            return "Premium";
        }
    },
    CORPORATE {
        @Override
        public String toLocalizedString() {
            return "Corporate";
        }
    },
    ENTERPRISE {
        @Override
        public String toLocalizedString() {
            return "Enterprise";
        }
    },
    BASELINE {
        @Override
        public String toLocalizedString() {
            return "Baseline";
        }
    };

    /**
     * Each constant overrides this with fixed English text rather than text looked up from a
     * resource bundle.
     */
    public abstract String toLocalizedString();

    /**
     * Builds a new mutable set on each call, so a caller may change it without affecting later
     * calls.
     */
    public static Set<Edition> getBaselineEditions() {
        Set<Edition> editions = new HashSet<>();
        editions.add(BASELINE);
        return editions;
    }

    /**
     * Every edition except BASELINE, again in a new HashSet on each call.
     */
    public static Set<Edition> getSchedulerEditions() {
        Set<Edition> editions = new HashSet<>();
        editions.add(LAB);
        editions.add(BUSINESS);
        editions.add(PREMIUM);
        editions.add(CORPORATE);
        editions.add(ENTERPRISE);
        return editions;
    }
}
