/*
 * Lists the worker classes a module can be tied to. Each constant gives an external identifier
 * through toNuixString and a display name through toLocalizedString. Module uses the constant's
 * first letter as the middle letter of its code and its ordinal as the middle weight in compareTo.
 * ANY is treated as unspecific: its identifier is "n/a" and Module.toString leaves it out.
 */
package com.selmevik.automate.utils.licence;

public enum WorkerClass {

    CORPORATE {
        @Override
        public String toNuixString() {
            return "corporate-ediscovery";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Corporate eDiscovery";
        }

    },
    /**
     * getCode keeps only the first letter, so EDISCOVERY_ARX and EDISCOVERY both give E, and all
     * four INVESTIGATOR constants give I.
     */
    EDISCOVERY_ARX {
        @Override
        public String toNuixString() {
            return "enterprise-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery ARX";
        }

    },
    PRODUCTION {
        @Override
        public String toNuixString() {
            return "ediscovery-production";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Production";
        }

    },
    REVIEW {
        @Override
        public String toNuixString() {
            return "enterprise-reviewer";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Reviewer";
        }

    },
    /**
     * Licence's code table uses this constant for every code with E in the middle, for example
     * WEB, DEE and REB.
     */
    EDISCOVERY {
        @Override
        public String toNuixString() {
            return "enterprise-workstation";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix eDiscovery Workstation";
        }

    },
    INVESTIGATOR {
        @Override
        public String toNuixString() {
            return "law-enforcement-desktop";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Investigation and Response";
        }

    },
    INVESTIGATOR_ARX {
        @Override
        public String toNuixString() {
            return "forensic-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Investigation and Response ARX";
        }

    },
    INVESTIGATOR_PLUS_ARX {
        @Override
        public String toNuixString() {
            return "law-enforcement-arx";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Law Enforcement Plus ARX";
        }

    },
    INVESTIGATOR_PLUS {
        @Override
        public String toNuixString() {
            return "law-enforcement-investigator-plus";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Law Enforcement Plus Workstation";
        }

    },
    ULTIMATE {
        @Override
        public String toNuixString() {
            return "ultimate-workstation";
        }

        @Override
        public String toLocalizedString() {
            return "Nuix Ultimate Workstation";
        }

    },
    /**
     * Used by every code-table entry with A in the middle, such as WAE, and by keys such as RFN
     * and SFN-UR.
     */
    ANY {
        @Override
        public String toNuixString() {
            return "n/a";
        }

        @Override
        public String toLocalizedString() {
            return "Any";
        }

    }
    ;

    /**
     * Every constant must implement both abstract methods, so a new constant missing either string
     * will not compile.
     */
    public abstract String toLocalizedString();

    public abstract String toNuixString();
}
