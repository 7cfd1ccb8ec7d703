package com.jalrorel.sdk.license.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A player's state: values, session values, achievements and scores, saved in the record store
 * of its account. Its statics are the SDK's event queue, handed to the game's hook
 * (SdkHelper.callback) at each tick once started.
 */
abstract class Scheduler extends CounterRegistry {
	/**
	 * Static, so there is one event queue for all players in the process.
	 */
	static final Vector events = new Vector();
	private static boolean started = false;

	final Object dataLock = new Object(), uiLock = new Object();
	/** The version of the data layout. */
	int serial = 1;

	private final Hashtable values = new Hashtable(), session = new Hashtable();
	private byte[] achievements = new byte[0];
	private String[] account = null;
	private String platform = null;

	static void reset() {
		started = false;
		// Events queued before a reset are dropped.
		events.removeAllElements();
	}

	static void start() {
		started = true;
	}

	/** Queues an event for the game's hook, as int[] {type, item, two spares, source, detail}. */
	static void postEvent(final int type, final int item, final int a, final int b,
			final int source, final int detail) {
		events.addElement(new int[] { type, item, a, b, source, detail });
	}

	static void tick() {
		// Before start, events wait in the queue. After start they go out in the order they were
		// posted.
		while (started && events.size() > 0) {
			final Object event = events.elementAt(0);
			events.removeElementAt(0);
			// With no hook set, a taken event is discarded rather than kept.
			if (SdkHelper.callback != null)
				SdkHelper.callback.dispatch(event);
		}
	}

	String getString(final String key) {
		return (String) values.get(key);
	}

	void putString(final String key, final String value, final boolean save) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
		if (save)
			save();
	}

	boolean getBoolean(final String key, final boolean defaultValue) {
		final String v = getString(key);
		// Only the exact text "true" reads as true. Any other stored text reads as false.
		return v == null ? defaultValue : "true".equals(v);
	}

	void putBoolean(final String key, final boolean value, final boolean save) {
		putString(key, String.valueOf(value), save);
	}

	int getInt(final String key, final int defaultValue) {
		return SdkHelper.parseIntOrDefault(getString(key), defaultValue);
	}

	void putInt(final String key, final int value, final boolean save) {
		putString(key, String.valueOf(value), save);
	}

	String getSessionValue(final String key) {
		return (String) session.get(key);
	}

	/** True if the value changed. */
	boolean setSessionValue(final String key, final String value) {
		final Object old = value == null ? session.remove(key) : session.put(key, value);
		// Returns true when a key is added, changed or removed. Removing an absent key returns
		// false.
		return value == null ? old != null : !value.equals(old);
	}

	byte[] readAchievements() {
		return achievements;
	}

	byte[] setAchievements(final byte[] data) {
		// The array is kept as given, so later changes to it by the caller show up here.
		return achievements = data;
	}

	String[] getKeys() {
		// The keys come out in Hashtable enumeration order, not the order they were added.
		final String[] keys = new String[scores.size()];
		final Enumeration e = scores.keys();
		for (int i = 0; i < keys.length; i++)
			keys[i] = (String) e.nextElement();
		return keys;
	}

	void setAccount(final String[] account) {
		this.account = account;
	}

	void setPlatformPropertyB(final String value) {
		platform = value;
	}

	void copyFrom(final CounterRegistry other) {
		// other must be a Scheduler, or this cast throws. Achievements, account and platform are
		// not copied.
		final Scheduler o = (Scheduler) other;
		values.clear();
		values.putAll(o.values);
		session.clear();
		session.putAll(o.session);
		scores.clear();
		scores.putAll(o.scores);
	}

	private static void writeTable(final DataWriter out, final Hashtable table)
			throws IOException {
		out.writeInt(table.size());
		for (final Enumeration e = table.keys(); e.hasMoreElements();) {
			final Object key = e.nextElement();
			out.writeUTF(key.toString());
			// Values are written as text. readCounters parses scores back with Integer.valueOf.
			out.writeUTF(table.get(key).toString());
		}
	}

	private static void readTable(final DataReader in, final Hashtable table)
			throws IOException {
		table.clear();
		for (int n = in.readInt(); n > 0; n--)
			table.put(in.readUTF(), in.readUTF());
	}

	/** Writes the values, and the session's too if withSession. */
	void writeState(final DataWriter out, final boolean withSession) throws IOException {
		writeTable(out, values);
		// The flag tells readState whether a session table follows.
		out.writeBoolean(withSession);
		if (withSession)
			writeTable(out, session);
	}

	void readState(final DataReader in) throws IOException {
		readTable(in, values);
		if (in.readBoolean())
			readTable(in, session);
	}

	void writeCounters(final DataWriter out) {
		try {
			writeTable(out, scores);
		} catch (final IOException ex) {
			throw new ServerException(11);
		}
	}

	void readCounters(final DataReader in, final int version) {
		try {
			readTable(in, scores);
			for (final Enumeration e = scores.keys(); e.hasMoreElements();) {
				final Object key = e.nextElement();
				// A stored score that is not a number throws NumberFormatException, which is not
				// caught here.
				scores.put(key, Integer.valueOf((String) scores.get(key)));
			}
		} catch (final IOException ex) {
			throw new ServerException(9);
		}
	}

	private String recordName() {
		// account[0] keeps each player's record apart. Without an account the name is just
		// "state".
		return "state" + (account == null ? "" : account[0]);
	}

	/** Keeps the state in its account's record store. */
	void save() {
		synchronized (dataLock) {
			try {
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				final DataWriter out = new DataWriter(buf);
				// Layout: serial, values, a flag and the session, the achievements' length and
				// bytes, then scores. load reads them in the same order.
				out.writeInt(serial);
				writeState(out, true);
				out.writeInt(achievements.length);
				out.write(achievements);
				writeCounters(out);
				SdkHelper.saveBytes(recordName(), buf.toByteArray());
			} catch (final IOException ex) {
				// A failed save is only logged. The caller is not told.
				Platform.debugLog("state not saved: " + ex);
			}
		}
	}

	/** Reads back what save kept, if anything. */
	void load() {
		final DataReader in = SdkHelper.loadStream(recordName());
		if (in != null)
			synchronized (dataLock) {
				try {
					// The version is handed to readCounters. serial keeps its own value.
					final int version = in.readInt();
					readState(in);
					achievements = new byte[in.readInt()];
					in.readFully(achievements);
					readCounters(in, version);
				} catch (final IOException ex) {
					Platform.debugLog("state not read: " + ex);
				}
				// Closed even when reading failed partway.
				SdkHelper.closeQuietly(in);
			}
	}
}
