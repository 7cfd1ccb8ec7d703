package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

/**
 * The SDK's entry and state: the game, the request queue, the flags the SDK runs under, the
 * keys of its counters and the facts its server requests carry.
 */
public final class Sdk {
	/**
	 * Only ASCII text is encoded here, so the platform charset gives the same bytes everywhere.
	 */
	static final byte[] counterKeyOne = "cnt1".getBytes(), counterKeyTwo = "cnt2".getBytes(),
			counterKeyThree = "cnt3".getBytes(), counterKeyFour = "cnt4".getBytes(),
			counterKeyFive = "cnt5".getBytes(), counterKeySix = "cnt6".getBytes();
	/** The counters' names; the last one's counter holds the action run when one runs out. */
	static final byte[][] counterKeys = new byte[6][];
	static final byte[][] storageKeys = { "st0".getBytes(), "st1".getBytes(),
			"st2".getBytes(), "st3".getBytes(), "st4".getBytes() };
	static final KeySource keySource = new KeySource(0);
	/** The configuration entry that LicenseCheckTask writes its result token to. */
	static final byte[] resultKey = "lic_result".getBytes();
	/** The game's properties that configure the licence check: its type's code name and its value. */
	private static final String checkTypeKey = "HC-LC-type", checkValueKey = "HC-LC-value";
	/** The app's signature that the licence check sends; LicenseCheckTask reads it from the assets. */
	static String signature = "";

	static Application app = new Application();
	static RequestHandle handle = new LoadingSpinner(app);
	static Thread mainThread = null;
	static int screenWidth = 0, screenHeight = 0;
	static Counter uid = new Counter(0);
	static boolean showDetails = false;

	/** Mode 1 sends each HTTP request on its own thread; state 1 lets the session run. */
	static int mode = 1, state = 0;
	static boolean running = false, unlocked = false, debug = false, storageDisabled = false,
			openUrls = true, ready = false, active = false, busy = false, configured = false,
			sessionEnabled = false;

	private static final Random random = new Random();
	/**
	 * Holds the last value nextSeed returned. It is 0 until the first call.
	 */
	private static int seed = 0;

	private Sdk() {
	}

	static final class KeySource {
		private final int key;

		KeySource(final int key) {
			this.key = key;
		}

		int getKey() {
			return key;
		}
	}

	static Application getApp() {
		return app;
	}

	static RequestHandle getHandle() {
		return handle;
	}

	static int getMode() {
		return mode;
	}

	static int getState() {
		return state;
	}

	static boolean isRunning() {
		return running;
	}

	static boolean isUnlocked() {
		return unlocked;
	}

	static boolean isDebug() {
		return debug;
	}

	static boolean isStorageDisabled() {
		return storageDisabled;
	}

	static boolean canOpenUrls() {
		return openUrls;
	}

	static boolean isReady() {
		return ready;
	}

	static boolean isActive() {
		return active;
	}

	static boolean isBusy() {
		return busy;
	}

	static boolean isConfigured() {
		return configured;
	}

	static boolean isSessionEnabled() {
		return sessionEnabled;
	}

	/** Whether ServerConfigLoader reads its entries from the settings. */
	static boolean configEnabled = true;

	static boolean isConfigEnabled() {
		return configEnabled;
	}

	static int nextSeed() {
		return seed = random.nextInt();
	}

	static int nextRandom() {
		return random.nextInt();
	}

	static int getSeed() {
		return seed;
	}

	/** Runs the SDK's tick while the game's thread waits. */
	static void processEvents() {
		SdkHelper.runTimerCheck();
	}

	static void putSetting(final String key, final String value) {
		Stats.put(key, value);
	}

	static void saveSettings() {
		Stats.save();
	}

	static int getIdentity() {
		final String id = Platform.getIdentifier();
		// With no identifier the identity is 0.
		return id == null ? 0 : id.hashCode();
	}

	static int derive(final int value, final byte[] key) {
		int v = value;
		for (int i = 0; i < key.length; i++)
			v = v * 31 ^ key[i];
		return v;
	}

	static Counter createCounter(final int value, final byte[] key) {
		return new Counter(derive(value, key));
	}

	/** The game's key and code at the SDK's maker, from its properties. */
	static String getAppKey() {
		return SdkHelper.getConfigValue("HC-app-key");
	}

	static int getAppCode() {
		// A missing or non-numeric code gives 0.
		return SdkHelper.parseIntOrDefault(SdkHelper.getConfigValue("HC-app-code"), 0);
	}

	static String getAppName() {
		return SdkHelper.getConfigValue("MIDlet-Name");
	}

	static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	static int getGameId() {
		return Stats.getInt("game_id", 0);
	}

	static String getBuild() {
		return Build.DISPLAY;
	}

	static String getPort() {
		return "android";
	}

	static String getProduct() {
		return Build.PRODUCT;
	}

	/**
	 * The licence check that the engine starts through HCFont. LicenseCheckTask runs on its own
	 * thread against the configuration in the game's properties, decoded with the checksum of the
	 * app's signing certificate. A pass calls result; a failure calls log and message, and
	 * LicenseCheckTask shows its dialogs and quits where its own rules say so.
	 */
	public static void checkLicense(final Activity activity, final int checksum, final Callback log,
			final Callback message, final Callback result) {
		// Built only for what its constructor does; the object itself is not kept.
		new AppContext(activity);
		AppContext.initSystemProperties();
		final Hashtable config = app.properties;
		final String tokenKey = new String(resultKey);
		// A one-element array, so the listener can set it and the check thread can read it.
		final boolean[] failed = { false };
		LicenseCheckTask.listener = new Callback() {
			@Override
			public void dispatch(final Object o) {
				failed[0] = true;
				log.dispatch("licence check failed " + LicenseCheckTask.lastError);
				message.dispatch(o);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Cleared first, so the watched test below only sees a store set during this
					// run.
					LicenseCheckTask.store = null;
					LicenseCheckTask.loadConfig(config, checkTypeKey, checksum);
					final int token = LicenseCheckTask.computeStatus(config, checkValueKey, checksum);
					// A back-end's check ends in its watchdog: it writes the last token, and a pass
					// leaves the check done.
					final boolean watched = LicenseCheckTask.store == config;
					// Polls every 100 ms until the token entry differs from its value at the
					// start, or a failure is reported.
					for (final Object first = config.get(tokenKey); watched && !failed[0]
							&& config.get(tokenKey) == first;)
						SystemClock.sleep(100);
					// A negative token counts as a pass. A watched check must also have reached
					// STATE_DONE.
					if (token < 0 && !failed[0]
							&& (!watched || LicenseCheckTask.state == LicenseCheckTask.STATE_DONE))
						result.dispatch(Boolean.TRUE);
				} catch (final Throwable t) {
					// Throwable is caught so that any error goes to log rather than ending the
					// thread unseen.
					log.dispatch(t);
				}
			}
		}).start();
	}
}
