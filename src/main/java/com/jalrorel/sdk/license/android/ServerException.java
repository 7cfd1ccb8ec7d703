package com.jalrorel.sdk.license.android;

/**
 * An error code from the game's server, or one of the SDK's own: 1001 the player cancelled the
 * form, 1002 the feature is off in this build (nothing to tell the player).
 */
public final class ServerException extends RuntimeException {
	private final int code;

	/**
	 * No message is given to the superclass; getMessage builds it from the code.
	 */
	ServerException(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * True only for 1002. Every other code, 1001 included, answers false.
	 */
	boolean isReported() {
		return code == 1002;
	}

	boolean isCancelled() {
		return code == 1001;
	}

	@Override
	public String getMessage() {
		return StateHolder.describeError(code);
	}
}
