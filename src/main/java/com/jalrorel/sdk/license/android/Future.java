package com.jalrorel.sdk.license.android;

/**
 * A result to come: it is done once dispatched. Made with an action code, it hands its result on
 * to that Dispatcher action when it comes (posted, if async).
 */
final class Future implements Callback {
	private final int action;
	private final boolean async;
	private Object result = null;
	private boolean done = false;

	Future() {
		this(0, false);
	}

	Future(final int action, final boolean async) {
		this.action = action;
		this.async = async;
	}

	@Override
	public void dispatch(final Object o) {
		// The result is stored and waiters woken under the lock; the action runs after, outside
		// it.
		synchronized (this) {
			result = o;
			done = true;
			notifyAll();
		}
		// Action 0 means nothing to hand on.
		if (action != 0)
			if (async)
				Dispatcher.post((byte) action, o);
			else
				Dispatcher.invoke((byte) action, o);
	}

	synchronized boolean isDone() {
		return done;
	}

	/** Waits up to ms milliseconds (for ever if negative); null if no result came. */
	synchronized Object await(final long ms) {
		// end only matters when ms is 0 or more.
		final long end = System.currentTimeMillis() + ms;
		try {
			while (!done) {
				final long left = end - System.currentTimeMillis();
				if (ms >= 0 && left <= 0)
					break;
				// wait(0) waits for ever; the loop also covers wakeups that come before a result.
				wait(ms < 0 ? 0 : left);
			}
		} catch (final InterruptedException ex) {
			// Keeps the interrupt flag set and returns whatever result is there, possibly null.
			Thread.currentThread().interrupt();
		}
		return result;
	}

	synchronized Object getResult() {
		return result;
	}
}
