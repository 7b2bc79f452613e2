/*
 * Maps fourteen page segmentation modes to the integers 0 to 13 returned by toTesseractOption.
 * Each integer equals the numeric prefix of the constant's name, so
 * _7_TREAT_IMAGE_AS_SINGLE_TEXT_LINE gives 7. The values are written out per constant rather than
 * taken from ordinal(), so reordering the constants leaves each mapping unchanged.
 */
package com.selmevik.workflow.core.execution.options.nativeocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum PageSegmentationMode {
    _0_OSD_ONLY {
        @Override
        public int toTesseractOption() {
            return 0;
        }
    },
    _1_AUTOMATIC_PAGE_SEGMENTATION_WITH_OSD {
        @Override
        public int toTesseractOption() {
            return 1;
        }
    },
    _2_AUTOMATIC_PAGE_SEGMENTATION {
        @Override
        public int toTesseractOption() {
            return 2;
        }
    },
    _3_FULLY_AUTOMATIC_PAGE_SEGMENTATION_NO_OSD {
        @Override
        public int toTesseractOption() {
            return 3;
        }
    },
    _4_ASSUME_SINGLE_COLUMN {
        @Override
        public int toTesseractOption() {
            return 4;
        }
    },
    _5_ASSUME_SINGLE_UNIFORM_BLOCK_VERTICALLY_ALIGNED {
        @Override
        public int toTesseractOption() {
            return 5;
        }
    },
    _6_ASSUME_SINGLE_UNIFORM_BLOCK {
        @Override
        public int toTesseractOption() {
            return 6;
        }
    },
    _7_TREAT_IMAGE_AS_SINGLE_TEXT_LINE {
        @Override
        public int toTesseractOption() {
            return 7;
        }
    },
    _8_TREAT_IMAGE_AS_SINGLE_WORD {
        @Override
        public int toTesseractOption() {
            return 8;
        }
    },
    _9_TREAT_IMAGE_AS_SINGLE_WORD_IN_A_CIRCLE {
        @Override
        public int toTesseractOption() {
            return 9;
        }
    },
    _10_TREAT_IMAGE_AS_SINGLE_CHARACTER {
        @Override
        public int toTesseractOption() {
            return 10;
        }
    },
    _11_SPARSE_TEXT {
        @Override
        public int toTesseractOption() {
            return 11;
        }
    },
    _12_SPARSE_TEXT_WITH_OSD {
        @Override
        public int toTesseractOption() {
            return 12;
        }
    },
    _13_RAW_LINE {
        @Override
        public int toTesseractOption() {
            return 13;
        }
    };

    /**
     * Abstract so each constant must supply its own option number; a new constant without one will
     * not compile.
     */
    public abstract int toTesseractOption();

    /**
     * Display text comes from LocalizableEnumUtils rather than the underscore-prefixed constant
     * name, so persist name() instead.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
