package com.jalrorel.sdk.license.android;

/** The index of the app's assets: which resources are read from them. */
final class ResourceLoader {
	private static ResourceLoader instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	static synchronized ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	/** Whether the app's assets hold the resource (in the folder, if one is given). */
	boolean contains(final String name, final String folder) {
		// The stream is opened only to test that the resource exists and is closed at once. Null
		// means absent.
		final java.io.InputStream in = Platform.openResource(folder == null ? name : folder + "/" + name);
		SdkHelper.closeQuietly(in);
		return in != null;
	}
}
