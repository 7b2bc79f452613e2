/*
 * Keeps the scheduler's tus uploads in an in-memory map keyed by upload ID string, and stores each
 * upload's bytes in a file under the dataset location that the creating request names. The servlet
 * request must be set on the calling thread with setCurrentRequest before create runs, because
 * create reads the Upload-Location header, the dataset ID in the request URI and the
 * forwarded-origin headers from it. append writes the incoming stream at the upload's offset into
 * that file and feeds the same bytes to one MessageDigest per requested algorithm. It reports
 * progress through update, which a subclass such as the proxy storage overrides to send progress
 * elsewhere. Lookup, copying, truncation, expiry cleanup and termination all locate the bytes
 * through getDataPath.
 */
package com.selmevik.scheduler.tus.upload.scheduler;

import com.selmevik.automate.utils.models.internal.dataset.UploadInfoState;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.tus.upload.UploadInfo;
import com.selmevik.scheduler.tus.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import me.desair.tus.server.exception.UploadNotFoundException;
import me.desair.tus.server.upload.UploadId;
import me.desair.tus.server.upload.UploadIdFactory;
import me.desair.tus.server.upload.UploadLockingService;
import me.desair.tus.server.upload.UploadStorageService;
import me.desair.tus.server.upload.concatenation.UploadConcatenationService;
import me.desair.tus.server.upload.concatenation.VirtualConcatenationService;

/**
 * Upload storage of the scheduler. The upload infos are kept in memory; the bytes of an upload go
 * to InProgress/&lt;upload id&gt; under the dataset folder that the creating request names in its
 * Upload-Location header. The running digests of the configured hash algorithms are updated as
 * the bytes arrive.
 */
public class SchedulerStorageService implements UploadStorageService {

    /**
     * Captures the single segment between /dataset/ and /upload, so "/api/dataset/ab12/upload"
     * gives "ab12". find() is used rather than matches(), so the URI may have a prefix or a suffix
     * around that part.
     */
    private static final Pattern DATASET_ID_PATTERN = Pattern.compile("/dataset/([^/]+)/upload");

    /**
     * Shared with subclasses, which reach the configuration and other resources through it.
     */
    protected final SchedulerApplication schedulerApplication;
    /**
     * Upload infos by the string form of their ID. The map is concurrent because request threads
     * and the expiry cleanup read and change it without a lock.
     */
    private final Map<String, UploadInfo> uploadInfos = new ConcurrentHashMap<>();
    /**
     * Per-thread slot, because the tus create call receives no request. A value left set stays
     * visible to later work on the same thread, which is why a null argument removes the entry.
     */
    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();
    /**
     * Must be set through setIdFactory before getUploadInfo(String, String), getUploadURI or
     * create are used; they dereference it directly.
     */
    private UploadIdFactory idFactory;
    /**
     * 0 when the library passes null.
     */
    private long maxUploadSize;
    /**
     * Null means update never renews an upload's expiration.
     */
    private Long uploadExpirationPeriod;
    private UploadConcatenationService uploadConcatenationService = new VirtualConcatenationService(this);

    public SchedulerStorageService(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * The request being processed on this thread, whose headers a new upload is created from.
     */
    public void setCurrentRequest(HttpServletRequest request) {
        if (request == null)
            currentRequest.remove();
        else
            currentRequest.set(request);
    }

    public Collection<UploadInfo> getUploadInfos() {
        return uploadInfos.values();
    }

    /**
     * Matches on the location identifier, which create fills with the dataset ID taken from the
     * URI. A null datasetId throws; an upload whose identifier differs is skipped.
     */
    public List<UploadInfo> getDatasetUploadInfos(String datasetId) {
        return uploadInfos.values().stream().filter(uploadInfo -> datasetId.equals(uploadInfo.getLocationIdentifier())).collect(Collectors.toList());
    }

    /**
     * The hex digests of the upload's bytes, by algorithm; null when none were computed.
     */
    public Map<String, String> getUploadIdDigests(String id) {
        // Only uploads kept in this instance's map are seen, so an unknown or terminated ID yields
        // null.
        UploadInfo uploadInfo = uploadInfos.get(id);
        return uploadInfo == null ? null : toHex(uploadInfo.getDigests());
    }

    /**
     * Each digest is cloned before digest() is called, because digest() resets the MessageDigest;
     * hashing the original would discard the running state that later appends continue from. The
     * LinkedHashMap keeps the algorithms in the order they were requested.
     */
    protected static Map<String, String> toHex(Map<String, MessageDigest> digests) {
        if (digests == null)
            return null;
        Map<String, String> hashes = new LinkedHashMap<>();
        for (Map.Entry<String, MessageDigest> digest : digests.entrySet()) {
            try {
                hashes.put(digest.getKey(), HexFormat.of().formatHex(((MessageDigest) digest.getValue().clone()).digest()));
            } catch (CloneNotSupportedException e) {
                // A digest implementation that cannot be cloned turns into an unchecked failure of
                // the whole lookup.
                throw new IllegalStateException(e);
            }
        }
        return hashes;
    }

    /**
     * For example, location "/repo/c/m/d" and ID "x" give /repo/c/m/d/InProgress/x.
     */
    public Path getDataPath(UploadInfo uploadInfo) {
        return Paths.get(uploadInfo.getLocation(), "InProgress", uploadInfo.getId().toString());
    }

    @Override
    public UploadInfo getUploadInfo(String uploadUrl, String ownerKey) {
        UploadInfo uploadInfo = getUploadInfo(idFactory.readUploadId(uploadUrl));
        // A different owner key, or a null key from the caller, hides the upload exactly as if it
        // did not exist.
        return uploadInfo != null && ownerKey != null && ownerKey.equals(uploadInfo.getOwnerKey()) ? uploadInfo : null;
    }

    @Override
    public UploadInfo getUploadInfo(UploadId id) {
        return id == null ? null : uploadInfos.get(id.toString());
    }

    @Override
    public String getUploadURI() {
        return idFactory.getUploadURI();
    }

    @Override
    public UploadInfo create(me.desair.tus.server.upload.UploadInfo info, String ownerKey) throws IOException {
        // With no request set on this thread, this fails before any upload is created.
        HttpServletRequest request = currentRequest.get();
        String location = Utils.getHeader(request, "Upload-Location");
        Matcher datasetIdMatcher = DATASET_ID_PATTERN.matcher(request.getRequestURI());
        // getHeader returns an empty string for an absent header, so both a missing
        // Upload-Location header and a URI without /dataset/<id>/upload reject the creation.
        if (location.isEmpty() || !datasetIdMatcher.find())
            throw new IOException("Upload-Location and dataset required to create an upload: " + request.getRequestURI());

        UploadInfo uploadInfo = new UploadInfo(request);
        uploadInfo.setId(idFactory.createId());
        uploadInfo.setOwnerKey(ownerKey);
        uploadInfo.setLength(info.getLength());
        uploadInfo.setEncodedMetadata(info.getEncodedMetadata());
        uploadInfo.setUploadType(info.getUploadType());
        uploadInfo.setConcatenationPartIds(info.getConcatenationPartIds());
        uploadInfo.setUploadConcatHeaderValue(info.getUploadConcatHeaderValue());
        uploadInfo.setLocation(location);
        uploadInfo.setLocationIdentifier(datasetIdMatcher.group(1));
        uploadInfo.setHashAlgorithms(Utils.getHeader(request, "Hash-Algorithm"));
        // The trailing slash is stripped first, so "/dataset/d1/upload/" and "/dataset/d1/upload"
        // both give "/dataset/d1/upload/<id>".
        uploadInfo.setUploadUri(request.getRequestURI().replaceAll("/$", "") + "/" + uploadInfo.getId());
        // A proxy forwards where the upload really came from; other callers have these headers removed.
        String forwardedClientIp = Utils.getHeader(request, "X-Forwarded-Client-IP");
        // Each of these four fields falls back to what this server itself sees when the forwarded
        // header is empty.
        uploadInfo.setClientIpAddresses(forwardedClientIp.isEmpty() ? uploadInfo.getCreatorIpAddresses() : forwardedClientIp);
        String forwardedServerIp = Utils.getHeader(request, "X-Forwarded-Server-IP");
        uploadInfo.setServerIpAddress(forwardedServerIp.isEmpty() ? request.getLocalAddr() : forwardedServerIp);
        String forwardedServerName = Utils.getHeader(request, "X-Forwarded-Server-Name");
        uploadInfo.setServerName(forwardedServerName.isEmpty() ? request.getServerName() : forwardedServerName);
        String forwardedServerRole = Utils.getHeader(request, "X-Forwarded-Server-Role");
        // The role name comes from this scheduler's own configuration when no role is forwarded.
        uploadInfo.setServerRole(forwardedServerRole.isEmpty() ? schedulerApplication.getConfiguration().getRole().name() : forwardedServerRole);

        Path dataPath = getDataPath(uploadInfo);
        // The InProgress folder is created if needed, and any leftover file at the same path is
        // replaced by an empty one, so the first append at offset 0 starts from no bytes.
        Files.createDirectories(dataPath.getParent());
        Files.deleteIfExists(dataPath);
        Files.createFile(dataPath);
        // The upload is registered only after its file exists, so a failing file step leaves no
        // kept upload.
        uploadInfos.put(uploadInfo.getId().toString(), uploadInfo);
        return uploadInfo;
    }

    /**
     * Writes the bytes at the upload's offset, at most up to its length, and marks the upload
     * ACTIVE while doing so.
     */
    @Override
    public UploadInfo append(me.desair.tus.server.upload.UploadInfo info, InputStream inputStream) throws IOException {
        UploadInfo uploadInfo = (UploadInfo) info;
        long offset = uploadInfo.getOffset();
        Map<String, MessageDigest> digests = uploadInfo.getDigests();
        // Digests are started only at offset 0. A resumed upload without kept digests stays
        // unhashed, since its earlier bytes were never seen. For example, Hash-Algorithm "SHA-256,
        // MD5" gives two digests keyed "SHA-256" and "MD5" after trimming.
        if (digests == null && offset == 0 && uploadInfo.getHashAlgorithms() != null && !uploadInfo.getHashAlgorithms().isBlank()) {
            digests = new LinkedHashMap<>();
            for (String algorithm : uploadInfo.getHashAlgorithms().split(",")) {
                try {
                    digests.put(algorithm.trim(), MessageDigest.getInstance(algorithm.trim()));
                } catch (NoSuchAlgorithmException e) {
                    // An unknown name fails the append before the state changes or any byte is
                    // written.
                    throw new IOException("Unknown hash algorithm: " + algorithm, e);
                }
            }
            uploadInfo.setDigests(digests);
        }
        // ACTIVE is published through update before any writing, so readers of the kept info see
        // the upload as under way.
        uploadInfo.setState(UploadInfoState.ACTIVE);
        update(uploadInfo);
        // WRITE without CREATE requires the file made by create; if it is gone, the open throws
        // and the finally block still resets the state.
        try (FileChannel channel = FileChannel.open(getDataPath(uploadInfo), StandardOpenOption.WRITE)) {
            channel.position(offset);
            // A null length, meaning a deferred length, leaves the read unbounded. For example,
            // length 100 and offset 40 allow at most 60 bytes, and anything beyond that stays
            // unread in the stream.
            long remaining = uploadInfo.getLength() == null ? Long.MAX_VALUE : uploadInfo.getLength() - offset;
            Integer bufferSize = schedulerApplication.getConfiguration().getUploadBufferMaxSize();
            // The configured buffer size is used, or 8192 bytes when none is configured.
            byte[] buffer = new byte[bufferSize == null ? 8192 : bufferSize];
            int read;
            // The int cast holds because the minimum never exceeds buffer.length. The requested
            // count is always positive, so the loop ends at end of stream (-1) or when remaining
            // reaches 0.
            while (remaining > 0 && (read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                channel.write(ByteBuffer.wrap(buffer, 0, read));
                if (digests != null)
                    for (MessageDigest digest : digests.values())
                        digest.update(buffer, 0, read);
                offset += read;
                remaining -= read;
            }
        } finally {
            // Runs on failure too. The offset then counts only chunks that were fully written and
            // hashed, so a resumed request continues right after them, and the state is cleared.
            uploadInfo.setOffset(offset);
            uploadInfo.setState(null);
            update(uploadInfo);
        }
        return uploadInfo;
    }

    @Override
    public void setMaxUploadSize(Long maxUploadSize) {
        // A null limit is stored as 0.
        this.maxUploadSize = maxUploadSize == null ? 0 : maxUploadSize;
    }

    @Override
    public long getMaxUploadSize() {
        return maxUploadSize;
    }

    /**
     * Stores the progress of the given upload info; a copy (from a proxy) updates the kept one.
     */
    @Override
    public void update(me.desair.tus.server.upload.UploadInfo info) {
        // Only a different object carries changes. When info is the kept object itself, nothing is
        // copied and the expiration is not renewed, and unknown IDs are ignored.
        UploadInfo uploadInfo = uploadInfos.get(info.getId().toString());
        if (uploadInfo == null || uploadInfo == info)
            return;
        uploadInfo.setOffset(info.getOffset());
        uploadInfo.setLength(info.getLength());
        // The cast assumes the scheduler's own UploadInfo type.
        uploadInfo.setState(((UploadInfo) info).getState());
        if (uploadExpirationPeriod != null)
            uploadInfo.updateExpiration(uploadExpirationPeriod);
    }

    @Override
    public InputStream getUploadedBytes(String uploadUri, String ownerKey) throws IOException, UploadNotFoundException {
        // Goes through the owner-checked lookup, so a wrong owner key surfaces as
        // UploadNotFoundException.
        UploadInfo uploadInfo = getUploadInfo(uploadUri, ownerKey);
        if (uploadInfo == null)
            throw new UploadNotFoundException("Upload not found: " + uploadUri);
        return Files.newInputStream(getDataPath(uploadInfo));
    }

    @Override
    public InputStream getUploadedBytes(UploadId id) throws IOException, UploadNotFoundException {
        // The lookup by ID has no owner check.
        UploadInfo uploadInfo = getUploadInfo(id);
        if (uploadInfo == null)
            throw new UploadNotFoundException("Upload not found: " + id);
        return Files.newInputStream(getDataPath(uploadInfo));
    }

    @Override
    public void copyUploadTo(me.desair.tus.server.upload.UploadInfo info, OutputStream outputStream) throws IOException {
        // Copies the whole file as it is on disk, regardless of the recorded offset.
        Files.copy(getDataPath((UploadInfo) info), outputStream);
    }

    @Override
    public void cleanupExpiredUploads(UploadLockingService uploadLockingService) throws IOException {
        // Iterates over a copy because terminateUpload removes entries from the map. Uploads that
        // the locking service reports as locked are left alone even when expired.
        for (UploadInfo uploadInfo : new ArrayList<>(uploadInfos.values())) {
            if (uploadInfo.isExpired() && !uploadLockingService.isLocked(uploadInfo.getId()))
                terminateUpload(uploadInfo);
        }
    }

    @Override
    public void removeLastNumberOfBytes(me.desair.tus.server.upload.UploadInfo info, long numberOfBytes) throws IOException {
        // Zero or negative counts change nothing.
        if (numberOfBytes <= 0)
            return;
        try (FileChannel channel = FileChannel.open(getDataPath((UploadInfo) info), StandardOpenOption.WRITE)) {
            // Both the file size and the offset are clamped at 0. For example, a size of 10 with
            // 15 bytes removed gives an empty file and offset 0.
            channel.truncate(Math.max(0, channel.size() - numberOfBytes));
        }
        info.setOffset(Math.max(0, info.getOffset() - numberOfBytes));
        update(info);
    }

    /**
     * Forgets the upload and deletes its InProgress data. A finished upload's file in Draft stays.
     */
    @Override
    public void terminateUpload(me.desair.tus.server.upload.UploadInfo info) throws IOException {
        // Removing first makes a repeated terminate a no-op; only a file belonging to a kept
        // upload is deleted.
        UploadInfo uploadInfo = uploadInfos.remove(info.getId().toString());
        if (uploadInfo != null)
            Files.deleteIfExists(getDataPath(uploadInfo));
    }

    @Override
    public Long getUploadExpirationPeriod() {
        return uploadExpirationPeriod;
    }

    @Override
    public void setUploadExpirationPeriod(Long uploadExpirationPeriod) {
        this.uploadExpirationPeriod = uploadExpirationPeriod;
    }

    @Override
    public void setUploadConcatenationService(UploadConcatenationService uploadConcatenationService) {
        this.uploadConcatenationService = uploadConcatenationService;
    }

    @Override
    public UploadConcatenationService getUploadConcatenationService() {
        return uploadConcatenationService;
    }

    @Override
    public void setIdFactory(UploadIdFactory idFactory) {
        this.idFactory = idFactory;
    }
}
