/*
 * Runs a license check chosen by a decoded config value and turns its outcome into a signed token
 * stored in the config table under the string form of __connKey: a negative token means the check
 * passed or was skipped, a positive one means it failed. computeStatus is the entry point. It
 * skips the check when an encrypted flag file tied to the device id, app key and app code decrypts
 * to the expected payload, or when the config value equals expectedAnswer. Otherwise idBase, set
 * by loadConfig, picks either a direct HTTP POST (verifyLicense) or startCheck, which starts one
 * of three checkers plus a watchdog thread that runs run(). The static fields state, chkRes,
 * store, uT and ts carry results between the checker, the watchdog and the caller. Failed checks
 * raise a persisted failure count: counts up to five still pass, and from four on a reminder
 * dialog is shown.
 */
package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.zirconia.Zirconia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

// Runs the configured license check and shows the failure dialogs.
final class LicenseCheckTask implements Runnable {
	private static final byte[][] codeNames = {};
	private static final byte[] cipherName = {};
	private static final byte[] failCountKey = new byte[]{};
	private static final byte[] reportName = new byte[]{};
	static final String logTag = new String(new byte[]{});
	static final String errorTag = new String(new byte[]{});
	static final String warnTag = new String(new byte[]{});
	static final String debugTag = new String(new byte[]{});
	/**
	 * Stays -1 until loadConfig matches a code name; 0 selects verifyLicense and 1 to 3 select a
	 * checker in startCheck, while -1 makes computeStatus give up with a positive token.
	 */
	private static int idBase = -1;
	/**
	 * Config table passed to startCheck; run() later writes the header pair and the final token
	 * into it.
	 */
	public static Hashtable store = null;
	public static Callback listener = null;
	private static Callback callback = null;
	/**
	 * Its string form is the config key under which computeStatus and run() store the token.
	 */
	private static byte[] __connKey = Sdk.resultKey;
	private static final byte[] signaturePath = new byte[]{};
	private static final byte[] obfuscatorSalt = new byte[]{};
	private static final Object STATE_IDLE = new Object();
	static final Object STATE_DONE = new Object();
	static final Object lock = new Object();
	static final Object STATE_ERROR = new Object();
	/**
	 * Volatile because one thread writes it while the caller and the watchdog poll it; STATE_ERROR
	 * marks a checker that threw while starting.
	 */
	static volatile Object state = STATE_IDLE;
	private static AsyncChecker asyncChecker = null;
	static Zirconia zirconiaClient = null;
	// true while a check is running
	private static boolean chkRes = false;

	/**
	 * Reseeded by startCheck, which makes uT non-negative and flips the sign of ts; run()
	 * multiplies them into the token.
	 */
	private static int uT = Sdk.nextRandom() / 2;
	private static int ts = Sdk.nextRandom() << 1;

	private static final byte[] s_chkUrl = new byte[]{};
	private static final byte[] s_chkMsg0 = new byte[]{};
	private static final byte[] s_chkMsg0Ru = new byte[]{};
	private static final byte[] s_chkTl0 = new byte[]{};
	private static final byte[] s_chkTl0Ru = new byte[]{};
	private static final byte[] s_chkTl1 = new byte[]{};
	private static final byte[] s_chkMsg1 = new byte[]{};
	private static final byte[] s_chkMsg1Ru = new byte[]{};
	private static final byte[] s_chkButLbl = new byte[]{(byte) 79, (byte) 75};
	/**
	 * 0 before a probe, 1 when the probe got HTTP 204, 2 on any other code or exception.
	 */
	private static byte connectivityState = 0;

	// Set while a dialog with a button is shown; showDialog waits until it is cleared
	static volatile boolean dialogPending = false;
	static volatile AlertDialog dialog = null;
	/**
	 * Set by loadConfig from Sdk.getLanguage(); selects the alternative dialog texts, which are
	 * decoded as UTF data with a length prefix.
	 */
	private static boolean isRussian = false;

	// request header sent with the check; also stored as key and value in the store
	static byte[] httpHeaderKey = new byte[]{};
	static byte[] httpHeaderVal = new byte[]{};
	private static byte[] expectedAnswer = new byte[]{};
	static String lastError = "";
	// status prefixes for the log
	static String prefixZero = new String("0 ");
	static String prefixOne = new String("1 ");
	static String prefixTwo = new String("2 ");
	private static String logPrefix = new String(new byte[]{});
	private String normTlt = new String(s_chkTl0);
	private String normMsg = new String(s_chkMsg1);
	private String normDesc = new String(s_chkButLbl);
	/**
	 * startCheck replaces this with normTlt unless the check type is 1, so only type 1 shows a
	 * distinct title when the device is online.
	 */
	private String unauthTlt = new String(s_chkTl1);

	private LicenseCheckTask() {
	}

	/**
	 * The watchdog thread is started before the checker so it is already polling when the checker
	 * reports. The -1 returned here makes computeStatus store a provisional negative token, which
	 * run() later overwrites.
	 */
	private static int startCheck(int checkType) {
		chkRes = true;
		uT = Math.abs(Sdk.nextRandom());
		// ts alternates between -1 and 1 on each call, which changes the token values that run()
		// produces.
		ts = ts > 0 ? -1 : 1;
		state = STATE_IDLE;

		LicenseCheckTask task = new LicenseCheckTask();
		if (checkType != 1) {
			task.unauthTlt = task.normTlt;
		}

		Thread thread = new Thread(task);
		thread.start();

		try {
			switch (checkType) {
				case 2:
					zirconiaClient = new Zirconia(AppContext.activity);
					zirconiaClient.setLicenseCheckListener(new ResultCallback());
					zirconiaClient.checkLicense(false, false);
					break;
				case 3:
					SessionControl.start();
					break;
				case 1:
					asyncChecker = new AsyncChecker(AppContext.activity, new ServerSession(AppContext.activity, new PackageInfo(obfuscatorSalt, AppContext.activity.getPackageName(),
							buildFileName(98013)), store, httpHeaderVal, httpHeaderKey, __connKey), PlatformHelper.getSystemName());
					asyncChecker.check(new ResultCallback());
					break;
				default:
					// An unknown type lands in the catch below and marks the state STATE_ERROR,
					// which run() treats as a failure.
					throw new RuntimeException();
			}

		} catch (Throwable e) {
			log(new String(new byte[]{}));
			lastError = "" + e;
			state = STATE_ERROR;
		}

		int tries = 0;
		// wait until the check leaves the idle state
		while (state == STATE_IDLE && tries++ < 10) {
			// Waits at most 10 × 40 ms = 400 ms; the watchdog keeps waiting for up to 120 s after
			// this returns.
			SystemClock.sleep(40);
		}

		int token = -1;
		try {
			// always divides by zero, so the token stays -1
			tries = uT / (ts + -ts);
			token = 1;
		} catch (Exception e) {
		}

		return tries == 9095 ? tries : token;
	}

	/**
	 * Sets the flag before posting so the wait loop cannot finish before the UI thread has shown
	 * the dialog; with a null button it returns at once.
	 */
	private static void showDialog(String msg, String title, String button) {
		dialogPending = button != null ? true : false;

		AppContext.activity.runOnUiThread(new ShowDialogTask(msg, title, button));
		Thread.yield();

		while (dialogPending) {
			SystemClock.sleep(20);
		}
	}

	/**
	 * Maps the hex-decoded value under kh to idBase by its position in codeNames. When nothing
	 * matches or anything throws, idBase keeps its previous value.
	 */
	public static void loadConfig(Hashtable config, String kh, int opt) {
		try {
			isRussian = new String(new byte[]{114, 117}).equals(Sdk.getLanguage())
					? true
					: false;
			getDeviceId2();
			Sdk.signature = readLocalSignature();

			final String rawKey = (String) config.get(kh);
			final byte[] hexDec = SdkHelper.hexDecode(rawKey, opt, false);
			String serverKey = new String(hexDec);
			int[] searchIds = new int[]{0, 1, 2, 3};

			for (int i = 0; i < codeNames.length; i++) {
				if (serverKey.equals(new String(codeNames[i]))) {
					idBase = searchIds[i];
					return;
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * XORs two concatenations of the same parts in opposite order, so both have the same length.
	 * Example: app key "A", app code 7, empty device id and suffix give "A7" and "7A", which XOR
	 * to 0x76 0x76. The device id is included, so the result changes from device to device.
	 */
	private static byte[] scrambleKey(byte[] suffix) {
		String devId = getDeviceId2();
		String suf = new String(suffix);
		String k1 = "" + Sdk.getAppKey()
				+ Sdk.getAppCode()
				+ devId
				+ suf;
		String k2 = suf
				+ devId
				+ Sdk.getAppCode()
				+ Sdk.getAppKey();
		return xorBytes(k1.getBytes(), k2.getBytes());
	}

	/**
	 * The result has the length of the shorter input; an empty input gives an empty array.
	 */
	private static byte[] xorBytes(byte[] k1, byte[] k2) {
		int len = Math.min(k1.length, k2.length);
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++) {
			result[i] = (byte) (k1[i] ^ k2[i]);
		}

		return result;
	}

	/**
	 * Returns -1 on a pass and 1 on a failure; computeStatus multiplies its token by this value.
	 */
	private static int verifyLicense(String urlStr) {
		String msg = "";
		String desc = "";
		String titl = "";

		try {
			// readUTF expects the two-byte length prefix written by DataOutputStream.writeUTF; an
			// IOException leaves the remaining texts empty.
			if (isRussian) {
				DataInputStream toDecode = new DataInputStream(new ByteArrayInputStream(s_chkTl0Ru));
				titl = toDecode.readUTF();
			} else {
				titl = new String(s_chkTl0);
			}
			if (isRussian) {
				DataInputStream toDecode = new DataInputStream(new ByteArrayInputStream(s_chkMsg1Ru));
				msg = toDecode.readUTF();
			} else {
				msg = new String(s_chkMsg1);
			}

			desc = new String(s_chkButLbl);
		} catch (IOException e) {
		}

		HttpConn conn = null;
		DataOutputStream dout = null;
		DataInputStream din = null;
		String info;
		int result;

		try {
			conn = (HttpConn) ConnFactory.open(urlStr, 3);
			conn.setRequestMethod("POST");
			conn.setRequestProperty(new String(httpHeaderKey), new String(httpHeaderVal));
			dout = conn.openDataOutputStream();
			dout.writeByte(0);
			dout.writeByte(0);
			dout.writeUTF(Sdk.signature);
			dout.flush();
			dout.close();
			// A 200 reply must begin with a long equal to the checksum of app code, signature and
			// app key; a match writes the flag file so later runs skip the check.
			if (conn.getResponseCode() == 200) {
				din = conn.openDataInputStream();
				long ck0 = Checksum.compute(Sdk.getAppCode() + Sdk.signature + Sdk.getAppKey());
				long ck1 = din.readLong();
				if (ck0 == ck1) {
					writeStoredFlag();
					info = "";
					result = -1;
				} else {
					info = ck0 + " <> " + ck1;
					result = 1;
				}
			} else {
				info = Platform.responseLabel + ": " + conn.getResponseCode();
				result = 1;
			}
		} catch (Exception e) {
			info = "" + e;
			result = 1;
		} finally {
			// Each close has its own try because any of the three may still be null or may already
			// be closed.
			try {
				conn.close();
			} catch (Exception e) {
			}

			try {
				dout.close();
			} catch (Exception e) {
			}

			try {
				din.close();
			} catch (Exception e) {
			}
		}

		// Failures 1 to 5 still pass and failures 4 and up show a reminder. So the fourth failure
		// passes with a reminder, and the sixth fails.
		boolean showReminder = false;
		if (result != -1) {
			Sdk.putSetting(new String(new byte[]{}), "0");
			int failures = incrementLaunchCount();
			reportStatus(info);
			if (failures <= 5) {
				result = -1;
			}
			if (failures >= 4) {
				showReminder = true;
			}
		}
		log("" + (result == -1 ? 0 : 1));

		// On a real failure, an unreachable probe shows a blocking dialog and then finishes the
		// activity, while a reachable one only shows the reminder.
		if (result != -1 && !probeConnectivity(true)) {
			try {
				SystemClock.sleep(1000);
				showDialog(msg, titl, desc);
			} catch (Exception e) {
			} finally {
				SystemClock.sleep(10);
				try {
					// In the finally block so the activity finishes even when the dialog throws.
					AppContext.instance.finish();
					SystemClock.sleep(500);
				} catch (Exception e) {
				}
			}
		} else if (showReminder) {
			SystemClock.sleep(1000);
			showDialog(msg, pickMessage(), desc);
		}

		return result;
	}

	/**
	 * Example: pos 61105 gives 30552 + app code + 15276, so app code 100 gives 45928, appended to
	 * the device id and app key.
	 */
	private static String buildFileName(int pos) {
		return getDeviceId2() + Sdk.getAppKey() + Math.abs((pos >> 1) + Sdk.getAppCode() + (pos >> 2));
	}

	/**
	 * Returns true unless the flag file matches or the config value equals expectedAnswer. While
	 * idBase is -1, a present value counts as a match, and an absent value leaves only the flag
	 * file to decide.
	 */
	public static boolean shouldCheck(Hashtable config, String index, int opt) {
		boolean chk = !isStoredMatch();
		String rawKey = (String) config.get(index);
		if (rawKey != null) {
			final byte[] hexDec = SdkHelper.hexDecode(rawKey, opt, false);
			String serverKey = new String(hexDec);
			if ((idBase == -1 ? new String(expectedAnswer) : serverKey).equals(new String(expectedAnswer))) {
				chk = false;
			}
		}
		return chk;
	}

	/**
	 * Only HTTP 204 counts as online; on an exception the finally block still disconnects before
	 * false is returned.
	 */
	private static final boolean probeConnectivity(boolean b) {
		boolean m = false;
		connectivityState = 0;
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(new String(s_chkUrl))).openConnection();
			int responseCode = conn.getResponseCode();
			m = responseCode == 204;
			connectivityState = (byte) (m ? 1 : 2);
		} catch (Exception e) {
			connectivityState = 2;
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}

		}

		return m;
	}

	/**
	 * Starts from a non-negative random token, and each exception is a jump to the shared store
	 * step below. The stored-flag and expected-answer paths negate the token first to mark a pass.
	 */
	public static int computeStatus(Hashtable config, String key, int opt) {
		int token = Math.abs(Sdk.nextRandom());
		try {
			chkRes = true;

			// if stored flag found
			if (isStoredMatch()) {
				token = -token;
				config.put(new String(__connKey), Counter.createPlain(token));
				throw new Exception();
			}

			// skip the check when the configured value is the expected answer
			String serverKey = (String) config.get(key);
			if (serverKey != null) {
				final byte[] hexDec = SdkHelper.hexDecode(serverKey, opt, false);
				serverKey = new String(hexDec);
				// With no matched check type, a present value is treated as the expected answer,
				// so the check is skipped.
				if (idBase == -1) {
					serverKey = new String(expectedAnswer);
				}
				if (serverKey.equals(new String(expectedAnswer))) {
					token = -token;
					throw new Exception();
				}
			}

			int factor;
			switch (idBase) {
				case -1:
					throw new Exception();
				case 0:
					// the decoded value is the server url
					factor = verifyLicense(serverKey);
					break;
				case 1:
				case 2:
				case 3:
					// Must be set before startCheck because the watchdog reads and writes this
					// table.
					store = config;
					factor = startCheck(idBase);
					break;
				default:
					factor = 1;
					break;
			}

			token = factor * token;
		} catch (Exception e) {
		}

		config.put(new String(__connKey), Counter.createPlain(token));
		// Clearing this lets the watchdog leave its wait loop once the state is no longer idle.
		chkRes = false;
		// Only a positive token (a failure, or no check type) notifies the listener.
		if (listener != null
				&& token > 0) {
			listener.dispatch(Boolean.TRUE);
		}

		return token;
	}

	static final void log(String msg) {
		Log.i(new String(new byte[]{}), new String(new byte[]{}) + msg);
	}

	/**
	 * Reports the platform, the manufacturer and model, idBase with its code name when it is in
	 * range, and the failure details.
	 */
	private static final void reportStatus(String info) {
		ReportMap report = new ReportMap(new String(reportName));

		report.put(Platform.keyPlatform, "" + SdkHelper.getPlatformName());
		report.put(Platform.keyDevice, Build.MANUFACTURER + " " + Build.MODEL);

		// check type and its code name
		String status = "" + idBase;
		if (idBase >= 0 && idBase < codeNames.length) {
			status += "-" + new String(codeNames[idBase]);
		}
		report.put(Platform.keyCheckType, status);

		report.put(Platform.keyDetails, "" + info);
		Reporter.addReport(report);
	}

	/**
	 * Reads the file as an int length followed by that many encrypted bytes. A missing file, a key
	 * or salt from another device, or a null key from deriveKey all end in false.
	 */
	private static boolean isStoredMatch() {
		boolean match = false;

		DataInputStream din = null;
		try {
			SecretKey key = deriveKey();
			PBEParameterSpec spec = createParams();
			Cipher cipher = Cipher.getInstance(new String(cipherName));
			cipher.init(Cipher.DECRYPT_MODE, key, spec);

			String stF = buildFileName(61105);
			din = new DataInputStream(AppContext.activity.openFileInput(stF));

			byte[] bytes = new byte[din.readInt()];
			din.readFully(bytes);
			byte[] decryptedBytes = cipher.doFinal(bytes);
			match = Arrays.equals(getPayload(), decryptedBytes);
		} catch (Exception e) {
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
		}

		return match;
	}

	/**
	 * Writes the same length-prefixed format that isStoredMatch reads, replacing any earlier file.
	 */
	static void writeStoredFlag() {
		DataOutputStream dout = null;
		try {
			SecretKey key = deriveKey();
			PBEParameterSpec spec = createParams();
			Cipher cipher = Cipher.getInstance(new String(cipherName));
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);

			String stF = buildFileName(61105);
			dout = new DataOutputStream(AppContext.activity.openFileOutput(stF, Context.MODE_PRIVATE));
			byte[] enc = getPayload();
			byte[] encryptedPayload = cipher.doFinal(enc);
			dout.writeInt(encryptedPayload.length);
			dout.write(encryptedPayload);
		} catch (Exception e) {
		} finally {
			try {
				dout.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The password is made from the app key, app code and platform name; it returns null if the
	 * factory fails.
	 */
	private static SecretKey deriveKey() {
		SecretKey key = null;

		try {
			String devId = SdkHelper.getPlatformName();
			PBEKeySpec pbKey = new PBEKeySpec((Sdk.getAppKey() + Sdk.getAppCode() + devId).toCharArray());
			key = SecretKeyFactory.getInstance(new String(cipherName)).generateSecret(pbKey);
		} catch (Exception e) {
		}

		return key;
	}

	private static PBEParameterSpec createParams() {
		byte[] salt = scrambleKey(new byte[]{});
		// The salt comes from scrambleKey, so it is bound to the device; 12 is the iteration
		// count.
		return new PBEParameterSpec(salt, 12);
	}

	private static byte[] getPayload() {
		return scrambleKey(new byte[]{});
	}

	/**
	 * Returns the empty string if the telephony service or the id lookup throws.
	 */
	private static String getDeviceId2() {
		String id = "";

		try {
			TelephonyManager tm2 = (TelephonyManager) AppContext.activity.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm2.getDeviceId();
		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * Reads into a 50-byte buffer; a resource of 50 bytes or more overflows it, and like any
	 * exception this gives the empty string.
	 */
	private static String readLocalSignature() {
		String s = "";

		DataInputStream din = null;
		try {
			String path = new String(signaturePath);
			din = new DataInputStream(PlatformHelper.openResourceStream(path));

			byte[] hash = new byte[50];
			int idx = 0;
			while ((hash[idx] = (byte) din.read()) != -1) {
				++idx;
			}
			s = new String(hash, 0, idx);
		} catch (Exception e) {
			s = "";
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
		}

		return s;
	}

	/**
	 * The count is kept in the activity's preferences. Any Throwable returns 666, which is above
	 * five, so it counts as a failure that also shows the reminder.
	 */
	private static final int incrementLaunchCount() {
		int launchCount;

		try {
			SharedPreferences prefs = AppContext.activity.getPreferences(Activity.MODE_PRIVATE);
			int count = prefs.getInt(new String(failCountKey), 0);
			launchCount = count + 1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(new String(failCountKey), launchCount);
			editor.commit();
			log(logPrefix + launchCount);
		} catch (Throwable e) {
			e.printStackTrace();
			launchCount = 666;
		}

		return launchCount;
	}

	/**
	 * Used as the title of the reminder dialog.
	 */
	private static final String pickMessage() {
		return SdkHelper.decodeUtf(isRussian ? s_chkMsg0Ru : s_chkMsg0, true);
	}

	/**
	 * Watchdog: waits while the check is running or the state is idle, for at most 120 s, then
	 * releases the checker and settles the token. The else branch also runs when no checker object
	 * was set.
	 */
	@Override
	public final void run() {
		long startMs = System.currentTimeMillis();

		while (chkRes || state == STATE_IDLE) {
			if (Math.abs(System.currentTimeMillis() - startMs) >= 120000) {
				break;
			}

			SystemClock.sleep(100);
		}

		// release the running check
		if (asyncChecker != null) {
			asyncChecker.destroy();
			asyncChecker = null;
		} else if (zirconiaClient != null) {
			zirconiaClient = null;
		} else {
			SessionControl.stop();
		}

		boolean retry = false;
		// Failures 1 to 5 write the header pair into the store and mark the state done, so the
		// check counts as passed.
		if (state != STATE_DONE) {
			int failures = incrementLaunchCount();
			reportStatus(lastError);

			if (failures <= 5) {
				store.put(new String(httpHeaderVal), new String(httpHeaderKey));
				log(prefixZero + "0");
				state = STATE_DONE;
			}

			retry = failures >= 4;
		}

		// manage callback to caller thread
		if (state != STATE_DONE) {
			if (listener != null) {
				listener.dispatch(Boolean.TRUE);
			}
		}

		// With ts = 1 a pass gives -uT and a failure 3·uT; with ts = -1 a pass gives -3·uT and a
		// failure uT.
		int tk = store.get(new String(httpHeaderVal)) != null
				&& new String(httpHeaderKey).equals((String) store.get(new String(httpHeaderVal)))
				&& state == STATE_DONE
				? uT * (ts - 2)
				: uT * (ts + 2);
		if (store.put(new String(__connKey),
				Counter.createPlain(tk)) != store
				&& !Counter.createPlain(uT * (ts - 2)).equals(
				store.get(new String(__connKey)))) {
			// dialog
			boolean online = probeConnectivity(true);
			// A failure while offline, or after the checker failed to start, shows a blocking
			// dialog, finishes the activity and skips the reminder.
			if (!online || state == STATE_ERROR) {
				try {
					SystemClock.sleep(3001);
					showDialog(normMsg, online ? unauthTlt : normTlt, normDesc);
				} catch (Exception e) {
				} finally {
					SystemClock.sleep(10);

					try {
						AppContext.instance.finish();
						SystemClock.sleep(500);
					} catch (Exception e) {
					}
				}
				return;
			}
		}

		// check failures count and show reminder
		if (retry) {
			SystemClock.sleep(3001);
			showDialog(normMsg, pickMessage(), normDesc);
		}

	}
}
