package com.jalrorel.sdk.license.android;

/** What the licensing back-end's policy keeps its answers under: a salt, the package and the device. */
final class PackageInfo {
	final byte[] salt;
	final String packageName, deviceId;

	/**
	 * The fields are kept as given; salt is not copied.
	 */
	PackageInfo(final byte[] salt, final String packageName, final String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
