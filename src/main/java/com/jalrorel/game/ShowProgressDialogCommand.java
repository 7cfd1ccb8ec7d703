package com.jalrorel.game;

import java.util.Hashtable;

/**
 * Asks the engine to show its progress dialog; true when the engine shows it.
 */
class ShowProgressDialogCommand extends ActCommand {

	protected String parseCommandParams(Hashtable params) {
		return formatParams(params);
	}

	protected Object makeCommandResult(int intResult) {
		// Any positive answer counts as shown; zero and negatives give false.
		return Boolean.valueOf(intResult > 0);
	}
}
