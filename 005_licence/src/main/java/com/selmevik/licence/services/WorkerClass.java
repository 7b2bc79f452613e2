/*
 * Enumerates worker classes. Each constant overrides two abstract methods that return fixed
 * strings: an identifier from toNuixString and a display name from toLocalizedString. Code that
 * needs these strings must call the methods, because the constant names differ from both; e.g.
 * INVESTIGATOR's identifier and display name share no word with the constant name. The ARX
 * variants each have their own identifier, separate from the matching non-ARX constant.
 */
package com.selmevik.licence.services;

public enum WorkerClass {

    CORPORATE {
        public String toNuixString() {
            return "corporate-ediscovery";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Corporate eDiscovery";
        }
    },
    EDISCOVERY_ARX {
        public String toNuixString() {
            return "enterprise-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery ARX";
        }
    },
    PRODUCTION {
        public String toNuixString() {
            return "ediscovery-production";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Production";
        }
    },
    REVIEW {
        public String toNuixString() {
            return "enterprise-reviewer";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Reviewer";
        }
    },
    EDISCOVERY {
        public String toNuixString() {
            return "enterprise-workstation";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Workstation";
        }
    },
    INVESTIGATOR {
        public String toNuixString() {
            return "law-enforcement-desktop";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Investigation and Response";
        }
    },
    INVESTIGATOR_ARX {
        public String toNuixString() {
            return "forensic-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Investigation and Response ARX";
        }
    },
    INVESTIGATOR_PLUS_ARX {
        public String toNuixString() {
            return "law-enforcement-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Law Enforcement Plus ARX";
        }
    },
    INVESTIGATOR_PLUS {
        public String toNuixString() {
            return "law-enforcement-investigator-plus";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Law Enforcement Plus Workstation";
        }
    },
    ULTIMATE {
        public String toNuixString() {
            return "ultimate-workstation";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Ultimate Workstation";
        }
    },
    /**
     * ANY returns n/a as its identifier and Any as its display name.
     */
    ANY {
        public String toNuixString() {
            return "n/a";
        }

        @Override
        public String toLocalizedString() {
            return "Any";
        }
    };

    /**
     * Returns a fixed lowercase, hyphen-separated identifier for each constant.
     */
    public abstract String toNuixString();

    /**
     * Despite its name, it returns fixed English text per constant rather than a translation
     * looked up at runtime.
     */
    public abstract String toLocalizedString();
}
