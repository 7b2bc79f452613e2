/*
 * Map from setting names to arbitrary values that serializes as one object.
 */
package com.selmevik.automate.utils.api.configuration;

import java.io.Serializable;
import java.util.HashMap;

public class Setting extends HashMap<String,Object> implements Serializable {

}
