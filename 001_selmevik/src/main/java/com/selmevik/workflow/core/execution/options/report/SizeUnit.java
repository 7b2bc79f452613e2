/*
 * Size units with the number of bytes in each: decimal KB, MB and GB are powers of 1000, and
 * binary KiB, MiB and GiB are powers of 1024.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SizeUnit {
    B (1),
    KB (1000),
    KiB (1024),
    MB (1000000),
    MiB (1048576),
    GB (1000000000),
    GiB (1073741824);

    /**
     * Bytes per unit, so a byte count divided by it gives the amount in this unit; for example
     * 2147483648 / 1073741824 = 2.0 GiB.
     */
    private final double value;
    private SizeUnit (double value){
        this.value = value;
    }

    public double getValue(){
        return value;
    }

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
