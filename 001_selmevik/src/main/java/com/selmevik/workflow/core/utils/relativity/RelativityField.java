/*
 * Plain holder for a field's object identifier, kept as an untyped key-value map, and a flag
 * telling whether the field is an identifier; it has only getters and setters.
 */
package com.selmevik.workflow.core.utils.relativity;

import java.util.Map;

public class RelativityField {
    private Map<String, Object> ObjectIdentifier;
    private boolean IsIdentifier;

    public Map<String, Object> getObjectIdentifier() {
        return ObjectIdentifier;
    }

    public void setObjectIdentifier(Map<String, Object> objectIdentifier) {
        ObjectIdentifier = objectIdentifier;
    }

    public boolean isIdentifier() {
        return IsIdentifier;
    }

    public void setIdentifier(boolean identifier) {
        IsIdentifier = identifier;
    }
}
