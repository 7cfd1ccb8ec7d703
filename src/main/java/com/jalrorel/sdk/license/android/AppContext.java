package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class AppContext implements Runnable {

    public static AppContext instance = null;
    public static Activity activity = null;
    public static boolean ready = false;
    public static boolean suspended;
    private static boolean exiting = false;
    private static Thread worker = null;
    private static final byte[] encodedFirst = {};
    private static final byte[] encodedSecond = {};
    private static final byte[] encodedThird = {};
    private static final byte[] encodedFourth = {};
    private static byte[] operatorKey = {};
    private static byte[] userAgentKey = {};
    private static byte[] flagKey = {};
    private static byte[] spareKey = {};
    private static byte[] deviceIdKey = {};
    private static byte[] languageKey = {};
    private static String errorDetail = "";
    private static final Vector listeners = new Vector();
    private static InstanceKey identity = null;
    private Map extras;
    private static final Object lock = new Object();
    private static final Object resultLock = new Object();
    private static volatile Intent resultIntent = null;
    private static volatile boolean waitingForResult = false;

    public AppContext(Activity context) {
        this.extras = null;
        if (context == null) {
            throw new RuntimeException("activity == null, sex impossible!");
        }
        ready = false;
        suspended = false;
        exiting = false;
        instance = this;
        activity = context;
        PlatformHelper.mainHandler = null;
        PlatformHelper.secondaryHandler = null;
        PlatformHelper.activityHolder = null;
        PlatformHelper.application = null;
        PlatformHelper.hashBytes = null;
        identity = new InstanceKey();
    }

    // Starts an activity and blocks until the activity hands its result back
    public static Intent requestResult(Intent intent) {
        Intent result = null;
        synchronized (resultLock) {
            AbstractActivityEventListener hook = new AbstractActivityEventListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 113) {
                        resultIntent = data;
                        waitingForResult = false;
                    }
                }
            };
            try {
                resultIntent = null;
                waitingForResult = true;
                HCApplication.addListener(hook);
                activity.startActivityForResult(intent, 113);
                while (waitingForResult) {
                    SystemClock.sleep(50L);
                }
                result = resultIntent;
            } catch (Exception ef) {
                ef.printStackTrace();
            } finally {
                HCApplication.removeListener(hook);
            }
        }
        return result;
    }

    public static void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
        }
    }

    protected static final void initSystemProperties() {
        try {
            TelephonyManager c2 = (TelephonyManager) activity.getSystemService("phone");
            if (c2 != null) {
                System.setProperty(SdkHelper.decodeUtf(operatorKey, true), c2.getNetworkOperator());
            }
        } catch (Exception ef) {
        }
        try {
            String v2 = new WebView(activity).getSettings().getUserAgentString();
            if (v2 != null) {
                int ev = v2.indexOf(32);
                if (ev > 1) {
                    v2 = v2.substring(0, ev);
                }
                System.setProperty(SdkHelper.decodeUtf(userAgentKey, true), v2);
            }
        } catch (Exception ef2) {
        }
        try {
            System.setProperty(SdkHelper.decodeUtf(flagKey, true), "false");
        } catch (Exception ef3) {
        }
        try {
            System.setProperty(SdkHelper.decodeUtf(deviceIdKey, true), PlatformHelper.getDeviceId());
        } catch (Exception ef4) {
        }
        try {
            System.setProperty(SdkHelper.decodeUtf(languageKey, true), Locale.getDefault().getLanguage());
        } catch (Exception ef5) {
        }
    }

    public static final boolean isExiting() {
        return exiting;
    }

    private static void release() {
        ready = false;
        instance = null;
        PlatformHelper.application = null;
        if (PlatformHelper.mainHandler != null) {
            PlatformHelper.mainHandler.dispose();
            PlatformHelper.mainHandler = null;
        }
        PlatformHelper.secondaryHandler = null;
        PlatformHelper.activityHolder = null;
    }

    public void finish() {
        release();
        activity.setResult(-1);
        activity.finish();
        activity = null;
    }

    @Override
    public final boolean equals(Object other) {
        try {
            return identity.equals(other);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void run() {
        SystemClock.sleep(100L);
        while (!PlatformHelper.mainHandler.isReady()) {
            SystemClock.sleep(200L);
        }
        SdkHelper.collectMemory();
        SystemClock.sleep(100L);
        synchronized (this) {
            if (PlatformHelper.application == null) {
                try {
                    Application app = (Application) PlatformHelper.classRef.newInstance();
                    TextItem.application = app;
                    if (app == null) {
                        throw new Exception(SdkHelper.decodeUtf(new byte[]{}, true) + errorDetail + BuildInfo.name);
                    }
                    try {
                        if (PlatformHelper.hashBytes != null && PlatformHelper.hashBytes.length > 0) {
                            app.load(new DataReader(new ByteArrayInputStream(PlatformHelper.hashBytes)));
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    PlatformHelper.application = app;
                } catch (Exception e3) {
                    Log.e("", "");
                    e3.printStackTrace();
                    return;
                }
            }
            StateNotifier.post(1);
            ready = true;
        }
    }
}
