package com.selmevik.automate.utils.models.api.userservice;

import java.io.Serializable;

/**
 * Schema of a Microsoft 365 user service as submitted (documentation only).
 */
public class MicrosoftUserServiceSubmission implements Serializable {
}
