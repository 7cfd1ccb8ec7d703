/*
 * Holds an int only in encoded form: set reverses the bit order of the value and then XORs it with
 * a fixed key, and get applies the XOR first and then the reversal to recover it. Arithmetic,
 * copying, equality, hashing and stream I/O all work on or through that encoded field, which is
 * the only int field the class keeps.
 */
package com.jalrorel.sdk.license.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Counter {
	 

	private int encoded;
	/**
	 * no cripto muscle
	 */
	private boolean raw=false;

	Checksum checksum=null;

	public Counter(int v) {
		set(v);
	}

	public static final void fill(Counter[] counters, int value) {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = new Counter(value);
		}
	}

	public static final Counter[] createArray(int size, int value) {
		Counter[] result = new Counter[size];

		Counter.fill(result, value);

		return result;
	}

	/**
	 * The result is built from the decoded value and is marked raw with the key store checksum, so
	 * it is not an exact clone of the source.
	 */
	static final Counter copy(Counter counter) {
		return createPlain(counter.get());
	}

	static final Counter createPlain(int value) {
		Counter result = new Counter(value);

		result.raw = true;
		result.checksum = SdkHelper.keyStore;

		return result;
	}

	public final int get() {
		int value = encoded;

		int result = 0;
		final int key = 0xf75af96e;

		value ^= key;

		int mask = 0;

		// Bit 31-i moves to bit i; for example, 1 becomes 0x80000000. Reversal is its own inverse,
		// so undoing the XOR and then reversing returns the value that set received.
		for (int i = 0; i < 32; i++) {
			mask = ((value >>> (31 - i)) & 0x00000001) << i;
			result |= mask;
		}

		return result;
	}

	public final int set(int value) {
		int decoded = value;
		int result = 0;
		final int key = 0xf75af96e;

		int mask = 0;

		for (int i = 0; i < 32; i++) {
			mask = ((decoded >>> (31 - i)) & 0x00000001) << i;
			result |= mask;
		}

		result ^= key;

		this.encoded = result;

		// Returns the plain value, so increment and decrement return the new count; an int
		// overflow wraps as in normal Java arithmetic.
		return value;
	}

	public final void assign(Counter counter) {
		this.encoded = counter.encoded;
	}

	/**
	 * The stream holds the encoded form, not the plain value.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		encoded = in.readInt();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(encoded);
	}

	public final int increment(int delta) {
		return set(get() + delta);
	}

	public final int decrement(int delta) {
		return set(get() - delta);
	}

	@Override
	public final boolean equals(Object object) {
		// Because the encoding is one-to-one, equal encoded fields mean equal values; a null or
		// non-Counter argument throws inside the try, and the method returns false.
		boolean result=false;

		try {
			result=(((Counter) object).encoded== encoded);
		} catch (Throwable e) {
			// Nothing
		}

		return result;
	}

	@Override
	public final int hashCode() {
		return encoded;
	}

	@Override
	public final String toString() {
		return "" + get();
	}
}
