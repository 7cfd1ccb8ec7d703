/*
 * Stand-in for the VK Android SDK's VKResponse (not in the tree): the answer, under "response".
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public final JSONObject json;

	VKResponse(JSONObject json) {
		this.json = json;
	}
}
