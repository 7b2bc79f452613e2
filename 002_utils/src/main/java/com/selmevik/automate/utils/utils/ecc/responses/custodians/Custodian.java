package com.selmevik.automate.utils.utils.ecc.responses.custodians;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An ECC custodian.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Custodian {


}
