package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Arguments of a general ECC collection launch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionArguments {


}
