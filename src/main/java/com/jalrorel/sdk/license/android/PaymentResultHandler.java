/*
 * Callback that takes a StateHolder session and, under four nested locks, merges it into the
 * current session. The merge happens only when SDK and state flags allow it and the current
 * session is closed, with no pending description and no secret. An open incoming session is copied
 * in with its achievements and marked "auto", and it is saved only if it is registered. Otherwise
 * only the first credential is stored as the login value.
 */
package com.jalrorel.sdk.license.android;

final class PaymentResultHandler implements Callback {
	private String[] credentials;

	PaymentResultHandler(String[] credentials) {
		this.credentials = credentials;
	}

	@Override
	public final void dispatch(Object obj) {
		StateHolder session = (StateHolder)obj;
		StateHolder current = SessionManager.current();
		if (session != null && current != null) {
			// Locks are taken in a fixed order (miscLock, REGISTRY_LOCK, SESSION_LOCK,
			// COUNTER_LOCK); code that takes the same locks in another order could deadlock
			// against this.
			synchronized (StateHolder.miscLock) {
				synchronized (CounterRegistry.REGISTRY_LOCK) {
					synchronized (SessionManager.SESSION_LOCK) {
						synchronized (CounterRegistry.COUNTER_LOCK) {
							if (Sdk.isSessionEnabled()
									&& StateHolder.isEnabled()
									&& StateHolder.getMode() != 2
									&& !StateHolder.hasCredentials()
									&& !current.isSessionOpen()
									&& current.getPendingDescription() == null
									&& current.secret == null) {
								synchronized (current.dataLock) {
									if (session.isSessionOpen()) {
										current.copyFrom(session);
										current.setAchievements(session.readAchievements());
										current.sessionType = "auto";
										current.onReady();
										if (session.registered) {
											current.save();
											current.refresh();
										}
										current.sayHello();
									} else {
										// Assumes credentials has at least one element.
										current.putString(StateHolder.loginValueKey, credentials[0], false);
										current.refresh();
									}
								}
							}
						}
					}
				}
			}
			// The incoming session is finished whenever both sessions are non-null, whether or not
			// the merge conditions held.
			session.finish();
		}
	}
}
