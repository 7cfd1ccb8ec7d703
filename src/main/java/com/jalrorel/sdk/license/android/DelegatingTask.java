/*
 * Runs as a task that passes its action's owner and value to Controller.setValue when executed.
 */
package com.jalrorel.sdk.license.android;

final class DelegatingTask extends BaseTask {
	private ControllerAction target;

	DelegatingTask(ControllerAction target) {
		super();
		this.target = target;
	}

	@Override
	public final void execute() {
		Controller.setValue(this.target.owner, this.target.value);
	}
}
