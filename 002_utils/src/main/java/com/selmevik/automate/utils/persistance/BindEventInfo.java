/*
 * Binds an EventInfo into a JDBI statement as three values: an id, a bind-time timestamp and an
 * encrypted details column. The details are the whole object serialized to JSON and then encrypted
 * with an IdEncryptor keyed by "session". EventInfoMapper decrypts with the same key when reading
 * rows back, so the two key strings must stay equal.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.licence.services.EventInfo;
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

@BindingAnnotation(BindEventInfo.EventInfoBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindEventInfo {
  class EventInfoBinder implements BinderFactory {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EventInfoBinder.class);

    @Override
    public Binder build(Annotation annotation) {
      return (q, bind, arg) -> {
        EventInfo eventInfo = (EventInfo) arg;

        q.bind("id", eventInfo.getId());
        // The timestamp is the current UTC time in epoch milliseconds when binding happens. It is
        // not a value taken from the EventInfo.
        q.bind("timestamp", DateTime.now(DateTimeZone.UTC).getMillis());

        IdEncryptor idEncryptor = new IdEncryptor("session");
        String encryptedDetails = null;
        // If encryption throws IOException, the failure is logged only at debug level and details
        // is bound as null.
        try {
          encryptedDetails = idEncryptor.encrypt(SerializationUtils.toDbJson(eventInfo));
        } catch (IOException e) {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cannot encrypt EventInfo", e);
          }
        }
        q.bind("details", encryptedDetails);
      };
    }
  }
}
