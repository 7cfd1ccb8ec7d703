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
 * IActivityEventListener that ignores every event; subclasses override what they need.
 */
public abstract class AbstractActivityEventListener implements IActivityEventListener {
    /**
     * Every body is empty, so overrides need not call super and a subclass overrides only the
     * events it handles.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPostResume() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onUserLeaveHint() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    public void onBackPressed() {
    }

    public void onUserInteraction() {
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
    }

    public void onContentChanged() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onAttachedToWindow() {
    }

    public void onDetachedFromWindow() {
    }

    public void onPanelClosed(int featureId, Menu menu) {
    }

    public void onOptionsMenuClosed(Menu menu) {
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public void onContextMenuClosed(Menu menu) {
    }

    public void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * The two onPrepareDialog overloads are separate; overriding one leaves the other doing
     * nothing.
     */
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    }

    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onTitleChanged(CharSequence title, int color) {
    }

    public void onChildTitleChanged(Activity childActivity, CharSequence title) {
    }

    /**
     * start and stop are the explicit calls, not the activity's onStart and onStop.
     */
    public void start() {
    }

    public void stop() {
    }

    /**
     * Null means the code is not handled here, so later listeners get asked. A subclass that
     * answers must return non-null.
     */
    public Object act(int code, Hashtable param) {
        return null;
    }
}
