package com.selmevik.workflow.core.utils.general;

import java.util.Comparator;

/**
 * Orders strings alphabetically regardless of case, for the designer's lists.
 */
public class CaseInsensitiveComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }
}
