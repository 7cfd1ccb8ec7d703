package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.license.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SdkHelper's protection counters, rate-me choice and HTTP helpers. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelperTest {
	private MainActivity activity;
	private final List<Object> actions = new ArrayList<Object>();

	@Before
	public void startSdk() {
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// SDK state is static, so every test sets it afresh.
		Sdk.handle = new Player("ann", "secret");
		Sdk.running = true;
		StateHolder.initialize(3, 0);
		SdkHelper.resetState();
		SdkHelper.callback = new Callback() {
			@Override
			public void dispatch(Object o) {
				// Only the first element of the dispatched array, the action, is kept.
				actions.add(((Object[]) o)[0]);
			}
		};
	}

	private static Counter counter(int i) {
		return (Counter) Stats.get(Stats.getCounterNames()[i]);
	}

	@Test
	public void countersCountDownAndRunTheActionWhenOneRunsOut() throws InterruptedException {
		String[] names = Stats.getCounterNames();
		SdkHelper.runTimerCheck();
		for (int i = 0; i < 5; i++)
			Stats.put(names[i], Counter.createPlain(60000));
		// Counter 5 starts at 4 and still triggers nothing below.
		Stats.put(names[5], Counter.createPlain(4));
		Thread.sleep(50);
		SdkHelper.runTimerCheck();
		int left = counter(0).get();
		// About 50 ms elapsed, so counter 0 dropped by at least 50; the lower bound leaves room
		// for a slow run.
		assertTrue("" + left, left <= 59950 && left > 50000);
		assertTrue(actions.isEmpty());

		counter(2).set(20);
		Thread.sleep(50);
		SdkHelper.runTimerCheck();
		// Counter 2 ran out, so action 5 was dispatched and the counter was refilled above 100000.
		assertEquals("[5]", actions.toString());
		assertTrue(counter(2).get() > 100000);
	}

	@Test
	public void rateChoiceOpensTheStoreAndIsStored() {
		// The store link sits under the empty-named setting; choice 0 opens it.
		Sdk.putSetting("", "market://details?id=com.jalrorel.game");
		SdkHelper.handleRateChoice(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.jalrorel.game", view.getDataString());

		Sdk.putSetting("RATMEDSBL", "0");
		// Registering counter 5 while RATMEDSBL is "0" stores "1".
		Stats.register(Sdk.getApp(), Stats.getCounterNames()[5]);
		assertEquals("1", Stats.getValue("RATMEDSBL"));
	}

	@Test
	public void httpHelpersSendAndReadARequest() throws Exception {
		GameServer server = new GameServer();
		try {
			// Extra headers are given as {name, value} rows.
			byte[] answer = SdkHelper.sendHttpRequest(server.url("/sess"), "POST", "a=1".getBytes(),
					new String[][] { { "X-Game", "7" } });
			assertEquals("sess1", new String(answer));
			assertEquals("[/sess a=1]", server.requests.toString());
			// A path the server doesn't answer yields null, not an exception.
			assertNull(SdkHelper.sendHttpRequest(server.url("/none"), "GET", null));
		} finally {
			server.stop();
		}
	}
}
