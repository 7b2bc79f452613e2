/*
 * Binds a SelmevikLicenceModel into a JDBI statement as its id plus a JSON details column. The
 * model is cloned first, then the clone's status is cleared and its licence key is replaced by the
 * Encryptor.getUserInstance() ciphertext before serialization. SelmevikLicenceMapper undoes both
 * steps on read.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindSelmevikLicence.SelmevikLicenceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindSelmevikLicence {
  class SelmevikLicenceBinder implements BinderFactory {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SelmevikLicenceBinder.class);

    @Override
    public Binder build(Annotation annotation) {
      return (q, bind, arg) -> {
        SelmevikLicenceModel model = (SelmevikLicenceModel) arg;
        q.bind("id", model.getId());
        SelmevikLicenceModel copyModel = null;
        copyModel = model.clone();
        // Status is never persisted; SelmevikLicenceMapper clears it on read as well.
        copyModel.setStatus(null);

        // Without credentials there is no key to encrypt, and the clone is stored with only its
        // status cleared.
        if (copyModel.getCredentials() != null) {
          try {
            Credentials credentials = copyModel.getCredentials();
            String decryptedKey = credentials.getLicenseKey();
            // SelmevikLicenceMapper decrypts with the same Encryptor.getUserInstance(), so the two
            // must stay paired.
            String encryptedKey = Encryptor.getUserInstance().encrypt(decryptedKey);
            credentials.setLicenseKey(encryptedKey);

          } catch (IOException e) {
            LOGGER.error("Cannot encrypt Selmevik access key", e);
          }
        }
        // Serializes the modified clone, so the stored JSON holds a null status and the encrypted
        // key.
        q.bind("details", SerializationUtils.toDbJson(copyModel));
      };
    }
  }
}
