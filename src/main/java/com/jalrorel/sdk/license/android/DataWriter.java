package com.jalrorel.sdk.license.android;

import java.io.DataOutputStream;
import java.io.OutputStream;

/** Writes the SDK's records. */
public class DataWriter extends DataOutputStream {
	public DataWriter(final OutputStream out) {
		super(out);
	}
}
