package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.jalrorel.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DialogBase, BrowserView, DelegatingTask and ServerRequestTask, which nothing builds, built directly. */
@RunWith(RobolectricTestRunner.class)
public class IslandsTest {
	private Activity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		new AppContext(activity);
	}

	@Test
	public void dialogBaseRunsItsCommandsOnTheUiThread() {
		// Built through an empty anonymous subclass.
		DialogBase base = new DialogBase() {
		};
		Entity back = new Entity("Back", 3, 2);
		base.addListener(new Entity("OK", 4, 1));
		base.addListener(back);
		// A removed listener gets no button, hence no "Back" below.
		base.removeListener(back);
		base.setMessage("Hello");
		base.showDialog();
		assertTrue(base.isReady());
		assertNotNull(LoadingSpinnerTest.shown("Hello"));
		assertNotNull(LoadingSpinnerTest.shown("OK"));
		assertNull(LoadingSpinnerTest.shown("Back"));
		base.hideDialog();
		assertFalse(base.dialog.isShowing());
	}

	@Test
	public void browserViewKeepsTheBackKeyAndClosesItsDialogWhenNoPageIsBehind() {
		BrowserDialog dialog = new BrowserDialog(activity);
		BrowserView view = new BrowserView(dialog);
		dialog.setContentView(view);
		dialog.show();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed on key down without closing; the dialog closes on key up, because no
		// page is behind.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(dialog.isShowing());
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tasksHandOnTheirValueAndReportEachRun() {
		Controller controller = new Controller();
		new DelegatingTask(new ControllerAction(controller, "go")).execute();
		assertEquals("go", controller.value);

		ServerSession session = new ServerSession(activity, null, null, null, null, null);
		ServerRequestTask task = new ServerRequestTask(session, "key", "secret", new ResultCallback());
		// The first run has no activity: it ends in STATE_ERROR and the session is not licensed.
		ServerState.initialized = false;
		AppContext.activity = null;
		task.run();
		assertFalse(session.allows(ServerSession.LICENSED));
		assertSame(LicenseCheckTask.STATE_ERROR, LicenseCheckTask.state);
		AppContext.activity = activity;
		// Reset so that each later run has to set STATE_ERROR itself.
		LicenseCheckTask.state = null;
		task.run();
		// With the activity back, the run initializes and keeps key and secret, yet still ends in
		// error.
		assertTrue(ServerState.initialized);
		assertEquals("key secret", ServerClient.appKey + " " + ServerClient.appSecret);
		assertSame(LicenseCheckTask.STATE_ERROR, LicenseCheckTask.state);
		LicenseCheckTask.state = null;
		task.run();
		assertSame(LicenseCheckTask.STATE_ERROR, LicenseCheckTask.state);
	}
}
