/*
 * Builds a NoticeComment from a row, undoing the split made by BindNoticeComment. The JSON in
 * column noticeComment is parsed first. Then id, noticeEventId, userId and createdDate are set
 * from their own columns.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NoticeCommentMapper implements ResultSetMapper<NoticeComment>
{

    @Override
    public NoticeComment map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException
    {
        NoticeComment noticeComment = SerializationUtils.fromJson(resultSet.getString("noticeComment"), NoticeComment.class);
        noticeComment.setId(resultSet.getString("id"));
        noticeComment.setNoticeEventId(resultSet.getString("noticeEventId"));
        noticeComment.setUserId(resultSet.getString("userId"));
        // getLong yields 0 when createdDate is SQL NULL, so such a comment gets 0 rather than
        // null.
        noticeComment.setCreatedDate(resultSet.getLong("createdDate"));

        return noticeComment;
    }
}
