/*
 * Value list that builds server entries from Stats values and also runs a blocking server check.
 * loadConfig reads the numbered values "1", "2", … until one is missing and parses each one. It
 * then picks entries by a comma-separated list of 1-based indices. run, when state is 2, polls a
 * URL built from args[0] until the reply matches a checksum or the user gives up, then posts the
 * outcome as an event.
 */
package com.jalrorel.sdk.license.android;

import java.util.Vector;

final class ServerConfigLoader extends ValueList implements Runnable {
	/**
	 * A zero-length array used only as a monitor.
	 */
	private static final byte[] LOCK = new byte[0];
	private String[][] entries;
	private int state;
	private Object[] args;

	public ServerConfigLoader() {
		entries = null;
		state = 0;
	}

	@Override
	public final boolean hasValues() {
		return entries != null;
	}

	@Override
	public final boolean hasValueAt(int index) {
		// An index out of range, or any other exception, gives false.
		try {
			// 9999 refers to the default value instead of a loaded entry
			if (index == 9999) {
				return defaultValue != null;
			}
			if (entries == null) {
				return false;
			}
			if (entries[index] == null) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public final void loadConfig() {
		synchronized (LOCK) {
			if (!Sdk.isConfigEnabled()) {
				return;
			}
			try {
				String s = SdkHelper.getPlatformPropertyA();
				String s2 = Stats.getValue("suffix");
				Vector vector = new Vector();
				for (int i = 1; ; ++i) {
					String s3 = Stats.getValue("" + i);
					if (s3 == null) {
						break;
					}
					String[] splitted = SdkHelper.parseConfigEntry(s3, s);
					if (splitted != null) {
						// The suffix is appended to the third field of each parsed entry.
						if (s2 != null && splitted[2] != null) {
							final String[] array3 = splitted;
							final int n = 2;
							array3[n] += s2;
						}
						vector.addElement(splitted);
					} else {
						// The "NULL" placeholder keeps positions aligned with the numbered keys,
						// and it is turned back into null below.
						vector.addElement("NULL");
					}
				}
				if (vector.size() > 0) {
					String[][] array = new String[vector.size()][];
					for (int j = 0; j < array.length; ++j) {
						Object values = vector.elementAt(j);
						array[j] = ("NULL".equals(values) ? null : ((String[]) values));
					}
					// Re-entering the monitor already held by this thread is allowed in Java.
					synchronized (LOCK) {
						final String a2 = Stats.getValue("");
						if (a2 != null) {
							final String[] splitString = SdkHelper.splitString(a2, ',');
							entries = new String[splitString.length][];
							boolean found = false;
							for (int n3 = 0; n3 < entries.length; ++n3) {
								final int parseIntOrDefault = SdkHelper.parseIntOrDefault(splitString[n3], 0);
								// Example: with five parsed values and index list "2,7,x",
								// entries[0] is array[1]. Entries 1 and 2 stay null, because 7 is
								// out of range and x parses to 0.
								if (parseIntOrDefault > 0 && parseIntOrDefault <= array.length && array[parseIntOrDefault - 1] != null) {
									entries[n3] = array[parseIntOrDefault - 1];
									found = true;
								}
							}
							// If no index matched, entries is reset to null so that hasValues
							// reports false.
							if (!found) {
								entries = null;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final String getServerUrl() {
		return Stats.getValue(Stats.SERVER_URL);
	}

	@Override
	public final void run() {
		switch(state) {
		case 2:
			String s = (String)args[0];
			int i = ((Integer)args[1]).intValue();
			Task s1 = null;
			Object obj = null;
			try {
				if (Stats.getFlag(key, true)) {
					s1 = SdkHelper.beginTask();
				}
				String s2 = Stats.getValue("");
				if (s2 == null) {
					s2 = new String(new byte[] {
				});
			}
				String s3 = SdkHelper.replaceAll(s2, "", s);
				while (obj == null) {
					String s4 = null;
					SdkHelper.sleepQuietly(1000L);
					// Each round waits one second, then makes up to three attempts one second
					// apart. An attempt succeeds when the reply parses as a long equal to a
					// checksum computed from args[0].
					for (int j = 0; j < 3; j++) {
						SdkHelper.sleepQuietly(1000L);
						byte abyte1[] = null;
						try {
							abyte1 = SdkHelper.sendHttpRequest(s3, "", (byte[])null);
							long l = Long.parseLong(new String(abyte1));
							long l2 = Checksum.compute((new StringBuilder()).append(s).append(new String(new byte[] {
				})).toString());
							if (l == l2) {
								obj = Boolean.TRUE;
								break;
							}
						} catch (Exception exception) {}
						// The message kept for the prompt depends on whether the last attempt got
						// no response at all or got a reply that did not match.
						if (abyte1 == null) {
							s4 = (new StringBuilder()).append(Stats.getValue(Stats.MSG_CONNECTION_FAILED)).append(" ").append(Stats.getValue(Stats.MSG_RETRY)).toString();
						} else {
							s4 = (new StringBuilder()).append(Stats.getValue(Stats.MSG_INVALID_RESPONSE)).append(" ").append(Stats.getValue(Stats.MSG_RETRY)).toString();
						}
					}
					// After three failures the prompt is shown with the retry and cancel labels. A
					// false result ends the loop with FALSE; otherwise another round starts.
					if (obj == null && !SdkHelper.requestSucceeded(Stats.getValue(Stats.SERVER_URL), (new StringBuilder()).append("").append(s4).toString(), Stats.getValue(Stats.BUTTON_RETRY), Stats.getValue(Stats.BUTTON_CANCEL))) {
						obj = Boolean.FALSE;
					}
				}
			} finally {
				SdkHelper.releaseTask(s1);
				// The finally block ensures an event is posted even after an exception. A null
				// outcome counts as FALSE. Success passes 0 and -1, failure passes 3 and 1, and
				// args[1] is passed in both cases.
				if (obj == null) {
					obj = Boolean.FALSE;
				}
				Scheduler.postEvent(((Boolean) obj).booleanValue() ? 0 : 3, i, -1, -1, 1, ((Boolean) obj).booleanValue() ? -1 : 1);
			}
		}
	}

}
