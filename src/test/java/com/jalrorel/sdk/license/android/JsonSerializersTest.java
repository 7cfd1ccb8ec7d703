package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import org.junit.Test;

/** IndexedListSerializer, CollectionSerializer and EnumMapSerializer writing through Jackson's generator and provider. */
public class JsonSerializersTest {

	enum Key { A, B }

	public static class Item {
		public int n = 1;
	}

	/**
	 * Its getter throws, so writing it fails inside the container.
	 */
	public static class Broken {
		public int getN() {
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * Default typing for non-final types, so values like Item are written as [class name, value].
	 * Integer, String and Boolean are final and stay bare.
	 */
	private final ObjectMapper mapper = new ObjectMapper().activateDefaultTyping(
			BasicPolymorphicTypeValidator.builder().allowIfBaseType(Object.class).build(), ObjectMapper.DefaultTyping.NON_FINAL);
	private final SerializerProvider provider = mapper.getSerializerProviderInstance();
	private final JavaType any = mapper.constructType(Object.class);
	/**
	 * How Item is written when a type serializer is given.
	 */
	private final String item = "[\"" + Item.class.getName() + "\",{\"n\":1}]";

	private String write(JsonSerializer ser, Object value) throws IOException {
		StringWriter out = new StringWriter();
		try (JsonGenerator gen = mapper.getFactory().createGenerator(out)) {
			ser.serialize(value, gen, provider);
		}
		return out.toString();
	}

	@Test
	public void writesListsCollectionsAndEnumMaps() throws Exception {
		TypeSerializer typed = mapper.getSerializerFactory().createTypeSerializer(mapper.getSerializationConfig(), any);
		assertEquals("[1,null,\"x\"]", write(new IndexedListSerializer(any, false, null, null, null), Arrays.asList(1, null, "x")));
		assertEquals("[" + item + ",null]", write(new IndexedListSerializer(any, false, typed, null, null), Arrays.asList(new Item(), null)));
		// Without a type serializer, Item is written bare even though the mapper has default
		// typing.
		assertEquals("[true,null,{\"n\":1}]", write(new CollectionSerializer(any, false, null, null, null), new LinkedHashSet<>(Arrays.asList(true, null, new Item()))));
		JsonSerializer itemSerializer = provider.findValueSerializer(Item.class);
		// With a fixed element serializer, the type serializer still wraps each element.
		assertEquals("[" + item + ",null]", write(new CollectionSerializer(any, false, typed, null, itemSerializer), Arrays.asList(new Item(), null)));

		EnumMap<Key, Object> map = new EnumMap<>(Key.class);
		map.put(Key.A, 1);
		map.put(Key.B, null);
		assertEquals("{\"A\":1,\"B\":null}", write(new EnumMapSerializer(any, false, null, null, null, null), map));
		map.put(Key.B, 2);
		// Static typing with Integer values; resolve is called as Jackson would call it before the
		// first use.
		EnumMapSerializer fixed = new EnumMapSerializer(mapper.constructType(Integer.class), true, null, null, null, null);
		fixed.resolve(provider);
		assertEquals("{\"A\":1,\"B\":2}", write(fixed, map));
	}

	@Test
	public void failuresNameTheElement() {
		JsonMappingException e = assertThrows(JsonMappingException.class,
				() -> write(new IndexedListSerializer(any, false, null, null, null), Arrays.asList(1, new Broken())));
		// The failure's path names the index of the failing element, 1 here; for the map it is the
		// key name.
		assertEquals(1, e.getPath().get(0).getIndex());
		EnumMap<Key, Object> map = new EnumMap<>(Key.class);
		map.put(Key.B, new Broken());
		e = assertThrows(JsonMappingException.class, () -> write(new EnumMapSerializer(any, false, null, null, null, null), map));
		assertEquals("B", e.getPath().get(0).getFieldName());
	}
}
