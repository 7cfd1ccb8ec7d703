package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalrorel.game.MainActivity;
import com.jalrorel.testing.EngineLines;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class s4eWebViewTest {
	@Rule public EngineLines engine = new EngineLines();

	// Visible, as Android makes a resumed activity's window; a web view shows only in a shown window.
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
	private final s4eWebView web = new s4eWebView();
	private WebView view;

	/** Runs a call on a thread of its own, as the engine does, while the UI thread works. */
	private <T> T fromEngine(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}

	/** The engine calls the private s4eWebViewCreate; returns the handle and keeps the view. */
	@SuppressWarnings("unchecked")
	private int create() throws Exception {
		// Private method, looked up by name and its single boolean parameter.
		Method create = s4eWebView.class.getDeclaredMethod("s4eWebViewCreate", boolean.class);
		create.setAccessible(true);
		int handle = fromEngine(() -> (Integer) create.invoke(web, false));
		Field handles = s4eWebView.class.getDeclaredField("m_Handles");
		handles.setAccessible(true);
		// m_Handles maps handles to views. Reading it gives the test the WebView behind the
		// handle.
		view = ((Map<Integer, WebView>) handles.get(web)).get(handle);
		return handle;
	}

	@Test
	public void engineDrivesAWebView() throws Exception {
		int h = create();
		fromEngine(() -> web.s4eWebViewNavigate(h, "http://example.com/"));
		assertEquals("http://example.com/", shadowOf(view).getLastLoadedUrl());
		fromEngine(() -> web.s4eWebViewNavigate(h, "rom://menu.html"));
		assertEquals("file:///android_asset/menu.html", shadowOf(view).getLastLoadedUrl());
		fromEngine(() -> web.s4eWebViewNavigate(h, "ram://save.html"));
		assertEquals("file:///data/data/" + activity.getPackageName() + "/files/save.html", shadowOf(view).getLastLoadedUrl());

		// Show answers 0. The resize then moves the view to top margin 5 and width 300.
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewShow(h, 10, 20, 200, 100)));
		assertTrue(web.s4eWebViewIsShown(h));
		fromEngine(() -> web.s4eWebViewResize(h, 0, 5, 300, 150));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(5, lp.topMargin);
		assertEquals(300, lp.width);

		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewSendJavaScript(h, "go()")));
		// The script is run by loading it as a javascript: URL.
		assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewHide(h)));
		assertFalse(web.s4eWebViewIsShown(h));
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewRelease(h)));
		// Once released, the handle is unknown and navigating answers 1.
		assertEquals(1, (int) fromEngine(() -> web.s4eWebViewNavigate(h, "http://example.com/")));
	}

	@Test
	public void resizeAndClearCacheAnswerWhatTheUiThreadDid() throws Exception {
		int h = create();
		// Resizing a view that is not shown answers 1. An unknown handle answers 1 to clear cache
		// and -1 to a property query.
		assertEquals(1, (int) fromEngine(() -> web.s4eWebViewResize(h, 0, 0, 10, 10)));
		assertEquals(1, (int) fromEngine(() -> web.s4eWebViewClearCache(h + 1)));
		assertEquals(-1, web.s4eWebViewGetHandleProperty(h + 1, s4eWebView.S3E_WEBVIEW_WIDTH));
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewClearCache(h)));
		// Full screen: the view sits in the activity's content frame.
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewShow(h, 0, 0, 0, 0)));
		// After a full-screen show, resizing still sets margins: top margin 5.
		assertEquals(0, (int) fromEngine(() -> web.s4eWebViewResize(h, 4, 5, 300, 150)));
		assertEquals(5, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);
	}

	@Test
	public void pageEventsReachTheEngine() throws Exception {
		int h = create();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Links in the page: app:// and s3e:// ones are the game's, market:// ones go to the store.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://example.com/next"));
		assertTrue(client.shouldOverrideUrlLoading(view, "s3e://buy"));
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(2, engine.count("engine: s4eWebViewLoading " + h + " "));

		// A page that loads (the shadow then runs the client's page callbacks) and one that fails.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		fromEngine(() -> web.s4eWebViewNavigate(h, "http://example.com/"));
		engine.await("engine: s4eWebViewLoaded " + h + " http://example.com/", 1000);
		// The error callback is called directly, standing for a failed load.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://nowhere.invalid/");
		engine.await("engine: s4eWebViewFailed " + h + " http://nowhere.invalid/", 1000);
		// The page's script calls the engine through s3e.exec.
		((s4eWebView.JavaScriptInterface) shadowOf(view).getJavascriptInterface("s3e")).exec("ready");
		engine.await("engine: s4eWebViewExec " + h + " ready", 1000);
	}

	@Test
	public void pageGetsLocationOnlyWhenThePlayerAllows() throws Exception {
		create();
		List<String> answers = new ArrayList<String>();
		// Records each origin with the allow flag it was given.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		chrome.onGeolocationPermissionsShowPrompt("http://a.example", callback);
		assertTrue("nothing is granted before the player answers", answers.isEmpty());
		// Negative denies a.example, and positive grants b.example.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		chrome.onGeolocationPermissionsShowPrompt("http://b.example", callback);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("http://a.example false", "http://b.example true"), answers);
	}
}
