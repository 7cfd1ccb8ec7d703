package com.jalrorel.sdk.license.android;

final class DelegatingTask extends BaseTask {
	private ControllerAction target;

	DelegatingTask(ControllerAction target) {
		super();
		this.target = target;
	}

	@Override
	public final void execute() {
		Controller.access$2500(this.target.owner, this.target.value);
	}
}
