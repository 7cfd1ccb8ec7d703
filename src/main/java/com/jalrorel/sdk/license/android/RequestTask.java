package com.jalrorel.sdk.license.android;

/** Sends one HTTP request on its own thread; the future gets {answer, exception}. */
final class RequestTask implements Runnable {
	private final String url, method;
	private final byte[] body;
	private final String[][] headers;
	private final Future future;

	RequestTask(final String url, final String method, final byte[] body,
			final String[][] headers, final Future future) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
		this.future = future;
	}

	@Override
	public void run() {
		byte[] answer = null;
		Exception error = null;
		try {
			answer = SdkHelper.readResponse(url, method, body, headers);
		} catch (final Exception ex) {
			// Every exception is caught, so the future is always dispatched.
			error = ex;
		}
		// The dispatch runs on this request's thread, not on the caller's.
		future.dispatch(new Object[] { answer, error });
	}
}
