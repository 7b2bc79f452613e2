/*
 * Lazily builds one shared Serializer; synchronized so concurrent first calls create only one.
 */
package com.selmevik.workflow.core.utils.general;

public class SerializerFactory {
  private static Serializer serializer = null;

  public static synchronized Serializer getSerializer() {
    if (serializer == null) {
      serializer = new Serializer();
    }
    return serializer;
  }
}
