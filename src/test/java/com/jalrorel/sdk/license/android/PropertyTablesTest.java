package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.junit.Test;

/** PropertyBasedCreator building a bean from its creator properties, HashIndex and SymbolTable. */
public class PropertyTablesTest {

	public static class Point {
		final int x;
		final String y;
		final String z;

		@JsonCreator
		public Point(@JsonProperty("x") int x, @JsonProperty("y") String y, @JacksonInject("z") String z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper().setInjectableValues(new InjectableValues.Std().addValue("z", "zz"));
	private final JsonParser parser;
	private final DeserializationContext ctxt;
	private final ValueInstantiator instantiator;

	public PropertyTablesTest() throws Exception {
		// The context needs a parser, but the creator test assigns its parameters by hand rather
		// than parsing them.
		parser = mapper.createParser("{}");
		ctxt = ((DefaultDeserializationContext) mapper.getDeserializationContext())
				.createInstance(mapper.getDeserializationConfig(), parser, mapper.getInjectableValues());
		// Point's own instantiator, so its creator properties are x, y and z in constructor order.
		instantiator = ((BeanDeserializerBase) ctxt.findRootValueDeserializer(mapper.constructType(Point.class))).getValueInstantiator();
	}

	@Test
	public void buildsBeanFromCreatorProperties() throws Exception {
		PropertyBasedCreator creator = new PropertyBasedCreator(new BeanInstantiator(instantiator, ctxt));
		DeserializationState state = creator.createState(parser, ctxt);
		state.assignParameter(creator.findProperty("y"), "b");
		Point point = (Point) creator.createBean(state);
		// x was never assigned, and the int parameter still gets 0.
		assertEquals(0, point.x);
		assertEquals("b", point.y);
		assertEquals("zz", point.z);
	}

	@Test
	public void hashIndexFindsReplacesRemovesAndIterates() {
		SettableBeanProperty[] props = instantiator.getFromObjectArguments(ctxt.getConfig());
		HashIndex index = new HashIndex(Arrays.asList(props));
		assertSame(props[0], index.get("x"));
		// A distinct String equal to "y" must find the entry, so lookups go by value, not by
		// identity.
		assertSame(props[1], index.get(new String("y")));
		// Same name but a new property object; replace must swap the entry stored under that name.
		SettableBeanProperty y = props[1].withName(PropertyName.construct("y"));
		index.replace(y);
		assertSame(y, index.get("y"));
		// Replacing a name the index lacks throws instead of adding it.
		assertThrows(NoSuchElementException.class, () -> index.replace(props[0].withName(PropertyName.construct("q"))));
		index.remove(props[0]);
		assertNull(index.get("x"));
		int count = 0;
		for (Iterator<?> it = index.iterator(); it.hasNext(); it.next()) {
			count++;
		}
		// Three creator properties minus the removed x leave 2, whether counted by iteration or by
		// size().
		assertEquals(2, count);
		assertEquals(2, index.size());
	}

	@Test
	public void symbolTableCanonicalisesAndMergesChildBack() {
		SymbolTable root = SymbolTable.createRoot();
		SymbolTable child = root.makeChild(true, true);
		String[] names = new String[200];
		for (int i = 0; i < names.length; i++) {
			char[] chars = ("name" + i).toCharArray();
			names[i] = child.findOrInsert(chars, 0, chars.length, SymbolTable.hashChars(chars, 0, chars.length));
		}
		// Releasing the child is what merges its 200 symbols back into the root.
		child.release();
		assertEquals(200, root.size());
		SymbolTable next = root.makeChild(true, true);
		for (int i = 0; i < names.length; i++) {
			char[] chars = ("xname" + i).toCharArray();
			// Offset 1 skips the leading "x", so the slice spells "name"+i and must return the
			// very instance the child stored.
			assertSame(names[i], next.findOrInsert(chars, 1, chars.length - 1, SymbolTable.hashChars(chars, 1, chars.length - 1)));
		}
		// All 200 were found, not added, so the size stays at 200.
		assertEquals(200, next.size());
		// The stored instance is the interned literal itself.
		assertSame("name7", names[7]);
	}
}
