package com.jalrorel.sdk.license.android;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The SDK's settings and texts, and the counters it keeps. Register loads the game's properties
 * and then what was saved; save keeps the texts and counters in the record store.
 */
final class Stats {
	static final String okLabelKey = "ok_label", errorTitleKey = "error_title",
			errorBodyKey = "error_body", errorHeaderKey = "error_header",
			errorMismatchKey = "error_mismatch", unknownErrorKey = "unknown_error",
			codeLabelKey = "code_label", infoMessageKey = "info_message",
			changeLoginMessageKey = "change_login_message", loginLabelKey = "login_label",
			passwordLabelKey = "password_label", emailLabelKey = "email_label",
			emailKey = "email", phoneKey = "phone", registerRequestKey = "register_request",
			manualRequestKey = "manual_request", catalogUrlKey = "catalog_url",
			helloUrlKey = "url_hello";
	/** The keys of the buttons' labels and of the texts of a server's verification. */
	static final String positiveButton = okLabelKey, negativeButton = "cancel_label",
			BUTTON_CANCEL = negativeButton, BUTTON_RETRY = "retry_label", SERVER_URL = "server_url",
			MSG_CONNECTION_FAILED = "connection_failed", MSG_INVALID_RESPONSE = "invalid_response",
			MSG_RETRY = "retry_message";

	/** Keys the SDK derives its counters' values with. */
	static Object keys = new byte[][] { { 11, 7 }, { 23, 5 }, { 37, 3 }, { 53, 2 } };

	/**
	 * Holds texts, Counters and whatever else put stores. Hashtable refuses null keys and values
	 * with a NullPointerException.
	 */
	private static final Hashtable table = new Hashtable();
	/**
	 * Record store name. register replaces it and save writes under it.
	 */
	private static String store = "settings";

	private Stats() {
	}

	static Object get(final Object key) {
		return table.get(key);
	}

	static void put(final Object key, final Object value) {
		table.put(key, value);
	}

	/**
	 * A non-text value, such as a Counter, reads as null here.
	 */
	static String getValue(final String key) {
		final Object v = table.get(key);
		return v instanceof String ? (String) v : null;
	}

	/**
	 * Only "1", "true" or "yes" (any case for the last two) are true, so a set "on" reads false.
	 * Only an unset key gives defaultValue.
	 */
	static boolean getFlag(final String key, final boolean defaultValue) {
		final String v = getValue(key);
		return v == null ? defaultValue
				: "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
	}

	static int getInt(final String key, final int defaultValue) {
		return SdkHelper.parseIntOrDefault(getValue(key), defaultValue);
	}

	/** The hello ping is on when its URL is set. */
	static boolean isEnabled() {
		return getValue(helloUrlKey) != null;
	}

	static String[] getCounterNames() {
		final String[] names = new String[Sdk.counterKeys.length];
		for (int i = 0; i < names.length; i++)
			names[i] = new String(Sdk.counterKeys[i]);
		return names;
	}

	static void register(final Application app, final String name) {
		// Set before loading, so save writes under this name even when nothing could be read.
		store = name;
		// The game's properties go in first, so saved entries with the same key replace them.
		table.putAll(app.properties);
		final DataReader in = SdkHelper.loadStream(name);
		// Record: a count, then for each entry its key, a flag, and a text (flag true) or a
		// counter.
		try {
			for (int n = in.readInt(); n > 0; n--) {
				final String key = in.readUTF();
				if (in.readBoolean())
					table.put(key, in.readUTF());
				else {
					final Counter c = new Counter(0);
					c.readFrom(in);
					table.put(key, c);
				}
			}
		} catch (final Exception ex) {
			// nothing saved yet
		}
		SdkHelper.closeQuietly(in);
	}

	static void save() {
		try {
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			final DataWriter out = new DataWriter(buf);
			// Only String keys with a String or Counter value are kept, because those are all
			// register can read back.
			final Hashtable kept = new Hashtable();
			for (final Enumeration e = table.keys(); e.hasMoreElements();) {
				final Object key = e.nextElement();
				final Object v = table.get(key);
				if (key instanceof String && (v instanceof String || v instanceof Counter))
					kept.put(key, v);
			}
			// The count comes from the filtered copy, so it matches the entries written after it.
			out.writeInt(kept.size());
			for (final Enumeration e = kept.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				final Object v = kept.get(key);
				out.writeUTF(key);
				// This flag must stay in step with the readBoolean in register.
				out.writeBoolean(v instanceof String);
				if (v instanceof String)
					out.writeUTF((String) v);
				else
					((Counter) v).writeTo(out);
			}
			SdkHelper.saveBytes(store, buf.toByteArray());
		} catch (final Exception ex) {
			// A failure is only logged; the caller is not told.
			Platform.debugLog("settings not saved: " + ex);
		}
	}
}
