/*
 * Jackson serializer that writes a Calendar as one ISO 8601 JSON string by way of GeneralUtils.
 */
package com.applitools.eyes.android.common.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Calendar;

public class Iso8601CalendarSerializer extends JsonSerializer<Calendar> {
    @Override
    public void serialize(Calendar date, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Writes a single string token rather than an object of Calendar fields.
        jgen.writeString(GeneralUtils.toISO8601DateTime(date));
    }
}
