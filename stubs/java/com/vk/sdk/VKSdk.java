/*
 * Stand-in for the VK Android SDK's VKSdk (a sign-in service, not in the tree): only the members
 * the project calls. Its users are local: authorize signs a new local user up, or renews the token
 * of the one logged in, and every token it issues can log its user in again. Nobody is logged in
 * until one of these; logout ends the session but leaves the issued tokens valid.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VKSdk {
	private static final Map<String, Integer> issued = new HashMap<>();
	private static int users;
	private static VKSdkListener listener;
	private static String appKey;
	private static VKAccessToken current;

	public static void initialize(VKSdkListener sdkListener, String key) {
		listener = sdkListener;
		appKey = key;
	}

	/** Without an app key the login is refused. The stand-in has no login screen to choose. */
	public static void authorize(String[] scope, boolean oauthMode, boolean revokeAccess) {
		if (listener == null) return;
		if (appKey == null || appKey.isEmpty()) {
			listener.onAccessDenied(new VKError(1, null, "no app key"));
			return;
		}
		boolean renew = current != null;
		current = new VKAccessToken(UUID.randomUUID().toString().replace("-", ""), renew ? current.userId : ++users);
		issued.put(current.accessToken, current.userId);
		if (renew) listener.onRenewAccessToken(current);
		else listener.onReceiveNewToken(current);
	}

	/** A token this stand-in did not issue is refused; renew also reports the accepted one. */
	public static void setAccessToken(VKAccessToken token, boolean renew) {
		if (token == null || !Integer.valueOf(token.userId).equals(issued.get(token.accessToken))) {
			if (listener != null) listener.onAccessDenied(new VKError(2, null, "unknown token"));
			return;
		}
		current = token;
		if (renew && listener != null) listener.onAcceptUserToken(token);
	}

	public static void logout() {
		current = null;
	}

	public static boolean isLoggedIn() {
		return current != null;
	}

	/** For the stand-in's requests: the logged-in user's token, or null. */
	public static VKAccessToken getAccessToken() {
		return current;
	}

	/** For the stand-in's requests: local users have the ids 1 to this count. */
	public static int getUserCount() {
		return users;
	}
}
