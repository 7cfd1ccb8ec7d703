package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

/** Base642 and afg against the JDK's Base64. */
public class Base64CodecsTest {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	@Test
	public void encodesAndDecodes() {
		byte[] data = new byte[60];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37);
		}
		afg variant = new afg("test", ALPHABET, true, '=', 76);
		for (int n = 0; n <= 5; n++) {
			byte[] part = Arrays.copyOf(data, n);
			String expected = Base64.getEncoder().encodeToString(part);
			assertEquals(expected, new String(Base642.encode(part)));
			assertArrayEquals(part, Base642.decode(expected));
			assertEquals("\"" + expected + "\"", variant.a(part, true));
		}
		String all = Base64.getEncoder().encodeToString(data);
		assertEquals(all.substring(0, 76) + "\\n" + all.substring(76), variant.a(data, false));
		assertEquals("QQ", new afg(variant, "bare", false, '=', 76).a(new byte[] {'A'}, false));
		assertEquals(63, variant.b('/'));
		assertEquals(-2, variant.b('='));
	}

	@Test
	public void rejectsBadInput() {
		assertThrows(IllegalArgumentException.class, () -> Base642.decode("QUJD="));
		assertThrows(IllegalArgumentException.class, () -> Base642.decode("QU*D"));
		assertThrows(IllegalArgumentException.class, () -> Base642.decode("QU\u00e9D"));
		assertThrows(IllegalArgumentException.class, () -> new afg("short", "ABC", true, '=', 76));
		assertEquals(-1, new afg("test", ALPHABET, true, '=', 76).b('\u00e9'));
	}
}
