package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.license.server.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's session, data and ratings against the server stand-in. As written, SdkHelper's hex
 * table is an emptied hidden string, so urlEncode throws before any request that carries a login
 * or data is sent: only the session request reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StateHolderTest {
	private GameServer server;
	private final Player player = new Player("ann", "secret");
	private final List<Object> results = new ArrayList<Object>();
	private final Callback collect = new Callback() {
		@Override
		public void dispatch(Object o) {
			results.add(o);
		}
	};

	@Before
	public void startSdk() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
		server = new GameServer();
		// Both URL settings point at the local server.
		Sdk.putSetting("url_sess", server.url("/sess"));
		Sdk.putSetting("url_users", server.url("/users"));
		Sdk.putSetting("", "1");
		Sdk.handle = player;
		// Marks the SDK as started, so dispatch sends requests instead of stopping early.
		Sdk.state = 1;
		Sdk.configured = true;
		Sdk.ready = true;
		StateHolder.initialize(3, 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private int code(Object result) {
		// Failures reach the callback as ServerException; -1 is the code every failed request here
		// gives.
		return ((ServerException) result).getCode();
	}

	@Test
	public void loginGetsASessionThenFailsBeforeTheLoginIsSent() {
		StateHolder session = SessionManager.create();
		// Action 1 shows form 2, fetches a session, then fails and shows a message.
		session.dispatch(1, null, collect);

		assertEquals("form 2", player.shown.get(0));
		assertEquals(1, server.requests.size());
		// The session request carries system=1.
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/sess system=1"));
		assertEquals(-1, code(results.get(0)));
		assertTrue(player.shown.toString(), player.shown.get(1).startsWith("message "));

		Platform.setData(new String[] { "ann", "secret" });
		// registerSession asks for a new session, so a second request reaches the server.
		StateHolder.registerSession();
		assertEquals(2, server.requests.size());
	}

	@Test
	public void stateRoundTripsThroughTheRecordStoreAndServerDataFails() {
		StateHolder session = SessionManager.create();
		session.putInt("level", 4, false);
		session.setAchievements(new byte[] { 1, 2 });
		// Saved to the record store, so a fresh holder reads the same int and bytes.
		session.save();
		StateHolder again = SessionManager.create();
		assertEquals(4, again.getInt("level", 0));
		assertArrayEquals(new byte[] { 1, 2 }, again.readAchievements());

		again.dispatch(12, null, collect);
		again.dispatch(10, null, collect);
		assertEquals(-1, code(results.get(0)));
		assertEquals(-1, code(results.get(1)));
		// Actions 16 and 2 with a null argument throw instead of reaching the callback.
		assertThrows(NullPointerException.class, () -> again.dispatch(16, null, collect));
		assertThrows(NullPointerException.class, () -> again.dispatch(2, null, collect));
	}

	@Test
	public void ratingsAndPricesReachTheCallbackWithTheError() {
		StateHolder session = SessionManager.create();
		// Action 9 takes an argument array; 3 and 7 take an Integer. All three fail before any
		// /users request.
		session.dispatch(9, new Object[] { "t1", 0, 10, 1, 1 }, collect);
		session.dispatch(3, Integer.valueOf(5), collect);
		session.dispatch(7, Integer.valueOf(2), collect);

		assertEquals(3, results.size());
		for (Object result : results)
			assertEquals(-1, code(result));
		for (String request : server.requests)
			assertFalse(request, request.startsWith("/users"));
	}
}
