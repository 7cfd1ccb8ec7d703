// Stand-in for the licensing service's answer callback (the ILicenseResultListener AIDL), local only.
package com.android.vending.licensing;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature);
}
