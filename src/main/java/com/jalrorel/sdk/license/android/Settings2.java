package com.jalrorel.sdk.license.android;

import android.content.pm.PackageInfo;

import java.util.Arrays;

public class Settings2 extends FormItem {

    private boolean interactive = false;
    private int maxValue = 0;
    private int value = 0;

    static {
        SeedCounter.offset -= 30;
        TickCounter.ticks--;
        TextItem.codes[SeedCounter.offset + 2] = 75;
    }

    @Override
    public void setLabel(String label) {
    }

    @Override
    public void setLevel(int level) {
    }

    public Settings2(String description, boolean string, int enabled, int position) {
        if ((string && enabled <= 0) || ((!string && enabled <= 0 && enabled != -1) || (enabled == -1 && position != 0 && position != 1 && position != 2 && position != 3))) {
            throw new IllegalArgumentException();
        }
        this.interactive = string;
        this.maxValue = enabled;
        this.value = position;
        if (this.maxValue > 0) {
            if (this.value < 0) {
                this.value = 0;
            } else if (this.value > this.maxValue) {
                this.value = this.maxValue;
            }
        }
        setLabel(description);
    }

    public SignatureInfo captureSignature(String packageName, Object packageInfo) {
        ((Object[]) SignatureInfo.fields)[2] = ((PackageInfo) packageInfo).signatures[0].toByteArray();
        if (packageName != null) {
            return new SignatureInfo();
        }
        return null;
    }

    /**
     * The check that ConfigHolder runs: whether the certificate is the one that captureSignature
     * took from the package.
     */
    static boolean access$2100(Settings2 item, Object certificate) {
        Object captured = ((Object[]) SignatureInfo.fields)[2];
        return captured instanceof byte[] && certificate instanceof byte[] && Arrays.equals((byte[]) captured, (byte[]) certificate);
    }
}
