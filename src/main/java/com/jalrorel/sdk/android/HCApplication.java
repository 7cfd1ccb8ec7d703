/*
 * An activity base that calls the superclass for each lifecycle, window, menu, dialog and result
 * callback, then passes the call on to a static, ordered set of IActivityEventListener objects.
 * Every listener call is wrapped in its own try block, so an exception from one listener is
 * printed and the remaining listeners still run. The constructor clears the static set and
 * registers a DefaultActivityEventListener, so listeners added before the activity is built are
 * dropped. start, stop and act are extra entry points for other code, and act returns the first
 * non-null answer from a listener.
 */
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

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

public class HCApplication extends HCApplicationBase {
    
    /**
     * Set in onCreate, not in the constructor, so getInstance returns null until the first
     * onCreate and then returns the most recently created activity.
     */
    private static HCApplication instance = null;

    /**
     * A LinkedHashSet keeps listeners in registration order and ignores duplicates. The static
     * methods here synchronize on the set itself.
     */
    static final Set<IActivityEventListener> listeners = new LinkedHashSet<IActivityEventListener>();
    
    private final IActivityEventListener defaultListener = new DefaultActivityEventListener();
    /**
     * Every dispatch loop below walks the listeners through this iterable.
     */
    private final Iterable<IActivityEventListener> listenerIterable = new ListenerIterable(this);
    
    public static final HCApplication getInstance() {
        return instance;
    }
    
    /**
     * Returns true only when the listener was newly added; null is rejected without taking the
     * lock.
     */
    public static boolean addListener(IActivityEventListener listener) {
        if(listener != null) {
            synchronized(listeners) {
                return listeners.add(listener);
            }
        }
        else {
            return false;
        }
    }

    public static boolean removeListener(IActivityEventListener listener) {
        if(listener != null) {
            synchronized(listeners) {
                return listeners.remove(listener);
            }
        }
        else {
            return false;
        }
    }
    
    public static void clearListeners() {
        synchronized(listeners) {
            listeners.clear();
        }
    }

    /**
     * Clearing before adding means each new activity starts with only its own default listener.
     */
    public HCApplication() {
        clearListeners();
        addListener(defaultListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, then instance is set, then listeners run, so listeners can
        // already use getInstance in their onCreate.
        super.onCreate(savedInstanceState);
        instance = this;
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onCreate(savedInstanceState);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The platform calls this only when a saved state exists, between onStart and
        // onPostCreate.
        super.onRestoreInstanceState(savedInstanceState);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onRestoreInstanceState(savedInstanceState);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPostCreate(savedInstanceState);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onStart();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onRestart();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onResume();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPostResume();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onNewIntent(intent);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Listeners add their entries to outState after the superclass has saved the view state.
        super.onSaveInstanceState(outState);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onSaveInstanceState(outState);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPause();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onUserLeaveHint();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onStop();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are told after the superclass has finished destroying the activity, and before
        // any process exit below.
        super.onDestroy();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onDestroy();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        // With the default true, the process ends after every destroy, so static state such as
        // listeners and instance does not carry over to a later launch. Subclasses override
        // isExitOnDestroy to keep the process alive.
        if(isExitOnDestroy()) {
			System.exit(0);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Android calls this only for configuration changes the manifest declares as handled by
        // the activity; other changes recreate it instead.
        super.onConfigurationChanged(newConfig);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onConfigurationChanged(newConfig);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onLowMemory();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // The superclass call comes first and by default finishes the activity, so listeners hear
        // about the back press after the finish request.
        super.onBackPressed();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onBackPressed();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onUserInteraction();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onWindowAttributesChanged(params);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onContentChanged();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hasFocus is passed on unchanged, so listeners see both gaining and losing window focus.
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onWindowFocusChanged(hasFocus);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onAttachedToWindow();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onDetachedFromWindow();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPanelClosed(featureId, menu);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onOptionsMenuClosed(menu);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onCreateContextMenu(menu, v, menuInfo);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onContextMenuClosed(menu);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPrepareDialog(id, dialog);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Activity's three-argument version calls the two-argument onPrepareDialog, which is
        // overridden above. As a result, listeners receive both callbacks for the same dialog.
        super.onPrepareDialog(id, dialog, args);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onPrepareDialog(id, dialog, args);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onApplyThemeResource(theme, resid, first);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every listener receives every result, whatever its requestCode; no listener can stop the
        // others from seeing it.
        super.onActivityResult(requestCode, resultCode, data);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onActivityResult(requestCode, resultCode, data);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onTitleChanged(title, color);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.onChildTitleChanged(childActivity, title);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not an Activity lifecycle callback; it only runs when other code calls it.
     */
    public void start() {
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.start();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        for(IActivityEventListener l : listenerIterable) {
            try {
                l.stop();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listeners are asked in registration order, and the first non-null result ends the loop. For
     * example, if A returns null and B returns "x", then C is never asked and "x" is returned. A
     * listener that throws is skipped. If no listener answers, the result is null.
     */
    public Object act(int code, Hashtable param) {
        for(IActivityEventListener l : listenerIterable) {
            try {
                Object res = l.act(code, param);
                if(res != null) return res;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * The default value is what makes onDestroy call System.exit.
     */
    public boolean isExitOnDestroy() {
        return true;
    }
}
