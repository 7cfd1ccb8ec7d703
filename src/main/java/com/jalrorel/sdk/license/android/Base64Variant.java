package com.jalrorel.sdk.license.android;

import java.util.Arrays;

public final class Base64Variant {
	final String name;
	final boolean usesPadding;
	final char paddingChar;
	final int maxLineLength;
	/**
	 * -1 marks characters outside the alphabet and -2 marks the padding character; the table
	 * covers only chars below 128.
	 */
	private final int[] asciiToBase64 = new int[128];
	private final char[] base64ToAsciiC = new char[64];
	private final byte[] base64ToAsciiB = new byte[64];

	/**
	 * Copies the base alphabet and padding and changes only the name and line length.
	 */
	public Base64Variant(Base64Variant base, String name, int maxLineLength) {
		this(base, name, base.usesPadding, base.paddingChar, maxLineLength);
	}

	public Base64Variant(Base64Variant base, String name, boolean paddingEnabled, char paddingChar, int maxLineLength) {
		this.name = name;
		System.arraycopy(base.base64ToAsciiB, 0, this.base64ToAsciiB, 0, base.base64ToAsciiB.length);
		System.arraycopy(base.base64ToAsciiC, 0, this.base64ToAsciiC, 0, base.base64ToAsciiC.length);
		System.arraycopy(base.asciiToBase64, 0, this.asciiToBase64, 0, base.asciiToBase64.length);
		this.usesPadding = paddingEnabled;
		this.paddingChar = paddingChar;
		this.maxLineLength = maxLineLength;
	}

	public Base64Variant(String name, String base64Alphabet, boolean paddingEnabled, char paddingChar, int maxLineLength) {
		this.name = name;
		this.usesPadding = paddingEnabled;
		this.paddingChar = paddingChar;
		this.maxLineLength = maxLineLength;
		final int length = base64Alphabet.length();
		if (length != 64) {
			throw new IllegalArgumentException("Base64Alphabet length must be exactly 64 (was " + length + ")");
		}
		base64Alphabet.getChars(0, length, this.base64ToAsciiC, 0);
		Arrays.fill(this.asciiToBase64, -1);
		for (int i = 0; i < length; ++i) {
			final char ch = this.base64ToAsciiC[i];
			this.base64ToAsciiB[i] = (byte)ch;
			// A char of 128 or above in the alphabet throws ArrayIndexOutOfBoundsException.
			this.asciiToBase64[ch] = i;
		}
		if (paddingEnabled) {
			// The padding char must also be below 128, and it must not be in the alphabet, or it
			// overwrites that entry.
			this.asciiToBase64[paddingChar] = -2;
		}
	}

	public int encodeBase64Partial(int input, int len, char[] output, int outputPtr) {
		output[outputPtr++] = this.base64ToAsciiC[input >> 18 & 0x3F];
		output[outputPtr++] = this.base64ToAsciiC[input >> 12 & 0x3F];
		if (this.usesPadding) {
			output[outputPtr++] = ((len == 2) ? this.base64ToAsciiC[input >> 6 & 0x3F] : this.paddingChar);
			output[outputPtr++] = this.paddingChar;
		} else if (len == 2) {
			output[outputPtr++] = this.base64ToAsciiC[input >> 6 & 0x3F];
		}
		return outputPtr;
	}

	public int encodeBase64Chunk(int input, char[] output, int outputPtr) {
		output[outputPtr++] = this.base64ToAsciiC[input >> 18 & 0x3F];
		output[outputPtr++] = this.base64ToAsciiC[input >> 12 & 0x3F];
		output[outputPtr++] = this.base64ToAsciiC[input >> 6 & 0x3F];
		output[outputPtr++] = this.base64ToAsciiC[input & 0x3F];
		return outputPtr;
	}

	public String encode(byte[] input, boolean addQuotes) {
		final int length = input.length;
		// The capacity estimate covers the output for whole groups. For example, 30 bytes gives
		// 30+7+3 = 40, which is exactly 10 groups of 4.
		final StringBuilder sb = new StringBuilder(length + (length >> 2) + (length >> 3));
		if (addQuotes) {
			sb.append('\"');
		}
		// number of 4-char groups left before a line break is written
		int chunksBeforeLf = this.getMaxLineLength() >> 2;
		int ptr = 0;
		int bits;
		// Takes whole 3-byte groups only; with fewer than 3 bytes, left is negative and the loop
		// is skipped.
		for (int left = length - 3; ptr <= left; ) {
			// The first byte is not masked. Its sign bits land above bit 23, which the 6-bit
			// lookups never read.
			bits = (input[ptr++] << 8 | input[ptr++] & 0xFF) << 8 | (input[ptr++] & 0xFF);
			this.encodeBase64Chunk(sb, bits);
			if (--chunksBeforeLf <= 0) {
				// Writes a backslash and an 'n', an escaped newline as inside a quoted JSON
				// string, not a line feed.
				sb.append('\\');
				sb.append('n');
				chunksBeforeLf = this.getMaxLineLength() >> 2;
			}
		}
		// Whatever is left over is 1 or 2 bytes. With padding this gives "xx==" or "xxx="; without
		// it, 2 or 3 chars.
		final int remaining = length - ptr;
		if (remaining > 0) {
			bits = input[ptr++] << 16;
			if (remaining == 2) {
				bits |= (input[ptr++] & 0xFF) << 8;
			}
			this.encodeBase64Partial(sb, bits, remaining);
		}
		if (addQuotes) {
			sb.append('\"');
		}
		return sb.toString();
	}

	public void encodeBase64Chunk(StringBuilder sb, int bits) {
		sb.append(this.base64ToAsciiC[bits >> 18 & 0x3F]);
		sb.append(this.base64ToAsciiC[bits >> 12 & 0x3F]);
		sb.append(this.base64ToAsciiC[bits >> 6 & 0x3F]);
		sb.append(this.base64ToAsciiC[bits & 0x3F]);
	}

	public void encodeBase64Partial(StringBuilder sb, int bits, int byteLen) {
		sb.append(this.base64ToAsciiC[bits >> 18 & 0x3F]);
		sb.append(this.base64ToAsciiC[bits >> 12 & 0x3F]);
		if (this.usesPadding) {
			sb.append((byteLen == 2) ? this.base64ToAsciiC[bits >> 6 & 0x3F] : this.paddingChar);
			sb.append(this.paddingChar);
		} else if (byteLen == 2) {
			sb.append(this.base64ToAsciiC[bits >> 6 & 0x3F]);
		}
	}

	public boolean usesPadding() {
		return this.usesPadding;
	}

	public boolean usesPaddingChar(char ch) {
		return ch == this.paddingChar;
	}

	public boolean usesPaddingChar(int value) {
		return value == this.paddingChar;
	}

	public char getPaddingChar() {
		return this.paddingChar;
	}

	public int decodeBase64Char(char ch) {
		// Chars above 127 give -1 instead of indexing past the 128-entry table.
		return (ch <= '\u007f') ? this.asciiToBase64[ch] : -1;
	}

	public int getMaxLineLength() {
		return this.maxLineLength;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
