package com.selmevik.automate.utils.models.api.userservice;

import java.io.Serializable;

/**
 * Schema of a UMS user service as submitted (documentation only).
 */
public class UmsUserServiceSubmission implements Serializable {
}
