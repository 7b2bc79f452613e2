/*
 * Reads and writes a list of PrintableOption with Gson, accepting either a JSON array of option
 * objects or one bare value that becomes a one-element list.
 */
package com.selmevik.automate.utils.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.selmevik.automate.utils.workflow.PrintableOption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple class for conversion between String and PrintableOption
 */
public class PrintableOptionAdapter implements JsonSerializer<List<PrintableOption>>, JsonDeserializer<List<PrintableOption>> {
    @Override
    public List<PrintableOption> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // JSON null gives a null list, not an empty one.
        if (jsonElement.isJsonNull()) return null;

        List<PrintableOption> options = new ArrayList<>();

        // single String value is present in the json instead of an array
        if (!jsonElement.isJsonArray()) {
            // The bare value becomes the third constructor argument with the other two null; e.g.
            // "abc" yields one option built as (null, null, "abc").
            options.add(new PrintableOption(null, null, jsonElement.getAsString()));
            return options;
        }

        // Arrays.asList gives a fixed-size list, so adding or removing options throws here, unlike
        // the list from the single-value path.
        options = Arrays.asList(jsonDeserializationContext.deserialize(jsonElement, PrintableOption[].class));
        return options;
    }

    @Override
    public JsonElement serialize(List<PrintableOption> printableOptions, Type type, JsonSerializationContext jsonSerializationContext) {
        return jsonSerializationContext.serialize(printableOptions);
    }

}
