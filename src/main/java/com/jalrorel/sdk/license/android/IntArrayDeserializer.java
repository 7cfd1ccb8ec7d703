package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.util.ArrayBuilders.IntBuilder;
import java.io.IOException;

/**
 * Concrete deserializer for {@code int[]} arrays.
 */
final class IntArrayDeserializer
        extends StdScalarDeserializer<int[]> {

    public IntArrayDeserializer() {
        super(int[].class);
    }

    private final int[] deserializeFromScalar(JsonParser jsonparser, DeserializationContext deserializationcontext)
            throws IOException {
        int[] ai;
        if (jsonparser.getCurrentToken() == JsonToken.VALUE_STRING
                && deserializationcontext.isEnabled(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                && jsonparser.getText().length() == 0) {
            ai = null;
        } else {
            if (!deserializationcontext.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
                throw deserializationcontext.mappingException(_valueClass);
            }
            ai = new int[] { _parseIntPrimitive(jsonparser, deserializationcontext) };
        }
        return ai;
    }

    @Override
    public int[] deserialize(JsonParser jsonparser, DeserializationContext deserializationcontext)
            throws IOException {
        if (!jsonparser.isExpectedStartArrayToken()) {
            return deserializeFromScalar(jsonparser, deserializationcontext);
        }
        IntBuilder valuebuilder = deserializationcontext.getArrayBuilders().getIntBuilder();
        int[] ai = (int[]) valuebuilder.resetAndStart();
        int i = 0;
        while (jsonparser.nextToken() != JsonToken.END_ARRAY) {
            int j = _parseIntPrimitive(jsonparser, deserializationcontext);
            if (i >= ai.length) {
                ai = (int[]) valuebuilder.appendCompletedChunk(ai, i);
                i = 0;
            }
            ai[i++] = j;
        }
        return (int[]) valuebuilder.completeAndClearBuffer(ai, i);
    }
}
