package com.jalrorel.game;

import java.util.Hashtable;

/**
 * Asks the engine to unlock the full game; true when the engine reports it unlocked.
 */
class UnlockCommand extends ActCommand {

	protected String parseCommandParams(Hashtable params) {
		return formatParams(params);
	}

	protected Object makeCommandResult(int intResult) {
		// Only a positive answer means unlocked; zero or negative gives false.
		return Boolean.valueOf(intResult > 0);
	}
}
