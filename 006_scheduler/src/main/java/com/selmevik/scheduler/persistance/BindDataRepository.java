/*
 * Binds a DataRepository argument of a JDBI SQL Object method to two named parameters: its id as
 * "id" and the rest of the repository as a JSON string under "repository". The binder works on a
 * clone. It clears id, usable space and status on the clone and replaces the Azure storage account
 * key with its encrypted form before serializing. Encryption goes through the encryptor held by
 * the SchedulerApplication instance, so that instance must exist whenever a statement is bound.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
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

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation(BindDataRepository.DataRepositoryBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindDataRepository
{
    public static class DataRepositoryBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryBinder.class);

        @Override
        public Binder build(Annotation annotation)
        {
            // The lambda runs each time a statement is bound. given is the argument value, which
            // must be a DataRepository or the cast throws ClassCastException.
            return (q, bind, given) -> {
                DataRepository arg = (DataRepository) given;
                // The id is read from the argument, before the clone clears its own copy of it.
                q.bind("id", arg.getId());

                DataRepository copyRepository = arg.clone();
                copyRepository.setId(null);
                copyRepository.setUsableSpace(null);
                copyRepository.setStatus(null);

                AzureStorageAccount azureStorageAccount = copyRepository.getAzureStorageAccount();
                if (azureStorageAccount != null)
                {
                    String accountKey = azureStorageAccount.getAccountKey();
                    String encryptedAccountKey = null;

                    // A null, empty or whitespace-only key, such as "  ", skips encryption, so the
                    // key on the clone is set to null.
                    if (accountKey != null && !accountKey.trim().equals(""))
                    {
                        try
                        {
                            encryptedAccountKey = SchedulerApplication.getInstance().getEncryptor().encrypt(accountKey);
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Cannot encrypt Azure storage account accountKey for: " + copyRepository.getName(), e);
                            // A failed encryption stops the bind with an unchecked exception that
                            // names the repository.
                            throw new RuntimeException("Cannot encrypt Azure storage account accountKey for: " + copyRepository.getName(), e);
                        }
                    }

                    azureStorageAccount.setAccountKey(encryptedAccountKey);
                }

                q.bind("repository", SerializationUtils.toDbJson(copyRepository));

            };
        }
    }
}
