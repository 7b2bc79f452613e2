/*
 * Builds a FileLibraryFile from the JSON "fileData" column. The id and library id come from their
 * own columns, and the NOT_NUIX_PROFILE file type is rewritten to CUSTOM_FILE.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FileLibraryFileMapper implements ResultSetMapper<FileLibraryFile> {

    @Override
    public FileLibraryFile map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        FileLibraryFile libraryFile = SerializationUtils.fromJson(resultSet.getString("fileData"), FileLibraryFile.class);
        libraryFile.setId(resultSet.getString("id"));
        libraryFile.setFileLibraryId(resultSet.getString("libraryId"));

        // The null check leaves rows without a file type as null. Only NOT_NUIX_PROFILE is
        // changed, so callers never receive that value.
        if (libraryFile.getNuixFileType() != null
                && libraryFile.getNuixFileType().equals(LibraryNuixFileType.NOT_NUIX_PROFILE)) {
            libraryFile.setNuixFileType(LibraryNuixFileType.CUSTOM_FILE);
        }

        return libraryFile;
    }
}
