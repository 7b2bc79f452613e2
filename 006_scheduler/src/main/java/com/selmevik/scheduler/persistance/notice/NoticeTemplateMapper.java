/*
 * Reads a NoticeTemplate from a row, matching what BindNoticeTemplate writes. The JSON in column
 * noticeTemplate gives the body, and id and type come from their own columns.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NoticeTemplateMapper implements ResultSetMapper<NoticeTemplate>
{

    @Override
    public NoticeTemplate map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException
    {
        NoticeTemplate noticeTemplate = SerializationUtils.fromJson(resultSet.getString("noticeTemplate"), NoticeTemplate.class);
        noticeTemplate.setId(resultSet.getString("id"));
        // An unknown or NULL type makes NoticeType.valueOf throw, so mapping fails on that row.
        noticeTemplate.setType(NoticeType.valueOf(resultSet.getString("type")));
        return noticeTemplate;
    }
}
