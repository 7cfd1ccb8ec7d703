package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.testing.EngineLines;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Collects the lines the engine logs, so tests can count them or wait for them by text.
	 */
	@Rule
	public EngineLines engine = new EngineLines();

	private final List<String> events = new ArrayList<String>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Records the listener bus's events under a name. */
	private class Recorder extends AbstractActivityEventListener {
		final String name;
		Recorder(String name) { this.name = name; }
		@Override public void onStart() { events.add(name + ".onStart"); }
		@Override public void onResume() { events.add(name + ".onResume"); }
		@Override public void onPause() { events.add(name + ".onPause"); }
		@Override public void onStop() { events.add(name + ".onStop"); }
		@Override public void start() { events.add(name + ".start"); }
		@Override public void stop() { events.add(name + ".stop"); }
	}

	@Before
	public void launch() {
		// Only created here, so each test moves the lifecycle on itself. Creation alone already
		// logs appCreate and appInitialize once.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
	}

	@Test
	public void startReachesEngineAndListenersInOrder() {
		assertEquals(1, engine.count("engine: appCreate " + activity));
		assertEquals(1, engine.count("engine: appInitialize"));
		assertSame(activity, HCApplication.getInstance());
		assertSame(activity, MainActivity.GetActivity());

		HCApplication.addListener(new Recorder("a"));
		// A throwing listener does not stop dispatch. b still gets onStart, and the later events
		// keep their order.
		HCApplication.addListener(new AbstractActivityEventListener() {
			@Override public void onStart() { throw new IllegalStateException("listener fails"); }
		});
		HCApplication.addListener(new Recorder("b"));
		controller.start().resume().pause().stop();
		assertEquals(List.of("a.onStart", "b.onStart", "a.onResume", "b.onResume",
				"a.onPause", "b.onPause", "a.onStop", "b.onStop"), events);
	}

	@Test
	public void actAnswersFirstNonNullAndStartStopFanOut() {
		// act asks listeners in the order they were added, and the first non-null answer wins. For
		// code 7, a answers "a7". For code 8, a gives null, so b answers "b8".
		HCApplication.addListener(new Recorder("a") {
			@Override public Object act(int code, Hashtable param) { return code == 7 ? "a7" : null; }
		});
		HCApplication.addListener(new Recorder("b") {
			@Override public Object act(int code, Hashtable param) { return "b" + code; }
		});
		assertEquals("a7", activity.act(7, new Hashtable()));
		assertEquals("b8", activity.act(8, new Hashtable()));
		activity.start();
		activity.stop();
		assertEquals(List.of("a.start", "b.start", "a.stop", "b.stop"), events);
	}

	@Test
	public void ownListenersGetIdsAndRunAroundTheBaseClass() {
		HCApplication.addListener(new Recorder("base"));
		class Own extends MainActivity.EventListener {
			/**
			 * EventListener is an inner class of the activity, so it needs an enclosing instance.
			 */
			Own() { activity.super(); }
			@Override public void OnStart() { events.add("own" + ID + ".OnStart"); }
			@Override public void OnResume() { events.add("own" + ID + ".OnResume"); }
			@Override public void OnPause() { events.add("own" + ID + ".OnPause"); }
			@Override public void OnStop() { events.add("own" + ID + ".OnStop"); }
		}
		// Ids count up from 0 and are never reused. After removing 1, the next id is 3. Removing
		// an id a second time answers false.
		assertEquals(0, MainActivity.AddListener(new Own()));
		assertEquals(1, MainActivity.AddListener(new Own()));
		assertEquals(2, MainActivity.AddListener(new Own()));
		assertTrue(MainActivity.RemoveListener(1));
		assertFalse(MainActivity.RemoveListener(1));
		assertEquals(3, MainActivity.AddListener(new Own()));
		assertTrue(MainActivity.RemoveListener(2));

		// Own listeners (0 and 3 remain) run after the base listeners on start and resume, and
		// before them on pause and stop.
		controller.start().resume().pause().stop();
		assertEquals(List.of("base.onStart", "own0.OnStart", "own3.OnStart",
				"base.onResume", "own0.OnResume", "own3.OnResume",
				"own0.OnPause", "own3.OnPause", "base.onPause",
				"own0.OnStop", "own3.OnStop", "base.onStop"), events);
	}

	@Test
	public void activityResultReachesOwnListenersUntilOneTakesIt() {
		class Own extends MainActivity.EventListener {
			final boolean takes;
			Own(boolean takes) { activity.super(); this.takes = takes; }
			@Override public Boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
				events.add("own" + ID + " " + requestCode + " " + resultCode);
				return takes;
			}
		}
		// Dispatch stops at the first listener that returns true, so own2 never sees the result.
		// -1 is RESULT_OK.
		MainActivity.AddListener(new Own(false));
		MainActivity.AddListener(new Own(true));
		MainActivity.AddListener(new Own(false));
		shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent());
		assertEquals(List.of("own0 5 -1", "own1 5 -1"), events);
	}

	@Test
	public void notifyClosesOnlyOnOkAndTellsEngine() {
		controller.start().resume();
		activity.notify("Saved");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		// A full back press, down then up, neither closes the dialog nor tells the engine.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		assertEquals(0, engine.count("engine: appNotificationResult"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's dismissal and the engine call complete only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, engine.count("engine: appNotificationResult"));
	}

	/**
	 * Sets one network type's state. The detailed state follows it, so only connected or
	 * disconnected are produced.
	 */
	private void network(int type, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, state));
	}

	@Test
	public void isOnlineFollowsWifiMobileAndPreference() {
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertFalse("mobile data counts only when not restricted to Wi-Fi", activity.IsOnline());
		// With data_wifi_only set to false, a connected mobile network counts as online.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("data_wifi_only", false).commit();
		assertTrue(activity.IsOnline());
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertFalse(activity.IsOnline());
		// A connected Wi-Fi counts as online whatever the mobile state.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertTrue(activity.IsOnline());
	}

	@Test
	public void fullBuildStartsAndFinishes() {
		// No marker asset ships, so the build is full and the engine is told so.
		ApplicationDemo.startDemo();
		assertEquals(1, engine.count("engine: setNotDemo"));
		assertEquals(0, engine.count("engine: setDemo"));
		controller.start();
		// stop is called directly on the started activity and reports setFinish exactly once.
		activity.stop();
		assertEquals(1, engine.count("engine: setFinish"));
	}

	@Test
	public void actBlocksUntilEngineThreadRunsIt() throws Exception {
		final Object[] result = new Object[1];
		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("title", "Hi");
		params.put("text", "Go");
		Thread game = new Thread() {
			public void run() { result[0] = activity.act(ApplicationDemo.ACT_SHOW_MESSAGE_BOX, params); }
		};
		game.start();
		// After 300 ms act must still be waiting. It returns only once processCommands runs its
		// command on this thread.
		Thread.sleep(300);
		assertTrue("act waits for the engine's thread", game.isAlive());
		while (game.isAlive()) {
			ApplicationDemo.processCommands();
			game.join(50);
		}
		// The message box runs engine command 3 and answers 2.
		assertEquals(Integer.valueOf(2), result[0]);
		assertEquals(1, engine.count("engine: executeCommand 3 "));
		// ACT_COMMANDS_COUNT and an unknown code 0 both answer null.
		assertNull(activity.act(ApplicationDemo.ACT_COMMANDS_COUNT, params));
		assertNull(activity.act(0, params));
	}

	@Test
	public void queuedCommandsAllRunOnce() {
		// With params "a=1" the return value is TRUE. With empty params it stays null.
		Command first = new SimpleNativeCommand(9, "a=1");
		Command second = new SimpleNativeCommand(9, "");
		ApplicationDemo.addCommand(first);
		ApplicationDemo.addCommand(second);
		ApplicationDemo.processCommands();
		assertTrue(first.isExecuted() && second.isExecuted());
		assertEquals(Boolean.TRUE, first.getRetValue());
		assertNull(second.getRetValue());
		// The queue is emptied by the first pass, so this second pass runs nothing and the count
		// stays at 2.
		ApplicationDemo.processCommands();
		assertEquals(2, engine.count("engine: executeCommand 9"));
	}

	@Test
	public void dialogResultRunsButtonCallbackOnce() {
		final int[] runs = new int[2];
		ApplicationDemo.addButtonCallback("dlg1", "ok", new Runnable() { public void run() { runs[0]++; } });
		ApplicationDemo.addButtonCallback("dlg1", "cancel", new Runnable() { public void run() { runs[1]++; } });
		// Only "dialog.result" is handled. Any other name answers false, whatever its params.
		assertFalse(ApplicationDemo.processCommandFromNative("other", "id=dlg1, buttonId=ok"));
		assertFalse(ApplicationDemo.processCommandFromNative("other", ""));
		// An empty value is kept as "", not dropped. Spaces around "=" are also accepted, as the
		// next call shows.
		assertEquals("", ApplicationDemo.parseParams("id=dlg1, buttonId=").get("buttonId"));
		assertTrue(ApplicationDemo.processCommandFromNative("dialog.result", "id = dlg1, buttonId=ok"));
		assertEquals(1, runs[0]);
		assertEquals(0, runs[1]);
		// Whether or not the second answer throws, the cancel callback must not run.
		try {
			ApplicationDemo.processCommandFromNative("dialog.result", "id=dlg1, buttonId=cancel");
		} catch (NullPointerException forgotten) {
			// The dialog was forgotten after its first answer.
		}
		assertEquals(0, runs[1]);
	}
}
