/*
 * Jackson deserializer that turns a JSON array of numbers into an int[], filling it chunk by chunk
 * through the context's IntBuilder; a bare scalar is also handled, becoming null for an empty
 * string or a one-element array, depending on the context's enabled features.
 */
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

    private final int[] deserializeFromScalar(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        int[] result;
        // An empty string gives null only when ACCEPT_EMPTY_STRING_AS_NULL_OBJECT is on; otherwise
        // it falls through to the single-value path below.
        if (p.getCurrentToken() == JsonToken.VALUE_STRING
                && ctxt.isEnabled(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                && p.getText().length() == 0) {
            result = null;
        } else {
            // Without ACCEPT_SINGLE_VALUE_AS_ARRAY any non-array input fails here with a mapping
            // exception for int[].
            if (!ctxt.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
                throw ctxt.mappingException(_valueClass);
            }
            result = new int[] { _parseIntPrimitive(p, ctxt) };
        }
        return result;
    }

    @Override
    public int[] deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        if (!p.isExpectedStartArrayToken()) {
            return deserializeFromScalar(p, ctxt);
        }
        IntBuilder builder = ctxt.getArrayBuilders().getIntBuilder();
        int[] chunk = builder.resetAndStart();
        int ix = 0;
        while (p.nextToken() != JsonToken.END_ARRAY) {
            int value = _parseIntPrimitive(p, ctxt);
            // Once the current chunk is full it is handed to the builder and a new chunk is
            // started with ix back at 0, so the write below never goes past chunk.length.
            if (ix >= chunk.length) {
                chunk = builder.appendCompletedChunk(chunk, ix);
                ix = 0;
            }
            chunk[ix++] = value;
        }
        // Joins the stored chunks and the first ix values of the last chunk into one array of
        // exact length.
        return builder.completeAndClearBuffer(chunk, ix);
    }
}
