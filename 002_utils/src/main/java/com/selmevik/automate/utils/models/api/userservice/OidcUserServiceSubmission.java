package com.selmevik.automate.utils.models.api.userservice;

import java.io.Serializable;

/**
 * Schema of an OIDC user service as submitted (documentation only).
 */
public class OidcUserServiceSubmission implements Serializable {
}
