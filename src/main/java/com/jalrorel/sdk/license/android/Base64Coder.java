/*
 * Converts between bytes and standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding)
 * using two lookup tables built once in static initializers. The decoder needs an input length
 * that is a multiple of four and rejects any character outside the alphabet. The encoder always
 * pads its output to whole four-character groups.
 */
package com.jalrorel.sdk.license.android;

public final class Base64Coder {

	private Base64Coder() {
	}

	private static final String lineSeparator = System.getProperty("line.separator");
	private static char[] encodeTable = new char[64];
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			encodeTable[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			encodeTable[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			encodeTable[i++] = c;
		}
		encodeTable[i++] = '+';
		encodeTable[i++] = '/';
	}
	/**
	 * Indexed by character code 0–127 and holding -1 for characters outside the alphabet, so the
	 * decoder can reject a character with one lookup.
	 */
	private static byte[] decodeTable = new byte[128];
	static {
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			decodeTable[encodeTable[i]] = (byte) i;
		}
	}

	public static byte[] decode(final String s) {
		return decode(s.toCharArray());
	}

	public static byte[] decode(final char[] in) {
		return decode(in, 0, in.length);
	}

	public static byte[] decode(final char[] in, int iOff, int iLen) {
		if (iLen % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Padding is stripped before the output is sized: for "TWE=", iLen drops to 3 and oLen is
		// (3*3)/4 = 2 bytes.
		while (iLen > 0 && in[iOff + iLen - 1] == '=') {
			iLen--;
		}
		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];
		int ip = iOff;
		final int iEnd = iOff + iLen;
		int op = 0;
		while (ip < iEnd) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// Characters missing from the last group count as 'A' (value 0), so the shift
			// arithmetic stays the same for every group; the op < oLen checks below then drop the
			// bytes those zeros would produce.
			int i2 = ip < iEnd ? in[ip++] : 'A';
			int i3 = ip < iEnd ? in[ip++] : 'A';
			// This range check has to come before the table lookups, because decodeTable has only
			// 128 entries and a larger char would index past its end.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int b0 = decodeTable[i0];
			int b1 = decodeTable[i1];
			int b2 = decodeTable[i2];
			int b3 = decodeTable[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			if (op < oLen) {
				out[op++] = (byte) o1;
			}
			if (op < oLen) {
				out[op++] = (byte) o2;
			}
		}
		return out;
	}

	public static char[] encode(final byte[] in) {
		return encode(in, 0, in.length);
	}

	public static char[] encode(final byte[] in, int iOff, int iLen) {
		// oDataLen counts the real Base64 characters and oLen rounds up to whole groups. For 2
		// input bytes, oDataLen is (8+2)/3 = 3 and oLen is 4, so the fourth character becomes '='.
		int oDataLen = (iLen * 4 + 2) / 3;
		int oLen = ((iLen + 2) / 3) * 4;
		char[] out = new char[oLen];
		int ip = iOff;
		final int iEnd = iOff + iLen;
		int op = 0;
		while (ip < iEnd) {
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
			int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = encodeTable[o0];
			out[op++] = encodeTable[o1];
			out[op] = op < oDataLen ? encodeTable[o2] : '=';
			op++;
			out[op] = op < oDataLen ? encodeTable[o3] : '=';
			op++;
		}
		return out;
	}

}
