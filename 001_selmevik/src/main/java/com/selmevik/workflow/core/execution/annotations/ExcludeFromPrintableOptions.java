/*
 * Marker annotation with no members, kept at runtime so reflection can find it on operation
 * fields.
 */
package com.selmevik.workflow.core.execution.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcludeFromPrintableOptions {
}
