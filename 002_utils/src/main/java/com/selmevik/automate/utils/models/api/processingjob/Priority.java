/*
 * Five job priority levels, each returning a fixed integer through getInt, from 0 for LOWEST up to
 * 4 for HIGHEST, with fromInteger mapping back from that integer.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Priority implements Serializable {
    @JsonProperty
    LOWEST {
        @Override
        public int getInt() {
            return 0;
        }
    },
    @JsonProperty
    LOW {
        @Override
        public int getInt() {
            return 1;
        }
    },
    @JsonProperty
    MEDIUM {
        @Override
        public int getInt() {
            return 2;
        }
    },
    @JsonProperty
    HIGH {
        @Override
        public int getInt() {
            return 3;
        }
    },
    @JsonProperty
    HIGHEST {
        @Override
        public int getInt() {
            return 4;
        }
    };

    /**
     * Scans the constants for a matching level, so fromInteger(3) gives HIGH; null or an unmatched
     * value such as 7 falls back to MEDIUM.
     */
    public static Priority fromInteger(Integer v) {
        if (v == null) {
            return MEDIUM;
        }

        for (Priority candidate : Priority.values()) {
            if (candidate.getInt() == v) return candidate;
        }

        return MEDIUM;
    }

    public abstract int getInt();

    @Override
    public String toString() {
        // Returns the constant's name, for example HIGH.
        return super.toString();
    }
}
