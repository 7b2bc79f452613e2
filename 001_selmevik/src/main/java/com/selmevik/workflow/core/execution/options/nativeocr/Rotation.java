/*
 * Gives each rotation choice an angle through getAngle: 90 for right, -90 for left, 180 for a half
 * turn and 0 for AUTO_DETECT. toString returns a localized label.
 */
package com.selmevik.workflow.core.execution.options.nativeocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum Rotation {
    ROTATE_90_RIGHT {
        @Override
        public double getAngle() {
            return 90;
        }
    },
    ROTATE_90_LEFT {
        @Override
        public double getAngle() {
            return -90;
        }
    },
    ROTATE_180 {
        @Override
        public double getAngle() {
            return 180;
        }
    },
    /**
     * Returns 0, the same value a turn of nothing would give, so the angle alone does not
     * distinguish automatic detection from no rotation.
     */
    AUTO_DETECT {
        @Override
        public double getAngle() {
            return 0;
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    public abstract double getAngle();
}
