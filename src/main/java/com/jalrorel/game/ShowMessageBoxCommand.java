package com.jalrorel.game;

import java.util.Hashtable;

/**
 * Asks the engine to show a message box; the result is the engine's answer as an Integer. The
 * pressed button comes back later through ApplicationDemo.processCommandFromNative.
 */
class ShowMessageBoxCommand extends ActCommand {

	protected String parseCommandParams(Hashtable params) {
		return formatParams(params);
	}

	/**
	 * The engine's int is returned as it is, without the positive test the boolean commands apply.
	 */
	protected Object makeCommandResult(int intResult) {
		return Integer.valueOf(intResult);
	}
}
