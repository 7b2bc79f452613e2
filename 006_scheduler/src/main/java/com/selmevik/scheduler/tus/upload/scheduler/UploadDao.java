/*
 * Declares a JDBI SQL object over a single fileInfos table, whose fileInfo column holds each file
 * info's serialized form next to the indexed columns. The create statements come in SQL Server and
 * SQLite variants that differ only in that column's type; the datasetId index is created
 * separately after the table. Reads are mapped through FileInfoMapper, and inserts and updates
 * take their parameters from a FileInfo through BindFileInfo. Inserts run as batches, and the
 * default method unwraps batch models into plain file infos first.
 */
package com.selmevik.scheduler.tus.upload.scheduler;

import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.selmevik.scheduler.persistance.BindFileInfo;
import com.selmevik.scheduler.persistance.FileInfoMapper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.unstable.BindIn;

/**
 * File infos of the datasets: one row per uploaded, scanned or collected file, plus one per root
 * folder. Statements pass through the StringTemplate 3 locator, hence the backslash before "<=".
 */
@UseStringTemplate3StatementLocator
public interface UploadDao {

    /**
     * nvarchar(max) holds the serialized info on SQL Server; only one of the two create methods is
     * meant to run against a given database.
     */
    @SqlUpdate("create table fileInfos (id varchar(256) primary key not null, datasetId varchar(256), rootFileId varchar(256), directory bit, addedDate bigint, fileInfo nvarchar(max))")
    void createFileInfosTableMssql();

    /**
     * Same table for SQLite, with text for the serialized info.
     */
    @SqlUpdate("create table fileInfos (id varchar(256) primary key not null, datasetId varchar(256), rootFileId varchar(256), directory bit, addedDate bigint, fileInfo text)")
    void createFileInfosTableSqlite();

    /**
     * Serves the lookups and the delete that filter by dataset.
     */
    @SqlUpdate("create index fileInfosDatasetIdIndex ON fileInfos (datasetId)")
    void createFileInfosDatasetIdIndex();

    /**
     * Looks up by primary key; JDBI yields null when no row matches, and callers such as the root
     * file info update rely on that.
     */
    @SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where id = :id")
    @RegisterMapper(FileInfoMapper.class)
    FileInfo getFileInfo(@Bind("id") String id);

    /**
     * A date of 0 leaves that end of the window open.
     */
    @SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId in (<datasetIds>) and (:afterDate = 0 or addedDate >= :afterDate) and (:beforeDate = 0 or addedDate \\<= :beforeDate)")
    @RegisterMapper(FileInfoMapper.class)
    List<FileInfo> getFileInfos(@BindIn("datasetIds") Set<String> datasetIds, @Bind("beforeDate") long beforeDate, @Bind("afterDate") long afterDate);

    @SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId")
    @RegisterMapper(FileInfoMapper.class)
    List<FileInfo> getDatasetFileInfos(@Bind("datasetId") String datasetId);

    /**
     * Root entries are the rows with no rootFileId.
     */
    @SqlQuery("select id, datasetId, rootFileId, directory, addedDate, fileInfo from fileInfos where datasetId = :datasetId and rootFileId is null")
    @RegisterMapper(FileInfoMapper.class)
    List<FileInfo> getDatasetRootFileInfos(@Bind("datasetId") String datasetId);

    /**
     * Sent in chunks of 256, so 600 infos go as 256, 256 and 88. The result holds one update count
     * per row.
     */
    @SqlBatch("insert into fileInfos (id, datasetId, rootFileId, directory, addedDate, fileInfo) values (:id, :datasetId, :rootFileId, :directory, :addedDate, :fileInfo)")
    @BatchChunkSize(256)
    int[] insertFileInfos(@BindFileInfo List<FileInfo> fileInfos);

    /**
     * Unwraps each batch model so the insert binds the plain file infos.
     */
    default void insertBatchedFileInfo(List<BatchFileInfoModel> batch) {
        insertFileInfos(batch.stream().map(BatchFileInfoModel::getFileInfo).collect(Collectors.toList()));
    }

    /**
     * Rewrites every column from the given info, keyed by its ID.
     */
    @SqlUpdate("update fileInfos set datasetId = :datasetId, rootFileId = :rootFileId, directory = :directory, addedDate = :addedDate, fileInfo = :fileInfo where id = :id")
    void updateFileInfo(@BindFileInfo FileInfo fileInfo);

    @SqlUpdate("delete from fileInfos where id = :id")
    void deleteFileInfo(@Bind("id") String id);

    /**
     * Matches on the rootFileId column, not on id, so the row whose ID equals the given value is
     * not deleted by this statement.
     */
    @SqlUpdate("delete from fileInfos where rootFileId = :rootFileId")
    void deleteFileInfosWithRootFileId(@Bind("rootFileId") String rootFileId);

    @SqlUpdate("delete from fileInfos where datasetId = :datasetId")
    void deleteDatasetFileInfos(@Bind("datasetId") String datasetId);
}
