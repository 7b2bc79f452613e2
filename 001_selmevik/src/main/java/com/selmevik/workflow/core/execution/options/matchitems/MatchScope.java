/*
 * Lists scopes for matching items, from the matches alone to families, descendants or top-level
 * items. Each constant has its own body with a toNuixString method, and toString gives a localized
 * label.
 */
package com.selmevik.workflow.core.execution.options.matchitems;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum MatchScope {
    MATCHES {
        public String toNuixString() {
            return " ";
        }
    },
    ALL_FAMILIES {
        public String toNuixString() {
            return " ";
        }
    },
    ALL_DESCENDANTS {
        public String toNuixString() {
            return " ";
        }
    },
    MATCHES_DESCENDANTS {
        public String toNuixString() {
            return " ";
        }
    },
    TOP_LEVEL {
        public String toNuixString() {
            return " ";
        }
    };

    /**
     * Display text comes from LocalizableEnumUtils, so persist or compare name() rather than this
     * value.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
