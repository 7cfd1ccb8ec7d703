package com.jalrorel.sdk.license.android;

import java.util.Arrays;

public final class afg {
	final String a;
	final boolean b;
	final char c;
	final int d;
	private final int[] e = new int[128];
	private final char[] f = new char[64];
	private final byte[] g = new byte[64];

	public afg(afg base, String name, int maxLineLength) {
		this(base, name, base.b, base.c, maxLineLength);
	}

	public afg(afg base, String name, boolean paddingEnabled, char paddingChar, int maxLineLength) {
		this.a = name;
		System.arraycopy(base.g, 0, this.g, 0, base.g.length);
		System.arraycopy(base.f, 0, this.f, 0, base.f.length);
		System.arraycopy(base.e, 0, this.e, 0, base.e.length);
		this.b = paddingEnabled;
		this.c = paddingChar;
		this.d = maxLineLength;
	}

	public afg(String name, String base64Alphabet, boolean paddingEnabled, char paddingChar, int maxLineLength) {
		this.a = name;
		this.b = paddingEnabled;
		this.c = paddingChar;
		this.d = maxLineLength;
		final int length = base64Alphabet.length();
		if (length != 64) {
			throw new IllegalArgumentException("Base64Alphabet length must be exactly 64 (was " + length + ")");
		}
		base64Alphabet.getChars(0, length, this.f, 0);
		Arrays.fill(this.e, -1);
		for (int i = 0; i < length; ++i) {
			final char ch = this.f[i];
			this.g[i] = (byte)ch;
			this.e[ch] = i;
		}
		if (paddingEnabled) {
			this.e[paddingChar] = -2;
		}
	}

	public int a(int input, int len, char[] output, int outputPtr) {
		output[outputPtr++] = this.f[input >> 18 & 0x3F];
		output[outputPtr++] = this.f[input >> 12 & 0x3F];
		if (this.b) {
			output[outputPtr++] = ((len == 2) ? this.f[input >> 6 & 0x3F] : this.c);
			output[outputPtr++] = this.c;
		} else if (len == 2) {
			output[outputPtr++] = this.f[input >> 6 & 0x3F];
		}
		return outputPtr;
	}

	public int a(int input, char[] output, int outputPtr) {
		output[outputPtr++] = this.f[input >> 18 & 0x3F];
		output[outputPtr++] = this.f[input >> 12 & 0x3F];
		output[outputPtr++] = this.f[input >> 6 & 0x3F];
		output[outputPtr++] = this.f[input & 0x3F];
		return outputPtr;
	}

	public String a(byte[] input, boolean addQuotes) {
		final int length = input.length;
		final StringBuilder sb = new StringBuilder(length + (length >> 2) + (length >> 3));
		if (addQuotes) {
			sb.append('\"');
		}
		// number of 4-char groups left before a line break is written
		int chunksBeforeLf = this.c() >> 2;
		int ptr = 0;
		int bits;
		for (int left = length - 3; ptr <= left; ) {
			final int firstByte = input[ptr++] << 8;
			final int nextByte = input[ptr++] & 0xFF;
			bits = (firstByte | nextByte) << 8 | (input[ptr++] & 0xFF);
			this.a(sb, bits);
			if (--chunksBeforeLf <= 0) {
				sb.append('\\');
				sb.append('n');
				chunksBeforeLf = this.c() >> 2;
			}
		}
		final int remaining = length - ptr;
		if (remaining > 0) {
			bits = input[ptr++] << 16;
			if (remaining == 2) {
				bits |= (input[ptr++] & 0xFF) << 8;
			}
			this.a(sb, bits, remaining);
		}
		if (addQuotes) {
			sb.append('\"');
		}
		return sb.toString();
	}

	public void a(StringBuilder sb, int bits) {
		sb.append(this.f[bits >> 18 & 0x3F]);
		sb.append(this.f[bits >> 12 & 0x3F]);
		sb.append(this.f[bits >> 6 & 0x3F]);
		sb.append(this.f[bits & 0x3F]);
	}

	public void a(StringBuilder sb, int bits, int byteLen) {
		sb.append(this.f[bits >> 18 & 0x3F]);
		sb.append(this.f[bits >> 12 & 0x3F]);
		if (this.b) {
			sb.append((byteLen == 2) ? this.f[bits >> 6 & 0x3F] : this.c);
			sb.append(this.c);
		} else if (byteLen == 2) {
			sb.append(this.f[bits >> 6 & 0x3F]);
		}
	}

	public boolean a() {
		return this.b;
	}

	public boolean a(char ch) {
		return ch == this.c;
	}

	public boolean a(int value) {
		return value == this.c;
	}

	public char b() {
		return this.c;
	}

	public int b(char ch) {
		return (ch <= '\u007f') ? this.e[ch] : -1;
	}

	public int c() {
		return this.d;
	}

	@Override
	public String toString() {
		return this.a;
	}
}
