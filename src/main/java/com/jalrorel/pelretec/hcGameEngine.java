/*
 * Bridges an Android game to native code: it publishes install paths and device facts as Java
 * system properties, runs repeating timers that call back into native code, and opens URLs in
 * other apps. setSystemProperties takes its context from Game.getActivity and gets the device ID
 * through getDeviceUniqueString. That method caches the ID in a static field and keeps it in a
 * file, using the UTF byte helpers to encode and decode it. All timers share one java.util.Timer
 * thread and a static list of tasks, looked up by timer id.
 */
package com.jalrorel.pelretec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Expose functionality to support hcGameEngine
 * 
 */
public class hcGameEngine {

	/**
	 * Tries the sources in a fixed order (telephony device id, secure Android ID, Wi-Fi MAC, then
	 * a random UUID) and returns the first one that passes isValidID. Each source has its own try
	 * block, so a missing service or permission only moves on to the next source. The UUID comes
	 * last because it differs on every call; getDeviceUniqueString stores it so it stays the same
	 * across launches.
	 */
	private static final String generateDeviceID(Context context) {
		String uniqueID = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			uniqueID = telephonyManager.getDeviceId();
			System.out.println("getDeviceUniqueString-getDeviceId: " + uniqueID);
			if(isValidID(uniqueID)) return uniqueID;		
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			uniqueID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			System.out.println("getDeviceUniqueString-ANDROID_ID: " + uniqueID);
			if(isValidID(uniqueID)) return uniqueID;		
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			android.net.wifi.WifiManager wifiMan = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo wifiInf = wifiMan.getConnectionInfo();
			uniqueID = wifiInf.getMacAddress();
			System.out.println("getDeviceUniqueString-WiFi: " + uniqueID);
			if(isValidID(uniqueID)) return uniqueID;		
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			uniqueID = java.util.UUID.randomUUID().toString();
			System.out.println("getDeviceUniqueString-gen: " + uniqueID);
			if(isValidID(uniqueID)) return uniqueID;		
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Directory and file names under the app files directory, built from byte arrays using the
	 * platform default charset.
	 */
	private static final String getDeviceUniqueString_FILE = new String(new byte[] {'h', 'c', 'D', 'I', 'D', 'k', 'e', 'e', 'p'});
	private static final String SHARED_DIR = new String(new byte[] {'h', 'e', 'r', 'o', 'c', 'r', 'a', 'f', 't'});
	/**
	 * Shared by all callers; once it holds a valid ID, later calls return it without touching the
	 * file system.
	 */
	private static String getDeviceUniqueString_cache = null;
	/**
	 * Lookup order: in-memory cache, then the file in the app's private files directory, where no
	 * other app can read or replace it, then a newly generated ID, which is written back to the
	 * file. The file outlives the process, so later launches reuse the same ID. Returns null, never
	 * an invalid string, when every step fails.
	 */
	public static final String getDeviceUniqueString(Context context) {
		if(!isValidID(getDeviceUniqueString_cache)) {
			try {
				File f = new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE);
				if(f.exists()) {
					// The file is written in Java format, with a two-byte length prefix, so it is
					// read back with true; both calls must use the same flag.
					getDeviceUniqueString_cache = utfBytes2String(readFromFile(f), true);
				}
				System.out.println("getDeviceUniqueString-file1: " + getDeviceUniqueString_cache);
				// Returning here keeps an ID that was already stored from being regenerated and
				// overwritten.
				if(isValidID(getDeviceUniqueString_cache)) return getDeviceUniqueString_cache;		
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Reached when the file is missing, unreadable or holds an invalid ID; a new valid ID
			// replaces the file contents.
			getDeviceUniqueString_cache = generateDeviceID(context);
			if(isValidID(getDeviceUniqueString_cache)) {
				try {
					writeToFile(new File(context.getFilesDir().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE), string2UtfBytes(getDeviceUniqueString_cache, true));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			System.out.println("getDeviceUniqueString-final: " + getDeviceUniqueString_cache);
		}
		// Keeps an invalid cached value, such as one made only of spaces, from reaching the
		// caller.
		if(!isValidID(getDeviceUniqueString_cache)) getDeviceUniqueString_cache = null;
		return getDeviceUniqueString_cache;
	}

	/**
	 * An ID must be non-null, longer than two characters after trimming, and not equal to the one
	 * excluded constant. For example, " ab " trims to "ab", which has length 2 and is rejected.
	 */
	private static final boolean isValidID(String id) {
		return (id != null) && (id.trim().length() > 2) && !("9774d56d682e549c".equals(id));
	}

	/**
	 * Turns a null ID into an empty string, because System.setProperty throws on a null value.
	 */
	private static String getUniqueDeviceId(Context context) {
		String result = getDeviceUniqueString(context);
		if(result == null) result = "";
		return result;
	}



	/**
	 * Returns false only when the working directory or APK path cannot be set. The later
	 * properties fall back to an empty string and the method still returns true. For example, a
	 * sourceDir of "/data/app/x/base.apk" gives the name "base.apk" and the directory
	 * "/data/app/x".
	 */
	public static boolean setSystemProperties() {
		Context context = Game.getActivity();

		try {
			System.setProperty("game.working_directory", context.getFilesDir().getPath());
			String allApkPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
			System.setProperty("game.apk_full_path", allApkPath);
			System.setProperty("game.apk_name", allApkPath.substring(allApkPath.lastIndexOf('/') + 1));
			System.setProperty("game.apk_directory_path", allApkPath.substring(0, allApkPath.lastIndexOf('/')));
		} catch (Exception e) {
		    e.printStackTrace();
			return false;
		}

		try {
			System.setProperty("game.device.id", getUniqueDeviceId(context));
		} catch (Exception e) {
		    e.printStackTrace();
			System.setProperty("game.device.id", "");
		}

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Stores the SIM operator code returned by getSimOperator under this property key.
			System.setProperty("wireless.messaging.sms.smsc", telephonyManager.getSimOperator());
		} catch (Exception e) {
		    e.printStackTrace();
			System.setProperty("wireless.messaging.sms.smsc", "");
		}

		try {
			System.setProperty("hardware.sdcard.path", Environment.getExternalStorageDirectory().getAbsolutePath());
		} catch (Exception e) {
		    e.printStackTrace();
			System.setProperty("hardware.sdcard.path", "");
		}

		return true;
	}

	/////////////////////////////
	// TIMERS

	private static class GameTimerTask extends java.util.TimerTask {
		/**
		 * Lets stopTimer find the task by id; nothing stops two tasks from sharing the same id.
		 */
		public final int timerId;

		public GameTimerTask(int timerId) {
			super();
			this.timerId = timerId;
		}

		public void run() {
			handleTimer(timerId);
		}
	}

	private static java.util.ArrayList<GameTimerTask> timerTasks = new java.util.ArrayList<GameTimerTask>();
	private static java.util.Timer gameTimer = new java.util.Timer();

	/**
	 * The first run comes after intervalMilis, then one every intervalMilis. Timer.schedule throws
	 * if the interval is not positive. Every task runs on the single Timer thread, so a slow
	 * handleTimer delays all the others.
	 */
	public static boolean startTimer(int timerId, long intervalMilis) {
		GameTimerTask timerTask = new GameTimerTask(timerId);
		timerTasks.add(timerTask);
		gameTimer.schedule(timerTask, intervalMilis, intervalMilis);
		return true;
	}

	/**
	 * Cancels only the first task with a matching id; an id that is not found does nothing.
	 */
	public static void stopTimer(int timerId) {
		for(int i = 0; i < timerTasks.size(); i++) {
			GameTimerTask task = timerTasks.get(i);
			if(task.timerId == timerId) {
				task.cancel();
				timerTasks.remove(i);
				return;
			}
		}
	}

	/**
	 * Implemented in native code and called on the Timer thread, not the UI thread.
	 */
	public static native boolean handleTimer(int timerId);

	/////////////////////////////

	public static boolean openUrl(String url) {
		Context context = Game.getActivity();
		try {
			// Only ActivityNotFoundException is turned into a false result; any other exception
			// reaches the caller.
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			// Lets startActivity launch the viewer even when the context is not an activity task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e("hcGameEngine", "openURL error!!!! URL = " + url);
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole file into an array sized from the file length, cast to int.
	 */
	private static byte[] readFromFile(File f) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		byte [] bytes = new byte[(int)raf.length()];
		raf.readFully(bytes);
		raf.close();
		return bytes;
	}

	/**
	 * writeUTF emits a two-byte big-endian length followed by modified UTF-8 bytes. When
	 * isJavaFormat is false those two bytes are removed. For example, "ab" becomes 00 02 61 62, or
	 * 61 62 after removal.
	 */
	private static byte[] string2UtfBytes(String s, boolean isJavaFormat) {
		if(s == null) s = "";
		byte[] result = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(s);
			result = baos.toByteArray();
			dos.close();
			baos.close();
		} catch(IOException ignored) {
		}

		if(!isJavaFormat) {
			byte[] tmpResult = new byte[result.length - 2];
			System.arraycopy(result, 2, tmpResult, 0, tmpResult.length);
			result = tmpResult;
		}

		return result;
	}

	/**
	 * Does the reverse of string2UtfBytes. Without Java format it rebuilds the length prefix from
	 * the array length, so 61 62 becomes 00 02 61 62 and decodes to "ab". Null input gives an
	 * empty string, and malformed data gives null.
	 */
	private static String utfBytes2String(byte[] bytes, boolean isJavaFormat) {
		if(bytes == null) return "";
		if(!isJavaFormat) {
			int len = bytes.length;
			byte[] tmpBytes = new byte[bytes.length + 2];
			tmpBytes[0] = (byte)((len >> 8) & 0xFF);
			tmpBytes[1] = (byte)(len & 0xFF);
			System.arraycopy(bytes, 0, tmpBytes, 2, bytes.length);
			bytes = tmpBytes;
		}

		String result = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			result = dis.readUTF();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Creates missing parent directories first. FileOutputStream then truncates the file, so any
	 * older content is fully replaced.
	 */
	private static void writeToFile(File file, byte[] data) throws IOException {
		File parentFile = file.getParentFile();
		if(parentFile != null) {
			if(!parentFile.exists()) {
				parentFile.mkdirs();
			}
		}
		if(!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			stream.write(data);
			stream.flush();
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignored) {}
			}
		}
	}

}
