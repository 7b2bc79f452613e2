/*
 * Jackson deserializer that reads a JSON string value and turns it into an EventType through
 * EventType.fromString. It is the inverse of EventTypeSerializer, which writes toString().
 */
package com.selmevik.automate.utils.persistance;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.selmevik.automate.utils.models.internal.event.EventType;

import java.io.IOException;

/**
 * {@link EventTypeDeserializer} is invoked to deserialize JSON string to java objects.
 */
public class EventTypeDeserializer extends StdDeserializer<EventType> {

  /**
   * The no-argument constructor lets Jackson create the deserializer by reflection. It passes a
   * null handled type.
   */
  public EventTypeDeserializer() {
    this(null);
  }

  @Override
  public EventType deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
      throws IOException, JsonProcessingException {
    // The token is read as a String, so the EventType must appear in the JSON as a string.
    String serialization = jsonParser.readValueAs(String.class);

    return EventType.fromString(serialization);
  }

  public EventTypeDeserializer(Class<EventType> t) {
    super(t);
  }
}
