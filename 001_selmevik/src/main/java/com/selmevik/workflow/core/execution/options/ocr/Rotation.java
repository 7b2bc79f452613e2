/*
 * Maps each OCR rotation choice to the lower-case underscore string returned by toNuixString, so
 * UPSIDE_DOWN gives "upside_down". toString gives a localized label.
 */
package com.selmevik.workflow.core.execution.options.ocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum Rotation {
    AUTO {
        @Override
        public String toNuixString() {
            return "auto";
        }
    },
    NO_ROTATION {
        @Override
        public String toNuixString() {
            return "no_rotation";
        }
    },
    LEFT {
        @Override
        public String toNuixString() {
            return "left";
        }
    },
    RIGHT {
        @Override
        public String toNuixString() {
            return "right";
        }
    },
    UPSIDE_DOWN {
        @Override
        public String toNuixString() {
            return "upside_down";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Abstract so each constant states its string explicitly. The strings equal
     * name().toLowerCase() but do not depend on it, so renaming a constant leaves its string
     * unchanged.
     */
    public abstract String toNuixString();
}
