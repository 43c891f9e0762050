/*
 * Gson deserializer that reads a JSON value as text and parses it into a Joda DateTime with the
 * formatter given at construction.
 */
package com.lanvoza.transport.data.parsers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeParser implements JsonDeserializer<DateTime>
{
    private final DateTimeFormatter formatter;

    public DateTimeParser(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An unparsable string makes Joda throw IllegalArgumentException, which passes through
        // unwrapped.
        return formatter.parseDateTime(json.getAsString());
    }
}
