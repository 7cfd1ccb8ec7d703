package com.jalrorel.sdk.license.android;

/**
 * The queue of requests (messages, choices, forms) the SDK shows over the game; each answer goes
 * to the request's callback. LoadingSpinner implements it.
 */
public interface RequestHandle {
	/** A message with buttons; answers the index of the button chosen. */
	Task queueChunkedRequest(StringValue title, StringValue message, Param[] buttons,
			int cancel, Callback callback);

	/** A choice; answers the index chosen, -1 if none. */
	Task queueRequest(StringValue title, StringValue message, Param[] choices,
			boolean exclusive, Param ok, Param cancel, Callback callback);

	/** A form; answers its fields with their values, or null if cancelled. */
	Task queueRequestWithFiles(StringValue title, StringValue message,
			ValueList.Item[] fields, Param ok, Param cancel, Callback callback);

	/** A request that shows nothing but keeps the loading spinner up until it is finished. */
	Task createIdleRequest(StringValue title, Callback callback);

	void paint(Painter painter);

	/** Whether the dim overlay is up. */
	boolean isActive();

	/**
	 * Raises or drops the dim overlay that isActive reports.
	 */
	void setActive(boolean active);

	boolean hasPending();

	/** Answers the button chosen on the request shown, at the SDK's tick. */
	void refresh();

	/** Whether the requests are hidden (the game is paused). */
	boolean isSuspended();

	Task emptyRequest(int size, int capacity, int pad, int margin, int density, Callback callback,
			Callback callback2);

	Task emptyBatchRequest(int type, BatchEntry[] entries, Callback callback);

	/** A request that draws the resource's image once it has loaded. */
	Task addRequest(CachedResource resource, int x, int y, int anchor, Callback loaded,
			Callback callback);

	void clearState();

	boolean supportsRendering();
}
