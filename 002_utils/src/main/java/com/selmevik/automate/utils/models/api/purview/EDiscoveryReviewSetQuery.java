package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;

/**
 * A saved query of a review set.
 */
public class EDiscoveryReviewSetQuery extends EDiscoveryObject {
}
