/*
 * Turns a JSON value into a byte array for Jackson. A string is read as Base64 binary, an embedded
 * byte[] is returned as it is, and an array of numbers is collected element by element through the
 * context's reusable ByteBuilder. Any other token goes to handleNonArray, which, depending on the
 * context's deserialization features, yields null, a one-element array or a mapping exception.
 */
package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.util.ArrayBuilders.ByteBuilder;
import java.io.IOException;

final class ByteArrayDeserializer extends StdDeserializer {
	public ByteArrayDeserializer() {
		super(byte[].class);
	}

	/**
	 * Returns null for an empty string only when ACCEPT_EMPTY_STRING_AS_NULL_OBJECT is on.
	 * Otherwise it requires ACCEPT_SINGLE_VALUE_AS_ARRAY, so a lone 7 becomes {7} and a JSON null
	 * becomes {0}.
	 */
	private final byte[] handleNonArray(JsonParser jp, DeserializationContext ctxt) throws IOException {
		if (jp.getCurrentToken() == JsonToken.VALUE_STRING && ctxt.isEnabled(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT) && jp.getText().length() == 0) {
			return null;
		}
		if (!ctxt.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)) {
			throw ctxt.mappingException(_valueClass);
		}
		JsonToken token = jp.getCurrentToken();
		byte converted;
		if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
			converted = jp.getByteValue();
		} else {
			if (token != JsonToken.VALUE_NULL) {
				// The exception names the component type byte, since the token was being read as a
				// single element.
				throw ctxt.mappingException(_valueClass.getComponentType());
			}
			converted = 0;
		}
		return new byte[] { converted };
	}

	@Override
	public byte[] deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		JsonToken token = jp.getCurrentToken();
		byte[] array;
		if (token == JsonToken.VALUE_STRING) {
			array = jp.getBinaryValue(ctxt.getBase64Variant());
		} else {
			if (token == JsonToken.VALUE_EMBEDDED_OBJECT) {
				final Object embedded = jp.getEmbeddedObject();
				if (embedded == null) {
					return null;
				}
				if (embedded instanceof byte[]) {
					return (byte[])embedded;
				}
			}
			if (jp.isExpectedStartArrayToken()) {
				final ByteBuilder buffer = ctxt.getArrayBuilders().getByteBuilder();
				byte[] chunk = buffer.resetAndStart();
				int n = 0;
				while (true) {
					final JsonToken next = jp.nextToken();
					if (next == JsonToken.END_ARRAY) {
						break;
					}
					byte value;
					if (next == JsonToken.VALUE_NUMBER_INT || next == JsonToken.VALUE_NUMBER_FLOAT) {
						value = jp.getByteValue();
					} else {
						// Only numeric and null elements are accepted, and a null element is
						// stored as 0.
						if (next != JsonToken.VALUE_NULL) {
							throw ctxt.mappingException(_valueClass.getComponentType());
						}
						value = 0;
					}
					// When the chunk is full it is handed to the builder, which returns a fresh
					// chunk; n restarts at 0 so writes stay inside the new chunk.
					if (n >= chunk.length) {
						chunk = buffer.appendCompletedChunk(chunk, n);
						n = 0;
					}
					chunk[n++] = value;
				}
				// Joins the completed chunks with the first n bytes of the last one, so for
				// example [1,2,null] yields {1,2,0}.
				array = buffer.completeAndClearBuffer(chunk, n);
			} else {
				array = this.handleNonArray(jp, ctxt);
			}
		}
		return array;
	}
}
