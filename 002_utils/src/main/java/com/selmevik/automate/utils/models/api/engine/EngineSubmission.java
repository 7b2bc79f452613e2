package com.selmevik.automate.utils.models.api.engine;

import java.io.Serializable;

/**
 * Schema of an engine as submitted (documentation only: the endpoints read an EngineModel).
 */
public class EngineSubmission implements Serializable {
}
