package com.selmevik.automate.utils.models.api.nuixlicensesource;

import java.io.Serializable;

/**
 * Schema of a Nuix licence source as submitted (documentation only: the endpoints read a NuixLicenseSourceModel).
 */
public class NuixLicenseSourceSubmission implements Serializable {
}
