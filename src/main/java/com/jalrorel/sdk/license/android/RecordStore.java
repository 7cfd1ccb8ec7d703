package com.jalrorel.sdk.license.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A named store of numbered records (from 1), kept as one file in the app's private storage;
 * every change is written through.
 */
public final class RecordStore {
	private final File file;
	private final Vector records = new Vector();

	private RecordStore(final File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			final DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// File layout: the record count, then each record's length and bytes. The ints are
				// big-endian, as DataOutputStream writes them.
				for (int n = in.readInt(); n > 0; n--) {
					final byte[] r = new byte[in.readInt()];
					in.readFully(r);
					records.addElement(r);
				}
			} finally {
				in.close();
			}
		}
	}

	private static File fileOf(final String name) throws IOException {
		final File dir = new File(Platform.context().getFilesDir(), "rms");
		dir.mkdirs();
		// The name is URL-encoded, so any name maps to a single file name inside the folder.
		return new File(dir, "rs_" + URLEncoder.encode(name, "UTF-8"));
	}

	public static RecordStore openRecordStore(final String name,
			final boolean create) throws IOException {
		final File f = fileOf(name);
		if (!create && !f.exists())
			throw new IOException("no record store " + name);
		final RecordStore rs = new RecordStore(f);
		// A new store is written at once, so its file exists holding a count of 0.
		if (!f.exists())
			rs.write();
		return rs;
	}

	public static void deleteRecordStore(final String name) throws IOException {
		// A missing store and one that cannot be deleted both throw.
		if (!fileOf(name).delete())
			throw new IOException("no record store " + name);
	}

	public int getNumRecords() {
		return records.size();
	}

	public byte[] getRecord(final int id) {
		// Ids start at 1. A copy is returned so that callers cannot change the stored record.
		return ((byte[]) records.elementAt(id - 1)).clone();
	}

	public int addRecord(final byte[] data, final int offset, final int length)
			throws IOException {
		records.addElement(copy(data, offset, length));
		write();
		// The new record's id equals the new size, so the first record added gets id 1.
		return records.size();
	}

	public void setRecord(final int id, final byte[] data, final int offset,
			final int length) throws IOException {
		records.setElementAt(copy(data, offset, length), id - 1);
		write();
	}

	/**
	 * Nothing to release: each write opens and closes its own file.
	 */
	public void closeRecordStore() {
	}

	private static byte[] copy(final byte[] data, final int offset, final int length) {
		final byte[] r = new byte[length];
		System.arraycopy(data, offset, r, 0, length);
		return r;
	}

	private void write() throws IOException {
		// The whole store is serialized in memory, then the file is rewritten in full on every
		// change.
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			final byte[] r = (byte[]) records.elementAt(i);
			out.writeInt(r.length);
			out.write(r);
		}
		final FileOutputStream f = new FileOutputStream(file);
		try {
			f.write(buf.toByteArray());
		} finally {
			f.close();
		}
	}
}
