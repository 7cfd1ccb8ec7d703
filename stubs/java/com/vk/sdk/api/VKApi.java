/*
 * Stand-in for the VK Android SDK's VKApi (not in the tree): builds the requests of a section of
 * methods, such as "friends.get".
 */
package com.vk.sdk.api;

public class VKApi {
	public static Section users() {
		return new Section("users");
	}

	public static Section friends() {
		return new Section("friends");
	}

	public static class Section {
		private final String name;

		Section(String name) {
			this.name = name;
		}

		public VKRequest get(VKParameters parameters) {
			return new VKRequest(name + ".get", parameters);
		}

		public VKRequest getAppUsers(VKParameters parameters) {
			return new VKRequest(name + ".getAppUsers", parameters);
		}
	}
}
