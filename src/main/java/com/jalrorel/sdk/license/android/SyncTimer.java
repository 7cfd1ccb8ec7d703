package com.jalrorel.sdk.license.android;

/** Refreshes the player's session every five minutes, on its own thread, at an SDK tick. */
final class SyncTimer {
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long PERIOD = 5 * 60 * 1000;
	/**
	 * Counts from class load, so the first refresh comes five minutes after that, not at the first
	 * tick.
	 */
	private static long last = System.currentTimeMillis();

	private SyncTimer() {
	}

	static void tick() {
		final long now = System.currentTimeMillis();
		if (now - last >= PERIOD) {
			// Moved before the thread starts, so the next ticks do not start another refresh.
			last = now;
			new Thread(new Runnable() {
				@Override
				public void run() {
					StateHolder.refreshSession();
				}
			}).start();
		}
	}
}
