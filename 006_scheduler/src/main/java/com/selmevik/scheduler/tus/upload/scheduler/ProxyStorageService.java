package com.selmevik.scheduler.tus.upload.scheduler;

import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.tus.upload.UploadInfo;
import com.selmevik.scheduler.workers.Proxy.ProxyWorker;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.desair.tus.server.upload.UploadId;

/**
 * Upload storage of the PROXY role. The upstream scheduler creates and keeps the uploads: their
 * infos are read from it and every change is sent back to it, while the bytes the proxy receives
 * are written straight into the upload's InProgress file on this machine. The digests of those
 * bytes stay here until the upload is finalized.
 */
public class ProxyStorageService extends SchedulerStorageService {

    private final Map<String, Map<String, MessageDigest>> uploadIdDigests = new ConcurrentHashMap<>();

    public ProxyStorageService(SchedulerApplication schedulerApplication) {
        super(schedulerApplication);
    }

    private ProxyWorker getProxyWorker() {
        return schedulerApplication.getProxyResource().getProxyWorker();
    }

    @Override
    public UploadInfo getUploadInfo(UploadId id) {
        if (id == null)
            return null;
        UploadInfo uploadInfo = getProxyWorker().getUploadInfo(new com.selmevik.scheduler.tus.upload.UploadId(id.toString()));
        if (uploadInfo != null)
            uploadInfo.setDigests(uploadIdDigests.get(id.toString()));
        return uploadInfo;
    }

    @Override
    public UploadInfo append(me.desair.tus.server.upload.UploadInfo info, InputStream inputStream) throws IOException {
        UploadInfo uploadInfo;
        try {
            uploadInfo = super.append(info, inputStream);
        } catch (IOException | RuntimeException e) {
            UploadInfo interruptedInfo = (UploadInfo) info;
            if (interruptedInfo.getDigests() != null)
                uploadIdDigests.put(interruptedInfo.getId().toString(), interruptedInfo.getDigests());
            throw e;
        }
        if (uploadInfo.getDigests() != null)
            uploadIdDigests.put(uploadInfo.getId().toString(), uploadInfo.getDigests());
        return uploadInfo;
    }

    @Override
    public void update(me.desair.tus.server.upload.UploadInfo info) {
        getProxyWorker().updateUploadInfo((UploadInfo) info);
    }

    @Override
    public Map<String, String> getUploadIdDigests(String id) {
        return toHex(uploadIdDigests.get(id));
    }

    public void clearUploadIdDigests(String id) {
        uploadIdDigests.remove(id);
    }
}
