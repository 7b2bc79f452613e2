/*
 * Extends the tus-java-server service with this process's own upload locking and a scheduler
 * storage service, and adds the step that turns a finished upload into a dataset file. Requests
 * enter through process, which exposes the current servlet request to the storage service for the
 * length of the library call. withUploadStorageDao must run before process, deleteUpload or
 * finalizeUpload, since each calls the storage service directly. Locks are kept in an in-memory
 * set, and deleteUpload and finalizeUpload refuse an upload while a request holds its lock.
 */
package com.selmevik.scheduler.tus;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.tus.exception.TusException;
import com.selmevik.scheduler.tus.upload.UploadInfo;
import com.selmevik.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.selmevik.scheduler.utils.DatasetUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.desair.tus.server.exception.UploadAlreadyLockedException;
import me.desair.tus.server.upload.UploadId;
import me.desair.tus.server.upload.UploadIdFactory;
import me.desair.tus.server.upload.UploadLock;
import me.desair.tus.server.upload.UploadLockingService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The tus server of the dataset uploads: tus-java-server handles the protocol (POST creates, PATCH
 * appends at an offset, HEAD tells the offset, DELETE ends), the storage service given here keeps
 * the uploads, and {@link #finalizeUpload} moves a complete upload into the dataset's Draft folder
 * and records its file info.
 */
public class TusFileUploadService extends me.desair.tus.server.TusFileUploadService {

    /**
     * Gives access to the dataset, DAO, audit log and webhook services that finalizeUpload
     * updates.
     */
    private final SchedulerApplication schedulerApplication;
    /**
     * Message bundle used to format the audit log text.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * One lock set per service instance; the constructor registers this same object with the
     * library, and isLocked queries it.
     */
    private final UploadLocks uploadLocks = new UploadLocks();
    /**
     * Kept with its scheduler type for the request, data path, upload lookup and digest methods
     * called here.
     */
    private SchedulerStorageService uploadStorageDao;

    public TusFileUploadService(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        // Registering the locks in the constructor makes the library lock each request through
        // this instance instead of its own locking service.
        withUploadLockingService(uploadLocks);
    }

    public TusFileUploadService withUploadStorageDao(SchedulerStorageService uploadStorageDao) {
        this.uploadStorageDao = uploadStorageDao;
        // Also hands it to the library, so the protocol handlers and this class work on one
        // storage instance.
        withUploadStorageService(uploadStorageDao);
        return this;
    }

    @Override
    public TusFileUploadService withUploadURI(String uploadURI) {
        // These overrides only narrow the return type, so chained configuration keeps returning
        // this subclass.
        super.withUploadURI(uploadURI);
        return this;
    }

    @Override
    public TusFileUploadService withThreadLocalCache(boolean withThreadLocalCache) {
        super.withThreadLocalCache(withThreadLocalCache);
        return this;
    }

    @Override
    public TusFileUploadService withUploadExpirationPeriod(Long expirationPeriod) {
        super.withUploadExpirationPeriod(expirationPeriod);
        return this;
    }

    /**
     * Handles one tus request and commits the response, so the status written here is the one sent.
     */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws IOException {
        // The storage service reads the request from here during the library call, so it has to be
        // set before super.process.
        uploadStorageDao.setCurrentRequest(request);
        try {
            super.process(request, response, ownerKey);
            // flushBuffer commits the response, so nothing after this point can change the status
            // or headers the library wrote.
            response.flushBuffer();
        } finally {
            // Cleared in finally, so a failed request does not leave its request behind for a
            // later call.
            uploadStorageDao.setCurrentRequest(null);
        }
    }

    public boolean isLocked(UploadInfo uploadInfo) {
        // Reflects only locks taken through this instance's UploadLocks, keyed by the upload ID's
        // string form.
        return uploadLocks.isLocked(uploadInfo.getId());
    }

    public void deleteUpload(UploadInfo uploadInfo) throws IOException, TusException {
        // An upload that a request is still writing is refused with 423 instead of being removed
        // under it.
        if (isLocked(uploadInfo))
            throw new TusException(423, "Upload " + uploadInfo.getId() + " is in use");
        uploadStorageDao.terminateUpload(uploadInfo);
    }

    /**
     * Moves the complete upload to its path in the dataset's Draft folder (replacing a file there)
     * and records its file info, with the given hashes or else those computed while receiving it.
     */
    public void finalizeUpload(String datasetId, String uploadUri, String ownerKey, Map<String, String> hashes) throws IOException, TusException {
        // Looked up by URI and owner key; a null result and an upload that belongs to another
        // dataset both answer 404.
        UploadInfo uploadInfo = uploadStorageDao.getUploadInfo(uploadUri, ownerKey);
        if (uploadInfo == null || !datasetId.equals(uploadInfo.getLocationIdentifier()))
            throw new TusException(HttpServletResponse.SC_NOT_FOUND, "Upload not found: " + uploadUri);
        // Both an offset short of the length and a request still holding the lock count as
        // incomplete and answer 409.
        if (uploadInfo.isUploadInProgress() || isLocked(uploadInfo))
            throw new TusException(HttpServletResponse.SC_CONFLICT, "Upload is not complete: " + uploadUri);

        Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
        DatasetUtils datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
        String relativePath = uploadInfo.getRelativePath();
        Path draftFilePath = FileUtils.safeResolveParent(datasetUtils.getDatasetDraftPath(dataset), relativePath);
        // Checked before the move, since afterwards the file always exists; it chooses between the
        // overwrite and the upload event type.
        boolean overwrote = Files.exists(draftFilePath);
        // Creates any missing folders of a nested path, for example a/b for a/b/c.txt.
        Files.createDirectories(draftFilePath.getParent());
        // REPLACE_EXISTING lets a new upload of the same path take the place of the earlier file.
        Files.move(uploadStorageDao.getDataPath(uploadInfo), draftFilePath, StandardCopyOption.REPLACE_EXISTING);

        // This one UTC millisecond value stamps the added date, the upload duration, the dataset's
        // modified date and the audit event.
        long now = DateTime.now(DateTimeZone.UTC).getMillis();
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(draftFilePath.getFileName().toString());
        fileInfo.setDatasetId(datasetId);
        fileInfo.setRelativePath(relativePath, true);
        // Called only after name, dataset ID and path are set; the lookup below uses the resulting
        // ID to find an earlier record.
        fileInfo.computeId();
        fileInfo.setSize(Files.size(draftFilePath));
        fileInfo.incrementFileCount();
        // Hashes passed by the caller win; with null, the digests the storage service holds for
        // this upload ID are used.
        fileInfo.setHashes(hashes != null ? hashes : uploadStorageDao.getUploadIdDigests(uploadInfo.getId().toString()));
        fileInfo.setAddedBy(ownerKey);
        fileInfo.setAddedDate(now);
        // Duration is now minus the creation time, for example created at 1,000 and finished at
        // 61,000 gives 60,000 ms.
        fileInfo.setUploadDuration(now - uploadInfo.getCreationTimestamp());
        FileInfo existingFileInfo = schedulerApplication.getClientMatterDao().getFileInfo(fileInfo.getId());
        // An existing record keeps its metadata and is updated; a new one is inserted, and a file
        // inside a folder also gets its top-level entry created or updated.
        if (existingFileInfo != null) {
            fileInfo.setMetadata(existingFileInfo.getMetadata());
            schedulerApplication.getClientMatterDao().updateFileInfo(fileInfo);
        } else {
            schedulerApplication.getClientMatterDao().insertFileInfos(Collections.singletonList(fileInfo));
            if (!fileInfo.isRoot())
                datasetUtils.createOrUpdateRootFileInfo(fileInfo);
        }

        dataset.setLastModifiedDate(now);
        // The dataset is saved with its new modified date before its usable space is recomputed,
        // and the data repository's usable space is then refreshed.
        schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
        dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
        schedulerApplication.getDataRepositoryResource().updateUsableSpace(schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId()));

        // Cached responses for the matter's dataset list and for this dataset's files, metadata
        // and upload lists are reset, the file and upload lists both under this dataset's key and
        // under the empty key.
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, datasetId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");

        // The audit entry records the relative path and client addresses, and the webhook receives
        // the same event type with the new file info.
        EventType.Type eventType = overwrote ? EventType.Type.DATA_SET_FILE_OVERWROTE : EventType.Type.DATA_SET_FILE_UPLOADED;
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), datasetId, now, ownerKey, eventType,
                iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", relativePath), uploadInfo.getClientIpAddresses()));
        schedulerApplication.getWebhookWorker().triggerEvent(eventType, fileInfo, ownerKey);
    }

    /**
     * Locks of the uploads being written by this process.
     */
    private static class UploadLocks implements UploadLockingService {
        /**
         * A concurrent set lets request threads add and remove IDs at once, and add returning
         * false doubles as the test for an existing lock.
         */
        private final Set<String> lockedIds = ConcurrentHashMap.newKeySet();
        /**
         * Set by the library through setIdFactory; lockUploadByUri uses it to read the upload ID
         * out of a URI.
         */
        private UploadIdFactory idFactory;

        @Override
        public UploadLock lockUploadByUri(String requestURI) throws UploadAlreadyLockedException {
            UploadId id = idFactory.readUploadId(requestURI);
            // A URI that carries no upload ID, such as the creation POST to the base URI, gets no
            // lock.
            if (id == null)
                return null;
            String lockedId = id.toString();
            // A second request for the same upload fails here at once instead of waiting for the
            // first to finish.
            if (!lockedIds.add(lockedId))
                throw new UploadAlreadyLockedException("Upload " + lockedId + " is locked by another request");
            return new UploadLock() {
                @Override
                public String getUploadUri() {
                    return requestURI;
                }

                @Override
                public void release() {
                    // Removing an ID that is already gone does nothing, so calling close after
                    // release has no further effect.
                    lockedIds.remove(lockedId);
                }

                @Override
                public void close() {
                    release();
                }
            };
        }

        @Override
        public void cleanupStaleLocks() {
        }

        @Override
        public boolean isLocked(UploadId id) {
            return id != null && lockedIds.contains(id.toString());
        }

        @Override
        public void setIdFactory(UploadIdFactory idFactory) {
            this.idFactory = idFactory;
        }
    }
}
