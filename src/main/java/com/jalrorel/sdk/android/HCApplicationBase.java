package com.jalrorel.sdk.android;

import android.app.Activity;

/**
 * The activity HCApplication builds on; its callbacks stay overridable so HCApplication can fan
 * them out.
 */
public class HCApplicationBase extends Activity {
}
