package com.jalrorel.sdk.license.android;

/** The build the SDK runs on, named in its errors. */
final class BuildInfo {
	/**
	 * Read once, when this class is first loaded.
	 */
	static final String name = Sdk.getBuild();
}
