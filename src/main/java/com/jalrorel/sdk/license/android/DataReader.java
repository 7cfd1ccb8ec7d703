package com.jalrorel.sdk.license.android;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads the SDK's records and answers. */
public class DataReader extends DataInputStream {
	public DataReader(final InputStream in) {
		super(in);
	}
}
