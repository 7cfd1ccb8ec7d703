package com.jalrorel.sdk.license.android;

/** Opens a resource from the app's assets, or else from the classpath (the game's jar). */
final class AssetProvider {
	private AssetProvider() {
	}

	static java.io.InputStream openStream(final String name, final boolean inAssets) {
		// The leading slash makes the name relative to the classpath root, not this package.
		return inAssets ? Platform.openResource(name) : AssetProvider.class.getResourceAsStream("/" + name);
	}
}
