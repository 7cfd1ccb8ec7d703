package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

/** Base64Coder and Base64Variant against the JDK's Base64. */
public class Base64CodecsTest {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	@Test
	public void encodesAndDecodes() {
		byte[] data = new byte[60];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37);
		}
		// Padding on with '=' and lines of 76 characters.
		Base64Variant variant = new Base64Variant("test", ALPHABET, true, '=', 76);
		// Lengths 0 to 5 cover every remainder modulo 3, both with and without a full group before
		// it.
		for (int n = 0; n <= 5; n++) {
			byte[] part = Arrays.copyOf(data, n);
			String expected = Base64.getEncoder().encodeToString(part);
			assertEquals(expected, new String(Base64Coder.encode(part)));
			assertArrayEquals(part, Base64Coder.decode(expected));
			assertEquals("\"" + expected + "\"", variant.encode(part, true));
		}
		String all = Base64.getEncoder().encodeToString(data);
		// 60 bytes encode to 80 characters, so one break falls after the 76th. With false there
		// are no quotes, and the break comes out as the two characters backslash and n.
		assertEquals(all.substring(0, 76) + "\\n" + all.substring(76), variant.encode(data, false));
		// With padding off, one byte gives two characters and no "==".
		assertEquals("QQ", new Base64Variant(variant, "bare", false, '=', 76).encode(new byte[] {'A'}, false));
		assertEquals(63, variant.decodeBase64Char('/'));
		// The pad character decodes to -2; a character outside the alphabet gives -1, as the last
		// line of rejectsBadInput shows.
		assertEquals(-2, variant.decodeBase64Char('='));
	}

	@Test
	public void rejectsBadInput() {
		// Padding after a complete four-character group is refused.
		assertThrows(IllegalArgumentException.class, () -> Base64Coder.decode("QUJD="));
		assertThrows(IllegalArgumentException.class, () -> Base64Coder.decode("QU*D"));
		assertThrows(IllegalArgumentException.class, () -> Base64Coder.decode("QU\u00e9D"));
		// An alphabet shorter than 64 characters is refused.
		assertThrows(IllegalArgumentException.class, () -> new Base64Variant("short", "ABC", true, '=', 76));
		assertEquals(-1, new Base64Variant("test", ALPHABET, true, '=', 76).decodeBase64Char('\u00e9'));
	}
}
