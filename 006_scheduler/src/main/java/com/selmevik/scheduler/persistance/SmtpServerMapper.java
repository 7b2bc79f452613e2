/*
 * Builds an SmtpServerModel from the smtp JSON column, sets its id from the id column, and
 * decrypts the stored password when authentication is on. A failed decryption is logged, a
 * localized re-enter-password message is put on the model's status, and the password is cleared.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SmtpServerMapper implements ResultSetMapper<SmtpServerModel> {

  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpServerMapper.class);
  /**
   * Message bundle used for the status text set when decryption fails.
   */
  private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  @Override
  public SmtpServerModel map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
    SmtpServerModel smtpServerModel = SerializationUtils.fromJson(resultSet.getString("smtp"), SmtpServerModel.class);
    smtpServerModel.setId(resultSet.getString("id"));
    // A null or false authentication flag skips decryption and leaves the password as stored.
    if (smtpServerModel.getAuthentication() == Boolean.TRUE) {
      try {
        smtpServerModel.setPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(smtpServerModel.getPassword()));
      } catch (IOException e) {
        LOGGER.error("Cannot decrypt LDAP Authentication Service password", e);
        // Clearing the password after setting the error means an undecryptable value is never
        // handed on as a password.
        smtpServerModel.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
        smtpServerModel.setPassword(null);
      }
    }
    return smtpServerModel;
  }
}
