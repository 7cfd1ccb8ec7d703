// Stand-in for Samsung Zirconia's licence check listener (Samsung Apps' licensing library).
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
