package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.jalrorel.game.MainActivity;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ServerConfigLoader's verification. Nothing in the tree sets its state and arguments, so the test
 * sets them. As written, the verification URL and HTTP method are hidden strings: the request
 * fails, the player is asked to retry through LoadingSpinner, and cancelling posts the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigLoaderTest {
	/**
	 * Writes a field by name, whatever its access.
	 */
	private static void set(ServerConfigLoader loader, String name, Object value) throws Exception {
		Field field = ServerConfigLoader.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(loader, value);
	}

	@Test
	public void failedVerificationAsksToRetryAndCancelPostsTheFailure() throws Exception {
		new AppContext(Robolectric.buildActivity(MainActivity.class).create().start().resume().get());
		Sdk.handle = new LoadingSpinner(Sdk.app);
		Sdk.running = true;
		StateHolder.initialize(3, 0);
		SdkHelper.resetState();
		Scheduler.reset();
		// No setting under the emptied key: other tests' would make the hidden URL non-empty,
		// and SdkHelper.replaceAll never ends on it.
		Field settings = Stats.class.getDeclaredField("table");
		settings.setAccessible(true);
		((Hashtable) settings.get(null)).remove("");
		// The dialog message is MSG_CONNECTION_FAILED and MSG_RETRY joined by a space.
		Stats.put(Stats.MSG_CONNECTION_FAILED, "No connection.");
		Stats.put(Stats.MSG_RETRY, "Try again?");
		Stats.put(Stats.BUTTON_RETRY, "Retry");
		Stats.put(Stats.BUTTON_CANCEL, "Cancel");
		ServerConfigLoader loader = new ServerConfigLoader();
		set(loader, "state", 2);
		set(loader, "args", new Object[] {"p1", 4});
		// The loader blocks on the player's answer, so it runs on its own thread while the test
		// pumps the main looper.
		Thread thread = new Thread(loader);
		thread.start();
		String asked = null;
		// For up to 20 s: show the dialog, click Cancel once, and pump SDK events until the loader
		// thread ends.
		for (long end = System.currentTimeMillis() + 20000; thread.isAlive() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			// asked is set on the first click, so Cancel is clicked only once.
			TextView cancel = asked == null && ShadowDialog.getLatestDialog() != null ? LoadingSpinnerTest.shown("Cancel") : null;
			if (cancel != null) {
				asked = "" + LoadingSpinnerTest.shown("No connection. Try again?").getText();
				cancel.performClick();
			}
			Sdk.processEvents();
			Thread.sleep(20);
		}
		assertFalse(thread.isAlive());
		assertEquals("No connection. Try again?", asked);
		// The last scheduled event is the failure that Cancel posted.
		assertArrayEquals(new int[] {3, 4, -1, -1, 1, 1}, (int[]) Scheduler.events.lastElement());
		// Every spinner shown was hidden again.
		assertEquals(0, LoadingSpinner.loadingCount);
	}
}
