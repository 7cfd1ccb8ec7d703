/*
 * Unity activity that loads two native libraries, hands itself to native code and relays lifecycle
 * events to registered EventListener objects. Static accessors expose the current Activity and
 * Context to other code. onCreate creates the listener list, so the lifecycle methods, AddListener
 * and RemoveListener all depend on it having run. notify shows a blocking OK dialog on the UI
 * thread and reports the press back through appNotificationResult. IsOnline reports connectivity
 * while honouring a wifi-only preference.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HCApplication {
	private static Activity CurActivity;
	private static Context CurContext;
	
	private static Boolean GooglePayInited;
	
	private static List<EventListener> Listeners; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "MainActivity is run");
	
	    // Set before the native calls below so Unity-side code can reach this activity during
	    // them.
	    UnityPlayer.currentActivity = this;
		    
		CurActivity = this;
		CurContext = getBaseContext();
		
		// Both libraries must be loaded before appCreate, since the native methods of this class
		// are resolved from them.
		System.loadLibrary("nativeinterface");
		System.loadLibrary("hcsdkunity");
		
		appCreate(this);
		appInitialize();
		
		// The list exists only from this point; a listener added before it would hit a null list.
		Listeners = new ArrayList<EventListener>();
		
		super.onCreate(savedInstanceState);
	}
	
	// PELRETECLib
	private final static String TAG = "PELRETECLib";
	
	@Override
	public void onStart()
	{
		// Start and resume call super first and then the listeners; stop, pause and destroy notify
		// the listeners first and then call super, mirroring that order.
		super.onStart();
		for (EventListener listener : Listeners)
		{
			listener.OnStart();
		}
	}
	
	@Override
	public void onStop()
	{
		for (EventListener listener : Listeners)
		{
			listener.OnStop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		for (EventListener listener : Listeners)
		{
			listener.OnDestroy();
		}
 		super.onDestroy();
	}

    @Override
    protected void onPause()
    {
    	for (EventListener listener : Listeners)
		{
			listener.OnPause();
		}
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	for (EventListener listener : Listeners)
		{
			listener.OnResume();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {	    
    	super.onActivityResult(requestCode, resultCode, data);	    	    
    	// The first listener returning true consumes the result, and the listeners after it never
    	// see it.
    	for (EventListener listener : Listeners)
		{
			if (listener.OnActivityResult(requestCode, resultCode, data))
				break;
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	    super.onConfigurationChanged(newConfig);
	    
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event)
    {
    	return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onBackPressed ()
    {
    	super.onBackPressed();
	}
    
    public static Context GetContext()
	{
		return CurContext;
	}
	
	public static Activity GetActivity()
	{
		return CurActivity;
	}
	
	@Override
	public String getPackageName() {		
		   return getApplicationContext().getPackageName();
	}
	
	/**
	 * Displays a message and notifies native code after user pressed "OK" button.
	 * @param message - text to show.
	 */
	public void notify(final String message) {
		// The dialog is built inside runOnUiThread so notify can be called from any thread, native
		// ones included.
		runOnUiThread(new Runnable() {
			public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);	
		alert.setTitle(" ");
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {				
				appNotificationResult();
			}
		});
		// Returning true consumes every key, back included, so together with setCancelable(false)
		// the OK button is the only way to close the dialog and trigger appNotificationResult.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {//consume all keys
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
            {
              return true;
            }
        });
		alert.setCancelable(false);	
		alert.show();
			}});
	}	
	
	public boolean IsOnline() 
	{	
		boolean online = false;
		Activity CurrentActivity = UnityPlayer.currentActivity;
		
	    // Both states start as DISCONNECTED, so a network type with no info counts as offline.
	    NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
	    NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
	    ConnectivityManager cm = (ConnectivityManager)CurrentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // The preference defaults to true when unset, so mobile data is ignored unless
	    // "data_wifi_only" is explicitly false.
	    boolean dataOnWifiOnly = PreferenceManager.getDefaultSharedPreferences(CurrentActivity).getBoolean("data_wifi_only", true);	    
	    
	    
		NetworkInfo Info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	
		if(Info != null)
			mobile = Info.getState();		
		Log.i("mobile", String.valueOf(mobile.equals(NetworkInfo.State.CONNECTED)));
		
		Info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		if(Info != null)
		wifi = Info.getState();	
		Log.i("wifi", String.valueOf(wifi.equals(NetworkInfo.State.CONNECTED)));

		Log.i("dataOnWifiOnly", String.valueOf(dataOnWifiOnly));

		// Wifi alone is enough; mobile counts only when wifi-only is off. Example: wifi down,
		// mobile connected and preference unset gives false.
		if((!dataOnWifiOnly && mobile.equals(NetworkInfo.State.CONNECTED))
		   || wifi.equals(NetworkInfo.State.CONNECTED))
		{
			online = true;			
		}	
		
		return online;
	}
	
	private native void appCreate(Activity activity);
	
	private native void appInitialize();
	
	private native void appNotificationResult();
	
	/**
	 * The new ID is one more than the highest existing ID, or 0 for an empty list. With listeners
	 * 0 and 3 the next is 4; gaps are never refilled.
	 */
	public static int AddListener(EventListener Listener)
	{
		int NewId = 0;
		for (EventListener listener : Listeners)
		{
			if(listener.ID >= NewId)
				NewId = listener.ID + 1;
		}
		Listener.ID = NewId;
		Listeners.add(Listener);
		return NewId;
	}
	
	/**
	 * Removes only the first listener with a matching ID and returns false when none matches.
	 */
	public static Boolean RemoveListener(int ID)
	{
		for (int i = 0; i < Listeners.size(); i++) 
		{
		    if (Listeners.get(i).ID == ID)
		    {
		    	Listeners.remove(i);
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * An inner class, so each listener needs an enclosing MainActivity instance. Every hook is a
	 * no-op by default, and OnActivityResult returns false, meaning the result is not consumed.
	 */
	abstract class EventListener
	{
		public int ID;
			
		public void OnStart()
		{
		}
		public void OnStop()
		{
		}
		public void OnDestroy()
		{
		}
		public void OnPause()
		{
		}
		public void OnResume()
		{
		}
		public Boolean OnActivityResult(int requestCode, int resultCode, Intent data)
		{
			return false;
		}
	}
}
