/*
 * Maps one row to a CollectionEvent by parsing the event JSON column, then overwriting its id and
 * link fields from their own columns.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class CollectionEventMapper implements ResultSetMapper<CollectionEvent> {

    @Override
    public CollectionEvent map(int i, ResultSet rs, StatementContext statementContext) throws SQLException {
        // The JSON supplies every other field. The setters below run after it, so column values
        // win over any same-named field inside the JSON.
        CollectionEvent collectionEvent = SerializationUtils.fromJson(rs.getString("event"), CollectionEvent.class);
        collectionEvent.setId(rs.getString("id"));
        collectionEvent.setLegalHoldId(rs.getString("legalHoldId"));
        collectionEvent.setCollectionConfigurationId(rs.getString("collectionConfigurationId"));
        collectionEvent.setCollectionId(rs.getString("collectionId"));
        collectionEvent.setUserId(rs.getString("userId"));
        collectionEvent.setNoticeEventId(rs.getString("noticeEventId"));
        return collectionEvent;
    }
}
