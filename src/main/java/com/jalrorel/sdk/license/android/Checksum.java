package com.jalrorel.sdk.license.android;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/** A CRC-32 checksum; digest gives the MD5 of bytes in lower-case hex (password hashes). */
public class Checksum extends CRC32 {
	/** The checksum of the text's bytes. */
	static long compute(final String text) {
		final Checksum c = new Checksum();
		// getBytes uses the platform's default charset, so text outside ASCII can sum differently
		// on another platform.
		c.update(text.getBytes());
		return c.getValue();
	}

	static String digest(final byte[] data) throws Exception {
		final StringBuffer hex = new StringBuffer();
		final byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		// Each byte becomes two hex digits: 0x100 | 0x0a gives "10a", and substring(1) keeps "0a".
		for (int i = 0; i < md5.length; i++)
			hex.append(Integer.toHexString(0x100 | md5[i] & 0xff).substring(1));
		return hex.toString();
	}
}
