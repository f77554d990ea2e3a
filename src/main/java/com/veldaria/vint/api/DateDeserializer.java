/*
 * Turns a JSON string into a Date: it strips the first run of fractional seconds, parses the rest
 * with a zone-aware pattern and wraps any parse failure for Gson.
 */
package com.veldaria.vint.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's ISO 8601 timestamps, e.g. "2026-12-17T18:00:00+00:00" or with a trailing Z.
 * Fractional seconds are dropped.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new format per call keeps concurrent parses from sharing SimpleDateFormat state; the
        // XXX zone field accepts both Z and offsets such as +00:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        try {
            // Only the first dot followed by digits is removed, so 18:00:00.123Z becomes 18:00:00Z
            // before parsing.
            return format.parse(json.getAsString().replaceFirst("\\.\\d+", ""));
        } catch (ParseException e) {
            // Gson then reports the failure as a JSON parse error.
            throw new JsonParseException(e);
        }
    }
}
