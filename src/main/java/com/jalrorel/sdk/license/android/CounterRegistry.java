package com.jalrorel.sdk.license.android;

import java.util.Hashtable;

/** The SDK's counters, and a player's scores by level. */
abstract class CounterRegistry {
	static final Object REGISTRY_LOCK = new Object(), COUNTER_LOCK = new Object();
	/**
	 * Shared by all registries; null until init runs, so getCounters gives null before then.
	 */
	static Object counters = null;

	/** Level id to best score (Integer). */
	final Hashtable scores = new Hashtable();

	static void init(final int count, final int value) {
		counters = Counter.createArray(count, value);
	}

	/** The current player's registry. */
	static CounterRegistry getInstance() {
		return SessionManager.current();
	}

	Counter[] getCounters() {
		return (Counter[]) counters;
	}

	int getScore(final String key) {
		final Integer score = (Integer) scores.get(key);
		// A level with no score counts as 0.
		return score == null ? 0 : score.intValue();
	}
}
