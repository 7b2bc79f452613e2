package com.selmevik.scheduler.tus;

/**
 * A handler of one tus request method, as the tus-java-server protocol features run them.
 */
public interface RequestHandler extends me.desair.tus.server.RequestHandler {
}
