/*
 * Fills parameter values into notice text.
 */
package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import java.util.Map;

/**
 * Puts parameter values into notice text.
 */
public class NoticeTemplateUtils {

    private NoticeTemplateUtils() {
    }

    /**
     * Replaces every literal occurrence of each map key with that parameter's value, or with an
     * empty string when the parameter or its value is null; a null text or a null map returns the
     * text unchanged.
     */
    static String evaluate(String text, Map<String, Parameter> parameters) {
        if (text == null || parameters == null) {
            return text;
        }
        for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String value = entry.getValue() == null ? null : entry.getValue().getValue();
            text = text.replace(entry.getKey(), value == null ? "" : value);
        }
        return text;
    }
}
