package com.jalrorel.sdk.license.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the player at the SDK's request queue, in LoadingSpinner's place: answers at once; fills
 * each form with a login and password, presses the first button of each message and choice.
 */
final class Player extends LoadingSpinner {
	/**
	 * Copy-on-write, so it can be read while another thread adds entries, with no lock.
	 */
	final List<String> shown = new CopyOnWriteArrayList<String>();
	private final String login, password;

	Player(String login, String password) {
		// None of the overrides below use the app given to the constructor.
		super(null);
		this.login = login;
		this.password = password;
	}

	/**
	 * One shared task for every request; finish does nothing.
	 */
	private static final Task NONE = new Task() {
		@Override
		public void finish() {
		}
	};

	@Override
	public Task queueChunkedRequest(StringValue title, StringValue message, Param[] buttons, int cancel, Callback cb) {
		shown.add("message " + message.text);
		// Answers with button 0 at once on the calling thread, where LoadingSpinner waits for
		// Sdk.processEvents.
		cb.dispatch(Integer.valueOf(0));
		return NONE;
	}

	@Override
	public Task queueRequest(StringValue title, StringValue message, Param[] choices, boolean exclusive, Param ok, Param cancel, Callback cb) {
		shown.add("choice " + message.text);
		cb.dispatch(Integer.valueOf(0));
		return NONE;
	}

	@Override
	public Task queueRequestWithFiles(StringValue title, StringValue message, ValueList.Item[] fields, Param ok, Param cancel, Callback cb) {
		shown.add("form " + fields.length);
		// Needs at least two fields: the first gets the login, the second the password.
		fields[0].value = login;
		fields[1].value = password;
		cb.dispatch(fields);
		return NONE;
	}

	@Override
	public Task createIdleRequest(StringValue title, Callback cb) {
		return NONE;
	}

	@Override
	public void paint(Painter painter) {
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void setActive(boolean active) {
	}

	@Override
	public boolean hasPending() {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isSuspended() {
		return false;
	}
}
