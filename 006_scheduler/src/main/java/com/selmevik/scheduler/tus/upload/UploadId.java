package com.selmevik.scheduler.tus.upload;

/**
 * The ID of an upload, made from its serialized form (the last segment of its upload URI).
 */
public class UploadId extends me.desair.tus.server.upload.UploadId {

    public UploadId(String id) {
        super(id);
    }
}
