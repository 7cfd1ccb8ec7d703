/*
 * Stand-in for the VK Android SDK's VKParameters (not in the tree): a request's named values.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
	/** Takes names and values in turn. */
	public static VKParameters from(Object... namesAndValues) {
		VKParameters parameters = new VKParameters();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			parameters.put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
		return parameters;
	}
}
