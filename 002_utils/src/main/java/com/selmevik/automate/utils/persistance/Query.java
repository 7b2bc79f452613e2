package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.utils.SqlType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Query} can be placed on methods to declare the query to use for a given
 * {@link SqlType}.
 *
 */
@Repeatable(Query.List.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query {

  /**
   * If type is omitted, the query applies to SQL_LITE.
   */
  SqlType type() default SqlType.SQL_LITE;

  String query() default "  $#@!!@#%  ";

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  @interface List {
    Query[] value();
  }
}
