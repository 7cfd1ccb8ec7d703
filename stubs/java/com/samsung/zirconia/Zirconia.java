// Stand-in for Samsung Zirconia, the Samsung Apps licence check library. Its licence server always
// refuses: every check is answered invalid, on a thread of its own.
package com.samsung.zirconia;

import android.content.Context;

public class Zirconia {
    private LicenseCheckListener listener;

    public Zirconia(Context context) {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    public void checkLicense(boolean ignoreCache, boolean ignoreNetwork) {
        final LicenseCheckListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (l != null)
                    l.licenseCheckedAsInvalid();
            }
        }).start();
    }
}
