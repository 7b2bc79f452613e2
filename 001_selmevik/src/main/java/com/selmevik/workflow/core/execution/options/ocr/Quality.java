/*
 * Translates an OCR quality choice into a profile string, based on the product version and on
 * whether the PDF will be updated with OCR text. For versions before 7.4, the three general levels
 * HIGH_QUALITY, MID_RANGE and FAST return their own legacy names. From 7.4 on, these levels map to
 * an archiving profile when the PDF is updated and to a text-extraction profile otherwise. Every
 * other constant returns one fixed profile whatever the arguments. toString gives a localized
 * label for display.
 */
package com.selmevik.workflow.core.execution.options.ocr;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum Quality {

    HIGH_QUALITY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // True for any major version below 7 and for 7.0 to 7.3: 6.9 passes on the first
            // clause and 7.3 on the second, while 7.4 and 8.0 fail both.
            if ((nuixVersion.getMajor() < 7) || ((nuixVersion.getMajor() == 7) && (nuixVersion.getMinor() < 4))) {
                return "high_quality";
            }

            if (updatePdfWithOcredText) {
                return "document_archiving_accuracy";
            }

            return "text_extraction_accuracy";
        }
    },
    MID_RANGE {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            if ((nuixVersion.getMajor() < 7) || ((nuixVersion.getMajor() == 7) && (nuixVersion.getMinor() < 4))) {
                return "mid_range";
            }

            if (updatePdfWithOcredText) {
                return "document_archiving_speed";
            }

            return "text_extraction_speed";
        }
    },
    FAST {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            if ((nuixVersion.getMajor() < 7) || ((nuixVersion.getMajor() == 7) && (nuixVersion.getMinor() < 4))) {
                return "fast";
            }

            if (updatePdfWithOcredText) {
                return "document_archiving_speed";
            }

            return "text_extraction_speed";
        }
    },
    /**
     * Ignores both arguments, including the version, so this string is returned for versions below
     * 7.4 too.
     */
    DOC_ARCHIVING_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "document_archiving_accuracy";
        }
    },
    DOC_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "document_archiving_speed";
        }
    },
    BOOK_ARCHIVING_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "book_archiving_accuracy";
        }
    },
    BOOK_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "book_archiving_speed";
        }
    },
    DOC_CONVERSION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "document_conversion_accuracy";
        }
    },
    DOC_CONVERSION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "document_conversion_speed";
        }
    },
    TEXT_EXTRACTION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "text_extraction_accuracy";
        }
    },
    TEXT_EXTRACTION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "text_extraction_speed";
        }
    },
    FIELD_LEVEL_RECOGNITION {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            return "field_level_recognition";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * nuixVersion must be non-null for HIGH_QUALITY, MID_RANGE and FAST, which read its major and
     * minor numbers. The fixed-profile constants never touch it.
     */
    public abstract String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText);
}
