/*
 * Turns a result row into a NoticeEvent, reversing BindNoticeEvent. It parses the JSON in column
 * event, then sets id, the noticeId and userId links and the six dates from their columns.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NoticeEventMapper implements ResultSetMapper<NoticeEvent>
{

    @Override
    public NoticeEvent map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException
    {
        NoticeEvent noticeEvent = SerializationUtils.fromJson(resultSet.getString("event"), NoticeEvent.class);
        noticeEvent.setId(resultSet.getString("id"));
        noticeEvent.setNoticeId(resultSet.getString("noticeId"));
        noticeEvent.setUserId(resultSet.getString("userId"));
        noticeEvent.setCreatedDate(resultSet.getLong("createdDate"));
        // createdDate and sentDate keep getLong's 0 when the column is SQL NULL, while the four
        // dates below are mapped back to null.
        noticeEvent.setSentDate(resultSet.getLong("sentDate"));

        // getLong cannot return null, so 0 stands for absent. A NULL lastViewedDate reads as 0 and
        // is set as null, and a stored 0 also becomes null. The next three dates follow the same
        // rule.
        long lastViewedDate = resultSet.getLong("lastViewedDate");
        noticeEvent.setLastViewedDate(lastViewedDate == 0 ? null : lastViewedDate);

        long lastRespondedDate = resultSet.getLong("lastRespondedDate");
        noticeEvent.setLastRespondedDate(lastRespondedDate == 0 ? null : lastRespondedDate);

        long respondedDate = resultSet.getLong("respondedDate");
        noticeEvent.setRespondedDate(respondedDate == 0 ? null : respondedDate);

        long escalatedDate = resultSet.getLong("escalatedDate");
        noticeEvent.setEscalatedDate(escalatedDate == 0 ? null : escalatedDate);

        return noticeEvent;
    }
}
