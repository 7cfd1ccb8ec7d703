package com.jalrorel.sdk.license.android;

import java.util.Enumeration;

/**
 * The game's player state: each result of dispatch goes to the caller's Callback, as the result
 * (null for actions without one) or as the ServerException that stopped it.
 */
final class PlayerSession extends StateHolder {
	/**
	 * An exception takes the result's place; a null callback means nobody is told.
	 */
	private static void deliver(final Object callback, final Object result,
			final ServerException exc) {
		if (callback != null)
			((Callback) callback).dispatch(exc != null ? exc : result);
	}

	/** Keeps the better score of each level. */
	@Override
	protected void merge(final StateHolder other) {
		// Only levels of other are visited; levels that only this holds stay as they are.
		for (final Enumeration e = other.scores.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			// A tie keeps this score; a missing score counts as 0, so 5 against none gives 5.
			if (other.getScore(key) > getScore(key))
				scores.put(key, other.scores.get(key));
		}
	}

	@Override
	protected void onStatus(final Object callback, final ServerException exc) {
		// Actions without a result give null on success.
		deliver(callback, null, exc);
	}

	@Override
	protected void onSecret(final byte[] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onLoadBytes(final byte[] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onLocalData(final byte[] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onRefresh(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onPrice(final int result, final Object callback, final ServerException exc) {
		// Boxed so the callback gets an Object.
		deliver(callback, Integer.valueOf(result), exc);
	}

	@Override
	protected void onTable(final String[][] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onDelete(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onCheck(final boolean result, final Object callback, final ServerException exc) {
		deliver(callback, Boolean.valueOf(result), exc);
	}

	@Override
	protected void onScores(final int[] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onRecord(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onLoad(final boolean result, final Object callback, final ServerException exc) {
		deliver(callback, Boolean.valueOf(result), exc);
	}

	@Override
	protected void onClear(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onSave(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onRecords(final String[] result, final Object callback, final ServerException exc) {
		deliver(callback, result, exc);
	}

	@Override
	protected void onLevel(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onSync(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}

	@Override
	protected void onKey(final Object callback, final ServerException exc) {
		deliver(callback, null, exc);
	}
}
