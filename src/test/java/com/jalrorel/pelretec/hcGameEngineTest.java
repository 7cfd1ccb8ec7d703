package com.jalrorel.pelretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalrorel.game.MainActivity;
import com.jalrorel.testing.EngineLines;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class hcGameEngineTest {
	@Rule public EngineLines engine = new EngineLines();

	/**
	 * Built at field initialisation, so each test has a resumed activity before the engine reads
	 * from it.
	 */
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

	@Test
	public void setSystemPropertiesSetsThemFromTheActivity() throws Exception {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("25001");
		// The path splits into the name "base.apk" and the directory
		// "/data/app/com.jalrorel.game-1".
		String apk = "/data/app/com.jalrorel.game-1/base.apk";
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.sourceDir = apk;

		assertTrue(hcGameEngine.setSystemProperties());

		assertEquals(activity.getFilesDir().getPath(), System.getProperty("game.working_directory"));
		assertEquals(apk, System.getProperty("game.apk_full_path"));
		assertEquals("base.apk", System.getProperty("game.apk_name"));
		assertEquals("/data/app/com.jalrorel.game-1", System.getProperty("game.apk_directory_path"));
		assertEquals(hcGameEngine.getDeviceUniqueString(activity), System.getProperty("game.device.id"));
		assertEquals("25001", System.getProperty("wireless.messaging.sms.smsc"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), System.getProperty("hardware.sdcard.path"));
	}

	@Test
	public void deviceIdIsKeptInItsFile() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
		// The id is cached in a static field. Clearing it forces this call to look the id up
		// again.
		clearCache();
		String id = hcGameEngine.getDeviceUniqueString(activity);
		assertEquals("first-id", id);
		String[] shared = Environment.getExternalStorageDirectory().list();
		assertTrue("the file is the app's own, not on shared storage", shared == null || shared.length == 0);

		// A later start finds the stored id, not the device's current one.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "second-id");
		clearCache();
		assertEquals(id, hcGameEngine.getDeviceUniqueString(activity));
	}

	@Test
	public void timersTickUntilStopped() throws Exception {
		hcGameEngine.startTimer(7, 10);
		// The same id twice creates two separate tasks, each ticking every 10 ms.
		hcGameEngine.startTimer(7, 10);
		engine.await("engine: handleTimer 7", 2000);
		hcGameEngine.stopTimer(7);
		// Only the first task with the id stops; the second keeps ticking.
		Thread.sleep(50);
		// The 50 ms pause lets a tick already in flight land before counting. The next 200 ms must
		// then add more ticks.
		int ticks = engine.count("engine: handleTimer 7");
		Thread.sleep(200);
		assertTrue(engine.count("engine: handleTimer 7") > ticks);
		hcGameEngine.stopTimer(7);
		Thread.sleep(50);
		ticks = engine.count("engine: handleTimer 7");
		Thread.sleep(200);
		// After the second stop, no task with id 7 is left ticking.
		assertEquals(ticks, engine.count("engine: handleTimer 7"));
	}

	@Test
	public void openUrlStartsAViewActivity() {
		assertTrue(hcGameEngine.openUrl("http://example.com/news"));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
		// The flags must be exactly NEW_TASK, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	private static void clearCache() throws Exception {
		// Reads the private static cache by name, so renaming the field breaks this helper.
		Field cache = hcGameEngine.class.getDeclaredField("getDeviceUniqueString_cache");
		cache.setAccessible(true);
		cache.set(null, null);
	}
}
