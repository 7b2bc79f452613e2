/*
 * Turns a LegalHold argument of a JDBI SQL-object method into named parameters. The fields id,
 * clientId, matterId, state and createdDate each go to their own placeholder, and the rest of the
 * object goes as one JSON string under legalHold. LegalHoldMapper reads the same names back, so
 * renaming one here means renaming it there and in the SQL too.
 */
package com.selmevik.scheduler.persistance.legalhold;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindLegalHold.LegalHoldBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLegalHold {

    class LegalHoldBinder implements BinderFactory {

        @Override
        public Binder build(Annotation annotation) {
            // Runs for each annotated argument. value is cast to LegalHold, so an argument of any
            // other type fails with a ClassCastException.
            return (SQLStatement q, Annotation bindAnnotation, Object value) -> {
                final BindLegalHold bind = (BindLegalHold)bindAnnotation;
                LegalHold arg = (LegalHold)value;
                q.bind("id", arg.getId());
                q.bind("clientId", arg.getClientId());
                q.bind("matterId", arg.getMatterId());
                // state is stored as a string through toString. A null state throws a
                // NullPointerException here, before the JSON is bound.
                q.bind("state", arg.getState().toString());
                q.bind("createdDate", arg.getCreatedDate());

                // The column fields are cleared on the clone, not on arg, so the JSON keeps only
                // the rest. commandInProgress is written as false, and LegalHoldMapper sets it to
                // false again on read.
                LegalHold copyLegalHold = arg.clone();
                copyLegalHold.setId(null);
                copyLegalHold.setClientId(null);
                copyLegalHold.setMatterId(null);
                copyLegalHold.setState(null);
                copyLegalHold.setCreatedDate(null);
                copyLegalHold.setCommandInProgress(false);

                q.bind("legalHold", SerializationUtils.toDbJson(copyLegalHold));
            };
        }
    }
}
