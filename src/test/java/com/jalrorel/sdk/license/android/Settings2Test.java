package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import org.junit.Test;

/** Settings2's rules and signature capture, and ConfigHolder's value behind its check. */
public class Settings2Test {

	@Test
	public void capturesSignatureAndGatesConfigValue() {
		PackageInfo info = new PackageInfo();
		info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
		Settings2 item = new Settings2("", false, 5, 3);
		// A null package name captures nothing.
		assertNull(item.captureSignature(null, info));
		assertNotNull(item.captureSignature("com.example", info));
		// The captured signature bytes land at index 2 of SignatureInfo.fields.
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) ((Object[]) SignatureInfo.fields)[2]);

		Object[] values = (Object[]) ConfigHolder.values;
		values[0] = "v";
		// Without a signature in values[2], the value is withheld.
		assertNull(ConfigHolder.getValue(0, 0));
		values[2] = new byte[] {1, 2, 4};
		// One differing byte is enough to withhold it.
		assertNull(ConfigHolder.getValue(0, 0));
		values[2] = new byte[] {1, 2, 3};
		assertEquals("v", ConfigHolder.getValue(0, 0));
	}

	@Test
	public void refusesWhatAGaugeRefuses() {
		// Accepted: true with 1 and 9; false with -1 and 3.
		new Settings2("", true, 1, 9);
		new Settings2("", false, -1, 3);
		// Refused: true with 0; false with -2, or -1 with 4.
		assertThrows(IllegalArgumentException.class, () -> new Settings2("", true, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> new Settings2("", false, -2, 0));
		assertThrows(IllegalArgumentException.class, () -> new Settings2("", false, -1, 4));
	}
}
