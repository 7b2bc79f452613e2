/*
 * Reads a LegalHoldParticipation from a row, reversing BindLegalHoldParticipation. It parses the
 * JSON in column participation, then sets legalHoldId, userId and role from their own columns.
 */
package com.selmevik.scheduler.persistance.legalhold;

import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class LegalHoldParticipationMapper implements ResultSetMapper<LegalHoldParticipation> {

    @Override
    public LegalHoldParticipation map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        LegalHoldParticipation legalHoldParticipation = SerializationUtils.fromJson(resultSet.getString("participation"), LegalHoldParticipation.class);
        legalHoldParticipation.setLegalHoldId(resultSet.getString("legalHoldId"));
        legalHoldParticipation.setUserId(resultSet.getString("userId"));
        // role must be an exact LegalHoldRole name. An unknown or NULL value makes valueOf throw,
        // and the row fails to map.
        legalHoldParticipation.setRole(LegalHoldRole.valueOf(resultSet.getString("role")));

        return legalHoldParticipation;
    }
}
