package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Arguments of a target based ECC collection launch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionByTarget {


}
