package com.jalrorel.game;

/**
 * Простая команда, вызывающая нативный код; возвращает true при положительном результате, иначе null.
 */
public class SimpleNativeCommand extends Command {

	public SimpleNativeCommand(int commandId, String commandParams) {
		id = commandId;
		params = commandParams;
	}
	
	/**
	 * A positive native result gives Boolean true; zero or a negative result gives null.
	 */
	protected Object executeCommand() {
		return (ApplicationDemo.executeCommand(id, params) > 0) ? new Boolean(true) : null;
	}

	private int id;
	private String params;
}
