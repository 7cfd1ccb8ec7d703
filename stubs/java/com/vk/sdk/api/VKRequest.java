/*
 * Stand-in for the VK Android SDK's VKRequest (not in the tree). It answers the methods the
 * project calls itself, at once and on the calling thread, from what it holds for the logged-in
 * user: every other local user (see VKSdk) is a friend who uses the app, and walls count their
 * posts. It never retries, so attemptFailed is not called.
 */
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class VKRequest {
	private static final Map<Integer, Integer> wallPosts = new HashMap<>();
	private static int requestsSent;
	private final String method;
	private final VKParameters parameters;

	public VKRequest(String method, VKParameters parameters) {
		this.method = method;
		this.parameters = parameters;
	}

	public interface VKRequestListener {
		void onComplete(VKResponse response);

		void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts);

		void onError(VKError error);
	}

	/**
	 * The VK SDK sends the request over the network and calls the listener later; this stub calls
	 * it before returning.
	 */
	public void executeWithListener(VKRequestListener listener) {
		VKAccessToken token = VKSdk.getAccessToken();
		if (token == null) {
			listener.onError(new VKError(3, null, "not logged in"));
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject().put("response", answer(token.userId));
		} catch (IllegalArgumentException | JSONException e) {
			listener.onError(new VKError(4, e.getMessage(), null));
			return;
		}
		listener.onComplete(new VKResponse(json));
	}

	private Object answer(int me) throws JSONException {
		JSONArray friends = new JSONArray();
		JSONArray items = new JSONArray();
		for (int id = 1; id <= VKSdk.getUserCount(); id++) {
			if (id == me) continue;
			friends.put(id);
			items.put(new JSONObject().put("id", id));
		}
		switch (method) {
		case "users.get":
			return new JSONArray().put(new JSONObject().put("id", me));
		case "friends.get":
			return new JSONObject().put("count", items.length()).put("items", items);
		case "friends.getAppUsers":
			return friends;
		case "apps.sendRequest":
			user("user_id", me);
			return new JSONObject().put("request_id", ++requestsSent);
		case "wall.post":
			int owner = user("owner_id", 0);
			wallPosts.merge(owner, 1, Integer::sum);
			return new JSONObject().put("post_id", wallPosts.get(owner));
		}
		throw new IllegalArgumentException("unknown method: " + method);
	}

	/** The local user the parameter names, other than the one given. */
	private int user(String name, int other) {
		String value = String.valueOf(parameters.get(name));
		int id = value.matches("\\d{1,9}") ? Integer.parseInt(value) : 0;
		if (id < 1 || id > VKSdk.getUserCount() || id == other) throw new IllegalArgumentException("invalid " + name + ": " + value);
		return id;
	}
}
