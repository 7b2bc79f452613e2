/*
 * Turns a NotificationRule into named SQL parameters for JDBI, for any SQL object method parameter
 * carrying this annotation. The rule's id and type are bound to their own parameters. The rest of
 * the rule goes into one JSON parameter, built from a clone with those two fields cleared. For
 * email rules the clone's SMTP password is first run through the application's encryptor, so the
 * serialized rule holds the encrypted form.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindNotificationRule.NotificationRuleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNotificationRule {
    static class NotificationRuleBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleBinder.class);

        /**
         * JDBI calls this with the annotation instance found on the parameter. The returned binder
         * ignores that argument and reads every value from the rule.
         */
        public Binder build(Annotation annotation) {
            return (Binder<BindNotificationRule, NotificationRule>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
				q.bind("ruleType", arg.getRuleType());
                NotificationRule copyRule = null;
                // The clone, not the argument, is cleared and encrypted below. The id and ruleType
                // already have their own parameters, so they are set to null on the clone before
                // it is serialized into the rule parameter.
                copyRule = arg.clone();
                copyRule.setId(null);
				copyRule.setRuleType(null);

                if (copyRule instanceof EmailNotificationRule) {
                    EmailNotificationRule emailNotificationRuleModel = (EmailNotificationRule) copyRule;
                    String decryptedPassword = emailNotificationRuleModel.getSmtpPassword();
                    // A rule with no SMTP password is stored as is. If encryption fails, the
                    // binding fails rather than writing the password unencrypted or empty.
                    if (decryptedPassword != null) {
                        try {
                            String encryptedPassword = SchedulerApplication.getInstance().getEncryptor().encrypt(decryptedPassword);
                            emailNotificationRuleModel.setSmtpPassword(encryptedPassword);
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt notification rule password", e);
                            throw new IllegalStateException("Cannot encrypt notification rule password", e);
                        }
                    }
                }
                q.bind("rule", SerializationUtils.toDbJson(copyRule));
            };
        }
    }
}
