package com.selmevik.automate.utils.utilization;

/**
 * Job priority in utilization records, ranked 0 (LOWEST) to 4 (HIGHEST).
 */
public enum Priority {
    LOWEST,
    LOW,
    MEDIUM,
    HIGH,
    HIGHEST;

    public int getInt() {
        return ordinal();
    }

    /**
     * A null or unknown rank gives MEDIUM
     */
    public static Priority fromInteger(Integer v) {
        if (v == null || v < 0 || v >= values().length) {
            return MEDIUM;
        }
        return values()[v];
    }
}
