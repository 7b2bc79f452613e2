/*
 * Lists the kinds of module a licence can grant, each with a fixed display name from
 * toLocalizedString. Constant order matters because Module.compareTo uses ordinal differences,
 * which sets the order of modules in Licence output. Each name's first letter also becomes the
 * first letter of a module code, such as the W in "WAE".
 */
package com.selmevik.automate.utils.licence;

public enum ModuleType {
    WORKFLOW {
        @Override
        public String toLocalizedString() {
            return "Workflow";
        }
    },
    SCHEDULER {
        @Override
        public String toLocalizedString() {
            return "Scheduler";
        }
    },
    DASHBOARD {
        @Override
        public String toLocalizedString() {
            return "Dashboard";
        }
    },
    CLOUD {
        @Override
        public String toLocalizedString() {
            return "Cloud";
        }
    },
    JSS {
        @Override
        public String toLocalizedString() {
            return "Job-Side Scripting";
        }
    },
    REVIEW_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Review Advanced";
        }
    },
    COLLECTIONS {
        @Override
        public String toLocalizedString() {
            return "Collections";
        }
    },
    API_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "API Advanced";
        }
    },
    NATIVE_OCR {
        @Override
        public String toLocalizedString() {
            return "Native OCR";
        }
    },
    REMOTE_ENGINES {
        @Override
        public String toLocalizedString() {
            return "Remote Engines";
        }
    };

    /**
     * Every constant must supply its display name, so a new constant without this override will
     * not compile.
     */
    public abstract String toLocalizedString();
}
