package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalrorel.game.MainActivity;
import com.jalrorel.testing.EngineLines;

/**
 * The VK bridge as the engine drives it, on the running activity; results reach the engine
 * through LoginCallback and RequestCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class s4eVkontakteTest {
	private static final String[] SCOPE = {"friends", "wall"};

	@Rule
	public EngineLines engine = new EngineLines();

	private final s4eVkontakte vk = new s4eVkontakte();

	@Before
	public void start() {
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
	}

	/** The last token the engine received on a successful login. */
	private String token() {
		// Keeps the last match, so after several logins this is the newest token; it is null if no
		// login succeeded.
		Matcher m = Pattern.compile("engine: LoginCallback (\\S+) true").matcher(engine.text());
		String token = null;
		while (m.find()) token = m.group(1);
		return token;
	}

	private int loginUser() {
		vk.s4eVKLogin(SCOPE, false, false, false);
		// The token text ends in user_id=N. A token without that part makes parseInt throw.
		return Integer.parseInt(token().replaceAll(".*user_id=", ""));
	}

	@Test
	public void logsInByAuthorizeOrTokenAndOut() {
		vk.s4eVKInit("");
		vk.s4eVKLogin(SCOPE, false, false, false);
		assertEquals(1, engine.count("engine: LoginCallback null false"));

		vk.s4eVKInit("app");
		// Logs out first, so the check does not depend on a session left over from an earlier
		// login.
		vk.s4eVKLogout();
		assertFalse(vk.s4eVKIsLogged());
		loginUser();
		assertTrue(vk.s4eVKIsLogged());
		String token = token();
		vk.s4eVKLogout();
		assertFalse(vk.s4eVKIsLogged());

		vk.s4eVKLoginWithToken(token);
		assertTrue(vk.s4eVKIsLogged());
		// Two: one from loginUser and one from this login with the same token.
		assertEquals(2, engine.count("engine: LoginCallback " + token + " true"));

		vk.s4eVKLogout();
		// A changed token is refused, which with the refusal above makes two.
		vk.s4eVKLoginWithToken(token.replace("access_token=", "access_token=x"));
		assertEquals(2, engine.count("engine: LoginCallback null false"));
		assertFalse(vk.s4eVKIsLogged());
	}

	@Test
	public void requestsAnswerForTheLoggedInUser() {
		vk.s4eVKInit("app");
		vk.s4eVKLogout();
		int friend = loginUser();
		vk.s4eVKLogout();
		// Asked while logged out, so it is answered false with its own request id, 1.
		vk.s4eVKRequestUserInfo(1);
		assertEquals(1, engine.count("engine: RequestCallback not logged in false 1"));

		int me = loginUser();
		vk.s4eVKRequestUserInfo(2);
		// Every id below mine is expected as a friend and app friend. For me = 3 that is "1,2";
		// for me = 1 both lists are empty.
		String others = IntStream.range(1, me).mapToObj(String::valueOf).collect(Collectors.joining(","));
		assertEquals(1, engine.count("engine: RequestCallback [[{\"id\":" + me + "}],{\"friends\":{\"items\":["
				+ others + "]}},{\"appfriends\":[" + others + "]}] true 2"));

		vk.s4eVKRequestFriendInfo(friend, 3);
		vk.s4eVKRequestFriendInfo(me, 4);
		vk.s4eVKInviteFriend(friend, "Join", 5);
		vk.s4eVKInviteFriend(me, "Join", 6);
		vk.s4eVKStreamPublish(me, "Hello", "", 7);
		assertEquals(1, engine.count("engine: RequestCallback [[{\"id\":" + friend + "}]] true 3"));
		assertEquals(1, engine.count("engine: RequestCallback null true 4"));
		assertEquals(1, engine.count("engine: RequestCallback {\"request_id\":1} true 5"));
		assertEquals(1, engine.count("engine: RequestCallback invalid user_id: " + me + " false 6"));
		assertEquals(1, engine.count("engine: RequestCallback {\"post_id\":1} true 7"));
	}
}
