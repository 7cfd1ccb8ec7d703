package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.license.server.LicenseServer;
import com.jalrorel.testing.EngineLines;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.HCFont;

/**
 * The licence check behind unnamed.HCFont. As written, the check's code names, expected answer,
 * probe URL, property names and texts are emptied hidden strings: no configuration selects a
 * back-end, so HCFontActivate fails at once, and the probe always counts as offline. The own
 * server's path (type 0) is run by selecting that type in the test; its hidden header name makes
 * the request malformed, so the licence server answers 400.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
	@Rule
	public EngineLines engine = new EngineLines();
	private MainActivity activity;
	private LicenseServer server;
	private int dialogs = 0;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		new AppContext(activity);
	}

	@After
	public void stop() throws Exception {
		// idBase is put back to -1 so later tests see no selected type. The server is stopped only
		// if a test started one.
		checkType(-1);
		if (server != null)
			server.stop();
	}

	private static void checkType(int type) throws Exception {
		// Set by reflection; the value selects the back-end type.
		Field idBase = LicenseCheckTask.class.getDeclaredField("idBase");
		idBase.setAccessible(true);
		idBase.setInt(null, type);
	}

	/** Type 0, with the refusing licence server's URL as the configured value (XOR key 0). */
	private Hashtable ownServer() throws Exception {
		server = new LicenseServer();
		checkType(0);
		// Two lower-case hex digits per byte of the URL, e.g. 'h' becomes "68" and ':' becomes
		// "3a".
		StringBuilder hex = new StringBuilder();
		for (byte b : server.url("/check").getBytes())
			hex.append(String.format("%02x", b));
		Hashtable cfg = new Hashtable();
		cfg.put("k", hex.toString());
		return cfg;
	}

	/** Runs the task off the UI thread, as the SDK does, pressing the button of each dialog shown. */
	private <T> T offUiThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			// LicenseCheckTask's own dialog is answered first, otherwise PlatformHelper's, and
			// each answered dialog is counted.
			AlertDialog dialog = (AlertDialog) (LicenseCheckTask.dialog != null ? LicenseCheckTask.dialog : PlatformHelper.dialog);
			if (dialog != null && dialog.isShowing()) {
				dialogs++;
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Thread.sleep(10);
		}
		return task.get();
	}

	@Test
	public void fontGetIsTheChecksumOfTheSigningCertificate() {
		HCFont font = new HCFont();
		// Without an activity the result is -1.
		assertEquals(-1, font.HCFontGet());
		// The signature is set before setActivity so it is the one that gets read. The expected
		// value is the CRC32 of its bytes, cast to int, so it can be negative.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {4, 5, 6})};
		font.setActivity(activity);
		CRC32 crc = new CRC32();
		crc.update(new byte[] {4, 5, 6});
		assertEquals((int) crc.getValue(), font.HCFontGet());
	}

	@Test
	public void activateFailsToTheMessageAndLogNotToStart() throws Exception {
		HCFont font = new HCFont();
		font.setActivity(activity);
		font.HCFontActivate("key", font.HCFontGet());
		// Waits up to 5 s for the message, then 200 ms for a Start that must not come.
		engine.await("engine: ShowMessage", 5000);
		assertEquals(1, engine.count("engine: LogP licence check failed"));
		Thread.sleep(200);
		assertEquals(0, engine.count("engine: Start"));
		assertTrue(((Counter) Sdk.getApp().properties.get(new String(Sdk.resultKey))).get() > 0);
	}

	@Test
	public void refusalsPassForFiveLaunchesWithRemindersFromTheFourthThenTheDialogQuits() throws Exception {
		final Hashtable cfg = ownServer();
		final int[] failures = {0};
		LicenseCheckTask.listener = o -> failures[0]++;
		// The launch count carries over between loop passes. Launches 1 to 5 return 0, launch 6
		// returns a positive value and finishes the activity. One dialog appears per launch from
		// the fourth, and the listener fires once in all.
		for (int launch = 1; launch <= 6; launch++) {
			dialogs = 0;
			int token = offUiThread(() -> LicenseCheckTask.computeStatus(cfg, "k", 0));
			assertEquals("launch " + launch, launch > 5, token > 0);
			assertEquals("launch " + launch, launch >= 4 ? 1 : 0, dialogs);
			assertEquals("launch " + launch, launch > 5, activity.isFinishing());
		}
		assertEquals(1, failures[0]);
	}

	@Test
	public void reportsWaitInTheRecordStoreUntilFlush() throws Exception {
		final Hashtable cfg = ownServer();
		Reporter.init();
		EventTracker tracker = Reporter.getTracker();
		// The count is taken first so reports from earlier runs don't matter. computeStatus sends
		// nothing, and the stored report goes out only on flush.
		int before = tracker.sent.size();
		offUiThread(() -> LicenseCheckTask.computeStatus(cfg, "k", 0));
		assertEquals(before, tracker.sent.size());
		Reporter.flush();
		// The report ends with two spaces before the final 0.
		assertTrue(tracker.sent.toString(), tracker.sent.get(tracker.sent.size() - 1).endsWith(" check=0; details=HTTP: 400;  0"));
	}

	@Test
	public void helperReadsTheDeviceAndShowsDialogsAndToastsOnTheActivity() throws Exception {
		// ANDROID_ID is set before initSystemProperties so that it is read.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		AppContext.initSystemProperties();
		// The property names are hidden strings, so no property is set for the check to read.
		assertNull(SdkHelper.getPlatformName());
		assertEquals("a1b2c3", PlatformHelper.getDeviceId());
		// offUiThread presses the positive button, so the result is true and exactly one dialog is
		// counted.
		assertTrue(offUiThread(() -> PlatformHelper.showDialogAndGetResult("Title", "Go on?", "Yes", "No")));
		assertEquals(1, dialogs);
		PlatformHelper.showToast("Saved", false);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestResultReturnsTheResultTheActivityGets() throws Exception {
		Intent pick = new Intent("pick"), picked = new Intent("picked");
		// Runs on its own thread because the result comes only after the start is seen, which the
		// loop below waits for.
		FutureTask<Intent> task = new FutureTask<Intent>(() -> AppContext.requestResult(pick));
		new Thread(task).start();
		while (shadowOf(activity).peekNextStartedActivityForResult() == null)
			Thread.sleep(10);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		// The very Intent instance passed to receiveResult is returned.
		assertSame(picked, task.get(5, TimeUnit.SECONDS));
	}
}
