package com.selmevik.automate.utils.models.api.resourcepool;

import java.io.Serializable;

/**
 * Schema of a resource pool as submitted (documentation only: the endpoints read a ResourcePoolModel).
 */
public class ResourcePoolSubmission implements Serializable {
}
