/*
 * Jackson serializer that writes a MatchLevel as a plain JSON string holding its alias.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class MatchLevelSerializer extends StdSerializer<MatchLevel> {

    public MatchLevelSerializer() {
        super(MatchLevel.class);
    }

    @Override
    public void serialize(MatchLevel value,
                          JsonGenerator gen,
                          SerializerProvider provider
    ) throws IOException {
        // For example, IGNORE_COLORS is written as "IgnoreColors" and STRICT as "STRICT".
        gen.writeString(value.alias);
    }
}
