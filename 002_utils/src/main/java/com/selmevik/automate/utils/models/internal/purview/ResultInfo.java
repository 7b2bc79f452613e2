package com.selmevik.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.io.Serializable;

/**
 * Result of a long-running Microsoft Graph operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultInfo implements Serializable {
}
