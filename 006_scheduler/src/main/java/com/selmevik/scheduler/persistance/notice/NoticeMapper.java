/*
 * Rebuilds a Notice from a row, the inverse of BindNotice. It parses the JSON in column notice,
 * then sets id, legalHoldId, type and createdDate from their own columns.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NoticeMapper implements ResultSetMapper<Notice>
{


    @Override
    public Notice map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException
    {
        Notice noticeModel = SerializationUtils.fromJson(resultSet.getString("notice"), Notice.class);
        noticeModel.setId(resultSet.getString("id"));
        noticeModel.setLegalHoldId(resultSet.getString("legalHoldId"));
        // type must be an exact NoticeType name, as BindNotice writes it with name(). Any other
        // value makes valueOf throw, and the row fails to map.
        noticeModel.setType(NoticeType.valueOf(resultSet.getString("type")));
        noticeModel.setCreatedDate(resultSet.getLong("createdDate"));

        return noticeModel;
    }
}
