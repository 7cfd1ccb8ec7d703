/*
 * Keeps a set of Android WebViews that native code drives by integer handles, and reports page
 * events back to native code. Native calls create, show, resize, hide, navigate and release views
 * by handle, and most of them hand their work to the UI thread through runOnUiThreadAndWait,
 * returning results through one-element arrays. The handle-to-view map is shared by callers, the
 * UI thread and the web clients, so every access to it locks the map. A handle is usable only
 * after create has put its view in the map, and release detaches the view, drops it from the map
 * and then destroys it. AccessWebClient finds the handle for a view with findHandle and forwards
 * page events, while JavaScriptInterface lets page scripts send messages back under the handle
 * bound to them.
 */
package com.jalrorel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalrorel.pelretec.Game;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s4eWebView implements View.OnKeyListener, View.OnTouchListener
{
    /**
     * Property ids accepted by s4eWebViewGetHandleProperty; any other id gives -1.
     */
    static final int S3E_WEBVIEW_WIDTH = 1;
    static final int S3E_WEBVIEW_HEIGHT = 2;
    static final int S3E_WEBVIEW_LEFT = 3;
    static final int S3E_WEBVIEW_TOP = 4;

    /**
     * Keys come from m_NextHandle, which starts at 1, so -1 is never a key and can mean "not
     * found".
     */
    private Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
    /**
     * Goes up by one on each create, and handles are not reused after release.
     */
    private int m_NextHandle = 1;
    /**
     * -1 means no modal view; onKey releases the view named here when the back key arrives.
     */
    private int m_ModalHandle = -1;
    /**
     * Created on the first show with a positive width and height, then reused for every later
     * sized view.
     */
    private RelativeLayout m_Container;
    /**
     * Applied to a view on each navigate when it is non-null.
     */
    private String m_UAString;
    /**
     * A single instance shared by all views, and each create replaces it.
     */
    private InputHack m_InputHack;

    /**
     * Registered on each view under the name "s3e", so a page calling s3e.exec(message) reaches
     * native code with the handle fixed at creation.
     */
    public class JavaScriptInterface
    {
        private int m_Handle;
        public JavaScriptInterface(int handle)
        {
            m_Handle = handle;
        }

        public void exec(String message)
        {
            s4eWebViewExec(m_Handle, message);
        }
    }

    // Temporarily clears the static InputMethodManager instance
    // and restores it afterwards.
    private class InputHack
    {
        /**
         * When false, both methods do nothing; it starts true and the shown code never changes it.
         */
        boolean m_Enabled = true;
        private Field m_Field = null;
        private InputMethodManager m_InputMethodManager = null;

        /**
         * Looks up the static "mInstance" field by reflection, keeps its current value, then sets
         * it to null. Any exception is only logged, which can leave m_Field or
         * m_InputMethodManager null, and EnableInputHandler then logs instead of restoring.
         */
        public void DisableInputHandler()
        {
            if( m_Enabled )
            {
                m_Field = null;
                m_InputMethodManager = null;

                try
                {
                    m_Field = InputMethodManager.class.getDeclaredField("mInstance");
                    if( m_Field != null )
                        m_Field.setAccessible(true);

                    // The field is static, so get and set take a null receiver.
                    m_InputMethodManager = (InputMethodManager)m_Field.get(null);

                    m_Field.set(null, null);
                }
                catch(Exception e)
                {
                    Log.v(this.getClass().getName(), "Could not disable InputMethodManager: " + e.getMessage());
                }
            }
        }

        /**
         * Must follow DisableInputHandler, because it puts back the instance saved there.
         */
        public void EnableInputHandler()
        {
            if( m_Enabled )
            {
                if( m_Field != null && m_InputMethodManager != null )
                {
                    try
                    {
                        m_Field.set(null, m_InputMethodManager );
                    }
                    catch(Exception e)
                    {
                        Log.v(this.getClass().getName(), "Could not restore InputMethodManager: " + e.getMessage());
                    }
                }
                else
                {
                    Log.v(this.getClass().getName(), "m_Field or m_InputMethodManager was null");
                }
            }
        }
    }

    private class AccessWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished (WebView view, String url)
        {
            Log.v(this.getClass().getName(), "onPageFinished: " + url);
            // Gives -1 once the view has been released, and the native callback is then skipped.
            int handle = findHandle(view);

            if( handle != -1 )
                s4eWebViewLoaded(handle, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.v(this.getClass().getName(), "onPageLoad: " + url);

            if( url.startsWith("market://") )
            {
                Log.v(this.getClass().getName(), "Android market request: " + url);
                Context ctx = view.getContext();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try
                {
                    ctx.startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                return true;
            }
            else
            {
                int handle = findHandle(view);

                if( handle != -1 )
                {
                    s4eWebViewLoading( handle, url );
                    if (url.startsWith("app://") || url.startsWith("s3e://"))
                        return true;
                }

            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Log.v(this.getClass().getName(), "onReceivedError: " + failingUrl);

            // Load errors are passed on with the failing URL only, and the error code and
            // description are dropped.
            int handle = findHandle(view);
            if( handle != -1 )
                s4eWebViewFailed(handle, failingUrl);
        }
    }

    /**
     * Native callbacks; each receives the handle of the view involved.
     */
    private native boolean s4eWebViewLoading(int handle, String url);
    private native boolean s4eWebViewLoaded(int handle, String url);
    private native void s4eWebViewFailed(int handle, String url);
    private native void s4eWebViewExec(int handle, String message);

    /**
     * Blocks the calling thread until the task has run on the UI thread, so it must not be called
     * from the UI thread, which would then be waiting on itself. The caller locks the runnable
     * before posting it, so the UI thread's notify cannot happen before wait starts; wait releases
     * that lock, and only then can the UI thread enter its synchronized block.
     */
    public void runOnUiThreadAndWait(final Runnable task) throws InterruptedException
    {
        Runnable wait = new Runnable()
        {
            public void run()
            {
                task.run();
                synchronized(this)
                {
                    notify();
                }
            }
        };

        synchronized(wait)
        {
            Game.getActivity().runOnUiThread(wait);
            wait.wait();
        }
    }

    /*
     * Create WebView
     */
    private void s4eWebViewCreate_real( int handle, boolean transparentBackground )
    {
        // Runs on the UI thread through s4eWebViewCreate, and the view is reachable by handle only
        // after the put into the map below.
        Log.v(this.getClass().getName(), "CreateWebView");

        WebView webView = new WebView(Game.getActivity());
        webView.enablePlatformNotifications();
        webView.getSettings().setBuiltInZoomControls(false);
        // JavaScript must be on for the "s3e" interface and for javascript: URLs sent by
        // s4eWebViewSendJavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new AccessWebClient());
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // getDir gives the app's private "database" directory, creating it if it is absent.
        final String dbPath =  Game.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath( dbPath );

        s4eWebChromeClient wvcc = new s4eWebChromeClient()
        {
            @Override
            public void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback )
            {
                // The page gets the location only when the player allows it.
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Passing false for retain means the choice is not remembered, so the next
                        // request prompts again. Because the dialog cannot be cancelled, one of
                        // the two buttons always answers the callback.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                new AlertDialog.Builder(Game.getActivity()).setMessage(origin + " wants to use your location.")
                        .setPositiveButton("Allow", answer).setNegativeButton("Deny", answer).setCancelable(false).show();
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                    long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants this fixed quota whatever size the page asks for.
                quotaUpdater.updateQuota(2097152);
            }
        };

        webView.setWebChromeClient(wvcc);
        if(transparentBackground)
            webView.setBackgroundColor(Color.TRANSPARENT);
        else
            webView.setBackgroundColor(Color.WHITE);
        // onTouch below requests focus on touch.
        webView.setOnTouchListener(this);

        synchronized (m_Handles)
        {
            m_Handles.put(handle, webView);
        }

        JavaScriptInterface jsInterface = new JavaScriptInterface(handle);
        // Created here so that a view found by handle always has an InputHack, since its creation
        // ran first.
        m_InputHack = new InputHack();

        webView.addJavascriptInterface(jsInterface, "s3e");

    }

    /**
     * The handle is taken on the calling thread and the view is built on the UI thread, and the
     * method returns only once the view is in the map. The first call returns 1 and the next
     * returns 2.
     */
    private int s4eWebViewCreate(final boolean transparentBackground ) throws InterruptedException
    {
        final int handle = m_NextHandle;
        m_NextHandle ++;

        runOnUiThreadAndWait( new Runnable(){ public void run(){ s4eWebViewCreate_real( handle, transparentBackground ); } });

        Log.v(this.getClass().getName(), "WebView creation complete");
        return handle;
    }

    /**
     * Returns 1 for an unknown handle or a view that is not shown; otherwise it changes the
     * margins and size in the view's existing layout params and returns 0.
     */
    public int s4eWebViewResize_real( int handle, int left, int top, int width, int height )
    {
        WebView view = findWebView(handle);
        if ( view == null )
        {
            return 1;
        }

        if ( view.isShown() == false )
        {
            return 1;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);

        return 0;
    }

    public int s4eWebViewResize( final int handle, final int left, final int top, final int width, final int height ) throws InterruptedException
    {
        // Written on the UI thread and read here only after runOnUiThreadAndWait returns.
        final int[] returnValue = new int[1];

        runOnUiThreadAndWait(new Runnable(){ public void run(){ returnValue[0] = s4eWebViewResize_real(handle, left, top, width, height );}});
        return returnValue[0];
    }

    /*
     * Show WebView
     */
    public int s4eWebViewShow_real( int handle, int left, int top, int width, int height )
    {
        // Returns 1 for an unknown handle, a negative size or a view already shown. With a zero
        // width or height the view fills the whole content area and left and top are ignored, so
        // (0,0,0,0) gives full screen, while (10,20,300,200) puts a 300 by 200 view at 10,20
        // inside m_Container.
        WebView view = findWebView(handle);
        if ( view == null )
        {
            return 1;
        }

        if ( width < 0 || height < 0 )
        {
            return 1;
        }

        if( view.isShown() )
        {
            return 1;
        }

        if( width == 0 || height == 0 )
        {
            Game.getActivity().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        }
        else
        {
            if( m_Container == null )
            {
                m_Container = new RelativeLayout( Game.getActivity() );
                Game.getActivity().addContentView(m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
            }
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            m_Container.addView(view, lp);
        }

        return 0;
    }

    public int s4eWebViewShow( final int handle, final int left, final int top, final int width, final int height ) throws InterruptedException
    {
        // The result is written on the UI thread and read after the wait.
        final int[] returnValue = new int[1];

        runOnUiThreadAndWait(new Runnable(){ public void run(){ returnValue[0] = s4eWebViewShow_real(handle, left, top, width, height );}});
        return returnValue[0];
    }


    /*
     * Hide WebView
     */
    public int s4eWebViewHide( int handle ) throws InterruptedException
    {
        // The lookup runs on the calling thread and only the removal runs on the UI thread.
        final WebView view = findWebView(handle);
        if ( view == null )
        {
            return 1;
        }

        final int[] returnValue = new int[1];

        // Stays 1 when the view has no parent, meaning it was not shown; removal from either the
        // content view or m_Container sets 0.
        returnValue[0] = 1;

        runOnUiThreadAndWait(
                new Runnable()
                {
                    public void run()
                    {
                        Log.v(this.getClass().getName(), "removing WebView");

                        ViewGroup vg = (ViewGroup)view.getParent();

                        if( vg != null )
                        {
                            vg.removeView(view);
                            returnValue[0] = 0;
                        }
                    }
                } );

        return returnValue[0];
    }



    /*
     * Send JavaScript
     */
    public int s4eWebViewSendJavaScript( int handle, String script )
    {
        // Runs the script by loading a javascript: URL on the calling thread, so "foo()" loads
        // "javascript:foo()". The static InputMethodManager field is cleared around the load and
        // restored afterwards.
        Log.v(this.getClass().getName(), "s4eWebViewSendJavaScript: " + script);

        WebView view = findWebView(handle);
        if ( view == null  )
        {
            return 1;
        }

        m_InputHack.DisableInputHandler();

        view.loadUrl("javascript:" + script);

        m_InputHack.EnableInputHandler();
        return 0;
    }

    /*
     * Get property
     */
    public int s4eWebViewGetHandleProperty( int handle, int property )
    {
        // Returns -1 for an unknown handle or property id; the values are the view's current
        // layout in pixels relative to its parent, and they stay 0 until the view has been laid
        // out.
        WebView view = findWebView(handle);
        if ( view == null )
        {
            return -1;
        }

        switch(property)
        {
        case S3E_WEBVIEW_WIDTH:
            return view.getWidth();

        case S3E_WEBVIEW_HEIGHT:
            return view.getHeight();

        case S3E_WEBVIEW_LEFT:
            return view.getLeft();

        case S3E_WEBVIEW_TOP:
            return view.getTop();
        }

        return -1;
    }

    public int s4eWebViewClearCache( int handle ) throws InterruptedException
    {
        final int[] returnValue = new int[1];

        runOnUiThreadAndWait(
                new Runnable()
                {
                    public void run()
                    {
                        // The lookup runs on the UI thread, inside the task.
                        WebView view = findWebView(handle);

                        if ( view == null )
                        {
                            returnValue[0] = 1;
                        }
                        else
                        {
                            // true also removes the cached files on disk, not only memory.
                            view.clearCache(true);
                            returnValue[0] = 0;
                        }
                    }
                });

        return returnValue[0];
    }


    /*
     * Release WebView
     */
    public int s4eWebViewRelease( int handle )
    {
        // Hides first and waits for that, so the view is detached before it is removed from the
        // map and destroyed. An interrupt while hiding is printed and release goes on.
        if (findWebView(handle) == null )
        {
            return 1;
        }

        try
        {
            s4eWebViewHide(handle);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        synchronized (m_Handles)
        {
            final WebView view = m_Handles.remove(handle);
            // destroy is posted without waiting, so 0 is returned before the view is destroyed.
            Game.getActivity().runOnUiThread(new Runnable(){ public void run(){ view.destroy(); } });
            return 0;
        }

    }


    /*
     * Navigate to URL
     */
    public int s4eWebViewNavigate( int handle, final String url )
    {

        final WebView view = findWebView(handle);
        if (view == null )
        {
            return 1;
        }

        String mappedUrl = url;

        if( url.startsWith("rom://") )
        {
            mappedUrl = "file:///android_asset/" + url.substring(6);
        }
        else if( url.startsWith("ram://") )
        {
            mappedUrl = "file:///data/data/" + Game.getActivity().getPackageName() + "/files/" + url.substring(6);
        }


        Log.v(this.getClass().getName(), "Navigating to: " + mappedUrl);

        if( m_UAString != null )
        {
            Log.v(this.getClass().getName(), "UserAgent:" + m_UAString);
            view.getSettings().setUserAgentString(m_UAString);
        }


        final String urlToLoad = mappedUrl;
        // The load is posted without waiting, so 0 means only that the request was queued; page
        // events arrive later through AccessWebClient.
        Game.getActivity().runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        view.loadUrl(urlToLoad);
                        Log.v(this.getClass().getName(), "Navigated to: " + urlToLoad);
                    }
                });

        return 0;
    }

    public boolean s4eWebViewIsShown( int handle )
    {
        WebView view = findWebView(handle);
        if (view == null )
            return false;

        // True only while the view is attached and it and all its ancestors are visible.
        return view.isShown();
    }


    /*
     * React to keyboard events
     */
    public boolean onKey( View v, int keyCode, KeyEvent event )
    {
        // The modal handle is cleared before release, so a second back key finds none; returning
        // true stops the back key from being passed on, and every other key returns false.
        boolean consumed = false;

        // Android back key close modal web views
        if (keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1 )
        {
            Log.v(this.getClass().getName(), "Quitting modal WebView");
            int hitHandle = m_ModalHandle;
            m_ModalHandle = -1;
            s4eWebViewRelease(hitHandle);
            consumed = true;
        }

        return consumed;
    }


    /*
     * React to touch events
     */
    public boolean onTouch( View v, MotionEvent event )
    {
        // Focus is requested only on down and up, and returning false lets the web view still
        // handle the touch itself, for scrolling or clicks.
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            // Make sure we have focus so we can receive key events
            if (!v.hasFocus())
                v.requestFocus();
        }

        // Continue processing
        return false;
    }


    /*
     * Tries to find a web view by its handle
     *
     * Returns WebView object if succeed and
     * null otherwise.
     */
    private WebView findWebView( int handle )
    {
        WebView webView;

        synchronized (m_Handles)
        {
            // A null result is logged and returned, and callers treat it as an unknown handle.
            webView = m_Handles.get(handle);
            if (webView == null )
            {
                Log.v(this.getClass().getName(), "Invalid handle: " + handle);
            }
        }

        return webView;
    }


    /*
     * Tries to find a web view by its Android object
     *
     * Returns webview handle if succeed and
     * -1 otherwise.
     */
    private int findHandle( WebView webView )
    {
        // A linear scan by object identity over all handles; each view is stored under one handle
        // only, so at most one key matches, and -1 stays when none does.
        int handle = -1;

        synchronized (m_Handles)
        {
            for( final Integer key : m_Handles.keySet() )
            {
                if( m_Handles.get(key) == webView )
                {
                    handle = key;
                }
            }
        }

        return handle;
    }
}
