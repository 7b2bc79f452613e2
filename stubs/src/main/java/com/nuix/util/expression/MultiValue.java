// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.util.expression;

import java.util.List;

/** Several values of one metadata field, as metadata fields return them unformatted. */
public class MultiValue {
    private final List<?> values;

    public MultiValue(List<?> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
