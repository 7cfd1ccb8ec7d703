package com.jalrorel.sdk.license.android;

/**
 * Runs the SDK's actions by code. Code 7 asks whether the feature named first in its String[] is
 * on in the settings; every other action goes to the game's hook, SdkHelper.callback, as
 * Object[] {Byte code, argument}.
 */
final class Dispatcher {
	private Dispatcher() {
	}

	static Object invoke(final byte code, final Object arg) {
		// Code 7 answers at once and never reaches the hook; a feature not set counts as off.
		if (code == 7)
			return Boolean.valueOf(Stats.getFlag(((String[]) arg)[0], false));
		final Callback hook = SdkHelper.callback;
		// With no hook set, every other action is dropped and gives null.
		if (hook != null)
			hook.dispatch(new Object[] { Byte.valueOf(code), arg });
		return null;
	}

	/** Runs the action at the SDK's next tick. */
	static void post(final byte code, final Object arg) {
		SdkHelper.enqueueCallback(new Callback() {
			@Override
			public void dispatch(final Object o) {
				invoke(code, o);
			}
		}, arg);
	}

	/** Runs the action on its own thread. */
	static void start(final byte code, final Object arg) {
		// The caller does not wait, and what invoke returns is lost.
		new Thread(new Runnable() {
			@Override
			public void run() {
				invoke(code, arg);
			}
		}).start();
	}
}
