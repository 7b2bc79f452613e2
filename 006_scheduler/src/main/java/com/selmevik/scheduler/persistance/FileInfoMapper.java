/*
 * Builds a FileInfo from the JSON "fileInfo" column and fills its identity fields from columns.
 * When the addedDate column is zero, older JSON keys are read instead: "ownerKey" becomes addedBy
 * and "uploadFinishTime" becomes the added date.
 */
package com.selmevik.scheduler.persistance;

import com.google.gson.reflect.TypeToken;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FileInfoMapper implements ResultSetMapper<FileInfo> {

    @Override
    public FileInfo map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        FileInfo fileInfo = SerializationUtils.fromJson(resultSet.getString("fileInfo"), FileInfo.class);

        // getLong gives 0 for SQL NULL, and that 0 triggers the fallback below.
        long addedDate = resultSet.getLong("addedDate");
        fileInfo.setAddedDate(addedDate);

        if (fileInfo.getAddedDate() == 0) {
            Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
            // The JSON is parsed again as a generic map. Gson reads JSON numbers in such a map as
            // Double, hence the cast below; for example, 1.7E12 becomes 1700000000000L.
            Map<String, Object> oldFileInfo = SerializationUtils.gsonWithNulls.fromJson(resultSet.getString("fileInfo"), mapType);
            if (oldFileInfo.containsKey("ownerKey")) {
                fileInfo.setAddedBy((String) oldFileInfo.get("ownerKey"));
            }

            if (oldFileInfo.containsKey("uploadFinishTime")) {
                fileInfo.setAddedDate(((Double) oldFileInfo.get("uploadFinishTime")).longValue());
            }
        }

        String id = resultSet.getString("id");
        fileInfo.setId(id);

        String datasetId = resultSet.getString("datasetId");
        fileInfo.setDatasetId(datasetId);

        String rootFileId = resultSet.getString("rootFileId");

        // Values already present in the JSON take precedence; the column only fills a missing
        // rootFileId or directory flag.
        if (fileInfo.getRootFileId() == null) {
            fileInfo.setRootFileId(rootFileId);
        }

        // getBoolean returns false for SQL NULL, so a missing JSON flag combined with a NULL
        // column yields false.
        Boolean directory = resultSet.getBoolean("directory");

        if (fileInfo.getDirectory() == null) {
            fileInfo.setDirectory(directory);
        }

        return fileInfo;
    }
}
