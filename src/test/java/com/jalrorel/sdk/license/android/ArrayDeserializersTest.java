package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import java.io.IOException;
import org.junit.Test;

/** The int, long, float and byte array deserializers, called as Jackson calls them. */
public class ArrayDeserializersTest {

	/**
	 * Builds the deserialization context from the mapper's own config, so features enabled on the
	 * mapper are the ones the deserializer sees.
	 */
	static Object read(JsonDeserializer<?> deser, String json, DeserializationFeature... features) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		for (DeserializationFeature feature : features) {
			mapper.enable(feature);
		}
		JsonParser p = mapper.createParser(json);
		// deserialize is called with the parser already on the first token, as Jackson calls it;
		// without nextToken the current token would be null.
		p.nextToken();
		return deser.deserialize(p, ((DefaultDeserializationContext) mapper.getDeserializationContext())
				.createInstance(mapper.getDeserializationConfig(), p, null));
	}

	@Test
	public void readsArraysAndSingleValues() throws Exception {
		// Elements 0, 7, 14 … up to 99 * 7 = 693; the same loop fills the expected array.
		StringBuilder json = new StringBuilder("[0");
		int[] ints = new int[100];
		for (int i = 1; i < ints.length; i++) {
			json.append(',').append(ints[i] = i * 7);
		}
		assertArrayEquals(ints, (int[]) read(new IntArrayDeserializer(), json + "]"));
		// 1L << 40 = 1099511627776, out of int range, so the long path is really exercised.
		assertArrayEquals(new long[] {1L << 40, -2}, (long[]) read(new LongArrayDeserializer(), "[1099511627776,-2]"));
		assertArrayEquals(new float[] {1.5f, 0f}, (float[]) read(new FloatArrayDeserializer(), "[1.5,0]"), 0f);
		// A null element reads as byte 0, and a JSON string is read as Base64: "AQI=" gives bytes
		// 1 and 2.
		assertArrayEquals(new byte[] {1, -2, 0}, (byte[]) read(new ByteArrayDeserializer(), "[1,-2,null]"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) read(new ByteArrayDeserializer(), "\"AQI=\""));

		DeserializationFeature single = DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY;
		assertArrayEquals(new int[] {5}, (int[]) read(new IntArrayDeserializer(), "5", single));
		assertArrayEquals(new long[] {5}, (long[]) read(new LongArrayDeserializer(), "5", single));
		assertArrayEquals(new float[] {5}, (float[]) read(new FloatArrayDeserializer(), "5", single), 0f);
		assertArrayEquals(new byte[] {5}, (byte[]) read(new ByteArrayDeserializer(), "5", single));
		// With this feature an empty string gives null, not an empty array; the byte deserializer
		// is not checked for it.
		DeserializationFeature empty = DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT;
		assertNull(read(new IntArrayDeserializer(), "\"\"", empty));
		assertNull(read(new LongArrayDeserializer(), "\"\"", empty));
		assertNull(read(new FloatArrayDeserializer(), "\"\"", empty));
	}

	@Test
	public void refusesWrongTokens() {
		// Without ACCEPT_SINGLE_VALUE_AS_ARRAY a bare scalar is refused, and without
		// ACCEPT_EMPTY_STRING_AS_NULL_OBJECT so is "".
		assertThrows(JsonMappingException.class, () -> read(new IntArrayDeserializer(), "5"));
		assertThrows(JsonMappingException.class, () -> read(new LongArrayDeserializer(), "true"));
		assertThrows(JsonMappingException.class, () -> read(new FloatArrayDeserializer(), "\"\""));
		// Even with single values accepted, a boolean is refused as a byte.
		assertThrows(JsonMappingException.class, () -> read(new ByteArrayDeserializer(), "true", DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY));
		assertThrows(JsonMappingException.class, () -> read(new ByteArrayDeserializer(), "[1,true]"));
		assertThrows(JsonMappingException.class, () -> read(new IntArrayDeserializer(), "[1,{}]"));
	}
}
