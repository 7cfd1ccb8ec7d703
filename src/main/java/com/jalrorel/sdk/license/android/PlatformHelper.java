/*
 * Gathers the SDK's Android helpers: UI work, persisted key/value files, device identity,
 * orientation matrices and resource lookup. Each PlatformHelper instance is a one-shot Runnable
 * whose task type selects showing a dialog, dismissing it or showing a toast. Static methods post
 * these instances to the UI thread and poll the instance's task type, which run resets to -1 when
 * finished. The shared static dialog field links the dialog methods, and blocking callers poll it
 * with short sleeps.
 */
package com.jalrorel.sdk.license.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public final class PlatformHelper implements Runnable {
	/**
	 * Selects the work in run: 0 shows a dialog, 1 dismisses it, 2 shows a toast; -1 means
	 * finished, and waiting loops poll for it.
	 */
	private int taskType = -1;
	private Object payload = null;

	private static final byte[] fallbackBytes = new byte[] {};
	private static final byte[] encodedNameBytes = new byte[] {};
	private static final byte[] reservedBytesA = new byte[] {};
	private static final byte[] reservedBytesC = new byte[] {};
	private static final byte[] reservedBytesD = new byte[] {};
	public static Class classRef = null;
	public static StorageHelper storageHelper = null;
	public static AppState appState = null;
	public static byte[] hashBytes = null;
	public static int lastError = -1;
	private static String deviceId = null;
	private static final String idFileName = new String(new byte[] {});
	private static final String cacheDir = new String(new byte[] {});
	private static final byte[] filePrefixKey = new byte[] {};
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	public static final String emptyMarker = new String(new byte[] {});
	private static final ConfirmDialogListener keyListener = new ConfirmDialogListener();
	/**
	 * The dialog now on screen, or null; the show task sets it after show() and the dismiss task
	 * clears it, and every blocking dialog method polls it.
	 */
	static Dialog dialog = null;
	/**
	 * Returned by showDialogAndGetResult once dialog becomes null; nothing in this class sets it.
	 */
	static boolean dialogResult = false;
	public static Object extraLock = null;

	static {
		decodeOptions.inPurgeable = true;
		decodeOptions.inDensity = 0;
		decodeOptions.inPreferredConfig = null;
		decodeOptions.inTargetDensity = 0;
	}


	public static AssetProvider assetProvider = null;
	public static boolean dialogShown = false;


	public static ActivityHolder activityHolder = null;
	public static SdkManager sdkManager;
	public static Component mainHandler;
	public static Component secondaryHandler;
	public static Application application;
	private static final Vector listeners = new Vector();

	private PlatformHelper(int taskType, Object payload) {
		this.taskType = taskType;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// The finally block resets taskType even when a case throws, so threads polling for -1 are
		// released.
		try {
			switch (this.taskType) {
			case 0:
				try {
					// An existing dialog is dismissed by running the dismiss task inline on this
					// thread; since run resets taskType before returning, the wait loop ends at
					// once.
					if (PlatformHelper.dialog != null) {
						PlatformHelper task = new PlatformHelper(1, null);
						task.run();
						while (task.taskType != -1) {
							SystemClock.sleep(30L);
						}
					}
					// The payload is four strings: title, HTML message, positive and negative
					// button text; a null entry leaves that part out.
					String[] args = (String[]) this.payload;
					String title = args[0];
					String msg = args[1];
					String pos = args[2];
					String neg = args[3];
					AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.activity);
					builder.setOnKeyListener(PlatformHelper.keyListener);
					if (title != null)
						builder.setTitle(title);
					if (msg != null)
						builder.setMessage(Html.fromHtml(msg));
					if (pos != null)
						builder.setPositiveButton(pos, PlatformHelper.keyListener);
					if (neg != null)
						builder.setNegativeButton(neg, PlatformHelper.keyListener);
					Dialog dialog = builder.create();
					// Not cancelable, so the back key or a touch outside does not close it; only
					// the shared listener reacts.
					dialog.setCancelable(false);
					dialog.show();
					PlatformHelper.dialog = dialog;
				} catch (Throwable th) {
					th.printStackTrace();
				}
				break;
			case 1:
				try {
					// With no dialog this throws and is caught, so the field stays null.
					PlatformHelper.dialog.dismiss();
					SystemClock.sleep(50L);
					PlatformHelper.dialog = null;
				} catch (Throwable th) {
					th.printStackTrace();
				}
				break;
			case 2:
				// The payload is the text and an Integer duration, passed straight to
				// Toast.makeText.
				Object[] args = (Object[]) this.payload;
				Toast.makeText(AppContext.activity, (String) args[0],
						((Integer) args[1]).intValue()).show();
				break;
			}
		} finally {
			this.taskType = -1;
		}
	}

	public static final Matrix createRotationMatrix(int orientation, int width, int height) {
		Matrix matrix = new Matrix();
		applyOrientation(matrix, orientation, width, height);
		return matrix;
	}

	public static final ActivityHolder getActivityHolder() {
		return activityHolder;
	}

	public static final IntBuffer allocateIntBuffer(int capacity) {
		// Four bytes per int, so a capacity of 10 allocates 40 direct bytes, viewed as ints in
		// native byte order.
		ByteBuffer buffer = ByteBuffer.allocateDirect(capacity << 2);
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asIntBuffer();
	}

	private static final PlatformHelper startTask(int taskType, Object payload, boolean delayed) {
		PlatformHelper task = new PlatformHelper(taskType, payload);
		// When delayed is true the task is posted to the UI thread; otherwise a new thread runs
		// it. The task is returned so callers can poll its taskType.
		if (delayed) {
			AppContext.activity.runOnUiThread(task);
		} else {
			new Thread(task).start();
		}
		Thread.yield();
		return task;
	}

	public static final Hashtable syncPersistentTable(int key, Hashtable mergeWith) {
		Hashtable result = new Hashtable();
		// Locking the shared key array serializes all reads and writes of these files across
		// threads.
		synchronized (filePrefixKey) {
			RandomAccessFile raf = null;
			try {
				String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = new File(basePath + File.separatorChar + cacheDir,
						new String(filePrefixKey) + key);
				if (file.exists()) {
					try {
						raf = new RandomAccessFile(file, "");
						// The file holds a single UTF string; decoding it gives a stream of UTF
						// key/value pairs.
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodeBytes(raf.readUTF())));
						try {
							// reads key/value pairs until the stream runs out
							while (true) {
								// This loop ends only on an exception, normally at end of stream;
								// pairs read before that stay in the result.
								result.put(dis.readUTF(), dis.readUTF());
							}
						} catch (Exception e) {
							SdkHelper.closeQuietly(dis);
						}
					} catch (Exception ignored) {
					}
				}
				// Without new entries the file is left untouched and only its stored pairs are
				// returned.
				if (mergeWith != null && mergeWith.size() > 0) {
					// New values replace stored ones that have the same key.
					result.putAll(mergeWith);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					Enumeration keys = result.keys();
					while (keys.hasMoreElements()) {
						String mk = (String) keys.nextElement();
						String val = (String) result.get(mk);
						// Entries whose value equals emptyMarker are left out of the file but
						// still appear in the returned table.
						if (!emptyMarker.equals(val)) {
							dos.writeUTF(mk);
							dos.writeUTF(val);
						}
					}
					byte[] data = baos.toByteArray();
					SdkHelper.closeQuietly(dos);
					// raf is null when the file was missing or could not be opened, so the folders
					// and the file are created first.
					if (raf == null) {
						File parent = file.getParentFile();
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}
						if (!file.exists()) {
							file.createNewFile();
						}
						raf = new RandomAccessFile(file, "");
					} else {
						raf.seek(0);
					}
					// If writeUTF fails, for example on more than 65535 encoded bytes, the outer
					// catch swallows it and the merged table is still returned.
					raf.writeUTF(encodeBytes(data));
					// Truncating at the write position removes leftover bytes when the new content
					// is shorter than the old.
					raf.setLength(raf.getFilePointer());
				}
			} catch (Exception ignored) {
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (Exception ignored) {
					}
				}
			}
			return result;
		}
	}

	// chains each byte with the running XOR value, then encodes the result as text
	private static String encodeBytes(byte[] data) {
		byte[] result = new byte[data.length];
		// Example: data {0x05, 0x03} with start 0x31 ('1') gives 0x31 ^ 0x05 = 0x34, then 0x34 ^
		// 0x03 = 0x37.
		byte prev = '1';
		for (int i = 0; i < data.length; i++) {
			prev ^= data[i];
			result[i] = prev;
		}
		return String.valueOf(Base64Coder.encode(result));
	}

	// reverses encodeBytes: decodes the text and undoes the XOR chain
	private static byte[] decodeBytes(String encoded) {
		byte[] decoded = Base64Coder.decode(encoded);
		byte[] result = new byte[decoded.length];
		byte prev = '1';
		for (int i = 0; i < decoded.length; i++) {
			// Each output byte is the XOR of two neighbouring encoded bytes: for {0x34, 0x37},
			// 0x31 ^ 0x34 = 0x05 and 0x34 ^ 0x37 = 0x03.
			result[i] = (byte) ((prev) ^ decoded[i]);
			prev = decoded[i];
		}
		return result;
	}

	public static final void applyOrientation(Matrix matrix, int orientation, int width, int height) {
		// The reset means the matrix reflects only this orientation; 0 leaves it as identity.
		matrix.reset();
		if (orientation == 0) {
			return;
		}
		// Orientations 2, 7, 1 and 4 mirror horizontally before any rotation; 7 mirrors and then
		// rotates 90 degrees, while 2 only mirrors.
		if (orientation == 2 || orientation == 7 || orientation == 1 || orientation == 4) {
			matrix.preScale(-1, 1, width, height);
		}
		// Rotations pivot on (width, height); values not handled here leave the matrix as
		// identity.
		if (orientation == 5 || orientation == 7) {
			matrix.postRotate(90, width, height);
		} else if (orientation == 3 || orientation == 1) {
			matrix.postRotate(180, width, height);
		} else if (orientation == 6 || orientation == 4) {
			matrix.postRotate(270, width, height);
		}
	}

	public static final void addListener(SdkListener listener) {
		listeners.addElement(listener);
	}

	public static final void showToast(String text, boolean longLength) {
		// 1 and 0 match Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
		startTask(2, new Object[]{text, new Integer(longLength ? 1 : 0)}, true);
	}

	public static final boolean hasPermission(String permission) {
		boolean result = false;
		try {
			// Any exception, such as a null activity, counts as not granted.
			result = AppContext.activity.getPackageManager().checkPermission(permission,
					AppContext.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception ignored) {
		}
		return result;
	}

	public static final boolean showDialogAndGetResult(String title, String msg, String pos, String neg) {
		// Blocks the calling thread until something clears dialog, then returns dialogResult.
		showDialog(title, msg, pos, neg);
		while (dialog != null) {
			SystemClock.sleep(30L);
		}
		return dialogResult;
	}

	private static final PlatformHelper startTaskAndWait(int taskType, Object payload, boolean delayed) {
		// Polls every 30 ms until run has reset taskType, meaning the task finished, not that the
		// user responded.
		PlatformHelper task = startTask(taskType, payload, true);
		while (task.taskType != -1) {
			SystemClock.sleep(30L);
		}
		return task;
	}

	public static final String getDeviceId() {
		// Cached after the first usable result; while every source fails, each call tries them
		// again.
		if (deviceId == null) {
			try {
				deviceId = ((TelephonyManager) AppContext.activity
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
			} catch (Exception ignored) {
			}
			// A trimmed length under 2 counts as no id, so the next source is tried.
			if (deviceId == null || deviceId.trim().length() < 2) {
				try {
					deviceId = Settings.Secure.getString(AppContext.activity.getContentResolver(),
							Settings.Secure.ANDROID_ID);
				} catch (Exception ignored) {
				}
			}
			if (deviceId == null || deviceId.trim().length() < 2 || "".equals(deviceId)) {
				// falls back to a random id kept in a file on external storage
				try {
					String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
					File file = new File(basePath + File.separatorChar + cacheDir, idFileName);
					// The random UUID is written only when the file is absent, so later calls and
					// restarts read the same id back.
					if (!file.exists()) {
						byte[] data = SdkHelper.encodeUtf(UUID.randomUUID().toString(), true);
						File parent = file.getParentFile();
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}
						if (!file.exists()) {
							file.createNewFile();
						}
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							fos.write(data);
							fos.flush();
						} finally {
							SdkHelper.closeQuietly(fos);
						}
					}
					RandomAccessFile raf = new RandomAccessFile(file, "");
					byte[] data = new byte[(int) raf.length()];
					raf.readFully(data);
					raf.close();
					deviceId = SdkHelper.decodeUtf(data, true);
				} catch (Exception ignored) {
				}
			}
		}
		// A value this short is never returned or kept; null is returned instead.
		if (deviceId != null && deviceId.trim().length() < 2) {
			deviceId = null;
		}
		return deviceId;
	}

	public static final String fromNullMarker(String str) {
		// Pairs with toNullMarker so that null can pass through string-only storage such as
		// writeUTF, which cannot take null.
		return "_nullUTFnull_".equals(str) ? null : str;
	}

	public static final void showDialog(String title, String msg, String pos, String neg) {
		// An existing dialog is closed and awaited first; the call returns once the new dialog is
		// shown, not when it is answered.
		if (PlatformHelper.dialog != null) {
			dismissDialog();
		}
		startTaskAndWait(0, new String[]{title, msg, pos, neg}, true);
	}

	public static final String toNullMarker(String str) {
		return str == null ? "_nullUTFnull_" : str;
	}

	public static final void dismissDialog() {
		if (PlatformHelper.dialog != null) {
			startTaskAndWait(1, null, true);
			// Also waits until dialog has been cleared.
			while (PlatformHelper.dialog != null) {
				SystemClock.sleep(30L);
			}
		}
	}

	public static String basePath = "";
	private static ResourceLoader resourceLoader = null;

	public static InputStream openResourceStream(String resource) {
		// resource must be non-empty; one leading slash is removed.
		if (resource.charAt(0) == '/') {
			resource = resource.substring(1);
		}
		String[] candidates;
		if (basePath.length() == 0) {
			candidates = new String[]{resource};
		} else {
			// With basePath "data/", "/img.png" tries "data/img.png" and then "img.png".
			candidates = new String[]{basePath + resource, resource};
		}
		if (resourceLoader == null) {
			resourceLoader = ResourceLoader.getInstance();
		}
		InputStream stream = null;
		for (int i = 0; i < candidates.length; i++) {
			try {
				// Whether the loader lists the name is passed to openStream. A null stream or an
				// exception moves on to the next candidate, and null is returned if all fail.
				boolean flag = resourceLoader.contains(candidates[i], null);
				stream = AssetProvider.openStream(candidates[i], flag);
				if (stream != null) {
					break;
				}
			} catch (Exception ignored) {
			}
		}
		return stream;
	}

	public static final String getSystemName() {
		// Looks up a config value under a decoded key and falls back to a second decoded value
		// when it is missing.
		String result = SdkHelper.getConfigValue(SdkHelper.decodeUtf(encodedNameBytes, true));
		if (result == null) {
			result = SdkHelper.decodeUtf(fallbackBytes, true);
		}
		return result;
	}
}
