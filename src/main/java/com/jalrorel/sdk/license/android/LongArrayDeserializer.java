/*
 * Jackson deserializer that builds a long[] from a JSON array, filling fixed chunks from the
 * context's reusable LongBuilder instead of growing one array. Input that is not an array goes to
 * deserializeSingle, which applies the context's empty-string and single-value features.
 */
package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.util.ArrayBuilders.LongBuilder;
import java.io.IOException;

final class LongArrayDeserializer extends StdScalarDeserializer {
	
	public LongArrayDeserializer() {
		super(long[].class);
	}

	@Override
	public long[] deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		if (!jp.isExpectedStartArrayToken()) {
			return deserializeSingle(jp, ctxt);
		}
		final LongBuilder builder = ctxt.getArrayBuilders().getLongBuilder();
		long[] elements = builder.resetAndStart();
		int count = 0;
		// When a chunk fills, appendCompletedChunk keeps it and hands back a new chunk with count
		// reset. completeAndClearBuffer then joins all chunks into one array of exact length.
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			final long element = _parseLongPrimitive(jp, ctxt);
			if (count >= elements.length) {
				elements = builder.appendCompletedChunk(elements, count);
				count = 0;
			}
			elements[count++] = element;
		}
		return builder.completeAndClearBuffer(elements, count);
	}

	/**
	 * An empty string gives null only when ACCEPT_EMPTY_STRING_AS_NULL_OBJECT is on. A scalar
	 * becomes a one-element array only when ACCEPT_SINGLE_VALUE_AS_ARRAY is on; otherwise a
	 * mapping exception is thrown.
	 */
	private final long[] deserializeSingle(JsonParser jp, DeserializationContext ctxt) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
			if (ctxt.isEnabled(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)) {
				if (jp.getText().length() == 0) {
					return null;
				}
			}
		}
		if (ctxt.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
			return new long[] { _parseLongPrimitive(jp, ctxt) };
		}
		throw ctxt.mappingException(_valueClass);
	}
	
}
