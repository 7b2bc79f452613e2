/*
 * Resolves the repository, client, matter and dataset folders, creates and deletes dataset
 * folders, and scans a dataset's top-level entries into file infos. Root file infos kept through
 * the application's client-matter DAO record the size and file count of every top-level entry, and
 * dataset size and file count are sums over them. Usable space for a dataset or a repository
 * subtracts those sizes plus the bytes still reserved by uploads in progress, taken from the
 * dataset resource's storage service. Only one instance is held at a time, and it is replaced when
 * a different application object is passed in.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetPathFormat;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.selmevik.automate.utils.models.internal.dataset.UsableSpace;
import com.selmevik.automate.utils.utils.general.FileTraversalException;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.DatasetResource;
import com.selmevik.scheduler.tus.upload.UploadInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Folders, sizes and file infos of datasets. A managed dataset lives in
 * &lt;repository&gt;/&lt;client&gt;/&lt;matter&gt;/&lt;dataset&gt;, each folder named by the ID (whole or
 * its first 8 characters, per the dataset's path format), and holds Draft, InProgress and, once
 * finalized, Final. An in-place dataset is the folder its path names.
 */
public class DatasetUtils {

    /**
     * The current shared instance; guarded by the synchronized factory method.
     */
    private static DatasetUtils instance;

    private final SchedulerApplication schedulerApplication;

    private DatasetUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    public static synchronized DatasetUtils getDatasetUtils(SchedulerApplication schedulerApplication) {
        // Compares by reference, so passing another application object replaces the instance;
        // earlier holders keep the old one.
        if (instance == null || instance.schedulerApplication != schedulerApplication)
            instance = new DatasetUtils(schedulerApplication);
        return instance;
    }

    private static String getFolderName(String id, DatasetPathFormat pathFormat) {
        // With IDS_8CHAR, "0123456789ab" becomes "01234567" and IDs shorter than 8 characters stay
        // whole; every other format uses the full ID.
        return pathFormat == DatasetPathFormat.IDS_8CHAR ? id.substring(0, Math.min(8, id.length())) : id;
    }

    public Path getClientPath(DataRepository dataRepository, Client client, DatasetPathFormat pathFormat) {
        // A repository without a path has no client folder.
        if (dataRepository.getPath() == null)
            return null;
        return Paths.get(dataRepository.getPath(), getFolderName(client.getId(), pathFormat));
    }

    public Path getMatterPath(DataRepository dataRepository, Matter matter, DatasetPathFormat pathFormat) {
        if (dataRepository.getPath() == null)
            return null;
        // The client folder is named from the matter's client ID, so this path lies inside the one
        // getClientPath gives for the same client and format.
        return Paths.get(dataRepository.getPath(), getFolderName(matter.getClientId(), pathFormat), getFolderName(matter.getId(), pathFormat));
    }

    public Path getDatasetPath(Dataset dataset) {
        // An in-place dataset needs no repository or matter lookup.
        if (dataset.getType() == DatasetType.IN_PLACE)
            return Paths.get(dataset.getPath());
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        // For example, repository /data with client "c1", matter "m1" and dataset "d1" in full-ID
        // format gives /data/c1/m1/d1.
        return getMatterPath(dataRepository, matter, dataset.getPathFormat()).resolve(getFolderName(dataset.getId(), dataset.getPathFormat()));
    }

    public Path getDatasetDraftPath(Dataset dataset) throws FileTraversalException {
        return FileUtils.safeResolve(getDatasetPath(dataset), "Draft");
    }

    public Path getDatasetFinalPath(Dataset dataset) throws FileTraversalException {
        return FileUtils.safeResolve(getDatasetPath(dataset), "Final");
    }

    public Path getDatasetInProgressPath(Dataset dataset) throws FileTraversalException {
        return FileUtils.safeResolve(getDatasetPath(dataset), "InProgress");
    }

    public void createDataset(Dataset dataset) throws IOException {
        // Only Draft and InProgress are created here.
        Files.createDirectories(getDatasetDraftPath(dataset));
        Files.createDirectories(getDatasetInProgressPath(dataset));
    }

    public void deleteDatasetDirectory(Dataset dataset) throws IOException {
        // Deletes the whole tree recursively; for an in-place dataset, that is the folder its path
        // names.
        org.apache.commons.io.FileUtils.deleteDirectory(getDatasetPath(dataset).toFile());
    }

    /**
     * Throws when no file can be created in the folder.
     */
    public void verifyWritePermissions(Path path) throws IOException {
        // Creates and removes a temporary file; any IOException from either step is the failure
        // reported to the caller.
        Files.delete(Files.createTempFile(path, ".write", ".tmp"));
    }

    /**
     * One file info per entry at the top of the dataset (the folder of an in-place dataset, the
     * Draft folder of a managed one), by ID; a folder counts the size and number of its files.
     */
    public Map<String, FileInfo> scanDatasetRootFiles(BearerUser user, Dataset dataset) throws IOException {
        // For a managed dataset, only Draft is scanned, so bytes of unfinished uploads in
        // InProgress are left out.
        Path rootPath = dataset.getType() == DatasetType.IN_PLACE ? getDatasetPath(dataset) : getDatasetDraftPath(dataset);
        // All entries of one scan share the same added date.
        long now = DateTime.now(DateTimeZone.UTC).getMillis();
        Map<String, FileInfo> rootFileInfos = new HashMap<>();
        // Entries are collected into lists so that Files.size can throw IOException inside a plain
        // loop instead of a lambda.
        try (Stream<Path> rootEntries = Files.list(rootPath)) {
            for (Path rootEntry : rootEntries.collect(Collectors.toList())) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(rootEntry.getFileName().toString());
                fileInfo.setDatasetId(dataset.getId());
                fileInfo.setRelativePath(fileInfo.getName(), true);
                // The ID is computed once name, dataset and relative path are set, and it is the
                // map key, so entries with the same computed ID keep only the last.
                fileInfo.computeId();
                fileInfo.setDirectory(Files.isDirectory(rootEntry));
                // The walk includes the entry itself. A folder holding files of 10 and 30 bytes
                // adds 40 bytes and 2 files; a plain 5-byte file adds 5 bytes and 1 file.
                try (Stream<Path> files = Files.walk(rootEntry)) {
                    for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        fileInfo.setSize(fileInfo.getSize() + Files.size(file));
                        fileInfo.incrementFileCount();
                    }
                }
                fileInfo.setAddedBy(user.getName());
                fileInfo.setAddedDate(now);
                rootFileInfos.put(fileInfo.getId(), fileInfo);
            }
        }
        return rootFileInfos;
    }

    public void batchInsertFileInfos(Collection<FileInfo> fileInfos) {
        // Each info is wrapped in a batch model and inserted in one batch call.
        schedulerApplication.getClientMatterDao().insertBatchedFileInfo(fileInfos.stream().map(BatchFileInfoModel::new).collect(Collectors.toList()));
    }

    /**
     * Adds a file inside a folder to the file info of that top folder, creating it if needed.
     */
    public synchronized void createOrUpdateRootFileInfo(FileInfo fileInfo) {
        // The method is synchronized because it reads, then inserts or updates; otherwise two
        // files under a new root could both insert it within this instance.
        FileInfo rootFileInfo = schedulerApplication.getClientMatterDao().getFileInfo(fileInfo.getRootFileId());
        if (rootFileInfo == null) {
            rootFileInfo = new FileInfo();
            // The root name is the relative path up to its first '/', so "docs/a/b.txt" gives
            // "docs"; the path must contain a '/'.
            String rootName = fileInfo.getRelativePath().substring(0, fileInfo.getRelativePath().indexOf('/'));
            rootFileInfo.setName(rootName);
            rootFileInfo.setDatasetId(fileInfo.getDatasetId());
            rootFileInfo.setRelativePath(rootName, true);
            rootFileInfo.computeId();
            rootFileInfo.setDirectory(true);
            rootFileInfo.setAddedBy(fileInfo.getAddedBy());
            rootFileInfo.setAddedDate(fileInfo.getAddedDate());
            // A new root starts with this file's size and a count of one.
            rootFileInfo.setSize(fileInfo.getSize());
            rootFileInfo.incrementFileCount();
            batchInsertFileInfos(List.of(rootFileInfo));
        } else {
            // An existing root grows by the file's size and one file; the file's own row is not
            // written here.
            rootFileInfo.setSize(rootFileInfo.getSize() + fileInfo.getSize());
            rootFileInfo.incrementFileCount();
            schedulerApplication.getClientMatterDao().updateFileInfo(rootFileInfo);
        }
    }

    /**
     * Bytes in the dataset's files, as recorded by its root file infos.
     */
    public long getDatasetSize(String datasetId) {
        // Summing only root rows counts each file once, since a folder's row already totals what
        // lies inside it.
        return schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId).stream().mapToLong(FileInfo::getSize).sum();
    }

    public long getDatasetFilesCount(String datasetId) {
        return schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId).stream().mapToLong(FileInfo::getFileCount).sum();
    }

    /**
     * Bytes still to come for the dataset's unfinished uploads, which their creation reserved.
     */
    private long getReservedSpace(String datasetId) {
        DatasetResource datasetResource = schedulerApplication.getDatasetResource();
        // Without a dataset resource, nothing is reserved.
        if (datasetResource == null)
            return 0;
        long reserved = 0;
        for (UploadInfo uploadInfo : datasetResource.getStorageService().getDatasetUploadInfos(datasetId)) {
            // Only in-progress uploads with a known length reserve space. For example, length 100
            // and offset 30 reserve 70 bytes.
            if (uploadInfo.getLength() != null && uploadInfo.isUploadInProgress())
                reserved += uploadInfo.getLength() - uploadInfo.getOffset();
        }
        return reserved;
    }

    /**
     * Space left in the dataset when its repository limits the size of each dataset, else null.
     */
    public Long getDatasetUsableSpace(Dataset dataset) {
        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
        // The flag must be exactly Boolean.TRUE; null counts as disabled.
        if (dataRepository == null || dataRepository.getDatasetMaxSizeEnabled() != Boolean.TRUE || dataRepository.getDatasetMaxSize() == null)
            return null;
        // The result can be negative. For example, a maximum of 100, a size of 80 and 30 bytes
        // reserved give -10.
        return dataRepository.getDatasetMaxSize() - getDatasetSize(dataset.getId()) - getReservedSpace(dataset.getId());
    }

    /**
     * Free space of the repository's file system (when it is to be computed) and space left under
     * its quota (when one is enabled), after the datasets stored in it and the uploads under way.
     */
    public UsableSpace getRepositoryUsableSpace(DataRepository dataRepository) throws IOException {
        UsableSpace usableSpace = new UsableSpace();
        // An Azure storage account repository gets an empty result with neither value set.
        if (dataRepository.getType() == DatasetType.AZURE_STORAGE_ACCOUNT)
            return usableSpace;
        if (dataRepository.getComputeFileSystemUsableSpace() == Boolean.TRUE)
            usableSpace.setFileSystemUsableSpace(Files.getFileStore(Paths.get(dataRepository.getPath())).getUsableSpace());
        if (dataRepository.getQuotaEnabled() == Boolean.TRUE && dataRepository.getQuota() != null) {
            long used = 0;
            DatasetResource datasetResource = schedulerApplication.getDatasetResource();
            if (datasetResource != null) {
                for (Dataset dataset : datasetResource.getDatasets()) {
                    // Deleted and expired datasets are left out. For example, a quota of 1000 with
                    // datasets using 300 plus 50 reserved and 200 leaves 450.
                    if (dataRepository.getId().equals(dataset.getDataRepositoryId()) && !dataset.isDeleted() && !dataset.isExpired())
                        used += getDatasetSize(dataset.getId()) + getReservedSpace(dataset.getId());
                }
            }
            usableSpace.setQuotaUsableSpace(dataRepository.getQuota() - used);
        }
        return usableSpace;
    }

    /**
     * The metadata headers the dataset's matter, client and the client's pools require, each with
     * the patterns its values must match.
     */
    public Map<String, Set<String>> getRequiredMetadataHeaders(Dataset dataset) {
        Map<String, Set<String>> requiredMetadataHeaders = new HashMap<>();
        Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
        // Without a matter, the client and pool requirements are skipped as well.
        if (matter == null)
            return requiredMetadataHeaders;
        addRequiredMetadataHeaders(requiredMetadataHeaders, matter.getRequiredMetadataHeaders());
        Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
        if (client != null)
            addRequiredMetadataHeaders(requiredMetadataHeaders, client.getRequiredMetadataHeaders());
        // Pools are looked up by the matter's client ID even when the client itself was not found.
        for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(matter.getClientId())) {
            ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(clientPoolId);
            if (clientPool != null)
                addRequiredMetadataHeaders(requiredMetadataHeaders, clientPool.getRequiredMetadataHeaders());
        }
        return requiredMetadataHeaders;
    }

    private static void addRequiredMetadataHeaders(Map<String, Set<String>> requiredMetadataHeaders, Map<String, String> headers) {
        if (headers == null)
            return;
        for (Map.Entry<String, String> header : headers.entrySet())
            requiredMetadataHeaders.computeIfAbsent(header.getKey(), key -> new HashSet<>()).add(header.getValue());
    }
}
