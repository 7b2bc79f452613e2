package com.selmevik.automate.utils.utils.ecc.responses.cases;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The ECC cases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cases {
}
