/*
 * Turns a notification rule row into an email or webhook rule object. The ruleType column selects
 * the class the rule JSON is parsed into, and the row's id and type are then set on the result.
 * For email rules, the stored SMTP password is decrypted through the application's encryptor
 * before the rule is returned.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.RuleType;
import com.selmevik.automate.utils.models.api.notificationrule.WebhookNotificationRule;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NotificationRuleMapper implements ResultSetMapper<NotificationRule> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleMapper.class);

	public NotificationRule map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {		
		NotificationRule notificationRule = null;
		try {
		// An unknown or null ruleType makes valueOf throw, and the outer catch turns that into a
		// logged error and a null result.
		RuleType ruleType = RuleType.valueOf(resultSet.getString("ruleType"));
			switch (ruleType) {
				case EMAIL_SMTP:
					notificationRule = SerializationUtils.fromJson(resultSet.getString("rule"), EmailNotificationRule.class);
					EmailNotificationRule emailNotificationRuleModel = (EmailNotificationRule)notificationRule;
					// Decrypt SMTP password here
					String encryptedPassword = emailNotificationRuleModel.getSmtpPassword();
					if (encryptedPassword != null) {
						// If decryption fails, the rule is kept but with no password, instead of
						// keeping the encrypted text.
						try {
							String decryptedPassword = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedPassword);
							emailNotificationRuleModel.setSmtpPassword(decryptedPassword);
						} catch (IOException e) {
							// Something went wrong decrypting the smtp password
							emailNotificationRuleModel.setSmtpPassword(null);
							LOGGER.error("Cannot decrypt notification rule password", e);
						}
					}
					break;
				case WEBHOOK:
					notificationRule = SerializationUtils.fromJson(resultSet.getString("rule"), WebhookNotificationRule.class);
					break;
				default:
					throw new IllegalArgumentException("Unsupported rule type " + ruleType);
			}
			// Set after parsing, so the row's id and type take precedence over any values in the
			// JSON.
			notificationRule.setId(resultSet.getString("id"));
			notificationRule.setRuleType(ruleType);
			return notificationRule;
		} catch(Exception e) {
			LOGGER.error("Cannot parse notification rule " + resultSet.getString("id"), e);
			return notificationRule;
		}
	}
}
