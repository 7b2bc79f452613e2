/*
 * Rebuilds a LegalHold from one result row, the inverse of what BindLegalHold writes. The JSON in
 * column legalHold gives the base object. The columns id, clientId, matterId, state and
 * createdDate then overwrite the matching fields, and setDefaults fills in a missing survey
 * trigger.
 */
package com.selmevik.scheduler.persistance.legalhold;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class LegalHoldMapper implements ResultSetMapper<LegalHold> {

    @Override
    public LegalHold map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        LegalHold legalHold = SerializationUtils.fromJson(resultSet.getString("legalHold"), LegalHold.class);
        legalHold.setId(resultSet.getString("id"));
        legalHold.setClientId(resultSet.getString("clientId"));
        legalHold.setMatterId(resultSet.getString("matterId"));
        // state must hold an exact LegalHoldState name. Any other string makes valueOf throw
        // IllegalArgumentException, and SQL NULL makes it throw a NullPointerException.
        legalHold.setState(LegalHoldState.valueOf(resultSet.getString("state")));
        // getLong returns 0 for SQL NULL, so a missing createdDate reads as 0 rather than null.
        legalHold.setCreatedDate(resultSet.getLong("createdDate"));
        // commandInProgress is always false after loading, whatever the JSON held.
        legalHold.setCommandInProgress(false);
        setDefaults(legalHold);

        return legalHold;
    }

    /**
     * Fills surveyNoticesTrigger for rows that lack one. With silent null or false and no trigger,
     * the trigger becomes ON_HOLD. With silent TRUE, the trigger is left as stored, even if it is
     * null.
     */
    private void setDefaults(LegalHold legalHold) {
        if(legalHold.getSilent() != Boolean.TRUE && legalHold.getSurveyNoticesTrigger() == null){
            legalHold.setSurveyNoticesTrigger(SurveyNoticesTrigger.ON_HOLD);
        }
    }
}
