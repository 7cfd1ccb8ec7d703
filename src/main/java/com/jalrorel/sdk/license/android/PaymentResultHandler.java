package com.jalrorel.sdk.license.android;

final class PaymentResultHandler implements Callback {
	private String[] values;

	PaymentResultHandler(String[] a) {
		values = a;
	}

	@Override
	public final void apply(Object obj) {
		StateHolder h1 = (StateHolder)obj;
		StateHolder h2 = SessionManager.getCurrent();
		if (h1 != null && h2 != null) {
			synchronized (StateHolder.STATE_LOCK) {
				synchronized (CounterRegistry.REGISTRY_LOCK) {
					synchronized (SessionManager.SESSION_LOCK) {
						synchronized (CounterRegistry.COUNTER_LOCK) {
							if (Sdk.isSessionEnabled()
									&& StateHolder.isEnabled()
									&& StateHolder.getState() != 2
									&& !StateHolder.isLocked()
									&& !h2.isValid()
									&& h2.getPending() == null
									&& StateHolder.access$2400(h2) == null) {
								synchronized (h2.getLock()) {
									if (h1.isValid()) {
										h2.copyFrom((CounterRegistry)h1);
										h2.setData(h1.getData());
										h2.origin = "auto";
										h2.activate();
										if (!h1.cached) {
											h2.save();
											h2.refresh();
										}
										h2.notifyChanged();
									} else {
										h2.setStatus(StateHolder.STATUS_ERROR, values[0], false);
										h2.refresh();
									}
								}
							}
						}
					}
				}
			}
			h1.release();
		}
	}
}
