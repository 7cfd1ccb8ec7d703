package com.jalrorel.game;

import android.util.Log;

/**
 * Интерфейс команды обработки сообщения.
 */
public abstract class Command {

	/**
	 * Выполняет команду.
	 */
	public void execute() {
		// The return value is stored before executed is set, so a waiter that sees executed also
		// sees the result.
		Log.v("HCGame", "Command.execute 0");
		retValue = executeCommand();
		executed = true;
		Log.v("HCGame", "Command.execute 1");
		// The command takes itself off the pending queue once it has run.
		ApplicationDemo.removeCommand(this);
		Log.v("HCGame", "Command.execute 2");
	}

	/**
	 * @return результат выполнения команды.
	 */
	public Object getRetValue() {
		// Returns null both when the command has not run and when it produced null.
		Object res = null;
		if (retValue != null) {
			synchronized (retValue) {
				res = retValue;
			}
		}
		return res;
	}

	/**
	 * 
	 * @return true, если команда выполнена.
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * Реализация логики выполнения команды.
	 * @return результат выполнения команды.
	 */
	protected abstract Object executeCommand();

	private boolean executed;
	private Object retValue;
}
