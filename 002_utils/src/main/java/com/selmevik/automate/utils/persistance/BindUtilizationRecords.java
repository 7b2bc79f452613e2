/*
 * Binds UtilizationRecords into a JDBI statement as an id, a bind-time timestamp and an encrypted
 * details column. The whole record set is serialized to JSON before encryption. It uses an
 * IdEncryptor keyed by "utilization", the same key UtilizationRecordsMapper uses to decrypt.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.IdEncryptor;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindUtilizationRecords.UtilizationRecordsBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUtilizationRecords {
  class UtilizationRecordsBinder implements BinderFactory {

    private static final LoggerWrapper LOGGER =
        LogManagerUtils.getLogger(UtilizationRecordsBinder.class);

    @Override
    public Binder build(Annotation annotation) {
      return (q, bind, arg) -> {
        UtilizationRecords records = (UtilizationRecords) arg;

        q.bind("id", records.getId());
        // Current UTC epoch milliseconds at bind time, not a value stored in the records.
        q.bind("timestamp", DateTime.now(DateTimeZone.UTC).getMillis());

        IdEncryptor idEncryptor = new IdEncryptor("utilization");
        String encryptedDetails = null;
        try {
          encryptedDetails = idEncryptor.encrypt(SerializationUtils.toDbJson(records));
        } catch (IOException e) {
          LOGGER.error("Cannot encrypt utilization record", e);
        }
        q.bind("details", encryptedDetails);
      };
    }
  }
}
