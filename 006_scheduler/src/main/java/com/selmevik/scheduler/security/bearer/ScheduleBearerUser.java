package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

/**
 * Built-in system principal named after the SYSTEM_SCHEDULE identifier; invalidate does nothing
 * and refresh always succeeds, so session checks never drop it.
 */
public class ScheduleBearerUser extends SystemBearerUser {

    @Override
    public void invalidate() {

    }

    @Override
    public boolean refresh() {
        return true;
    }

    public ScheduleBearerUser() {
        super(BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE.toString());
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        // A new set is built per call with both the SYSTEM_USER and SYSTEM_SCHEDULE built-in
        // identifiers, so changes a caller makes to it do not carry into later calls.
        Set<Identifier> identifiers = new HashSet<>();
        identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_USER));
        identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_SCHEDULE));

        return identifiers;
    }
}
