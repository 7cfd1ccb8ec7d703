package com.jalrorel.sdk.license.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the SDK's records and answers. */
public class DataReader extends DataInputStream {
	public DataReader(final InputStream in) {
		super(in);
	}

	/** A text written by DataWriter.writeString: a flag, then the text if it is not null. */
	public String readString() throws IOException {
		// A false flag reads as null, with no text after it.
		return readBoolean() ? readUTF() : null;
	}

	/** All that is left. */
	public byte[] readAll() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte to the end of the stream; with nothing left it gives an empty array.
		for (int b; (b = read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	public void readInts(final int[] values) throws IOException {
		// Fills the whole array; a stream that ends first throws EOFException.
		for (int i = 0; i < values.length; i++)
			values[i] = readInt();
	}
}
