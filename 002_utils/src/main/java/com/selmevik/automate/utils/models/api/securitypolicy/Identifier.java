package com.selmevik.automate.utils.models.api.securitypolicy;

import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jetbrains.annotations.NotNull;

/**
 * Principal/Scope identifier class.
 */
public class Identifier implements Comparable<Identifier>, Cloneable {

    public Identifier() {
        // Empty
    }

    /**
     * Constructor for identifier.
     *
     * @param identifierType {@link IdentifierType} to use
     * @param name {@code String} representing the identifier name
     */
    public Identifier(IdentifierType identifierType, String name) {
        this.identifierType = identifierType;
        this.identifierName = name;
    }

    /**
     * Constructor for identifier.
     *
     * @param identifierType {@link IdentifierType} to use
     * @param e {@link Enum} whose name is used as the identifier name
     */
    public Identifier(IdentifierType identifierType, Enum e) {
        // Uses the constant's name(), so a null enum throws NullPointerException.
        this.identifierType = identifierType;
        this.identifierName = e.name();
    }

    /**
     * Fields are an enum and a String, both immutable, so building a new instance through the
     * constructor gives an independent copy without super.clone().
     */
    @Override
    public Identifier clone() {
        return new Identifier(this.identifierType, this.identifierName);
    }
    @SuppressWarnings("java:S1075")
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Identifier.class);

    @Schema(description = "Identifier Type", example = "AZURE_USERNAME")
    private IdentifierType identifierType;

    @Schema(description = "Identifier Name", example = "user@example.com")
    private String identifierName;

    public IdentifierType getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(IdentifierType identifierType) {
        this.identifierType = identifierType;
    }

    public String getIdentifierName() {
        return identifierName;
    }

    public void setIdentifierName(String identifierName) {
        this.identifierName = identifierName;
    }

    @Override
    public String toString() {
        return this.identifierName + " (" + this.identifierType + ")";
    }

    /**
     * Two identifiers are equal when their types match and their names match ignoring case. Both
     * fields must be non-null here, or this throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Identifier)) {
            return false;
        }

        Identifier i = (Identifier) o;
        return this.identifierType.equals(i.getIdentifierType()) && this.identifierName.equalsIgnoreCase(i.getIdentifierName());
    }

    /**
     * Returns the lowercased name. For BUILTIN identifiers, the original name is also looked up
     * as a principal constant and then a scope constant, and the constant's toString() is used on
     * a match. A null name throws NullPointerException.
     */
    public String getPrintableName() {
        String printableIdentifierName = this.identifierName.toLowerCase();

        if (this.identifierType == IdentifierType.BUILTIN) {
            try {
                // valueOf only matches an exact constant name. If nothing matches, the exception
                // is swallowed and the lowercased name is kept.
                BuiltInPrincipalIdentifiers builtInIdentifier = BuiltInPrincipalIdentifiers.valueOf(this.identifierName);
                printableIdentifierName = builtInIdentifier.toString().toLowerCase();
            } catch (Exception e) {
                // Not built-in principal;
            }

            // This lookup also takes the raw name, not the result of the principal lookup above.
            try {
                BuiltInScopeIdentifiers builtInIdentifier = BuiltInScopeIdentifiers.valueOf(this.identifierName);
                printableIdentifierName = builtInIdentifier.toString().toLowerCase();
            } catch (Exception e) {
                // Not built-in scope;
            }
        }

        return printableIdentifierName;
    }

    /**
     * Lowercases the name so identifiers that equal() treats as the same also get the same hash
     * code, e.g. "User@x" and "user@x" with the same type.
     */
    @Override
    public int hashCode() {
        return identifierName.toLowerCase().hashCode() * identifierType.hashCode();
    }

    /**
     * Orders by identifier type first, then by printable name. Enum compareTo returns the ordinal
     * difference, so types one apart give ±1000 before the name comparison is added. TreeSets of
     * identifiers use this to drop duplicates.
     */
    @Override
    public int compareTo(@NotNull Identifier o) {

        return identifierType.compareTo(o.identifierType) * 1000 + getPrintableName().compareTo(o.getPrintableName());
    }
}
