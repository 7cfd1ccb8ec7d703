package com.jalrorel.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import java.util.Hashtable;

/**
 * Receives the activity callbacks HCApplication fans out, after the activity's own handler, plus
 * the explicit start, stop and act calls.
 */
public interface IActivityEventListener {
    /**
     * DefaultActivityEventListener builds its state here and relies on getting this before start,
     * stop and act.
     */
    void onCreate(Bundle savedInstanceState);
    void onRestoreInstanceState(Bundle savedInstanceState);
    void onPostCreate(Bundle savedInstanceState);
    void onStart();
    void onRestart();
    void onResume();
    void onPostResume();
    void onNewIntent(Intent intent);
    void onSaveInstanceState(Bundle outState);
    void onPause();
    void onUserLeaveHint();
    void onStop();
    void onDestroy();
    void onConfigurationChanged(Configuration newConfig);
    void onLowMemory();
    void onBackPressed();
    void onUserInteraction();
    void onWindowAttributesChanged(WindowManager.LayoutParams params);
    void onContentChanged();
    void onWindowFocusChanged(boolean hasFocus);
    void onAttachedToWindow();
    void onDetachedFromWindow();
    void onPanelClosed(int featureId, Menu menu);
    void onOptionsMenuClosed(Menu menu);
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    void onContextMenuClosed(Menu menu);
    void onPrepareDialog(int id, Dialog dialog);
    void onPrepareDialog(int id, Dialog dialog, Bundle args);
    void onApplyThemeResource(Resources.Theme theme, int resid, boolean first);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onTitleChanged(CharSequence title, int color);
    void onChildTitleChanged(Activity childActivity, CharSequence title);
    /**
     * Explicit calls from the owner, separate from the activity's onStart and onStop.
     */
    void start();
    void stop();

    /**
     * Returns null when the listener does not handle the code; the first non-null answer wins.
     */
    Object act(int code, Hashtable param);
}
