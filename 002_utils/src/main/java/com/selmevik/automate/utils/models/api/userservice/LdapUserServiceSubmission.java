package com.selmevik.automate.utils.models.api.userservice;

import java.io.Serializable;

/**
 * Schema of an LDAP user service as submitted (documentation only).
 */
public class LdapUserServiceSubmission implements Serializable {
}
