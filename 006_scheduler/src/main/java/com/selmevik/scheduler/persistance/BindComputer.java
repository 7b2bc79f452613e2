/*
 * Marks a DAO parameter so that JDBI binds a ComputerModel. The id, platform and user service id
 * are bound as separate parameters. A clone with those three fields nulled is serialized into the
 * "computer" parameter, so the JSON carries only the remaining fields.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindComputer.ComputerBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindComputer {
	public static class ComputerBinder implements BinderFactory {
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				ComputerModel computerModel = (ComputerModel)arg;

				q.bind("id", computerModel.getId());
				// Uses toString() rather than name(), so the stored platform text is whatever the
				// platform type's toString returns. The platform must be non-null.
				q.bind("platform", computerModel.getPlatform().toString());
				q.bind("userServiceId", computerModel.getUserServiceId());
				
				// The fields are nulled on a clone, so the caller's model is left unchanged.
				ComputerModel copyComputer = computerModel.clone();
				copyComputer.setId(null);
				copyComputer.setPlatform(null);
				copyComputer.setUserServiceId(null);
				
				q.bind("computer", SerializationUtils.toDbJson(copyComputer));
			};
		}
	}
}
