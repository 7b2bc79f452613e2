/*
 * Binds a UserAccount parameter of a JDBI SQL object method as four named parameters: "id",
 * "platform" and "userServiceId" as separate values, and the rest of the account as a JSON string
 * under "user". Those three fields are set to null on a clone before it is serialized, so they
 * appear only in their own parameters and not again in the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.user.UserAccount;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindUser.LegalHoldUserBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUser {

    class LegalHoldUserBinder implements BinderFactory {
        @Override
        public Binder build(Annotation annotation) {
            return (q, bind, value) -> {
                UserAccount arg = (UserAccount) value;
                q.bind("id", arg.getId());
                // getPlatform() must not be null here, because toString() on null throws and the
                // statement is never bound.
                q.bind("platform", arg.getPlatform().toString());
                q.bind("userServiceId", arg.getUserServiceId());
                UserAccount copyUser = arg.clone();
                copyUser.setId(null);
                copyUser.setPlatform(null);
                copyUser.setUserServiceId(null);
                q.bind("user", com.selmevik.automate.utils.utils.general.SerializationUtils.toDbJson(copyUser));
            };
        }

    }

}
