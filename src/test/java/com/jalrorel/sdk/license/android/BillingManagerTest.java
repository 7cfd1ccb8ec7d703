package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.license.server.EcapServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The eCap web billing. As written, its hex table, URL placeholders and HTTP method are hidden
 * strings: setting up stops at urlEncode, so no status is ever asked, and a purchase ends in the
 * error message; the eCap server (paid for p1 here) gets no request.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private EcapServer server;
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		// The AppContext instance is not kept; it is constructed only for what its constructor
		// sets up.
		new AppContext(Robolectric.buildActivity(MainActivity.class).create().start().resume().get());
		server = new EcapServer(105);
		server.setPaid("p1");
		// Both URLs end in "product=" so the product name can be appended.
		Stats.put("ECAP_SURL", server.url("/status?product="));
		Stats.put("ECAP_PURL", server.url("/buy?product="));
		Stats.put("ECAPPRDCTS", "p1,p2");
		Stats.put(Stats.positiveButton, "OK");
		// Cleared so events left behind by another test cannot make the isEmpty check fail.
		Scheduler.reset();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Runs the step off the UI thread, as the billing does, pressing OK on each message shown. */
	private void offUiThread(Runnable step) throws Exception {
		Thread thread = new Thread(step);
		thread.start();
		// Polls for at most 20 s. The main looper is idled from this thread, so dialogs the step
		// posts only appear and get answered here.
		for (long end = System.currentTimeMillis() + 20000; thread.isAlive() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) PlatformHelper.dialog;
			if (dialog != null && dialog.isShowing()) {
				// Each message is recorded before OK is pressed.
				messages.add("" + shadowOf(dialog).getMessage());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Thread.sleep(10);
		}
		// A step still running after 20 s fails here rather than hanging the run.
		assertFalse(thread.isAlive());
	}

	@Test
	public void setUpStopsAtTheHiddenHexTableAndAPurchaseEndsInTheErrorMessage() throws Exception {
		BillingManager manager = new BillingManager();
		try {
			manager.initialize();
			fail();
		} catch (NullPointerException expected) {
			// The top stack frame pins exactly where setup stops.
			assertEquals("urlEncode", expected.getStackTrace()[0].getMethodName());
		}
		assertNull(manager.purchaseUrl);
		offUiThread(new DialogTask(manager, 1, new Object[] {new String[] {"p1"}, null}));
		assertEquals("[La compra no pudo realizarse. Por favor, comprueba tu conexión a Internet.]", messages.toString());
		assertNull(manager.dialog);
		assertNull(manager.progressDialog);
		assertTrue(Scheduler.events.isEmpty());
		// Even though p1 is paid on the server, no request reaches it.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void purchasePageClosesOnBackAndItsEcapLinksHangOnTheHiddenMethod() {
		BillingManager manager = new BillingManager();
		// Set by hand, since setup never gets far enough to set it.
		manager.pending = true;
		new DialogTask(manager, 6, "<html>pay</html>").run();
		PurchaseBrowserView page = (PurchaseBrowserView) ((ViewGroup) manager.dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A link to the eCap server is loaded in the page itself.
		assertTrue(client.shouldOverrideUrlLoading(page, server.url("/buy?product=p2")));
		assertEquals(server.url("/buy?product=p2"), shadowOf(page).getLastLoadedUrl());
		// Other links are taken as well, but leave pending and lastError untouched.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://pay.ecapserver.com/p2"));
		assertTrue(manager.pending);
		assertNull(manager.lastError);
		// Back closes the page and clears pending.
		assertTrue(page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(manager.pending);
		new DialogTask(manager, 7, null).run();
		new DialogTask(manager, 3, null).run();
		assertNull(manager.dialog);
	}
}
