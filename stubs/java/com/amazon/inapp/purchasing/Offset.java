/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the
 * position in the store's list of recorded receipts from which purchase updates are asked for.
 */
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	public static Offset fromString(String offset) {
		return new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
