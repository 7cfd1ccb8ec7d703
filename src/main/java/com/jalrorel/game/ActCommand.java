/*
 * Maps an action code to one of three command subclasses and runs it by handing the code and a
 * string form of its parameter table to the native ApplicationDemo.executeCommand. The subclass
 * then turns the native integer result into the command's return object. createCommand must set id
 * and params before the command is queued. executeCommand is the step that Command.execute invokes
 * on the thread draining the queue.
 */
package com.jalrorel.game;

import android.util.Log;

import java.util.Hashtable;

/**
 * Абстрактная команда для взаимодействия с Java-частью демо-версии.
 */
abstract class ActCommand extends Command {

	/**
	 * Returns null for any id other than the three action codes; ApplicationDemo.act only passes
	 * codes 1 to 3, so it always gets a command.
	 */
	public static ActCommand createCommand(int id, Hashtable params) {
		ActCommand cmd = null;
		Log.v("HCGame", "createCommand 0");
		switch (id) {
		case ApplicationDemo.ACT_DEMO_UNLOCK:
			cmd = new UnlockCommand();
			break;
		case ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG:
			cmd = new ShowProgressDialogCommand();
			break;
		case ApplicationDemo.ACT_SHOW_MESSAGE_BOX:
			cmd = new ShowMessageBoxCommand();
			break;
		}
		Log.v("HCGame", "createCommand 1");
		
		if (cmd != null) {
			// id and params are private here, so only this factory sets them; a subclass built any
			// other way would run with id 0 and null params.
			cmd.id = id;
			cmd.params = params;
		}

		Log.v("HCGame", "createCommand 2");
		return cmd;
	}
	
	protected Object executeCommand() {
		Log.v("HCGame", "executeCommand 0");
		// Each subclass chooses the string the native side receives; formatParams is the shared
		// helper for the key=value form.
		String trueParams = parseCommandParams(params);
		Log.v("HCGame", "executeCommand id = " + id + " params = " + ((trueParams != null) ? trueParams : ""));
		
		Log.v("HCGame", "executeCommand 1");
		int res = ApplicationDemo.executeCommand(id, trueParams);
		Log.v("HCGame", "executeCommand 2");
		
		return makeCommandResult(res);
	}
	
	protected abstract String parseCommandParams(Hashtable params);

	protected abstract Object makeCommandResult(int intResult);

	/**
	 * Writes the table as "key=value" pairs joined by ", ", the form ApplicationDemo.parseParams
	 * reads; null stays null.
	 */
	protected static String formatParams(Hashtable params) {
		if (params == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Object key : params.keySet()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(key).append('=').append(params.get(key));
		}
		return sb.toString();
	}

	private int id;
	private Hashtable params;

}
