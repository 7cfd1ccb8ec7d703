package com.jalrorel.sdk.license.android;

final class PaymentResultHandler implements Callback {
	private String[] values;

	PaymentResultHandler(String[] a) {
		values = a;
	}

	@Override
	public final void dispatch(Object obj) {
		StateHolder h1 = (StateHolder)obj;
		StateHolder h2 = SessionManager.current();
		if (h1 != null && h2 != null) {
			synchronized (StateHolder.miscLock) {
				synchronized (CounterRegistry.REGISTRY_LOCK) {
					synchronized (SessionManager.SESSION_LOCK) {
						synchronized (CounterRegistry.COUNTER_LOCK) {
							if (Sdk.isSessionEnabled()
									&& StateHolder.isEnabled()
									&& StateHolder.getMode() != 2
									&& !StateHolder.hasCredentials()
									&& !h2.isSessionOpen()
									&& h2.getPendingDescription() == null
									&& h2.secret == null) {
								synchronized (h2.dataLock) {
									if (h1.isSessionOpen()) {
										h2.copyFrom((CounterRegistry)h1);
										h2.setAchievements(h1.readAchievements());
										h2.sessionType = "auto";
										h2.onReady();
										if (h1.registered) {
											h2.save();
											h2.refresh();
										}
										h2.sayHello();
									} else {
										h2.putString(StateHolder.loginValueKey, values[0], false);
										h2.refresh();
									}
								}
							}
						}
					}
				}
			}
			h1.finish();
		}
	}
}
