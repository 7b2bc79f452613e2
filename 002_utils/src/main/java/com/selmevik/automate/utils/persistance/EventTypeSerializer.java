/*
 * Jackson serializer that writes an EventType as a plain JSON string of its toString() value.
 * EventTypeDeserializer reads it back with EventType.fromString, so the two must produce and
 * accept the same text.
 */
package com.selmevik.automate.utils.persistance;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.selmevik.automate.utils.models.internal.event.EventType;

import java.io.IOException;

/**
 * {@link EventTypeSerializer} is invoked to serialize java objects to JSON string.
 */
public class EventTypeSerializer extends StdSerializer<EventType> {

  /**
   * No-argument constructor for when Jackson creates the serializer itself. The handled type is
   * left null.
   */
  public EventTypeSerializer() {
    this(null);
  }

  public EventTypeSerializer(Class<EventType> t) {
    super(t);
  }

  @Override
  public void serialize(
      EventType value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException {
    jgen.writeString(value.toString());
  }
}
