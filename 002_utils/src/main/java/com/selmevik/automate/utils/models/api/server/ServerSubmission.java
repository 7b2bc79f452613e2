package com.selmevik.automate.utils.models.api.server;

import java.io.Serializable;

/**
 * Schema of an engine server as submitted (documentation only).
 */
public class ServerSubmission implements Serializable {
}
