/*
 * Adds no members, so a review set carries only what EDiscoveryObject defines.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;

public class EDiscoveryReviewSet extends EDiscoveryObject {

}
