package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.jalrorel.game.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class s4eDeviceInfoTest {
	/**
	 * Created before info, whose answers are compared with what this activity reports.
	 */
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	private final s4eDeviceInfo info = new s4eDeviceInfo();

	@Test
	public void queriesAnswerFromTheDevice() throws Exception {
		Display display = activity.getWindowManager().getDefaultDisplay();
		assertEquals(display.getWidth(), info.s4eDeviceGetRealWidth());
		assertEquals(display.getHeight(), info.s4eDeviceGetRealHeight());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), info.s4eDeviceGetSdCardPath());
		assertEquals(activity.getExternalFilesDir(null).getPath(), info.s4eDeviceExternalFilesDir());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-4");
		assertEquals("device-4", info.s4eDeviceGetID());
		String[] shared = Environment.getExternalStorageDirectory().list();
		assertTrue("the id's file is the app's own, not on shared storage", shared == null || shared.length == 0);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("25099");
		assertEquals("25099", info.s4eDeviceGetSMSC());
		assertEquals(activity.getPackageName(), info.s4eDeviceGetPackageName());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.s4eDeviceGetSysId());

		assertTrue(info.s4eDeviceCheckInternetConnection());
		// A null active network means no connection.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(info.s4eDeviceCheckInternetConnection());

		// Stats are given as total, free and available blocks. Free space answers the available
		// count times BLOCK_SIZE: 10 blocks on external storage and 30 on data, not the free
		// counts 20 and 50.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 30);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(true));
		assertEquals(30L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(false));
	}

	@Test
	public void crcPacksSignatureOverDex() throws Exception {
		// A minimal APK: a zip holding only a three-byte classes.dex.
		File apk = File.createTempFile("game", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(new byte[] {1, 2, 3});
		zip.close();
		byte[] cert = {4, 5, 6, 7};
		PackageInfo pkg = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		pkg.applicationInfo.sourceDir = apk.getPath();
		pkg.signatures = new Signature[] {new Signature(cert)};

		CRC32 dex = new CRC32();
		dex.update(new byte[] {1, 2, 3});
		CRC32 sig = new CRC32();
		sig.update(cert);
		// The high 32 bits are the certificate's CRC32 and the low 32 bits are the dex's CRC32.
		// Both values fit in 32 bits, so the OR cannot overlap.
		assertEquals(sig.getValue() << 32 | dex.getValue(), info.s4eDeviceGetCRC());
	}
}
