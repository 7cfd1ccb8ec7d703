/*
 * Stand-in for the Unity runtime's UnityPlayer (a host program, not in the tree): only the member
 * the project uses, the activity the player runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
