/*
 * Stand-in for the VK Android SDK's VKAccessToken (not in the tree): a token VKSdk issued to a
 * local user, in the URL-parameter form that serialize writes and tokenFromUrlString reads.
 */
package com.vk.sdk;

public class VKAccessToken {
	public final String accessToken;
	public final int userId;

	VKAccessToken(String accessToken, int userId) {
		this.accessToken = accessToken;
		this.userId = userId;
	}

	public String serialize() {
		return "access_token=" + accessToken + "&user_id=" + userId;
	}

	/** Null when the text lacks either value. */
	public static VKAccessToken tokenFromUrlString(String url) {
		String token = null;
		String user = null;
		for (String pair : url == null ? new String[0] : url.split("&")) {
			if (pair.startsWith("access_token=")) token = pair.substring(13);
			if (pair.startsWith("user_id=")) user = pair.substring(8);
		}
		try {
			return token == null || user == null ? null : new VKAccessToken(token, Integer.parseInt(user));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
