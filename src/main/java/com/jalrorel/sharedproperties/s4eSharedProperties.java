/*
 * Keeps numbered key/value stores in files under a fixed directory on external storage, and
 * callers exchange them as "key=value;key=value" strings. Each file holds an int with the raw
 * payload length, then one writeUTF string: the Base64 of that payload after a chained XOR. Writes
 * merge the incoming pairs into what is on disk. A value equal to sharedPropertiesDeleteKey
 * removes its key when the file is written. Failures are swallowed: reads give null or 0, and
 * writes fail silently.
 */
package com.jalrorel.sharedproperties;

import android.os.Environment;

import com.jalrorel.sdk.license.android.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class s4eSharedProperties {

	//-------- constants ----------

	public static final int ERR_NONE = 0;
	public static final int ERR_PARAM = 1;

	//-----------------------------

	private static final String SHARED_DIR = new String(new byte[] {
		0x68, 0x65, 0x72, 0x6F, 0x63, 0x72, 0x61, 0x66, 0x74,
	});

	private static final byte[] SHARED_PROPERTIES_FILE = { 0x6b, 0x64, 0x73, 0x63, 0x68, 0x73, 0x68, 0x70 };

	//-----------------------------

	public static final String sharedPropertiesDeleteKey = new String(new byte[] {
		0x2d, 0x73, 0x79, 0x73, 0x5f, 0x64, 0x65, 0x6c, 0x5f, 0x6b, 0x65, 0x79, 0x2d
	});

	//-----------------------------

	public String s4eSharedPropertiesRead(final int fileNo) {
		// Null when the file is absent or unreadable, and also when it holds no pairs, since
		// propertyTableToString returns null for an empty table.
		final Hashtable<String, String> resultTable = readPropertyTableFromFile(getFileName(fileNo));
		return (resultTable != null ? propertyTableToString(resultTable) : null);
	}

	public void s4eSharedPropertiesWrite(final int fileNo, final String curData) {
		final Hashtable<String, String> fileTable = readPropertyTableFromFile(getFileName(fileNo));
		Hashtable<String, String> curTable = stringToTable(curData);
		// If the file is missing or unreadable, only the incoming pairs are written.
		if (fileTable != null) {
			// new values replace the stored ones
			fileTable.putAll(curTable);
			curTable = fileTable;
		}
		// A pair carrying the delete marker overwrites the stored value and is then skipped on
		// write, so the key disappears.
		writePropertyTableToFile(getFileName(fileNo), curTable);
	}

	/**
	 * Returns the raw payload byte count from the file header, not the length of the string read
	 * returns; 0 when the file is absent or unreadable.
	 */
	public int s4eSharedPropertiesGetBufSize(final int fileNo) {
		return readPropertyTableLengthFromFile(getFileName(fileNo));
	}

	//-----------------------------

	private final String getFileName(final int n) {
		// The file number is appended to a fixed base name; for example, fileNo 3 adds "3".
		final String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + 
			File.separatorChar + SHARED_DIR + File.separatorChar + new String(SHARED_PROPERTIES_FILE) + n;
		return fileName;
	}

	private final Hashtable<String, String> readPropertyTableFromFile(final String fileName) {
		try {
			final File f = new File(fileName);
			if (f.exists()) {
				final Hashtable<String, String> t = new Hashtable<String, String>();
				final RandomAccessFile raf = new RandomAccessFile(f, "rws");
				// The stored length is skipped; the payload length comes from the decoded string.
				raf.readInt();
				final String secret = raf.readUTF();
				raf.close();
				final byte[] bytes = decodeSecretToBytes(secret);

				final DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
				try {
					// Pairs are read until the stream runs out, and the end-of-stream exception
					// ends the loop. A key whose value is missing is dropped.
					while (true) {
						final String key = ds.readUTF();
						final String value = ds.readUTF();
						t.put(key, value);
					}
				} catch (final Exception ex) {
					ds.close();
				}

				return t;
			}
		} catch (final Exception ex) {
			return null;
		}
		return null;
	}

	private final int readPropertyTableLengthFromFile(final String fileName) {
		try {
			final File file = new File(fileName);
			if (file.exists()) {
				final RandomAccessFile raf = new RandomAccessFile(file, "rws");
				final int totalSize = raf.readInt();
				raf.close();
				return totalSize;
			}

		} catch (final Exception e) {
			return 0;
		}
		return 0;
	}

	private final void writePropertyTableToFile(final String fileName, final Hashtable<String, String> table) {
		try {
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			final DataOutputStream ds = new DataOutputStream(bo);

			// Pairs are written in the Hashtable's enumeration order, which is not sorted.
			Enumeration<String> keys = table.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				final String value = table.get(key);
				if (!sharedPropertiesDeleteKey.equals(value)) {
					ds.writeUTF(key);
					ds.writeUTF(value);
				}
			}
			final byte[] bytes = bo.toByteArray();
			ds.close();

			final File file = new File(fileName); 
			// Creates the directory chain and the file on the first write.
			if (!file.exists()) {
				final File d = file.getParentFile();
				if (d != null && !d.exists()) {
					d.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
			}

			final RandomAccessFile raf = new RandomAccessFile(file, "rws");
			raf.seek(0);
			// The header holds the byte count before XOR and Base64, which is what GetBufSize
			// reports.
			raf.writeInt(bytes.length);
			final String encodedData = encodeBytesToSecret(bytes);
			// writeUTF allows at most 65535 bytes of modified UTF-8; a larger string throws, and
			// the empty catch swallows it.
			raf.writeUTF(encodedData);
			// Trims leftover bytes from longer earlier content, since the file is overwritten in
			// place from offset 0.
			raf.setLength(raf.getFilePointer());
			raf.close();
		} catch (final Exception ex) {
		}
	}

	//-------------------------------------

	private final String encodeBytesToSecret(final byte[] bytes) {
		// Each output byte is the input byte XOR the previous output byte, starting from '1'. For
		// example, input 0x41,0x41 gives 0x70,0x31.
		final byte[] buf = new byte[bytes.length];
		byte enc = '1';
		for (int i = 0; i < bytes.length; i++) {
			final byte b = bytes[i];
			final byte eb = (byte)(enc ^ b);
			enc = eb;
			buf[i] = eb;
		}
		final String encodedData = String.valueOf(Base64Coder.encode(buf));
		return encodedData;
	}

	private final byte[] decodeSecretToBytes(final String encoded) {
		final byte[] b = Base64Coder.decode(encoded);
		final byte[] buf = new byte[b.length];
		// Reverses the encoding by XORing each byte with the previous encoded byte, so 0x70,0x31
		// gives back 0x41,0x41.
		byte enc = '1';
		for (int i = 0; i < b.length; i++) {
			final byte eb = b[i];
			buf[i] = (byte)(enc ^ eb);
			enc = eb;
		}
		return buf;
	}

	//-------------------------------------

	private final String propertyTableToString(final Hashtable<String, String> table) {
		// Pairs are joined with ';' in enumeration order with no escaping, so a ';' anywhere or an
		// '=' in a key does not round-trip.
		String result = null;
		final Enumeration<String> keys = table.keys();
		while (keys.hasMoreElements()) {
			String tmp = result != null ? (result + ";") : "";
			final String key = keys.nextElement();
			tmp += key + "=" + table.get(key);
			result = tmp;
		}
		return result;
	}
	private final Hashtable<String, String> stringToTable(final String string) {
		final Hashtable<String, String> table = new Hashtable<String, String>();
		// StringTokenizer skips empty segments, so ";;" adds nothing.
		final StringTokenizer tokenizer = new StringTokenizer(string, ";");
		while (tokenizer.hasMoreTokens()) {
			// Limit 2 splits only at the first '=', so "a=b=c" maps a to "b=c". A token without
			// '=' maps to an empty value.
			final String[] tk = tokenizer.nextToken().split("=", 2);
			if (tk == null || tk.length < 1) continue;
			table.put(tk[0], tk.length >= 2 ? tk[1] : "");
		}
		return table;
	}

}
