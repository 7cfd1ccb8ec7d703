package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.util.ArrayBuilders.FloatBuilder;
import java.io.IOException;

final class FloatArrayDeserializer extends StdScalarDeserializer
{
    public FloatArrayDeserializer() { super(float[].class); }

    @Override
    public float[] deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        if (!p.isExpectedStartArrayToken()) {
            return deserializeSingle(p, ctxt);
        }

        FloatBuilder defBuffer = ctxt.getArrayBuilders().getFloatBuilder();
        float[] incoming = defBuffer.resetAndStart();
        int ix = 0;
        
        while (p.nextToken() != JsonToken.END_ARRAY) {
            float value = _parseFloatPrimitive(p, ctxt);

            if (ix >= incoming.length) {
                incoming = defBuffer.appendCompletedChunk(incoming, ix);
                ix = 0;
            }
            incoming[ix++] = value;
        }
        return defBuffer.completeAndClearBuffer(incoming, ix);
    }
    
    private final float[] deserializeSingle(JsonParser p, DeserializationContext ctxt)
            throws IOException
    {
        // An empty string may stand for null; a lone value may be wrapped into an array
        if (p.getCurrentToken() == JsonToken.VALUE_STRING && ctxt.isEnabled(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)) {
            if (p.getText().length() == 0) {
                return null;
            }
        }
        if (ctxt.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
            return new float[] { _parseFloatPrimitive(p, ctxt) };
        }
        throw ctxt.mappingException(_valueClass);
    }
}
