// Stand-in for Google Play's licensing service: it always refuses. Every check is answered
// "not licensed" (1), with the nonce and package it was asked about as the data and no signature.
package com.android.vending.licensing;

public class LicensingService extends ILicensingService.Stub {
    public static final int NOT_LICENSED = 1;

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
        // Unsigned, unlike the real service.
        listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName, null);
    }
}
