package com.jalrorel.pelretec;

import android.app.Activity;

import com.jalrorel.game.MainActivity;

/**
 * The running game activity, as the engine bridges reach it. MainActivity holds it from the
 * start of onCreate, before the engine's first call.
 */
public class Game {

	public static Activity getActivity() {
		// Looked up on every call, so it follows whatever activity MainActivity holds now.
		return MainActivity.GetActivity();
	}
}
