/*
 * Binds a LegalHoldParticipation for a JDBI SQL-object statement. legalHoldId, userId and role go
 * to their own named parameters, and the remaining fields go as a JSON string under participation.
 * LegalHoldParticipationMapper reads these same names back into the object.
 */
package com.selmevik.scheduler.persistance.legalhold;

import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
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

@BindingAnnotation(BindLegalHoldParticipation.LegalHoldParticipationBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLegalHoldParticipation {
    class LegalHoldParticipationBinder implements BinderFactory {
        @Override
        public Binder build(Annotation annotation) {
            // value is cast to LegalHoldParticipation. role is bound through toString, so a null
            // role throws before the JSON is built.
            return (SQLStatement q, Annotation bindAnnotation, Object value) -> {
                final BindLegalHoldParticipation bind = (BindLegalHoldParticipation)bindAnnotation;
                LegalHoldParticipation arg = (LegalHoldParticipation)value;

                q.bind("legalHoldId", arg.getLegalHoldId());
                q.bind("userId", arg.getUserId());
                q.bind("role", arg.getRole().toString());

                // The three bound fields are cleared on the clone, not on arg. This keeps them out
                // of the JSON blob, so their columns are the only place they are stored.
                LegalHoldParticipation copyParticipation = arg.clone();
                copyParticipation.setLegalHoldId(null);
                copyParticipation.setUserId(null);
                copyParticipation.setRole(null);

                q.bind("participation", SerializationUtils.toDbJson(copyParticipation));
            };
        }
    }
}
