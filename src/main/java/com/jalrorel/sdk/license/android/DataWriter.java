package com.jalrorel.sdk.license.android;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the SDK's records. */
public class DataWriter extends DataOutputStream {
	public DataWriter(final OutputStream out) {
		super(out);
	}

	/** Writes whether the text is there, then the text. */
	public void writeString(final String text) throws IOException {
		// The flag lets null and an empty text be told apart when read back.
		writeBoolean(text != null);
		if (text != null)
			writeUTF(text);
	}

	public void writeInts(final int[] values) throws IOException {
		// Four bytes per value, big-endian, with no count before them.
		for (int i = 0; i < values.length; i++)
			writeInt(values[i]);
	}
}
