/*
 * Maps each OCR engine mode to the integer that toTesseractOption returns, which equals the number
 * in the constant's name prefix.
 */
package com.selmevik.workflow.core.execution.options.nativeocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum OcrEngineModes {
    _0_LEGACY_ONLY {
        @Override
        public int toTesseractOption() {
            return 0;
        }
    },
    _1_LSTM_ONLY {
        @Override
        public int toTesseractOption() {
            return 1;
        }
    },
    _2_LEGACY_LSTM {
        @Override
        public int toTesseractOption() {
            return 2;
        }
    },
    _3_DEFAULT {
        @Override
        public int toTesseractOption() {
            return 3;
        }
    };

    /**
     * Every constant implements this, so adding a constant without its own body fails to compile.
     */
    public abstract int toTesseractOption();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
