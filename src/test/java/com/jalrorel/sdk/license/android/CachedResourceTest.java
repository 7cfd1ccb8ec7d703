package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrorel.game.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CachedResource's images from the app's assets, the record store and HTTP, whose copies it caches. */
@RunWith(RobolectricTestRunner.class)
public class CachedResourceTest {
	private int fetched = 0;

	/**
	 * Waits up to 10 s for a load or a failure. A resource that times out is returned anyway, and
	 * the assertions on it fail.
	 */
	private static CachedResource loaded(String url, String key) throws InterruptedException {
		CachedResource resource = new CachedResource(url, 1, 1, key);
		resource.queue();
		for (long end = System.currentTimeMillis() + 10000; !resource.isLoaded() && !resource.hasFailed()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(10);
		return resource;
	}

	/** Makes the cached copy of the url as old as the days, as if read by a new process. */
	private static void age(String url, int days) throws Exception {
		// cacheIndex maps each URL to a String[] whose index 1 holds the saved time in ms. Saving
		// the index and clearing cacheLoaded makes the next load read it back from storage.
		Field index = CachedResource.class.getDeclaredField("cacheIndex"), read = CachedResource.class.getDeclaredField("cacheLoaded");
		Method save = CachedResource.class.getDeclaredMethod("saveIndex");
		index.setAccessible(true);
		read.setAccessible(true);
		save.setAccessible(true);
		((String[]) ((Hashtable) index.get(null)).get(url))[1] = "" + (System.currentTimeMillis() - days * 86400000L);
		save.invoke(null);
		read.set(null, false);
	}

	@Test
	public void imagesLoadFromAssetsRecordStoreAndHttpWhoseCopyIsKeptFourteenDays() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		new AppContext(activity);
		// cached.png is 3 pixels wide and 2 high.
		final byte[] png = new DataReader(activity.getAssets().open("cached.png")).readAll();
		assertEquals(3, loaded("res://cached.png", null).getWidth());
		assertTrue(loaded("res://missing.png", null).hasFailed());
		SdkHelper.saveBytes("icon", png);
		assertEquals(2, loaded("rms://icon", null).getImage().getHeight());

		// Port 0 lets the system pick a free port; only loopback is bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			fetched++;
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
		try {
			assertEquals(3, loaded(url, "v1").getWidth());
			// The second load comes from the cache, so fetched stays 1.
			assertEquals(3, loaded(url, "v1").getWidth());
			assertEquals(1, fetched);
			// At 13 days the copy is still used; at 15 it is fetched again.
			age(url, 13);
			loaded(url, "v1");
			assertEquals(1, fetched);
			age(url, 15);
			assertEquals(3, loaded(url, "v1").getWidth());
			assertEquals(2, fetched);
			// A different key fetches again even though the cached copy is fresh.
			loaded(url, "v2");
			assertEquals(3, fetched);
		} finally {
			server.stop(0);
		}
	}
}
