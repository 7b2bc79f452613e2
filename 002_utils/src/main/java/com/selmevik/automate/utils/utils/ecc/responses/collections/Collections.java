package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The collections of an ECC case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Collections {
}
