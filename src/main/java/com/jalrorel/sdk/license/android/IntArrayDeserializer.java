package com.jalrorel.sdk.license.android;

import java.io.IOException;

/**
 * Concrete deserializer for {@code int[]} arrays.
 */
final class IntArrayDeserializer
        extends ScalarDeserializer<int[]> {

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
                throw deserializationcontext.mappingException(handledType);
            }
            ai = new int[] { deserializeElement(jsonparser, deserializationcontext) };
        }
        return ai;
    }

    @Override
    public int[] deserialize(JsonParser jsonparser, DeserializationContext deserializationcontext)
            throws IOException {
        if (!jsonparser.isExpectedStartArrayToken()) {
            return deserializeFromScalar(jsonparser, deserializationcontext);
        }
        ValueBuilder valuebuilder = deserializationcontext.getArrayBuilders().getIntBuilder();
        int[] ai = (int[]) valuebuilder.start();
        int i = 0;
        while (jsonparser.nextToken() != JsonToken.END_ARRAY) {
            int j = deserializeElement(jsonparser, deserializationcontext);
            if (i >= ai.length) {
                ai = (int[]) valuebuilder.resize(ai, i);
                i = 0;
            }
            ai[i++] = j;
        }
        return (int[]) valuebuilder.finish(ai, i);
    }
}
