/*
 * Maps a row to a CollectionTemplate, parsing the template JSON only for ECC rows and returning
 * null for every other type.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class CollectionTemplateMapper implements ResultSetMapper<CollectionTemplate> {

    @Override
    public CollectionTemplate map(int i, ResultSet rs, StatementContext statementContext) throws SQLException {

        CollectionTemplate template = null;

        String collectionId = rs.getString("id");

        // valueOf throws IllegalArgumentException for a name that is no constant, so an unknown
        // type fails the query instead of mapping to null.
        CollectionType type = CollectionType.valueOf(rs.getString("collectionType"));
        if (type == CollectionType.ECC) {
            template = SerializationUtils.fromJson(rs.getString("template"), CollectionTemplate.class);
            // The id and type columns overwrite any same fields that the JSON set.
            template.setId(collectionId);
            template.setCollectionType(type);
        }

        return template;
    }
}
