/*
 * Defines a fixed set of email kinds, each overriding toString to return a spaced, title-cased
 * label instead of its upper-case constant name.
 */
package com.selmevik.automate.utils.models.internal.smtp;

/**
 * Because toString is overridden, store or look up constants by name(): valueOf("TEST") returns
 * TEST, but valueOf("Test") throws IllegalArgumentException.
 */
public enum EmailType {

    /**
     * A constant with its own body is an anonymous subclass of EmailType, so compare constant
     * types with getDeclaringClass() rather than getClass().
     */
    TEST {
        @Override
        public String toString() {
            return "Test";
        }
    },

    LOGIN_LINK_REFRESH {
        @Override
        public String toString() {
            return "Login Link Refresh";
        }
    },

    LEGAL_HOLD_ACTIVATED {
        @Override
        public String toString() {
            return "Legal Hold Activated";
        }
    },

    LEGAL_HOLD_RELEASED {
        @Override
        public String toString() {
            return "Legal Hold Released";
        }
    },

    LEGAL_HOLD_ARCHIVED {
        @Override
        public String toString() {
            return "Legal Hold Archived";
        }
    },

    HOLD_ISSUED {
        @Override
        public String toString() {
            return "Hold Issued";
        }
    },

    HOLD_RELEASED {
        @Override
        public String toString() {
            return "Hold Released";
        }
    },

    RESPONSE_SUBMITTED {
        @Override
        public String toString() {
            return "Response Submitted";
        }
    },

    NOTICE_SUBMISSION_RESET {
        @Override
        public String toString() {
            return "Notice Submission Reset";
        }
    },

    NOTICE_RECEIVED {
        @Override
        public String toString() {
            return "Notice Received";
        }
    },

    NOTICE_REISSUED {
        @Override
        public String toString() {
            return "Notice Reissued";
        }
    },

    COMMENT_ADDED {
        @Override
        public String toString() {
            return "Comment Added";
        }
    },

    /**
     * A new constant needs its own toString body. Without one it falls back to Enum.toString and
     * shows its raw underscored upper-case name.
     */
    ADMIN_NOTE_ADDED {
        @Override
        public String toString() {
            return "Admin Note Added";
        }
    }
}
