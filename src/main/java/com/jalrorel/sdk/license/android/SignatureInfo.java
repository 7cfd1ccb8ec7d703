package com.jalrorel.sdk.license.android;

/**
 * The package's signature as Settings2.captureSignature takes it: slot 2 of fields holds the
 * signing certificate.
 */
final class SignatureInfo {

	/**
	 * Declared as Object but holds an Object[3], so reading a slot needs a cast.
	 */
	static final Object fields = new Object[3];
}
