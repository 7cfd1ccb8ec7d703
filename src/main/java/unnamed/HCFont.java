package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.jalrorel.sdk.license.android.Callback;
import com.jalrorel.sdk.license.android.Sdk;

public class HCFont {

    public static native void Start(boolean success);

    public static native void LogP(String msg);

    public static native void ShowMessage();

    private Activity activity = null;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    public void HCFontActivate(String key, int checksum) {
        try {
            Callback logCallback = new FontActionCallback(FontActionCallback.FONT_EXCEPTION_LOGGER);
            Callback messageCallback = new FontActionCallback(FontActionCallback.FONT_MESSAGE_TO_USER);
            Callback resultCallback = new FontActionCallback(FontActionCallback.FONT_RESULT_HANDLER);
            Sdk.checkLicense(activity, checksum, logCallback, messageCallback, resultCallback);
        } catch (Throwable tex) {
            tex.printStackTrace();
            throw new RuntimeException(tex);
        }
    }

    public int HCFontGet() {
        int cs = -1;
        try {
            Signature[] signature = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            com.jalrorel.sdk.license.android.Checksum c = new com.jalrorel.sdk.license.android.Checksum();
            c.update(signature[0].toByteArray());
            cs = (int) c.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cs;
    }

    public void HCFontPrepare(String key, String key2, int key3) {
    }

    public void HCFontNeedDialog(String key, int key2) {
    }
}
