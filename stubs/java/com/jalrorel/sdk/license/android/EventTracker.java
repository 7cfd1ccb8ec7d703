/*
 * Stand-in for the analytics tracker that the licence SDK's Reporter sends to (a Google
 * Analytics-style service, not in the tree). It records what it is sent: screens, custom
 * dimensions and events wait until dispatch sends them; sent keeps what was dispatched.
 */
package com.jalrorel.sdk.license.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventTracker {
	private static EventTracker instance = null;
	/** Each hit dispatched: "account kind values". */
	public final List<String> sent = new CopyOnWriteArrayList<String>();
	private final List<String> pending = new ArrayList<String>();
	private String account = null;

	public static synchronized EventTracker getInstance() {
		if (instance == null)
			instance = new EventTracker();
		return instance;
	}

	public void start(String account, Context context) {
		start(account, 0, context);
	}

	public synchronized void start(String account, int dispatchSeconds, Context context) {
		this.account = account;
	}

	public void trackScreen(String screen) {
		hit("screen " + screen);
	}

	public void setCustomDimension(int index, String name, String value) {
		hit("dimension " + index + " " + name + "=" + value);
	}

	public void sendEvent(String category, String action, String label, int value) {
		hit("event " + category + " " + action + " " + label + " " + value);
	}

	private synchronized void hit(String text) {
		pending.add(account + " " + text);
	}

	public synchronized void dispatch() {
		sent.addAll(pending);
		pending.clear();
	}

	public synchronized void close() {
		account = null;
	}
}
